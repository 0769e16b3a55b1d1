/*
 * File helpers for the download and image folders: creating folders, checking whether a database
 * or APK already sits in a folder, and writing bitmaps or raw bytes to new files. The save methods
 * build the path as dir plus name with no separator added, so dir must end with a slash. They also
 * refuse to overwrite a file that already exists.
 */
package com.quavitro.util;

import android.graphics.Bitmap;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileUtil {
	String TAG = "FileUtil";

	public FileUtil() {
	}

	//建立一个给定名字的文件夹
	public static Boolean makeDir(String dir) {
		// mkdirs creates missing parent folders too, and true also comes back when the path exists
		// as a plain file.
		File dirFile = new File(dir);
		if (dirFile.exists()) {
			// 判断文件夹是否已经存在
			Log.e("makeDir", dir + "is exist");
			return true;
		} else {
			if (dirFile.mkdirs()) {
				// 创建文件夹成功
				Log.e("makeDir", dir + "make success");
				return true;
			} else {
				return false;
			}
		}
	}
	
	//判断文件是否存在,返回boolean值
	public Boolean isExist(String filename) {
		File file = new File(filename);
		if (file.exists()) {
			return true;
		} else {
			return false;
		}
	}

	/*判断数据库是否需要更新
	 * 返回false代表不需要更新
	 * 返回true代表需要更新,同时删除当前文件
	 */
	public Boolean needUpdateDB(String DB_SAVE_DIR, String cityNameinEn,
			String dbVersion) {
		String fileName = null;
		Log.e(TAG, "enter into needUpdateDB cityNameinEn+dbVersion :"
				+ cityNameinEn + dbVersion);
		// The first entry whose name contains the city name plus version decides false. An entry
		// that contains only the city name is deleted and decides true. With cityNameinEn abc and
		// dbVersion 2, a file named abc2.db returns false, while abc1.db is deleted and returns
		// true. Which match is seen first follows listFiles order, which is unspecified.
		File file = new File(DB_SAVE_DIR);
		File[] files = file.listFiles();
		Log.e(TAG, "files.length :" + files.length);
		for (int j = 0; j < files.length; j++) {
			File f = files[j];
			fileName = f.getName(); // 遍历下载目录下的文件
			Log.e(TAG, "for loop j: " + j + "  " + f.getName());
			if (fileName.contains(cityNameinEn + dbVersion)) {
				Log.e(TAG, "for loop j: " + j
						+ " contains cityNameinEn+dbVersion");
				return false; // 更新后数据库也在下载目录下，并不需要更新
			}
			if (fileName.contains(cityNameinEn)) {
				Log.e(TAG, "for loop j: " + j + " contains cityNameinEn");
				f.delete(); // 删除旧文件
				return true;
			}
		}
		// Finding no matching file at all also means a download is needed.
		return true;
	}
	/*判断Apk是否需要下载
	 */
	public Boolean needGetNewApk(String APK_SAVE_DIR, String apkName) {
		String fileName = null;
		Log.e(TAG, "need apkName :" + apkName);
		File file = new File(APK_SAVE_DIR);
		File[] files = file.listFiles();
		Log.e(TAG, "files.length :" + files.length);
		for (int j = 0; j < files.length; j++) {
			File f = files[j];
			fileName = f.getName(); // 遍历下载目录下的文件
			Log.e(TAG, "for loop j: " + j + "  " + f.getName());
			// Only an exact name match counts here, unlike the substring test used for databases.
			if (fileName.equals(apkName)) {
				Log.e(TAG, "for loop j: " + j
						+ " contains cityNameinEn+dbVersion");
				return false; 
			}
		}
		return true;
	}

	//保存图片
	public Boolean saveBitmap(Bitmap bitmap, String dir, String bitmapName,
			String imageType) throws IOException {
		if (bitmap == null) {
			return false;
		}
		Boolean flag = false;
		File dirFile = new File(dir);
		if (!dirFile.exists()) {
			// mkdir creates only the last folder level, so the parent folder must already exist.
			if (!dirFile.mkdir()) {
				Log.d("Exp", "make dir fail!");
				return false;
			}
		}
		File f = new File(dir + bitmapName);
		// createNewFile returns false when the file already exists, so an existing image is never
		// overwritten.
		flag = f.createNewFile();
		if (!flag) {
			Log.d("Exp", "create file fail!");
			return false;
		}
		FileOutputStream fOut = null;
		try {
			fOut = new FileOutputStream(f);
		} catch (FileNotFoundException e) {
			Log.d("Exp", "FileNotFoundException");
			return false;
		}
		// An imageType other than png or jpg writes nothing, leaving an empty file while still
		// returning true. PNG ignores the quality of 75.
		if (imageType.equalsIgnoreCase("png")) {
			// 保存图片
			bitmap.compress(Bitmap.CompressFormat.PNG, 75, fOut);
			Log.e("test", "save as png");
		} else if (imageType.equalsIgnoreCase("jpg")) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 75, fOut);
			Log.e("test", "save as jpg");
		}

		if (fOut != null) {
			try {
				fOut.flush();
				fOut.close();
			} catch (IOException e) {
				Log.d("Exp", "IOException");
			}
		}
		return true;
	}
	//保存文件
	public Boolean saveFile(byte[] fileData, String dir, String fileName)
			throws IOException {
		Boolean flag = false;
		File dirFile = new File(dir);
		Log.e(TAG, "mkdir");
		if (!dirFile.exists()) {//文件夹是否存在
			if (!dirFile.mkdir()) {
				Log.e("Exp", "make dir fail!");
				return false;
			}
		}

		Log.e(TAG, "create new file");
		File f = new File(dir + fileName);

		flag = f.createNewFile();
		if (!flag) {
			Log.e("Exp", "false the file have already exist !");
			return false;
		}
		Log.e(TAG, "write file data");
		FileOutputStream fOut = null;
		try {
			fOut = new FileOutputStream(f);
		} catch (FileNotFoundException e) {
			Log.d("Exp", "FileNotFoundException");
			return false;
		}

		try {
			fOut.write(fileData);
		} catch (IOException e) {
			// A failed write closes the stream and passes the IOException to the caller, while
			// flush or close failures below are only logged.
			fOut.close();
			throw e;
		}

		if (fOut != null) {
			try {
				fOut.flush();
				fOut.close();
			} catch (IOException e) {
				Log.d("Exp", "IOException");
			}
		}
		Log.e(TAG, "saveFile return" );
		return true;
	}
}
