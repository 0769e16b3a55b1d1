/*
 * Fetches the list of award winners and the award details from the server and shows them in a
 * ListView. onPreExecute runs on the UI thread: it shows a spinner dialog, finds the text and list
 * views, and reads the user's stored nickname and ID. doInBackground downloads and parses JSON
 * into the shared data list and the award fields. onPostExecute fills the text, adds an image
 * header and attaches a RankAdapter, which uses the same data and stored identity to colour the
 * current user's row red.
 */
package com.quavitro.indirectview;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.quavitro.R;
import com.quavitro.net.Net;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 获取中奖用户名单及领奖信息并显示
 */

public class WinListViewTask extends AsyncTask<View, String, String> {
	
	public ViewFlipper flipper;
	public LayoutInflater layoutInflater;
	
	View winListView = null;
	SimpleAdapter adapter = null;
	/**
	 * Each row map is keyed "id", "order", "score" and "userName"; index 0 holds the column title
	 * row added in doInBackground, so server entries start at index 1.
	 */
	ArrayList<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
	ListView winList;
	TextView winText;
	ProgressDialog progressDlg = null;
	
	SharedPreferences sp ;
	String nickname;
	String id;
	
	String startDate;
	String expireDate; 
	String description;
	String phoneNumber;
	String address;
	
    public WinListViewTask(ViewFlipper flipperTemp, LayoutInflater layoutInflaterTemp,View winlist){
    	this.flipper = flipperTemp;
    	this.layoutInflater = layoutInflaterTemp;
    	this.winListView = winlist;
    }

	@Override
    protected void onPreExecute() {
		((Activity) winListView.getContext()).setProgressBarIndeterminateVisibility(true);
		
		progressDlg = new ProgressDialog(winListView.getContext());
		progressDlg.setTitle("请稍等");
		progressDlg.setMessage("获取数据...");
		progressDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDlg.show();
	
		winText = (TextView) winListView.findViewById(R.id.winText);
		winList = (ListView) winListView.findViewById(R.id.winList);
		
		sp = winListView.getContext().getSharedPreferences("njyhq", Activity.MODE_PRIVATE); 
		// This is the same "njyhq" preferences file that FeedBackViewTask reads; a missing key
		// gives "", and a row is highlighted only if its strings equal these values.
		nickname = sp.getString("NICKNAME", "");
		id = sp.getString("ID","");
	}
	
	@Override
	protected String doInBackground(View... params) {
		try{	
			Map<String, Object> itemHead = new HashMap<String, Object>();
			itemHead.put("id", "ID");
			itemHead.put("order", "排名");
			itemHead.put("score", "积分");
			itemHead.put("userName", "用户名");
			// The title row is inserted first so the adapter renders it as its first row, using
			// the same layout as the data rows.
			data.add(0,itemHead);
			
			String winListUrl = "http://www.coupon-site.example/njyhq/GetAwardedUserListServlet?city=nj";
			String json = Net.getRequest(winListUrl);
			
			// Expected shape: {"map": {"awardInfo": {startDate, phoneNumber, address, description,
			// expireDate}, "list": [{id, order, score, userName}, ...]}}; any missing key throws
			// JSONException and stops parsing.
			JSONObject jsonObjIn = new JSONObject(json).getJSONObject("map");
			JSONObject jsonObjAwardInfo = jsonObjIn.getJSONObject("awardInfo");
			startDate = jsonObjAwardInfo.getString("startDate");
			phoneNumber = jsonObjAwardInfo.getString("phoneNumber");
			address = jsonObjAwardInfo.getString("address");
			description = jsonObjAwardInfo.getString("description");
			expireDate = jsonObjAwardInfo.getString("expireDate");
			
			JSONArray jsonArrays = jsonObjIn.getJSONArray("list");
			for(int i=0;i<jsonArrays.length();i++){
				JSONObject jsonObjTemp = jsonArrays.getJSONObject(i);				
				Map<String, Object> item = new HashMap<String, Object>();
	  			item.put("id", jsonObjTemp.getString("id"));
	  			// order and score are stored as Integer, while the title row holds Strings;
	  			// getView calls toString, so both types display.
	  			item.put("order", jsonObjTemp.getInt("order"));
	  			item.put("score", jsonObjTemp.getInt("score"));
	  			item.put("userName", jsonObjTemp.getString("userName"));
	  			data.add(item);
	  			Log.e("rank", item.get("order")+" "+item.get("score")+" "+item.get("userName"));
			}
		}catch (Exception e) {  
			// A failure is only logged: data keeps the title row plus any rows parsed before the
			// error, and award fields not yet read stay null, so onPostExecute shows them as
			// "null".
			Log.e("exception", e.getMessage()+"getRequest(URL_ALIVE_CITY) exception ");  
		}	
		return null;
	}

