/*
 * Covers MainTabActivity as the host of four tabs tagged main_tab_0 to main_tab_3, run against a
 * signed-in WatchServer. Tests check which tab shows, the title taken from the current watch,
 * switching watches from the title popup or an incoming intent, adding a watch, an expired token
 * at start, and the tabs' red dots. startUntil builds the activity through setup and waits until
 * tab 0 exists and the title matches. Results are checked on screen and through DBAdapter's holder
 * list and current holder.
 */
package com.brasavel.capsule.ui;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.brasavel.capsule.R;
import com.brasavel.capsule.base.App;
import com.brasavel.capsule.database.DBAdapter;
import com.brasavel.capsule.http.BaseApi;
import com.brasavel.capsule.push.NotificationCenter;
import com.brasavel.capsule.ui.chat.ChatFragment;
import com.brasavel.capsule.ui.friend.AddCapsuleActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import stubserver.WatchServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainTabActivityTest {

    private WatchServer server;
    private Application app;
    private ActivityController<MainTabActivity> c;
    private MainTabActivity activity;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = UiTestSupport.startServerSignedIn(app);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private String title() {
        return ((TextView) c.get().findViewById(R.id.main_tab_title)).getText().toString();
    }

    private Fragment tab(int index) {
        return c.get().getSupportFragmentManager().findFragmentByTag("main_tab_" + index);
    }

    private void click(View v) {
        v.performClick();
        // Running the main looper after the tap lets work the click posted finish before the
        // checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void startUntil(final String title) throws Exception {
        c = Robolectric.buildActivity(MainTabActivity.class, new Intent(app, MainTabActivity.class)).setup();
        activity = c.get();
        waitTitle(title);
    }

    private void waitTitle(final String title) throws Exception {
        new UiTestSupport.Until() {
            public boolean done() {
                // Both must hold: the home fragment is added and the title text matches.
                return tab(0) != null && title.equals(title());
            }
        }.await();
    }

    /**
     * Checks that the intent opens AddCapsuleActivity and pauses and stops the main activity, as
     * leaving it would. It then fills an IMEI and the name, submits, waits for the add screen to
     * finish, and restarts the main activity. It expects five holders, the four seeded plus the
     * new one, with the new watch current.
     */
    private void addWatch(Intent opened, String name) throws Exception {
        assertEquals(AddCapsuleActivity.class.getName(), opened.getComponent().getClassName());
        c.pause().stop();
        final AddCapsuleActivity add = Robolectric.buildActivity(AddCapsuleActivity.class, opened).setup().get();
        ((EditText) add.findViewById(R.id.add_capsule_imei)).setText("860000000000009");
        ((EditText) add.findViewById(R.id.add_capsule_name)).setText(name);
        add.findViewById(R.id.add_capsule_submit).performClick();
        new UiTestSupport.Until() {
            public boolean done() {
                return add.isFinishing();
            }
        }.await();
        c.restart().start().resume();
        new UiTestSupport.Until() {
            public boolean done() {
                return DBAdapter.getHolders(app).size() == 5;
            }
        }.await();
        assertEquals(name, DBAdapter.getCurrentHolder(app).getHolderName());
    }

    @Test
    public void afterLoginShowsTheHomeTabTitledWithTheCurrentWatch() throws Exception {
        // The seed has four watches and the first, 2001, is current. Tab 0 shows, tab 1 is hidden,
        // and back finishes the activity.
        startUntil("Tom");
        assertEquals(4, DBAdapter.getHolders(app).size());
        assertEquals(2001, DBAdapter.getCurrentHolder(app).getHolderId());
        assertTrue(tab(0) instanceof MainContentFrag);
        assertFalse(tab(0).isHidden());
        assertTrue(tab(1).isHidden());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.main_tab_title_avatar).getVisibility());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void anExpiredTokenAtStartGoesBackToTheLoginScreen() throws Exception {
        // A token the server refuses: the activity finishes, toasts invalid_token, starts a screen
        // with isLogout true, and no user remains signed in.
        App.Authorization = "expired-token";
        c = Robolectric.buildActivity(MainTabActivity.class).setup();
        new UiTestSupport.Until() {
            public boolean done() {
                return c.get().isFinishing();
            }
        }.await();
        assertEquals(app.getString(R.string.invalid_token), ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(c.get()).getNextStartedActivity().getBooleanExtra("isLogout", false));
        assertNull(App.getUser(app));
    }

    @Test
    public void choosingAnotherWatchFromThePopupUpdatesTheTabs() throws Exception {
        startUntil("Tom");
        View cover = tab(0).getView().findViewById(R.id.smallMapFrame).findViewById(R.id.new_map_cover);
        // The map cover is hidden at first, shown while the title popup is open, and hidden again
        // once a watch is picked.
        assertEquals(View.GONE, cover.getVisibility());

        click(activity.findViewById(R.id.main_tab_title_bar));
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        assertEquals(View.VISIBLE, cover.getVisibility());
        ListView list = (ListView) popup.getContentView().findViewById(R.id.popup_menu_listview);
        // Item 1 is Lily (2002). Picking her makes her current and retitles the home tab, and the
        // settings tab then shows her nickname under the Setting title.
        shadowOf(list).performItemClick(1);
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(popup.isShowing());
        assertEquals(View.GONE, cover.getVisibility());
        assertEquals(2002, DBAdapter.getCurrentHolder(app).getHolderId());
        assertEquals("Lily", title());
        click(activity.findViewById(R.id.main_tab_setting));
        assertEquals("Lily", ((TextView) tab(3).getView().findViewById(R.id.tvHolderNickname)).getText().toString());
        assertEquals(activity.getString(R.string.Setting), title());
    }

    @Test
    public void addingAWatchFromTheSettingsTabMakesItCurrent() throws Exception {
        startUntil("Tom");
        click(activity.findViewById(R.id.main_tab_setting));
        click(tab(3).getView().findViewById(R.id.stvAddWatch));
        // The add button of settings tab 3 opens the add screen. After "Ben" is added, that tab
        // shows his nickname.
        addWatch(shadowOf(activity).getNextStartedActivity(), "Ben");
        assertEquals("Ben", ((TextView) tab(3).getView().findViewById(R.id.tvHolderNickname)).getText().toString());
    }

    @Test
    public void withNoWatchTheHomeTileAddsTheFirstOne() throws Exception {
        // With the server stopped at start no watches load, so the title is the Home string. A new
        // server is then started from the seed and BaseApi is pointed at its URL before the add
        // tile is tapped.
        server.stop();
        startUntil(app.getString(R.string.Home));
        server = WatchServer.start(0, "stubs/server/seed.json");
        BaseApi.setServerUrl(server.getUrl());
        click(tab(0).getView().findViewById(R.id.main_page_picture_1));
        addWatch(shadowOf(activity).getNextStartedActivity(), "Watch");
        waitTitle("Watch");
        // Once a watch exists, the home tab reports -1 as its title resource.
        assertEquals(-1, ((MainContentFrag) tab(0)).getTitleRes());
    }

    @Test
    public void theSosAlertsLookSelectsTheHolderAndTheChatTab() throws Exception {
        startUntil("Tom");
        // The launch mode is singleTask, so the SOS screen's look intent is delivered through
        // newIntent on the running instance. Holder 2002 becomes current, the chat tab (2) shows,
        // tab 0 hides, and the title reads Lily.
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK, app.getPackageManager()
                .getActivityInfo(new ComponentName(app, MainTabActivity.class), 0).launchMode);
        SOSDialogNoAddressActivity sos = Robolectric.buildActivity(SOSDialogNoAddressActivity.class,
                new Intent().putExtra("holderId", 2002L)).setup().get();
        click(sos.findViewById(R.id.btn_look));
        c.newIntent(shadowOf(sos).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2002, DBAdapter.getCurrentHolder(app).getHolderId());
        assertTrue(tab(2) instanceof ChatFragment);
        assertFalse(tab(2).isHidden());
        assertTrue(tab(0).isHidden());
        assertEquals("Lily", title());

        // Holder 9999 is not in the seed. Current stays 2002, yet the TYPE_MSG command still shows
        // tab 1.
        c.newIntent(new Intent().putExtra("holderId", 9999L).putExtra("cmd", NotificationCenter.TYPE_MSG));
        assertEquals(2002, DBAdapter.getCurrentHolder(app).getHolderId());
        assertFalse(tab(1).isHidden());
    }

    @Test
    public void aTabShowsItsRedDotWhileItIsNewForTheCurrentWatch() throws Exception {
        startUntil("Tom");
        View msgDot = activity.findViewById(R.id.main_tab_msg_dot);
        assertEquals(View.GONE, msgDot.getVisibility());
        // A flag for 2002 while 2001 is current leaves the dot hidden. Only a flag for 2001 shows
        // it.
        NotificationCenter.setTabNew(app, NotificationCenter.TYPE_MSG, true, 2002);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, msgDot.getVisibility());
        NotificationCenter.setTabNew(app, NotificationCenter.TYPE_MSG, true, 2001);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, msgDot.getVisibility());
        // Showing the tab loads it, which clears its flag.
        click(activity.findViewById(R.id.main_tab_msg));
        assertEquals(View.GONE, msgDot.getVisibility());
    }
}
