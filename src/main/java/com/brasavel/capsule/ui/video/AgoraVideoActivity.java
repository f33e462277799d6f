package com.brasavel.capsule.ui.video;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.brasavel.capsule.R;
import com.brasavel.capsule.base.App;
import com.brasavel.capsule.bean.HolderBean;
import com.brasavel.capsule.database.DBAdapter;

/**
 * STAND-IN for the video and voice call screen. Calls to the watch are a device and media service
 * that is not rebuilt in this project: this screen shows the watch's name and the kind of call
 * ("TYPE" 0 video, 1 voice) for "holderId", and its hang-up button closes it. The call's time is
 * recorded for App.getLastCallTime.
 */
public class AgoraVideoActivity extends Activity {

    public static final int TYPE_VIDEO = 0;
    public static final int TYPE_VOICE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.act_video_call);
        long holderId = getIntent().getLongExtra("holderId", 0);
        int type = getIntent().getIntExtra("TYPE", TYPE_VIDEO);

        HolderBean holder = DBAdapter.getHolderById(this, holderId);
        if (holder != null) {
            ((TextView) findViewById(R.id.video_call_name)).setText(holder.getHolderName());
        }
        ((TextView) findViewById(R.id.video_call_type)).setText(type == TYPE_VOICE
                ? R.string.video_call_voice : R.string.video_call_video);
        findViewById(R.id.video_call_hang_up).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // The home tab asks for the random code before another video call within 2 minutes.
        App.setLastCallTime(holderId, System.currentTimeMillis());
    }
}
