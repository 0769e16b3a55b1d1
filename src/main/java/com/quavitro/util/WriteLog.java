/*
 * Writes text lines to a single log file on external storage.
 */
package com.quavitro.util;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

@SuppressWarnings("unused")
public class WriteLog {
	String TAG = "WriteLog";
	String LOG_SAVE_DIR = "/sdcard/quavitro/Log/";
	String fileName = "getFileLog.txt";
	FileWriter fileWriter = null;
	
	public WriteLog(){
        File dirFile= new File(LOG_SAVE_DIR);
        // mkdir makes only the last level, so /sdcard/quavitro must already exist.
        if (!dirFile.exists()) {//文件夹是否存在
    		 if(!dirFile.mkdir()){
    			 Log.e("Exp","make dir fail!");
    		 }
         }
        try {
			// append is false, so each new WriteLog empties any earlier log. If opening fails,
			// fileWriter stays null and write does nothing.
			this.fileWriter = new FileWriter(LOG_SAVE_DIR + fileName, false);
		} catch (IOException e) {
			Log.e(TAG ,e.getMessage());
		}
	}
	
	public void write(String logMsg){
		if (fileWriter == null) {
			return;
		}
		try {
			fileWriter.write(logMsg+"\n");
			// Flushing after each line puts every message on disk at once.
			fileWriter.flush();
		} catch (IOException e) {
			Log.e(TAG ,e.getMessage());
		}
	}

}
