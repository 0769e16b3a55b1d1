/*
 * Walks the four home tiles against the stub server's data. Tile 0 is popular coupons with its two
 * trader grids, tile 1 is street shops with tabs and photo swiping, tile 2 is fine food with its
 * nearby list, filters, paging and eaten mark, and tile 3 is malls. Each test launches
 * MainActivity, opens a tile, taps rows, and checks whatever page the main flipper shows, reading
 * rows through row so they need not be on screen. The expected texts and counts mirror the
 * server's fixed data.
 */
package com.quavitro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;

import com.quavitro.newview.FoodGridViewTask;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

public class CategoryTest extends AppTestCase {

	@Test
	public void popularCouponsShowBothTraderGridsAndSwitchTabs() {
		MainActivity activity = launch();
		View page = openTile(activity, 0);
		// The toast is read right after the tile opens, so it must come from opening popular
		// coupons.
		assertEquals("所有商家优惠券直接展示即可使用、无需打印", ShadowToast.getTextOfLatestToast());
		GridView giant = page.findViewById(R.id.commonGridView_Giant);
		GridView local = page.findViewById(R.id.commonGridView_Local);
		assertEquals(2, giant.getAdapter().getCount());
		assertEquals(2, local.getAdapter().getCount());
		// Row 0's image must be a BitmapDrawable that holds a bitmap, which shows the grid image
		// was fetched and bound.
		assertNotNull(((BitmapDrawable) ((ImageView) row(giant, 0).findViewById(R.id.imgGridInner)).getDrawable()).getBitmap());

		click(page.findViewById(R.id.btnLocal));
		assertEquals(View.GONE, page.findViewById(R.id.linearLayoutGiant).getVisibility());
		assertEquals(View.VISIBLE, page.findViewById(R.id.linearLayoutLocal).getVisibility());
		// The tab buttons are checked by the resource their background was created from.
		assertEquals(R.drawable.popular_coupon_tab1_off, background(page.findViewById(R.id.btnGiant)));
		assertEquals(R.drawable.popular_coupon_tab2_on, background(page.findViewById(R.id.btnLocal)));
		click(page.findViewById(R.id.btnGiant));
		assertEquals(View.VISIBLE, page.findViewById(R.id.linearLayoutGiant).getVisibility());
		assertEquals(R.drawable.popular_coupon_tab1_on, background(page.findViewById(R.id.btnGiant)));
	}

	@Test
	public void bigBrandTraderListsItsCouponsOrSaysItHasNone() {
		MainActivity activity = launch();
		GridView giant = openTile(activity, 0).findViewById(R.id.commonGridView_Giant);
		tapItem(giant, 0);
		// Tapping a grid item changes the shown page, so the coupon list is read from the page
		// shown after the tap.
		ListView coupons = shown(activity).findViewById(R.id.listCoupon);
		assertEquals(2, coupons.getAdapter().getCount());
		assertEquals("好味汉堡: 汉堡套餐立减5元", text(row(coupons, 0), R.id.Name));
		// The trailing spaces are part of the expected price text.
		assertEquals("原价：25.0   ", text(row(coupons, 0), R.id.info1));
		assertEquals("现价:20.0", text(row(coupons, 0), R.id.info2));
		assertEquals("", text(row(coupons, 1), R.id.info1));
		assertEquals(View.GONE, shown(activity).findViewById(R.id.noCoupon).getVisibility());

		tapItem(giant, 1);
		// A second trader opens a new page, and that page must report no coupons.
		assertEquals(0, ((ListView) shown(activity).findViewById(R.id.listCoupon)).getAdapter().getCount());
		assertEquals(View.VISIBLE, shown(activity).findViewById(R.id.noCoupon).getVisibility());
	}

	@Test
	public void localTraderShowsInfoCouponsAndStartsDialerAndMap() {
		MainActivity activity = launch();
		tapItem(openTile(activity, 0).findViewById(R.id.commonGridView_Local), 0);
		View page = shown(activity);
		assertEquals("金陵茶馆", text(page, R.id.textTraderName));
		assertEquals("百年茶馆，茶点精致。", text(page, R.id.textSummary));
		ListView coupons = page.findViewById(R.id.listCoupon);
		// The coupon list is not visible until the coupon tab is chosen.
		assertEquals(View.GONE, coupons.getVisibility());
		click(page.findViewById(R.id.btnCoupon));
		assertEquals(View.VISIBLE, coupons.getVisibility());
		assertEquals(View.GONE, page.findViewById(R.id.scrollSummary).getVisibility());
		assertEquals("金陵茶馆: 茶点八折", text(row(coupons, 0), R.id.Name));
		// This check is shared with the street shop test because both pages build the same phone
		// and address rows.
		checkPhoneAndAddressRows(activity, page, "02588881234", "金陵茶馆", "南京市中山路1号", "118.784", "32.042");
	}

