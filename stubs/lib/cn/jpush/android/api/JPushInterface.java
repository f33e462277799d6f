/*
 * Stand-in for the JPush push SDK (cn.jpush.android.api). The push service is not rebuilt: this is
 * a plain stand-in holding only the members the app calls. There is no push server; a push reaches
 * the app the way the SDK hands it over, as a broadcast:
 *
 *     Intent intent = new Intent(JPushInterface.ACTION_MESSAGE_RECEIVED);
 *     intent.addCategory("com.brasavel.capsule");
 *     intent.setPackage(context.getPackageName());
 *     intent.putExtra(JPushInterface.EXTRA_MESSAGE, json);
 *     context.sendBroadcast(intent);
 *
 * which the app's PushReceiver (declared in the manifest) takes.
 */
package cn.jpush.android.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Set;

public class JPushInterface {

    /** Action of the broadcast carrying a custom message to the app. */
    public static final String ACTION_MESSAGE_RECEIVED = "cn.jpush.android.intent.MESSAGE_RECEIVED";
    /** Extra of that broadcast holding the message text (the app's JSON). */
    public static final String EXTRA_MESSAGE = "cn.jpush.android.EXTRA_MESSAGE";

    private static String sAlias;

    /** A fixed id for this installation, derived from the package. */
    public static String getRegistrationID(Context context) {
        return "standin-" + context.getPackageName();
    }

    /**
     * Keeps the alias (an empty alias means none) and answers success (code 0) on the main thread,
     * as the SDK answers after registering. Tags are not kept.
     */
    public static void setAliasAndTags(Context context, final String alias, final Set<String> tags,
                                       final TagAliasCallback callback) {
        sAlias = alias;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.gotResult(0, alias, tags);
            }
        });
    }

    /** The alias last given to setAliasAndTags, null before the first call. */
    public static String getAlias() {
        return sAlias;
    }

    /** Session statistics of the SDK; the stand-in keeps none. */
    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }
}
