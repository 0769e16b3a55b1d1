/*
 * Builds the About screen's list. doInBackground fills strList with a fixed company blurb, the
 * version name of the installed package, and four contact lines. onPostExecute then runs on the UI
 * thread, wraps that same list in an AboutAdapter, and attaches it to the aboutList ListView
 * inside aboutView. Rows therefore appear in the order the strings were added.
 */
package com.quavitro.indirectview;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.quavitro.R;

import java.util.ArrayList;

public class AboutViewTask extends AsyncTask<Void, String, String> {
	public LayoutInflater layoutInflater;
	ArrayList<String> strList = new ArrayList<String>();
	View aboutView = null;

	public AboutViewTask(View aboutViewTemp, LayoutInflater layoutInflaterTemp) {
		super();
		this.aboutView = aboutViewTemp;
		this.layoutInflater = layoutInflaterTemp;
	}

	@Override
	protected String doInBackground(Void... params) {
		strList.add("    “优惠南京”是示例网络科技有限公司旗下产品。优惠南京致力于在手机上为广大消费者提供方便，快捷，环保的电子优惠券，同时为商家拓展精准营销渠道。我们的产品系列包括优惠南京wap网站、优惠南京Android客户端、优惠南京iPhone客户端。");
		PackageInfo pinfo = null;
		try {
			// Reads the version name of the package named com.quavitro and shows it as the second
			// row.
			pinfo = aboutView.getContext().getPackageManager().getPackageInfo("com.quavitro", PackageManager.GET_CONFIGURATIONS);
		} catch (PackageManager.NameNotFoundException e) {
			Log.e("getPackageInfo", "getPackageInfo exception");
		}
		strList.add("软件版本：\n" + pinfo.versionName);
		
		strList.add("电话：\n010-12345678");
		strList.add("Email：\ncontact@coupon.example");
		strList.add("官方网站：\nwww.coupon.example");
		strList.add("公司地址：\n示例市示例路1号示例大厦101");
		return null;
	}

	@Override
	protected void onPostExecute(String result) {
		AboutAdapter adapter = new AboutAdapter(aboutView.getContext(), strList);
		ListView tempList = (ListView) aboutView.findViewById(R.id.aboutList);
		tempList.setAdapter(adapter);
	}

	/**
	 * Inner class, so getView can use the enclosing task's layoutInflater; it has one row per
	 * string in the list it is given.
	 */
	public class AboutAdapter extends BaseAdapter {
		private Context context;
		private ArrayList<String> strList;

		public AboutAdapter(Context context, ArrayList<String> strListTemp) {
			this.context = context;
			this.strList = strListTemp;

		}

		public int getCount() {
			return strList.size();
		}

		public Object getItem(int position) {
			// Returns the position itself rather than the string, and getItemId does the same.
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View v, ViewGroup parent) {
			TextView tv;
			// Inflates a fresh listitemabout row on every call and ignores the recycled view v,
			// then puts the string at position into its aboutItem text.
			v = layoutInflater.inflate(R.layout.listitemabout, null);
			tv = (TextView) v.findViewById(R.id.aboutItem);
			tv.setText(strList.get(position));
			return v;

		}
	}
}
