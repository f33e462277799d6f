package com.brasavel.capsule.push;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.google.gson.Gson;
import com.brasavel.capsule.R;
import com.brasavel.capsule.base.App;
import com.brasavel.capsule.bean.HolderBean;
import com.brasavel.capsule.bean.PushMessageData;
import com.brasavel.capsule.bean.User;
import com.brasavel.capsule.database.DBAdapter;
import com.brasavel.capsule.ui.FallOffDialog;
import com.brasavel.capsule.ui.SOSDialogActivity;
import com.brasavel.capsule.ui.SOSDialogNoAddressActivity;
import com.brasavel.utils.PushPublicUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import cn.jpush.android.api.JPushInterface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Pushes reach the app as the push stand-in hands them over: a broadcast to PushReceiver.
 */
@RunWith(RobolectricTestRunner.class)
public class PushReceiverTest {

    private static final long K7_ID = 5;
    private static final long ANDROID_ID = 7;

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        List<HolderBean> holders = new ArrayList<HolderBean>();
        holders.add(holder(K7_ID, "18", "Lily"));
        holders.add(holder(ANDROID_ID, "28", "Tom"));
        DBAdapter.saveHolders(app, holders);
    }

    private static HolderBean holder(long id, String type, String name) {
        return new Gson().fromJson("{\"holderId\":" + id + ",\"devicetype\":\"" + type
                + "\",\"holderName\":\"" + name + "\"}", HolderBean.class);
    }

    /** Sends a push the way the push service's stand-in hands it to the app. */
    private void push(String json) {
        Intent intent = new Intent(JPushInterface.ACTION_MESSAGE_RECEIVED);
        intent.addCategory("com.brasavel.capsule");
        intent.setPackage(app.getPackageName());
        intent.putExtra(JPushInterface.EXTRA_MESSAGE, json);
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String alert(long messageId, long holderId, int type, String name, String lat, String lon) {
        return "{\"messageId\":" + messageId + ",\"holderId\":" + holderId + ",\"type\":" + type
                + ",\"name\":\"" + name + "\",\"date\":\"2024-05-01 10:00:00\",\"datatime\":\"10:00\""
                + ",\"latitude\":\"" + lat + "\",\"longitude\":\"" + lon + "\""
                + ",\"address\":\"Park Road\",\"msg\":\"alert\"}";
    }

    @Test
    public void sosIsStoredMarkedNotifiedAndOpensTheAlert() {
        // An Android watch with a position gets the alert with the map.
        push(alert(901, ANDROID_ID, 14, "Tom", "22.54", "113.94"));

        List<PushMessageData> stored = DBAdapter.getPushMessageDatas_limit(app, ANDROID_ID, 10);
        assertEquals(1, stored.size());
        assertEquals(901, stored.get(0).getMessageId());
        assertTrue(NotificationCenter.isTabNew(app, NotificationCenter.TYPE_MSG, ANDROID_ID));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(nm).getNotification(PushPublicUtils.notifyId));

        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(SOSDialogActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(901, started.getLongExtra("messageId", 0));
        PushMessageData data = (PushMessageData) started.getSerializableExtra("messagedata");
        assertEquals(ANDROID_ID, data.getHolderId());

        SOSDialogActivity sos = Robolectric.buildActivity(SOSDialogActivity.class, started).setup().get();
        assertEquals("Park Road", ((TextView) sos.findViewById(R.id.tv_adress)).getText().toString());
        assertEquals("10:00", ((TextView) sos.findViewById(R.id.tv_time)).getText().toString());
    }

    @Test
    public void androidWatchSosWithoutPositionOpensTheAlertWithoutAddress() {
        push(alert(902, ANDROID_ID, 14, "Tom", "0", ""));

        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(SOSDialogNoAddressActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(ANDROID_ID, started.getLongExtra("holderId", 0));
        SOSDialogNoAddressActivity sos = Robolectric.buildActivity(SOSDialogNoAddressActivity.class, started)
                .setup().get();
        String message = ((TextView) sos.findViewById(R.id.tv_message)).getText().toString();
        assertTrue(message, message.contains("Tom"));
    }

    @Test
    public void otherWatchSosWithoutPositionStillOpensTheMapAlert() {
        push(alert(903, K7_ID, 14, "Lily", "0", "0"));

        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(SOSDialogActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void fallOffOpensTheDialogWithTheWatchName() {
        push(alert(904, K7_ID, 53, "Lily", "22.54", "113.94"));

        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(FallOffDialog.class.getName(), started.getComponent().getClassName());
        assertEquals("Lily", started.getStringExtra("name"));
        FallOffDialog dialog = Robolectric.buildActivity(FallOffDialog.class, started).setup().get();
        String message = ((TextView) dialog.findViewById(R.id.tvMsg)).getText().toString();
        assertTrue(message, message.contains("Lily"));
        assertEquals(1, DBAdapter.countAllPushData(app, K7_ID));
    }

    @Test
    public void locationPushAsksTheLocationScreenToRefresh() {
        push(alert(905, K7_ID, 12, "Lily", "22.54", "113.94"));

        boolean refresh = false;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ("refresh_position".equals(intent.getAction())
                    && intent.hasCategory("com.brasavel.capsule")) {
                refresh = true;
            }
        }
        assertTrue(refresh);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void chatPushGoesToTheChatNotToTheMessages() {
        User user = new User();
        user.setId(3);
        user.setMobile("13800000000");
        App.setUser(app, user);

        push("{\"chat\":{\"holderId\":" + K7_ID + ",\"msgType\":4,\"msg\":\"hello\",\"msgTime\":1714550400000,\"messageId\":77}}");

        assertTrue(NotificationCenter.isTabNew(app, NotificationCenter.TYPE_CHAT, K7_ID));
        assertFalse(NotificationCenter.isTabNew(app, NotificationCenter.TYPE_MSG, K7_ID));
        assertEquals(0, DBAdapter.countAllPushData(app, K7_ID));
    }
}
