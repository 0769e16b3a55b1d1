/*
 * Stand-in for the device maps add-on (com.google.android.maps), a renderer that can't be had here.
 * It holds only what MapActivityInstance calls, enough for the map page to run.
 */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * A plain map: no tiles, only its overlays drawn over a flat projection of the controller's
 * centre and zoom (256 pixels for the whole 360 degrees at zoom 0).
 */
public class MapView extends ViewGroup {
	private final MapController controller = new MapController(this);
	private final List<Overlay> overlays = new ArrayList<Overlay>();

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
	}

	public MapController getController() {
		return controller;
	}

	/**
	 * Empty here; the add-on shows zoom buttons when this is on.
	 */
	public void setBuiltInZoomControls(boolean on) {
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	private double pixelsPerMicroDegree() {
		return 256.0 * (1 << controller.zoom) / 360e6;
	}

	/**
	 * Latitude scales linearly like longitude, unlike the add-on's Mercator projection.
	 */
	Point toPixels(GeoPoint p) {
		double scale = pixelsPerMicroDegree();
		return new Point(
				(int) Math.round(getWidth() / 2.0 + (p.getLongitudeE6() - controller.center.getLongitudeE6()) * scale),
				(int) Math.round(getHeight() / 2.0 - (p.getLatitudeE6() - controller.center.getLatitudeE6()) * scale));
	}

	GeoPoint fromPixels(float x, float y) {
		double scale = pixelsPerMicroDegree();
		return new GeoPoint(
				(int) Math.round(controller.center.getLatitudeE6() - (y - getHeight() / 2.0) / scale),
				(int) Math.round(controller.center.getLongitudeE6() + (x - getWidth() / 2.0) / scale));
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only the lift counts, as a tap; the add-on also pans on drag.
		if (event.getAction() == MotionEvent.ACTION_UP) {
			GeoPoint p = fromPixels(event.getX(), event.getY());
			for (Overlay overlay : overlays) {
				if (overlay.onTap(p, this)) {
					return true;
				}
			}
		}
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// One pass with shadow false; the add-on also draws a shadow pass first.
		for (Overlay overlay : overlays) {
			overlay.draw(canvas, this, false);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		measureChildren(widthMeasureSpec, heightMeasureSpec);
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			LayoutParams lp = (LayoutParams) child.getLayoutParams();
			Point at = toPixels(lp.point != null ? lp.point : controller.center);
			Rect frame = new Rect();
			Gravity.apply(lp.alignment, child.getMeasuredWidth(), child.getMeasuredHeight(),
					new Rect(at.x, at.y, at.x, at.y), frame);
			child.layout(frame.left, frame.top, frame.right, frame.bottom);
		}
	}

	@Override
	protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
		return p instanceof LayoutParams;
	}

	@Override
	protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
		return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, null, LayoutParams.BOTTOM_CENTER);
	}

	public static class LayoutParams extends ViewGroup.LayoutParams {
		public static final int BOTTOM_CENTER = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;

		public GeoPoint point;
		public int alignment;

		public LayoutParams(int width, int height, GeoPoint point, int alignment) {
			super(width, height);
			this.point = point;
			this.alignment = alignment;
		}
	}
}
