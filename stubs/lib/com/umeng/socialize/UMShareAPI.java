/*
 * UMShareAPI: a plain stand-in for the Umeng social SDK (third-party sign-in and share), which no
 * registry serves; it is not rebuilt. Written from the app's callers, called members only.
 * No platform app is opened: getPlatformInfo answers with an identity kept per platform on this
 * device (the same platform always gives the same open id), with an access token that lasts
 * until deleteOauth forgets that sign-in.
 */
package com.umeng.socialize;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class UMShareAPI {

    /** Action codes handed to UMAuthListener. */
    private static final int ACTION_DELETE = 1;
    private static final int ACTION_GET_PROFILE = 2;

    private static final String PREFS = "umeng_socialize_standin";
    /** A granted token lasts 90 days. */
    private static final long TOKEN_LIFE = 90L * 24 * 60 * 60 * 1000;

    private final SharedPreferences mPrefs;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private UMShareConfig mConfig;

    private UMShareAPI(Context context) {
        mPrefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static UMShareAPI get(Context context) {
        // The state lives in the preferences, so each call may hand out a new object.
        return new UMShareAPI(context);
    }

    public void setShareConfig(UMShareConfig config) {
        mConfig = config;
    }

    /** No platform page is opened, so nothing comes back here. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /**
     * Signs in with the platform and answers onComplete on the main thread. The map holds the
     * platform's user id ("id" for Sina, "openid" for QQ and WeChat), "accessToken" and
     * "expiration" (epoch milliseconds).
     */
    public void getPlatformInfo(Activity activity, final SHARE_MEDIA platform,
                                final UMAuthListener listener) {
        String name = platform.name();
        String openId = mPrefs.getString("openid_" + name, null);
        if (openId == null) {
            openId = name.toLowerCase(Locale.US) + "_" + UUID.randomUUID().toString().replace("-", "");
        }
        String token = mPrefs.getString("token_" + name, null);
        long expiration = mPrefs.getLong("expiration_" + name, 0);
        if (token == null || expiration < System.currentTimeMillis()) {
            token = UUID.randomUUID().toString().replace("-", "");
            expiration = System.currentTimeMillis() + TOKEN_LIFE;
        }
        mPrefs.edit()
                .putString("openid_" + name, openId)
                .putString("token_" + name, token)
                .putLong("expiration_" + name, expiration)
                .apply();

        final Map<String, String> data = new HashMap<String, String>();
        data.put(platform == SHARE_MEDIA.SINA ? "id" : "openid", openId);
        data.put("accessToken", token);
        data.put("expiration", String.valueOf(expiration));
        if (listener == null) {
            return;
        }
        listener.onStart(platform);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(platform, ACTION_GET_PROFILE, data);
            }
        });
    }

    /**
     * Forgets the platform's sign-in (its access token); the next getPlatformInfo grants a new
     * one. The platform account, and so its open id, stays the same.
     */
    public void deleteOauth(Activity activity, final SHARE_MEDIA platform,
                            final UMAuthListener listener) {
        String name = platform.name();
        mPrefs.edit()
                .remove("token_" + name)
                .remove("expiration_" + name)
                .apply();
        if (listener == null) {
            return;
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(platform, ACTION_DELETE, new HashMap<String, String>());
            }
        });
    }
}
