/*
 * Hosts the app's four tab pages (home, download, integral, more) in one ViewFlipper at fixed
 * indexes 0 to 3, and pushes deeper pages after index 3. onCreate registers for location updates,
 * creates the SD-card folders and the SQLite database, and checks the network. It then starts
 * background tasks for the home and more pages, for expired-coupon cleanup and for the user id and
 * usage report, and runs the update check. Tab clicks and the back key add and remove flipper
 * children, and lastMainChildIndex remembers which tab to return to. dbDownload, dir, the "njyhq"
 * preferences and the MyApplication fields are shared by all of these paths.
 */
package com.quavitro;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.quavitro.net.Net;
import com.quavitro.params.Params;
import com.quavitro.util.FileUtil;
import com.mobclick.android.MobclickAgent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public class MainActivity extends Activity implements View.OnClickListener,
		LocationListener {

	/**
	 * Static, so every instance shares these buttons, and each onCreate reassigns them to its own
	 * layout.
	 */
	private static ImageButton btn_home, btn_download, btn_integral, btn_more;
	private ViewFlipper flipper;
	private LayoutInflater layoutInflater;
	private View homeView, downloadView, integralView, moreView;
	/**
	 * Index 0 to 3 of the tab page that was showing before deeper pages were pushed; the back key
	 * returns to it.
	 */
	private int lastMainChildIndex = 0;

	/**
	 * Set once in onCreate from Net.checkNetwork. When it is false, every tab click shows a dialog
	 * and falls back to the saved-coupon page.
	 */
	Boolean netWorkFlag;

	RelativeLayout splash;
	TextView splashInfo;

	/**
	 * Kept so onActivityResult can mark the integral button as pressed once a nickname has been
	 * entered.
	 */
	View viewTemp;// 保存最后点击的按钮，在onActivityResult中判断是否需要显示积分页！

	/**
	 * Filled only when external storage is mounted; createDownloadTable, UpdateTask and
	 * CheckExpiredTask all build paths from it.
	 */
	String[] dir = new String[4];// 需要用到的各个目录地址

	/**
	 * [0] /yhnj/db_download/ [1] /yhnj/image/trader/ [2] /yhnj/image/coupon/
	 * [3] /yhnj/updateApk/
	 * */
	SQLiteDatabase dbDownload = null;

	/**
	 * Assigned only after both the SD-card check and the network check pass; the tab handlers read
	 * NICKNAME from it.
	 */
	SharedPreferences sp = null;

	ProgressDialog progressDlg = null;
	/**
	 * UpdateTask reuses this dialog as the horizontal download progress bar.
	 */
	ProgressDialog progressDialogLoc = null;// 加载模式的对话框
	ProgressDialog progressDialogData = null;// 不加载模式，用于下载数据

	/**
	 * Kept as a field so onDestroy can unregister the listener added in onCreate.
	 */
	LocationManager locationManager = null;

	/* 建立下载文件表以及收藏表，使用前先检查文件夹和sd卡是否都存在 */
	public void createDownloadTable() {
		// Each column list is appended straight after its table name to form a CREATE TABLE
		// statement. IF NOT EXISTS makes the calls harmless on every launch, so existing rows
		// survive. Must run after dir[0] is set, which is why onCreate calls it only in the
		// SD-card branch.
		String TABLE_NAME_COUPON_DOWNLOAD = "coupon_download";
		String TABLE_NAME_FAVORITE = "favorite";
		String TABLE_NAME_SHOW = "show";
		String TABLE_NAME_EAT = "have_eat";
		String TABLE_NAME_COUPON_DOWNLOAD_COL = "(traderName TEXT,couponName Text,couponUrl TEXT,compressCouponUrl TEXT,originalPrice DOUBLE,presentPrice DOUBLE,expiredDate TEXT,couponSummary TEXT,couponDownloadId TEXT)";
		String TABLE_NAME_FAVORITE_COL = "(traderName TEXT,couponName Text,expiredDate TEXT)";
		String TABLE_NAME_SHOW_COL = "(traderName TEXT,couponName Text,expiredDate TEXT)";
		String TABLE_NAME_EAT_COL = " (traderName TEXT)";

		// db path on the sd card: dir[0] + download_db; this read-write connection serves every
		// page for the activity's whole life
		dbDownload = SQLiteDatabase.openDatabase(dir[0] + "download_db", null,
				SQLiteDatabase.CREATE_IF_NECESSARY);

		// create coupon_download table
		String sql = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME_COUPON_DOWNLOAD
				+ TABLE_NAME_COUPON_DOWNLOAD_COL;
		// coupon_download holds saved coupons; expiredDate is TEXT and is later compared as a
		// string.
		dbDownload.execSQL(sql);
		Log.e("create table", "create table " + TABLE_NAME_COUPON_DOWNLOAD
				+ " success..............");

		// create favorite file table
		sql = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME_FAVORITE
				+ TABLE_NAME_FAVORITE_COL;
		dbDownload.execSQL(sql);

		// create show table
		sql = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME_SHOW
				+ TABLE_NAME_SHOW_COL;
		// favorite and show share the same three columns, and CheckExpiredTask prunes both by
		// expiredDate.
		dbDownload.execSQL(sql);

		// create eat table
		sql = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME_EAT + TABLE_NAME_EAT_COL;
		// have_eat keeps only a trader name; the back key shows its row count as the eaten
		// counter.
		dbDownload.execSQL(sql);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Paired with the onPause call below so the analytics session covers only the time the
		// activity is in the foreground.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// One call unregisters both providers, because both were registered with this same
		// listener.
		locationManager.removeUpdates(this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A window feature has to be requested before setContentView, so this call must stay above
		// it.
		this.requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.main);

		MobclickAgent.setDefaultReportPolicy(this, 0);
		MobclickAgent.onError(this);

		// Gives Net a static Context to use outside this class.
		Net.contextStatic = this;

		// 初始化位置服务
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// Minimum time 0 and distance 0 ask for every fix. Both providers feed onLocationChanged,
		// so whichever reports last sets MyApplication.location.
		locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
				0, 0, this);
		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0,
				0, this);
		//requestLocation时获取location
		Location locationLastKnown = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		// Seeds the shared location from the network provider only, so pages have a position
		// before the first live fix arrives.
		if (locationLastKnown != null) {
			Log.e("locationLastKnown", "locationLastKnown not null");
			((MyApplication) getApplicationContext()).location = locationLastKnown;
		}
		/* 为了在homeview中显示版本号，显示到Title部分 */
		PackageInfo pinfo = null;
		try {
			// The version name read here is shown in the title bar after the app name.
			pinfo = getPackageManager().getPackageInfo("com.quavitro", PackageManager.GET_CONFIGURATIONS);
		} catch (PackageManager.NameNotFoundException e1) {
			Log.e("getPackageInfo", "getPackageInfo exception");
		}
		setTitle(getResources().getString(R.string.app_name) + "V"
				+ pinfo.versionName);

		splash = (RelativeLayout) findViewById(R.id.splashscreen);
		splashInfo = (TextView) findViewById(R.id.splashinfo);
		splashInfo.setText("初始化...");

		btn_home = (ImageButton) findViewById(R.id.btn_home);
		btn_download = (ImageButton) findViewById(R.id.btn_download);
		btn_integral = (ImageButton) findViewById(R.id.btn_integral);
		btn_more = (ImageButton) findViewById(R.id.btn_more);

		btn_home.setOnClickListener(this);
		btn_download.setOnClickListener(this);
		btn_integral.setOnClickListener(this);
		btn_more.setOnClickListener(this);

		flipper = (ViewFlipper) findViewById(R.id.flipper);
		layoutInflater = getLayoutInflater();
		homeView = layoutInflater.inflate(R.layout.homeview, null);
		downloadView = layoutInflater.inflate(R.layout.downloadview, null);
		integralView = layoutInflater.inflate(R.layout.integralview, null);
		moreView = layoutInflater.inflate(R.layout.moreview, null);

		// The rest of the class depends on these fixed indexes: onClick trims views from index 4
		// on, and the back key treats 4 or fewer children as tab level.
		flipper.addView(homeView, 0);
		flipper.addView(downloadView, 1);
		flipper.addView(integralView, 2);
		flipper.addView(moreView, 3);

		flipper.setDisplayedChild(0);

		boolean sdCardExist = Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
		if (sdCardExist) { // if has sd card, create app folders
			String sdDir = Environment.getExternalStorageDirectory().toString();

			dir[0] = sdDir + "/yhnj/db_download/";
			dir[1] = sdDir + "/yhnj/image/trader/";
			dir[2] = sdDir + "/yhnj/image/coupon/";
			dir[3] = sdDir + "/yhnj/updateApk/";

			// A failed makeDir is only logged; createDownloadTable still runs afterwards.
			for (int i = 0; i < dir.length; i++) {
				if (FileUtil.makeDir(dir[i]))
					Log.e("dir", "make " + dir[i] + " success");
				else
					Log.e("dir", "make " + dir[i] + " fail");
			}

			createDownloadTable();
		} else {
			// Without an SD card nothing else gets initialised: the method returns here, and OK
			// closes the activity.
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("提示信息");
			builder.setMessage("无SD卡! 无法使用。\n请插入SD卡后重试");

			builder.setPositiveButton("确定",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							MainActivity.this.finish();
						}
					});
			builder.create().show();

			return;
		}

		netWorkFlag = Net.checkNetwork(this);
		if (netWorkFlag == false) {
			// No network: the splash is hidden and OK leads to the saved-coupon page, which reads
			// only the local database.
			splash.setVisibility(View.GONE);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("提示信息");
			builder.setMessage("无网络连接! 只能使用收藏功能\n收藏新优惠券请开启网络");
			builder.setPositiveButton("确定",
					new DialogInterface.OnClickListener() { // 确定，不继续杀程序，偏转到收藏
						public void onClick(DialogInterface dialog, int which) {
							DoNoNetwork();
						}
					});
			builder.create().show();
			return;
		}

		// 开始准备显示主界面，必备条件是：有sd卡并且有网络
		btn_home.setBackgroundResource(R.drawable.btn_home_pressed);
		// Home is shown as pressed and disabled until UpdateButton re-enables all tabs on the
		// first tab click.
		btn_home.setEnabled(false);

		sp = getSharedPreferences("njyhq", MODE_PRIVATE);

		// 显示地点列表等
		new HomeViewTask(splash, splashInfo).execute(new Params(flipper,
				layoutInflater, null, dbDownload, homeView));

		new MoreViewTask(flipper, layoutInflater).execute(moreView);

		// 检查优惠券是否已经过期，如果过期就删除对应的表项和图片
		new CheckExpiredTask().execute();

		progressDialogLoc = new ProgressDialog(this);

		checkUpdate();

		// Reads the stored ID and NICKNAME; see the task below for which request it sends.
		new GetId_SendUserInfoTask().execute();
	}

	/**
	 * The offline fallback marks the download tab as pressed and disabled, loads saved coupons
	 * from dbDownload, and shows index 1. It sets lastMainChildIndex to 1 so the back key returns
	 * there.
	 */
	public void DoNoNetwork() {
		btn_download.setEnabled(false);
		lastMainChildIndex = 1;
		btn_download.setBackgroundResource(R.drawable.btn_download_pressed);
		new DownloadViewTask(flipper, layoutInflater, downloadView)
				.execute(new Params(flipper, layoutInflater, null, dbDownload,
						downloadView));
		flipper.setDisplayedChild(1);// 直接去收藏页
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// A repeat count of 0 ignores auto-repeat from a held key. The branch depends on the child
		// count: 4 or fewer means tab level and asks to exit; 5 means one deeper page, which is
		// removed before returning to the last tab; more than 5 pops only the top page. Example:
		// with 6 children, index 5 is removed and index 4 is shown.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			Log.e("click", "go back");
			Log.e("click", "" + flipper.getChildCount());
			if (flipper.getChildCount() <= 4) {
				showExitDlg();
			}

			else if (flipper.getChildCount() == 5) {
				flipper.removeViewAt(flipper.getChildCount() - 1);// 删除
				Log.e("test", "test !!!!!!!!!!!!!!");
				if (lastMainChildIndex == 1)// 如果当前是downloadview
				{
					// If the tab was the download page, it is rebuilt and reloaded so that changes
					// made on the closed detail page show up.
					flipper.removeViewAt(1);// 加载前，先删除下载页
					flipper.addView(downloadView, 1);// 重新加上下载页
					new DownloadViewTask(flipper, layoutInflater, downloadView)
							.execute(new Params(flipper, layoutInflater, null,
									dbDownload, downloadView));
					flipper.setDisplayedChild(1);// 直接去收藏页
					lastMainChildIndex = 1;
				}
				flipper.setDisplayedChild(lastMainChildIndex);
			}

			else {
				flipper.removeViewAt(flipper.getChildCount() - 1);
				flipper.setDisplayedChild(flipper.getChildCount() - 1);
				// The lookup returns a view only when the page now on top contains textHaveEatNum;
				// in that case its text becomes the have_eat row count.
				TextView textHaveEatNum = (TextView) flipper.getChildAt(
						flipper.getChildCount() - 1).findViewById(
						R.id.textHaveEatNum);
				if (textHaveEatNum != null) {
					Cursor cursorEat = dbDownload.query("have_eat", null, null,
							null, null, null, null);
					textHaveEatNum.setText("" + cursorEat.getCount());
					cursorEat.close();
				}

				// set eat or show mark in foodgridview in hometask by pos and
				// eat flag.
				MyApplication myApp = ((MyApplication) homeView.getContext()
						.getApplicationContext());
				// A position of -1 means no grid item is pending. Otherwise eatFlag is written
				// into that row of dataAround as "1" or "0", and the adapter redraws the grid.
				if (myApp.foodGridViewTask != null
						&& myApp.position != -1) {
					if (myApp.eatFlag == true)
						myApp.foodGridViewTask.dataAround.get(
								myApp.position).put("eatOrNotFlag", "1");
					else
						myApp.foodGridViewTask.dataAround.get(
								myApp.position).put("eatOrNotFlag", "0");
					myApp.foodGridViewTask.adapterAround
							.notifyDataSetChanged();
				}
			}
			System.gc();
		}
		return false;
	}

	/**
	 * Resets all four tabs to default and enabled, then gives only v its pressed image. v stays
	 * enabled, so tapping the current tab again reloads it.
	 */
	public void UpdateButton(View v) {
		btn_home.setEnabled(true);
		btn_home.setBackgroundResource(R.drawable.btn_home_default);
		btn_download.setEnabled(true);
		btn_download.setBackgroundResource(R.drawable.btn_download_default);
		btn_integral.setEnabled(true);
		btn_integral.setBackgroundResource(R.drawable.btn_integral_default);
		btn_more.setEnabled(true);
		btn_more.setBackgroundResource(R.drawable.btn_more_default);
		switch (v.getId()) {
		case R.id.btn_home:
			v.setBackgroundResource(R.drawable.btn_home_pressed);
			break;
		case R.id.btn_download:
			v.setBackgroundResource(R.drawable.btn_download_pressed);
			break;
		case R.id.btn_integral:
			v.setBackgroundResource(R.drawable.btn_integral_pressed);
			break;
		case R.id.btn_more:
			v.setBackgroundResource(R.drawable.btn_more_pressed);
			break;
		default:
			break;

		}
	}

	@Override
	public void onClick(View v) {
		// Offline, every tab click ends here and sends the user to the saved-coupon page.
		if (netWorkFlag == false) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("提示信息");
			builder.setMessage("无网络连接! 无法使用此功能");
			builder.setPositiveButton("确定",
					new DialogInterface.OnClickListener() { // 确定，不继续杀程序，偏转到收藏
						public void onClick(DialogInterface dialog, int which) {
							DoNoNetwork();
						}
					});
			builder.create().show();
			return;
		}

		int count = flipper.getChildCount();
		Log.e("test 0", count + "");
		// Drops every pushed page before the tab switch; with exactly 4 children the count removed
		// is 0.
		flipper.removeViews(4, count - 4);
		Log.e("test 1", flipper.getChildCount() + "");
		switch (v.getId()) {
		case R.id.btn_home:
			UpdateButton(v);
			flipper.setDisplayedChild(0);
			lastMainChildIndex = 0;
			break;

		case R.id.btn_download:
			UpdateButton(v);
			new DownloadViewTask(flipper, layoutInflater, downloadView)
					.execute(new Params(flipper, layoutInflater, null,
							dbDownload, downloadView));
			flipper.setDisplayedChild(1);
			lastMainChildIndex = 1;
			break;

		case R.id.btn_integral:
			// With no nickname stored, EnterNickNameActivity opens with request code 10, and the
			// button state stays unchanged until its result arrives.
			if (sp.getString("NICKNAME", "").equals("")) {
				viewTemp = v;
				Intent intent = new Intent();
				intent.setClass(this, EnterNickNameActivity.class);
				startActivityForResult(intent, 10);
			} else {
				UpdateButton(v);
				// The integral page is removed and inflated again at index 2, so the task fills a
				// fresh layout. The field is updated too, so onActivityResult later uses the new
				// view.
				flipper.removeViewAt(2);// 先移走
				// 再重新加载
				integralView = layoutInflater.inflate(R.layout.integralview,
						null);
				flipper.addView(integralView, 2);
				flipper.setDisplayedChild(2);
				lastMainChildIndex = 2;
				new IntegralViewTask(flipper, layoutInflater, integralView)
						.execute(integralView);
			}
			break;

		case R.id.btn_more:
			UpdateButton(v);
			flipper.setDisplayedChild(3);
			lastMainChildIndex = 3;
			break;
		default:
			break;
		}
		Log.e("test 2", flipper.getChildCount() + "");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		// Only RESULT_OK stores the "nickname" extra and opens the integral page; any other result
		// leaves the current page as it is.
		case 10:// 从积分按钮中进来的，不然就必须点击积分其他按钮，一点按钮就应该进入昵称输入页面！
			if (resultCode == RESULT_OK) {
				// Uses the button saved in viewTemp because this callback has no clicked view of
				// its own.
				UpdateButton(viewTemp);
				sp.edit()
						.putString("NICKNAME", data.getStringExtra("nickname"))
						.commit();
				new IntegralViewTask(flipper, layoutInflater, integralView)
						.execute(integralView);
				flipper.setDisplayedChild(2);
				lastMainChildIndex = 2;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Confirming kills the app's own process instead of finishing the activity, so every page and
	 * task stops at once.
	 */
	public void showExitDlg() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("确定要退出吗?");
		builder.setTitle("提示信息");
		builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				int nPid = android.os.Process.myPid();
				android.os.Process.killProcess(nPid);
				dialog.dismiss();
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();

			}
		});
		builder.create().show();
	}

	/**
	 * Set by checkUpdate from the server reply and handed to UpdateTask when the user accepts the
	 * update.
	 */
	String updateURL = null;

	/**
	 * Reads map.clientVersion and map.downloadUrl from the JSON reply. Any failure leaves
	 * versionCode at 0, so no dialog appears for an installed version code of 1 or more. Example:
	 * server 5 and installed 4 give a dialog that cannot be cancelled, and OK starts UpdateTask.
	 */
	public void checkUpdate() {
		int versionCode = 0;
		// Exec Check Service
		try {
			String CHECK_UPDATE_URL = "http://www.service.example/njyhq/GetClientVersionServlet?city=nj&client=Androidfrom1.2";
			String json = Net.getRequest(CHECK_UPDATE_URL);
			JSONObject jsonObjTemp = new JSONObject(json);
			JSONObject jsonObj = jsonObjTemp.getJSONObject("map");
			versionCode = jsonObj.getInt("clientVersion");
			updateURL = jsonObj.getString("downloadUrl");
		} catch (Exception e1) {
			Log.d("67", "JSON Exception In Check Update");
		}

		String pName = "com.quavitro";
		PackageInfo pinfo = null;
		try {

			pinfo = getPackageManager().getPackageInfo(pName, PackageManager.GET_CONFIGURATIONS);
		} catch (PackageManager.NameNotFoundException e1) {
			Log.d("78", "Get Package Info Exception");
		}

		if (versionCode > pinfo.versionCode) {
			AlertDialog.Builder b = new AlertDialog.Builder(this).setTitle(
					"有可用更新").setMessage("快升级到最新版本吧 ^^");
			b.setCancelable(false);
			b.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					Intent mIntent = new Intent(MainActivity.this,
							MainActivity.class);
					@SuppressWarnings("unused")
					PendingIntent mContentIntent = PendingIntent.getActivity(
							MainActivity.this, 0, mIntent, 0);

					UpdateTask updateTask = new UpdateTask();
					updateTask.execute(updateURL);
				}
			});
			b.create().show();
		}
	}

	/**
	 * Downloads the package into dir[3], reports percent progress, then hands the file to the
	 * installer. length and total count bytes.
	 */
	class UpdateTask extends AsyncTask<String, String, String> {
		private String updateURL = null;
		private String filePath;
		Boolean updateFlag = false;
		int length = 0;
		int total = 0;

		@Override
		protected void onPreExecute() {
			progressDialogLoc.setTitle("请您稍等");
			progressDialogLoc.setMessage("正在下载更新，约需1-2分钟...");
			progressDialogLoc.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialogLoc.show();
		}

		@Override
		protected String doInBackground(String... params) {
			updateURL = params[0];
			URL downUrl = null;
			if (updateURL != null) {
				try {
					downUrl = new URL(updateURL);
				} catch (MalformedURLException e1) {
					Log.d("121", "URL is Invalid :" + updateURL);
				}
				// The file name is the last path segment of the URL; for example, ".../a/b.apk"
				// gives "b.apk".
				String fileName = updateURL.substring(
						updateURL.lastIndexOf("/") + 1, updateURL.length());
				try {
					URLConnection conn = downUrl.openConnection();
					conn.setDoInput(true);
					conn.connect();
					length = conn.getContentLength();
					// The "length" marker makes onProgressUpdate set the bar's maximum to 100
					// before any chunk is counted.
					this.publishProgress("length");
					InputStream is = conn.getInputStream();
					File file = new File(dir[3], fileName);
					FileOutputStream fos = new FileOutputStream(file);
					byte[] buffer = new byte[1024];
					Integer byteread = 0;
					while ((byteread = is.read(buffer)) != -1) {
						fos.write(buffer, 0, byteread);
						// Each chunk's byte count is published as a string and summed in
						// onProgressUpdate.
						this.publishProgress(byteread.toString()); // 实时更新进度
					}
					is.close();
					fos.close();
					// filePath is set only after the whole copy succeeds; any exception leaves it
					// null, and onPostExecute then shows the failure toast.
					filePath = file.getAbsolutePath();
				} catch (FileNotFoundException e) {
					Log.d("99", "File is not found!");
				} catch (IOException e) {
					Log.d("100", "File IO Exception");
				} catch (Exception e) {
					Log.d("Main", "Cannot get APK!");
				}
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(String... progress) {
			if (progress[0].equals("length"))
				progressDialogLoc.setMax(100);
			else if (length > 0) {
				int inc = Integer.parseInt(progress[0]);
				total += inc;
				int res = total * 100 / length;
				progressDialogLoc.setProgress(res);
			}
		}

		@Override
		protected void onPostExecute(String result) {
			progressDialogLoc.dismiss();
			if (filePath == null) {
				Toast.makeText(MainActivity.this, "下载更新失败", Toast.LENGTH_SHORT).show();
				return;
			}
			// An ACTION_VIEW intent with the package-archive MIME type and a file URI opens the
			// system installer on the downloaded file.
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setDataAndType(Uri.parse("file://" + filePath),
					"application/vnd.android.package-archive");
			startActivity(i);
		}
	}

	/**
	 * 判断是否过期，并删除过期项目！很重要！
	 * */
	class CheckExpiredTask extends AsyncTask<Void, String, String> {
		@Override
		protected String doInBackground(Void... params) {
			// yyyy-MM-dd has zero-padded fields, so the string comparison "expiredDate<?" orders
			// dates the same way a date comparison would. Rows expiring before today are deleted
			// from three tables; have_eat is left alone.
			SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd");
			String strDate[] = { sDateFormat.format(new Date()) };// 现在日期

			if (dbDownload != null) {
				dbDownload.delete("coupon_download", "expiredDate<?",
						strDate);
				dbDownload.delete("favorite", "expiredDate<?", strDate);
				dbDownload.delete("show", "expiredDate<?", strDate);
			}

			// 判断优惠券是否过期
			File file = new File(dir[2]);
			File[] files = file.listFiles();
			for (int j = 0; j < files.length; j++) {
				File f = files[j];
				String expiredDate = f.getName().substring(0,
						f.getName().indexOf("@"));
				if (expiredDate.compareTo(strDate[0]) < 0) {// 如果当天时间大于此优惠券过期时间
					Log.e("delete expired file", "delete file is : "
							+ f.getName());
					f.delete();
				}
			}
			return null;
		}
	}

	// 发送和获取用户相关信息
	public class GetId_SendUserInfoTask extends
			AsyncTask<Void, String, String> {
		SharedPreferences sp;
		String id = "";
		String nickName = "";
		TelephonyManager tm;

		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before doInBackground and reads the stored ID and NICKNAME
			// once per run.
			sp = getSharedPreferences("njyhq", MODE_PRIVATE);
			id = sp.getString("ID", "");
			nickName = sp.getString("NICKNAME", "");

			tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		}

		@Override
		protected String doInBackground(Void... arg0) {

			// With no stored ID, the server is asked for one keyed by the phone number, and the
			// result is saved as "ID", so the next launch takes the else branch. With an ID, usage
			// is reported with the ID, the phone number and the gb2312-encoded nickname.
			if (id.equals("")) {
				try {
					Log.e("log", "local id is blank, go to server gain id");
					String gainIdUrl = "http://www.service.example/njyhq/GetUserIdServlet?city=nj&clientType=Android&phoneNumber="
							+ tm.getLine1Number();
					String json = Net.getRequest(gainIdUrl);
					JSONObject jsonObjTemp = new JSONObject(json);
					JSONObject jsonObj = jsonObjTemp.getJSONObject("map");
					String idAssigned = jsonObj.getString("id");

					Log.e("log", "gained id is " + idAssigned
							+ "   save it on local");
					sp.edit().putString("ID", idAssigned).commit();
				} catch (Exception e) {
					Log.e("exception", e.getMessage()
							+ "getRequest(gainIdUrl) exception ");
				}
			} else {
				Log.e("log", "local id is  not!! blank, upload user use info");
				try {
					String uploadUserUseUrl = "http://www.service.example/njyhq/UserAccessStatServlet?city=nj&clientType=Android&id="
							+ id
							+ "&phoneNumber="
							+ tm.getLine1Number()
							+ "&userName="
							+ URLEncoder.encode(nickName, "gb2312")
							+ "&conversionFlag=1";
					// Only the part before "?" is logged, so the query values stay out of the log.
					Log.e("upload url is:", uploadUserUseUrl.split("\\?")[0]);
					String json = Net.getRequest(uploadUserUseUrl);
					JSONObject jsonObjTemp = new JSONObject(json);
					JSONObject jsonObj = jsonObjTemp.getJSONObject("map");

					// The server sends a reset counter. When it exceeds the stored
					// CLEAR_TO_ZERO_FLAY, INTEGRAL is set to 0 and the counter is stored. Example:
					// stored 2 and server 3 cause one reset, and the next run compares 3 with 3
					// and does nothing.
					int clearToZeroFlag = jsonObj.getInt("clearToZeroFlag");
					if (clearToZeroFlag > sp
							.getInt("CLEAR_TO_ZERO_FLAY", 0)) {
						Log.e("clear", "integral should be set to 0");
						sp.edit().putInt("INTEGRAL", 0).commit();
						sp.edit()
								.putInt("CLEAR_TO_ZERO_FLAY",
										clearToZeroFlag).commit();
					}
				}

				catch (Exception e) {
					Log.e("exception",
							" " + e.getMessage()
									+ "getRequest(uploadUserUseUrl) exception ");
				}
			}

			return null;
		}

		@Override
		protected void onPostExecute(String result) {
		}
	}

	/**
	 * Every fix from either provider overwrites the shared location that other pages read.
	 */
	@Override
	public void onLocationChanged(Location loc) {
		((MyApplication)getApplicationContext()).location = loc;
		
	}

	@Override
	public void onProviderDisabled(String provider) {
		Log.e("test", "ProviderDisabled is: " + provider);
		// Only the network provider matters here: it clears locationEnable and shows how to turn
		// it on. A disabled GPS is only logged.
		if (provider.equalsIgnoreCase(LocationManager.NETWORK_PROVIDER)) {
			((MyApplication)getApplicationContext()).locationEnable=false;
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("提示信息");
			builder.setMessage("没有开启网络定位功能，无法获得位置。\n\n开启方法：设置->位置和安全->启用使用无线网络选项");
			builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			builder.create().show();
		}

	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}
}
