/*
 * Robolectric test of the add-watch screen, run against the stub server while signed in as member
 * 1001. setUp builds the activity fresh each time. The single test submits IMEIs through the form
 * and checks that failures only produce toasts.
 */
package com.brasavel.capsule.ui.friend;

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

/**
 * Adding a watch that works is driven from the main screen (MainTabActivityTest).
 */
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

    /**
     * Fills the IMEI field and taps submit; every check happens in the test.
     */
    private void add(String imei) {
        ((EditText) activity.findViewById(R.id.add_capsule_imei)).setText(imei);
        activity.findViewById(R.id.add_capsule_submit).performClick();
    }

    @Test
    public void anEmptyImeiOrTheServersErrorShowsAToastAndTheScreenStays() throws Exception {
        // A blank IMEI of only spaces is rejected before any request, with a local toast.
        add("  ");
        assertEquals(app.getString(R.string.add_capsule_imei_empty), ShadowToast.getTextOfLatestToast());

        add("860000000000001");
        // The server's error message comes back on another thread, so the test waits for it to
        // become the latest toast.
        new UiTestSupport.Until() {
            public boolean done() {
                return "this watch is already bound".equals(ShadowToast.getTextOfLatestToast());
            }
        }.await();
        // After the error the activity stays open and no current watch is stored.
        assertFalse(activity.isFinishing());
        assertNull(DBAdapter.getCurrentHolder(app));
    }
}
