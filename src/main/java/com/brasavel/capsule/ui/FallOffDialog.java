/*
 * Shows a dialog-style activity with the watch_lose message filled in from the "name" extra; it
 * closes on confirm or on a tap outside. When a running instance receives a new intent, the
 * message is rebuilt from that intent.
 */
package com.brasavel.capsule.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.brasavel.capsule.R;

/**
 * Dialog-style screen saying the watch of the holder named in the "name" extra was taken off.
 * Tapping outside or confirming closes it.
 */
public class FallOffDialog extends Activity implements View.OnClickListener {

    @ViewInject(R.id.tvMsg)
    private TextView tvMsg;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_fall_off);
        ViewUtils.inject(this);
        // Lets a tap outside the window finish the activity, as with a dialog.
        setFinishOnTouchOutside(true);
        tvMsg.setText(String.format(getString(R.string.watch_lose), getIntent().getStringExtra("name")));
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so that getIntent below returns the new one; without it the
        // previous name would be shown again.
        setIntent(intent);
        tvMsg.setText(String.format(getString(R.string.watch_lose), getIntent().getStringExtra("name")));
    }

    /**
     * The confirm button is bound through this annotation when ViewUtils.inject runs in onCreate.
     */
    @OnClick(R.id.btConfirm)
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btConfirm:
                finish();
                break;
        }
    }

}
