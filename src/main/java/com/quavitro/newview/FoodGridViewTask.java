/*
 * Builds the food screen inside a ViewFlipper: a grid of recommended shops loaded once from the
 * server, and a paged list of nearby shops filtered by distance and eaten status. The outer task's
 * onPreExecute binds views and handlers. Its doInBackground downloads the shop list and images and
 * publishes one index per shop, onProgressUpdate appends that shop to the grid, and onPostExecute
 * fills the two spinners. Spinner changes after the first callback read the filters into meter and
 * strWhetherEat and start a ListForLoadingTask, which replaces any running one, fetches shops near
 * the stored location and shows them ten at a time from dataAround through ListViewAdapter.
 * Tapping a grid cell or list row pushes a new view onto the flipper and starts FoodTraderViewTask
 * for that shop.
 */
package com.quavitro.newview;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.SimpleAdapter.ViewBinder;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.quavitro.MyApplication;
import com.quavitro.R;
import com.quavitro.db.TraderAround;
import com.quavitro.net.Net;
import com.mobclick.android.MobclickAgent;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The String result is always null here; progress values carry shop indexes as text.
 */
public class FoodGridViewTask extends AsyncTask<Void, String, String>
{
	public ViewFlipper flipper;
	public LayoutInflater layoutInflater;
	public SQLiteDatabase dbDownload;
	public SimpleAdapter adapter;
	/**
	 * Replaced by each ListForLoadingTask run in its onPreExecute; its count field decides how
	 * many rows of dataAround the list shows.
	 */
	public ListForLoadingTask.ListViewAdapter adapterAround;
	/**
	 * Rows of the nearby list, shared between tasks: cleared at the start of each
	 * ListForLoadingTask, filled on the UI thread, then read by getView and by the scroll preload
	 * thread.
	 */
	public ArrayList<WeakHashMap<String, Object>> dataAround = new ArrayList<WeakHashMap<String, Object>>();

	TextView noTraderText;
	/**
	 * Shop total reported by the server and number of rows in the local have_eat table; both are
	 * set in doInBackground and shown on each progress update.
	 */
	int allNum;
	int haveEatNum;

	LinearLayout loadingLayout;
	Button btnRecommend;
	Button btnAround;
	LinearLayout linearLayoutRecommend;
	LinearLayout linearLayoutAround;
	LinearLayout linearLayoutNumInfo;
	TextView textAllNum;
	TextView textHaveEatNum;
	ListView listAround;
	Spinner spinnerDis;
	ArrayAdapter disAdapter;
	ArrayList<String> disList;

	Spinner spinnerEatOrNot;
	ArrayAdapter eatOrNotAdapter;
	ArrayList<String> eatOrNotList;
	ProgressBar progress_bar1;
	ProgressBar progress_bar2;

	View foodGridView = null;
	/**
	 * Backing list of the grid adapter; grows by one shop per progress update.
	 */
	ArrayList<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
	/**
	 * Filled in the background in the same order as table, so index i in a progress value picks
	 * the same shop in both.
	 */
	ArrayList<Map<String, Object>> itemList = new ArrayList<Map<String, Object>>();
	/**
	 * Name and image URL per grid shop; a grid position indexes it directly because data receives
	 * items in the same order.
	 */
	ArrayList<Table> table = new ArrayList<Table>();

	/**
	 * Counts selection callbacks from both spinners; the first one to arrive only raises the
	 * count, and each later one reloads the nearby list.
	 */
	int twoSpinnerFirstInit = 0;

	/**
	 * Search radius in meters sent to the server; set by getTwoSpinnerSelect.
	 */
	long meter = 0;
	String strWhetherEat = "全部";
	int lastItem = -1;	

