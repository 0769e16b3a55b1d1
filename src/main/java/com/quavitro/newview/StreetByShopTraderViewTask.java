/*
 * Fills a shop page view handed in by the caller. onPreExecute binds its views, tab buttons and
 * coupon list on the UI thread. doInBackground then fetches the info, address, coupon list and
 * photo list, in that order, and publishes a token after each stage. onProgressUpdate turns each
 * token into screen changes: coupons pass from itemList to the adapter's data list one index at a
 * time, and photos pass from imgViewArray to flipPhoto the same way. The background thread only
 * appends, and the UI thread only reads by index. onPostExecute runs last and wires photo swiping,
 * with currentIndex following the displayed photo and generatePageControl redrawing the dots.
 */
package com.quavitro.newview;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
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

/**
 * Loads a shop's details, coupons and photos through four sequential requests. String progress
 * tokens hand each stage to the UI thread.
 */
public class StreetByShopTraderViewTask extends AsyncTask<Void,String,String>
{
	/**
	 * The shop page root. Every view lookup and every Context the task uses goes through it.
	 */
	View streetByShopTraderView = null;
	/**
	 * This task runs no queries itself. It only passes the database on to the coupon detail task
	 * inside Params.
	 */
	public SQLiteDatabase dbDownload;
    public LayoutInflater layoutInflater;
    /**
     * The main page flipper. A tapped coupon's detail page is appended to it.
     */
    public ViewFlipper flipper;
    /**
     * These are set on the background thread and read on the UI thread by onProgressUpdate and the
     * info list's click handler. Each stays null if its request fails before reaching it.
     */
    String introduction;
    String phoneNumber;
    String address;
    /**
     * The coordinates are kept as the strings from the reply and passed unchanged as extras to the
     * map activity.
     */
    String longitude;
    String latitude;

    /**
     * dealTouchEvent uses the right_in/right_out pair for a right swipe and the left_in/left_out
     * pair for a left swipe.
     */
    Animation slideLeftinMove;
    Animation slideLeftOutMove;
    Animation slideRightinMove;
    Animation slideRightOutMove;
    Animation slideLeftin;
    Animation slideLeftOut;
    
    /**
     * Bars 1, 2 and 3 cover the info, coupon and photo stages. Each is hidden by the first token
     * of its own stage.
     */
    ProgressBar progress_bar1;
	ProgressBar progress_bar2;
	ProgressBar progress_bar3;
	RelativeLayout relativeLayoutPhoto;    
    TextView textPhoto;
	TextView textTraderName;
	LinearLayout linearCoupon;
	ScrollView scrollSummary;
	ImageView imgView;
	
    Button btnSummary;
	Button btnCoupon;
	Button btnPhoto;
	ArrayList<Map<String,Object>> data = new ArrayList<Map<String,Object>>();
	// filled in doInBackground; data backs the adapter and changes only on the UI thread
	ArrayList<Map<String,Object>> itemList = new ArrayList<Map<String,Object>>();
	/**
	 * One Coupon per row of data, in the same order. The coupon click handler reads it by row
	 * position.
	 */
	ArrayList<Coupon> couponListData = new ArrayList<Coupon>();
    TextView textNoCoupon;
	ListView couponList;
	ListView infoList;
	String traderName;
	ViewFlipper flipPhoto;
	
	/**
	 * Built once in onPreExecute over data and never replaced, so refreshing it is enough to show
	 * new rows.
	 */
	SimpleAdapter adapter;
	String photoSummary;
	/**
	 * imgViewArray and photoSummaryArray grow together in the photo loop, one entry per photo, so
	 * index i names both a photo's view and its caption.
	 */
	private ArrayList<ImageView> imgViewArray = new ArrayList<ImageView>();
    private ArrayList<String> photoSummaryArray = new ArrayList<String>();
    /**
     * The index of the photo that flipPhoto shows. dealTouchEvent moves it in step with showNext
     * and showPrevious.
     */
    int currentIndex = 0;
    /**
     * The phone and address rows for the info list. They are filled once in doInBackground and
     * handed by reference to every TraderInfoAdapter.
     */
    ArrayList<String> strList = new ArrayList<String>();
    /**
     * Holds one dot ImageView per photo and is rebuilt on each call to generatePageControl.
     */
    private ViewGroup pageControl;
    
