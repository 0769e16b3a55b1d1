/*
 * Fills the "more" menu with three image rows and handles taps on them. execute must receive the
 * menu view as its first argument. doInBackground stores that view and finds its list, then
 * publishes once so onProgressUpdate can attach the adapter on the UI thread. A tap on position 0
 * shares a text, 1 opens a feedback page and 2 opens an about page, each page appended to the
 * flipper.
 */
package com.quavitro;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.ViewFlipper;

import com.quavitro.indirectview.AboutViewTask;
import com.quavitro.indirectview.FeedBackViewTask;

import java.util.ArrayList;
import java.util.Map;

public class MoreViewTask extends AsyncTask<View, String, String> implements
		AdapterView.OnItemClickListener {
	ListView listMore;
	public ViewFlipper flipper;
	public LayoutInflater layoutInflater;

	View moreView = null;
	SimpleAdapter adapter = null;
	ArrayList<Map<String, Object>> data = new ArrayList<Map<String, Object>>();

	public MoreViewTask(ViewFlipper flipperTemp,
			LayoutInflater layoutInflaterTemp) {
		super();
		flipper = flipperTemp;
		layoutInflater = layoutInflaterTemp;
	}

	@Override
	protected void onPreExecute() {
	}

	@Override
	protected String doInBackground(View... arg0) {
		// A call to execute with no view throws ArrayIndexOutOfBoundsException here.
		moreView = arg0[0];

		listMore = (ListView) moreView.findViewById(R.id.listMore);

		publishProgress("0");

		return null;
	}

	@Override
	protected void onProgressUpdate(String... progress) {
		// The drawable order defines the row positions, and onItemClick relies on the same order:
		// share, feedback, about.
		MoreAdapter moreAdapter = new MoreAdapter(moreView.getContext(),
				new int[] { R.drawable.more_list_share,
						R.drawable.more_list_feedback,
						R.drawable.more_list_about });

		listMore.setDivider(null);
		listMore.setAdapter(moreAdapter);
		listMore.setOnItemClickListener(this);
	}

	@Override
	protected void onPostExecute(String result) {
	}

	public class MoreAdapter extends BaseAdapter {
		private Context context;
		private int[] drawables;

		public MoreAdapter(Context context, int[] drawables) {
			this.context = context;
			this.drawables = drawables;
		}

		@Override
		public int getCount() {
			// The count equals the array length, so getView never indexes past the drawables.
			return drawables.length;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View v, ViewGroup parent) {
			View view = layoutInflater.inflate(R.layout.listitemmore, null);

			ImageView image = (ImageView) view.findViewById(R.id.Image);

			image.setBackgroundResource(drawables[position]);

			return view;
		}

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		switch (position) {
		case 0:
			// The promotional text, download link included, is sent as plain text with ACTION_SEND
			// from the menu view's context.
			String strShare = "hi,我正在使用一款软件叫优惠南京，可以很方便的下载很多南京的电子优惠券，无需打印，直接展示给商家就能优惠哟，推荐你使用。下载地址 http://www.coupon-download.example/apk/app.apk";
			Intent itmsg = new Intent(Intent.ACTION_SEND);
			itmsg.putExtra(Intent.EXTRA_TEXT, strShare);
			itmsg.setType("text/plain");
			moreView.getContext().startActivity(itmsg);

			break;

		case 1: {
			View feedbackView = layoutInflater.inflate(R.layout.feedbackview,
					null);
			// The new page becomes the last child, so childCount - 1 displays it.
			flipper.addView(feedbackView);
			int childCount = flipper.getChildCount();
			flipper.setDisplayedChild(childCount - 1);
			new FeedBackViewTask(feedbackView).execute();
			break;
		}
		case 2: {
			View aboutView = layoutInflater.inflate(R.layout.aboutview, null);
			flipper.addView(aboutView);
			int childCount = flipper.getChildCount();
			flipper.setDisplayedChild(childCount - 1);
			new AboutViewTask(aboutView, layoutInflater).execute();
		}
		}
	}

}
