/*
 * Drives the home tab, MainContentFrag, inside MainTabActivity against a signed-in WatchServer.
 * setUp builds the activity, waits until the title shows the first seeded watch, takes the
 * fragment tagged main_tab_0 and its view, and runs a second of looper time. Tests switch the
 * shown watch with pick, tap tiles and check the next started activity through opens, or feed
 * results straight into onApiResult and read the tile texts. Looper time moves only through tick,
 * so timeouts and periodic loads are checked by advancing the main looper's clock.
 */
package com.brasavel.capsule.ui;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.*;
import android.os.Looper;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.TextView;

import com.brasavel.capsule.R;
import com.brasavel.capsule.base.App;
import com.brasavel.capsule.bean.*;
import com.brasavel.capsule.database.DBAdapter;
import com.brasavel.capsule.http.ApiEnum;
import com.brasavel.capsule.ui.friend.AddCapsuleActivity;
import com.brasavel.capsule.ui.picture.*;
import com.brasavel.capsule.ui.setting.watch.*;
import com.brasavel.capsule.ui.video.AgoraVideoActivity;
import com.brasavel.utils.ReservoirUtils;
import com.brasavel.widget.RemindDialog;
import com.brasavel.widget.progressbar.RoundProgressBar;
import com.google.gson.Gson;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import java.util.*;
import java.util.concurrent.TimeUnit;

import stubserver.WatchServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Seed: Tom 2001 K7, Lily 2002 Android, Max 2003 Gen1, Amy 2004 Gen2 without SIM.
 */
@RunWith(RobolectricTestRunner.class)
public class MainContentFragTest {

    private WatchServer server;
    private Application app;
    private MainTabActivity activity;
    private MainContentFrag frag;
    private View home;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = UiTestSupport.startServerSignedIn(app);
        activity = Robolectric.buildActivity(MainTabActivity.class).setup().get();
        // "Tom" is the seed's watch 2001, the holder that is current after sign-in.
        await(activity.getWindow().getDecorView(), R.id.main_tab_title, "Tom");
        frag = (MainContentFrag) activity.getSupportFragmentManager().findFragmentByTag("main_tab_0");
        home = frag.getView();
        // The tab's loads start 200 to 600 ms after it shows.
        tick(1000);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static String text(View root, int id) {
        TextView v = (TextView) root.findViewById(id);
        // A view that is not VISIBLE counts as empty text. An await on a hidden view therefore
        // keeps waiting, and asserting "" passes for a hidden view as well as a blank one.
        return v.getVisibility() == View.VISIBLE ? v.getText().toString() : "";
    }

    /**
     * Waits for visible, non-empty text that contains part. With part "" this waits for any
     * visible text, as the picture test does.
     */
    private static void await(final View root, final int id, final String part) throws Exception {
        new UiTestSupport.Until() {
            public boolean done() {
                String text = text(root, id);
                return !text.isEmpty() && text.contains(part);
            }
        }.await();
    }

    private View v(int id) {
        return home.findViewById(id);
    }

    private static void tick(long ms) {
        // Runs the main looper's tasks that fall due within ms of looper time.
        shadowOf(Looper.getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS);
    }

    private void pick(long holderId) {
        // Switches the shown watch through onNewIntent with a holderId extra, then runs a second
        // of looper time so the tasks posted by the switch run.
        activity.onNewIntent(new Intent().putExtra("holderId", holderId));
        tick(1000);
    }

    private Intent next() {
        // Each call removes one started intent, newest first, and gives null once none are left.
        return shadowOf(activity).getNextStartedActivity();
    }

    private Intent click(int id) {
        // A null result means the tap started no activity, as the no-SIM and verification-code
        // cases check.
        v(id).performClick();
        return next();
    }

    private Intent opens(int id, Class<?> screen) {
        Intent started = click(id);
        // Fails unless the tap started exactly the given screen class.
        assertEquals(screen.getName(), started.getComponent().getClassName());
        return started;
    }

    private static long holderOf(Intent intent) {
        // Screens get the watch as a serialized HolderBean under "current_holder".
        return ((HolderBean) intent.getSerializableExtra("current_holder")).getHolderId();
    }

    /**
     * The given map frame must be visible and the picture frame must have the given visibility.
     * The three tiles' texts, in the order row 1 column 2, row 2 column 1, row 2 column 2, must
     * end with the given labels, so a value such as "5230" may come before the step label.
     */
    private void assertLayout(int map, int pictures, int... labels) {
        assertEquals(View.VISIBLE, v(map).getVisibility());
        assertEquals(pictures, v(R.id.picFrame).getVisibility());
        int[] ids = {R.id.tvRow1Cloumn2, R.id.tvRow2Cloumn1, R.id.tvRow2Cloumn2};
        for (int i = 0; i < ids.length; i++) {
            assertTrue(text(home, ids[i]).endsWith(app.getString(labels[i])));
        }
    }

