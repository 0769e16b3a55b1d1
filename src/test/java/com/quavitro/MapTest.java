/*
 * Opens the single-trader map screen with the trader's name, address and coordinates passed as
 * intent extras. The map gets one overlay, and a bubble kept as its first child stays hidden until
 * the marker is tapped. tap sends a down and up pair at window coordinates, then lets queued work
 * run before anything is checked.
 */
package com.quavitro;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.maps.MapView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MapTest extends AppTestCase {

	private static void tap(MapActivityInstance activity, float x, float y) {
		// Both events use time zero and the same point, so they form a plain tap rather than a
		// drag.
		activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
		// Idling lets work posted by the touch handling finish before the caller checks the
		// bubble.
		idle();
	}

	@Test
	public void mapCentresOnTheTraderAndItsMarkerShowsTheBubble() {
		Intent intent = new Intent(app, MapActivityInstance.class);
		intent.putExtra("traderName", "金陵茶馆");
		intent.putExtra("address", "南京市中山路1号");
		// The coordinates travel as strings, not as doubles.
		intent.putExtra("longitude", "118.784");
		intent.putExtra("latitude", "32.042");
		MapActivityInstance activity = Robolectric.buildActivity(MapActivityInstance.class, intent).setup().get();
		idle();
		MapView map = activity.findViewById(R.id.map_view);
		View bubble = map.getChildAt(0);
		assertEquals(1, map.getOverlays().size());
		assertEquals(View.GONE, bubble.getVisibility());

		int[] at = new int[2];
		map.getLocationInWindow(at);
		// Gives the map's centre in window coordinates, because the events go through the
		// activity's window. For example, a map at (0, 50) that is 480 by 700 gives (240, 400).
		float x = at[0] + map.getWidth() / 2f, y = at[1] + map.getHeight() / 2f;
		// the marker stands with its bottom centre on the trader's point, the map's centre
		tap(activity, x, y - 4);
		assertEquals(View.VISIBLE, bubble.getVisibility());
		assertEquals("金陵茶馆", text(bubble, R.id.map_bubbleTitle));
		assertEquals("南京市中山路1号", text(bubble, R.id.map_bubbleText));

		// A tap well away from the marker hides the bubble again.
		tap(activity, x + 100, y + 100);
		assertEquals(View.GONE, bubble.getVisibility());
		// A point 10 pixels below the centre lies under the marker's bottom edge, so it misses the
		// marker and the bubble stays hidden.
		tap(activity, x, y + 10);
		assertEquals(View.GONE, bubble.getVisibility());
	}
}
