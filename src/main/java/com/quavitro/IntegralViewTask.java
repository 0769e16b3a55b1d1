/*
 * Loads the signed-in user's score standing and a city-wide score ranking from a server and shows
 * them in two lists on a flipper page. onPreExecute shows a spinner dialog, then doInBackground
 * reads the stored profile from the "njyhq" preferences, requests the user's order and score, and
 * publishes "0". It then requests the ranking into the shared data list and publishes "1".
 * onProgressUpdate builds one adapter per stage, and "error" raises a toast. The two buttons each
 * append a new page to the same flipper and start its own task.
 */
package com.quavitro;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.quavitro.indirectview.BulltinViewTask;
import com.quavitro.indirectview.WinListViewTask;
import com.quavitro.net.Net;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class IntegralViewTask extends AsyncTask<View, String, String> implements
		View.OnClickListener {

	/**
	 * Shared with the pages opened from onClick, which append their views to it.
	 */
	public ViewFlipper flipper;
	public LayoutInflater layoutInflater;
	View integralView = null;
	Button btn_showWinList;
	Button btn_showIntegralRule;
	ImageView imageHead;
	ListView listInfo;
	ListView listRank = null;
	/**
	 * Row 0 is a header of column-title strings, added before the ranking request. Later rows hold
	 * Integer order and score plus String userName and id, in server order; RankAdapter reads this
	 * list directly.
	 */
	ArrayList<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
	ProgressDialog progressDlg = null;
	String nickname;
	String id;
	/**
	 * Rank and score as returned by the server; both stay 0 when the first request fails before
	 * they are read.
	 */
	int iOrder;
	int iScore;

	SharedPreferences sp;

	public IntegralViewTask(ViewFlipper flipperTemp,
			LayoutInflater layoutInflaterTemp, View integralViewTemp) {
		super();
		flipper = flipperTemp;
		layoutInflater = layoutInflaterTemp;
		integralView = integralViewTemp;
	}

	/**
	 * Runs on the UI thread before doInBackground. The dialog is dismissed only on progress "0",
	 * which doInBackground publishes after the first request whether or not it succeeded.
	 */
	@Override
	protected void onPreExecute() {
		((Activity) integralView.getContext())
				.setProgressBarIndeterminateVisibility(true);

		// show progress Dlg
		progressDlg = new ProgressDialog(integralView.getContext());
		progressDlg.setTitle("请稍等");
		progressDlg.setMessage("获取数据...");
		progressDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDlg.show();
	}

	@Override
	protected String doInBackground(View... arg0) {
		imageHead = (ImageView) integralView.findViewById(R.id.ImageHead);
		btn_showWinList = (Button) integralView
				.findViewById(R.id.btn_showWinList);
		btn_showIntegralRule = (Button) integralView
				.findViewById(R.id.btn_showIntegralRule);

		btn_showWinList.setOnClickListener(this);
		btn_showIntegralRule.setOnClickListener(this);

		listInfo = (ListView) integralView.findViewById(R.id.listUserInfo);

		// Keys read here are NICKNAME, ID and INTEGRAL; the same nickname and id later pick out
		// the user's own row in the ranking.
		sp = integralView.getContext().getSharedPreferences("njyhq",
				Context.MODE_PRIVATE);

		try {

			// The default is a single space, which is then URL-encoded and also compared against
			// ranking names.
			nickname = sp.getString("NICKNAME", " ");
			Log.e("nickname", "nickname is: " + nickname);

			id = sp.getString("ID", "");

			// The locally stored score is sent up; the value shown comes back from the server as
			// iScore.
			int score = sp.getInt("INTEGRAL", 0);
			TelephonyManager tm = (TelephonyManager) integralView.getContext()
					.getSystemService(Context.TELEPHONY_SERVICE);

			// Only the nickname is URL-encoded, using gb2312; id and the line number from
			// TelephonyManager are concatenated as they are.
			String userOrderUrl = "http://www.coupon-site.example/app/UserScoreStatServlet?id="
					+ id + "&score=" + score
					+ "&city=nj" + "&clientType=Android"
					+ "&userName="
					+ URLEncoder.encode(nickname, "gb2312")
					+"&phoneNumber="+ tm.getLine1Number()+"&conversionFlag=1";

			// Splitting on "?" logs only the servlet address, keeping the query values out of the
			// log.
			Log.e("userOrderUrl", "userOrderUrl is : " + userOrderUrl.split("\\?")[0]);

			String json = Net.getRequest(userOrderUrl);

			JSONObject jsonObj = new JSONObject(json);

			// Expects an object shaped like {"map":{"order":n,"score":n}}; a missing key throws
			// JSONException into the catch below.
			JSONObject jsonObjTemp = jsonObj.getJSONObject("map");
			iOrder = jsonObjTemp.getInt("order");
			Log.e("order", iOrder + "");
			iScore = jsonObjTemp.getInt("score");
			Log.e("score", iScore + "");

		} catch (Exception e) {
			Log.e("exception", e.getMessage()
					+ "getRequest(userOrderUrl) exception ");
			// After "error" the code still falls through to publish "0", so the dialog closes and
			// the info list shows whatever values were set, possibly the zero defaults.
			publishProgress("error");
		}

		publishProgress("0");

		try {
			// Added before the network call, so even a failed request leaves the header row for
			// the rank list.
			Map<String, Object> itemHead = new HashMap<String, Object>();
			itemHead.put("order", "排名");
			itemHead.put("userName", "昵称");
			itemHead.put("id", "ID");
			itemHead.put("score", "积分");
			data.add(itemHead);

			String rankListUrl = "http://www.coupon-site.example/app/GetUserScoreRankListServlet?city=nj";

			String json = Net.getRequest(rankListUrl);

			JSONObject jsonObj = new JSONObject(json);
			JSONObject jsonObjIn = jsonObj.getJSONObject("map");
			// Expects {"map":{"list":[{order,userName,id,score},...]}}; if an element fails to
			// parse, the rows added before it stay in data.
			JSONArray jsonArrays = jsonObjIn.getJSONArray("list");

			for (int i = 0; i < jsonArrays.length(); i++) {

				JSONObject jsonObjTemp = jsonArrays.getJSONObject(i);

				Map<String, Object> item = new HashMap<String, Object>();
				item.put("order", jsonObjTemp.getInt("order"));
				item.put("userName", jsonObjTemp.getString("userName"));
				item.put("id", jsonObjTemp.getString("id"));
				item.put("score", jsonObjTemp.getInt("score"));

				data.add(item);

				Log.e("rank", item.get("order") + " " + item.get("score") + " "
						+ item.get("userName"));

			}

		} catch (Exception e) {
			Log.e("exception", e.getMessage()
					+ "getRequest(URL_ALIVE_CITY) exception ");
			publishProgress("error");
		}

		// Published even after an error, so the rank list is always built, possibly with the
		// header row alone.
		publishProgress("1");

		return null;
	}

	/**
	 * Runs on the UI thread, once per publishProgress call, in the order published.
	 */
	@Override
	protected void onProgressUpdate(String... progress) {

		if (progress[0].equals("0")) {

			progressDlg.dismiss();

			// Row 0 carries id and nickname, and row 1 carries score and rank; InfoAdapter chooses
			// its fields by these positions.
			ArrayList<Map<String, Object>> strData = new ArrayList<Map<String, Object>>();

			Map<String, Object> item = new HashMap<String, Object>();
			item.put("nickname", nickname);
			item.put("id", id);
			strData.add(item);

			Map<String, Object> item2 = new HashMap<String, Object>();
			// Stored as strings so InfoAdapter can call toString uniformly.
			item2.put("score", iScore + "");
			item2.put("rank", iOrder + "");
			strData.add(item2);

			imageHead.setBackgroundResource(R.drawable.range_info_head);

			InfoAdapter infoAdapter = new InfoAdapter(integralView.getContext(),
					strData);

			listInfo.setDivider(null);
			listInfo.setAdapter(infoAdapter);

		} else if (progress[0].equals("1")) {

			RankAdapter adapter = new RankAdapter(integralView.getContext(),
					data);

			listRank = (ListView) integralView
					.findViewById(R.id.listIntegralRank);

			// On older platform versions ListView accepts header views only before setAdapter, so
			// this step must stay ahead of the adapter.
			ImageView imageView = new ImageView(integralView.getContext());
			imageView.setBackgroundResource(R.drawable.range_list_title);
			listRank.addHeaderView(imageView);

			listRank.setDivider(null);
			listRank.setAdapter(adapter);
		} else if (progress[0].equals("error")) {
			Toast.makeText(integralView.getContext(), "获取数据失败，请稍后重试",
					Toast.LENGTH_SHORT).show();
		}

	}

	/**
	 * Runs after doInBackground returns, clearing the title-bar spinner turned on in onPreExecute.
	 */
	@Override
	protected void onPostExecute(String result) {
		((Activity) integralView.getContext())
				.setProgressBarIndeterminateVisibility(false);
	}

	/**
	 * Fixed two-row layout: position 0 shows id and nickname, position 1 shows score and rank. Any
	 * later position would return an inflated row with no content set.
	 */
	public class InfoAdapter extends BaseAdapter {
		private Context context;
		private ArrayList<Map<String, Object>> data;

		public InfoAdapter(Context context, ArrayList<Map<String, Object>> data) {
			this.context = context;
			this.data = data;
		}

		@Override
		public int getCount() {
			return data.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View v, ViewGroup parent) {

			// A new row is inflated on every call; the recycled view v is not reused.
			View view = layoutInflater.inflate(R.layout.listuserinfo, null);

			ImageView image1 = (ImageView) view.findViewById(R.id.Image1);
			TextView text1 = (TextView) view.findViewById(R.id.Text1);
			ImageView image2 = (ImageView) view.findViewById(R.id.Image2);
			TextView text2 = (TextView) view.findViewById(R.id.Text2);

			if (position == 0) {
				image1.setBackgroundResource(R.drawable.range_info_id);
				text1.setText(data.get(position).get("id").toString());
				text1.setBackgroundResource(R.drawable.range_info_id_2);
				image2.setBackgroundResource(R.drawable.range_info_name);
				text2.setText(data.get(position).get("nickname").toString());
				text2.setBackgroundResource(R.drawable.range_info_name_2);
			} else if (position == 1) {
				image1.setBackgroundResource(R.drawable.range_info_stores);
				text1.setText(data.get(position).get("score").toString());
				text1.setBackgroundResource(R.drawable.range_info_stores_2);
				image2.setBackgroundResource(R.drawable.range_info_range);
				text2.setText(data.get(position).get("rank").toString());
				text2.setBackgroundResource(R.drawable.range_info_range_2);
			}

			return view;
		}

	}

	/**
	 * Renders every entry of data, header row included, with alternating backgrounds, and colours
	 * the user's own row red.
	 */
	public class RankAdapter extends BaseAdapter {
		private Context context;
		private ArrayList<Map<String, Object>> data;

		public RankAdapter(Context context, ArrayList<Map<String, Object>> data) {
			this.context = context;
			this.data = data;
		}

		@Override
		public int getCount() {
			return data.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View v, ViewGroup parent) {

			View view = layoutInflater.inflate(R.layout.listrank, null);

			// Even positions are light grey and odd ones white: positions 0 (the header), 2 and 4
			// are grey, and 1 and 3 are white.
			if (position % 2 == 0)
				view.setBackgroundColor(Color.LTGRAY);
			else
				view.setBackgroundColor(Color.WHITE);

			TextView orderTV = (TextView) view.findViewById(R.id.order);
			orderTV.setText(data.get(position).get("order").toString());

			TextView userNameTV = (TextView) view.findViewById(R.id.userName);
			userNameTV.setText(data.get(position).get("userName").toString());

			TextView idTV = (TextView) view.findViewById(R.id.id);
			idTV.setText(data.get(position).get("id").toString());

			TextView scoreTV = (TextView) view.findViewById(R.id.score);
			scoreTV.setText(data.get(position).get("score").toString());

			// highlight the current user's own row
			if (data.get(position).get("userName").toString().equals(nickname)
					&& data.get(position).get("id").toString().equals(id)) {
				// Both name and id must equal the stored values. With the defaults " " and "",
				// only a server row with exactly those values would match.
				orderTV.setTextColor(Color.RED);
				userNameTV.setTextColor(Color.RED);
				idTV.setTextColor(Color.RED);
				scoreTV.setTextColor(Color.RED);
			}

			return view;
		}

	}

	/**
	 * Each button appends a new page and shows it. After addView the new page is the last child,
	 * so with 3 children before the click the count becomes 4 and index 3 is displayed.
	 */
	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.btn_showWinList: {

			View winListView = layoutInflater.inflate(R.layout.winlist, null);
			flipper.addView(winListView);
			int childCount = flipper.getChildCount();
			flipper.setDisplayedChild(childCount - 1);
			new WinListViewTask(flipper, layoutInflater, winListView)
					.execute();

			break;
		}

		case R.id.btn_showIntegralRule: {
			View bulletinView = layoutInflater.inflate(R.layout.bulltinview, null);
			flipper.addView(bulletinView);
			int childCount = flipper.getChildCount();
			flipper.setDisplayedChild(childCount - 1);
			// BulltinViewTask receives the new page and a fixed multi-line rules text to display.
			new BulltinViewTask(
					bulletinView,
					"积分规则：" + "\n1.每天启动前三次加分，每次5分" + "\n2.首次收藏该优惠券加2分"
							+ "\n3.首次展示该优惠券加2分" + "\n" + "\n说明：每个月初开奖完毕后，将会进行积分清零，重新计算积分。").execute();
			break;
		}

		}
	}
}
