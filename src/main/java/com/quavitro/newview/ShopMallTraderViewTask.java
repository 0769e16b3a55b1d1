/*
 * Fetches the two promotion texts for one mall, named at construction, and shows them on the
 * detail page that the grid task has just added to the flipper. onPreExecute looks up the page's
 * views, doInBackground requests and parses the texts into fields, and onPostExecute hides the
 * progress views and fills both text views. Because onPostExecute runs only after doInBackground
 * returns, the fields written in the background are read once they are final.
 */
package com.quavitro.newview;

import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.quavitro.R;
import com.quavitro.net.Net;

import java.net.URLEncoder;

import org.json.JSONObject;

public class ShopMallTraderViewTask extends AsyncTask<Void, String, String> {

	public ViewFlipper flipper;
	public LayoutInflater layoutInflater;
	public SQLiteDatabase dbDownload;

	View shopMallTraderView = null;

	LinearLayout linearLayoutProgress;
	ProgressBar progress_bar;
	TextView textShopMall;
	TextView textTrader;

	Drawable imgDrawable;
	String shoppingMallPromotion;
	String shopPromotion;

	String traderName;
	String imgUrl;

	public ShopMallTraderViewTask(ViewFlipper flipper,
			LayoutInflater layoutInflater, SQLiteDatabase dbDownload,
			View shopMallTraderViewTemp, String traderName, String imgUrl) {
		this.flipper = flipper;
		this.layoutInflater = layoutInflater;
		this.dbDownload = dbDownload;
		this.shopMallTraderView = shopMallTraderViewTemp;

		this.traderName = traderName;
		this.imgUrl = imgUrl;
	}

	@Override
	protected void onPreExecute() {
		linearLayoutProgress = (LinearLayout) shopMallTraderView
				.findViewById(R.id.linearLayoutProgress);
		progress_bar = (ProgressBar) shopMallTraderView
				.findViewById(R.id.progress_bar);
		textShopMall = (TextView) shopMallTraderView
				.findViewById(R.id.textShopMall);
		textTrader = (TextView) shopMallTraderView
				.findViewById(R.id.textTrader);
	}

	@Override
	protected String doInBackground(Void... param) {
		try {
			String Url = "http://www.mall-service.example/service/GetShoppingMall?requestType=shoppingMallInfo&shoppingMallName="
					+ URLEncoder.encode(traderName, "gb2312");
			String jsonString = Net.getRequest(Url);
			JSONObject jsonObjTemp = new JSONObject(jsonString)
					.getJSONObject("map").getJSONObject("shoppingMallInfo");

			// Each getString throws if its key is absent; the catch below then leaves that field,
			// and any field not yet read, null.
			shoppingMallPromotion = jsonObjTemp
					.getString("shoppingMallPromotion");
			shopPromotion = jsonObjTemp.getString("shopPromotion");
		} catch (Exception e) {
			Log.e("exception", e.getMessage()
					+ "getRequest(URL_ALIVE_CITY) exception ");
		}
		// the request may have failed and left the texts unset
		if (shoppingMallPromotion != null) {
			shoppingMallPromotion = shoppingMallPromotion
					.replace("||", "\n");
		}
		if (shopPromotion != null) {
			shopPromotion = shopPromotion.replace("||", "\n");
		}
		
		return null;
	}

	@Override
	protected void onProgressUpdate(String... progress) {
	}

	@Override
	protected void onPostExecute(String result) {
		progress_bar.setVisibility(ProgressBar.GONE);
		linearLayoutProgress.setVisibility(LinearLayout.GONE);
		// A missing value and the literal "-1" both show the same fixed fallback text instead.
		if(shoppingMallPromotion == null || shoppingMallPromotion.equals("-1")){
			shoppingMallPromotion = "暂无活动";
		}
		textShopMall.setText(shoppingMallPromotion);
		if(shopPromotion == null || shopPromotion.equals("-1")){
			shopPromotion = "暂无活动";
		}
		textTrader.setText(shopPromotion);
	}

}
