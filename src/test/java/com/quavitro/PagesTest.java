/*
 * Drives the pages behind MainActivity's four tabs: the coupon detail reached from the home grid,
 * the favourites list, the points page with its nickname prompt, the "more" list, the back key and
 * the tab buttons. The tab pages sit in a flipper, where child 0 is home, 1 is favourites, 2 is
 * points and 3 is more. Points are read from the preference INTEGRAL. Collected coupons are
 * counted as rows of the coupon_download table in the activity's dbDownload database. Expected
 * strings and numbers come from the test server's data, so they change together with it.
 */
package com.quavitro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.webkit.WebView;

import com.quavitro.util.MyWebView;

import java.net.URLEncoder;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

public class PagesTest extends AppTestCase {

	/** Opens the coupon list of the big-brand trader 好味汉堡 and taps one of its coupons. */
	private static View openCoupon(MainActivity activity, int coupon) {
		// shown is read again after each tap, because each tap brings a new page into view.
		tapItem(openTile(activity, 0).findViewById(R.id.commonGridView_Giant), 0);
		tapItem(shown(activity).findViewById(R.id.listCoupon), coupon);
		return shown(activity);
	}

	private int points() {
		// A missing score counts as 0.
		return prefs().getInt("INTEGRAL", 0);
	}

	@Test
	public void couponDetailShowsTheCouponAndCollectsOrRemovesIt() {
		MainActivity activity = launch();
		View page = openCoupon(activity, 0);
		assertNotNull(((BitmapDrawable) ((ImageView) page.findViewById(R.id.couponImageSmall)).getDrawable()).getBitmap());
		assertEquals("汉堡套餐立减5元", text(page, R.id.couponName));
		// The trailing spaces are part of the expected text.
		assertEquals("原价:25.0   ", text(page, R.id.originalPrice));
		assertEquals("现价:20.0", text(page, R.id.presentPrice));
		assertEquals("有效期：2099-12-31", text(page, R.id.expiredDate));
		assertEquals("优惠券说明：每桌限用一张", text(page, R.id.couponSummary));
		// A hidden progress bar means the coupon's image has finished loading.
		assertEquals(View.GONE, page.findViewById(R.id.progress_bar).getVisibility());
		assertNotNull(page.findViewById(R.id.couponImage).getBackground());

		// The launch itself already awards points, so the test measures changes from this value.
		int before = points();
		View collect = page.findViewById(R.id.download);
		click(collect);
		// The first collect pays 2 points, adds one row and turns the button into a delete button.
		assertEquals("首次收藏此优惠券，积分 +2", ShadowToast.getTextOfLatestToast());
		assertEquals(before + 2, points());
		assertEquals(R.drawable.coupon_btns_delete, background(collect));
		assertEquals(1, activity.dbDownload.query("coupon_download", null, null, null, null, null, null).getCount());
		// A second click removes the row and restores the collect look.
		click(collect);
		assertEquals(0, activity.dbDownload.query("coupon_download", null, null, null, null, null, null).getCount());
		assertEquals(R.drawable.coupon_btns_collect, background(collect));
		// Collecting the same coupon again adds the row back, but the score stays at before + 2,
		// so the bonus is paid only once per coupon.
		click(collect);
		assertEquals(1, activity.dbDownload.query("coupon_download", null, null, null, null, null, null).getCount());
		assertEquals(before + 2, points());
	}

	@Test
	public void couponDetailLeavesOutMissingPriceAndSummaryAndZoomPaysOnce() {
		MainActivity activity = launch();
		View page = openCoupon(activity, 1);
		// Coupon 1 has no original price and no summary, so those fields are empty instead of
		// showing a label with nothing after it.
		assertEquals("", text(page, R.id.originalPrice));
		assertEquals("现价:8.0", text(page, R.id.presentPrice));
		assertEquals("", text(page, R.id.couponSummary));

		int before = points();
		click(page.findViewById(R.id.zoom));
		View zoomed = shown(activity);
		assertTrue(zoomed instanceof MyWebView);
		// The zoomed page is HTML whose img tag names the cached image file, built as date, then
		// "@", then the flattened path.
		assertTrue(shadowOf((WebView) zoomed).getLastLoadDataWithBaseURL().data
				.contains("<img src=\"2099-12-31@img_coupon2\">"));
		assertEquals(before + 2, points());
		// A second zoom pays nothing more.
		click(page.findViewById(R.id.zoom));
		assertEquals(before + 2, points());
	}

