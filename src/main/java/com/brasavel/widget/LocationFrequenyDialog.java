package com.brasavel.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;

/**
 * A dialog in the given theme showing a view the caller built and wired itself.
 */
public class LocationFrequenyDialog extends Dialog {

    public LocationFrequenyDialog(Context context, int themeResId, View content) {
        super(context, themeResId);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(content);
    }
}
