/*
 * Loads a list of shopping malls from a web service and shows each one as an image-and-name grid
 * cell, adding cells one at a time as they arrive. onPreExecute wires an adapter over data on the
 * UI thread. doInBackground fetches the list, records each mall's name and URL in table, downloads
 * its image into a staged row and publishes that row's index. onProgressUpdate moves the row into
 * data and refreshes the grid, and tapping a cell pushes a detail page onto the flipper and starts
 * a ShopMallTraderViewTask for that mall.
 */
package com.quavitro.newview;

import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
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

public class ShopMallGridViewTask extends AsyncTask<Void, String, String> {

	public ViewFlipper flipper;
	public LayoutInflater layoutInflater;
	public SQLiteDatabase dbDownload;

	View shopMallGridView = null;
	ArrayList<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
	/**
	 * Rows are staged here off the UI thread and moved into data, the list the adapter reads, only
	 * from onProgressUpdate.
	 */
	ArrayList<Map<String, Object>> itemList = new ArrayList<Map<String, Object>>();
	/**
	 * Entry i holds the name and URL behind grid cell i, because rows reach data in the same index
	 * order.
	 */
	ArrayList<Table> table = new ArrayList<Table>();
	ProgressBar progress_bar;
	SimpleAdapter adapter;

	public ShopMallGridViewTask(ViewFlipper flipper,
			LayoutInflater layoutInflater, SQLiteDatabase dbDownload,
			View commonGridView) {
		this.flipper = flipper;
		this.layoutInflater = layoutInflater;
		this.dbDownload = dbDownload;
		this.shopMallGridView = commonGridView;
	}

	@Override
	protected void onPreExecute() {
		progress_bar = (ProgressBar) shopMallGridView
				.findViewById(R.id.progress_bar);

		GridView gridView = (GridView) shopMallGridView
				.findViewById(R.id.commonGridView);

		String[] from = { "image", "traderName" };

		adapter = new SimpleAdapter(shopMallGridView.getContext(), data,
				R.layout.gridinner_shopmall, from, new int[] {
						R.id.imgGridInner_shopmall, R.id.textTraderName_shopmall });

		// Handles only ImageView targets by drawing the stored Bitmap; returning false for the
		// name TextView lets SimpleAdapter set the text itself. A row without an "image" key
		// passes null, which clears the ImageView.
		SimpleAdapter.ViewBinder vb = new SimpleAdapter.ViewBinder() {
			public boolean setViewValue(View view, Object data,
					String textRepresentation) {
				boolean bool = false;
				if (view instanceof ImageView) {
					ImageView iv = (ImageView) view;
					iv.setImageBitmap((Bitmap) data);
					bool = true;
				}
				return bool;
			}
		};
		adapter.setViewBinder(vb);
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				View shopMallTraderView = layoutInflater.inflate(
						R.layout.shopmall_trader_view, null);
				flipper.addView(shopMallTraderView);
				// The new page is the last child, so with two pages already present it becomes
				// index 2 and is shown.
				flipper.setDisplayedChild(flipper.getChildCount() - 1);

				new ShopMallTraderViewTask(flipper, layoutInflater, dbDownload,
						shopMallTraderView,
						table.get(position).name,
						table.get(position).url).execute();
				
				MobclickAgent.onEvent(shopMallGridView.getContext(), "TraderClick", 
						table.get(position).name);
			}
		});
	}

	String giantLocalFlag = "giant";

	@Override
	protected String doInBackground(Void... params) {
		try {
			String Url = "http://www.mall-service.example/service/GetShoppingMall?requestType=shoppingMallList";
			String jsonString = Net.getRequest(Url);
			JSONArray jsonArrays = new JSONObject(jsonString).getJSONObject(
					"map").getJSONArray("shoppingMallList");

			for (int i = 0; i < jsonArrays.length(); i++) {
				JSONObject jsonObjTemp = jsonArrays.getJSONObject(i);

				Table itemTable = new Table();
				itemTable.url = jsonObjTemp.getString("shoppingMallUrl");
				itemTable.name = jsonObjTemp.getString("shoppingMallName");
				table.add(itemTable);

				Map<String, Object> item = new HashMap<String, Object>();
				try {
					// The mall URL doubles as the image address; a failed download is only logged,
					// so the row still appears with its name.
					Bitmap bitmap = Net.getImage(table.get(i).url, "");
					item.put("image", bitmap);
					System.gc();
				} catch (IOException e) {
					Log.e("exeception", e.getMessage() + "");
				}
				item.put("traderName", itemTable.name);
				itemList.add(item);

				// The third mall publishes "2", which onProgressUpdate parses back to take
				// itemList.get(2).
				publishProgress("" + i);
			}
		} catch (Exception e) {
			Log.e("exception", e.getMessage()
					+ "getRequest(URL_ALIVE_CITY) exception ");
		}
		return null;
	}

	@Override
	protected void onProgressUpdate(String... progress) {
		// Hidden when the first row arrives; if the request or parsing fails, or the list is
		// empty, nothing is published and the bar stays visible.
		progress_bar.setVisibility(ProgressBar.GONE);

		data.add(itemList.get(Integer
				.parseInt(progress[0])));

		adapter.notifyDataSetChanged();
	}

	@Override
	protected void onPostExecute(String result) {

	}

}
