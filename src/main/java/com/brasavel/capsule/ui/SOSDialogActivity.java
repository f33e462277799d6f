/*
 * Shows an SOS alert built from a PushMessageData extra and lets the user open it on a map or
 * close it. setContent fills in the message, time and address on create and on each new intent. It
 * keeps the bundle, time, holder id and coordinates in fields for onClick. Opening the alert marks
 * the message read by time and holder id. As a MapInterface.AddressCallback, onGetAddress stores
 * and shows a resolved address.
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
import com.brasavel.capsule.bean.PushMessageData;
import com.brasavel.capsule.database.DBAdapter;
import com.brasavel.capsule.ui.map.MapInterface;
import com.brasavel.capsule.ui.map.PushMsgDetailMapActivity;
import com.brasavel.utils.ToastUtil;

public class SOSDialogActivity extends Activity implements MapInterface.AddressCallback {
	@ViewInject(R.id.tv_message)
	private TextView tv_message;
	@ViewInject(R.id.tv_time)
	private TextView tv_time;
	@ViewInject(R.id.tv_adress)
	private TextView tv_adress;
	private String time;
	private long holderId;
	private String lat, lon;
	private Bundle bundle;
	private PushMessageData data = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_baidu_sos_dialog);
		ViewUtils.inject(this);
		// Outside taps are ignored, so the alert has to be closed with a button.
		setFinishOnTouchOutside(false);
		setContent(getIntent());

	}

	private void setContent(Intent intent) {
		bundle = intent.getExtras();
		// With no extras, the fields keep their previous values and the views keep their current
		// text.
		if (bundle != null) {
			data = (PushMessageData) bundle.getSerializable("messagedata");
			String message = String
					.format(getString(R.string.act_sos_meeage), data.getName());
			time = data.getDatatime();
			holderId = data.getHolderId();
			lat = data.getLatitude();
			lon = data.getLongitude();
			String adress = data.getAddress();
			tv_message.setText(message);
			tv_time.setText(time);
			data.setDatatime(time);
			// The message id comes from a separate "messageId" extra, not from the serialized
			// data.
			data.setMessageId(bundle.getLong("messageId"));
			// A missing address can arrive as null, as an empty string or as the text "null"; all
			// three show the message_jiexi_adress placeholder.
			if (adress != null && !adress.equals("") && !adress.equals("null")) {
				tv_adress.setText(adress);
			} else {
				tv_adress.setText(R.string.message_jiexi_adress);
			}

		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setContent(intent);
	}

	@OnClick({ R.id.btn_look, R.id.btn_close })
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_close:
			finish();
			break;
		case R.id.btn_look:
			// Coordinates are scaled to integer millionths, so "22.5" becomes 22500000. A value
			// that truncates to 0 on either axis counts as missing and shows a toast instead of
			// the map.
			int lonE6 = (int) (Double.parseDouble(lon) * 1E6);
			int latE6 = (int) (Double.parseDouble(lat) * 1E6);
			if (lonE6 == 0 || latE6 == 0) {
				ToastUtil.show(SOSDialogActivity.this,
						getString(R.string.coordinate_info));
			} else {
				Intent intent = new Intent(SOSDialogActivity.this,
						PushMsgDetailMapActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
			}
			// Runs whether or not the map opened, so tapping look always marks the alert read.
			DBAdapter.updateIsReadBy(this, time, holderId);
			finish();
			break;
		}
	}

	@Override
	public void onGetAddressStart(double lat, double lon) {

	}

	@Override
	public void onGetAddress(double lat, double lon, boolean success,
			String address) {
		// Skipped once the activity is finishing, so a late callback does not write to a closing
		// screen.
		if (!isFinishing()) {
			if (success) {
				DBAdapter.updateMessageAdress(SOSDialogActivity.this, address,
						data);
				tv_adress.setText(address);
			} else {
				tv_adress.setText(R.string.adress_loading);
			}
		}
	}
}
