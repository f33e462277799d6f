/*
 * Keeps app-wide state in static fields: the app context, the http token and file host (loaded
 * from private preferences in onCreate), and the update flags. The logged-in user is stored in the
 * same preferences as Gson JSON, next to per-watch last call times, and logout and entry to the
 * main tabs are driven from here together with push registration. A table maps device type strings
 * to capability bitmasks, which the is/has predicates query through one shared lookup. Methods
 * that use appContext rely on onCreate having run first.
 */
package com.brasavel.capsule.base;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.brasavel.capsule.bean.User;
import com.brasavel.capsule.database.DBAdapter;
import com.brasavel.capsule.http.BaseApi;
import com.brasavel.capsule.push.PushUtils;
import com.brasavel.capsule.ui.MainTabActivity;
import com.brasavel.capsule.ui.friend.AddCapsuleActivity;
import com.brasavel.capsule.ui.launch.WelcomeActivity;
import com.brasavel.utils.StringUtil;
import com.google.gson.Gson;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Global state: the stored user, the http base data, the update state and the device-type
 * capabilities.
 */
public class App extends Application {

    /**
     * Every preference here (user JSON, token, file host, call times) lives in this one file, so
     * getUser, setUser and exitToLogin all read and clear the same store.
     */
    private static final String PREFS_NAME = "capsule_prefs";
    private static final String KEY_USER = "user";
    private static final String KEY_ACCESS_TOKEN = "access_token";
    private static final String KEY_FILE_URL = "fileurl";
    /**
     * A prefix with the holder id appended, so each watch gets its own key: holder 42 is stored
     * under "last_call_time_42".
     */
    private static final String KEY_LAST_CALL = "last_call_time_";

    public static Context appContext;

    public static String client_id = "capsule_android";
    public static String client_secret = "capsule_secret";
    public static String Authorization = "";
    public static String REAL_FILE_HOST = "";
    /**
     * "2" not checked yet, "0" no newer version, anything else the download URL.
     */
    public static String isHasVersion = "2";
    public static boolean isDownload = false;

    // Capability flags of a device type.
    private static final int ANDROID = 1;
    /**
     * Each flag is its own bit, from bit 0 (ANDROID) to bit 14 (ALARM), so all of a type's
     * capabilities OR into one int and has() tests one bit with AND.
     */
    private static final int K7 = 1 << 1;
    private static final int HOSAN = 1 << 2;
    private static final int K9 = 1 << 3;
    private static final int CANDY = 1 << 4;
    private static final int GEN1 = 1 << 5;
    private static final int GEN2 = 1 << 6;
    private static final int STEP = 1 << 7;
    private static final int CONTACTS = 1 << 8;
    private static final int TRACKING = 1 << 9;
    private static final int CONCERN = 1 << 10;
    private static final int CLASS = 1 << 11;
    private static final int GEOFENCE = 1 << 12;
    private static final int FRIENDS = 1 << 13;
    private static final int ALARM = 1 << 14;

    /**
     * Device type string -> capability flags. Unknown types have none.
     */
    private static final Map<String, Integer> DEVICE_TYPES = new HashMap<String, Integer>();

    static {
        // Some types share the same set, for example "28", "29" and "30"; a type missing from this
        // table makes every predicate below return false.
        DEVICE_TYPES.put("1", GEN1 | TRACKING | GEOFENCE);
        DEVICE_TYPES.put("6", CANDY | GEOFENCE | CONTACTS);
        DEVICE_TYPES.put("8", GEN2 | GEOFENCE | CONCERN);
        DEVICE_TYPES.put("11", GEN1 | TRACKING | GEOFENCE | CONTACTS);
        DEVICE_TYPES.put("18", K7 | STEP | GEOFENCE | FRIENDS | ALARM | CLASS | CONTACTS);
        DEVICE_TYPES.put("20", GEN2 | STEP | GEOFENCE | CONTACTS | CONCERN);
        DEVICE_TYPES.put("21", GEN2 | GEOFENCE | CONTACTS | CONCERN | ALARM);
        DEVICE_TYPES.put("22", GEN2 | CONTACTS | GEOFENCE | CONCERN);
        DEVICE_TYPES.put("23", CANDY | GEOFENCE | CLASS);
        DEVICE_TYPES.put("24", K7 | K9 | STEP | GEOFENCE | FRIENDS | ALARM | CLASS | CONTACTS);
        DEVICE_TYPES.put("25", K7 | HOSAN | STEP | GEOFENCE | FRIENDS | ALARM | CLASS | CONTACTS);
        DEVICE_TYPES.put("28", ANDROID | STEP | GEOFENCE | FRIENDS | ALARM | CONTACTS);
        DEVICE_TYPES.put("29", ANDROID | STEP | GEOFENCE | FRIENDS | ALARM | CONTACTS);
        DEVICE_TYPES.put("30", ANDROID | STEP | GEOFENCE | FRIENDS | ALARM | CONTACTS);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before anything else because getLastCallTime and setLastCallTime read their
        // preferences through this static context.
        appContext = getApplicationContext();
        // The token and file host survive restarts in the preferences written at login.
        Authorization = getSharedPrefs(this).getString(KEY_ACCESS_TOKEN, "");
        REAL_FILE_HOST = getSharedPrefs(this).getString(KEY_FILE_URL, "");
    }

