/*
 * Keeps per-tab "new" badge flags in the app's shared preferences and announces each change with
 * an ACTION_TAB_NEW_CHANGED broadcast in category com.brasavel.capsule, so listeners can read the
 * flags back through isTabNew. The TYPE_ constants are the tab numbers used in the preference
 * keys. The two-argument pair uses one global key per tab; the holderId overloads keep a separate
 * key per holder.
 */
package com.brasavel.capsule.push;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.brasavel.capsule.base.App;

public class NotificationCenter {

    public final static String ACTION_TAB_NEW_CHANGED = "action_tab_new";
    public final static int TYPE_MAIN = 0;
    public final static int TYPE_MSG = 1;
    public final static int TYPE_CHAT = 2;
    public final static int TYPE_SETTING = 3;
    public final static int TYPE_DISCOVER = 4;
    public final static int TYPE_CHAT_MSG = 5;


    /**
     * Reads key "tab" plus the type, e.g. "tab2" for TYPE_CHAT; a missing key or null preferences
     * gives false.
     */
    public static boolean isTabNew(Context ctx, int type) {
        SharedPreferences mPreference = App.getSharedPrefs(ctx);
        if (mPreference != null)
            return mPreference.getBoolean("tab" + type, false);
        return false;
    }

    public static void setTabNew(Context ctx, int type, boolean isNew) {
        // Written synchronously with commit before the broadcast goes out, so a receiver that
        // reads back sees the new value.
        App.getSharedPrefs(ctx).edit().putBoolean("tab" + type, isNew).commit();
        ctx.sendBroadcast(new Intent(ACTION_TAB_NEW_CHANGED).addCategory("com.brasavel.capsule"));
    }

    /**
     * Key is "tab" + holderId + type with no separator, so holder 7 with TYPE_CHAT reads "tab72".
     */
    public static boolean isTabNew(Context ctx, int type, long holderId) {
        SharedPreferences mPreference = App.getSharedPrefs(ctx);
        if (mPreference != null)
            return mPreference.getBoolean("tab" + holderId + type, false);
        return false;
    }

    public static void setTabNew(Context ctx, int type, boolean isNew, long holderId) {
        if (isNew == false && type == TYPE_CHAT) {
            App.getSharedPrefs(ctx).edit().putBoolean("tab" + holderId + type, isNew).commit();
        }
        App.getSharedPrefs(ctx).edit().putBoolean("tab" + holderId + type, isNew).commit();
        ctx.sendBroadcast(new Intent(ACTION_TAB_NEW_CHANGED).addCategory("com.brasavel.capsule"));
    }
}
