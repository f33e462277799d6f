package com.brasavel.capsule.constants;

import android.net.Uri;

/**
 * Content URIs notified when the stored positions or holders change.
 */
public class ContentUri {

    public static final Uri POSITION_CONTENT_URI = Uri.parse("content://com.brasavel.capsule/position");

    public static final Uri HOLDER_CONTENT_URI = Uri.parse("content://com.brasavel.capsule/holder");
}