	/**
	 * downX is recorded on ACTION_DOWN and upX on ACTION_UP. Only their difference is used.
	 */
	int downX, upX;
	/**
	 * streetByShopTraderViewTemp must already contain every id that onPreExecute looks up.
	 */
	public StreetByShopTraderViewTask(ViewFlipper fp, LayoutInflater lf, SQLiteDatabase db, View streetByShopTraderViewTemp, String tempTraderName)
    {
        flipper = fp;
        layoutInflater = lf;
        dbDownload = db;
        streetByShopTraderView = streetByShopTraderViewTemp;
        // The shop name is sent with all four requests, shown as the page title, and passed on to
        // the coupon detail task and the map intent.
        traderName = tempTraderName;
    }
	
	@Override
	protected void onPreExecute()
    {
        // This runs on the UI thread before doInBackground, so every view reference is set before
        // any progress token can use it.
        btnSummary = (Button) streetByShopTraderView.findViewById(R.id.btnSummary);
        btnCoupon = (Button) streetByShopTraderView.findViewById(R.id.btnCoupon);
        btnPhoto = (Button) streetByShopTraderView.findViewById(R.id.btnPhoto);

        progress_bar1 = (ProgressBar) streetByShopTraderView.findViewById(R.id.progress_bar1);
        progress_bar2 = (ProgressBar) streetByShopTraderView.findViewById(R.id.progress_bar2);
        progress_bar3 = (ProgressBar) streetByShopTraderView.findViewById(R.id.progress_bar3);
                    
        textNoCoupon = (TextView) streetByShopTraderView.findViewById(R.id.noCoupon);
        scrollSummary = (ScrollView) streetByShopTraderView.findViewById(R.id.scrollSummary);
        textTraderName = (TextView) streetByShopTraderView.findViewById(R.id.textTraderName);
        infoList = (ListView) streetByShopTraderView.findViewById(R.id.traderinfoList);
        textSummary = (TextView) streetByShopTraderView.findViewById(R.id.textSummary);
        linearCoupon = (LinearLayout) streetByShopTraderView.findViewById(R.id.linearCoupon);      
        couponList = (ListView) streetByShopTraderView.findViewById(R.id.listCoupon);
        // The coupon panel starts hidden, so the page opens on the summary. The coupon tab shows
        // the panel again.
        linearCoupon.setVisibility(View.GONE);
               
        relativeLayoutPhoto = (RelativeLayout) streetByShopTraderView.findViewById(R.id.relativeLayoutPhoto);      

        flipPhoto = (ViewFlipper) streetByShopTraderView.findViewById(R.id.flipPhoto);
        textPhoto = (TextView) streetByShopTraderView.findViewById(R.id.textPhoto);
        pageControl = (ViewGroup) streetByShopTraderView.findViewById(R.id.pageControl);   
        // The photo panel stays hidden until the photo tab is chosen.
        relativeLayoutPhoto.setVisibility(View.GONE);
            
        // Each tab shows exactly one of the three panels and marks only its own button as on.
        btnSummary.setOnClickListener(new View.OnClickListener()              
        {
             public void onClick(View arg0) 
             {
            	 btnSummary.setBackgroundResource(R.drawable.street_shop_tab1_on);
            	 btnCoupon.setBackgroundResource(R.drawable.street_shop_tab2_off);
            	 btnPhoto.setBackgroundResource(R.drawable.street_shop_tab3_off);
            	 
            	 // ListView.VISIBLE and ScrollView.GONE are the constants inherited from View, so
            	 // they equal View.VISIBLE and View.GONE.
            	 scrollSummary.setVisibility(ListView.VISIBLE);
            	 
            	 linearCoupon.setVisibility(View.GONE);
            	 relativeLayoutPhoto.setVisibility(View.GONE);
             }          
        }
        );
        
        btnCoupon.setOnClickListener(new View.OnClickListener()              
        {
             public void onClick(View arg0) 
             {
            	 btnSummary.setBackgroundResource(R.drawable.street_shop_tab1_off);
            	 btnCoupon.setBackgroundResource(R.drawable.street_shop_tab2_on);
            	 btnPhoto.setBackgroundResource(R.drawable.street_shop_tab3_off);
            	 
            	 scrollSummary.setVisibility(ScrollView.GONE);  
            	 linearCoupon.setVisibility(View.VISIBLE);
            	 relativeLayoutPhoto.setVisibility(View.GONE);
             }          
        }
        );
        
        btnPhoto.setOnClickListener(new View.OnClickListener()              
        {
             public void onClick(View arg0) 
             {
            	 btnSummary.setBackgroundResource(R.drawable.street_shop_tab1_off);
            	 btnCoupon.setBackgroundResource(R.drawable.street_shop_tab2_off);
            	 btnPhoto.setBackgroundResource(R.drawable.street_shop_tab3_on);
            	             	 
            	 scrollSummary.setVisibility(ScrollView.GONE);  
            	 linearCoupon.setVisibility(View.GONE);
            	 relativeLayoutPhoto.setVisibility(View.VISIBLE);
             }          
        }
        );
            
		// Each row reads these four keys from its map into the view at the same position in to.
		// doInBackground puts the image key, and each coupon's row map must supply the others.
		String[] from = new String[]{"image","name","info1","info2"};
		int[] to = new int[]{R.id.Image,R.id.Name,R.id.info1,R.id.info2};              
		
		// The adapter shares the data list, which onProgressUpdate fills from itemList. New rows
		// appear after notifyDataSetChanged there.
		adapter = new SimpleAdapter(streetByShopTraderView.getContext(),data,R.layout.listitem,from,to);
	      
		SimpleAdapter.ViewBinder vb = new SimpleAdapter.ViewBinder() 
	      {
	        // Only ImageViews are handled, and their value must be a Bitmap. Returning false for
	        // text views lets SimpleAdapter bind the text itself.
	        public boolean setViewValue(View view, Object data,
	                String textRepresentation) 
	        {
	        	boolean bool = false;
	        	if (view instanceof ImageView) 
	            {
	        		ImageView iv = (ImageView) view;
	        		iv.setImageBitmap((Bitmap) data);
	        		bool = true;
	            }	               
	            
	            return bool;
	        }
	     };
	     
	     	adapter.setViewBinder(vb);
	     	// The adapter is attached while data is still empty. Rows appear as onProgressUpdate
	     	// fills data.
	     	couponList.setAdapter(adapter);
	     	    	     		     
	     	couponList.setOnItemClickListener(new AdapterView.OnItemClickListener()
	        {
	            @Override
	            public void onItemClick(AdapterView<?> parent, View view,
	                    int position, long id)
	            {
	                // A fresh detail page is inflated on every tap, so each tap adds another child
	                // to the main flipper.
	                View couponView = layoutInflater.inflate(R.layout.coupondetail, null);             

	                // The detail page becomes the last child of the main flipper and is shown at
	                // once. For example, with 3 children it is shown at index 2.
	                flipper.addView(couponView);
	                int i = flipper.getChildCount();          
	                flipper.setDisplayedChild(i-1);
	                // The task gets the detail page both in its constructor and in Params,
	                // together with the tapped Coupon.
	                CouponDetailViewTask task = new CouponDetailViewTask(flipper,layoutInflater,couponView,traderName);
	                // position indexes couponListData, which is valid because it stays in step
	                // with data, the list behind this adapter.
	                task.execute(new Params(flipper,layoutInflater,dbDownload,couponView, couponListData.get(position)));                   
	            }
	        });   
	        
	     	couponList.setDivider(null);
	}

