package com.brasavel.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.brasavel.capsule.base.App;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class CommonUtils {

    public static String time2Date(long millis, String pattern) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(millis));
    }

    /**
     * A mobile number as shown: an 11-digit number is spaced 3-4-4 ("138 0013 8000"); anything
     * else is returned as it is.
     */
    public static String respaceJtoA(String mobile) {
        if (mobile == null || !mobile.matches("\\d{11}")) {
            return mobile;
        }
        return mobile.substring(0, 3) + " " + mobile.substring(3, 7) + " " + mobile.substring(7);
    }

    /**
     * A typed mobile number as sent: the spaces are taken out.
     */
    public static String respaceAtoJ(String mobile) {
        if (mobile == null) {
            return null;
        }
        return mobile.replace(" ", "");
    }

    /**
     * Days from date ("yyyy-MM-dd") to today: 0 today, 1 yesterday; -1 when unparseable.
     */
    public static long getDay(String date) {
        try {
            Date day = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).parse(date);
            Calendar today = Calendar.getInstance();
            today.set(Calendar.HOUR_OF_DAY, 0);
            today.set(Calendar.MINUTE, 0);
            today.set(Calendar.SECOND, 0);
            today.set(Calendar.MILLISECOND, 0);
            // Rounded, so a daylight-saving hour does not shift the count.
            return Math.round((today.getTimeInMillis() - day.getTime()) / (24 * 3600 * 1000.0));
        } catch (ParseException e) {
            return -1;
        }
    }

    /**
     * The app's file directory, ending with a separator.
     */
    public static String getDir(Context ctx) {
        return App.getSdCardPath(ctx) + File.separator;
    }

    public static String getVersion(Context ctx) {
        PackageInfo info = getPackageInfo(ctx);
        return info == null ? "" : info.versionName;
    }

    public static int getVersionCode(Context ctx) {
        PackageInfo info = getPackageInfo(ctx);
        return info == null ? 0 : info.versionCode;
    }

    private static PackageInfo getPackageInfo(Context ctx) {
        try {
            return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
