/*
 * Loads a trader's coupon list on a background thread and shows it in a list inside an inflated
 * trader view, adding each row as soon as its thumbnail arrives. doInBackground builds a Coupon
 * and a row map for each JSON entry and publishes the row index. onProgressUpdate copies that row
 * into the adapter's data list on the UI thread. Tapping a row pushes a coupon detail view onto
 * the shared flipper and starts a CouponDetailViewTask for the matching Coupon.
 */
package com.quavitro.newview;

import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.ViewFlipper;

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

public class GiantTraderViewTask extends AsyncTask<Void, String, String>
{
	public ViewFlipper flipper;
	public LayoutInflater layoutInflater;
	public SQLiteDatabase dbDownload;
	View giantTraderView=null;
	String traderName;
	
	SimpleAdapter adapter;
	/**
	 * data is what the SimpleAdapter displays and is changed only on the UI thread; itemList is
	 * filled on the worker thread and copied over by index.
	 */
	ArrayList<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
	ArrayList<Map<String, Object>> itemList=new ArrayList<Map<String, Object>>();
	
	/**
	 * Kept in the same order as itemList and data, so a list position picks the matching Coupon in
	 * the click handler.
	 */
	ArrayList<Coupon> couponListData=new ArrayList<Coupon>();
	
	ProgressBar progress_bar;
	TextView textNoCoupon;
	ListView couponList;
	
	public GiantTraderViewTask(ViewFlipper flipper,LayoutInflater layoutInflater,
			SQLiteDatabase dbDownload,View view,String traderName)
	{
		this.flipper=flipper;
		this.layoutInflater=layoutInflater;
		this.dbDownload=dbDownload;
		this.giantTraderView=view;
		this.traderName=traderName;
		
	}
	@Override
	protected void onPreExecute()
	{
		progress_bar=(ProgressBar)giantTraderView.findViewById(R.id.progress_bar);
		textNoCoupon=(TextView)giantTraderView.findViewById(R.id.noCoupon);
		couponList=(ListView)giantTraderView.findViewById(R.id.listCoupon);
		
		String[] from = new String[]{"image","name","info1","info2"};
	    int[] to = new int[]{R.id.Image,R.id.Name,R.id.info1,R.id.info2};
	     
	    adapter = new SimpleAdapter(giantTraderView.getContext(), data, R.layout.listitem, from, to);
	    SimpleAdapter.ViewBinder vb = new SimpleAdapter.ViewBinder()
	    {
	    	// 当视图是ImageView的时候，把数据作为Bitmap绑定上去
	            @Override
	            public boolean setViewValue(View view, Object data, String textRepresentation)
	            {
	                // Returning false for views that are not images lets SimpleAdapter bind the
	                // text fields itself.
	                boolean result = false;
	                if (view instanceof ImageView)
	                {
	                    ImageView iv = (ImageView) view;
	                    iv.setImageBitmap((Bitmap)data);
	                    result = true;
	                }
	                return result;
	            }
	    };
	    adapter.setViewBinder(vb);
	    couponList.setAdapter(adapter);
	    couponList.setOnItemClickListener(new AdapterView.OnItemClickListener() 
	    {
	    	@Override
	    	public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
	    	{
	    		// Each tap adds a new detail view at the end of the flipper and shows it, so
	    		// repeated taps stack more children.
	    		View couponView=layoutInflater.inflate(R.layout.coupondetail, null);
	    		flipper.addView(couponView);
		    	int childCount=flipper.getChildCount();
		    	flipper.setDisplayedChild(childCount-1);
		    	
		    	CouponDetailViewTask couponDetailViewTask=new CouponDetailViewTask
		    			   (flipper,layoutInflater,couponView,traderName);
		    	// The Params bundle carries the tapped Coupon, taken from couponListData by list
		    	// position.
		    	couponDetailViewTask.execute(new Params(flipper,layoutInflater,dbDownload,couponView,couponListData.get(position)));
		    	
		    	
			}
		});
	    couponList.setDivider(null);
	}
	@Override
	protected String doInBackground(Void... params)
	{
		try {
			String Url;
			Url="http://www.shopguide.example/app/GetTraderGiant?requestType=couponList&traderName="+URLEncoder.encode(traderName,"gb2312");
			
			String json = Net.getRequest(Url);
			JSONObject jsonObj=new JSONObject(json);
			JSONArray jsonArrays=jsonObj.getJSONObject("map").getJSONArray("couponList");
			
			for(int i=0;i<jsonArrays.length();i++)
			{	
				JSONObject jsonObjTemp=jsonArrays.getJSONObject(i);
				
				Coupon coupon=new Coupon();
				coupon.traderName=jsonObjTemp.getString("traderName");
				coupon.couponName=jsonObjTemp.getString("couponName");
				coupon.couponUrl=jsonObjTemp.getString("couponUrl");
				coupon.compressCouponUrl=jsonObjTemp.getString("compressCouponUrl");
				coupon.originalPrice=jsonObjTemp.getDouble("originalPrice");
				coupon.presentPrice=jsonObjTemp.getDouble("presentPrice");
				coupon.expiredDate=jsonObjTemp.getString("endDate");
				coupon.couponSummary=jsonObjTemp.getString("summary");
				couponListData.add(coupon);
				
				Map<String, Object> item = new HashMap<String,Object>();
				Bitmap bitmap;
				try
				{
					// The thumbnail download has its own catch, so a failed image still gives a
					// row without an "image" entry; any other failure ends the whole loop.
					bitmap=Net.getImage(coupon.compressCouponUrl,coupon.expiredDate);
					item.put("image",bitmap);
					System.gc(); 
				}
				catch(IOException e)
				{
					Log.e("exception", e.getMessage() + "");
				}
				coupon.putListText(item);
				itemList.add(item);
				// Publishes the row index; onProgressUpdate reads itemList at that index.
				publishProgress(""+i);
			}
			
			
		} catch (Exception e) 
		{
			Log.e("exception", e.getMessage()+"getRequest(URL_ALIVE_CITY) exception ");
		}
		return null;
	}
	
	@Override
	protected void onProgressUpdate( String... progress ) 
	{
		// The spinner hides when the first row arrives; progress "0", for example, moves
		// itemList[0] into data and refreshes the list.
		progress_bar.setVisibility(View.GONE);
		data.add(itemList.get(Integer.parseInt(progress[0])));
		adapter.notifyDataSetChanged();
	}

	@Override
	protected void onPostExecute( String result ) 
	{
		progress_bar.setVisibility(View.GONE);
		// An empty data list, whether the trader has no coupons or the request failed, shows the
		// no-coupon text.
		if(data.size()<=0)
		{
			textNoCoupon.setVisibility(View.VISIBLE);
		}
		
	}


}
