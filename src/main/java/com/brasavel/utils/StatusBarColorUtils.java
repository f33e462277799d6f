package com.brasavel.utils;

import android.app.Activity;
import android.view.WindowManager;

public class StatusBarColorUtils {

    /**
     * Lets the screen draw under a see-through status bar, or restores the normal bar.
     */
    public static void setTranslucentStatusBar(Activity activity, boolean translucent) {
        if (translucent) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        } else {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }
}
