/*
 * Drives MainActivity's startup against the test server, whose answers are changed through
 * server.data before a launch. The tests cover the splash and home page with rotating bulletins,
 * the points for the first three launches of a day, the dialogs for a missing SD card, a missing
 * network and a newer version, user registration and usage reports, the removal of expired
 * coupons, bulletin swipes, and the location listener. PreferredApn supplies a carrier proxy so a
 * mobile connection can be simulated.
 */
package com.quavitro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ViewFlipper;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class StartTest extends AppTestCase {

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void startShowsHomePageAndCountsTheFirstThreeLaunchesOfTheDay() throws Exception {
		// The point totals below assume the server's clearToZeroFlag is 0.
		server.data.put("clearToZeroFlag", 0);
		MainActivity activity = launch();
		assertEquals("优惠南京V1.0", activity.getTitle().toString());
		assertEquals("载入首页数据...", text(activity.findViewById(R.id.splashscreen), R.id.splashinfo));
		assertEquals(View.GONE, activity.findViewById(R.id.splashscreen).getVisibility());
		View home = shown(activity);
		// The home page has four tiles and three bulletins, with one page dot per bulletin.
		assertEquals(4, ((GridView) home.findViewById(R.id.gridview)).getAdapter().getCount());
		ViewFlipper bulletins = home.findViewById(R.id.flipBul);
		assertEquals(3, bulletins.getChildCount());
		assertEquals(3, ((ViewGroup) home.findViewById(R.id.pageControl)).getChildCount());
		// The first launch of the day adds 5 points.
		assertEquals("今天第1次启动\n  积分 +5", ShadowToast.getTextOfLatestToast());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		// the window manager's word that the window is shown, which Robolectric does not send
		activity.getWindow().getDecorView().getViewRootImpl().dispatchAppVisibility(true);
		// The first flip comes within 5.5 s and the next within a further 5 s.
		ShadowLooper.idleMainLooper(5500, TimeUnit.MILLISECONDS);
		assertEquals(1, bulletins.getDisplayedChild());
		ShadowLooper.idleMainLooper(5000, TimeUnit.MILLISECONDS);
		assertEquals(2, bulletins.getDisplayedChild());
		// Stops the flipper so that pending flips don't run during the launches below.
		bulletins.stopFlipping();

		// a later launch reads the bulletins from the images that the first one saved
		assertEquals(3, ((ViewFlipper) shown(launch()).findViewById(R.id.flipBul)).getChildCount());
		launch();
		// Launches one to three each add 5 points, giving 15.
		assertEquals(15, prefs().getInt("INTEGRAL", 0));
		launch();
		// The fourth launch is counted but adds no points.
		assertEquals(4, prefs().getInt("START_TIMES", 0));
		assertEquals(15, prefs().getInt("INTEGRAL", 0));
	}

	@Test
	public void aNewDayStartsTheLaunchCountAgain() throws Exception {
		server.data.put("clearToZeroFlag", 0);
		// A stored day before today with a count of 7 is replaced: the count restarts at 1 and the
		// launch pays its 5 points.
		prefs().edit().putString("START_DATE", "2000-01-01").putInt("START_TIMES", 7).commit();
		launch();
		assertEquals(1, prefs().getInt("START_TIMES", 0));
		assertEquals(5, prefs().getInt("INTEGRAL", 0));
	}

	@Test
	public void noSdCardShowsDialogWhoseButtonFinishes() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		MainActivity activity = launch();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(dialog).getMessage().toString().startsWith("无SD卡! 无法使用。"));
		// The dialog's only way on is to close the activity.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void noNetworkShowsDialogLeadingToFavourites() {
		setNetwork(false);
		MainActivity activity = launch();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(dialog).getMessage().toString().startsWith("无网络连接! 只能使用收藏功能"));
		// The positive button moves to the favourites tab, the one page that works without a
		// network.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(1, flipper(activity).getDisplayedChild());
		assertEquals(View.VISIBLE, shown(activity).findViewById(R.id.noCoupon).getVisibility());
	}

	@Test
	public void newerClientVersionDownloadsTheUpdateAndOpensIt() throws Exception {
		// Version 2 is above the installed client's; the same-version test shows that 1 brings no
		// dialog.
		server.data.put("clientVersion", 2);
		MainActivity activity = launch();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("有可用更新", shadowOf(dialog).getTitle().toString());
		// Accepting downloads the package to updateApk/quavitro.apk, then asks to view it as a
		// package archive through a file URI.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		File apk = new File(sdDir("updateApk"), "quavitro.apk");
		assertTrue(Files.readString(apk.toPath()).startsWith("stand-in update package"));
		Intent install = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals("file://" + apk.getAbsolutePath(), install.getData().toString());

		// an update that can't be downloaded opens no installer
		server.data.put("downloadUrl", "http://www.service.example/njyhq/apk/missing.apk");
		activity = launch();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertNull(shadowOf(activity).getNextStartedActivity());
		// A failed download shows a toast instead of opening an installer.
		assertEquals("下载更新失败", ShadowToast.getTextOfLatestToast());
	}

	/** A carrier's preferred access point, whose proxy can't be reached from here. */
	public static class PreferredApn extends ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Every query gets the same one-column cursor holding a proxy host, whatever its
			// arguments.
			MatrixCursor cursor = new MatrixCursor(new String[] { "proxy" });
			cursor.addRow(new Object[] { "wap.carrier.example" });
			return cursor;
		}

		@Override
		public String getType(Uri uri) {
			// The other operations do nothing; only query matters here.
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Test
	public void aCarrierProxyIsLeftBehindOnWifi() {
		// Registers the provider under the authority "telephony".
		Robolectric.setupContentProvider(PreferredApn.class, "telephony");
		NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
		// The type name is set as well as the type, so the connection reads as mobile either way.
		ReflectionHelpers.setField(mobile, "mTypeName", "MOBILE");
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(mobile);
		// Over mobile with that proxy, the bulletins can't be loaded, so the flipper is empty.
		assertEquals(0, ((ViewFlipper) shown(launch()).findViewById(R.id.flipBul)).getChildCount());

		setNetwork(true);
		// Back on wifi, the proxy is left out and all three bulletins load.
		assertEquals(3, ((ViewFlipper) shown(launch()).findViewById(R.id.flipBul)).getChildCount());
	}

	@Test
	public void sameClientVersionShowsNoUpdate() throws Exception {
		server.data.put("clientVersion", 1);
		launch();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void firstLaunchKeepsNewIdAndLaterLaunchesReportUsageAndClearPointsOnce() throws Exception {
		launch();
		// The first launch keeps the id that the server assigned.
		assertEquals("3", prefs().getString("ID", ""));

		prefs().edit().putString("NICKNAME", "阿华").putInt("INTEGRAL", 40).commit();
		launch();
		// The second launch reports the stored nickname and a visit count to the server's third
		// user entry.
		JSONObject user = server.data.getJSONArray("users").getJSONObject(2);
		assertEquals("阿华", user.getString("userName"));
		assertEquals(1, user.getInt("visits"));
		assertEquals(1, prefs().getInt("CLEAR_TO_ZERO_FLAY", 0));
		// The server's reset clears the 40 stored points, the launch adds 5, and
		// CLEAR_TO_ZERO_FLAY records that the reset happened.
		assertEquals(5, prefs().getInt("INTEGRAL", 0));

		launch();
		assertEquals(2, user.getInt("visits"));
		// Since the flag is already stored, the third launch does not reset again: 5 + 5 = 10, and
		// the visit count rises to 2.
		assertEquals(10, prefs().getInt("INTEGRAL", 0));
	}

	@Test
	public void expiredCouponsAndTheirImagesAreDeleted() throws Exception {
		MainActivity activity = launch();
		// Dates are formatted as yyyy-MM-dd, the same form as the stored expiredDate values.
		String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		SQLiteDatabase db = activity.dbDownload;
		for (String date : new String[] { "2000-01-01", today }) {
			for (String table : new String[] { "coupon_download", "favorite", "show" }) {
				ContentValues row = new ContentValues();
				row.put("traderName", "好味汉堡");
				row.put("expiredDate", date);
				db.insert(table, null, row);
			}
			new File(sdDir("image/coupon"), date + "@img_coupon1").createNewFile();
		}
		launch();
		for (String table : new String[] { "coupon_download", "favorite", "show" }) {
			// Only rows dated strictly before today are deleted, in all three tables; today's rows
			// stay.
			assertEquals(1, db.query(table, null, "expiredDate=?", new String[] { today }, null, null, null).getCount());
			assertEquals(0, db.query(table, null, "expiredDate<?", new String[] { today }, null, null, null).getCount());
		}
		// Cached coupon images carry their date at the front of the name, so the old file is
		// deleted and today's is kept.
		assertFalse(new File(sdDir("image/coupon"), "2000-01-01@img_coupon1").exists());
		assertTrue(new File(sdDir("image/coupon"), today + "@img_coupon1").exists());
	}

	@Test
	public void bulletinsOpenByTypeAndSwipeWithoutWrapping() throws Exception {
		MainActivity activity = launch();
		View home = shown(activity);
		ViewFlipper bulletins = home.findViewById(R.id.flipBul);
		ViewGroup dots = home.findViewById(R.id.pageControl);

		click(bulletins);
		// The first bulletin opens a text page.
		assertEquals("欢迎使用优惠南京\n每天前三次启动各得5积分", text(shown(activity), R.id.bulltinText));
		// Returns to the home tab directly, so the next swipes act on the home bulletins.
		flipper(activity).setDisplayedChild(0);

		swipe(bulletins, 100, 200);
		// A rightward swipe on the first bulletin stays put instead of wrapping to the last one.
		assertEquals(0, bulletins.getDisplayedChild());
		swipe(bulletins, 200, 100);
		assertEquals(1, bulletins.getDisplayedChild());
		// The dot for the shown bulletin switches to status_on and the others to status_off.
		assertEquals(R.drawable.status_on, shadowOf(((ImageView) dots.getChildAt(1)).getDrawable()).getCreatedFromResId());
		assertEquals(R.drawable.status_off, shadowOf(((ImageView) dots.getChildAt(0)).getDrawable()).getCreatedFromResId());
		swipe(bulletins, 200, 170);
		// A 30-pixel move is too short to count as a swipe.
		assertEquals(1, bulletins.getDisplayedChild());

		click(bulletins);
		// The second bulletin opens the win page instead of a text page.
		assertTrue(text(shown(activity), R.id.winText).startsWith("2026-12-01至2026-12-31积分前两名各得电影票两张"));
		int pages = flipper(activity).getChildCount();

		swipe(bulletins, 200, 100);
		swipe(bulletins, 200, 100);
		assertEquals(2, bulletins.getDisplayedChild());
		click(bulletins);
		// Clicking the third bulletin adds no page to the flipper.
		assertEquals(pages, flipper(activity).getChildCount());
	}

	@Test
	public void locationUpdatesAreKeptAndADisabledNetworkProviderIsReported() {
		// The controller is kept so the activity can be destroyed later.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		idle();
		MainActivity activity = controller.get();
		LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		Location moved = new Location(LocationManager.NETWORK_PROVIDER);
		moved.setLatitude(32.1);
		moved.setLongitude(118.9);
		shadowOf(manager).simulateLocation(moved);
		idle();
		// The simulated position ends up in MyApplication.location.
		assertEquals(32.1, ((MyApplication) activity.getApplication()).location.getLatitude(), 1e-9);

		shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		idle();
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
				.startsWith("没有开启网络定位功能"));
		assertFalse(((MyApplication) activity.getApplication()).locationEnable);

		// a destroyed activity no longer listens
		controller.destroy();
		shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		shadowOf(manager).simulateLocation(new Location(LocationManager.NETWORK_PROVIDER));
		idle();
		// After destroy, neither the re-enabled provider nor the new fix changes the stored
		// position.
		assertEquals(32.1, ((MyApplication) activity.getApplication()).location.getLatitude(), 1e-9);
	}
}
