/*
 * Loads one food trader's details, address and photos on a background thread and fills an already
 * inflated trader view with them. onPreExecute binds the widgets and sets up the tab and eaten
 * toggles. doInBackground makes three requests in a row and signals the UI thread through
 * publishProgress with the tags "progress_bar1", "progress_bar2" plus a photo index, or "error";
 * onProgressUpdate applies each stage. onPostExecute then builds the page dots and swipe handling
 * for the photo flipper. The eaten state is kept both in the local have_eat table and in the
 * application's eatFlag, and each toggle also sends an add or reduce request to the server.
 */
package com.quavitro.newview;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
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
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.quavitro.MapActivityInstance;
import com.quavitro.MyApplication;
import com.quavitro.R;
import com.quavitro.net.Net;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Needs a view that already holds the trader layout's widgets, since every callback looks them up
 * in or works through foodTraderView; an AsyncTask runs only once, so reloading needs a new
 * instance.
 */
public class FoodTraderViewTask extends AsyncTask<Void, String, String>
{
	public ViewFlipper flipper;
	public LayoutInflater layoutInflater;
	public SQLiteDatabase dbDownload;
	
	View foodTraderView=null;
	
	String traderName;
	
	/**
	 * Filled on the worker thread with one ImageView per photo; the UI thread adds entry i to
	 * flipPhoto when it receives progress index i, so order here matches publish order.
	 */
	private ArrayList<ImageView> imgViewArray=new ArrayList<ImageView>();
	
	/**
	 * Summaries in the same order as imgViewArray; its size sets the number of page dots and the
	 * last index a swipe can reach.
	 */
	private ArrayList<String> photoSummaryArray=new ArrayList<String>();
	/**
	 * Index of the photo on show, kept in step with flipPhoto by dealTouchEvent and held within 0
	 * to photoSummaryArray.size()-1.
	 */
	int currentIndex=0;
	
	/**
	 * Info rows with the phone at index 0 and the address at index 1; the list's item click
	 * handler depends on that order.
	 */
	ArrayList<String> strList=new ArrayList<String>();
	
	/**
	 * True when have_eat holds a row for this trader; set from the database in the first progress
	 * stage and flipped by the eaten button.
	 */
	boolean isEat=false;
	//animations
	Animation slideLeftin,slideLeftOut,slideLeftinMove,slideLeftOutMove,slideRightinMove,slideRightOutMove;
	
	/**
	 * X positions of the last ACTION_DOWN and ACTION_UP on the photo flipper, compared to tell a
	 * swipe's direction.
	 */
	int downX,upX;
	
	ProgressBar progress_bar1,progress_bar2;
	Button btnSummary,btnPhoto;
	ScrollView scrollSummary;
	TextView textTraderName;
	ImageView imageEat,imageEatFlag;
	ListView infoList;
	TextView textEatNum,textSummary;
	//photo gallery
	RelativeLayout relativeLayoutPhoto;
	private ViewGroup pageControl;
	ViewFlipper flipPhoto;
	TextView textPhoto;
	
	/**
	 * Visit count as text from the server; the eaten toggle parses it, changes it by one and
	 * stores it back as text.
	 */
	String NoOfVisiting;
	String phoneNumber;
	String photoSummary;
	ImageView imgView;
	String longitude,latitude,address,introduction;
	
