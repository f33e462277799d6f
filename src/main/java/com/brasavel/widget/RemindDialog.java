package com.brasavel.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.TextView;

import com.brasavel.capsule.R;

/**
 * Tells the user that the watch is about to call the given phone (the remote monitor). The whole
 * area (id rl) is there for the caller to close it on a tap.
 */
public class RemindDialog extends Dialog {

    public RemindDialog(Context context, String phone) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_remind);
        ((TextView) findViewById(R.id.remind_message)).setText(
                context.getString(R.string.widget_remind_message, phone));
    }
}