	@Override
    protected void onProgressUpdate(String... progress) {  

    }  
	
	@Override
    protected void onPostExecute(String result) {
        progressDlg.dismiss();
		
        // Joins the start date, expiry date, description and phone number into one sentence;
        // address is fetched but not shown here.
        winText.setText(startDate+"至"+expireDate+description+"。"+"请联系我们领取奖品:"+"电话："+phoneNumber);
        winList = (ListView) winListView.findViewById(R.id.winList);
        RankAdapter adapter = new RankAdapter(winListView.getContext(), data);

        ImageView imageView = new ImageView(winListView.getContext());
        imageView.setBackgroundResource(R.drawable.range_last_week_title);
        // The image header is added before setAdapter, which older ListView versions require. The
        // ListView then shifts adapter positions by one, so adapter position 0 is still the title
        // row.
        winList.addHeaderView(imageView); 
        winList.setDivider(null);
                
        winList.setAdapter(adapter);
        ((Activity) winListView.getContext()).setProgressBarIndeterminateVisibility(false);
	}
	
	
	public class RankAdapter extends BaseAdapter {

		private Context context;
		private ArrayList<Map<String, Object>> data;
		
		public RankAdapter(Context context,ArrayList<Map<String, Object>> dataTemp){
			this.context = context;
			this.data = dataTemp;
		}
		
		@Override
		public int getCount() {
			return data.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself rather than the row map.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View v, ViewGroup parent) {
			
			// A fresh row is inflated on every call; the recycled view v is not reused.
			View view = layoutInflater.inflate(R.layout.listrank, null);

			// Even adapter positions, including the title row at 0, are light gray; odd positions
			// are white.
			if (position%2 == 0){
    			view.setBackgroundColor(Color.LTGRAY);  			
    		}else{
    			view.setBackgroundColor(Color.WHITE);
    		}
			
			//排名
			TextView orderTV = (TextView) view.findViewById(R.id.order);
			orderTV.setText(data.get(position).get("order").toString());
			// 取得用户名称控件并且赋值
			TextView userNameTV = (TextView) view.findViewById(R.id.userName);			
			userNameTV.setText(data.get(position).get("userName").toString());
			//ID
			TextView idTV = (TextView) view.findViewById(R.id.id);
			idTV.setText(data.get(position).get("id").toString());
			//积分
			TextView scoreTV = (TextView) view.findViewById(R.id.score);
			scoreTV.setText(data.get(position).get("score").toString());	
			// 当前用户所在行标红
    		if (data.get(position).get("userName").toString().equals(nickname) && data.get(position).get("id").toString().equals(id)){
    			
    			// The row turns red only when both its userName and its id match the stored
    			// nickname and ID; a matching name alone is not enough.
    			orderTV.setTextColor(Color.RED);
    			userNameTV.setTextColor(Color.RED);
    			idTV.setTextColor(Color.RED);
    			scoreTV.setTextColor(Color.RED);
    		}
			
			return view;
		}
	}

}
