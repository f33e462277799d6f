package com.brasavel.capsule.ui.launch;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.EditText;

import com.brasavel.capsule.R;
import com.brasavel.capsule.bean.ReturnBean;
import com.brasavel.capsule.http.ApiEnum;
import com.brasavel.capsule.http.BaseApi;
import com.brasavel.capsule.http.SWHttpApi;
import com.brasavel.capsule.ui.UiTestSupport;
import com.brasavel.utils.MD5;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubserver.WatchServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ForgotPasswordActivityTest {

    private WatchServer server;
    private Application app;
    private ForgotPasswordActivity activity;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = UiTestSupport.startServerSignedIn(app);
        activity = Robolectric.buildActivity(ForgotPasswordActivity.class,
                new Intent(app, ForgotPasswordActivity.class).putExtra("username", "13800000000"))
                .setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void reset(String password, String repeat) {
        ((EditText) activity.findViewById(R.id.forgot_password)).setText(password);
        ((EditText) activity.findViewById(R.id.forgot_repeat)).setText(repeat);
        activity.findViewById(R.id.forgot_submit).performClick();
    }

    @Test
    public void aDifferentRepeatStopsIt() {
        assertEquals("13800000000",
                ((EditText) activity.findViewById(R.id.forgot_mobile)).getText().toString());
        reset("newpass1", "newpass2");
        assertEquals(app.getString(R.string.register_password_mismatch), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void theNewPasswordIsSetAndLogsIn() throws Exception {
        reset("newpass1", "newpass1");
        new UiTestSupport.Until() {
            public boolean done() {
                return activity.isFinishing();
            }
        }.await();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("13800000000", shadowOf(activity).getResultIntent().getStringExtra("username"));

        final boolean[] answer = new boolean[2];
        SWHttpApi.oauth2TokenLogin(new BaseApi.SampleCallback() {
            @Override
            public void onApiResult(boolean success, String msg, ApiEnum apiEnum, ReturnBean<?> result, Object tag) {
                answer[0] = true;
                answer[1] = success;
            }
        }, "capsule_android", "capsule_secret", "13800000000", MD5.MD5Hash("newpass1"), "android-1.0",
                "en", "GMT+08:00", "");
        new UiTestSupport.Until() {
            public boolean done() {
                return answer[0];
            }
        }.await();
        assertTrue(answer[1]);
    }
}
