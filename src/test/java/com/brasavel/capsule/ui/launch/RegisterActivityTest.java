package com.brasavel.capsule.ui.launch;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.EditText;

import com.brasavel.capsule.R;
import com.brasavel.capsule.ui.UiTestSupport;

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
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RegisterActivityTest {

    private WatchServer server;
    private Application app;
    private RegisterActivity activity;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = UiTestSupport.startServerSignedIn(app);
        activity = Robolectric.buildActivity(RegisterActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void register(String mobile, String password, String repeat) {
        ((EditText) activity.findViewById(R.id.register_mobile)).setText(mobile);
        ((EditText) activity.findViewById(R.id.register_password)).setText(password);
        ((EditText) activity.findViewById(R.id.register_repeat)).setText(repeat);
        activity.findViewById(R.id.register_submit).performClick();
    }

    @Test
    public void emptyFieldsAndADifferentRepeatStopIt() {
        register("", "abc123", "abc123");
        assertEquals(app.getString(R.string.login_username_empty), ShadowToast.getTextOfLatestToast());
        register("13811112222", "", "");
        assertEquals(app.getString(R.string.login_password_empty), ShadowToast.getTextOfLatestToast());
        register("13811112222", "abc123", "abc124");
        assertEquals(app.getString(R.string.register_password_mismatch), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void theNewAccountGoesBackWithItsMobileAndPassword() throws Exception {
        register("13811112222", "abc123", "abc123");
        new UiTestSupport.Until() {
            public boolean done() {
                return activity.isFinishing();
            }
        }.await();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent data = shadowOf(activity).getResultIntent();
        assertEquals("13811112222", data.getStringExtra("username"));
        assertEquals("abc123", data.getStringExtra("password"));
    }

    @Test
    public void aMobileAlreadyRegisteredShowsTheServersMessage() throws Exception {
        register("13800000000", "abc123", "abc123");
        new UiTestSupport.Until() {
            public boolean done() {
                return "this mobile is already registered".equals(ShadowToast.getTextOfLatestToast());
            }
        }.await();
        assertFalse(activity.isFinishing());
    }
}
