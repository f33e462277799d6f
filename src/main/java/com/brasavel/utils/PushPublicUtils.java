package com.brasavel.utils;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.brasavel.capsule.R;
import com.brasavel.capsule.base.App;
import com.brasavel.capsule.bean.HolderBean;
import com.brasavel.capsule.bean.PushMessageData;
import com.brasavel.capsule.database.DBAdapter;
import com.brasavel.capsule.push.NotificationCenter;
import com.brasavel.capsule.ui.FallOffDialog;
import com.brasavel.capsule.ui.MainTabActivity;
import com.brasavel.capsule.ui.SOSDialogActivity;
import com.brasavel.capsule.ui.SOSDialogNoAddressActivity;

/**
 * Handles one push message (an alert from a watch): stores it, marks the messages tab new for its
 * watch, posts the notification and opens the alert screens its type calls for.
 */
public class PushPublicUtils {

    /**
     * Id of the notification every push replaces; the messages tab cancels it when shown.
     */
    public static final int notifyId = 1001;

    private static final String CHANNEL_ID = "push_message";
    private static final int TYPE_LOCATION = 12;
    private static final int TYPE_SOS = 14;
    private static final int TYPE_FALL_OFF = 53;

    public static void onPushMessage(Context context, PushMessageData data) {
        DBAdapter.savePushData(context, data);
        NotificationCenter.setTabNew(context, NotificationCenter.TYPE_MSG, true, data.getHolderId());
        showNotification(context, data);
        switch (data.getType()) {
            case TYPE_LOCATION:
                // An open location screen stops its locating animation.
                context.sendBroadcast(new Intent("refresh_position").addCategory("com.brasavel.capsule"));
                break;
            case TYPE_SOS:
                HolderBean holder = DBAdapter.getHolderById(context, data.getHolderId());
                // An Android watch may send its SOS before it has a fix; that alert names the watch
                // only. Either coordinate being 0 (or missing) counts as no position.
                boolean noPosition = StringUtil.toDouble(data.getLatitude(), 0.0) == 0
                        || StringUtil.toDouble(data.getLongitude(), 0.0) == 0;
                Intent sos;
                if (holder != null && App.isAndroidDevice(holder.getDevicetype()) && noPosition) {
                    sos = new Intent(context, SOSDialogNoAddressActivity.class);
                    sos.putExtra("holderId", data.getHolderId());
                } else {
                    sos = new Intent(context, SOSDialogActivity.class);
                    sos.putExtra("messagedata", data);
                    sos.putExtra("messageId", data.getMessageId());
                }
                sos.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                context.startActivity(sos);
                break;
            case TYPE_FALL_OFF:
                Intent fallOff = new Intent(context, FallOffDialog.class);
                fallOff.putExtra("name", data.getName());
                fallOff.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                context.startActivity(fallOff);
                break;
        }
    }

    /**
     * The watch's name and the message; a tap opens the messages tab of that watch.
     */
    private static void showNotification(Context context, PushMessageData data) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH));
        }
        Intent intent = new Intent(context, MainTabActivity.class);
        intent.putExtra("holderId", data.getHolderId());
        intent.putExtra("cmd", NotificationCenter.TYPE_MSG);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pending = PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        String title = StringUtil.isEmpty(data.getName()) ? context.getString(R.string.app_name) : data.getName();
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentTitle(title)
                .setContentText(data.getMsg())
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(true)
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setContentIntent(pending);
        manager.notify(notifyId, builder.build());
    }
}
