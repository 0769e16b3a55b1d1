/*
 * Collects a nickname in a text field and returns it as this activity's result. The OK click trims
 * the input, then either shows a notice and stays open, or finishes with RESULT_OK.
 */
package com.quavitro;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

/**
 * Asks for the nickname that the points page needs. OK with a name hands it back to MainActivity
 * as the extra "nickname"; back hands nothing back.
 */
public class EnterNickNameActivity extends Activity implements View.OnClickListener {
	EditText editNickname;
	TextView notice;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.enternicknameactivity);

		editNickname = (EditText) findViewById(R.id.editnickname);
		notice = (TextView) findViewById(R.id.notice);
		Button btnOk = (Button) findViewById(R.id.btn_ok);
		btnOk.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Trimming comes first, so input of only spaces, such as "  ", counts as empty. The notice
		// is set and the activity stays open with no result.
		String nickname = editNickname.getText().toString().trim();
		if (nickname.equals("")) {
			notice.setText("昵称不能为空");
			return;
		}
		Intent data = new Intent();
		data.putExtra("nickname", nickname);
		setResult(RESULT_OK, data);
		finish();
	}
}