	@Override
	protected String doInBackground(Void... params) 
	{		
		// Any failure aborts every later request. Fields not yet set stay null, and the task still
		// ends normally with a null result.
		try 
		{
			// The shop name is sent GB2312-encoded. All four requests use the same query form and
			// differ only in requestType.
			String Url = "http://www.shopguide.example/app/GetStreetbyShop?" + "requestType=streetbyShopInfo" + "&shopName=" + URLEncoder.encode(traderName, "gb2312");
			// The reply is parsed as a JSON object. The wanted part sits under map, keyed by the
			// same name as requestType.
			String json = Net.getRequest(Url);
	    	JSONObject jsonObj = new JSONObject(json);
	    	JSONObject jsonObjTemp = jsonObj.getJSONObject("map").getJSONObject("streetbyShopInfo");           	
	    	
	    	// getString throws on a missing key. That ends the whole task through the outer catch,
	    	// so later stages never run.
	    	introduction = jsonObjTemp.getString("introduction");
	    	phoneNumber = jsonObjTemp.getString("phoneNumber");         	 
	        
	    	String Url2= "http://www.shopguide.example/app/GetStreetbyShop?" + "requestType=address" + "&shopName=" + URLEncoder.encode(traderName, "gb2312");
	    	String json2 = Net.getRequest(Url2);
	    	JSONObject jsonObj2 = new JSONObject(json2);
	    	JSONObject jsonObjTemp2 = jsonObj2.getJSONObject("map").getJSONObject("address");
	    	
	    	address = jsonObjTemp2.getString("shopAddress");
	    	longitude = jsonObjTemp2.getString("longitude");
	    	latitude = jsonObjTemp2.getString("latitude");
	    	
	    	// Order matters: the info list click handler treats row 0 as the phone and row 1 as
	    	// the address. The labels must also contain the words that TraderInfoAdapter.getView
	    	// matches on.
	    	strList.add("电话：" + phoneNumber);
	    	strList.add("地址：" + address);
		    	    		
	    	// This is the first non-photo token, so it also fills the header, the info list and
	    	// the summary. Fields set before this call are ready when the UI thread handles it.
	    	publishProgress("progress_bar1");
	    	
	    	String Url3= "http://www.shopguide.example/app/GetStreetbyShop?" + "requestType=couponList" + "&shopName=" + URLEncoder.encode(traderName, "gb2312");
	    	String json3 = Net.getRequest(Url3);
	    	JSONObject jsonObj3 = new JSONObject(json3);
	    	JSONArray jsonArrays = jsonObj3.getJSONObject("map").getJSONArray("couponList");
	    	
	    	for(int i = 0; i < jsonArrays.length(); i++)
	    	{
	    		JSONObject jsonObjTemp3 = jsonArrays.getJSONObject(i);
	    		
	    		Coupon coupon = new Coupon();
	    		coupon.traderName = jsonObjTemp3.getString("shopName");
	        	coupon.couponName = jsonObjTemp3.getString("couponName");
	        	coupon.couponUrl = jsonObjTemp3.getString("couponUrl");
	        	coupon.compressCouponUrl = jsonObjTemp3.getString("compressCouponUrl");                	
	        	// getDouble accepts a JSON number or a numeric string. Anything else throws and
	        	// stops the task, skipping the remaining coupons and the photos.
	        	coupon.originalPrice = jsonObjTemp3.getDouble("originalPrice");                    	
	        	coupon.presentPrice = jsonObjTemp3.getDouble("presentPrice");
	        	coupon.expiredDate = jsonObjTemp3.getString("endDate");
	        	coupon.couponSummary = jsonObjTemp3.getString("summary");
	        	couponListData.add(coupon);
	        	
	        	Map<String, Object> item = new HashMap<String, Object>();               
				// Only an IOException from the image fetch is caught for each coupon. Any other
				// exception leaves the loop and skips the remaining coupons and all photos.
				try 
				{		
					Bitmap bitmap = Net.getImage(coupon.compressCouponUrl,coupon.expiredDate);
					item.put("image", bitmap);

	                System.gc();                   
				} 
				catch (IOException e) 
				{
					Log.e("exception",e.getMessage() + "");						                
				}
				// This runs whether or not the image was fetched, so a row without an image still
				// gets the coupon's own entries.
				coupon.putListText(item);
			
				// The item is added even when the image download threw IOException, without an
				// image. data and couponListData still gain exactly one entry per coupon, in the
				// same order.
				itemList.add(item);
				// The index sent is the position of the item just added, for example "0" for the
				// first coupon. onProgressUpdate copies itemList's entry at that index into data.
				publishProgress("progress_bar2", "" + (itemList.size() - 1));
	    	}
	    	
	    	// This is published once more after the loop, so the bar hides and the info views are
	    	// filled even when there are no coupons.
	    	publishProgress("progress_bar2");
	    	// This must follow the loop, because it checks whether any coupon item was added.
	    	publishProgress("progress_bar2_over");
	    	
	    	String Url4= "http://www.shopguide.example/app/GetStreetbyShop?" + "requestType=photoList" + "&shopName=" + URLEncoder.encode(traderName, "gb2312");
	    	String json4 = Net.getRequest(Url4);
	    	JSONObject jsonObj4 = new JSONObject(json4);
	    	JSONArray jsonArrays4 = jsonObj4.getJSONObject("map").getJSONArray("photoList");
	    	
	    	for(int i = 0; i < jsonArrays4.length(); i++)
	    	{
	    		JSONObject jsonObjTemp4 = jsonArrays4.getJSONObject(i);
	    		
	    		// A missing summary key throws here, so a photo without one ends the photo loop.
	    		photoSummary = jsonObjTemp4.getString("summary");	    		
	    		// A summary of "-1" means there is no caption, so an empty one is shown.
	    		if (photoSummary.equals("-1"))
	    		{
                    photoSummary = "";
                }

	    		photoSummaryArray.add(photoSummary);
	    		
	    		// The ImageView is only built here. It is attached to flipPhoto later on the UI
	    		// thread, when its progress token arrives.
	    		imgView = new ImageView(streetByShopTraderView.getContext());
	    		
	    		// Unlike coupon images, photo downloads are not caught one by one. A failure here
	    		// ends the loop through the outer catch, and later photos never arrive.
	    		Bitmap btp = Net.getImage(jsonObjTemp4.getString("photoUrl"),"");
    			// The photo is set as the view's background drawable, so it is stretched to the
    			// size of the view.
    			BitmapDrawable bd = new BitmapDrawable(streetByShopTraderView.getContext().getResources(),btp);
    			imgView.setBackgroundDrawable(bd);
    			
                System.gc();                   	        			
				imgViewArray.add(imgView);
				// The photo's index travels as a string and is parsed back in onProgressUpdate.
				// The ImageView is added to imgViewArray before publishing, so that index already
				// exists when the UI thread reads it.
				publishProgress("progress_bar3",i+"");  
	    	}    
		} 
		catch (Exception e) 
		{						
			// All four requests share this catch, and only a log line is written. Stages already
			// published stay on screen, and the bars of unfinished stages stay visible.
			Log.e("exception",e.getMessage() + "getRequest(URL_ALIVE_CITY) exception ");
		}
		
		// onPostExecute ignores the result, so null is returned on both the success path and the
		// failure path.
		return null;
	}
	