	static void checkPhoneAndAddressRows(MainActivity activity, View page, String tel, String name, String address,
			String longitude, String latitude) {
		ListView info = page.findViewById(R.id.traderinfoList);
		// Row 0 must carry the phone icon, which the adapter picks from the label text.
		assertEquals(R.drawable.street_shop_phone,
				shadowOf(((ImageView) row(info, 0).findViewById(R.id.traderInfoImage)).getDrawable()).getCreatedFromResId());
		tapItem(info, 0);
		Intent dial = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		// The dial URI must hold the number with its dashes removed.
		assertEquals("tel:" + tel, dial.getData().toString());
		assertEquals("地址：" + address, text(row(info, 1), R.id.traderInfoText));
		tapItem(info, 1);
		Intent map = shadowOf(activity).getNextStartedActivity();
		// The map intent is checked by class name and by its four string extras, with the
		// coordinates still as strings.
		assertEquals(MapActivityInstance.class.getName(), map.getComponent().getClassName());
		assertEquals(name, map.getStringExtra("traderName"));
		assertEquals(address, map.getStringExtra("address"));
		assertEquals(longitude, map.getStringExtra("longitude"));
		assertEquals(latitude, map.getStringExtra("latitude"));
	}

	@Test
	public void streetShopPageHasSummaryCouponsAndSwipeablePhotos() {
		MainActivity activity = launch();
		GridView shops = openTile(activity, 1).findViewById(R.id.commonGridView);
		assertEquals(2, shops.getAdapter().getCount());
		assertEquals("老街花店", text(row(shops, 1), R.id.textTraderName_streetby_shop));
		tapItem(shops, 0);
		View page = shown(activity);
		assertEquals("小巷里的独立书店。", text(page, R.id.textSummary));

		click(page.findViewById(R.id.btnCoupon));
		assertEquals(View.VISIBLE, page.findViewById(R.id.listCoupon).getVisibility());
		// isShown also requires the coupon panel above the list to be visible, not only the list
		// itself.
		assertTrue(page.findViewById(R.id.listCoupon).isShown());
		assertEquals("巷口书屋: 购书满百减十", text(row(page.findViewById(R.id.listCoupon), 0), R.id.Name));
		assertEquals(View.GONE, page.findViewById(R.id.noCoupon).getVisibility());

		click(page.findViewById(R.id.btnPhoto));
		assertEquals(View.VISIBLE, page.findViewById(R.id.relativeLayoutPhoto).getVisibility());
		assertEquals(R.drawable.street_shop_tab3_on, background(page.findViewById(R.id.btnPhoto)));
		View photos = page.findViewById(R.id.flipPhoto);
		// Two photos give two flipper children and two dots.
		assertEquals(2, ((ViewGroup) photos).getChildCount());
		assertEquals(2, ((ViewGroup) page.findViewById(R.id.pageControl)).getChildCount());
		assertEquals("书架一角", text(page, R.id.textPhoto));
		// A 100 px left swipe passes the 50 px threshold and shows the second photo, whose caption
		// is empty.
		swipe(photos, 200, 100);
		assertEquals("", text(page, R.id.textPhoto));
		// A second left swipe at the last photo changes nothing, so the displayed child stays 1.
		swipe(photos, 200, 100);
		assertEquals(1, ((android.widget.ViewFlipper) photos).getDisplayedChild());
		checkPhoneAndAddressRows(activity, page, "02555550001", "巷口书屋", "南京市颐和路2号", "118.76", "32.06");

		// shops is still the street shop grid, although its page is no longer shown.
		tapItem(shops, 1);
		assertEquals(View.VISIBLE, shown(activity).findViewById(R.id.noCoupon).getVisibility());
	}

