/*
 * Registers the device's push alias with JPush and retries on timeout. setAlias posts a message to
 * mHandler, whose handler calls setAliasAndTags with mAliasCallback. The callback logs the outcome
 * and, on error 6002 while a non-empty alias is current, reposts the same alias after 60 seconds.
 * isLogin is shared between setAlias and the callback; stopPush clears it by sending an empty
 * alias, which ends further retries.
 */
package com.brasavel.capsule.push;

import android.os.Handler;
import android.os.Message;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.lidroid.xutils.util.LogUtils;
import com.brasavel.capsule.base.App;
import com.brasavel.utils.StringUtil;

import java.util.Set;

public class PushUtils {

    private static final String TAG = PushUtils.class.getSimpleName();

    private static final int MSG_SET_ALIAS = 1001;
    /**
     * True while the last requested alias was non-empty; it gates the timeout retry.
     */
    private boolean isLogin = false;

    private final TagAliasCallback mAliasCallback = new TagAliasCallback() {
        @Override
        public void gotResult(int code, String alias, Set<String> tags) {
            String logs;
            switch (code) {
                case 0:
                    logs = "Set tag and alias success";
                    LogUtils.e(TAG + "->RegistrationID:" + JPushInterface.getRegistrationID(App.appContext));
                    break;
                case 6002:
                    logs = "Failed to set alias and tags due to timeout. Try again after 60s.";
                    if (isLogin) {
                        // Delay is 1000 * 60 ms, i.e. 60 s, and the alias resent is the one the
                        // callback reports.
                        mHandler.sendMessageDelayed(
                                mHandler.obtainMessage(MSG_SET_ALIAS, alias), 1000 * 60);
                    }
                    break;
                default:
                    logs = "Failed with errorCode = " + code;
                    break;
            }
            LogUtils.e(TAG + "->" + logs);
        }
    };

    /**
     * Built with the no-argument Handler constructor, so it is bound to the Looper of the thread
     * that first calls getInstance.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_SET_ALIAS:
                    LogUtils.e(TAG + "->Set alias in handler." + msg.obj);
                    JPushInterface.setAliasAndTags(App.appContext, (String) msg.obj, null, mAliasCallback);
                    break;
            }
        }
    };

    private static volatile PushUtils instance;

    private PushUtils() {
    }

    /**
     * Double-checked locking on the volatile field, so only one instance, and so one handler, is
     * created.
     */
    public static PushUtils getInstance() {
        if (instance == null) {
            synchronized (PushUtils.class) {
                if (instance == null)
                    instance = new PushUtils();
            }
        }
        return instance;
    }

    public void setAlias(String alias) {
        // Set before posting, so a timeout on the alias being sent sees the matching flag.
        isLogin = !StringUtil.isEmpty(alias);
        mHandler.sendMessage(mHandler.obtainMessage(MSG_SET_ALIAS, alias));
    }

    public void stopPush() {
        setAlias("");
    }
}
