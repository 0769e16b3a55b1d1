/*
 * Loads the home screen behind a splash. A first progress message builds a four-tile grid of fixed
 * drawables; tapping a tile pushes a new page onto the shared flipper and starts that page's
 * loader task. In the background it fetches the bulletin JSON into table and builds one ImageView
 * per bulletin, publishing each index so the UI thread adds the views to flipBul in order. The
 * first index also installs swipe and tap handling. When done, and only if there are at least two
 * bulletins, it sets up page dots, animations and timed flipping. It then hides the splash and
 * updates a per-day launch count and points in shared preferences.
 */
package com.quavitro;

import android.app.Activity;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.quavitro.indirectview.BulltinViewTask;
import com.quavitro.indirectview.WinListViewTask;
import com.quavitro.net.Net;
import com.quavitro.newview.FoodGridViewTask;
import com.quavitro.newview.HotCouponGridViewTask;
import com.quavitro.newview.ShopMallGridViewTask;
import com.quavitro.newview.StreetByShopGridViewTask;
import com.quavitro.params.Params;
import com.mobclick.android.MobclickAgent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class HomeViewTask extends AsyncTask<Params, String, String> {
	
	public HomeViewTask (RelativeLayout splashTemp, TextView splashInfoTemp) {
		splash = splashTemp;
		splashInfo = splashInfoTemp;
	}
	
	public ViewFlipper flipper;
	public LayoutInflater layoutInflater;
	private static final String TAG = "switchview";
	public SQLiteDatabase dbDownload;
	public View homeView;
	ListView listView;
	private ViewFlipper flipBul;
	private ImageView imgView;
	private ArrayList<ImageView> imgViewArray = new ArrayList<ImageView>();
	ArrayList<FrontPageBulletinTable> table = new ArrayList<FrontPageBulletinTable>();
	
	/**
	 * slideLeftin and slideLeftOut are the timed-flip pair. The Move animations are used for a
	 * single swipe only, after which the timed pair is set again.
	 */
	Animation slideLeftin, slideLeftOut;
	Animation slideLeftinMove, slideLeftOutMove, slideRightinMove, slideRightOutMove;
	
	/**
	 * downX and upX hold the x position of the last press and release. currentIndex tracks the
	 * shown bulletin so that swipes stop at the first and last one.
	 */
	private int downX;
	private int upX;
	private int currentIndex;
	private ViewGroup pageControl;
	
	RelativeLayout splash;
	TextView splashInfo;
	
	@Override
	protected void onPreExecute () {
		splashInfo.setText("载入首页数据...");
	}
	
	@Override
	protected String doInBackground (Params... params) {
		try{
		flipper = params[0].flipper;
		layoutInflater = params[0].layoutInflater;
		dbDownload = params[0].dbDownload;
		homeView = params[0].view;
		
		// Sent first so the tile grid is built on the UI thread before the slower bulletin
		// download.
		publishProgress("view over");
		
		flipBul = (ViewFlipper)homeView.findViewById(R.id.flipBul);
		pageControl = (ViewGroup) homeView.findViewById(R.id.pageControl);
			
			try {
				//bulletinList
				String frontPageBulletinUrl = "http://coupon-server.example/app/GetGeneralData?requestType=bulletin";
				String json = Net.getRequest(frontPageBulletinUrl);
				// Expects an object whose map.bulletinList is an array of objects, each with
				// picUrl, bulletinType and content. If the request or parsing throws, entries
				// already added stay, and the loop below builds images only for those.
				JSONArray jsonArrays = new JSONObject(json).getJSONObject("map").getJSONArray("bulletinList");
				for (int i=0; i<jsonArrays.length(); i++) {
					JSONObject jsonObjTemp = jsonArrays.getJSONObject(i);
					FrontPageBulletinTable item = new FrontPageBulletinTable();
					item.picUrl = jsonObjTemp.getString("picUrl");
					item.bulletinType = jsonObjTemp.getInt("bulletinType");
					item.content = jsonObjTemp.getString("content");
					table.add(item);
				}
			} catch (Exception e) {
				Log.e("exception",e.getMessage() + "getRequest(URL_ALIVE_CITY) exception ");
			}
			
			//cursorFrontPageBulletin2View
			for (int i=0; i<table.size(); ++i) {
				imgView = new ImageView(homeView.getContext());
				BitmapDrawable bd = new BitmapDrawable(homeView.getContext().getResources(),
					Net.getImage(table.get(i).picUrl, ""));
				imgView.setBackgroundDrawable(bd);	
				System.gc();
				imgViewArray.add(imgView);
				Log.e("do", ""+i);
				publishProgress(""+i);
			}
			
			return null;
		}
		catch(Exception ex)
		{
			// Any other failure is only logged, and the task still returns. onPostExecute
			// therefore runs and the splash is removed.
			Log.e("error", "error " + ex.getMessage());
		}
		
		return null;
	}
	
	@Override
	protected void onProgressUpdate (String... progress) {
		if (progress[0].equals("view over")) {
			// Grid position i shows bitmapArray[i], which matches case i in the click switch
			// below.
			Bitmap[] bitmapArray = {
					BitmapFactory.decodeResource(homeView.getResources(), R.drawable.home_popular_coupon),
					BitmapFactory.decodeResource(homeView.getResources(), R.drawable.home_street_shops),
					BitmapFactory.decodeResource(homeView.getResources(), R.drawable.home_famous_food_new),
					BitmapFactory.decodeResource(homeView.getResources(), R.drawable.home_mall_activity)
			};
			
			GridView homeGridView = (GridView) homeView.findViewById(R.id.gridview);
			String [] from = new String [] {"image"};
			int [] to = new int [] {R.id.imgGridHome};
			ArrayList<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
			SimpleAdapter homeGridAdapter = new SimpleAdapter(homeView.getContext(), data, R.layout.gridhome, from, to);
			// Needed because SimpleAdapter cannot bind a Bitmap to an ImageView itself. Returning
			// true marks the view as handled.
			SimpleAdapter.ViewBinder vb = new SimpleAdapter.ViewBinder() { 
				public boolean setViewValue(View view, Object data, String textRepresentation) {
					boolean b = false; 
					if (view instanceof ImageView) {
						ImageView iv = (ImageView)view; 
						iv.setImageBitmap((Bitmap)data); 
						b = true; 
					} 
					return b; 
				} 
			}; 
			homeGridAdapter.setViewBinder(vb);
			homeGridView.setAdapter(homeGridAdapter);
			
			// The adapter holds this same list, so filling it right after setAdapter, still within
			// this UI-thread call, shows the four tiles.
			for (int i=0; i<bitmapArray.length; ++i) {
				Map<String, Object> item = new HashMap<String, Object>();
				item.put("image", bitmapArray[i]);
				data.add(item);
			}
			
			homeGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// Each case inflates a page, appends it to the shared flipper, shows that last
					// child and starts the page's loader task.
					switch (position)
					{
					case 0: {
						View hotCouponGridView = layoutInflater.inflate(R.layout.hot_coupon_grid_view, null);
						flipper.addView(hotCouponGridView);
						flipper.setDisplayedChild(flipper.getChildCount()-1);
						new HotCouponGridViewTask(flipper, layoutInflater, dbDownload, hotCouponGridView)
							.execute();
						Toast.makeText(homeView.getContext(), "所有商家优惠券直接展示即可使用、无需打印", Toast.LENGTH_SHORT).show();
						MobclickAgent.onEvent(homeView.getContext(), "CouponShopClick");
						break;
					}
					case 1: {
						View streetByShopGridView = layoutInflater.inflate(R.layout.streetbyshop_grid_view, null);
						flipper.addView(streetByShopGridView);
						flipper.setDisplayedChild(flipper.getChildCount()-1);
						new StreetByShopGridViewTask(flipper, layoutInflater, dbDownload, streetByShopGridView)
							.execute();
						MobclickAgent.onEvent(homeView.getContext(), "StreetbyShopClick");
						break;
					}
					case 2: {
						View foodGridView = layoutInflater.inflate(R.layout.food_grid_view, null);
						flipper.addView(foodGridView);
						flipper.setDisplayedChild(flipper.getChildCount()-1);
						FoodGridViewTask foodGridViewTask = new FoodGridViewTask(flipper, layoutInflater, dbDownload, foodGridView);
						foodGridViewTask.execute();
						
						((MyApplication)homeView.getContext().getApplicationContext()).foodGridViewTask = foodGridViewTask;
						
						MobclickAgent.onEvent(homeView.getContext(), "FineFoodShopClick");
						break;
					}
					case 3: {
						View shopMallGridView = layoutInflater.inflate(R.layout.shopmall_grid_view, null);
						flipper.addView(shopMallGridView);
						flipper.setDisplayedChild(flipper.getChildCount()-1);
						new ShopMallGridViewTask(flipper, layoutInflater, dbDownload, shopMallGridView)
							.execute();
						MobclickAgent.onEvent(homeView.getContext(), "ShoppingMallClick");
						break;
					}
					default:
						break;
					}
				}
			});
			
			// Returns here so the bulletin index handling below never tries to parse "view over".
			return;
		}
		
		// Index "0" arrives once, with the first bulletin, so the touch and click listeners are
		// installed a single time. With no bulletins they are never installed.
		if (progress[0].equals("0")) {
			flipBul.addView(imgViewArray.get(Integer.parseInt(progress[0])));
			Log.e("Update", ""+Integer.parseInt(progress[0]));
			
			// The touch handler consumes only releases that end a swipe of more than 50 px. A
			// short tap is not consumed and still reaches the click listener.
			flipBul.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					return dealTouchEvent(event);
				}
			});
			
			flipBul.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Log.e("test", "onclick");
					// The displayed child index is used as the table index, which holds because
					// children were added in table order. Type 0 opens a text bulletin with each
					// "||" turned into a line break, type 2 opens the win list, and any other type
					// does nothing.
					if (table.get(flipBul.getDisplayedChild() ).bulletinType == 0) {
						MobclickAgent.onEvent(homeView.getContext(), "BulltinClick", "说明公告点击");
						View bulletinView = layoutInflater.inflate(R.layout.bulltinview, null);
						flipper.addView(bulletinView);
						int flipperChildCount = flipper.getChildCount();
						flipper.setDisplayedChild(flipperChildCount-1);
						new BulltinViewTask(bulletinView, table.get(flipBul.getDisplayedChild()).content.replace("||", "\n") )
							.execute();
					}
					else if ( table.get(flipBul.getDisplayedChild() ).bulletinType == 2) {
						MobclickAgent.onEvent(homeView.getContext(), "BulltinClick", "中奖信息公告点击");
						View winListView = layoutInflater.inflate(R.layout.winlist, null);
						flipper.addView(winListView);
						int flipperChildCount = flipper.getChildCount();
						flipper.setDisplayedChild(flipperChildCount-1);
						new WinListViewTask(flipper, layoutInflater, winListView)
							.execute();
					}
				}
			});
		}
		else {
			flipBul.addView(imgViewArray.get(Integer.parseInt(progress[0])));
			Log.e("Update", ""+Integer.parseInt(progress[0]));
		}
	}
	
	@Override
	protected void onPostExecute (String result) {
		// With zero or one bulletin there is nothing to flip, so no dots, animations or timed
		// flipping are set up.
		if (table.size() >1) {
			generatePageControl();
			
			slideLeftin = AnimationUtils.loadAnimation(homeView.getContext() ,R.anim.left_in_home);
			slideLeftOut = AnimationUtils.loadAnimation(homeView.getContext() ,R.anim.left_out_home);
			slideLeftinMove = AnimationUtils.loadAnimation(homeView.getContext() ,R.anim.left_in);
			slideLeftOutMove = AnimationUtils.loadAnimation(homeView.getContext() ,R.anim.left_out);
			slideRightinMove = AnimationUtils.loadAnimation(homeView.getContext() ,R.anim.right_in);
			slideRightOutMove = AnimationUtils.loadAnimation(homeView.getContext() ,R.anim.right_out);
			
			// Timed flips use slideLeftin, so its start callback is where currentIndex catches up
			// with the shown child and the dots are redrawn. Swipes use other animations and
			// update currentIndex themselves.
			slideLeftin.setAnimationListener(new Animation.AnimationListener() {
				public void onAnimationStart(Animation animation) {
					Log.e("test", "into animation");
					currentIndex = flipBul.getDisplayedChild();
					generatePageControl();
				}
				public void onAnimationRepeat(Animation animation) {}
				public void onAnimationEnd(Animation animation) {}
			});
			
			flipBul.setInAnimation(slideLeftin);
			flipBul.setOutAnimation(slideLeftOut);
			flipBul.setPersistentDrawingCache(ViewGroup.PERSISTENT_ALL_CACHES); 
			// Timed flip every 5000 ms, that is every 5 seconds.
			flipBul.setFlipInterval(5000);
			flipBul.startFlipping();
		}
		
		// The splash fades and is hidden whether or not any bulletin loaded.
		Animation animationGone = AnimationUtils.loadAnimation(homeView.getContext(), R.anim.alpha_gone);
		splash.startAnimation(animationGone);
		splash.setVisibility(View.GONE);
		((Activity)homeView.getContext()).setProgressBarIndeterminateVisibility(false);
		
		//===== Read START_TIME and INTEGRAL ====
		{
			SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd");
			String strDate = sDateFormat.format(new Date());
			SharedPreferences sp = homeView.getContext().getSharedPreferences("njyhq", Activity.MODE_PRIVATE);
			// Counts launches per calendar day. A matching date adds one to START_TIMES; a new
			// date stores today's date and resets the count to 1.
			if (sp.getString("START_DATE", "") .equals(strDate)) {
				sp.edit().putInt("START_TIMES", sp.getInt("START_TIMES", 0) + 1 ).commit();
			}
			else {
				sp.edit().putString("START_DATE", strDate).commit();
				sp.edit().putInt("START_TIMES", 1).commit();
			}
			
			// The first three launches of a day each add 5 to INTEGRAL. For example, with INTEGRAL
			// at 10 the third launch makes it 15, and the fourth adds nothing.
			if (sp.getInt("START_TIMES", 0) <= 3) {
				Log.e("before add", "integral: "+sp.getInt("INTEGRAL", 0));
				sp.edit().putInt("INTEGRAL", sp.getInt("INTEGRAL", 0)+5).commit();
				Log.e("before add", "integral: "+sp.getInt("INTEGRAL", 0));
				Toast.makeText(homeView.getContext(), "今天第"+sp.getInt("START_TIMES", 0)+"次启动\n  积分 +5", Toast.LENGTH_SHORT).show();
			}
		}
	}
	
