/*
 * onStartCommand creates the notification channel, works out the target file from the URL and
 * posts an ongoing notification. It then hands the transfer to FileApi.downloadFile. Success and
 * failure both end in done, which replaces that notification, releases App.isDownload and stops
 * the service.
 */
package com.brasavel.utils;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.brasavel.capsule.R;
import com.brasavel.capsule.base.App;
import com.brasavel.capsule.bean.ReturnBean;
import com.brasavel.capsule.http.ApiEnum;
import com.brasavel.capsule.http.BaseApi;
import com.brasavel.capsule.http.FileApi;

import java.io.File;

/**
 * Downloads the new version given as "downloadUrl" into the app's download folder, shows it in a
 * notification, clears App.isDownload and stops.
 */
public class DownloadService extends Service {

    private static final String CHANNEL_ID = "download";
    /**
     * Every state is posted under this one id, so each notification replaces the one before it.
     */
    private static final int NOTIFY_ID = 1001;

    private NotificationManager notificationManager;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android 8; creating a channel that already exists
        // again does no harm.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
        String url = intent.getStringExtra("downloadUrl");
        File dir = new File(getCacheDir(), "download");
        dir.mkdirs();
        String name = url.substring(url.lastIndexOf('/') + 1);
        File file = new File(dir, name.length() > 0 ? name : "update.apk");

        // Indeterminate progress, and marked ongoing so it cannot be swiped away while the
        // download runs.
        notificationManager.notify(NOTIFY_ID, builder(R.string.set_downloading)
                .setProgress(0, 0, true).setOngoing(true).build());
        FileApi.downloadFile(new BaseApi.SampleCallback() {
            @Override
            public void onSuccess(Object result, ApiEnum apiEnum, Object tag) {
                done(builder(R.string.settings_download_done));
            }

            @Override
            public void onApiResult(boolean success, String msg, ApiEnum apiEnum,
                    ReturnBean<?> result, Object tag) {
                // done is called here only for a failure; success is handled in onSuccess.
                if (!success) {
                    done(builder(R.string.settings_download_failed));
                }
            }
        }, url, file.getAbsolutePath(), null);
        // If the system kills the service, it is not recreated to resume the download.
        return START_NOT_STICKY;
    }

    private NotificationCompat.Builder builder(int textRes) {
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(textRes));
    }

    private void done(NotificationCompat.Builder builder) {
        notificationManager.notify(NOTIFY_ID, builder.build());
        // Cleared before stopping, so the update prompt can start a new download again.
        App.isDownload = false;
        stopSelf();
    }
}
