/*
 * Bundles the views, databases and coupon that are handed around together as one object. The first
 * constructor fills both databases and leaves coupon null. The second fills the download database
 * and coupon but leaves db null, so callers must know which constructor built an instance.
 */
package com.quavitro.params;

import android.database.sqlite.SQLiteDatabase;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ViewFlipper;

import com.quavitro.db.Coupon;

public class Params {
	public ViewFlipper flipper = null;
	public LayoutInflater layoutInflater = null;
	public SQLiteDatabase db = null;
	public SQLiteDatabase dbDownload = null;
	public View view = null;
	public Coupon coupon;

	public Params(ViewFlipper flipper, LayoutInflater layoutInflater, SQLiteDatabase db,SQLiteDatabase dbDownloadTemp,View view) {
		super();
		this.flipper = flipper;
		this.layoutInflater = layoutInflater;
		this.db = db;
		this.dbDownload = dbDownloadTemp;
		this.view = view;
	}
	
	public Params(ViewFlipper flipper, LayoutInflater layoutInflater,SQLiteDatabase dbDownloadTemp,View view,Coupon couponTemp) {
		super();
		this.flipper = flipper;
		this.layoutInflater = layoutInflater;
		this.dbDownload = dbDownloadTemp;
		this.view = view;
		this.coupon = couponTemp;
	}

}
