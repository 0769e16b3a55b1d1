package com.quavitro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;
import android.widget.ViewFlipper;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

public class StartTest extends AppTestCase {

	@Test
	public void noSdCardShowsDialogWhoseButtonFinishes() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		MainActivity activity = launch();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(dialog).getMessage().toString().startsWith("无SD卡! 无法使用。"));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void noNetworkShowsDialogLeadingToFavourites() {
		setNetwork(false);
		MainActivity activity = launch();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(dialog).getMessage().toString().startsWith("无网络连接! 只能使用收藏功能"));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		ViewFlipper flipper = activity.findViewById(R.id.flipper);
		assertEquals(1, flipper.getDisplayedChild());
		TextView noCoupon = flipper.getChildAt(1).findViewById(R.id.noCoupon);
		assertEquals(View.VISIBLE, noCoupon.getVisibility());
	}
}
