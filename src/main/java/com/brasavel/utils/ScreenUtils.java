package com.brasavel.utils;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;

public class ScreenUtils {

    public static int getScreenWidth(Context ctx) {
        return ctx.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context ctx) {
        return ctx.getResources().getDisplayMetrics().heightPixels;
    }

    public static int dpToPxInt(Context ctx, float dp) {
        return (int) (dp * ctx.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * A font size drawn for a 720 px wide screen, scaled to this screen's width.
     */
    public static int getfontsize(Context ctx, int size) {
        return Math.max(1, size * getScreenWidth(ctx) / 720);
    }

    /**
     * Whether the soft keyboard is serving a view.
     */
    public static boolean softInputActive(Context ctx) {
        InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
        return imm.isActive();
    }
}
