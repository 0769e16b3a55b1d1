package com.quavitro;

import android.app.Application;
import android.location.Location;
import android.util.Log;

import com.quavitro.newview.FoodGridViewTask;

/**
 * Process-wide holder for location and food-list state that other screens read and write, reset to
 * fixed defaults in onCreate.
 */
public class MyApplication  extends Application {
	private final String TAG = "MyApplication";

	public Location location;

	public boolean locationEnable;
	public FoodGridViewTask foodGridViewTask;
	public int position;
	public boolean eatFlag;
	public FoodGridViewTask.ListForLoadingTask listForLoadingTask;

	@Override
	public void onCreate() {
	    super.onCreate();
	    Log.e(TAG, "need MyApplication onCreate...");
	    location = null;
	    locationEnable = true;
	    foodGridViewTask = null;
	    // Starts at -1, which is outside any list index.
	    position = -1;
	    eatFlag = true;
	}

	public void onDestroy() {
		Log.e(TAG, "need MyApplication onDestroy...!!!!!");
	}
}