    @Test
    public void tilesFollowTheDeviceTypeAndOpenAddWatchWithNone() throws Exception {
        assertLayout(R.id.smallMapFrame, View.VISIBLE, R.string.step, R.string.sos_set,
                R.string.disbale_when_in_class);
        pick(2003);
        assertLayout(R.id.mapFrame, View.GONE, R.string.main_call_baby, R.string.family_members,
                R.string.set_frag_his_location);
        frag.onUpdate(null);
        for (int id : new int[]{R.id.row1Cloumn2Layout, R.id.row2Cloumn1Layout, R.id.row2Cloumn2Layout,
                R.id.main_page_picture_1}) {
            opens(id, AddCapsuleActivity.class);
        }
    }

    @Test
    public void otherTilesOpenTheirScreensWithTheHolder() throws Exception {
        pick(2003);
        opens(R.id.row1Cloumn1Layout, PaiPaiShowActivity.class);
        assertEquals(2003, holderOf(opens(R.id.row2Cloumn1Layout, FollowMember4Gen1Activity.class)));
        assertEquals(2003, holderOf(opens(R.id.row2Cloumn2Layout, HistoryLocActivity.class)));
        pick(2004);
        assertEquals(2004, holderOf(opens(R.id.row2Cloumn1Layout, FamilyNumberActivity.class)));
        // The same row 2 column 2 tile opens the time-range screen with type 1 for Amy's Gen2, but
        // with type 0 for device type 23 below.
        assertEquals(1, opens(R.id.row2Cloumn2Layout, WatchSetTimeRangeActivity.class).getIntExtra("type", -1));
        // Types the seed lacks: 23 Candy, 11 Gen1 with contacts, 8 Gen2.
        Gson gson = new Gson();
        // Gson parses leniently here, so the unquoted names and single-quoted values are accepted.
        // Only the device type and the admin flag are set.
        frag.onUpdate(gson.fromJson("{devicetype:'23',admin:true}", HolderBean.class));
        opens(R.id.row1Cloumn2Layout, SecurityZoneListActivity.class);
        assertEquals(0, opens(R.id.row2Cloumn2Layout, WatchSetTimeRangeActivity.class).getIntExtra("type", -1));
        frag.onUpdate(gson.fromJson("{devicetype:'11',admin:true}", HolderBean.class));
        opens(R.id.row2Cloumn2Layout, LocationModeActivity.class);
        frag.onUpdate(gson.fromJson("{devicetype:'8'}", HolderBean.class));
        opens(R.id.row2Cloumn1Layout, FollowMember4Gen2Activity.class);
    }

    @Test
    public void aGen1WatchAsksForTodaysPositionsEvery30s() throws Exception {
        // The server is stopped before switching to Max, so the loads made by the switch fail. A
        // server then comes back, and 30 s of looper time brings the next periodic request, whose
        // "Baoan Center (LBS)" fix is both shown and stored.
        server.stop();
        pick(2003);
        server = UiTestSupport.startServerSignedIn(app);
        tick(30000);
        await(v(R.id.mapFrame), R.id.map_standin_info, "Baoan Center (LBS)");
        assertEquals("Baoan Center (LBS)", DBAdapter.getLastPosition(app, 2003).getAddress());
        // Main data of a watch no longer shown goes to its cache.
        frag.onApiResult(true, "", ApiEnum.BABY2_GET_MAIN, new ReturnBean<Baby2MainData>("0", "",
                new Gson().fromJson("{holderId:2002,stepValue:7410}", Baby2MainData.class)), null);
        assertEquals(7410, ReservoirUtils.getInstance().get("key_cache_2002", HolderCache.class)
                .getTodayStepValue());
    }

    @Test
    public void recommendedPicturesShowTheNewFilesUpTo99AndATapOpensTheAlbum() throws Exception {
        // Waits until the new-file count is visible and not blank.
        await(home, R.id.tvFileUpdateNum, "");
        // 150 new files are above 99, so the badge reads "99+". The 10 ms tick lets the posted
        // redraw run.
        frag.onApiResult(true, "", ApiEnum.GET_RECOMMEND, new ReturnBean<RecommendInfo>("0", "",
                new Gson().fromJson("{holderId:2001,fileUpdateNum:150}", RecommendInfo.class)), null);
        tick(10);
        assertEquals("99+", text(home, R.id.tvFileUpdateNum));
        opens(R.id.main_page_picture_3, BabyPictureActivity.class);
        // Shown again, the tab draws the reset count.
        activity.findViewById(R.id.main_tab_setting).performClick();
        activity.findViewById(R.id.main_tab_home).performClick();
        tick(1000);
        assertEquals("", text(home, R.id.tvFileUpdateNum));
    }