	/**
	 * Decoded once in the constructor and shared by every list row as the eaten or not eaten tag.
	 */
	Bitmap bitmapEat;
	Bitmap bitmapNotEat;
	public FoodGridViewTask(ViewFlipper flipper, LayoutInflater layoutInflater, SQLiteDatabase dbDownload, View foodGridView)
	{
		this.flipper = flipper;
		this.layoutInflater = layoutInflater;
		this.dbDownload = dbDownload;
		this.foodGridView = foodGridView;
		this.bitmapEat = BitmapFactory.decodeResource(foodGridView.getResources(),
                R.drawable.food_tag);
		this.bitmapNotEat = BitmapFactory.decodeResource(foodGridView.getResources(),
                R.drawable.food_tag2);
	}

	/**
	 * Reads both spinners into the filter fields. For "不限" the radius becomes 10000000; otherwise
	 * the number between '<' and '米' is parsed, so "<500米" gives 500. It also takes the old
	 * loading footer off the list, because the next ListForLoadingTask adds a new one.
	 */
	public void getTwoSpinnerSelect()
	{
		//distance
		String selected = spinnerDis.getSelectedItem().toString();
		if( selected.equals("不限"))
			meter = 10000000;
		else
			meter = Integer.parseInt(selected.substring(selected.indexOf("<") + 1, selected.indexOf("米")));
		Log.e("meter..", "" + meter);
		//whetherEat
		strWhetherEat = spinnerEatOrNot.getSelectedItem().toString();
		listAround.removeFooterView(loadingLayout);
	}
	@Override
	protected void onPreExecute()
	{
		// Runs on the UI thread before the download: looks up the views, binds the grid to data,
		// and wires grid clicks and the two tab buttons.
		btnRecommend = (Button) foodGridView.findViewById(R.id.btnRecommend);
		btnAround = (Button) foodGridView.findViewById(R.id.btnAround);
		linearLayoutRecommend = (LinearLayout) foodGridView.findViewById(R.id.linearLayoutRecommend);
		linearLayoutAround = (LinearLayout) foodGridView.findViewById(R.id.linearLayoutAround);

		linearLayoutNumInfo = (LinearLayout) foodGridView.findViewById(R.id.linearLayoutNumInfo);
		textAllNum = (TextView) foodGridView.findViewById(R.id.textAllNum);
		textHaveEatNum = (TextView) foodGridView.findViewById(R.id.textHaveEatNum);
		progress_bar1 = (ProgressBar)foodGridView.findViewById(R.id.progress_bar1);
		{
			GridView gridView = (GridView) foodGridView.findViewById(R.id.commonGridView);
			String[] from = { "image", "traderName" };
			int[] to = { R.id.imgGridInner, R.id.textTraderName };
			adapter = new SimpleAdapter(foodGridView.getContext(), data, R.layout.gridinner_food, from, to);
			// Sets Bitmap values straight into ImageViews; returning false for other views leaves
			// the shop name to SimpleAdapter's default text binding.
			ViewBinder viewBinder = new SimpleAdapter.ViewBinder()
			{
				@Override
				public boolean setViewValue(View view, Object data, String textRepresentation)
				{
					boolean handled = false;
					if( view instanceof ImageView )
					{
						Bitmap bmpTempImage = (Bitmap)data;
						((ImageView)view).setImageBitmap(bmpTempImage);
						handled = true;
					}
					return handled;
				}
			}; 

			adapter.setViewBinder(viewBinder);
			gridView.setAdapter(adapter);
			gridView.setOnItemClickListener(new OnItemClickListener()
			{
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id)
				{
					// Opens the shop page: the new view is added last and shown, then
					// FoodTraderViewTask fills it for the shop at the same index in table, and an
					// analytics event records the name.
					View foodTraderView = layoutInflater.inflate(R.layout.food_trader_view, null);					 
					flipper.addView(foodTraderView);
					flipper.setDisplayedChild(flipper.getChildCount() - 1);
					new FoodTraderViewTask(flipper, layoutInflater, dbDownload, foodTraderView, table.get(position).name).execute();

					MobclickAgent.onEvent(foodGridView.getContext(), "TraderClick", table.get(position).name);
				}
			});

			spinnerDis = (Spinner) foodGridView.findViewById(R.id.spinnerDis);
			spinnerEatOrNot = (Spinner)foodGridView.findViewById(R.id.spinnerEatOrNot);
			progress_bar2 = (ProgressBar)foodGridView.findViewById(R.id.progress_bar2);
			noTraderText = (TextView)foodGridView.findViewById(R.id.noTraderText);

			listAround = (ListView) foodGridView.findViewById(R.id.listAround);	

			// The two tabs are exclusive: each button swaps both backgrounds and shows its own
			// panel while hiding the other.
			btnRecommend.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View arg0)
				{
					btnRecommend.setBackgroundResource(R.drawable.this_week_tab1_on);
					btnAround.setBackgroundResource(R.drawable.nearby_tab2_off);

					linearLayoutRecommend.setVisibility(View.VISIBLE);
					linearLayoutAround.setVisibility(View.GONE);
				}
			});

			btnAround.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View arg0)
				{
					btnRecommend.setBackgroundResource(R.drawable.this_week_tab1_off);
					btnAround.setBackgroundResource(R.drawable.nearby_tab2_on);
					linearLayoutRecommend.setVisibility(View.GONE);
					linearLayoutAround.setVisibility(View.VISIBLE);
				}
			});
		}
	}

	@Override
	protected String doInBackground(Void... params)
	{
		// Any failure in the request or JSON parsing ends the loop and is logged, leaving the grid
		// with the shops already published; the method always returns null, so onPostExecute still
		// runs.
		try
		{

			String Url = "http://www.foodguide.example/app/GetFineFoodShop?requestType=fineFoodShopList";

			String json = Net.getRequest(Url);

			JSONObject jsonObj = new JSONObject(json);
			JSONObject jsonObjTemp = jsonObj.getJSONObject("map");
			allNum = jsonObjTemp.getInt("NOofFineFoodShop");
			//get have eat count in database
			Cursor cursor = dbDownload.query("have_eat", null, null, null, null, null, null);
			haveEatNum = cursor.getCount();
			cursor.close();

			JSONArray jsonArrays = jsonObjTemp.getJSONArray("fineFoodShopList");
			for( int i = 0; i < jsonArrays.length() ; ++i)
			{
				JSONObject jsonObjTemp1 = jsonArrays.getJSONObject(i);

				Table itemTable = new Table();
				itemTable.url = jsonObjTemp1.getString("shopUrl");
				itemTable.name = jsonObjTemp1.getString("shopName");
				table.add(itemTable);

				Map<String, Object> item = new HashMap<String, Object>();   

				// A failed image download is logged and the shop is still listed, just without an
				// "image" entry.
				try
				{
					Bitmap bitmap = Net.getImage(table.get(i).url ,"");
					item.put("image", bitmap); 
					System.gc();
				}
				catch(IOException e)
				{
					Log.e("exeception", e.getMessage() + "");
				}
				item.put("traderName", itemTable.name);
				itemList.add(item);

				// Publishes the index, not the map, so the UI thread copies itemList entry i into
				// data; with three shops the grid grows through progress values 0, 1 and 2.
				publishProgress("" + i);
			}

		}
		catch (Exception e)
		{
			Log.e("exception", e.getMessage() + "getRequest(URL_ALIVE_CITY) exception ");
		}

		return null;
	}

	@Override
	protected void onProgressUpdate(String... progress)
	{				
		// Hides the progress bar and sets the counts on every update; the values stay the same
		// after the first update.
		progress_bar1.setVisibility(View.GONE);
		linearLayoutNumInfo.setVisibility(View.VISIBLE);

		textAllNum.setText("" + allNum);
		textHaveEatNum.setText("" + haveEatNum);
		data.add(itemList.get(Integer.parseInt(progress[0])));
		adapter.notifyDataSetChanged();
	}

	@Override
	protected void onPostExecute(String result)
	{
		//distance spinner
		disList = new ArrayList<String>();
		disList.add("<500米");
		disList.add("<1000米");
		disList.add("<2000米");
		disList.add("<3000米");
		disList.add("不限");
		disAdapter = new ArrayAdapter<String>(foodGridView.getContext(), android.R.layout.simple_spinner_item, disList);
		disAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		spinnerDis.setAdapter(disAdapter);            

		spinnerDis.setOnItemSelectedListener(new OnItemSelectedListener()
		{
			@Override
			public void onNothingSelected(AdapterView<?> arg0){}
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
			{
				Log.e("1", "enter into dis spinner");
				++twoSpinnerFirstInit;
				// The first callback from either spinner is skipped; from the second on, every
				// selection rereads both filters and starts a fresh nearby search.
				if( twoSpinnerFirstInit >= 2 )
				{
					getTwoSpinnerSelect();
					Log.e("1", "call ListViewTask from dis");
					new ListForLoadingTask().execute();
				}
			}
		});

		// Starts with the last entry, "不限", selected, so the first search has no distance limit.
		spinnerDis.setSelection(disList.size()-1);

		//eat or not spinner
		eatOrNotList = new ArrayList<String>();
		eatOrNotList.add("已吃");
		eatOrNotList.add("未吃");
		eatOrNotList.add("全部");
		eatOrNotAdapter = new ArrayAdapter<String>(foodGridView.getContext(), android.R.layout.simple_spinner_item, eatOrNotList);

		eatOrNotAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);          
		spinnerEatOrNot.setAdapter(eatOrNotAdapter); 
		// Defaults to "全部", matching the initial value of strWhetherEat.
		spinnerEatOrNot.setSelection(eatOrNotList.size()-1);
		spinnerEatOrNot.setOnItemSelectedListener(new OnItemSelectedListener()
		{
			@Override
			public void onNothingSelected(AdapterView<?> arg0){}
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
			{
				Log.e("1", "enter into eat or not spinner");
				++twoSpinnerFirstInit;
				if( twoSpinnerFirstInit >= 2 )
				{
					getTwoSpinnerSelect();		
					Log.e("1", "call ListViewTask from eat or not");
					new ListForLoadingTask().execute();
				}
			}
		});
	}	

	/**
	 * Loads nearby shops for the current filters and also serves as the list's scroll listener, so
	 * paging state lives with the task that loaded the rows.
	 */
	public class ListForLoadingTask extends AsyncTask<Void, String, String> implements OnScrollListener
	{
		/**
		 * Kept shops in the same order as their rows in aroundList, so a list position indexes it
		 * on click.
		 */
		ArrayList<TraderAround> traderAroundList = new ArrayList<TraderAround>();
		/**
		 * Eaten flag per kept shop, parallel to traderAroundList.
		 */
		ArrayList<Boolean> eatOrNotList = new ArrayList<Boolean>();
		// this task's rows, handed to dataAround on the UI thread
		ArrayList<WeakHashMap<String, Object>> aroundList = new ArrayList<WeakHashMap<String, Object>>();
		@Override
		protected void onPreExecute()
		{
			// A new adapter each run resets count to 10. The previous task is cancelled and the
			// lists are cleared, so a reload never mixes results from the old filter.
			MyApplication myApp = (MyApplication) foodGridView.getContext().getApplicationContext();
			if (myApp.listForLoadingTask != null)
				myApp.listForLoadingTask.cancel(true);
			myApp.listForLoadingTask = this;
			adapterAround = new ListViewAdapter();
			traderAroundList.clear();
			eatOrNotList.clear();
			dataAround.clear();

			LayoutParams layoutParams1 = new LayoutParams(
					LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT);
			LayoutParams layoutParams2 = new LayoutParams(
					LayoutParams.FILL_PARENT,
					LayoutParams.FILL_PARENT);
			LinearLayout layout = new LinearLayout(foodGridView.getContext()); 
			layout.setOrientation(LinearLayout.HORIZONTAL);
			// Footer shown under the list while more rows may come; it is removed once count
			// reaches dataAround.size().
			View loadingStatus = layoutInflater.inflate(R.layout.loading_status, null);

			TextView listLoadingTV = (TextView) loadingStatus.findViewById(R.id.listLoading);
			listLoadingTV.setText("加载中...");
			layout.addView(loadingStatus);        
			layout.setGravity(Gravity.CENTER);

			loadingLayout = new LinearLayout(foodGridView.getContext());
			loadingLayout.addView(layout);
			loadingLayout.setGravity(Gravity.CENTER);
			listAround = (ListView) foodGridView.findViewById(R.id.listAround);			
			listAround.addFooterView(loadingLayout);

			listAround.setOnItemClickListener(new OnItemClickListener()
			{
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id)
				{
					View foodTraderView = layoutInflater.inflate(R.layout.food_trader_view, null);
					flipper.addView(foodTraderView);
					flipper.setDisplayedChild(flipper.getChildCount() - 1);
					new FoodTraderViewTask(flipper, layoutInflater, dbDownload, foodTraderView, traderAroundList.get(position).shopName)
					.execute();

					((MyApplication)foodGridView.getContext().getApplicationContext()).position = position;
					MobclickAgent.onEvent(foodGridView.getContext(), "TraderClick", traderAroundList.get(position).shopName);
				}
			});
			listAround.setDivider(null);
			listAround.setAdapter(adapterAround);
			listAround.setOnScrollListener(this);
			listAround.setVisibility(View.VISIBLE);				
			// Hides the empty-result text and progress bar from a previous search; onPostExecute
			// shows the text again if nothing is found.
			noTraderText.setVisibility(View.GONE);
			progress_bar2.setVisibility(View.GONE);

		}

		@Override
		protected String doInBackground(Void... params)
		{
			// Only the first page, at most ten shops, has images fetched up front; later pages are
			// fetched from onScroll.
			getAroundList();
			saveShopImages(aroundList, 0, Math.min(aroundList.size(), 10));
			// Rows reach dataAround through a single progress update, so the shared list is
			// changed only on the UI thread.
			publishProgress("1");
			return null;
		}

		@Override
		protected void onProgressUpdate(String... progress)
		{
			// A cancelled task, replaced by a newer search, never writes its rows into dataAround.
			if( progress[0].equals("1") && !isCancelled())
			{
				dataAround.addAll(aroundList);
				adapterAround.notifyDataSetChanged();
			}
		}

		@Override
		protected void onPostExecute(String result)
		{
			// When every loaded row already fits in the first page, the footer goes at once; for
			// example 7 rows make getCount set count to 7.
			if(adapterAround.count == dataAround.size())
			{
				listAround.removeFooterView(loadingLayout);				
			}

			// Chooses the empty message by the eaten filter still shown in the spinner.
			if( dataAround.size() <= 0 )
			{
				if( spinnerEatOrNot.getSelectedItem().toString().equals("全部"))
					noTraderText.setText("此范围内无美食商家");
				else if( spinnerEatOrNot.getSelectedItem().toString().equals("已吃"))
					noTraderText.setText("此范围内无已吃美食商家");
				else if( spinnerEatOrNot.getSelectedItem().toString().equals("未吃"))
					noTraderText.setText("此范围内无未吃美食商家");

				noTraderText.setVisibility(View.VISIBLE);
			}
		}

		/**
		 * Saves the shop images of rows first to end - 1, so getView reads them from the SD card.
		 */
		void saveShopImages(ArrayList<WeakHashMap<String, Object>> rows, int first, int end)
		{
			for (int i = first; i < end; i++)
			{
				try {
					Net.getImage((String) rows.get(i).get("shopUrl"), "");
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		/**
		 * Returns true when have_eat holds a row with this exact traderName; the query asks for at
		 * most one row because only presence matters.
		 */
		public boolean judgeEatOrNot(String traderName)
		{
			String[] columns = new String[]{"traderName"};
			String[] bind = new String[]{traderName};
			Cursor cursor = dbDownload.query("have_eat", columns, 
					"traderName=?", bind, null, null, null, "1");
			boolean bEatOrNot = false;
			if(cursor.getCount() <=0 )
			{
				cursor.close();
				bEatOrNot = false;
			}
			else
			{
				cursor.close();
				bEatOrNot = true;
			}
			return bEatOrNot;
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount)
		{
			// Reacts only when the last item, which may be the footer, is visible.
			if ((firstVisibleItem+visibleItemCount==totalItemCount))
			{
				// Starts a preload only when rows remain hidden and no earlier preload thread is
				// still running, so fast scrolling does not start several at once.
				if (adapterAround.count < dataAround.size() && 
						(mThread == null || !mThread.isAlive()))
				{
					mThread = new Thread()
					{
						@Override
						public void run()
						{
							// preload the images of the next page; the handler then grows the list
							int firstPosition = adapterAround.count;
							// The next page's end is clamped to the list size: with count 20 and
							// 25 rows, images 20 to 24 are fetched.
							int tmp = 0;
							if (adapterAround.count < dataAround.size())
							{
								tmp = adapterAround.count + 10;
								if (tmp > dataAround.size())
									tmp = dataAround.size();
							}
							int lastPosition = tmp - 1;

							saveShopImages(dataAround, firstPosition, lastPosition + 1);
							Message message = new Message();
							message.what = 1;
							// The page size is raised on the handler's thread, because adapter
							// state and the list view must be changed there.
							handler.sendMessage(message);
						}
					};
					mThread.start();
				}
			}    
		}

		@Override
		public void onScrollStateChanged(AbsListView arg0, int arg1)
		{
		}

		private Thread mThread;
		/**
		 * Created with no Looper argument, so it runs messages on the thread that constructs the
		 * task; tasks here are built in spinner callbacks on the UI thread.
		 */
		private Handler handler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				switch (msg.what)
				{
				case 1:
					if (adapterAround.count < dataAround.size())
					{
						// Shows ten more rows, capped at the list size; for example count 20 with
						// 25 rows becomes 25, which also removes the footer.
						adapterAround.count += 10;
						if (adapterAround.count > dataAround.size())
							adapterAround.count = dataAround.size();

						if(adapterAround.count == dataAround.size())
							listAround.removeFooterView(loadingLayout);
						adapterAround.notifyDataSetChanged();

					}
				}
			}
		};

		public class ListViewAdapter extends BaseAdapter
		{
			/**
			 * Rows currently exposed to the list; starts at one page of ten and grows by ten
			 * through the handler.
			 */
			int count = 10;
			public int getCount()
			{
				// Lists shorter than a page shrink count to their size, so with 4 rows getCount
				// returns 4 rather than 10.
				if(dataAround.size() < 10)
					count = dataAround.size();

				return count;
			}

			public Object getItem(int pos)
			{
				// Returns the position itself; row data is read from dataAround, not through
				// getItem.
				return pos;
			}

			public long getItemId(int pos)
			{
				return pos;
			}

			@SuppressWarnings("unused")
			@Override
			public View getView(int pos, View v, ViewGroup p)
			{
				// Builds a row from dataAround entry pos; if Net.getImage fails, the image view
				// stays empty while the text fields are still set.
				View view = layoutInflater.inflate(R.layout.listarounditem, null);
				ImageView shopImageIV = (ImageView) view.findViewById(R.id.shopImage);
				try 
				{
					Bitmap bitmap = Net.getImage((String) dataAround.get(pos).get("shopUrl"), "");
					shopImageIV.setImageBitmap(bitmap);
				} catch (IOException e) {
					e.printStackTrace();
				}

				TextView shopNameTV = (TextView) view.findViewById(R.id.shopName);
				shopNameTV.setText(dataAround.get(pos).get("shopName").toString());

				TextView shopSpecialTV = (TextView) view.findViewById(R.id.shopSpecial);								
				shopSpecialTV.setText(dataAround.get(pos).get("shopSpecial").toString());

				TextView shopAddressTV = (TextView) view.findViewById(R.id.shopAddress);							
				shopAddressTV.setText(dataAround.get(pos).get("shopAddress").toString());

				TextView distanceTV = (TextView) view.findViewById(R.id.distance);
				distanceTV.setText(dataAround.get(pos).get("distance").toString());

				ImageView eatOrNotImageIV = (ImageView)view.findViewById(R.id.eatOrNotImage);

				// eatOrNotFlag is the string "1" or "0" set in getAroundList, choosing which
				// shared tag bitmap to show.
				if(dataAround.get(pos).get("eatOrNotFlag").equals("1"))
				{
					eatOrNotImageIV.setImageBitmap(bitmapEat);
				}
				else
				{
					eatOrNotImageIV.setImageBitmap(bitmapNotEat);
				}

				return view;
			}
		}

		protected void getAroundList()
		{	
			// Blocks this background thread, polling every 400 ms, until MyApplication.location is
			// set or the task is cancelled.
			while(((MyApplication)foodGridView.getContext().getApplicationContext()).location == null)
			{
				// An interrupt, which cancel(true) delivers to this thread, ends the wait and
				// leaves aroundList empty.
				try
				{
					Log.e("location", "golabe location is null");
					Thread.sleep(400);
				}
				catch (InterruptedException e)
				{
					Log.e("exc", "sleep exception");
					return;
				}
			}
			try
			{
				Location location = ((MyApplication)foodGridView.getContext().getApplicationContext()).location;
				// The radius goes to the server as meter; eaten filtering happens locally below.
				String Url = "http://www.foodguide.example/app/GetFineFoodShop?requestType=fineFoodShopListbyDistance&longitude=" + 
						location.getLongitude() + "&latitude=" + location.getLatitude() + "&distance=" + meter;
				String json = Net.getRequest(Url);
				Log.e("json", "json is: " + json);


				JSONObject jsonObj = new JSONObject(json);
				JSONObject jsonObjTemp = jsonObj.getJSONObject("map");
				JSONArray jsonArrays = jsonObjTemp.getJSONArray("fineFoodShopList");

				for( int i = 0; i < jsonArrays.length() ; ++i)
				{
					JSONObject jsonObjTemp1 = jsonArrays.getJSONObject(i);
					TraderAround traderAround = new TraderAround();
					traderAround.shopName = jsonObjTemp1.getString("shopName");
					traderAround.shopUrl = jsonObjTemp1.getString("shopUrl");
					traderAround.shopSpecial = jsonObjTemp1.getString("summary");
					traderAround.shortAddress = jsonObjTemp1.getString("shortAddress");
					traderAround.distance = jsonObjTemp1.getDouble("distance");
					// Each shop costs one database lookup. The filter keeps all shops for "全部",
					// only eaten ones for "已吃" and only uneaten ones for "未吃".
					boolean bEatOrNot = judgeEatOrNot(traderAround.shopName);
					if(strWhetherEat.equals("全部") || 
							(strWhetherEat.equals("已吃") && bEatOrNot) ||
							(strWhetherEat.equals("未吃") && !bEatOrNot))
					{
						traderAroundList.add(traderAround);
						eatOrNotList.add(bEatOrNot);

						// These keys must match the ones read in getView and saveShopImages.
						WeakHashMap<String, Object> item = new WeakHashMap<String, Object>();
						item.put("shopUrl", traderAround.shopUrl);
						item.put("shopName", traderAround.shopName);
						item.put("shopSpecial", traderAround.shopSpecial);
						item.put("shopAddress", traderAround.shortAddress);
						// Distances under 1000 are shown as whole meters, so 850.7 gives "850米".
						// Larger ones are shown in kilometers with two decimals, so 1234.5 gives
						// "1.23千米".
						if((int)traderAround.distance < 1000)
						{							
							item.put("distance", (int)traderAround.distance + "米");
						}
						else
						{
							DecimalFormat   df   =   new   DecimalFormat("###.00");
							item.put("distance", df.format(traderAround.distance / 1000.0) + "千米");
						}
						if(bEatOrNot)
							item.put("eatOrNotFlag", "1");
						else
							item.put("eatOrNotFlag", "0");
						aroundList.add(item);
					}
				}
			}
			catch (Exception e)
			{
				// A failed request or parse is only logged, and the shops added before the error
				// are kept.
				Log.e("error", "error");
				Log.e("exception", " " + e.getMessage() + "getRequest(URL_ALIVE_CITY) exception ");
			}

		}

	}


}
