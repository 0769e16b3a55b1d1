/*
 * Fills the downloaded-coupon list screen from the local coupon_download table. The background
 * pass reads each row into a Coupon, fetches its thumbnail, builds a row map in itemList and
 * publishes that row's index. The progress handler on the UI thread then copies the map into data,
 * the list the adapter shows, so the adapter's list is only changed on the UI thread. Tapping a
 * row pushes a coupon detail page onto the shared flipper. The progress spinner is shown before
 * this work and hidden after it.
 */
package com.quavitro;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.quavitro.db.Coupon;
import com.quavitro.indirectview.CouponDetailViewTask;
import com.quavitro.net.Net;
import com.quavitro.params.Params;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class DownloadViewTask extends AsyncTask<Params, String, String> {
	
	public DownloadViewTask (ViewFlipper flipperTemp, LayoutInflater layoutInflaterTemp, View downloadViewTemp) {
		this.flipper = flipperTemp;
		this.layoutInflater = layoutInflaterTemp;
		this.downloadView = downloadViewTemp;
	}
	
	public ViewFlipper flipper;
	public LayoutInflater layoutInflater;
	public SQLiteDatabase dbDownload;
	View downloadView = null;
	
	ListView couponList = null;
	TextView noCouponText = null;
	SimpleAdapter adapterCoupon = null;
	
	/**
	 * Position i in data comes from itemList i and couponListData i, because every row is added to
	 * both in the same loop pass; the click listener relies on this.
	 */
	ArrayList<Coupon> couponListData = new ArrayList<Coupon>();
	ArrayList<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
	ArrayList<Map<String, Object>> itemList = new ArrayList<Map<String, Object>>();
	
	@Override
	protected void onPreExecute () {
		((Activity)downloadView.getContext()).setProgressBarIndeterminateVisibility(true);
	}
	
	@Override
	protected String doInBackground (Params... params) {
		//设置数据
		couponListData.clear();
		data.clear();
		itemList.clear();
		
		dbDownload = params[0].dbDownload;
		couponList = (ListView)downloadView.findViewById(R.id.listview);
		noCouponText = (TextView)downloadView.findViewById(R.id.noCoupon);
		
		//cursorCoupon2ListView
		{
			String [] from = new String [] {"image", "name", "info1", "info2"};
			int [] to = new int [] {R.id.Image, R.id.Name, R.id.info1, R.id.info2};
			
			// The adapter is bound to data, which starts empty and grows by one row per "1"
			// progress message.
			adapterCoupon = new SimpleAdapter(downloadView.getContext(), data, R.layout.listitem, from, to);
			// SimpleAdapter cannot put a Bitmap into an ImageView by itself. Returning true for
			// image views skips its default binding, while returning false lets text views get
			// their default text.
			SimpleAdapter.ViewBinder vb = new SimpleAdapter.ViewBinder() { 
				public boolean setViewValue(View view, Object data, String textRepresentation) {
					boolean b = false; 
					if(view instanceof ImageView){ 
						ImageView iv = (ImageView)view; 
						iv.setImageBitmap((Bitmap)data); 
						b = true; 
					} 
					return b; 
				} 
			}; 
			adapterCoupon.setViewBinder(vb);
			
			couponList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					View couponDetailView = layoutInflater.inflate(R.layout.coupondetail, null);
					flipper.addView(couponDetailView);
					int flipperChildCount = flipper.getChildCount();
					flipper.setDisplayedChild(flipperChildCount-1);
					// The tapped position indexes couponListData directly because list rows were
					// appended in the same order. That Coupon is passed both as the trader name
					// and inside Params.
					new CouponDetailViewTask(flipper, layoutInflater, couponDetailView,
							couponListData.get(position).traderName).execute(
							new Params(flipper, layoutInflater, dbDownload, couponDetailView, couponListData.get(position) ) );
				}
			});
			
			// Published before any row so that the adapter is attached and the empty text hidden
			// before the first "1" message. AsyncTask delivers progress messages in publish order.
			publishProgress("0");
		}
		
		String[] col = {
				"traderName", "couponName",
				"couponUrl", "compressCouponUrl",
				"originalPrice", "presentPrice", "expiredDate", "couponSummary"};
		Cursor cursorCoupon = dbDownload.query("coupon_download", col, null, null, null, null, null);
		// On an empty table, moveToFirst leaves the cursor after the last row, so the loop below
		// does not run and only the empty message is sent.
		cursorCoupon.moveToFirst();
		if (cursorCoupon.getCount()==0) {
			Log.e("test", "cursorCoupon.getCount() == 0 no coupon download");
			publishProgress("no coupon download");
		}
		while(!cursorCoupon.isAfterLast())
		{
			Coupon coupon = new Coupon();
			coupon. traderName = cursorCoupon.getString( cursorCoupon.getColumnIndex("traderName") );
			coupon.couponName = cursorCoupon.getString( cursorCoupon.getColumnIndex("couponName") );
			coupon.couponUrl = cursorCoupon.getString( cursorCoupon.getColumnIndex("couponUrl") );
			coupon.compressCouponUrl = cursorCoupon.getString( cursorCoupon.getColumnIndex("compressCouponUrl") );
			coupon.originalPrice = cursorCoupon.getDouble( cursorCoupon.getColumnIndex("originalPrice") );
			coupon.presentPrice = cursorCoupon.getDouble( cursorCoupon.getColumnIndex("presentPrice") );
			coupon.expiredDate = cursorCoupon.getString( cursorCoupon.getColumnIndex("expiredDate") );
			coupon.couponSummary = cursorCoupon.getString( cursorCoupon.getColumnIndex("couponSummary") );
			couponListData.add(coupon);
			
			Map<String, Object> item = new HashMap<String, Object>();
			// If the image download throws, the row has no image. It is still added so list
			// positions match couponListData.
			try {
				Bitmap imageBmp = Net.getImage(coupon.compressCouponUrl, coupon.expiredDate);
				item.put("image", imageBmp);
				System.gc();
			} catch (IOException e) {
				Log.e("exception", e.getMessage() + "");
			}
			coupon.putListText(item);
			itemList.add(item);
			// Sends the index of the map just added, for example "0" for the first row. The UI
			// thread looks it up in itemList rather than receiving the map itself.
			publishProgress("1", ""+(itemList.size()-1));
			cursorCoupon.moveToNext();
		}
		cursorCoupon.close();
		
		return null;
	}
	
	@Override
	protected void onProgressUpdate (String... progress) {
		// Progress messages are strings: "0" attaches the adapter, "no coupon download" shows the
		// empty text, and "1" with an index adds one row.
		if (progress[0].equals("0")) {
			noCouponText.setVisibility(View.GONE);
			couponList.setDivider(null);
			couponList.setAdapter(adapterCoupon);
		}
		else if (progress[0].equals("no coupon download")) {
			Log.e("test", "get no coupon download");
			noCouponText.setVisibility(View.VISIBLE);
		}
		else if (progress[0].equals("1")) {
			Log.e("test", "get update data");
			// progress[1] is the itemList index; appending that map to data and notifying the
			// adapter redraws the list with one more row.
			data.add(itemList.get(Integer.parseInt(progress[1])));
			adapterCoupon.notifyDataSetChanged();
		}
	}
	
	@Override
	protected void onPostExecute (String result) {
		((Activity)downloadView.getContext()).setProgressBarIndeterminateVisibility(false);
	}
}
