package com.brasavel.capsule.ui.msg;

import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.brasavel.capsule.R;
import com.brasavel.capsule.base.BaseActivity;
import com.brasavel.utils.GlideUtil;

/**
 * The photo of a remote-photo message (type 52): the picture at "url", with its "date" and the
 * watch's name ("nickname").
 */
public class PhotoViewActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_photo_view, R.string.photo_view_title, true);
        ImageView photo = (ImageView) findViewById(R.id.photo_view_image);
        ((TextView) findViewById(R.id.photo_view_name)).setText(getIntent().getStringExtra("nickname"));
        ((TextView) findViewById(R.id.photo_view_date)).setText(getIntent().getStringExtra("date"));
        GlideUtil.showImage(this, getIntent().getStringExtra("url"), photo);
    }
}