	@Test
	public void fineFoodShowsThisWeekAndFiltersNearbyShopsByDistanceAndEaten() throws Exception {
		MainActivity activity = launch();
		View page = openTile(activity, 2);
		GridView week = page.findViewById(R.id.commonGridView);
		assertEquals(3, week.getAdapter().getCount());
		assertEquals("5", text(page, R.id.textAllNum));
		assertEquals("0", text(page, R.id.textHaveEatNum));
		assertEquals(View.VISIBLE, page.findViewById(R.id.linearLayoutNumInfo).getVisibility());

		click(page.findViewById(R.id.btnAround));
		layout(activity);
		ListView nearby = page.findViewById(R.id.listAround);
		// Footer rows are subtracted so that only shop rows are counted.
		assertEquals(5, nearby.getAdapter().getCount() - nearby.getFooterViewsCount());
		assertEquals("鸭血粉丝馆", text(row(nearby, 0), R.id.shopName));
		// The expected strings show distances in metres below a kilometre and in kilometres with
		// two decimals above, for example 1.50千米.
		assertEquals("300米", text(row(nearby, 0), R.id.distance));
		assertEquals("800米", text(row(nearby, 1), R.id.distance));
		assertEquals("1.50千米", text(row(nearby, 2), R.id.distance));

		((Spinner) page.findViewById(R.id.spinnerDis)).setSelection(1);
		layout(activity);
		assertEquals(2, nearby.getAdapter().getCount() - nearby.getFooterViewsCount());
		((Spinner) page.findViewById(R.id.spinnerEatOrNot)).setSelection(0);
		layout(activity);
		assertEquals(View.VISIBLE, page.findViewById(R.id.noTraderText).getVisibility());
		assertEquals("此范围内无已吃美食商家", text(page, R.id.noTraderText));

		// filters changed while the previous load has not run yet: only the newest one's shops show
		List<Runnable> waiting = new ArrayList<Runnable>();
		// From here, background work is queued instead of run at once, so both filter changes
		// start their tasks before either finishes.
		ShadowPausedAsyncTask.overrideExecutor(waiting::add);
		((Spinner) page.findViewById(R.id.spinnerEatOrNot)).setSelection(2);
		layout(activity);
		((Spinner) page.findViewById(R.id.spinnerDis)).setSelection(4);
		layout(activity);
		// The queued tasks run in the order they were started.
		waiting.forEach(Runnable::run);
		layout(activity);
		assertEquals(5, nearby.getAdapter().getCount() - nearby.getFooterViewsCount());
	}

	@Test
	public void nearbyListShowsTenRowsAtATimeAndMoreAtItsEnd() throws Exception {
		JSONArray shops = server.data.getJSONArray("foodShops");
		// Twenty copies of the first shop are added, each a little north of the test point, giving
		// 25 shops with the five already in the data.
		for (int i = 0; i < 20; i++) {
			shops.put(new JSONObject(shops.getJSONObject(0).toString()).put("shopName", "小店" + i)
					.put("latitude", LATITUDE + 0.001));
		}
		MainActivity activity = launch();
		View page = openTile(activity, 2);
		click(page.findViewById(R.id.btnAround));
		ListView nearby = page.findViewById(R.id.listAround);
		FoodGridViewTask task = ((MyApplication) activity.getApplication()).foodGridViewTask;
		int shown = settle(activity, task, -1);
		while (shown < 25) {
			// the next page's images load on a thread, so a page may follow before the list shows it
			assertTrue(shown > 0 && shown % 10 == 0);
			assertEquals(1, nearby.getFooterViewsCount());
			// Selecting the first row past those loaded scrolls to the end of the list, which is
			// what asks for the next page.
			nearby.setSelection(shown);
			int more = settle(activity, task, shown);
			assertTrue(more > shown);
			shown = more;
		}
		assertEquals(25, task.adapterAround.getCount());
		// After the last page, the footer is removed.
		assertEquals(0, nearby.getFooterViewsCount());
	}

	/** Lays the page out until the nearby list's row count has moved from the given one and holds. */
	private static int settle(MainActivity activity, FoodGridViewTask task, int from) throws Exception {
		int count = from, same = 0;
		// The loop runs at most 200 rounds of 10 ms. It ends once the count has left from and then
		// stayed the same for five rounds. A count of -1 means there is no adapter yet.
		for (int i = 0; i < 200 && (count == from || same < 5); i++) {
			layout(activity);
			Thread.sleep(10);
			int now = task.adapterAround == null ? -1 : task.adapterAround.getCount();
			// For example, counts of 10, 10, 10, 10, 10, 10 end the loop, while 10 followed by 20
			// resets same to 0.
			same = now == count ? same + 1 : 0;
			count = now;
		}
		return count;
	}

