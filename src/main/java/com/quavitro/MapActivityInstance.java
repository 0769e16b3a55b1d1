/*
 * Shows one trader's location on a map, with a marker that opens a popup bubble holding the
 * trader's name and address. onCreate reads the name, address and coordinate strings from the
 * intent, centres and zooms the map, inflates the popup and starts AddOverlayTask. That task
 * builds a one-item marker overlay and, on the UI thread, attaches it and the hidden popup to the
 * map. Tapping the marker moves the popup to the stored point and shows it; any touch release
 * elsewhere hides it again.
 */
package com.quavitro;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;
import com.mobclick.android.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class MapActivityInstance extends MapActivity {
	public ViewFlipper flipper;
	public LayoutInflater layoutInflater;
	View mapViewParent = null;
	public SQLiteDatabase dbDownload;
	public SQLiteDatabase db;
	String traderName;
	String address;
	double latitude;
	double longitude;
	private MapView mapView;
	private MapController mapController;
	private List<Overlay> mapOverlaysShow;
	private Drawable drawable;
	private CustomItemizedOverlay itemizedOverlay;
	private View popView;
	private GeoPoint pointNow;
	/**
	 * Kept parallel to the overlay's items, so onTap can read the point for an item by using the
	 * same index.
	 */
	private ArrayList<GeoPoint> geoPoints = new ArrayList<GeoPoint>();

	public void onResume() {
		super.onResume();
		// Paired with the call in onPause so the analytics agent sees each session start and end.
		MobclickAgent.onResume(this);
	}

	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must come before setContentView, or the platform throws; it enables the title-bar
		// spinner used below.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.mapview);

		setProgressBarIndeterminateVisibility(true);

		Intent intent = getIntent();
		traderName = intent.getStringExtra("traderName");
		address = intent.getStringExtra("address");
		// The extras arrive as strings. A missing extra makes parseDouble throw
		// NullPointerException, and a malformed one throws NumberFormatException.
		latitude = Double.parseDouble(intent.getStringExtra("latitude"));
		longitude = Double.parseDouble(intent.getStringExtra("longitude"));

		mapView = (MapView) findViewById(R.id.map_view);

		mapController = mapView.getController();
		mapView.setBuiltInZoomControls(true);
		mapController.setZoom(14);

		popView = getLayoutInflater().inflate(R.layout.overlay_pop, null);

		// GeoPoint takes integer microdegrees, and the cast truncates: a latitude of 32.5 becomes
		// 32500000.
		pointNow = new GeoPoint((int) (latitude * 1E6), (int) (longitude * 1E6));

		mapController.setCenter(pointNow);

		new AddOverlayTask().execute();

	}

	/**
	 * Required by MapActivity; returns true.
	 */
	protected boolean isRouteDisplayed() {
		return true;
	}

	/**
	 * The popup is hidden before super dispatches the event. A release on the marker then reaches
	 * onTap within the same dispatch and shows it again.
	 */
	public boolean dispatchTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP) {
			Log.e("dispatchTouchEvent", "into mapview dispatchTouchEvent.....");

			popView.setVisibility(View.GONE);
		}
		return super.dispatchTouchEvent(event);
	}

	/**
	 * Builds the marker overlay in doInBackground and attaches it to the map only in onPostExecute
	 * on the UI thread.
	 */
	public class AddOverlayTask extends AsyncTask<Void, String, String> {

		@Override
		protected String doInBackground(Void... arg0) {
			// 获取地图图层
			mapOverlaysShow = mapView.getOverlays();
			// 准备图标
			drawable = MapActivityInstance.this.getResources().getDrawable(
					R.drawable.tradermark);

			// 创建自定义的ItemizedOverlay
			itemizedOverlay = new CustomItemizedOverlay(drawable,
					MapActivityInstance.this);

			// 创建自定义的Overlay数据项
			for (int i = 0; i < 1; i++) {

				// The loop runs exactly once, placing the single marker on the same point used for
				// the map centre.
				GeoPoint point = new GeoPoint((int) (latitude * 1E6),
						(int) (longitude * 1E6));

				geoPoints.add(point);

				// Title and snippet are fixed; the bubble takes its text from traderName and
				// address in onTap instead.
				OverlayItem overlayitem = new OverlayItem(point, "测试", "123");
				// 为Overlay增加数据项
				itemizedOverlay.addOverlay(overlayitem);

			}
			return null;
		}

		/**
		 * The popup is attached with a null point and kept hidden, so it has no position until
		 * onTap sets one.
		 */
		@Override
		protected void onPostExecute(String result) {
			// 为地图图层加入itemizedOverlay
			mapOverlaysShow.add(itemizedOverlay);
			mapView.addView(popView, new MapView.LayoutParams(
					MapView.LayoutParams.WRAP_CONTENT,
					MapView.LayoutParams.WRAP_CONTENT, null,
					MapView.LayoutParams.BOTTOM_CENTER));
			popView.setVisibility(View.GONE);
			popView.bringToFront();
			setProgressBarIndeterminateVisibility(false);

		}

	}

	/**
	 * Holds the markers in mapOverlays. Every addOverlay call must be matched by a geoPoints entry
	 * at the same index for onTap to work.
	 */
	class CustomItemizedOverlay extends ItemizedOverlay<OverlayItem> {
		private ArrayList<OverlayItem> mapOverlays = new ArrayList<OverlayItem>();
		private Context context;

		public CustomItemizedOverlay(Drawable defaultMarker) {
			// boundCenterBottom anchors the marker image at its bottom centre on the point.
			super(boundCenterBottom(defaultMarker));
		}

		public CustomItemizedOverlay(Drawable defaultMarker, Context context) {
			this(defaultMarker);
			this.context = context;
		}

		/**
		 * Called by populate() for each index from 0 to size()-1.
		 */
		@Override
		protected OverlayItem createItem(int i) {
			return mapOverlays.get(i);
		}

		@Override
		public int size() {
			return mapOverlays.size();
		}

		/**
		 * Points the popup's layout params at the tapped item's GeoPoint, animates the map there
		 * and relayouts the popup. The bubble's text views are found through the activity because
		 * the popup lives inside the map view. Returning true consumes the tap.
		 */
		@Override
		protected boolean onTap(int index) {
			MapView.LayoutParams geoLP = (MapView.LayoutParams) popView
					.getLayoutParams();
			geoLP.point = geoPoints.get(index);

			mapController.animateTo(geoLP.point);
			// 手工更新气泡标签的布局
			mapView.updateViewLayout(popView, geoLP);
			// 设置气泡标签可见性
			popView.setVisibility(View.VISIBLE);

			// 设置气泡标签内容
			TextView mapBubbleTitle = (TextView) findViewById(R.id.map_bubbleTitle);
			TextView mapBubbleText = (TextView) findViewById(R.id.map_bubbleText);
			mapBubbleTitle.setText(traderName);
			mapBubbleText.setText(address);

			popView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Log.e("123", "enter into popView setOnClickListener");

					popView.setVisibility(View.VISIBLE);
					Log.e("121212", "11111111111111");

				}
			});
			return true;
		}

		public void addOverlay(OverlayItem overlay) {
			mapOverlays.add(overlay);
			// populate() must follow every change to the list so ItemizedOverlay rebuilds its item
			// cache from size() and createItem.
			populate();
		}
	}

}