	public FoodTraderViewTask(ViewFlipper flipper,LayoutInflater layoutInflater,
			SQLiteDatabase dbDownload,View view,String traderName)
	{
			this.flipper=flipper;
			this.layoutInflater=layoutInflater;
			this.dbDownload=dbDownload;
			this.foodTraderView=view;
			this.traderName=traderName;
			
	}
	@Override
	protected void onPreExecute()
	{
		progress_bar1=(ProgressBar)foodTraderView.findViewById(R.id.progress_bar1);
		progress_bar2=(ProgressBar)foodTraderView.findViewById(R.id.progress_bar2);
		
		btnSummary=(Button)foodTraderView.findViewById(R.id.btnSummary);
		btnPhoto=(Button)foodTraderView.findViewById(R.id.btnPhoto);
		scrollSummary=(ScrollView)foodTraderView.findViewById(R.id.scrollSummary);
		
		textTraderName=(TextView)foodTraderView.findViewById(R.id.textTraderName);
		
		textEatNum=(TextView)foodTraderView.findViewById(R.id.textEatNum);
		imageEat=(ImageView)foodTraderView.findViewById(R.id.imageEat);
		imageEatFlag=(ImageView)foodTraderView.findViewById(R.id.imageEatFlag);
		
		infoList=(ListView)foodTraderView.findViewById(R.id.traderinfoList);
		textSummary=(TextView)foodTraderView.findViewById(R.id.textSummary);
		//photo 
		relativeLayoutPhoto=(RelativeLayout)foodTraderView.findViewById(R.id.relativeLayoutPhoto);
		flipPhoto=(ViewFlipper)foodTraderView.findViewById(R.id.flipPhoto);
		textPhoto=(TextView)foodTraderView.findViewById(R.id.textPhoto);
		pageControl=(ViewGroup)foodTraderView.findViewById(R.id.pageControl);
		
		// The photo panel starts hidden so the summary tab is what shows first.
		relativeLayoutPhoto.setVisibility(View.GONE);
		// The two tab buttons swap each other's on/off backgrounds and show either the summary
		// scroll view or the photo panel, never both.
		btnSummary.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				btnSummary.setBackgroundResource(R.drawable.android_food_tab1_on);
				btnPhoto.setBackgroundResource(R.drawable.android_food_tab2_off);
				scrollSummary.setVisibility(View.VISIBLE);
				relativeLayoutPhoto.setVisibility(View.GONE);
			}
		});
		btnPhoto.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				btnSummary.setBackgroundResource(R.drawable.android_food_tab1_off);
				btnPhoto.setBackgroundResource(R.drawable.android_food_tab2_on);
				scrollSummary.setVisibility(View.GONE);
				relativeLayoutPhoto.setVisibility(View.VISIBLE);
			}
		});
		
		imageEat.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Un-marking lowers the shown count at once, e.g. "12" becomes "11", without
				// waiting for the server, then removes the trader's have_eat rows, clears the
				// app-wide flag and asks the server to reduce its count.
				if(isEat==true)
				{
					isEat=false;
					NoOfVisiting=String.valueOf(Integer.parseInt(NoOfVisiting)-1);
					textEatNum.setText(NoOfVisiting+"人\n吃过");
					
					imageEat.setImageResource(R.drawable.eaten_plus);
					imageEatFlag.setVisibility(View.GONE);
					String[] strDelete={traderName};
				    dbDownload.delete("have_eat", "traderName=?", strDelete);
				    MyApplication application = (MyApplication)foodTraderView.getContext().getApplicationContext();
				    
				    application.eatFlag=false;
					// The argument is a query fragment that UpdateVisitingNumToServerTask appends
					// after the shop name.
					new UpdateVisitingNumToServerTask().execute("requestType=reduceVisitingTime");
				}
				else
				{
					// Marking as eaten mirrors the branch above: the count goes up by one, a
					// have_eat row is inserted, the flag is set and an add request is sent.
					isEat=true;
					
					NoOfVisiting=String.valueOf(Integer.parseInt(NoOfVisiting)+1);
					textEatNum.setText(NoOfVisiting+"人\n吃过");
					imageEat.setImageResource(R.drawable.not_eaten);
					imageEatFlag.setVisibility(View.VISIBLE);
					ContentValues cv=new ContentValues();
					cv.put("traderName", traderName);
					// Each mark inserts one row; the un-mark delete matches on traderName and so
					// removes every row for this trader.
					dbDownload.insert("have_eat","traderName", cv);
					
					MyApplication application = (MyApplication)foodTraderView.getContext().getApplicationContext();
				    application.eatFlag=true;
				    
					new UpdateVisitingNumToServerTask().execute("requestType=addVisitingTime");
					
				}
				
			}
		});
	}
	@Override
	protected String doInBackground(Void... params)
	{
		try 
		{
			String Url;
			// The shop name is encoded as GB2312 for the query string; this first request supplies
			// the visit count, introduction and phone number.
			Url="http://www.shopguide.example/app/GetFineFoodShop?requestType=fineFoodShopInfo&shopName="+URLEncoder.encode(traderName,"gb2312");
			
			String json = Net.getRequest(Url);
			JSONObject jsonObj=new JSONObject(json);
			JSONObject jsonObjTemp=jsonObj.getJSONObject("map").getJSONObject("fineFoodShopInfo");
			
			NoOfVisiting=jsonObjTemp.getString("NOofVisiting");
		    introduction=jsonObjTemp.getString("introduction");
		    phoneNumber=jsonObjTemp.getString("phoneNumber");
		    
		    // The second request returns the address and the coordinates that the map intent
		    // passes on.
		    Url="http://www.shopguide.example/app/GetFineFoodShop?requestType=address&shopName="+URLEncoder.encode(traderName,"gb2312");
			json = Net.getRequest(Url);
			jsonObj=new JSONObject(json);
			jsonObjTemp=jsonObj.getJSONObject("map").getJSONObject("address");
			
			address=jsonObjTemp.getString("shopAddress");
		    longitude=jsonObjTemp.getString("longitude");
		    latitude=jsonObjTemp.getString("latitude");
		    
		    
		    // The server sends "-1" when there is no phone, which is replaced by a display
		    // placeholder before the list rows are built.
		    if(phoneNumber.equals("-1"))
		    {
		    	phoneNumber="暂无";
		    }
		    strList.add("电话："+phoneNumber);
		    strList.add("地址："+address);
		    
			// Lets the UI thread fill in the text fields and eaten state before the slower photo
			// downloads start.
			publishProgress("progress_bar1");
			
			///photo grab
			Url="http://www.shopguide.example/app/GetFineFoodShop?requestType=photoList&shopName="+URLEncoder.encode(traderName,"gb2312");
			json = Net.getRequest(Url);
			jsonObj=new JSONObject(json);
			JSONArray jsonArrays=jsonObj.getJSONObject("map").getJSONArray("photoList");
			// Each photo is downloaded and wrapped in a new ImageView on this thread, then its
			// index is published so the UI thread attaches it; an exception ends the loop, but
			// photos already published stay in the flipper.
			for(int i=0;i<jsonArrays.length();i++)
			{	
				jsonObjTemp=jsonArrays.getJSONObject(i);
				photoSummary=jsonObjTemp.getString("summary");
				// A "-1" summary is stored as an empty string so the caption shows nothing for
				// that photo.
				if(photoSummary.equals("-1"))
				{
					photoSummary="";
				}
				photoSummaryArray.add(photoSummary);
				
				imgView=new ImageView(foodTraderView.getContext());
				BitmapDrawable bd=new BitmapDrawable(foodTraderView.getContext().getResources(),
						Net.getImage(jsonObjTemp.getString("photoUrl"),""));
	            imgView.setBackgroundDrawable(bd);
	            System.gc(); 
	            
	            imgViewArray.add(imgView);
	            
	            publishProgress("progress_bar2",""+i);
			}
			
		} catch (Exception e) 
		{
			// Any failure in the requests or the JSON parsing lands here; the "error" tag hides
			// both spinners and shows a toast, and fields set before the failure keep their
			// values.
			Log.e("exception", e.getMessage()+"getRequest(URL_ALIVE_CITY) exception ");
			publishProgress("error");
		}
		// The result is unused; onPostExecute still runs after an error and builds dots only for
		// the photos that were loaded.
		return null;
	}
	
	@Override
	protected void onProgressUpdate( String... progress ) 
	{
		
		
		// The first stage hides the text spinner and reads have_eat with a limit of one row to set
		// the eaten button and the application flag, then falls through to the shared text setup
		// below.
		if(progress[0].equals("progress_bar1"))
		{
			progress_bar1.setVisibility(View.GONE);
			
			String[] col={"traderName"};
			String[] pars={traderName};
			Cursor cursor= dbDownload.query("have_eat", col, "traderName=?", pars, null, null, null, "1");
	        if(cursor.getCount()<=0)
	        {
	        	Log.e("test","no eat");
	        	isEat=false;
	        	imageEat.setImageResource(R.drawable.eaten_plus);
	        	((MyApplication)foodTraderView.getContext().getApplicationContext()).eatFlag=false;
	        	
	        }
	        else
	        {
	        	Log.e("test","eaten");
	        	isEat=true;
	        	imageEat.setImageResource(R.drawable.not_eaten);
	        	imageEatFlag.setVisibility(View.VISIBLE);
	        	((MyApplication)foodTraderView.getContext().getApplicationContext()).eatFlag=true;
	        	
	        }
	        cursor.close();
	        imageEat.setVisibility(View.VISIBLE);
		}
		else if(progress[0].equals("progress_bar2"))
		{
			progress_bar2.setVisibility(View.GONE);
			// progress[1] is the loop index from doInBackground, so "2" attaches the third
			// ImageView.
			flipPhoto.addView(imgViewArray.get(Integer.parseInt(progress[1])));
			return;
		}
		else if(progress[0].equals("error"))
		{
			progress_bar1.setVisibility(View.GONE);
			progress_bar2.setVisibility(View.GONE);
			Toast.makeText(foodTraderView.getContext(), "获取数据失败，请稍后重试", Toast.LENGTH_SHORT).show();
			return;
		}
		

		// Reached only for the "progress_bar1" tag, because the other tags return above.
		textTraderName.setText(traderName);
		textEatNum.setText(NoOfVisiting+"人\n吃过");
		textEatNum.setVisibility(View.VISIBLE);
		// The adapter is handed strList itself, so it shows the phone and address rows added in
		// doInBackground.
		TraderInfoAdapter traderInfoAdapter=new TraderInfoAdapter(foodTraderView.getContext(),strList);
		infoList.setDivider(null);
		infoList.setAdapter(traderInfoAdapter);
	    textSummary.setText(introduction);
	    
	    infoList.setOnItemClickListener(new AdapterView.OnItemClickListener()
	    {
	    	@Override
	    	public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
	    	{
	    		// Row 0 is the phone: dashes are stripped first, and ACTION_DIAL only opens the
	    		// dialer without placing the call.
	    		if(position==0)
	    		{
	    			String phoneNum=phoneNumber.replace("-","");
	    			Uri uri = Uri.parse("tel:" + phoneNum);
	    			Intent it = new Intent(Intent.ACTION_DIAL, uri);
	    			foodTraderView.getContext().startActivity(it);
	    		}
	    		else if(position==1)
	    		{
	    			try
	    			{
	    				// Checks that the Google Maps add-on class can be loaded; if it cannot, a
	    				// toast is shown and the map screen is not opened.
	    				Class.forName("com.google.android.maps.MapActivity");
	    			}
	    			catch (Exception e)
	    			{
	    					Toast.makeText(foodTraderView.getContext(), "缺少add-on属性,无法使用地图功能", Toast.LENGTH_SHORT).show();  
	    					return;
	    			}	
	    			Intent intent=new Intent();
	    			intent.setClass(foodTraderView.getContext(),MapActivityInstance.class);
		    		
	    			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);//关键的一句，将新的activity置为栈顶
		    		
		    		// The map screen receives the name, the coordinates as strings and the
		    		// address.
		    		intent.putExtra("traderName", traderName);
		    		intent.putExtra("longitude", longitude);
		    		intent.putExtra("latitude", latitude);
		    		intent.putExtra("address", address);
		    		foodTraderView.getContext().startActivity(intent);
		    		
	    		}
	    	}
	    });
	    
	    return;
	}

	@Override
	protected void onPostExecute( String result ) 
	{
		
		// Runs after every photo has been published, so the dots cover the full photo list and
		// start on the first photo.
		currentIndex=0;
		generatePageControl();
		slideLeftinMove=AnimationUtils.loadAnimation(foodTraderView.getContext(), R.anim.left_in);
        slideLeftOutMove=AnimationUtils.loadAnimation(foodTraderView.getContext(), R.anim.left_out);
        slideRightinMove=AnimationUtils.loadAnimation(foodTraderView.getContext(), R.anim.right_in);
        slideRightOutMove=AnimationUtils.loadAnimation(foodTraderView.getContext(), R.anim.right_out);
		// Swipes on the photo flipper go to dealTouchEvent, which uses the animations loaded just
		// above.
		flipPhoto.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event) 
			{
				return dealTouchEvent(event);
			}
		});
		flipPhoto.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				Log.e("test","onclick");
				
			}
		});
	}
	
	private void generatePageControl() 
	{
		// Rebuilds all dots after each move: the dot at the flipper's displayed child is turned on
		// and that photo's summary goes into textPhoto.
		pageControl.removeAllViews();
		
		for (int i = 0; i < photoSummaryArray.size(); i++)
		{
			ImageView imageView = new ImageView(foodTraderView.getContext());
			if (flipPhoto.getDisplayedChild() == i)
			{
				imageView.setImageResource(R.drawable.status_on);
				textPhoto.setText(photoSummaryArray.get(i));
			}
			else 
			{
				imageView.setImageResource(R.drawable.status_off);
			}
			
			pageControl.addView(imageView);
		}
	}
	//handle touch event
	private boolean dealTouchEvent(MotionEvent event)
	{
		// Only the down and up events matter; move events and any move of 50 pixels or less return
		// false, so the touch is not consumed.
		if(event.getAction()==MotionEvent.ACTION_DOWN)
		{
			downX=(int)event.getX();//get event coordinate
			Log.e("down","down..........");
		}
		else if (event.getAction()==MotionEvent.ACTION_UP)//slide way
		{
			Log.e("up","up..........");
			upX=(int)event.getX();//get event coordinate
			// For example, down at 100 and up at 180 gives 80, which is more than 50, so it counts
			// as a right swipe to the previous photo.
			if(upX-downX>50)//down pos is left of up pos, means moving left to right, that is the right move
			{
				if(currentIndex>0)//only if not at the first photo
				{
					currentIndex--;
					flipPhoto.setInAnimation(slideRightinMove);
					flipPhoto.setOutAnimation(slideRightOutMove);
					flipPhoto.showPrevious();
					generatePageControl();
				}
				// The swipe is consumed even on the first photo, where nothing moves.
				return true;
			}
			else if(downX-upX>50)//down pos is right of up pos, means moving right to left, that is left move
			{
				// The limit comes from photoSummaryArray, which holds one entry per ImageView
				// added to the flipper.
				if(currentIndex<(photoSummaryArray.size()-1))//only if not at the last photo
				{
					currentIndex++;
					flipPhoto.setInAnimation(slideLeftinMove);
					flipPhoto.setOutAnimation(slideLeftOutMove);
					flipPhoto.showNext();
					generatePageControl();
				}
				return true;
			}
		}
		return false;
	}
	/**
	 * Draws each strList row with an icon chosen from the row's text label and, when there are
	 * exactly two rows, separate top and bottom backgrounds.
	 */
	public class TraderInfoAdapter extends BaseAdapter
	{
	 private ArrayList<String> strList;
	 private Context context;
	 public TraderInfoAdapter(Context context,ArrayList<String> strListTemp)
	 {
		 this.context = context;
		 strList=strListTemp; 
	 }
	 public int getCount() 
	 {
		 return strList.size();
	 }
	 public Object getItem(int position)
	 {
		 // Returns the position rather than the string; the click handler works from the position
		 // alone.
		 return position;
	 }
	 public long getItemId(int position)
	 {
		 return position;
	 }
	 public View getView(int position, View v, ViewGroup parent)
	 {
		 //加载listtraderinfo的布局文件作为列表的每项视图  
		 View view=layoutInflater.inflate(R.layout.listtraderinfo, null);
		 //取得布局文件中的图标视图以及文字视图  
		 ImageView traderInfoImage = (ImageView) view.findViewById(R.id.traderInfoImage);
		 TextView  traderInfoText = (TextView) view.findViewById(R.id.traderInfoText);  
					 
		 // The icon is chosen from the label prefix written in doInBackground, so changing those
		 // labels also changes which icon is shown.
		 if(strList.get(position).contains("电话"))
		 {
			 traderInfoImage.setImageResource(R.drawable.street_shop_phone);
		 }
		 else if(strList.get(position).contains("地址"))
			 traderInfoImage.setImageResource(R.drawable.street_shop_address);
			 
		 traderInfoText.setText(strList.get(position));
		 
		 // Only a two-row list gets the paired backgrounds; any other count keeps the layout's
		 // default background.
		 int count=strList.size();
		 switch(count)
		 {			 
			 case 2:
				 if(position ==0)
				 {
					 view.setBackgroundResource(R.drawable.street_shop_btnbg1);
				 }
				 if(position ==1)
				 {
					 view.setBackgroundResource(R.drawable.street_shop_btnbg2);
				 }
				 break;
		 }
		 return view;
	 }
	}
	/**
	 * Sends the shop name plus the given requestType fragment and only logs the reply; the shown
	 * count was already changed before this runs, and a failure is only logged.
	 */
	class UpdateVisitingNumToServerTask extends AsyncTask<String, String, String>
	{
		@Override
		protected String doInBackground(String...params)
		{
			try 
			{
				String Url="http://www.shopguide.example/app/GetFineFoodShop?shopName="+URLEncoder.encode(traderName,"gb2312")+"&"+params[0];
				
				String json = Net.getRequest(Url);
				Log.e("feedback",json);
			    
			} catch (Exception e) 
			{
				Log.e("exception", "getRequest(UpdateVisitingNumToServer) exception ");
			}
			return null;
		}
		
	}


}