	@Test
	public void favouritesListCollectedCouponsAndOpenThem() {
		MainActivity activity = launch();
		click(activity.findViewById(R.id.btn_download));
		// With nothing collected, the favourites page shows its empty notice.
		assertEquals(View.VISIBLE, shown(activity).findViewById(R.id.noCoupon).getVisibility());
		click(activity.findViewById(R.id.btn_home));
		click(openCoupon(activity, 0).findViewById(R.id.download));

		click(activity.findViewById(R.id.btn_download));
		ListView list = shown(activity).findViewById(R.id.listview);
		assertEquals(View.GONE, shown(activity).findViewById(R.id.noCoupon).getVisibility());
		assertEquals(1, list.getAdapter().getCount());
		// A list row joins the trader name and the coupon name with ": ".
		assertEquals("好味汉堡: 汉堡套餐立减5元", text(row(list, 0), R.id.Name));
		// The list row uses a different colon character after the price label than the detail page
		// does, and the test expects exactly that.
		assertEquals("原价：25.0   ", text(row(list, 0), R.id.info1));
		tapItem(list, 0);
		View detail = shown(activity);
		assertEquals("汉堡套餐立减5元", text(detail, R.id.couponName));
		// Opened from favourites, the detail already shows the delete button.
		assertEquals(R.drawable.coupon_btns_delete, background(detail.findViewById(R.id.download)));

		click(detail.findViewById(R.id.download));
		back(activity);
		// After the coupon is deleted, back returns to the favourites tab, and the list is rebuilt
		// as empty.
		assertEquals(1, flipper(activity).getDisplayedChild());
		assertEquals(View.VISIBLE, shown(activity).findViewById(R.id.noCoupon).getVisibility());
	}

	@Test
	public void pointsPageShowsUserScoreRankWinListAndRules() throws Exception {
		// A stored nickname lets the points tab open directly instead of asking for one first.
		prefs().edit().putString("NICKNAME", "小李").commit();
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number("13912345678");
		MainActivity activity = launch();
		click(activity.findViewById(R.id.btn_integral));
		View page = shown(activity);
		assertEquals(2, flipper(activity).getDisplayedChild());
		// the phone number and the id go to the server, not into the log
		for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
			// (?s) lets .* match across line breaks, so the number and the id are caught anywhere
			// in a multi-line log message.
			assertFalse(item.msg, String.valueOf(item.msg).matches("(?s).*(13912345678|id=3).*"));
		}
		ListView info = page.findViewById(R.id.listUserInfo);
		assertEquals("3", text(row(info, 0), R.id.Text1));
		assertEquals("小李", text(row(info, 0), R.id.Text2));
		assertEquals("5", text(row(info, 1), R.id.Text1));
		assertEquals("3", text(row(info, 1), R.id.Text2));
		ListView rank = page.findViewById(R.id.listIntegralRank);
		// The rank list has one header view, which the adapter count includes, so subtracting 1
		// leaves 4 ranked users.
		assertEquals(1, rank.getHeaderViewsCount());
		assertEquals(4, rank.getAdapter().getCount() - 1);
		assertEquals("小王", text(row(rank, 2), R.id.userName));
		// The current user's own row is drawn in red.
		assertEquals(android.graphics.Color.RED, ((android.widget.TextView) row(rank, 4).findViewById(R.id.userName))
				.getCurrentTextColor());
		assertEquals("小李", text(row(rank, 4), R.id.userName));

