/*
 * Static network helpers. checkNetwork reports connectivity and, on mobile data, stores the
 * preferred APN proxy in static state, which getRequest, getImage and getFile then use. Because
 * proxyStr starts as null, checkNetwork must run before the others for a proxy to apply.
 * getRequest performs a GET through HttpClient and returns the body only on status 200. getImage
 * serves a bitmap from a file cache on external storage, or downloads it relative to a fixed
 * prefix and saves it; getFile downloads a full URL into memory and writes it to a given
 * directory.
 */
package com.quavitro.net;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import com.quavitro.util.FileUtil;
import com.mobclick.android.MobclickAgent;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class Net {

	private static final String TAG = "Net";
	private static final String URL_PREFIX = "http://www.coupon-site.example/yhnj/";
	private static final String USER_AGENT = "Mozilla/4.5";

	/**
	 * This is set by checkNetwork, on a mobile network with a preferred APN row, and cleared by its
	 * next call on any other network. While it is non-blank, every request in this class goes
	 * through it on port 80.
	 */
	private static String proxyStr = null;
	/**
	 * Used only as the context for the out-of-memory analytics events in getImage; it stays null
	 * unless assigned from outside this class.
	 */
	public static Context contextStatic = null;

	// 判断网络连接状态
	public static boolean checkNetwork(Context context) {
		boolean flag = false;
		// Cleared first so that any path that reads no proxy, such as Wi-Fi, no active network or
		// an empty APN cursor, leaves later requests direct.
		proxyStr = null;
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// 正在连接中的网络状态信息在getActiveNetworkInfo返回的NetworkInfo对象中。
		// 总是返回激活的网络状态NetworkInfo对象。如果没有可用的连接，那就会是null，
		// 并且这时才会调用isAvailable()——返回false。
		if (connectivityManager.getActiveNetworkInfo() != null) {
			// flag stays false when no network is active, because getActiveNetworkInfo returns
			// null then.
			flag = connectivityManager.getActiveNetworkInfo().isAvailable();
			NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
			Log.e("network:", "network state: " + networkInfo.getTypeName()
					+ "  " + networkInfo.getExtraInfo());

			if (networkInfo.getTypeName().equalsIgnoreCase("MOBILE")) {

				// 检测可用的apn的状态
				Uri uri = Uri
						.parse("content://telephony/carriers/preferapn");

				Cursor mCursor = context.getContentResolver().query(uri, null,
						null, null, null);
				// Only the first row of the preferred-APN query is read; its "proxy" column may be
				// blank, which the request methods treat as no proxy.
				if (mCursor != null && mCursor.getColumnCount() != 0
						&& mCursor.getCount() != 0) {
					// cmwap为代理接入
					mCursor.moveToFirst();
					int index = mCursor.getColumnIndex("proxy");
					proxyStr = mCursor.getString(index);
					Log.e("network", "network proxyStr is : " + proxyStr);
				}
				if (mCursor != null) {
					mCursor.close();
				}
			}
		}
		return flag;
	}

	/*
	 * GET请求，返回状态200时的响应内容，否则返回null
	 */
	public static String getRequest(String url) throws Exception {
		HttpGet get = new HttpGet(url);
		Log.e(TAG, "do the request,url= " + url.split("\\?")[0]);

		try {
			get.setHeader("User-Agent", USER_AGENT);

			HttpClient client = new DefaultHttpClient();
			// 是否是代理登陆
			if (null == proxyStr || proxyStr.trim().length() <= 0) {

			} else {
				// A blank or whitespace-only proxyStr means a direct connection; otherwise the
				// proxy is used on fixed port 80, the same as in getImage and getFile.
				HttpHost httpHost = new HttpHost(proxyStr, 80);
				client.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY,httpHost);
			}
			
			HttpResponse httpResponse = client.execute(get);
			// Any status other than 200 falls through to return null.
			if (httpResponse.getStatusLine().getStatusCode() == HttpURLConnection.HTTP_OK) {
				return EntityUtils.toString(httpResponse.getEntity());
			}
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
			// Every failure is rethrown wrapped in a new Exception, so callers find the original
			// as its cause.
			throw new Exception(e);
		} finally {
			// Runs on every path, including after the body has been read, and releases the
			// request's connection.
			get.abort();
		}
		return null;
	}

	public static Bitmap getImage(String imageUrl,String expiredDate) throws IOException {

		Bitmap img = null;
		// 取得图片文件类型
		String imageType = imageUrl.substring((imageUrl.lastIndexOf(".") + 1),imageUrl.length());
		Log.e("test","imageType is : "+imageType);
		
		// 取得本地文件存放路径
		String sdDir = Environment.getExternalStorageDirectory().toString();
		String saveDir;
		String fileName;
		if(expiredDate.equals("")){
			fileName = imageUrl.replace('/', '_');
			saveDir = sdDir + "/yhnj/image/trader/";
		}else{
			fileName = imageUrl.replace('/', '_');
			fileName = expiredDate+"@"+fileName;
			saveDir = sdDir + "/yhnj/image/coupon/";
		}
		// 取得前缀文件名
		fileName = fileName.substring(0, fileName.indexOf("."));

		// 建立类对象
		FileUtil fileUtil = new FileUtil();
		// 判断本地文件是否存在，如果存在，获取文件流
		if (fileUtil.isExist(saveDir + fileName)) {
			try{
				// If decoding runs out of memory, img stays null, garbage collection is requested
				// and an OOM event is reported; a cache hit never touches the network.
				img = BitmapFactory.decodeFile(saveDir + fileName);
			}catch(OutOfMemoryError oomError){
				Log.e("OOM BitmapFactory.decodeFile", oomError.getMessage()+"");
				System.gc();
				MobclickAgent.onEvent(contextStatic, "OOM", "BitmapFactory.decodeFile");
			}
			
			Log.e(TAG, "the file exists on local");
		} else {
			Log.e(TAG, "get file through network");

			// 如果没有，通过网络连接获取文件流
			URL url = new URL(URL_PREFIX + imageUrl);

			// imageUrl is relative to URL_PREFIX. The proxy is passed through system properties,
			// which are process-wide and stay set after proxyStr is cleared, so they apply to
			// every later HttpURLConnection.
			if (null == proxyStr || proxyStr.trim().length() <= 0) {
			} else {
				System.setProperty("http.proxyHost", proxyStr);// 设置代理服务器地址
				System.setProperty("http.proxyPort", "80");
			}
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();

			
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {

                // The whole response is buffered in memory through 512-byte reads; read returns -1
                // at end of stream, which ends the loop.
                ByteArrayOutputStream imgBuffer = new ByteArrayOutputStream();
                InputStream is = conn.getInputStream();
                byte[] temp = new byte[512];
                while(true){                      
                	int readLen = is.read(temp);    
                    if (readLen <= 0) break;  
                     
                    imgBuffer.write(temp, 0, readLen);
                }                    
                is.close();
                byte[] imgData = imgBuffer.toByteArray();
                try{
                	img =  BitmapFactory.decodeByteArray(imgData, 0,imgData.length);
                }catch(OutOfMemoryError oomError){
                	Log.e("OOM BitmapFactory.decodeByteArray", oomError.getMessage()+"");
                	System.gc();
                	MobclickAgent.onEvent(contextStatic, "OOM", "BitmapFactory.decodeByteArray");
                }
                                    
                // 同时把图片保存到本地目录
                fileUtil.saveBitmap(img,saveDir, fileName,imageType);
			} else {
				// a closed stream hands a 200 connection back for the next image; any other is dropped
				conn.disconnect();
			}
		}
		return img;
	}
	
	/**
	 * 下载文件
	 * @param DB_SAVE_DIR 文件目录，不包含文件名
	 * @param Url 文件下载链接，包含文件名
	 * @param fileName 文件下载的文件名
	 * @return 文件是否保存成功
	 */
	public static Boolean getFile(String DB_SAVE_DIR,String Url,String fileName) {
		
			int length;
			HttpURLConnection conn = null;
            
			try {
				Log.e(TAG,"dbFileUrl is : "+Url);
				
				URL url = new URL(Url);

				if (null == proxyStr || proxyStr.trim().length() <= 0) {
				} else {
					System.setProperty("http.proxyHost", proxyStr);// 设置代理服务器地址
					System.setProperty("http.proxyPort", "80");
				}
				conn = (HttpURLConnection) url.openConnection();
				Log.e(TAG, "2.conn.getResponseCode() is :" + conn.getResponseCode());
				// On status 200 this returns saveFile's result; any other status or exception
				// gives false. The finally block disconnects in every case.
				if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
	                ByteArrayOutputStream fileBuffer = new ByteArrayOutputStream();
	                InputStream is = conn.getInputStream();
	                byte[] temp = new byte[512];
	                while(true){                      
	                	int readLen = is.read(temp);    
	                    if (readLen <= 0) break;  
	                    fileBuffer.write(temp, 0, readLen);
	                }
	                
	                // The complete download is held in memory before it is written to DB_SAVE_DIR.
	                byte[] fileData = fileBuffer.toByteArray();

					// 同时把文件保存到本地目录
					FileUtil fileUtil = new FileUtil();
					Boolean b =  fileUtil.saveFile(fileData, DB_SAVE_DIR, fileName);
					Log.e(TAG, "3.fileUtil.saveFile return  :" + b);
					
					return b;

				}
			} catch (Exception e) {
				Log.e(TAG, e.getMessage() + "Net.java getFile exception");
				return false;
			} finally {
				if (conn != null) {
					conn.disconnect();
				}
			}
		
		return false;
	}
}