	@Test
	public void foodShopEatenMarkCountsAndTellsTheServerAndBackRefreshes() throws Exception {
		MainActivity activity = launch();
		View grid = openTile(activity, 2);
		click(grid.findViewById(R.id.btnAround));
		layout(activity);
		tapItem((AdapterView<?>) grid.findViewById(R.id.listAround), 0);
		View page = shown(activity);
		// The starting 12 comes from the shop's NOofVisiting value in the server data.
		assertEquals("12人\n吃过", text(page, R.id.textEatNum));
		assertEquals(View.GONE, page.findViewById(R.id.imageEatFlag).getVisibility());
		ImageView mark = page.findViewById(R.id.imageEat);
		assertEquals(R.drawable.eaten_plus, shadowOf(mark.getDrawable()).getCreatedFromResId());
		assertNull(mark.getBackground());
		JSONObject shop = server.data.getJSONArray("foodShops").getJSONObject(0);

		// Marking the shop raises the shown count and the server count by one and stores a
		// have_eat row. Unmarking reverses all three.
		click(page.findViewById(R.id.imageEat));
		assertEquals("13人\n吃过", text(page, R.id.textEatNum));
		assertEquals(View.VISIBLE, page.findViewById(R.id.imageEatFlag).getVisibility());
		assertEquals(13, shop.getInt("NOofVisiting"));
		assertEquals(R.drawable.not_eaten, shadowOf(mark.getDrawable()).getCreatedFromResId());
		assertEquals(1, activity.dbDownload.query("have_eat", null, null, null, null, null, null).getCount());
		click(page.findViewById(R.id.imageEat));
		assertEquals("12人\n吃过", text(page, R.id.textEatNum));
		assertEquals(12, shop.getInt("NOofVisiting"));
		assertEquals(0, activity.dbDownload.query("have_eat", null, null, null, null, null, null).getCount());
		// The third click leaves the shop marked, and the grid must show that after going back.
		click(page.findViewById(R.id.imageEat));

		back(activity);
		assertEquals(grid, shown(activity));
		assertEquals("1", text(grid, R.id.textHaveEatNum));
		ListView nearby = grid.findViewById(R.id.listAround);
		assertEquals(R.drawable.food_tag, shadowOf(((ImageView) row(nearby, 0).findViewById(R.id.eatOrNotImage))
				.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void foodShopThatFailsToLoadStopsItsSpinnersAndSaysSo() throws Exception {
		MainActivity activity = launch();
		View grid = openTile(activity, 2);
		// The server's shop is renamed after the grid has loaded, so the page asks for the old
		// name and its load fails.
		server.data.getJSONArray("foodShops").getJSONObject(0).put("shopName", "已关门的店");
		tapItem((AdapterView<?>) grid.findViewById(R.id.commonGridView), 0);
		View page = shown(activity);
		assertEquals(View.GONE, page.findViewById(R.id.progress_bar1).getVisibility());
		assertEquals(View.GONE, page.findViewById(R.id.progress_bar2).getVisibility());
		assertEquals("获取数据失败，请稍后重试", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void mallPageShowsPromotionsWithLineBreaksOrNoActivity() {
		MainActivity activity = launch();
		GridView malls = openTile(activity, 3).findViewById(R.id.commonGridView);
		assertEquals("新街口广场", text(row(malls, 0), R.id.textTraderName_shopmall));
		tapItem(malls, 0);
		// The promotion text keeps its line break.
		assertEquals("全场满200减50\n会员双倍积分", text(shown(activity), R.id.textShopMall));
		assertEquals("服饰新品八折", text(shown(activity), R.id.textTrader));
		assertEquals(View.GONE, shown(activity).findViewById(R.id.linearLayoutProgress).getVisibility());
		tapItem(malls, 1);
		// A mall with no promotions shows the same placeholder in both text views.
		assertEquals("暂无活动", text(shown(activity), R.id.textShopMall));
		assertEquals("暂无活动", text(shown(activity), R.id.textTrader));
	}
}