		click(page.findViewById(R.id.btn_showWinList));
		View win = shown(activity);
		assertEquals("2026-12-01至2026-12-31积分前两名各得电影票两张。请联系我们领取奖品:电话：025-1234-5678",
				text(win, R.id.winText));
		assertEquals("小王", text(row(win.findViewById(R.id.winList), 2), R.id.userName));
		// Back from the win list returns to the points page, so its rule button can be clicked
		// next.
		back(activity);
		click(page.findViewById(R.id.btn_showIntegralRule));
		assertTrue(text(shown(activity), R.id.bulltinText).startsWith("积分规则：\n1.每天启动前三次加分"));
	}

	@Test
	public void pointsWithoutNicknameAskForOneFirst() {
		MainActivity activity = launch();
		click(activity.findViewById(R.id.btn_integral));
		// Without a nickname, the points tab starts EnterNickNameActivity for a result instead of
		// switching pages.
		Intent ask = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(EnterNickNameActivity.class.getName(), ask.getComponent().getClassName());

		ActivityController<EnterNickNameActivity> controller = Robolectric.buildActivity(EnterNickNameActivity.class, ask)
				.setup();
		EnterNickNameActivity nickname = controller.get();
		// An empty nickname keeps the screen open and shows a notice.
		click(nickname.findViewById(R.id.btn_ok));
		assertFalse(nickname.isFinishing());
		assertEquals("昵称不能为空", text(nickname.getWindow().getDecorView(), R.id.notice));
		((EditText) nickname.findViewById(R.id.editnickname)).setText("阿杰");
		click(nickname.findViewById(R.id.btn_ok));
		assertTrue(nickname.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(nickname).getResultCode());

		// Robolectric does not hand the result back by itself, so the test delivers the nickname
		// screen's result to the main activity.
		shadowOf(activity).receiveResult(ask, Activity.RESULT_OK, shadowOf(nickname).getResultIntent());
		idle();
		// Once the result arrives, the nickname is saved and the points tab opens with its button
		// pressed.
		assertEquals("阿杰", prefs().getString("NICKNAME", ""));
		assertEquals(2, flipper(activity).getDisplayedChild());
		assertEquals(R.drawable.btn_integral_pressed, background(activity.findViewById(R.id.btn_integral)));
	}

	@Test
	public void nicknameScreenLeftByBackKeepsNothing() {
		MainActivity activity = launch();
		click(activity.findViewById(R.id.btn_integral));
		Intent ask = shadowOf(activity).getNextStartedActivityForResult().intent;
		EnterNickNameActivity nickname = Robolectric.buildActivity(EnterNickNameActivity.class, ask).setup().get();
		nickname.onBackPressed();
		// Whatever result code the back key left is passed on. The main activity then saves no
		// nickname and stays on the home tab.
		shadowOf(activity).receiveResult(ask, shadowOf(nickname).getResultCode(), shadowOf(nickname).getResultIntent());
		idle();
		assertEquals("", prefs().getString("NICKNAME", ""));
		assertEquals(0, flipper(activity).getDisplayedChild());
	}

	@Test
	public void morePageSharesSendsFeedbackAndTellsAbout() throws Exception {
		prefs().edit().putString("NICKNAME", "小李").commit();
		MainActivity activity = launch();
		click(activity.findViewById(R.id.btn_more));
		ListView more = shown(activity).findViewById(R.id.listMore);
		// The three entries are share, feedback and about, in that order.
		assertEquals(3, more.getAdapter().getCount());

		tapItem(more, 0);
		Intent share = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("text/plain", share.getType());
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("http://www.coupon-download.example/apk/app.apk"));

		tapItem(more, 1);
		String url = shadowOf((WebView) shown(activity).findViewById(R.id.webView)).getLastLoadedUrl();
		assertTrue(url.startsWith("http://www.coupon-site.example/njyhq/feedBack.action?pageNo=1&origination="));
		// The nickname is encoded in gb2312 before it goes into the feedback URL.
		assertTrue(url.endsWith("&city=nj&userName=" + URLEncoder.encode("小李", "gb2312") + "&conversionFlag=1"));

		tapItem(more, 2);
		ListView about = shown(activity).findViewById(R.id.aboutList);
		assertEquals(6, about.getAdapter().getCount());
		assertEquals("软件版本：\n1.0", text(row(about, 1), R.id.aboutItem));
		assertEquals("电话：\n010-12345678", text(row(about, 2), R.id.aboutItem));
	}

	@Test
	public void feedbackWithoutNicknameNamesAGuest() {
		MainActivity activity = launch();
		click(activity.findViewById(R.id.btn_more));
		tapItem(shown(activity).findViewById(R.id.listMore), 1);
		// Without a nickname, the feedback URL carries a fixed guest name.
		assertTrue(shadowOf((WebView) shown(activity).findViewById(R.id.webView)).getLastLoadedUrl()
				.endsWith("&userName=y_o_u_k_e&conversionFlag=1"));
	}

	@Test
	public void backLeavesSubPagesAndAsksBeforeExiting() {
		MainActivity activity = launch();
		View grid = openTile(activity, 3);
		tapItem(grid.findViewById(R.id.commonGridView), 0);
		back(activity);
		// Back from a page opened in the grid returns to that same grid view.
		assertEquals(grid, shown(activity));
		back(activity);
		assertEquals(0, flipper(activity).getDisplayedChild());
		// Back on the grid returns to the home tab, and the flipper is left with only its four tab
		// pages.
		assertEquals(4, flipper(activity).getChildCount());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		// Back on the home tab asks before exiting instead of leaving at once.
		back(activity);
		AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确定要退出吗?", shadowOf(exit).getMessage().toString());
		click(exit.getButton(DialogInterface.BUTTON_NEGATIVE));
		assertFalse(exit.isShowing());
		// The negative button only closes the dialog, so the process is not killed.
		assertFalse(ShadowProcess.wasKilled(android.os.Process.myPid()));
		back(activity);
		click(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
		// Clears the recorded kill so it can't carry into another test.
		ShadowProcess.clearKilledProcesses();
	}

	@Test
	public void tabsShowTheirPageAndPressOnlyTheirButton() {
		// A nickname is stored so the points tab switches pages without asking.
		prefs().edit().putString("NICKNAME", "小李").commit();
		MainActivity activity = launch();
		int[] buttons = { R.id.btn_home, R.id.btn_download, R.id.btn_integral, R.id.btn_more };
		int[] pressed = { R.drawable.btn_home_pressed, R.drawable.btn_download_pressed, R.drawable.btn_integral_pressed,
				R.drawable.btn_more_pressed };
		int[] plain = { R.drawable.btn_home_default, R.drawable.btn_download_default, R.drawable.btn_integral_default,
				R.drawable.btn_more_default };
		assertEquals(pressed[0], background(activity.findViewById(buttons[0])));
		// The order 3, 1, 2, 0 moves away from the pressed tab each time and ends back on home.
		// After every click, exactly one button has its pressed picture.
		for (int tab : new int[] { 3, 1, 2, 0 }) {
			click(activity.findViewById(buttons[tab]));
			assertEquals(tab, flipper(activity).getDisplayedChild());
			for (int b = 0; b < 4; b++) {
				assertEquals(b == tab ? pressed[b] : plain[b], background(activity.findViewById(buttons[b])));
			}
		}
	}

	@Test
	public void tabsWithoutNetworkLeadToFavourites() {
		setNetwork(false);
		MainActivity activity = launch();
		// Closes the no-network dialog shown at startup.
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		click(activity.findViewById(R.id.btn_more));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("无网络连接! 无法使用此功能", shadowOf(dialog).getMessage().toString());
		// Without a network, the more tab offers only favourites: the positive button switches to
		// tab 1 and presses its button.
		click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
		assertEquals(1, flipper(activity).getDisplayedChild());
		assertEquals(R.drawable.btn_download_pressed, background(activity.findViewById(R.id.btn_download)));
		assertEquals(View.VISIBLE, shown(activity).findViewById(R.id.noCoupon).getVisibility());
	}
}
