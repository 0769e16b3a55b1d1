/*
 * Stand-in for the device maps add-on (com.google.android.maps), a renderer that can't be had here.
 * It holds only what MapActivityInstance calls, enough for the map page to run.
 */
package com.google.android.maps;

import android.app.Activity;

public abstract class MapActivity extends Activity {
	protected abstract boolean isRouteDisplayed();
}
