package com.brasavel.widget;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.brasavel.capsule.R;

/**
 * One progress dialog for the whole app: a spinner with a message. Showing a new one closes the
 * one before; dismissing with a message shows that message as a toast.
 */
public class ProgressHUD extends Dialog {

    private static ProgressHUD sProgressHUD;

    private ProgressHUD(Context context, CharSequence message) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.widget_progress_hud);
        ((TextView) findViewById(R.id.progress_hud_message)).setText(message);
        // Only the result of the running request closes it.
        setCancelable(false);
    }

    /**
     * The context must be an Activity, since the dialog needs its window.
     */
    public static void showProgress(Context context, int msgRes) {
        dismissProgress(context);
        sProgressHUD = new ProgressHUD(context, context.getText(msgRes));
        sProgressHUD.show();
    }

    public static void dismissProgress(Context context) {
        if (sProgressHUD != null) {
            if (sProgressHUD.isShowing()) {
                sProgressHUD.dismiss();
            }
            sProgressHUD = null;
        }
    }

    /**
     * Closes the progress and tells the result: success and failure both show msg as a toast. An
     * empty msg shows nothing.
     */
    public static void dismissProgress(Context context, boolean success, String msg) {
        dismissProgress(context);
        if (!TextUtils.isEmpty(msg)) {
            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
        }
    }

    public static void dismissProgress(Context context, boolean success, int msgRes) {
        dismissProgress(context, success, context.getString(msgRes));
    }
}