	TextView textSummary;
	
	@Override
	protected void onProgressUpdate(String ...progress) 
	{
		// Photo tokens return early. Every other token falls through and rebuilds the header, the
		// info list and the summary, then refreshes the coupon adapter. That is also how coupons
		// handed from itemList to data become visible.
		if(progress[0].equals("progress_bar1"))
		{
			// Hiding bar 1 is the only extra step for this token. The shared rebuild below does
			// the rest.
			progress_bar1.setVisibility(View.GONE);
		}
		else if(progress[0].equals("progress_bar2"))
		{
		    progress_bar2.setVisibility(View.GONE);
		    // The bare token sent after the loop has length 1 and only hides the bar. For example,
		    // ("progress_bar2", "3") adds itemList's fourth item to data.
		    if(progress.length > 1)
		    	data.add(itemList.get(Integer.parseInt(progress[1])));
		}	
		
		else if(progress[0].equals("progress_bar2_over"))
		{
		    // Only the "no coupon" text is shown here. The coupon list's own visibility is not
		    // changed.
		    if(data.size() <= 0)
            {
		    	textNoCoupon.setVisibility(View.VISIBLE);
            }	
		}
		
		else if(progress[0].equals("progress_bar3"))
		{
		    progress_bar3.setVisibility(View.GONE);
		    // The index is parsed back from the second argument. The flipper's children therefore
		    // follow the order in which photos were published, which matches photoSummaryArray.
		    flipPhoto.addView(imgViewArray.get(Integer.parseInt(progress[1])));
		    
		    return;
		}
		
	    textTraderName.setText(traderName);
	    	
	    // A new adapter and click listener replace the previous ones each time a non-photo token
	    // arrives.
	    TraderInfoAdapter traderInfoAdapter = new TraderInfoAdapter(streetByShopTraderView.getContext(),strList);
	    infoList.setDivider(null);
	    infoList.setAdapter(traderInfoAdapter);
	    
	    // Every non-photo token is published after introduction is read, so it is set whenever
	    // this line runs.
	    textSummary.setText(introduction);
	    
	    infoList.setOnItemClickListener(new AdapterView.OnItemClickListener() 
    	{
    		@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,long id)
			{					
				// Positions follow strList order: 0 is the phone row and 1 is the address row.
				if(position == 0)
				{
					// Dashes are removed before the number goes into the tel: URI.
					String phoneNum = phoneNumber.replace("-", "");
				    // For example, a phoneNumber of 025-8888-1234 gives tel:02588881234.
				    // ACTION_DIAL opens the dialer with the number filled in but does not place
				    // the call.
				    Uri uri = Uri.parse("tel:" + phoneNum);
				    Intent it = new Intent(Intent.ACTION_DIAL, uri);
				    streetByShopTraderView.getContext().startActivity(it);	
				}
				else if(position == 1)
				{
					boolean gotMap = true;
					try
					{
						// This probes for the Google Maps add-on. Without it MapActivityInstance
						// cannot load, so only a toast is shown.
						Class.forName("com.google.android.maps.MapActivity");
					}
					catch(Exception e)
					{
						gotMap = false;
                        Toast.makeText(streetByShopTraderView.getContext(), "缺少add-on属性,无法使用地图功能",Toast.LENGTH_SHORT).show();
					}
				
					if(gotMap)
					{
						// The map screen gets the shop name, the address and both coordinates as
						// strings, with the coordinates exactly as the address request returned
						// them.
						Intent intent = new Intent();
						intent.setClass(streetByShopTraderView.getContext(), MapActivityInstance.class);
						// If the map activity is already in the task, the activities above it are
						// cleared and that instance is reused.
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("traderName", traderName);
						intent.putExtra("longitude", longitude);
						intent.putExtra("latitude", latitude);
						intent.putExtra("address", address);
						streetByShopTraderView.getContext().startActivity(intent);
					}
				}
			}   
            
        });
	    
