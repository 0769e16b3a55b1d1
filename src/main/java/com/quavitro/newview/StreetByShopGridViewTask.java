/*
 * Loads a list of street shops from a web service and shows each one as an image-and-name grid
 * cell, adding cells one at a time as they arrive. onPreExecute wires an adapter over data on the
 * UI thread. doInBackground fetches the list, records each shop's name and URL in table, downloads
 * its image into a staged row and publishes that row's index. onProgressUpdate moves the row into
 * data and refreshes the grid, and tapping a cell pushes a detail page onto the flipper and starts
 * a StreetByShopTraderViewTask given only the shop's name.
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

public class StreetByShopGridViewTask extends AsyncTask<Void, String, String> {

	public ViewFlipper flipper;
	public LayoutInflater layoutInflater;
	public SQLiteDatabase dbDownload;

	View streetByShopGridView = null;
	ArrayList<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
	/**
	 * Rows are built here on the background thread and reach data, which the adapter reads, only
	 * through onProgressUpdate.
	 */
	ArrayList<Map<String, Object>> itemList = new ArrayList<Map<String, Object>>();
	/**
	 * Entry i matches grid cell i, since rows are appended to data in the same order that shops
	 * are added here.
	 */
	ArrayList<Table> table = new ArrayList<Table>();
	ProgressBar progress_bar;
	SimpleAdapter adapter;

	public StreetByShopGridViewTask(ViewFlipper flipper,
			LayoutInflater layoutInflater, SQLiteDatabase dbDownload,
			View commonGridView) {
		this.flipper = flipper;
		this.layoutInflater = layoutInflater;
		this.dbDownload = dbDownload;
		this.streetByShopGridView = commonGridView;
	}

	@Override
	protected void onPreExecute() {
		progress_bar = (ProgressBar) streetByShopGridView
				.findViewById(R.id.progress_bar);

		GridView gridView = (GridView) streetByShopGridView
				.findViewById(R.id.commonGridView);

		String[] from = { "image", "traderName" };

		adapter = new SimpleAdapter(streetByShopGridView.getContext(), data,
				R.layout.gridinner_streetby_shop, from, new int[] {
						R.id.imgGridInner_streetby_shop, R.id.textTraderName_streetby_shop });

		// Binds only ImageView targets by drawing the Bitmap; the shop name TextView gets false,
		// so SimpleAdapter fills its text. A row whose image failed has no "image" key, so null is
		// passed and the ImageView is cleared.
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
				View streetByShopTraderView = layoutInflater.inflate(
						R.layout.streetby_shop_trader_view, null);
				flipper.addView(streetByShopTraderView);
				// The added page is the last child, so showing index getChildCount() - 1 brings it
				// to the front.
				flipper.setDisplayedChild(flipper.getChildCount() - 1);

				new StreetByShopTraderViewTask(flipper, layoutInflater, dbDownload,
						streetByShopTraderView,
						table.get(position).name).execute();
				
				MobclickAgent.onEvent(streetByShopGridView.getContext(), "TraderClick", 
						table.get(position).name);
			}
		});
	}

	@Override
	protected String doInBackground(Void... params) {
		try {
			String Url = "http://www.mall-service.example/service/GetStreetbyShop?requestType=streetbyShopList";
			String jsonString = Net.getRequest(Url);
			JSONArray jsonArrays = new JSONObject(jsonString).getJSONObject(
					"map").getJSONArray("streetbyShopList");

			for (int i = 0; i < jsonArrays.length(); i++) {
				JSONObject jsonObjTemp = jsonArrays.getJSONObject(i);

				Table itemTable = new Table();
				itemTable.url = jsonObjTemp.getString("shopUrl");
				itemTable.name = jsonObjTemp.getString("shopName");
				table.add(itemTable);

				Map<String, Object> item = new HashMap<String, Object>();
				try {
					// The shop URL is also the image address; an IOException is only logged, so
					// the cell still shows the shop name.
					Bitmap bitmap = Net.getImage(table.get(i).url, "");
					item.put("image", bitmap);
					System.gc();
				} catch (IOException e) {
					Log.e("exeception", e.getMessage() + "");
				}
				item.put("traderName", itemTable.name);
				itemList.add(item);

				// The fifth shop publishes "4", and onProgressUpdate parses it to take
				// itemList.get(4).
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
		// Hidden when the first row arrives; an empty list or a failed request publishes nothing,
		// so the bar stays visible.
		progress_bar.setVisibility(ProgressBar.GONE);

		data.add(itemList.get(Integer
				.parseInt(progress[0])));

		adapter.notifyDataSetChanged();
	}

	@Override
	protected void onPostExecute(String result) {

	}

}
