/*
 * Presents a popup-style menu for choosing how to get a head image and reports the choice to the
 * caller only through the result code. Each button finishes the activity and returns the launching
 * intent, unchanged, as the result data.
 */
package com.brasavel.capsule.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.brasavel.capsule.R;

public class HeadImageChoiceActivity extends Activity {
	Intent intent;
	@ViewInject(R.id.button_take_picture)
	private Button takePicButton;
	@ViewInject(R.id.button_choice_from_photo)
	private Button choicePicButton;
	@ViewInject(R.id.button_dismiss)
	private Button dismissButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_popupmenu);
		ViewUtils.inject(this);
		intent  = getIntent();
	}

	@OnClick({R.id.button_take_picture,R.id.button_choice_from_photo,R.id.button_dismiss})
	public void onClick(View v) {
		// Result codes are 2 for take picture, 3 for choose from photos and 1 for dismiss; the
		// caller must switch on these numbers.
		switch (v.getId()) {
	    case R.id.button_take_picture:
	    	setResult(2,intent);
	    	finish();
	    	break;
	    case R.id.button_choice_from_photo:
	    	setResult(3,intent);
			finish();
	    	break;
	    case R.id.button_dismiss:
	    	setResult(1,intent);
	        finish();
			break;
		}
	}

}
