/*
 * Base class for the Robolectric tests. It starts one coupon server per test class, and before
 * each test it resets the server and readies a device with mounted storage, phone and location
 * permissions, Wi-Fi and a last known network location. The static helpers drive the UI the way a
 * user would. Each helper ends by idling the main looper, so posted work and AsyncTask results are
 * applied before the next assertion.
 */
package com.quavitro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.ViewFlipper;


import com.quavitro.stub.CouponServer;

import java.io.File;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

/** Readies the device on Robolectric's shadows and runs the coupon server stand-in for the app. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
	/** The point that the data's food shops are measured from. */
	static final double LATITUDE = 32.04, LONGITUDE = 118.78;

	/**
	 * The server is started once per test class and stopped after it. Tests read and change its
	 * data through server.data.
	 */
	protected static CouponServer server;
	protected Application app;

	@BeforeClass
	public static void startServer() throws Exception {
		server = CouponServer.start();
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Before
	public void readyDevice() throws Exception {
		server.reset();
		app = RuntimeEnvironment.getApplication();
		// each task's background work runs in step, so a test sees what it left once the looper idles
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// The app's files live under the external storage directory (see sdDir), which is reported
		// here as mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(app).grantPermissions(android.Manifest.permission.READ_PHONE_STATE,
				android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION);
		setNetwork(true);
		Location location = new Location(LocationManager.NETWORK_PROVIDER);
		location.setLatitude(LATITUDE);
		location.setLongitude(LONGITUDE);
		ShadowLocationManager locationManager = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
		locationManager.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		// Only the network provider is enabled, and it reports the fixed point at LATITUDE and
		// LONGITUDE.
		locationManager.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location);
	}

	protected void setNetwork(boolean on) {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		// mTypeName is set directly, so code that checks the network by its type name sees WIFI.
		ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
		// Passing false installs no active network, which is how a test makes the device offline.
		shadowOf(cm).setActiveNetworkInfo(on ? wifi : null);
	}

	protected MainActivity launch() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle();
		return activity;
	}

	protected SharedPreferences prefs() {
		// Mode 0 is MODE_PRIVATE. The file name must match the one the app itself writes to.
		return app.getSharedPreferences("njyhq", 0);
	}

	/** The folder under the device's SD card where the app keeps its files. */
	protected static File sdDir(String dir) {
		return new File(Environment.getExternalStorageDirectory(), "yhnj/" + dir);
	}

	protected static ViewFlipper flipper(Activity activity) {
		return activity.findViewById(R.id.flipper);
	}

	/** The page that the main flipper shows. */
	protected static View shown(Activity activity) {
		return flipper(activity).getCurrentView();
	}

	protected static void click(View view) {
		view.performClick();
		idle();
	}

	/** Lays the window out again, as a frame would, then runs what that posted. */
	protected static void layout(Activity activity) {
		View root = activity.getWindow().getDecorView();
		// The window is measured at its current size, so nothing resizes. The pass only runs the
		// list and layout work that a real frame would.
		root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
		root.layout(root.getLeft(), root.getTop(), root.getRight(), root.getBottom());
		idle();
	}

	/** Taps the row of a list or grid. */
	protected static void tapItem(AdapterView<?> list, int position) {
		// A null row view is passed, so the list's OnItemClickListener gets only the position and
		// the id.
		list.performItemClick(null, position, list.getItemIdAtPosition(position));
		idle();
	}

	/** Taps a home page tile and hands back the page it opens. */
	protected static View openTile(Activity activity, int tile) {
		// The home grid is the main flipper's first child.
		tapItem(flipper(activity).getChildAt(0).findViewById(R.id.gridview), tile);
		return shown(activity);
	}

	/** The row view that a list or grid shows at a position. */
	protected static View row(AdapterView<?> list, int position) {
		// A fresh row is built from the adapter rather than read from the list's attached
		// children, so rows that are off screen can be checked as well.
		return list.getAdapter().getView(position, null, list);
	}

	protected static int background(View view) {
		// Returns the resource id the background was created from, for comparing with R.drawable
		// ids.
		return shadowOf(view.getBackground()).getCreatedFromResId();
	}

	protected static void back(Activity activity) {
		// onKeyDown is called directly, so only the activity's own back handling runs.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		idle();
	}

	protected static String text(View page, int id) {
		return ((TextView) page.findViewById(id)).getText().toString();
	}

	protected static void swipe(View view, float fromX, float toX) {
		// Both events are at y 10 and only x differs. For example, swipe(view, 200, 100) is a 100
		// px move to the left.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, 10, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, toX, 10, 0));
		idle();
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
