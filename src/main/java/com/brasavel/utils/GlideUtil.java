/*
 * Wraps Glide so that a URL is loaded straight into an ImageView, optionally with a placeholder.
 * downloadImage lets Glide fetch the file, then copies it from Glide's result into the app's
 * Picture folder and passes the copy's path to the listener.
 */
package com.brasavel.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.brasavel.capsule.base.App;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class GlideUtil {

    public interface OnDownloadListener {
        void onDownloadComplete(String path);
    }

    public static void showImage(Context ctx, String url, ImageView view) {
        Glide.with(ctx).load(url).into(view);
    }

    public static void showImage(Context ctx, String url, ImageView view, Drawable placeholder) {
        // The placeholder also serves as the error image, so a failed load keeps showing it.
        Glide.with(ctx).load(url).placeholder(placeholder).error(placeholder).into(view);
    }

    public static void showImage(Context ctx, String url, ImageView view, int placeholderRes) {
        Glide.with(ctx).load(url).placeholder(placeholderRes).error(placeholderRes).into(view);
    }

    /**
     * Saves the picture at url as Picture/&lt;fileId&gt;.jpg in the app's directory and reports
     * the path on the main thread.
     */
    public static void downloadImage(Context ctx, final String fileId, String url,
                                     final OnDownloadListener listener) {
        final File dir = new File(App.getSdCardPath(ctx), "Picture");
        Glide.with(ctx).load(url).downloadOnly(new SimpleTarget<File>() {
            @Override
            public void onResourceReady(File resource, GlideAnimation<? super File> glideAnimation) {
                // The folder is created only once the file has actually arrived.
                dir.mkdirs();
                // Reusing a fileId overwrites the earlier copy, because FileOutputStream truncates
                // the file.
                File target = new File(dir, fileId + ".jpg");
                try {
                    copy(resource, target);
                    // The listener is optional; if the copy fails it is never called, and only the
                    // stack trace is printed.
                    if (listener != null) {
                        listener.onDownloadComplete(target.getAbsolutePath());
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private static void copy(File from, File to) throws IOException {
        InputStream in = new FileInputStream(from);
        OutputStream out = new FileOutputStream(to);
        try {
            // Copies in 8 KB chunks until read returns -1 at the end of the file.
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } finally {
            // Both streams are closed even when the copy throws.
            in.close();
            out.close();
        }
    }
}
