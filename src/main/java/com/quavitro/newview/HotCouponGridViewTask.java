/*
 * Builds a two-tab grid of trader logos, with one tab for "giant" traders and one for "local"
 * traders, inside a view pushed onto a ViewFlipper. onPreExecute runs on the UI thread and wires
 * the tabs, the grids and their adapters. doInBackground then fetches each trader list and
 * downloads every logo in turn, appending rows to the shared itemList. After each row it publishes
 * that row's index, and onProgressUpdate copies the row into the grid's data list on the UI
 * thread. Tapping a logo pushes a trader detail view onto the flipper and starts that view's own
 * task.
 */
package com.quavitro.newview;

import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.ViewFlipper;

import com.quavitro.R;
import com.quavitro.net.Net;
import com.mobclick.android.MobclickAgent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Publishes pairs of strings: a progress-bar tag naming the target grid, and the decimal index of
 * the new row in itemList.
 */
public class HotCouponGridViewTask extends AsyncTask<Void, String, String> {
	View hotCouponGridView = null;
	SimpleAdapter adapterGiant, adapterLocal;
	ArrayList<Map<String, Object>> dataGiant = new ArrayList<Map<String, Object>>();
	ArrayList<Map<String, Object>> dataLocal = new ArrayList<Map<String, Object>>();
	// filled in doInBackground; dataGiant and dataLocal back the grids and change only on the UI thread
	ArrayList<Map<String, Object>> itemList = new ArrayList<Map<String, Object>>();
	Button btnGiant, btnLocal;
	GridView gridViewGiant, gridViewLocal;
	LinearLayout linearLayoutGiant, linearLayoutLocal;
	/**
	 * Appended in doInBackground in the same order as the rows published for each grid, so grid
	 * position n and table entry n describe the same trader.
	 */
	ArrayList<Table> tableGiant = new ArrayList<Table>();
	ArrayList<Table> tableLocal = new ArrayList<Table>();
	ProgressBar progress_bar1, progress_bar2;
	public ViewFlipper flipper;
	public LayoutInflater layoutInflater;

	public SQLiteDatabase dbDownload;

