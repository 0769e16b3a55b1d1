/*
 * Shows a bulletin string passed to the constructor; no background work is done, and onPostExecute
 * writes it into the bulltinText view on the UI thread.
 */
package com.quavitro.indirectview;

import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.quavitro.R;

public class BulltinViewTask extends AsyncTask<View, String, String>{
	View bulltinView = null;
	String strBulltin = null;
	
	public BulltinViewTask(View bulltinViewTemp,String strBulltinTemp) {
		this.bulltinView = bulltinViewTemp;
		strBulltin=strBulltinTemp;
		
	} 

	@Override
	protected void onPreExecute() {
	}

	@Override
	protected String doInBackground(View... arg0) {
		
		// Nothing is loaded here, because the text already arrives through the constructor.
		return null;
	}

	@Override
	protected void onProgressUpdate(String... progress) {
		
	}

	@Override
	protected void onPostExecute(String result) {
		TextView bulltinText=(TextView)bulltinView.findViewById(R.id.bulltinText);
		
		Log.e("test","test   "+strBulltin);
		bulltinText.setText(strBulltin);
		
	}
}
