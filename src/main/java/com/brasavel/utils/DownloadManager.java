package com.brasavel.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.brasavel.capsule.R;
import com.brasavel.capsule.base.App;

/**
 * The app-update prompt: shows the release notes and starts DownloadService on "download".
 */
public class DownloadManager {

    /** The status the server gives an update that must be installed. */
    public static final int STATUS_FORCE = 2;

    private Context context;
    private String downloadUrl;
    private String content;

    public DownloadManager(Context context, String downloadUrl, String content) {
        this.context = context;
        this.downloadUrl = downloadUrl;
        this.content = content;
        // From now on the settings row shows "new version", and a tap downloads this URL.
        App.isHasVersion = downloadUrl;
    }

    /**
     * A forced update (STATUS_FORCE) can only be downloaded; any other status may also be put
     * off.
     */
    public void showCheckDialog(int status, final Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(R.string.set_hasnewversion)
                .setMessage(content)
                .setCancelable(status != STATUS_FORCE)
                .setPositiveButton(R.string.settings_download, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // App.isDownload keeps a second tap from starting another download.
                        if (App.isDownload) {
                            ToastUtil.show(context, R.string.set_downloading);
                            return;
                        }
                        App.isDownload = true;
                        Intent intent = new Intent(context, DownloadService.class);
                        intent.putExtra("downloadUrl", downloadUrl);
                        context.startService(intent);
                    }
                });
        if (status != STATUS_FORCE) {
            builder.setNegativeButton(R.string.cancel, null);
        }
        builder.show();
    }
}