	    // This runs for every non-photo token, so a coupon copied into data above is drawn as soon
	    // as it arrives.
	    adapter.notifyDataSetChanged();
	}

	@Override
	protected void onPostExecute(String result)
	{
		// currentIndex must match the flipper's displayed child, because dealTouchEvent's bounds
		// checks rely on it.
		currentIndex = 0;
        // AsyncTask delivers onPostExecute after all queued progress tokens, so the photos are
        // already in flipPhoto when the dots are drawn for photo 0.
        generatePageControl();
            
        // The animations are loaded before the touch listener that uses them is installed.
        slideLeftinMove = AnimationUtils.loadAnimation(streetByShopTraderView.getContext(), R.anim.left_in);
        slideLeftOutMove = AnimationUtils.loadAnimation(streetByShopTraderView.getContext(), R.anim.left_out);
        slideRightinMove = AnimationUtils.loadAnimation(streetByShopTraderView.getContext(), R.anim.right_in);
        slideRightOutMove = AnimationUtils.loadAnimation(streetByShopTraderView.getContext(), R.anim.right_out);
        
        // dealTouchEvent's return value tells the flipper whether it consumed the event.
        flipPhoto.setOnTouchListener(new View.OnTouchListener() 
        {
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{                			
				return dealTouchEvent(event);
			}
		});

        // Setting a click listener makes the flipper clickable, so it takes the ACTION_DOWN that
        // dealTouchEvent leaves unhandled. Because of that, the matching ACTION_UP still reaches
        // the touch listener and swipes are detected.
        flipPhoto.setOnClickListener(new View.OnClickListener()
        {
			@Override
			public void onClick(View v)
			{
				Log.e("test","onclick");	
			}
        });
	}
	
	/**
	 * Draws one dot per photo, with the dot at the displayed child turned on, and shows that
	 * photo's caption. With no photos there are no dots and the caption is left unchanged.
	 */
	private void generatePageControl()
    {
        pageControl.removeAllViews();
        // For example, with 3 photos and child 1 displayed, this adds off, on and off dots and
        // shows caption 1.
        for (int i = 0; i < photoSummaryArray.size(); i++)
        {
            ImageView imageView = new ImageView(streetByShopTraderView.getContext());
            if (flipPhoto.getDisplayedChild() == i)
            {
                imageView.setImageResource(R.drawable.status_on);
                // The caption is taken at the displayed child's index. That works because the
                // flipper's children and photoSummaryArray share the same photo order.
                textPhoto.setText(photoSummaryArray.get(i));
            } 
            else
            {
                imageView.setImageResource(R.drawable.status_off);
            }
            pageControl.addView(imageView);
        }
    }
      
    private boolean dealTouchEvent(MotionEvent event)
    {
    	// The method stays false for ACTION_DOWN, for releases within 50 px, and for any other
    	// action such as ACTION_MOVE.
    	boolean isHandled = false;

        if (event.getAction() == MotionEvent.ACTION_DOWN)
        {
            // downX is kept from the press and compared on release. Moves of 50 px or less return
            // false.
            downX = (int) event.getX();
            Log.e("down", "down..........");
        } 
        else if (event.getAction() == MotionEvent.ACTION_UP)
        {
            Log.e("up", "up..........");
            upX = (int) event.getX();
            
            // a horizontal swipe of more than 50 px flips to the previous or next photo
            if (upX - downX > 50)
            { 
            	// Paging stops at the ends instead of wrapping round. For example, with 3 photos
            	// at index 0, a right swipe does nothing but is still reported as handled.
            	if (currentIndex > 0)
                {
                    currentIndex--;
                    flipPhoto.setInAnimation(slideRightinMove);
                    flipPhoto.setOutAnimation(slideRightOutMove);
                    flipPhoto.showPrevious();
                    generatePageControl();
                }
                isHandled = true;
            } 
            else if (downX - upX > 50)
            {
            	// For example, with 2 photos currentIndex can only rise from 0 to 1. A further
            	// left swipe is reported as handled but changes nothing.
            	if (currentIndex < photoSummaryArray.size() - 1)
                {
                            
                    currentIndex++;
                    flipPhoto.setInAnimation(slideLeftinMove);
                    flipPhoto.setOutAnimation(slideLeftOutMove);
                    flipPhoto.showNext();
                    generatePageControl();
                }
                isHandled = true;
            }
    	}
    	return isHandled;
    }
    
    /**
     * Rows for the phone and address lines. Each row's icon is chosen from its label text.
     */
    public class TraderInfoAdapter extends BaseAdapter
    {

        /**
         * This is the task's own strList, not a copy, so the row count follows that list.
         */
        private ArrayList<String> strList;  
        public TraderInfoAdapter(Context context, ArrayList<String> strListTemp) 
        {
            this.context = context;      		
            this.strList = strListTemp;
     	}

		@Override
		public int getCount() 
		{
			return strList.size();
			
		}

		@Override
		public Object getItem(int position)
		{		
			// The position itself is returned, so the list's click handler works from positions,
			// not items.
			return position;
			
		}

		@Override
		public long getItemId(int position)
		{		
			return position;
		}

		@Override
		public View getView(int position, View v, ViewGroup parent)
		{
			// A new row is inflated on every call; the recycled view v is not used.
			View view = layoutInflater.inflate(R.layout.listtraderinfo, null);
			ImageView traderInfoImage = (ImageView) view.findViewById(R.id.traderInfoImage);
			TextView traderInfoText = (TextView) view.findViewById(R.id.traderInfoText);
			
			// A label containing neither word keeps the layout's default icon.
			if(strList.get(position).contains("电话"))
			{
				traderInfoImage.setImageResource(R.drawable.street_shop_phone);
			}
			else if(strList.get(position).contains("地址"))
			{
				traderInfoImage.setImageResource(R.drawable.street_shop_address);
			}
			
			
			traderInfoText.setText(strList.get(position));
			
			// Background images are set only when there are exactly two rows, giving a top and a
			// bottom shape. Any other count keeps the layout's own background.
			switch (strList.size())
			{
	            case 2:
	                if (position == 0)
	                {
	                    view.setBackgroundResource(R.drawable.street_shop_btnbg1);
	                }
	                if (position == 1)
	                {
	                    view.setBackgroundResource(R.drawable.street_shop_btnbg2);
	                }
	                break;
	         }					
			return view;
		}			
		
        private Context context;
    }
}
