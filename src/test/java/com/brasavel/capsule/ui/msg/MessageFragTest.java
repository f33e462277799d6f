/*
 * Drives the main tab screen's message list and its pushed alerts under Robolectric, against a
 * stub watch server that setUp starts already signed in and tearDown stops. open builds
 * MainTabActivity and sets the shared controller, activity and list fields, so every helper that
 * reads rows needs it first; push and start work without it. Rows are read by adapter position
 * plus one, and only after rows has seen both the adapter count and the attached children settle.
 * Server data is changed in place by reading the stub's private fields through reflection, and
 * pushes are simulated as package-scoped broadcasts.
 */
package com.brasavel.capsule.ui.msg;

import android.app.*;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.*;
import android.webkit.WebView;
import android.widget.*;

import com.brasavel.capsule.R;
import com.brasavel.capsule.base.App;
import com.brasavel.capsule.database.DBAdapter;
import com.brasavel.capsule.ui.*;
import com.brasavel.capsule.ui.map.PushMsgDetailMapActivity;
import com.brasavel.utils.CommonUtils;
import com.brasavel.utils.PushPublicUtils;
import com.google.gson.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Map;

import cn.jpush.android.api.JPushInterface;
import stubserver.WatchServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Tom's (2001) rows: 0 fall-off, 1 SOS at 0,0, 2 SOS, 3 photo, 4 voice, 5 fence, 6 battery, 9 follow
 * request, 10 position, 11 notice page; alerts pushed as README says.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class MessageFragTest {
    private Application app = RuntimeEnvironment.getApplication();
    private WatchServer server;
    private ActivityController<MainTabActivity> controller;
    private MainTabActivity activity;
    private RecyclerView list;

    @Before
    public void setUp() throws Exception {
        server = UiTestSupport.startServerSignedIn(app);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Waits for the title to show the holder's name, which means holder data has loaded; with tab
     * set it then switches to messages and waits for the twelve rows the tests start from.
     */
    private void open(boolean tab) throws Exception {
        controller = Robolectric.buildActivity(MainTabActivity.class).setup();
        activity = controller.get();
        await(activity, R.id.main_tab_title, "Tom");
        list = (RecyclerView) activity.findViewById(R.id.refresh_load_recyclerView);
        if (tab) {
            click(R.id.main_tab_msg);
            rows(12);
        }
    }

    /**
     * The adapter holds one extra row before the messages and one after, so 14 adapter items mean
     * 12 messages; row and rows use the same offset.
     */
    private int count() {
        return list.getAdapter().getItemCount() - 2;
    }

    /**
     * Checks attached children as well as the adapter count, so the wanted rows exist as views
     * before row looks them up; this relies on the tall screen set in Config.
     */
    private void rows(final int n) throws Exception {
        new UiTestSupport.Until() {
            public boolean done() {
                return count() == n && list.getChildCount() == n + 2;
            }
        }.await();
    }

    /**
     * Idles the main looper first so pending binds and layout are applied; a position with no
     * bound holder makes this throw a NullPointerException.
     */
    private View row(int i) {
        shadowOf(Looper.getMainLooper()).idle();
        return list.findViewHolderForAdapterPosition(i + 1).itemView;
    }

    /**
     * Takes either a row index, boxed as Integer, or an Activity to search; any other kind of
     * object fails the Activity cast.
     */
    private String text(Object in, int id) {
        return ((TextView) (in instanceof Integer ? row((Integer) in).findViewById(id)
                : ((Activity) in).findViewById(id))).getText().toString();
    }

    private void await(final Object in, final int id, final String text) throws Exception {
        new UiTestSupport.Until() {
            public boolean done() {
                return text.equals(text(in, id));
            }
        }.await();
    }

    private static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /**
     * Synthesizes one gesture at x 9: the first y is ACTION_DOWN, the last ACTION_UP and the rest
     * ACTION_MOVE, one millisecond apart. Rising values such as 100, 700, 1100 drag down for a
     * refresh, and falling ones drag up to load more; a single value yields only a DOWN.
     */
    private void pull(float... ys) {
        for (int i = 0; i < ys.length; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(0, i, i == 0 ? MotionEvent.ACTION_DOWN
                    : i == ys.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE, 9, ys[i], 0));
        }
    }

    /**
     * Appends a type 28 message for holder 2001, timed minutesAgo before now; 3000 minutes puts it
     * 180,000,000 ms back, and its text is "m" plus the id.
     */
    private void serverMessage(long id, long minutesAgo) throws Exception {
        ((JsonArray) field(server, "messages")).add(JsonParser.parseString("{messageId:" + id
                + ",holderId:2001,type:28,msg:m" + id + ",time:" + (System.currentTimeMillis() - minutesAgo * 60000) + "}"));
    }

    /**
     * Sends a JPush message-received broadcast limited to this package, with one value for both
     * latitude and longitude and the type as message id. Idling lets the receiver run before start
     * checks which screen it launched.
     */
    private <T extends Activity> T push(long holder, int type, String lat, Class<T> alert) {
        app.sendBroadcast(new Intent(JPushInterface.ACTION_MESSAGE_RECEIVED).setPackage(app.getPackageName())
                .putExtra(JPushInterface.EXTRA_MESSAGE, "{messageId:" + type + ",holderId:" + holder + ",type:"
                        + type + ",name:Tom,datatime:'2024-05-01 10:00:00',latitude:'"
                        + lat + "',longitude:'" + lat + "',address:'Park Road'}"));
        shadowOf(Looper.getMainLooper()).idle();
        return alert == null ? null : start(alert);
    }

    /**
     * Fails unless the next started activity is of the wanted class, then builds that class from
     * the very intent so its extras reach it.
     */
    private <T extends Activity> T start(Class<T> c) {
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(c.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(c, started).setup().get();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    @Test
    public void showingTheTabListsStoredThenFetchedMessagesByType() throws Exception {
        // The push comes before the screen exists, so the test expects it to light the tab's dot
        // and be stored for the list.
        push(2001, 28, "", null);
        open(false);
        View dot = activity.findViewById(R.id.main_tab_msg_dot);
        assertEquals(View.VISIBLE, dot.getVisibility());
        click(R.id.main_tab_msg);
        // Right after the tap only the stored push is listed; the twelve server messages arrive
        // later.
        assertEquals(1, count());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, dot.getVisibility());
        assertEquals(0, shadowOf((NotificationManager) app.getSystemService("notification")).size());
        rows(12);
        // The test expects the 13th entry read back to be marked read once the list has been
        // viewed.
        assertEquals(1, DBAdapter.getPushMessageDatas_limit(app, 2001, 13).get(12).getIsRead());
        assertEquals(View.VISIBLE, row(4).findViewById(R.id.list_msg_layout_sound).getVisibility());
        assertEquals("Tom left the safe zone", text(5, R.id.tv_content));
        assertTrue(text(6, R.id.tv_content).matches("Battery low \\(15%\\)\n.*Tom.*"));
        // formatDate turns today at 08:30:15 into a leading space, "Today", CRLF and the hour and
        // minute; the adapter is built with nulls only to reach that method.
        assertEquals(" Today\r\n08:30", new MessageRecyclerAdapter(activity, 0, null, null).formatDate(
                new SimpleDateFormat("yyyy-MM-dd ").format(new Date()) + "08:30:15"));
    }

    @Test
    public void pullDownAndUpWithoutDuplicates() throws Exception {
        open(true);
        // One message newer than any listed and one 3000 minutes old, so each drag direction has
        // exactly one entry to add.
        serverMessage(3100, 1);
        serverMessage(2900, 3000);
        pull(100, 700, 1100);
        // Thirteen, not more, shows the refresh added only the new message at the top and no copy
        // of the twelve already shown.
        rows(13);
        assertEquals("m3100", text(0, R.id.tv_content));
        pull(1100, 500, 100);
        rows(14);
        assertEquals("m2900", text(13, R.id.tv_content));
    }

    @Test
    public void noAnswerShowsEmptyListAndBadTokenLogsOut() throws Exception {
        open(false);
        // Stopping the server before the tab opens makes the fetch fail, which should show the
        // empty layout and a timeout toast.
        server.stop();
        click(R.id.main_tab_msg);
        new UiTestSupport.Until() {
            public boolean done() {
                return activity.findViewById(R.id.noDataLayout).getVisibility() == View.VISIBLE;
            }
        }.await();
        assertEquals(app.getString(R.string.timeout), ShadowToast.getTextOfLatestToast());
        server = UiTestSupport.startServerSignedIn(app);
        App.Authorization = "bad";
        // Leaving and re-entering the tab fetches again with a token the server rejects; the test
        // expects the screen to finish and start one flagged isLogout.
        click(R.id.main_tab_home);
        click(R.id.main_tab_msg);
        new UiTestSupport.Until() {
            public boolean done() {
                return activity.isFinishing();
            }
        }.await();
        assertTrue(shadowOf(app).getNextStartedActivity().getBooleanExtra("isLogout", false));
    }

    @Test
    public void tappingARowOpensItsScreen() throws Exception {
        open(true);
        row(2).performClick();
        assertEquals(app.getString(R.string.sos_help), start(PushMsgDetailMapActivity.class).getTitle().toString());
        Thread.sleep(1000);
        row(1).performClick();
        assertEquals(app.getString(R.string.coordinate_info), ShadowToast.getTextOfLatestToast());
        Thread.sleep(1000);
        row(3).performClick();
        assertEquals("Tom", text(start(PhotoViewActivity.class), R.id.photo_view_name));
        Thread.sleep(1000);
        row(11).performClick();
        assertEquals(server.getUrl() + "files/notice.html", shadowOf((WebView) start(WebViewActivity.class)
                .findViewById(R.id.web_view)).getLastLoadedUrl());
    }

    @Test
    public void voiceFailsThenIsDownloadedPlayedPausedReplayedAndFreed() throws Exception {
        // Registers a 1000 ms clip with no preparation delay for the path the voice row downloads
        // to, so ShadowMediaPlayer can play it once the file exists.
        File file = new File(CommonUtils.getDir(app) + "Voice/voice_3006.amr");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        open(true);
        final MediaPlayer player = (MediaPlayer) field(field(activity.getSupportFragmentManager()
                .findFragmentByTag("main_tab_1"), "mAdapter"), "mediaPlayer");
        ImageView play = (ImageView) row(4).findViewById(R.id.list_msg_iv_record);
        Map<String, byte[]> files = (Map<String, byte[]>) field(server, "files");
        // Removing the clip from the stub's files makes the first download fail, which should
        // toast an error and leave the animation stopped.
        byte[] amr = files.remove(file.getName());
        play.performClick();
        new UiTestSupport.Until() {
            public boolean done() {
                return app.getString(R.string.paly_erreor).equals(ShadowToast.getTextOfLatestToast());
            }
        }.await();
        assertFalse(((AnimationDrawable) play.getDrawable()).isRunning());
        files.put(file.getName(), amr);
        play.performClick();
        assertTrue(((AnimationDrawable) play.getDrawable()).isRunning());
        new UiTestSupport.Until() {
            public boolean done() {
                return player.isPlaying();
            }
        }.await();
        assertTrue(file.exists());
        play.performClick();
        assertFalse(player.isPlaying() || ((AnimationDrawable) play.getDrawable()).isRunning());
        play.performClick();
        assertTrue(player.isPlaying() && ((AnimationDrawable) play.getDrawable()).isRunning());
        // Two seconds outlast the 1000 ms clip, so playback ends by itself; a tap then replays it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(player.isPlaying());
        play.performClick();
        assertTrue(player.isPlaying());
        // Destroying the activity must release the player, leaving it in the END state.
        controller.destroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    }

    @Test
    public void agreeAndDeleteOnTheWatchShown() throws Exception {
        open(true);
        row(9).findViewById(R.id.list_msg_btn_accept).performClick();
        await(9, R.id.list_msg_btn_accept, app.getString(R.string.has_agreed));
        assertEquals(1, DBAdapter.getPushMessageDatas_limit(app, 2001, 12).get(9).getState());
        // Row index 10 is deleted twice, leaving 11 and then 10 rows, and the database count for
        // holder 2001 follows.
        delete(10, 11);
        delete(10, 10);
        assertEquals(10, DBAdapter.countAllPushData(app, 2001));
        // Item 1 of the title bar popup switches the list to holder 2002, whose three rows drop to
        // two after one delete.
        click(R.id.main_tab_title_bar);
        shadowOf((ListView) shadowOf(app).getLatestPopupWindow().getContentView()
                .findViewById(R.id.popup_menu_listview)).performItemClick(1);
        rows(3);
        delete(0, 2);
        assertEquals(2, DBAdapter.countAllPushData(app, 2002));
    }

    private void delete(int i, int left) throws Exception {
        row(i).performLongClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        rows(left);
    }

    @Test
    public void pushedAlertsOpenTheirScreens() throws Exception {
        open(false);
        SOSDialogActivity sos = push(2001, 14, "22.54", SOSDialogActivity.class);
        assertNotNull(shadowOf((NotificationManager) app.getSystemService("notification"))
                .getNotification(PushPublicUtils.notifyId));
        sos.findViewById(R.id.btn_look).performClick();
        assertEquals(1, DBAdapter.getPushMessageDatas_limit(app, 2001, 1).get(0).getIsRead());
        assertTrue(text(start(PushMsgDetailMapActivity.class), R.id.map_standin_info).startsWith("Park Road"));

        push(2001, 14, "0", SOSDialogActivity.class).findViewById(R.id.btn_look).performClick();
        assertEquals(app.getString(R.string.coordinate_info), ShadowToast.getTextOfLatestToast());
        // Holder 2002 at 0,0 gets the no-address dialog, whose look button returns to the main
        // screen with that holder and cmd 2.
        Activity noAddress = push(2002, 14, "0", SOSDialogNoAddressActivity.class);
        assertTrue(text(noAddress, R.id.tv_message).contains("Lily"));
        noAddress.findViewById(R.id.btn_look).performClick();
        Intent main = shadowOf(app).getNextStartedActivity();
        assertEquals(2002, main.getLongExtra("holderId", 0));
        assertEquals(2, main.getIntExtra("cmd", 0));
        Activity fallOff = push(2001, 53, "", FallOffDialog.class);
        assertTrue(text(fallOff, R.id.tvMsg).contains("Tom"));
        fallOff.findViewById(R.id.btConfirm).performClick();
        assertTrue(fallOff.isFinishing());
    }
}
