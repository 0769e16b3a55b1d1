/*
 * Scroll view that logs touch-down, touch-up and cancel events as they pass through it, without
 * changing how they are handled.
 */
package com.quavitro.util;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.ScrollView;

//自定义ScrollView,记录触摸事件
@SuppressWarnings("unused")
public class MyScrollView extends ScrollView{
	String TAG = "test";
	public MyScrollView(Context context, AttributeSet attrs) {

        super(context, attrs);

    }
	
	 @Override
	    public boolean dispatchTouchEvent (MotionEvent ev)
	    {
	        int action = ev.getAction();

	        switch (action) 
	        {

	        case MotionEvent.ACTION_DOWN:
	        	Log.e(TAG , "dispatchTouchEvent action:ACTION_DOWN");
	            break;
	        case MotionEvent.ACTION_UP:
	        	Log.e(TAG , "dispatchTouchEvent action:ACTION_UP");
	            break;
	        case MotionEvent.ACTION_MOVE:
	            break;
	        case MotionEvent.ACTION_CANCEL:
	        	Log.e(TAG , "dispatchTouchEvent action:ACTION_CANCEL");
	            break;
	        }

	        // Returning the superclass result keeps normal dispatch to children and scrolling
	        // intact, so the logging has no effect on it.
	        return super.dispatchTouchEvent(ev);

	    }
	 
/**
 * Runs when the scroll view itself handles an event during dispatch, so one down or up can be
 * logged here and again in dispatchTouchEvent.
 */
public boolean onTouchEvent(MotionEvent event) {
	switch (event.getAction()) {
	case MotionEvent.ACTION_DOWN:
		Log.e("MyScrollView", "MyScrollView : ACTION_DOWN");
		break;
	case MotionEvent.ACTION_MOVE:
		break;
	case MotionEvent.ACTION_UP:
		Log.e("MyScrollView", "MyScrollView : ACTION_UP");
		break;			
	}
	return super.onTouchEvent(event);
}
}
