/*
 * Stand-in for the MobclickAgent analytics service, which can't be had here.
 * Each call the app makes only logs; nothing is sent anywhere.
 */
package com.mobclick.android;

import android.content.Context;
import android.util.Log;

public class MobclickAgent {
	private static final String TAG = "MobclickAgent";

	public static void onResume(Context context) {
		Log.d(TAG, "onResume " + context);
	}

	public static void onPause(Context context) {
		Log.d(TAG, "onPause " + context);
	}

	public static void setDefaultReportPolicy(Context context, int policy) {
		Log.d(TAG, "setDefaultReportPolicy " + policy);
	}

	public static void onError(Context context) {
		Log.d(TAG, "onError " + context);
	}

	public static void onEvent(Context context, String event) {
		Log.d(TAG, "onEvent " + event);
	}

	public static void onEvent(Context context, String event, String label) {
		Log.d(TAG, "onEvent " + event + " " + label);
	}
}
