package com.brasavel.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.FileOutputStream;
import java.io.IOException;

public class ImageUtils {

    /**
     * Decodes the picture at path, subsampled by powers of two until it fits maxWidth x
     * maxHeight. Null when it cannot be decoded.
     */
    public static Bitmap decodeFile(String path, int maxWidth, int maxHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sampleSize = 1;
        while (options.outWidth / sampleSize > maxWidth || options.outHeight / sampleSize > maxHeight) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * Writes the bitmap as a JPEG of the given quality.
     */
    public static void writeToFile(String path, Bitmap bitmap, int quality) {
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(path);
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Scales the picture at srcPath to fit maxW x maxH, keeping its proportions, and writes it
     * to dstPath as a JPEG (srcPath and dstPath may be the same file).
     */
    public static void compressImage(String srcPath, String dstPath, int maxW, int maxH, int quality) {
        Bitmap bitmap = decodeFile(srcPath, maxW * 2, maxH * 2);
        if (bitmap == null) {
            return;
        }
        float scale = Math.min(1f, Math.min((float) maxW / bitmap.getWidth(),
                (float) maxH / bitmap.getHeight()));
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap,
                Math.max(1, Math.round(bitmap.getWidth() * scale)),
                Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
        writeToFile(dstPath, scaled, quality);
    }
}