/**
 * Records x on press and compares it on release; a move of more than 50 px counts as a swipe. For
 * example, down at 200 and up at 120 gives 80, a left swipe that shows the next bulletin if
 * currentIndex is below table.size()-1. Any swipe returns true, even at an end; a press or short
 * tap returns false.
 */
private boolean dealTouchEvent (MotionEvent event) {
		
		boolean isValid = false;
		
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			
			this.downX = (int) event.getX();
			
		}else if(event.getAction() == MotionEvent.ACTION_UP){
			
			this.upX = (int) event.getX();
			
			if(this.upX - this.downX > 50){
				
				// View向右滑动
				
				Log.d(TAG,"to right");
				
				if (this.currentIndex > 0)
				{
					//翻动
					--this.currentIndex;
					
					// The swipe's own animation pair is set just for this flip. The timed pair is
					// then put back so the next timed flip slides as before.
					flipBul.setInAnimation(this.slideRightinMove);
					flipBul.setOutAnimation(this.slideRightOutMove);
					flipBul.showPrevious();
					this.generatePageControl();
					flipBul.setInAnimation(this.slideLeftin);
					flipBul.setOutAnimation(this.slideLeftOut);
				}
				
				isValid = true;
				
			}else if(this.downX - this.upX > 50){
				
				// View向左滑动
				
				Log.d(TAG, "to left");
				
				if (this.currentIndex < table.size()-1)
				{
					//翻动
					++this.currentIndex;
					
					flipBul.setInAnimation(this.slideLeftinMove);
					flipBul.setOutAnimation(this.slideLeftOutMove);
					flipBul.showNext();
					this.generatePageControl();
					flipBul.setInAnimation(this.slideLeftin);
					flipBul.setOutAnimation(this.slideLeftOut);
				}
				
				isValid = true;
			}
		}
		
		return isValid;	
	}
	
	/**
	 * Rebuilds all the dots: one ImageView per bulletin, lit for the child flipBul shows now. The
	 * dots therefore stay correct whether the flip came from a swipe or the timer.
	 */
	private void generatePageControl () {
		this.pageControl.removeAllViews();
		for (int i=0; i<this.table.size(); ++i) {
			ImageView imageView = new ImageView(homeView.getContext());
			if (flipBul.getDisplayedChild() == i) {
				imageView.setImageResource(R.drawable.status_on);
			}
			else {
				imageView.setImageResource(R.drawable.status_off);
			}
			this.pageControl.addView(imageView);
		}
	}
}
