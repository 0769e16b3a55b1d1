/*
 * Loads one trader's coupon list into the listCoupon ListView. onPreExecute binds a SimpleAdapter
 * over data, with a ViewBinder for images, and sets a click handler that opens a detail page.
 * doInBackground requests the trader's coupon JSON and builds a Coupon and a row map for each
 * entry, publishing each index in turn. onProgressUpdate then moves that row into data on the UI
 * thread. couponListData and data are filled in the same order, so a clicked position picks the
 * matching Coupon.
 */
package com.quavitro.indirectview;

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
import android.widget.ViewFlipper;

import com.quavitro.R;
import com.quavitro.db.Coupon;
import com.quavitro.net.Net;
import com.quavitro.params.Params;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class CouponViewTask extends AsyncTask<Void, String, String> {
	public LayoutInflater layoutInflater;
	public ViewFlipper flipper;
	public SQLiteDatabase dbDownload;
	SimpleAdapter adapter;
	ListView couponList;
	View couponView = null;
	ArrayList<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
	ArrayList<Map<String, Object>> itemList = new ArrayList<Map<String, Object>>();
	ArrayList<Coupon> couponListData = new ArrayList<Coupon>();
	String traderName;

	/**
	 * Sets only layoutInflater; flipper, couponView, dbDownload and traderName stay unset.
	 */
	public CouponViewTask(View aboutViewTemp, LayoutInflater layoutInflaterTemp) {
		this.layoutInflater = layoutInflaterTemp;
	}

    public CouponViewTask(ViewFlipper flipper,LayoutInflater layoutInflater,SQLiteDatabase dbDownload,View couponView,String traderName){
    	this.flipper=flipper;
    	this.layoutInflater=layoutInflater;
    	this.dbDownload=dbDownload;
    	this.couponView=couponView;
    	this.traderName=traderName;
    }
	
	@Override
	protected void onPreExecute() {
		couponList = (ListView) couponView.findViewById(R.id.listCoupon);

		String[] fromColumns = { "image", "name", "info1", "info2" };// MAP键值
		int[] toIDs = { R.id.Image, R.id.Name, R.id.info1, R.id.info2 };// 组件ID

		// 绑定SimpleAdapter
		adapter = new SimpleAdapter(couponView.getContext(), data,
				R.layout.listitem, fromColumns, toIDs);
		// 绑定ViewBinder
		SimpleAdapter.ViewBinder vb = new SimpleAdapter.ViewBinder() {
			// Returns true for ImageViews after setting the "image" Bitmap; returning false lets
			// SimpleAdapter bind the text fields itself.
			public boolean setViewValue(View view, Object data,
					String textRepresentation) {
				boolean result = false;
				if (view instanceof ImageView) {
					ImageView iv = (ImageView) view;
					iv.setImageBitmap((Bitmap) data);
					result = true;
				}
				return result;
			}
		};
		adapter.setViewBinder(vb);
		couponList.setAdapter(adapter);
		couponList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Each click inflates a new detail page, pushes it onto the flipper as the shown
				// child, and starts a CouponDetailViewTask with Params carrying the clicked
				// coupon.
				View couponDetailView = layoutInflater.inflate(
						R.layout.coupondetail, null);

				flipper.addView(couponDetailView);
				int childCount = flipper.getChildCount();
				flipper.setDisplayedChild(childCount - 1);
				new CouponDetailViewTask(flipper,layoutInflater,couponDetailView,traderName)
						.execute(new Params(flipper,layoutInflater,dbDownload,couponDetailView,couponListData.get(position)));
			}
		});
	}

	@Override
	protected String doInBackground(Void... params) {
		String json = null;
		try {
			// The trader name is URL-encoded as gb2312 for the query string.
			String Url = "http://www.coupon.example/coupon/GetTraderGiant?requestType=couponList&traderName="+ URLEncoder.encode(traderName, "gb2312");
			json = Net.getRequest(Url);
            // Expects the JSON to have the form {"map":{"couponList":[...]}}, with one object per
            // coupon.
            JSONArray jsonArrays = new JSONObject(json).getJSONObject("map").getJSONArray("couponList");
			for (int i = 0; i < jsonArrays.length(); i++) {
				JSONObject jsonObjTemp = jsonArrays.getJSONObject(i);
				Coupon coupon = new Coupon();
				coupon.traderName = jsonObjTemp.getString("traderName");
				coupon.couponName = jsonObjTemp.getString("couponName");
				coupon.couponUrl = jsonObjTemp.getString("couponUrl");
				coupon.compressCouponUrl = jsonObjTemp.getString("compressCouponUrl");
				coupon.originalPrice = jsonObjTemp.getDouble("originalPrice");
				coupon.presentPrice = jsonObjTemp.getDouble("presentPrice");
				coupon.expiredDate = jsonObjTemp.getString("endDate");
				coupon.couponSummary = jsonObjTemp.getString("summary");
                couponListData.add(coupon);
				
				Map<String, Object> item = new HashMap<String, Object>();

				Bitmap bitmap;
				try {
					// If the image fetch fails, the row has no "image" key, so the ViewBinder
					// receives null and the ImageView gets no bitmap.
					bitmap = Net.getImage(coupon.compressCouponUrl,coupon.expiredDate);
					item.put("image", bitmap);
					System.gc();
				} catch (IOException e) {
					Log.e("exception", e.getMessage() + "");
				}
				coupon.putListText(item);
				itemList.add(item);
				publishProgress("" + i);
			}

		} catch (Exception e) {
			// Any network or JSON failure ends the loop here; rows already published stay in the
			// list.
			Log.e("exception", e.getMessage()
					+ "getRequest(URL_ALIVE_CITY) exception ");
		}

		return null;
	}

	@Override
	protected void onProgressUpdate(String... progress) {
		// The progress string is an index into itemList; for example "2" appends itemList[2] and
		// refreshes the list.
		data.add(itemList.get(Integer.parseInt(progress[0])));
		adapter.notifyDataSetChanged();
	}

	@Override
	protected void onPostExecute(String result) {
	}

}
