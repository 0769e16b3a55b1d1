/*
 * Fills a local-trader detail view pushed onto a ViewFlipper: the trader name, a phone and address
 * list, an introduction tab and a coupon list tab. doInBackground makes three requests in
 * sequence, for the info, the address and the coupon list, storing results in fields. It calls
 * publishProgress once when the phone and address are ready and once per coupon row, and
 * onProgressUpdate applies these on the UI thread. Tapping the phone entry opens the dialer, the
 * address entry opens the map activity, and a coupon row pushes a coupon detail view.
 */
package com.quavitro.newview;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.quavitro.MapActivityInstance;
import com.quavitro.R;
import com.quavitro.db.Coupon;
import com.quavitro.indirectview.CouponDetailViewTask;
import com.quavitro.net.Net;
import com.quavitro.params.Params;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class LocalTraderViewTask extends AsyncTask<Void, String, String> {
	/**
	 * The trader's details are written in doInBackground and only read in onProgressUpdate and
	 * click handlers after the first progress update.
	 */
	String traderName;
	String introduction;
	String phoneNumber;
	String address;
	String latitude;
	String longitude;
	Button btnSummary, btnCoupon;
	ProgressBar progress_bar1, progress_bar2;
	TextView textTraderName;
	ListView infoList;
	TextView textSummary;
	ListView couponList;
	View localTraderView = null;
	/**
	 * Backs the coupon list adapter and is only appended to on the UI thread.
	 */
	ArrayList<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
	// filled in doInBackground; data backs the adapter and changes only on the UI thread
	ArrayList<Map<String, Object>> itemList = new ArrayList<Map<String, Object>>();
	ScrollView scrollSummary;
	SimpleAdapter adapter;
	/**
	 * Kept parallel to the coupon rows, so list position n maps to couponListData.get(n). Each
	 * coupon is added before its row is published.
	 */
	ArrayList<Coupon> couponListData = new ArrayList<Coupon>();
	/**
	 * Holds the phone entry at index 0 and the address entry at index 1. The click handler in
	 * onProgressUpdate depends on this order.
	 */
	ArrayList<String> strList = new ArrayList<String>();
	public ViewFlipper flipper;
	public LayoutInflater layoutInflater;

	public SQLiteDatabase dbDownload;

	/**
	 * Feeds the phone and address rows to infoList, choosing an icon and a background per row.
	 */
	public class TraderInfoAdapter extends BaseAdapter {
		private Context context;
		private ArrayList<String> strList;

		public TraderInfoAdapter(Context context, ArrayList<String> strListTemp) {
			this.context = context;
			strList = strListTemp;
		}

		@Override
		public int getCount() {
			return strList.size();
		}

		/**
		 * Returns the position itself rather than the string, so callers needing the text must
		 * read strList.
		 */
		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View v, ViewGroup parent) {
			// Inflates a new row on every call and does not reuse v.
			View view = layoutInflater.inflate(R.layout.listtraderinfo, null);
			ImageView traderInfoImage = ((ImageView) view.findViewById(R.id.traderInfoImage));
			TextView traderInfoText = (TextView) view.findViewById(R.id.traderInfoText);
			// Chooses the icon by matching the labels that doInBackground prefixes to each entry.
			// An entry with neither label keeps the layout's default image.
			if (strList.get(position).contains("电话")) {
				traderInfoImage.setImageResource(R.drawable.street_shop_phone);
			} else if (strList.get(position).contains("地址")) {
				traderInfoImage.setImageResource(R.drawable.street_shop_address);
			}
			traderInfoText.setText(strList.get(position));
			// Only a two-entry list gets top and bottom backgrounds. doInBackground always adds
			// exactly two entries.
			switch (strList.size()) {
			case 2:
				// 转向背景图片
				if (position == 0) {
					view.setBackgroundResource(R.drawable.street_shop_btnbg1);
				}
				if (position == 1) {
					view.setBackgroundResource(R.drawable.street_shop_btnbg2);
				}
				break;
			case 3:
				break;
			}
			return view;
		}
	}

	@Override
	protected void onPreExecute() {

		// 本地商铺,进入后,会弹出InfoList, Summary, Coupons
		btnSummary = (Button) localTraderView.findViewById(R.id.btnSummary);
		btnCoupon = (Button) localTraderView.findViewById(R.id.btnCoupon);
		progress_bar1 = (ProgressBar) localTraderView.findViewById(R.id.progress_bar1);
		progress_bar2 = (ProgressBar) localTraderView.findViewById(R.id.progress_bar2);
		scrollSummary = (ScrollView) localTraderView.findViewById(R.id.scrollSummary);
		textTraderName = (TextView) localTraderView.findViewById(R.id.textTraderName);
		infoList = (ListView) localTraderView.findViewById(R.id.traderinfoList);
		textSummary = (TextView) localTraderView.findViewById(R.id.textSummary);
		couponList = (ListView) localTraderView.findViewById(R.id.listCoupon);
		// The summary tab starts visible and the coupon list starts hidden, matching the initial
		// tab state.
		couponList.setVisibility(View.GONE);
		btnSummary.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				btnSummary.setBackgroundResource(R.drawable.android_food_tab1_on);
				btnCoupon.setBackgroundResource(R.drawable.android_food_tab3_off);
				scrollSummary.setVisibility(View.VISIBLE);
				couponList.setVisibility(View.GONE);
			}
		});

		btnCoupon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				btnSummary.setBackgroundResource(R.drawable.android_food_tab1_off);
				btnCoupon.setBackgroundResource(R.drawable.android_food_tab3_on);
				scrollSummary.setVisibility(View.GONE);
				couponList.setVisibility(View.VISIBLE);
			}
		});

		// 构建ListView
		String[] fromColumns = { "image", "name", "info1", "info2" };
		int[] toLayoutIDs = { R.id.Image, R.id.Name, R.id.info1, R.id.info2 };
		// Columns map the row keys "image", "name", "info1" and "info2" to the list item views.
		// The text keys are expected to come from Coupon.putListText.
		adapter = new SimpleAdapter(localTraderView.getContext(), data, R.layout.listitem, fromColumns, toLayoutIDs);
		SimpleAdapter.ViewBinder vb = new SimpleAdapter.ViewBinder() {
			@Override
			public boolean setViewValue(View view, Object data, String textRepresentation) {
				// 判断是否为我们要处理的对象
				if (view instanceof ImageView) {
					ImageView iv = (ImageView) view;
					Bitmap bm = (Bitmap) data;
					iv.setImageBitmap(bm);
					return true;
				}
				return false;
			}
		};
		adapter.setViewBinder(vb);
		couponList.setAdapter(adapter);

		// position is within couponListData because a row is displayed only after its coupon was
		// added.
		couponList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			// 从这个view跳转到另一个view
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				View couponView = layoutInflater.inflate(R.layout.coupondetail, null);
				flipper.addView(couponView);
				int childCount = flipper.getChildCount();
				flipper.setDisplayedChild(childCount - 1);
				// The selected Coupon is passed inside Params together with the flipper, inflater,
				// database and the new view.
				new CouponDetailViewTask(flipper, layoutInflater, couponView, traderName).execute(new Params(flipper,
						layoutInflater, dbDownload, couponView, couponListData.get(position)));
			}
		});

		// 去掉底下那条分割线
		couponList.setDivider(null);
	};

	/**
	 * Only stores references, because views are looked up in onPreExecute on the UI thread.
	 */
	public LocalTraderViewTask(ViewFlipper flipper, LayoutInflater layoutInflater, SQLiteDatabase dbDownload,
			View localTraderViewTemp, String traderName) {
		this.flipper = flipper;
		this.layoutInflater = layoutInflater;
		this.dbDownload = dbDownload;
		localTraderView = localTraderViewTemp;
		// 获得Trader的名称
		this.traderName = traderName;
	}

	@Override
	protected String doInBackground(Void... params) {
		try {
			// The trader name is percent-encoded using GB2312 bytes before being appended to the
			// query.
			final String Url = "http://www.coupons.example/service/GetTraderLocal?requestType=traderLocalInfo&traderName="
					+ URLEncoder.encode(traderName, "gb2312");
			String json = Net.getRequest(Url);
			JSONObject jsonObjRoot = new JSONObject(json);
			JSONObject jsonObjMap = jsonObjRoot.getJSONObject("map");
			JSONObject jsonObjTemp = jsonObjMap.getJSONObject("traderLocalInfo");
			introduction = jsonObjTemp.getString("introduction");
			phoneNumber = jsonObjTemp.getString("phoneNumber");

			// Address, longitude and latitude come from a second request and are kept as strings.
			json = Net.getRequest("http://www.coupons.example/service/GetTraderLocal?requestType=address&traderName="
					+ URLEncoder.encode(traderName, "gb2312"));
			jsonObjRoot = new JSONObject(json);
			jsonObjMap = jsonObjRoot.getJSONObject("map");
			jsonObjTemp = jsonObjMap.getJSONObject("address");
			address = jsonObjTemp.getString("address");
			longitude = jsonObjTemp.getString("longitude");
			latitude = jsonObjTemp.getString("latitude");
			// Both entries are added before publishing, so the first update already sees the full
			// info list.
			strList.add("电话：" + phoneNumber);
			strList.add("地址：" + address);
			// If the info or address request fails, this is never reached and progress_bar1 stays
			// visible.
			publishProgress("progress_bar1");

			// 获得Coupon的列表
			json = Net.getRequest("http://www.coupons.example/service/GetTraderLocal?requestType=couponList&traderName="
					+ URLEncoder.encode(traderName, "gb2312"));
			jsonObjRoot = new JSONObject(json);
			jsonObjMap = jsonObjRoot.getJSONObject("map");
			JSONArray jsonArrays = jsonObjMap.getJSONArray("couponList");
			// A bad coupon entry ends the loop, and the coupons already published stay in the
			// list.
			for (int i = 0; i < jsonArrays.length(); i++) {
				jsonObjTemp = jsonArrays.getJSONObject(i);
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
				try {
					// On IOException the row is kept without an image.
					Bitmap bitmap = Net.getImage(coupon.compressCouponUrl, coupon.expiredDate);

					// 放入name和image
					item.put("image", bitmap);
					System.gc();
				} catch (IOException e) {
					Log.e("exception", e.getMessage() + "");
				}
				coupon.putListText(item);
				itemList.add(item);
				// Publishes the index of this row, e.g. the third coupon is sent as "2".
				publishProgress("progress_bar2", "" + (itemList.size() - 1));
			}
		} catch (Exception e) {
			Log.e("exception", e.getMessage() + "getRequest(URL_ALIVE_CITY) exception ");
		}
		return null;
	};

	@Override
	protected void onProgressUpdate(String... progress) {
		if (progress[0].equals("progress_bar1")) {
			progress_bar1.setVisibility(View.GONE);
		} else if (progress[0].equals("progress_bar2")) {
			progress_bar2.setVisibility(View.GONE);
			data.add(itemList.get(Integer.parseInt(progress[1])));
		}
		textTraderName.setText(traderName);
		// Rebuilds the info adapter and click listener on every update, so each one shows the
		// current strList and fields.
		TraderInfoAdapter traderInfoAdapter = new TraderInfoAdapter(localTraderView.getContext(), strList);
		infoList.setDivider(null);
		infoList.setAdapter(traderInfoAdapter);
		textSummary.setText(introduction);
		infoList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (position == 0) {
					// 用Intend打电话
					String phoneNum = phoneNumber.replace("-", "");
					Uri uri = Uri.parse("tel:" + phoneNum);
					Intent it = new Intent(Intent.ACTION_DIAL, uri);
					localTraderView.getContext().startActivity(it);
				} else if (position == 1) {
					// 判断是否有add-ons
					try {
						// Probes for the Google Maps add-on class and shows a toast instead of
						// starting the map activity if it is absent.
						Class.forName("com.google.android.maps.MapActivity");
					} catch (Exception e) {
						Toast.makeText(localTraderView.getContext(), "缺少add-on属性,无法使用地图功能", Toast.LENGTH_SHORT).show();
						return;
					}
					// 用于传递Trader的信息
					Intent intent = new Intent();
					intent.setClass(localTraderView.getContext(), MapActivityInstance.class);
					// FLAG_ACTIVITY_CLEAR_TOP reuses an existing map activity in the task by
					// clearing the activities above it.
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("traderName", traderName);
					intent.putExtra("longitude", longitude);
					intent.putExtra("latitude", latitude);
					intent.putExtra("address", address);
					localTraderView.getContext().startActivity(intent);
				}
			}

		});
		// Refreshes the coupon list for every update, including the info-only update.
		adapter.notifyDataSetChanged();
	};

	@Override
	protected void onPostExecute(String result) {
	};

}
