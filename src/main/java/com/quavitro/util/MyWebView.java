/*
 * Web view that shows one image file, centred in a small generated HTML page, with zoom controls
 * and a transparent background.
 */
package com.quavitro.util;

import android.content.Context;
import android.graphics.Color;
import android.os.Environment;
import android.util.Log;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

@SuppressWarnings("unused")
public class MyWebView extends WebView{

	public MyWebView(Context context , String fileName) {
		super(context);
		this.setFocusable(true);
		this.setFocusableInTouchMode(true);
		this.setWebViewClient(new WebViewClient());
		this.getSettings().setSupportZoom(true);
		this.getSettings().setBuiltInZoomControls(true);
		// the parent shows behind the image
		this.setBackgroundColor(Color.TRANSPARENT);
		Log.e("MyWebView" , fileName);
		String sdDir 				= Environment.getExternalStorageDirectory().toString();
		String COUPON_SAVE_DIR 		= sdDir + "/yhnj/image/coupon/";
		
		String webViewCode = 
		"<html>"+
		"<center>"+
		"<img src=\""+fileName+"\">"+
		"</html>";
		// fileName is a relative src resolved against this base URL, so a name such as x.png loads
		// from yhnj/image/coupon under external storage.
		this.loadDataWithBaseURL("file://"+COUPON_SAVE_DIR, webViewCode, "text/html","UTF-8", "");
	}
	
	public boolean onTouchEvent(MotionEvent event){
		// Each touch event brings up the zoom picker before normal touch handling.
		this.invokeZoomPicker();
		return super.onTouchEvent(event);
	}
	

}
