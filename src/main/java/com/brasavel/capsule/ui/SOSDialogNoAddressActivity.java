/*
 * Shows an SOS alert, with no address or map, for the holder whose id arrives in the "holderId"
 * extra. Close only finishes the activity; look opens MainTabActivity with the same holder id and
 * command 2 and then finishes.
 */
package com.brasavel.capsule.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.brasavel.capsule.R;
import com.brasavel.capsule.bean.HolderBean;
import com.brasavel.capsule.database.DBAdapter;

public class SOSDialogNoAddressActivity extends Activity {
	@ViewInject(R.id.tv_message)
	private TextView tv_message;
	private long holderId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.act_android_device_sos_dialog);
		ViewUtils.inject(this);
		setFinishOnTouchOutside(false);

		// Defaults to 0 when the extra is absent; if no holder matches the id, the message keeps
		// its layout text.
		holderId = getIntent().getLongExtra("holderId", 0);
		HolderBean holderDto = DBAdapter.getHolderById(this, holderId);
		if (holderDto != null) {
			String message = String.format(
					getString(R.string.sosDialogMessage),
					holderDto.getHolderName());
			tv_message.setText(message);
		}

	}

	@OnClick({ R.id.btn_look, R.id.btn_close })
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_close:
			finish();
			break;
		case R.id.btn_look:
			Intent mIntent = new Intent(this, MainTabActivity.class);
			mIntent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
			mIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			// The holder id and the command value 2 are sent as extras for MainTabActivity to act
			// on.
			mIntent.putExtra("holderId", holderId);
			mIntent.putExtra("cmd", 2);
			startActivity(mIntent);

			finish();
			break;
		}
	}

}
