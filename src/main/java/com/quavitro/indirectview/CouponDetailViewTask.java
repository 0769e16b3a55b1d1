/*
 * Fills one coupon's detail page and handles its collect and zoom buttons. doInBackground takes
 * the database and coupon from its Params, looks up the page's views, and checks coupon_download
 * for a saved row. It then fetches the small image, builds the text rows and fetches the large
 * image. Each stage is reported to onProgressUpdate as "-1", "0" or "1", so the page fills in on
 * the UI thread step by step. onClick toggles the saved state against coupon_download, adds points
 * the first time a coupon is collected or shown, and pushes a zoomable MyWebView onto the shared
 * ViewFlipper.
 */
package com.quavitro.indirectview;

import android.app.Activity;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.quavitro.R;
import com.quavitro.db.Coupon;
import com.quavitro.net.Net;
import com.quavitro.params.Params;
import com.quavitro.util.MyWebView;
import com.mobclick.android.MobclickAgent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class CouponDetailViewTask extends AsyncTask<Params, String, String>
		implements View.OnClickListener {
	View couponDetailView = null;
	Button download = null;
	Button zoom = null;
	ImageView couponImage = null;
	TextView couponId = null;
	Bitmap couponImg = null;
	Bitmap couponSmall = null;
	SimpleAdapter strAdapter=null;
	Coupon coupon;
	public SQLiteDatabase dbDownload;
	ArrayList<Map<String, Object>> strData = new ArrayList<Map<String, Object>>();
	ArrayList<String> strList = new ArrayList<String>();
	
	private TextView couponNameTV;
	private TextView originalPriceTV;
	private TextView presentPriceTV;
	private TextView expiredDateTV;
	private TextView couponSummaryTV;
	private ImageView couponImageSmall;
	/**
	 * True means the coupon is not in coupon_download, so a download click inserts it; false means
	 * the click deletes it. The "-1" progress step and each click update this flag.
	 */
	boolean downloadFlag=true;
	String traderName;
	ProgressBar progressBar = null;
	public ViewFlipper flipper;
	public LayoutInflater layoutInflater;
	public CouponDetailViewTask( ViewFlipper flipperTemp,LayoutInflater layoutInflaterTemp,View couponDetailViewTemp,String traderName) {
		this.flipper=flipperTemp;
		this.layoutInflater = layoutInflaterTemp;
		this.couponDetailView = couponDetailViewTemp;
		this.traderName=traderName;

	}

	@Override
	protected void onPreExecute() {
		((Activity) couponDetailView.getContext())
				.setProgressBarIndeterminateVisibility(true);
		// Logs an analytics event for opening a coupon, tagged with the trader name.
		MobclickAgent.onEvent(couponDetailView.getContext(), "TraderCouponClick", traderName); 
	}

	@Override
	protected String doInBackground(Params... arg0) {
		
		// Only the first Params is read; it supplies both the database and the coupon to show.
		dbDownload=arg0[0].dbDownload;
		coupon=arg0[0].coupon;
		
		couponImageSmall = (ImageView) couponDetailView
				.findViewById(R.id.couponImageSmall);
		couponNameTV = (TextView) couponDetailView.findViewById(R.id.couponName);
		originalPriceTV = (TextView) couponDetailView
				.findViewById(R.id.originalPrice);
		presentPriceTV = (TextView) couponDetailView.findViewById(R.id.presentPrice);
		expiredDateTV = (TextView) couponDetailView.findViewById(R.id.expiredDate);
		couponSummaryTV = (TextView) couponDetailView
				.findViewById(R.id.couponSummary);
		download = (Button) couponDetailView.findViewById(R.id.download);
		zoom = (Button) couponDetailView.findViewById(R.id.zoom);
		couponImage = (ImageView) couponDetailView.findViewById(R.id.couponImage);
		couponId = (TextView) couponDetailView.findViewById(R.id.couponId);
		download.setOnClickListener(this);
		zoom.setOnClickListener(this);
		progressBar = (ProgressBar) couponDetailView.findViewById(R.id.progress_bar);
		
		//查询该优惠券是否收藏过
		String[] columns = new String[] { "traderName", "couponName"};
		String[] parms = new String[] { coupon.traderName,coupon.couponName};
		// Matches on the trader and coupon name pair only, with a row limit of "1", so any saved
		// row with the same names counts as already collected.
		Cursor cursor = dbDownload.query("coupon_download", columns, "traderName=? and couponName=?", parms, null, null,
				null,"1");
		if (cursor.getCount() >= 1) {
			// Switches the button to its delete look and sets downloadFlag false before the user
			// can act on it.
			publishProgress("-1");
		}
		cursor.close();
	    
		//加载小图
		try{couponSmall = Net.getImage(coupon.compressCouponUrl, coupon.expiredDate);}
		catch(IOException e){
			// If the small image fails, couponSmall stays null, and the "0" step passes null to
			// the small ImageView.
			Log.e("1212","12222222222222222");
		}
		
		//加载优惠信息
		strList.add(coupon.couponName);
		strList.add("原价:" + coupon.originalPrice + "   现价：" + coupon.presentPrice);
		strList.add(coupon.expiredDate);
		strList.add(coupon.couponSummary);
		// Each of the four strings becomes a row map with its text under "content" and an empty
		// "flag".
		for (int i = 0; i < strList.size(); i++) {
			Map<String, Object> item = new HashMap<String, Object>();
			item.put("content", strList.get(i));
			item.put("flag", "");
			strData.add(item);
		}
		String[] fromColumnsStr = { "content", "flag" };
		strAdapter = new SimpleAdapter(couponDetailView.getContext(), strData, R.layout.listrank, fromColumnsStr, new int[] {
				R.id.order, R.id.userName });
		
		// Published once the small image and text are ready, so these fields show before the large
		// image finishes.
		publishProgress("0");
		
		//加载大图
		try{
			couponImg = Net.getImage(coupon.couponUrl,coupon.expiredDate);
			// Sent only when the large image arrived; if the fetch throws, the progress bar is
			// never hidden.
			publishProgress("1");
		}
		catch(IOException e){
			Log.e("e","exception");
		}
		
		
		return null;
	}

	@Override
	protected void onProgressUpdate(String... progress) {
		if(progress[0].equals("-1")){
			download.setBackgroundResource(R.drawable.coupon_btns_delete);
			downloadFlag=false;
		}
		else if(progress[0].equals("0")){
			couponImageSmall.setImageBitmap(couponSmall);
			// Drops the reference once the bitmap is set on the view, and System.gc asks for that
			// memory to be reclaimed.
			couponSmall = null;
			System.gc();
			couponNameTV.setText(coupon.couponName);
			// A price of -1 marks "no price", and comparing against -0.5 hides it; for example 0.0
			// is shown but -1.0 leaves the field as laid out.
			if(coupon.originalPrice>-0.5)
				originalPriceTV.setText("原价:"
					+ coupon.originalPrice.toString() + "   ");
			if(coupon.presentPrice>-0.5)
				presentPriceTV.setText("现价:" + coupon.presentPrice.toString());
			expiredDateTV.setText("有效期：" + coupon.expiredDate);
			// A summary of "-1" means there is no summary, and the summary field is left
			// unchanged.
			if (!coupon.couponSummary.equals("-1")) {
				couponSummaryTV.setText("优惠券说明：" + coupon.couponSummary);
			}
		}
		else if(progress[0].equals("1")){
			progressBar.setVisibility(View.GONE);
			Drawable drawable = new BitmapDrawable(couponImg);
			couponImage.setBackgroundDrawable(drawable);
			System.gc();
		}
	}

	/**
	 * Clears the title-bar progress indicator that onPreExecute turned on.
	 */
	@Override
	protected void onPostExecute(String result) {
		((Activity) couponDetailView.getContext())
				.setProgressBarIndeterminateVisibility(false);
	}
	
	//插入收藏数据库
	public void insertIntoDownloadDB() {
		// Copies all eight coupon fields into a coupon_download row. No duplicate check is made
		// here; callers use downloadFlag to decide when to insert.
		ContentValues cv = new ContentValues();
		cv.put("traderName", coupon.traderName);
		cv.put("couponName", coupon.couponName);
		cv.put("couponUrl", coupon.couponUrl);
		cv.put("compressCouponUrl", coupon.compressCouponUrl);
		cv.put("originalPrice", coupon.originalPrice);
		cv.put("presentPrice", coupon.presentPrice);				
		cv.put("expiredDate",coupon.expiredDate);
		cv.put("couponSummary",coupon.couponSummary);
		dbDownload.insert("coupon_download", "traderName", cv);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.download:
			if(downloadFlag) {
				MobclickAgent.onEvent(couponDetailView.getContext(), "TraderCouponDownloadClick", coupon.traderName); 
				//插入收藏数据库
				insertIntoDownloadDB();
				Toast.makeText(couponDetailView.getContext(), "收藏成功,已放入收藏页面",
						Toast.LENGTH_SHORT).show();
				download.setBackgroundResource(R.drawable.coupon_btns_delete);
				downloadFlag=false;
				
				//查询该优惠券是否收藏过
				String[] col = new String[] { "traderName", "couponName","expiredDate" };
				String[] pars = new String[] { coupon.traderName,coupon.couponName};
				Cursor cursor = dbDownload.query("favorite", col, "traderName=? and couponName=?", pars, null, null,
						null,"1");
				// The favorite table outlives deletes from coupon_download, so the +2 points come
				// only once per trader and coupon name pair, even after deleting and collecting
				// again.
				int favorited = cursor.getCount();
				cursor.close();
				if(favorited<=0){
					Log.e("test", "no favorited");
					 SharedPreferences sp = couponDetailView.getContext().getSharedPreferences("njyhq", Activity.MODE_PRIVATE);

					// Reads the point total from the "njyhq" preferences, defaulting to 0, and
					// writes it back plus 2; for example 10 becomes 12.
					int integral = sp.getInt("INTEGRAL", 0);
					sp.edit().putInt("INTEGRAL", integral + 2).commit();
					Toast.makeText(couponDetailView.getContext(), "首次收藏此优惠券，积分 +2",
							Toast.LENGTH_SHORT).show();
					ContentValues cv = new ContentValues();
					cv.put("traderName", coupon.traderName);
					cv.put("couponName", coupon.couponName);				
					cv.put("expiredDate",coupon.expiredDate);
					// Records the pair after the award, so the next collect of this coupon finds
					// it and gives no points.
					dbDownload.insert("favorite", "traderName", cv);
				}
			}
			else if(!downloadFlag) {
				// Removes every coupon_download row with this trader and coupon name, then returns
				// the button to its collect state.
				String[] parms = new String[] { coupon.traderName,coupon.couponName};
				dbDownload.delete("coupon_download", "traderName=? and couponName=?",
						parms);
				Toast.makeText(couponDetailView.getContext(), "删除成功",
				Toast.LENGTH_SHORT).show();
				download.setBackgroundResource(R.drawable.coupon_btns_collect);
				downloadFlag=true;
			}
			
			break;
		case R.id.zoom:
			//查询该优惠券是否展示过
						String[] col = new String[] { "traderName", "couponName","expiredDate" };
						// The "show" table plays the same once-only role for zoom clicks that
						// favorite plays for collecting.
						String[] pars = new String[] { coupon.traderName,coupon.couponName};
						Cursor cursor = dbDownload.query("show", col, "traderName=? and couponName=?", pars, null, null,
								null,"1");
						int shown = cursor.getCount();
						cursor.close();
						if(shown<=0){
							Log.e("test", "no show");
							 SharedPreferences sp = couponDetailView.getContext().getSharedPreferences("njyhq", Activity.MODE_PRIVATE);

							int integral = sp.getInt("INTEGRAL", 0);
							sp.edit().putInt("INTEGRAL", integral + 2).commit();
							Toast.makeText(couponDetailView.getContext(), "首次展示此优惠券，积分 +2",
									Toast.LENGTH_SHORT).show();
							ContentValues cv = new ContentValues();
							cv.put("traderName", coupon.traderName);
							cv.put("couponName", coupon.couponName);				
							cv.put("expiredDate",coupon.expiredDate);
							dbDownload.insert("show", "traderName", cv);
						}
			// 文件名：有效期@图片地址（'/'换成'_'），去掉第一个'.'之后的部分
			String name = coupon.expiredDate+ "@"+  coupon.couponUrl.replace('/','_');
			name   =name.substring(0,name.indexOf("."));
			  WebView webView = new MyWebView(couponDetailView.getContext(), name);
			
				
				webView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);	
				// Appends the web view to the flipper and displays it as the last child, on top of
				// the detail page.
				flipper.addView(webView);
				int childCount = flipper.getChildCount();
				flipper.setDisplayedChild(childCount - 1);  
				Toast.makeText(couponDetailView.getContext(), "点击屏幕弹出缩放按钮",Toast.LENGTH_SHORT).show();
				break;
		}
	}

}
