/*
 * Stand-in for the device maps add-on (com.google.android.maps), a renderer that can't be had here.
 * It holds only what MapActivityInstance calls, enough for the map page to run.
 */
package com.google.android.maps;

/** Keeps the centre and zoom that MapView projects with. */
public class MapController {
	private final MapView mapView;
	GeoPoint center = new GeoPoint(0, 0);
	int zoom = 1;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	/**
	 * Any level is kept; the add-on clamps to its zoom range.
	 */
	public int setZoom(int zoomLevel) {
		zoom = zoomLevel;
		mapView.requestLayout();
		return zoom;
	}

	public void setCenter(GeoPoint point) {
		center = point;
		mapView.requestLayout();
	}

	public void animateTo(GeoPoint point) {
		setCenter(point);
	}
}
