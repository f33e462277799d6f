package com.brasavel.capsule.ui.chat;

import android.content.Context;
import android.text.TextUtils;

import com.brasavel.capsule.base.App;

import java.io.File;

/**
 * Hands out the chat store and voice file paths of one user and one watch.
 */
public class ChatDbFactory {

    private static ChatDatabase.Helper sHelper;
    private static Context sHelperContext;

    /**
     * Returns null without a context, user or watch. One database helper is shared for as long as
     * the application stays the same.
     */
    public static synchronized ChatDatabase createDbWrapper(Context context, String userId, String holderId) {
        if (context == null || TextUtils.isEmpty(userId) || TextUtils.isEmpty(holderId)) {
            return null;
        }
        Context appContext = context.getApplicationContext();
        if (sHelper == null || sHelperContext != appContext) {
            sHelper = new ChatDatabase.Helper(appContext);
            sHelperContext = appContext;
        }
        return new ChatDatabase(sHelper, userId, holderId);
    }

    /**
     * A new .amr path named by the current time, in the app's chat folder of this user and watch
     * (created if missing).
     */
    public static String generateFilePath(String userId, String holderId) {
        File dir = new File(App.getSdCardPath(App.appContext) + File.separator + "chat"
                + File.separator + userId + "_" + holderId);
        dir.mkdirs();
        return new File(dir, System.currentTimeMillis() + ".amr").getAbsolutePath();
    }
}
