package com.brasavel.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.brasavel.capsule.R;

/**
 * Asks to confirm an action: a message, cancel and a confirm button named by the caller. Both
 * buttons close the dialog; confirm then calls onConfirm.
 */
public abstract class ConfirmDialog extends Dialog implements View.OnClickListener {

    public ConfirmDialog(Context context, int messageRes, int confirmTextRes) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_confirm);
        ((TextView) findViewById(R.id.confirm_message)).setText(messageRes);
        Button confirm = (Button) findViewById(R.id.confirm_ok);
        confirm.setText(confirmTextRes);
        confirm.setOnClickListener(this);
        findViewById(R.id.confirm_cancel).setOnClickListener(this);
    }

    public abstract void onConfirm();

    @Override
    public void onClick(View v) {
        dismiss();
        if (v.getId() == R.id.confirm_ok) {
            onConfirm();
        }
    }
}