	@Override
	protected void onPreExecute() {
		// Runs on the UI thread before doInBackground, so the adapters already exist when the
		// first progress update arrives.
		btnGiant = (Button) hotCouponGridView.findViewById(R.id.btnGiant);
		btnLocal = (Button) hotCouponGridView.findViewById(R.id.btnLocal);
		linearLayoutGiant = (LinearLayout) hotCouponGridView.findViewById(R.id.linearLayoutGiant);
		linearLayoutLocal = (LinearLayout) hotCouponGridView.findViewById(R.id.linearLayoutLocal);
		progress_bar1 = (ProgressBar) hotCouponGridView.findViewById(R.id.progress_bar1);
		progress_bar2 = (ProgressBar) hotCouponGridView.findViewById(R.id.progress_bar2);
		gridViewGiant = (GridView) hotCouponGridView.findViewById(R.id.commonGridView_Giant);
		gridViewLocal = (GridView) hotCouponGridView.findViewById(R.id.commonGridView_Local);
		// A grid only shows rows that were already published, and each row's table entry is added
		// before it is published, so tableGiant.get(position) is always in range here.
		gridViewGiant.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Each tap inflates a new detail view, appends it to the flipper and shows it as
				// the last child, stacking it on top of earlier views.
				View giantTraderView = layoutInflater.inflate(R.layout.giant_trader_view, null);
				flipper.addView(giantTraderView);
				int childCount = flipper.getChildCount();
				flipper.setDisplayedChild(childCount - 1);
				new GiantTraderViewTask(flipper, layoutInflater, dbDownload, giantTraderView,
						tableGiant.get(position).name).execute();
				// Records an analytics event with the tapped trader's name.
				MobclickAgent.onEvent(hotCouponGridView.getContext(), "TraderClick", tableGiant.get(position).name);
			}
		});

		gridViewLocal.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				View localTraderView = layoutInflater.inflate(R.layout.local_trader_view, null);
				flipper.addView(localTraderView);
				int childCount = flipper.getChildCount();
				flipper.setDisplayedChild(childCount - 1);
				new LocalTraderViewTask(flipper, layoutInflater, dbDownload, localTraderView,
						tableLocal.get(position).name).execute();
				MobclickAgent.onEvent(hotCouponGridView.getContext(), "TraderClick", tableLocal.get(position).name);
			}
		});

		btnGiant.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Tab buttons only swap background images and visibility; both grids keep loading
				// no matter which tab is shown.
				btnGiant.setBackgroundResource(R.drawable.popular_coupon_tab1_on);
				btnLocal.setBackgroundResource(R.drawable.popular_coupon_tab2_off);
				linearLayoutGiant.setVisibility(View.VISIBLE);
				linearLayoutLocal.setVisibility(View.GONE);
			}
		});

		btnLocal.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				btnGiant.setBackgroundResource(R.drawable.popular_coupon_tab1_off);
				btnLocal.setBackgroundResource(R.drawable.popular_coupon_tab2_on);
				linearLayoutGiant.setVisibility(View.GONE);
				linearLayoutLocal.setVisibility(View.VISIBLE);
			}
		});
		String[] fromColumns = { "image" };
		int[] toLayoutIDs = { R.id.imgGridInner };
		// The adapters wrap dataGiant and dataLocal directly, so adding to those lists and then
		// calling notifyDataSetChanged is enough to show new cells.
		adapterGiant = new SimpleAdapter(hotCouponGridView.getContext(), dataGiant, R.layout.gridinner, fromColumns,
				toLayoutIDs);
		adapterLocal = new SimpleAdapter(hotCouponGridView.getContext(), dataLocal, R.layout.gridinner, fromColumns,
				toLayoutIDs);
		SimpleAdapter.ViewBinder vb = new SimpleAdapter.ViewBinder() {
			@Override
			public boolean setViewValue(View view, Object data, String textRepresentation) {
				// Binds the "image" value as a Bitmap. If the logo download failed, the row has no
				// "image" key, data arrives as null and the cell is left without an image.
				if (view instanceof ImageView) {
					ImageView iv = (ImageView) view;
					Bitmap bm = (Bitmap) data;
					iv.setImageBitmap(bm);
					return true;
				}
				return false;
			}
		};
		adapterGiant.setViewBinder(vb);
		adapterLocal.setViewBinder(vb);
		gridViewGiant.setAdapter(adapterGiant);
		gridViewLocal.setAdapter(adapterLocal);
	}

	public HotCouponGridViewTask(ViewFlipper flipper, LayoutInflater layoutInflater, SQLiteDatabase dbDownload,
			View commonGridView) {
		this.flipper = flipper;
		this.layoutInflater = layoutInflater;
		this.dbDownload = dbDownload;
		hotCouponGridView = commonGridView;
	}

	@Override
	protected String doInBackground(Void... params) {
		// 通过URL, 从WEB获取商家列表
		try {
			// Any exception in this block, including a malformed entry, abandons the rest of the
			// giant list, but the local list below is still fetched because it has its own try.
			final String Url = "http://www.coupons.example/service/GetTraderGiant?requestType=traderGiantList";
			String json = Net.getRequest(Url);
			JSONObject jsonObjRoot = new JSONObject(json);
			JSONObject jsonObjMap = jsonObjRoot.getJSONObject("map");
			JSONArray jsonArrays = jsonObjMap.getJSONArray("traderGiantList");
			for (int i = 0; i < jsonArrays.length(); i++) {
				JSONObject jsonObjTemp = jsonArrays.getJSONObject(i);
				Table item = new Table();
				item.url = jsonObjTemp.getString("traderLogoUrl");
				item.name = jsonObjTemp.getString("traderName");
				tableGiant.add(item);
				Map<String, Object> itemGiant = new HashMap<String, Object>();
				try {
					// Looks up by i, which only matches the item just added because tableGiant
					// starts empty. An IOException only drops this logo, and the row is still
					// published.
					Bitmap bitmap = Net.getImage(tableGiant.get(i).url, "");
					// 放入image
					itemGiant.put("image", bitmap);
					System.gc();
				} catch (IOException e) {
					Log.e("exeception", e.getMessage() + "");
				}
				itemList.add(itemGiant);
				// itemList is shared by both loops, so indices keep counting. For example, with 3
				// giant rows the first local row is published as index 3.
				publishProgress("progress_bar1", "" + (itemList.size() - 1));
			}
		} catch (Exception e) {
			Log.e("exception", e.getMessage() + "getRequest(URL_ALIVE_CITY) exception ");
		}

		// Runs after the giant loop on the same background thread, so local rows always follow the
		// giant rows in itemList.
		try {
			final String Url = "http://www.coupons.example/service/GetTraderLocal?requestType=traderLocalList";
			String json = Net.getRequest(Url);
			JSONObject jsonObjRoot = new JSONObject(json);
			JSONObject jsonObjMap = jsonObjRoot.getJSONObject("map");
			JSONArray jsonArrays = jsonObjMap.getJSONArray("traderLocalList");
			for (int i = 0; i < jsonArrays.length(); i++) {
				JSONObject jsonObjTemp = jsonArrays.getJSONObject(i);
				Table item = new Table();
				item.url = jsonObjTemp.getString("traderLogoUrl");
				item.name = jsonObjTemp.getString("traderName");
				tableLocal.add(item);
				Map<String, Object> itemLocal = new HashMap<String, Object>();
				try {
					Bitmap bitmap = Net.getImage(tableLocal.get(i).url, "");
					// 放入image
					itemLocal.put("image", bitmap);
					System.gc();
				} catch (IOException e) {
					Log.e("exeception", e.getMessage() + "");
				}
				itemList.add(itemLocal);
				publishProgress("progress_bar2", "" + (itemList.size() - 1));
			}
			return null;
		} catch (Exception e) {
			Log.e("exception", e.getMessage() + "getRequest(URL_ALIVE_CITY) exception ");
			return null;
		}
	};

	@Override
	protected void onProgressUpdate(String... progress) {
		if (progress[0].equals("progress_bar1")) {
			// Copies the row that the background thread already stored, e.g. ("progress_bar1",
			// "2") adds itemList[2] to the giant grid.
			dataGiant.add(itemList.get(Integer.parseInt(progress[1])));
			// Hidden after the first row arrives. If a list is empty or its request fails, its bar
			// stays visible.
			progress_bar1.setVisibility(View.GONE);
		} else if (progress[0].equals("progress_bar2")) {
			dataLocal.add(itemList.get(Integer.parseInt(progress[1])));
			progress_bar2.setVisibility(View.GONE);
		}
		// Both adapters are refreshed on every update, whichever grid changed.
		adapterGiant.notifyDataSetChanged();
		adapterLocal.notifyDataSetChanged();
	};

	@Override
	protected void onPostExecute(String result) {
	};

}