    @Test
    public void commandsHoldTheirTileUntilTheTimeout() throws Exception {
        final View rmon = v(R.id.row2Cloumn1Layout);
        // The tap disables the tile and shows its progress bar. A RemindDialog that mentions the
        // signed-in mobile number follows.
        rmon.performClick();
        assertFalse(rmon.isClickable());
        assertEquals(View.VISIBLE, v(R.id.pbRow2Cloumn1).getVisibility());
        new UiTestSupport.Until() {
            public boolean done() {
                return ShadowDialog.getLatestDialog() instanceof RemindDialog;
            }
        }.await();
        Dialog remind = ShadowDialog.getLatestDialog();
        assertTrue(text(remind.getWindow().getDecorView(), R.id.remind_message).contains("13800000000"));
        // A real 5.3 s wait and then 10 s of looper time both pass, so a timeout on either clock
        // has run out before the checks.
        Thread.sleep(5300);
        tick(10000);
        assertFalse(remind.isShowing());
        assertTrue(rmon.isClickable());

        View pic = v(R.id.row2Cloumn2Layout);
        pic.performClick();
        // This tile stays disabled through 29 s of looper time and is enabled again at the 30 s
        // mark.
        tick(29000);
        assertFalse(pic.isClickable());
        tick(1000);
        assertTrue(pic.isClickable());

        // No answer: clickable at once.
        server.stop();
        rmon.performClick();
        new UiTestSupport.Until() {
            public boolean done() {
                return rmon.isClickable();
            }
        }.await();
    }

    @Test
    public void callsDialTheSimOrSayThereIsNone() throws Exception {
        pick(2003);
        // Max has the SIM number 13900000003, so the call tile starts a dial intent with a tel:
        // URI.
        assertEquals("tel:13900000003", click(R.id.row1Cloumn2Layout).getDataString());
        pick(2004);
        // Amy has no SIM, so nothing starts and a home_no_phone toast is shown.
        assertNull(click(R.id.row1Cloumn2Layout));
        assertEquals(app.getString(R.string.home_no_phone), ShadowToast.getTextOfLatestToast());
        pick(2002);
        // For Lily's Android watch, each of the three options closes the dialog. ListenerCall
        // starts no screen, so the newest start is VoiceCall's (TYPE 1), followed by the
        // normalCall dial.
        for (int option : new int[]{R.id.normalCall, R.id.VoiceCall, R.id.ListenerCall}) {
            v(R.id.row2Cloumn1Layout).performClick();
            Dialog dialog = ShadowDialog.getLatestDialog();
            dialog.findViewById(option).performClick();
            assertFalse(dialog.isShowing());
        }
        // Newest first.
        assertEquals(1, next().getIntExtra("TYPE", -1));
        assertEquals("tel:13900000002", next().getDataString());
        // Listening is the monitor command.
        assertEquals(View.VISIBLE, v(R.id.pbRow2Cloumn1).getVisibility());
    }

    @Test
    public void aVideoCallWithin2MinutesOfTheLastNeedsTheCode() throws Exception {
        pick(2002);
        // The first video call starts with TYPE 0. Building the call screen records 2002's last
        // call time, and hanging up finishes the screen.
        Intent call = opens(R.id.row2Cloumn2Layout, AgoraVideoActivity.class);
        assertEquals(0, call.getIntExtra("TYPE", -1));
        AgoraVideoActivity video = Robolectric.buildActivity(AgoraVideoActivity.class, call).setup().get();
        View screen = video.getWindow().getDecorView();
        assertEquals("Lily", text(screen, R.id.video_call_name));
        assertEquals(app.getString(R.string.video_call_video), text(screen, R.id.video_call_type));
        assertTrue(App.getLastCallTime(2002) > 0);
        screen.findViewById(R.id.video_call_hang_up).performClick();
        assertTrue(video.isFinishing());

        // No time has passed since the last call, so a second tap starts nothing and shows a
        // dialog with a code. Typing its four characters into the four boxes and continuing closes
        // the dialog and starts the call.
        assertNull(click(R.id.row2Cloumn2Layout));
        Dialog dialog = ShadowDialog.getLatestDialog();
        String code = text(dialog.getWindow().getDecorView(), R.id.randomCode);
        int[] boxes = {R.id.random_code1, R.id.random_code2, R.id.random_code3, R.id.random_code4};
        for (int i = 0; i < 4; i++) {
            ((TextView) dialog.findViewById(boxes[i])).setText(code.substring(i, i + 1));
        }
        dialog.findViewById(R.id.random_code_continue).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(0, next().getIntExtra("TYPE", -1));
    }

