package com.brasavel.capsule.ui;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.brasavel.capsule.R;
import com.brasavel.capsule.bean.HolderBean;
import com.brasavel.capsule.database.DBAdapter;
import com.brasavel.capsule.push.NotificationCenter;
import com.brasavel.capsule.ui.friend.AddCapsuleActivity;
import com.brasavel.capsule.ui.chat.ChatFragment;
import com.brasavel.capsule.ui.msg.MessageFrag;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubserver.WatchServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The main screen against the server stand-in's seed (member 1001: Tom 2001, Lily 2002, Max 2003,
 * Amy 2004).
 */
@RunWith(RobolectricTestRunner.class)
public class MainTabActivityTest {

    private WatchServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = UiTestSupport.startServerSignedIn(app);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static String title(MainTabActivity activity) {
        return ((TextView) activity.findViewById(R.id.main_tab_title)).getText().toString();
    }

    private static Fragment tab(MainTabActivity activity, int index) {
        return activity.getSupportFragmentManager().findFragmentByTag("main_tab_" + index);
    }

    private MainTabActivity startLoaded(Intent intent, final String expectedTitle) throws Exception {
        final MainTabActivity activity = Robolectric.buildActivity(MainTabActivity.class, intent)
                .setup().get();
        new UiTestSupport.Until() {
            public boolean done() {
                return expectedTitle.equals(title(activity));
            }
        }.await();
        return activity;
    }

    @Test
    public void afterLoginShowsTheHomeTabTitledWithTheCurrentWatch() throws Exception {
        MainTabActivity activity = startLoaded(new Intent(app, MainTabActivity.class), "Tom");

        assertEquals(4, DBAdapter.getHolders(app).size());
        assertEquals(2001, DBAdapter.getCurrentHolder(app).getHolderId());
        assertTrue(tab(activity, 0) instanceof MainContentFrag);
        assertFalse(tab(activity, 0).isHidden());
        assertTrue(tab(activity, 1).isHidden());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.main_tab_title_avatar).getVisibility());
    }

    @Test
    public void choosingAnotherWatchFromThePopupUpdatesTheTabs() throws Exception {
        MainTabActivity activity = startLoaded(new Intent(app, MainTabActivity.class), "Tom");

        View cover = tab(activity, 0).getView().findViewById(R.id.smallMapFrame)
                .findViewById(R.id.new_map_cover);
        assertEquals(View.GONE, cover.getVisibility());

        activity.findViewById(R.id.main_tab_title_bar).performClick();
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        // Over the home tab the map shows as its still while the popup is open.
        assertEquals(View.VISIBLE, cover.getVisibility());
        ListView list = (ListView) popup.getContentView().findViewById(R.id.popup_menu_listview);
        shadowOf(list).performItemClick(1);
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(popup.isShowing());
        assertEquals(View.GONE, cover.getVisibility());
        assertEquals(2002, DBAdapter.getCurrentHolder(app).getHolderId());
        assertEquals("Lily", title(activity));
        // The settings tab shows the watch it was handed.
        activity.findViewById(R.id.main_tab_setting).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Lily", ((TextView) tab(activity, 3).getView().findViewById(R.id.tvHolderNickname))
                .getText().toString());
        assertEquals(activity.getString(R.string.Setting), title(activity));
    }

    @Test
    public void theCmdExtraSelectsTheHolderAndTheChatTab() throws Exception {
        DBAdapter.saveHolders(app, new java.util.ArrayList<HolderBean>());
        Intent intent = new Intent(app, MainTabActivity.class).putExtra("holderId", 2001L).putExtra("cmd", 2);
        MainTabActivity activity = startLoaded(intent, "Tom");
        assertTrue(tab(activity, 2) instanceof ChatFragment);

        // Later, from the SOS alert of another watch.
        Intent sos = new Intent(app, MainTabActivity.class).putExtra("holderId", 2002L)
                .putExtra("cmd", NotificationCenter.TYPE_CHAT);
        activity.onNewIntent(sos);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(2002, DBAdapter.getCurrentHolder(app).getHolderId());
        assertFalse(tab(activity, 2).isHidden());
        assertTrue(tab(activity, 0).isHidden());
        assertEquals("Lily", title(activity));
    }

    @Test
    public void anUnknownHolderIdLeavesTheCurrentOne() throws Exception {
        MainTabActivity activity = startLoaded(new Intent(app, MainTabActivity.class), "Tom");

        activity.onNewIntent(new Intent(app, MainTabActivity.class).putExtra("holderId", 9999L)
                .putExtra("cmd", NotificationCenter.TYPE_MSG));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(2001, DBAdapter.getCurrentHolder(app).getHolderId());
        assertFalse(tab(activity, 1).isHidden());
    }

    @Test
    public void aTabShowsItsRedDotWhileItIsNewForTheCurrentWatch() throws Exception {
        MainTabActivity activity = startLoaded(new Intent(app, MainTabActivity.class), "Tom");
        View msgDot = activity.findViewById(R.id.main_tab_msg_dot);
        assertEquals(View.GONE, msgDot.getVisibility());

        NotificationCenter.setTabNew(app, NotificationCenter.TYPE_MSG, true, 2002);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, msgDot.getVisibility());

        NotificationCenter.setTabNew(app, NotificationCenter.TYPE_MSG, true, 2001);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, msgDot.getVisibility());

        // Showing the tab clears it.
        activity.findViewById(R.id.main_tab_msg).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(tab(activity, 1) instanceof MessageFrag);
        assertEquals(View.GONE, msgDot.getVisibility());
    }

    @Test
    public void aWatchAddedMeanwhileBecomesCurrentWhenTheScreenShowsAgain() throws Exception {
        ActivityController<MainTabActivity> controller = Robolectric.buildActivity(MainTabActivity.class,
                new Intent(app, MainTabActivity.class)).setup();
        final MainTabActivity activity = controller.get();
        new UiTestSupport.Until() {
            public boolean done() {
                return "Tom".equals(title(activity));
            }
        }.await();

        controller.pause().stop();
        final AddCapsuleActivity add = Robolectric.buildActivity(AddCapsuleActivity.class).setup().get();
        ((EditText) add.findViewById(R.id.add_capsule_imei)).setText("860000000000009");
        ((EditText) add.findViewById(R.id.add_capsule_name)).setText("Ben");
        add.findViewById(R.id.add_capsule_submit).performClick();
        new UiTestSupport.Until() {
            public boolean done() {
                return add.isFinishing();
            }
        }.await();
        controller.restart().start().resume();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Ben", title(activity));
        new UiTestSupport.Until() {
            public boolean done() {
                return DBAdapter.getHolders(app).size() == 5;
            }
        }.await();
        assertEquals("Ben", DBAdapter.getCurrentHolder(app).getHolderName());
    }

    @Test
    public void backLeavesTheApp() throws Exception {
        MainTabActivity activity = startLoaded(new Intent(app, MainTabActivity.class), "Tom");
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
