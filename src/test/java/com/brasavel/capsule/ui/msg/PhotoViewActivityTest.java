package com.brasavel.capsule.ui.msg;

import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import com.brasavel.capsule.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class PhotoViewActivityTest {

    @Test
    public void showsThePhotoWithItsDateAndTheWatchsName() {
        Application app = RuntimeEnvironment.getApplication();
        PhotoViewActivity activity = Robolectric.buildActivity(PhotoViewActivity.class,
                new Intent(app, PhotoViewActivity.class).putExtra("url", "http://127.0.0.1:1/files/p.png")
                        .putExtra("date", "2024-05-01 10:00:00").putExtra("imei", "860000000000001")
                        .putExtra("nickname", "Tom")).setup().get();
        assertEquals("Tom", ((TextView) activity.findViewById(R.id.photo_view_name)).getText().toString());
        assertEquals("2024-05-01 10:00:00",
                ((TextView) activity.findViewById(R.id.photo_view_date)).getText().toString());
        assertEquals(app.getString(R.string.photo_view_title), activity.getTitle().toString());
    }
}
