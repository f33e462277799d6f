package com.brasavel.capsule.ui.friend;

import android.app.Activity;
import android.app.Application;
import android.widget.EditText;

import com.brasavel.capsule.R;
import com.brasavel.capsule.database.DBAdapter;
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
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AddCapsuleActivityTest {

    private WatchServer server;
    private Application app;
    private AddCapsuleActivity activity;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = UiTestSupport.startServerSignedIn(app);
        activity = Robolectric.buildActivity(AddCapsuleActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void add(String imei, String name) {
        ((EditText) activity.findViewById(R.id.add_capsule_imei)).setText(imei);
        ((EditText) activity.findViewById(R.id.add_capsule_name)).setText(name);
        activity.findViewById(R.id.add_capsule_submit).performClick();
    }

    @Test
    public void anEmptyImeiShowsItsToastAndSendsNothing() {
        add("  ", "Ben");
        assertEquals(app.getString(R.string.add_capsule_imei_empty), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void theServersErrorIsShown() throws Exception {
        add("860000000000001", "Ben");
        new UiTestSupport.Until() {
            public boolean done() {
                return "this watch is already bound".equals(ShadowToast.getTextOfLatestToast());
            }
        }.await();
        assertFalse(activity.isFinishing());
        assertNull(DBAdapter.getCurrentHolder(app));
    }

    @Test
    public void theNewWatchBecomesCurrentAndTheScreenCloses() throws Exception {
        add("860000000000009", "Ben");
        new UiTestSupport.Until() {
            public boolean done() {
                return activity.isFinishing();
            }
        }.await();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("Ben", DBAdapter.getCurrentHolder(app).getHolderName());
        assertEquals("18", DBAdapter.getCurrentHolder(app).getDevicetype());
    }
}