    @Test
    public void theStepTileShowsTodaysStepsAndOpensTheStepScreen() throws Exception {
        await(v(R.id.smallMapFrame), R.id.map_standin_info, "Houhai");
        tick(200);
        // Once the map shows the Houhai fix and 200 ms pass, the step tile reads 5230 plus the
        // step label. The step screen it opens ranks the watch second.
        assertEquals("5230" + app.getString(R.string.step), text(home, R.id.tvRow1Cloumn2));
        Intent intent = opens(R.id.row1Cloumn2Layout, StepCountActivity.class);
        await(Robolectric.buildActivity(StepCountActivity.class, intent).setup().get().getWindow().getDecorView(), R.id.step_count_rank, app.getString(R.string.step_count_rank, 2));
        // The ring drawn with no count or target, then filled: 2500 of 10000 is a quarter wedge.
        final List<Float> wedges = new ArrayList<Float>();
        Canvas canvas = new Canvas() {
            @Override
            public void drawArc(RectF oval, float start, float sweep, boolean center, Paint paint) {
                // Only arcs drawn through the centre are recorded as wedges.
                if (center) {
                    wedges.add(sweep);
                }
            }
        };
        new RoundProgressBar(activity).draw(canvas);
        new RoundProgressBar(activity, Robolectric.buildAttributeSet().addAttribute(R.attr.roundStyle, "FILL")
                .addAttribute(R.attr.textStepNum, "2500").addAttribute(R.attr.textStepTarget, "10000").build())
                .draw(canvas);
        // The bar built without attributes adds no wedge. The filled bar adds 2500 / 10000 × 360 =
        // 90 degrees.
        assertEquals(Arrays.asList(90f), wedges);
    }

    @Test
    public void theTabBuiltAgainLoadsAndRepliesAfterItsViewAreDropped() throws Exception {
        await(v(R.id.smallMapFrame), R.id.map_standin_info, "Houhai");
        FragmentManager fm = activity.getSupportFragmentManager();
        // Detaching drops the tab's view. The result with 6000 steps then arrives while the tab
        // has no view, and after the tab is attached again the rebuilt view shows 6000.
        fm.beginTransaction().detach(frag).commitNow();
        ReturnBean<Baby2MainData> main = new ReturnBean<Baby2MainData>("0", "",
                new Gson().fromJson("{holderId:2001,stepValue:6000}", Baby2MainData.class));
        frag.onApiResult(true, "", ApiEnum.BABY2_GET_MAIN, main, null);
        fm.beginTransaction().attach(frag).commitNow();
        home = frag.getView();
        tick(1000);
        assertEquals("6000" + app.getString(R.string.step), text(home, R.id.tvRow1Cloumn2));
        // Replies to a tab that is gone draw nothing.
        fm.beginTransaction().remove(frag).commitNow();
        // After removal, a main-data result and a failed recommendation result with a null body
        // are both delivered, and running the looper must not throw.
        frag.onApiResult(true, "", ApiEnum.BABY2_GET_MAIN, main, null);
        frag.onApiResult(false, "", ApiEnum.GET_RECOMMEND, null, null);
        tick(1000);
    }

    @Test
    public void theMapShowsTheFreshPositionAndATapOpensTheLocationScreen() throws Exception {
        View map = v(R.id.smallMapFrame);
        // The small map shows Tom's "Houhai Road (LBS)" fix with an empty state line.
        await(map, R.id.map_standin_info, "Houhai Road (LBS)");
        assertEquals("Tom", text(map, R.id.map_standin_name));
        assertEquals("", text(map, R.id.map_standin_state));
        map.findViewById(R.id.new_map_view).performClick();
        Intent intent = next();
        assertEquals(2001, holderOf(intent));
        LocationActivity location = Robolectric.buildActivity(LocationActivity.class, intent).setup().get();
        View root = location.getWindow().getDecorView();
        assertTrue(text(root, R.id.map_standin_info).contains("Houhai"));
        // The location screen shows map_locating until a refresh_position broadcast with the app's
        // category clears it.
        assertEquals(app.getString(R.string.map_locating), text(root, R.id.map_standin_state));
        app.sendBroadcast(new Intent("refresh_position").addCategory("com.brasavel.capsule"));
        tick(10);
        assertEquals("", text(root, R.id.map_standin_state));
        HolderPositionDto dto = new HolderPositionDto();
        dto.setHolderID(2001);
        dto.setAddress("Nanshan Primary School");
        // A position with a new address, written through DBAdapter, reaches the open location
        // screen after 10 ms.
        DBAdapter.addHolderPosition(app, dto);
        tick(10);
        assertTrue(text(root, R.id.map_standin_info).contains("Nanshan Primary School"));
    }
}