    public static SharedPreferences getSharedPrefs(Context ctx) {
        return ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The logged-in user, or null when none is stored.
     */
    public static User getUser(Context ctx) {
        // The null default tells "no user stored" apart from a stored one.
        String json = getSharedPrefs(ctx).getString(KEY_USER, null);
        if (json == null) {
            return null;
        }
        // Each call parses a new User object, so changes made to it are kept only when passed back
        // to setUser.
        return new Gson().fromJson(json, User.class);
    }

    /**
     * A null user removes the stored one.
     */
    public static void setUser(Context ctx, User user) {
        SharedPreferences.Editor editor = getSharedPrefs(ctx).edit();
        if (user == null) {
            editor.remove(KEY_USER);
        } else {
            editor.putString(KEY_USER, new Gson().toJson(user));
        }
        // commit writes to disk before it returns, so the removal or update is persisted by the
        // time the caller goes on, as exitToLogin does right after.
        editor.commit();
    }

    /**
     * Hands the request header data to the http layer.
     */
    public static void setHttpData(String version, String authorization, String lang,
                                   String timezone, String clientId) {
        BaseApi.setHttpData(version, authorization, lang, timezone, clientId);
    }

    /**
     * Forgets the user, the token and the local data, stops push and opens the login screen as a
     * new task.
     */
    public static void exitToLogin(Activity activity) {
        setUser(activity, null);
        // The local database is wiped along with the user, so the next account starts without the
        // previous one's data.
        DBAdapter.delAllData(activity);
        getSharedPrefs(activity).edit().remove(KEY_ACCESS_TOKEN).commit();
        // The in-memory token is cleared too, since onCreate loads it only once and later requests
        // would otherwise still carry the old value.
        Authorization = "";
        PushUtils.getInstance().stopPush();
        Intent intent = new Intent(activity, WelcomeActivity.class);
        intent.putExtra("isLogout", true);
        // NEW_TASK together with CLEAR_TASK removes every screen of the current task, so Back
        // cannot return to a logged-in screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        activity.finish();
    }

    /**
     * Registers the signed-in user for push (the server's alias, else the mobile) and opens the
     * main tabs; finish closes the calling screen.
     */
    public static void startMain(Activity activity, boolean finish) {
        // Requires a stored user: getUser gives null when none is stored, and the next line
        // dereferences the result.
        User user = getUser(activity);
        // An empty or null alias falls back to the mobile number; for example an alias of ""
        // registers push under the user's mobile.
        PushUtils.getInstance().setAlias(StringUtil.isEmpty(user.getAlias())
                ? user.getMobile() : user.getAlias());
        activity.startActivity(new Intent(activity, MainTabActivity.class));
        if (finish) {
            activity.finish();
        }
    }

    public static void showAddCapsule(Activity activity) {
        activity.startActivity(new Intent(activity, AddCapsuleActivity.class));
    }

    /**
     * Time in ms of the last video or voice call with the holder, -1 when there was none.
     */
    public static long getLastCallTime(long holderId) {
        // -1 is returned when this holder has no stored time.
        return getSharedPrefs(appContext).getLong(KEY_LAST_CALL + holderId, -1);
    }

    public static void setLastCallTime(long holderId, long time) {
        // apply saves asynchronously, unlike setUser's commit, so this call does not wait for the
        // disk write.
        getSharedPrefs(appContext).edit().putLong(KEY_LAST_CALL + holderId, time).apply();
    }

    /**
     * The app's own external files directory, or its internal one when there is no external
     * storage.
     */
    public static String getSdCardPath(Context ctx) {
        File dir = ctx.getExternalFilesDir(null);
        if (dir == null) {
            // getExternalFilesDir gives null when external storage is unavailable, so the internal
            // directory is used instead.
            dir = ctx.getFilesDir();
        }
        return dir.getAbsolutePath();
    }

    private static boolean has(String deviceType, int flag) {
        Integer flags = DEVICE_TYPES.get(deviceType);
        // Example: type "24" holds STEP (bit 7, value 128), so has("24", STEP) is true; "6" lacks
        // it and gives false; a type absent from the table gives null and therefore false.
        return flags != null && (flags & flag) != 0;
    }

    public static boolean isAndroidDevice(String deviceType) {
        return has(deviceType, ANDROID);
    }

    public static boolean isBabyK7(String deviceType) {
        return has(deviceType, K7);
    }

    public static boolean isHosan(String deviceType) {
        return has(deviceType, HOSAN);
    }

    public static boolean isK9(String deviceType) {
        return has(deviceType, K9);
    }

    public static boolean isCandy(String deviceType) {
        return has(deviceType, CANDY);
    }

    public static boolean isGen1(String deviceType) {
        return has(deviceType, GEN1);
    }

    public static boolean isGen2(String deviceType) {
        return has(deviceType, GEN2);
    }

    public static boolean hasStepCount(String deviceType) {
        return has(deviceType, STEP);
    }

    public static boolean hasContacts(String deviceType) {
        return has(deviceType, CONTACTS);
    }

    public static boolean hasTrackingMode(String deviceType) {
        return has(deviceType, TRACKING);
    }

    public static boolean hasConcernTime(String deviceType) {
        return has(deviceType, CONCERN);
    }

    public static boolean hasClassMode(String deviceType) {
        return has(deviceType, CLASS);
    }

    public static boolean hasGeofencing(String deviceType) {
        return has(deviceType, GEOFENCE);
    }

    public static boolean hasFriends(String deviceType) {
        return has(deviceType, FRIENDS);
    }

    public static boolean hasAlarm(String deviceType) {
        return has(deviceType, ALARM);
    }
}
