/*
 * Builds a feedback page URL from the device model, the OS release and the stored nickname, then
 * loads it into a WebView inside the given view. doInBackground does no work, so all setup runs in
 * onPostExecute on the UI thread: configure the WebView, append the encoded user name, load the
 * page, then hide the activity's indeterminate progress indicator.
 */
package com.quavitro.indirectview;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.quavitro.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/*
 * 使用WebView去控制反馈
 */

public class FeedBackViewTask extends AsyncTask<Void, String, String> {
	/**
	 * Ends with "userName=" so the encoded name and the conversion flag can be appended directly;
	 * the model and release are inserted without URL encoding.
	 */
	private String feedbackUrl = "http://www.coupon-site.example/njyhq/feedBack.action?pageNo=1&origination="+Build.MODEL+" "+ Build.VERSION.RELEASE+"&city=nj&userName=";	
	private WebView webView;
	View feedbackView = null;
	
	public FeedBackViewTask(View feedbackViewTemp){
		this.feedbackView = feedbackViewTemp;
	}
	
	@Override
	protected String doInBackground(Void... params) {
		return null;
	}
	
	@Override
    protected void onPostExecute(String result) {  
        
		webView = (WebView)feedbackView.findViewById(R.id.webView);
		webView.getSettings().setJavaScriptEnabled(true);

		Log.e("TAG", "before webView.setWebChromeClient");
		webView.setWebChromeClient(new WebChromeClient() {
		   // WebView reports progress as 0 to 100 while Activity.setProgress expects 0 to 10000,
		   // so 37 becomes 3700.
		   public void onProgressChanged(WebView view, int progress) {
		      Activity activity = (Activity) feedbackView.getContext();
		      activity.setProgress(progress * 100);
		      Log.e("webview", "progress is: "+progress);
		    }
		});
		
		Log.e("TAG", "before webView.setWebViewClient");
		webView.setWebViewClient(new WebViewClient() {
		   // Loading the link in the same view and returning true keeps navigation inside this
		   // WebView instead of handing the URL to another app.
		   public boolean shouldOverrideUrlLoading(WebView view, String url) {
		    view.loadUrl(url);
		    return true;
		   }
		});
		Log.e("TAG", "webView.loadUrl");
		
		SharedPreferences sp = feedbackView.getContext().getSharedPreferences("njyhq", Activity.MODE_PRIVATE);
        
		try {
			// A missing or empty nickname is replaced by the fixed "y_o_u_k_e" name, encoded as
			// GB2312 like a real nickname.
			if (sp.getString("NICKNAME", "").equals("")) {
				feedbackUrl += URLEncoder.encode("y_o_u_k_e","gb2312")+"&conversionFlag=1";
			} else {
				feedbackUrl += URLEncoder.encode(sp.getString("NICKNAME", ""),"gb2312")+"&conversionFlag=1";
			}
		} catch (UnsupportedEncodingException e) {
			// On this path nothing is appended, so the loaded URL still ends at "userName=".
			Log.e("test", "URLEncoder encode exeception");
		}
		webView.loadUrl(feedbackUrl);
		Log.e("TAG", "webView.loadUrl over");

		((Activity) feedbackView.getContext()).setProgressBarIndeterminateVisibility(false);
		Log.e("TAG", "after setProgressBarIndeterminateVisibility(false)");
	}

}
