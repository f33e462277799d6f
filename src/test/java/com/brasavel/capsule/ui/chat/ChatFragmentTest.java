/*
 * Robolectric tests for the chat tab of the main screen, run against the stub watch server while
 * signed in as member 1001. Each test opens MainTabActivity with cmd 2 and waits until the
 * fragment tagged main_tab_2 has a view. It can then switch to another watch by sending a new
 * intent with holderId. Helpers read the fragment's private message list, adapter and recorder by
 * reflection, seed the local chat database, and fake pushes as JPush broadcasts. `hold` moves the
 * paused main looper's clock forward, so timed behaviour such as recording limits runs without
 * real waiting. setUp must run before `open`, and every helper that touches `chat` needs `open`
 * first.
 */
package com.brasavel.capsule.ui.chat;

import android.app.Application;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.GridView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.brasavel.capsule.R;
import com.brasavel.capsule.bean.ChatMsgBean;
import com.brasavel.capsule.http.BaseApi;
import com.brasavel.capsule.ui.MainTabActivity;
import com.brasavel.capsule.ui.UiTestSupport;
import com.brasavel.capsule.ui.friend.AddCapsuleActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;

import cn.jpush.android.api.JPushInterface;
import stubserver.WatchServer;

import static com.brasavel.capsule.push.NotificationCenter.isTabNew;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ChatFragmentTest {

    /**
     * Started fresh in setUp and stopped in tearDown, so no test sees another test's server state.
     */
    private WatchServer server;
    private Application app;
    /**
     * Assigned by `open`; null until then, and replaced each time a test calls `open` again.
     */
    private ActivityController<MainTabActivity> controller;
    private ChatFragment chat;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = UiTestSupport.startServerSignedIn(app);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Polls with Until because the fragment and its view appear only after the main looper has
     * run. Watch 2001 is used as it is shown, so any other id is chosen by a follow-up intent.
     */
    private void open(long holderId) throws Exception {
        controller = Robolectric.buildActivity(MainTabActivity.class,
                new Intent(app, MainTabActivity.class).putExtra("cmd", 2)).setup();
        new UiTestSupport.Until() {
            public boolean done() {
                // Looked up again on every poll, so `chat` ends up holding the fragment once it
                // exists.
                chat = (ChatFragment) controller.get().getSupportFragmentManager().findFragmentByTag("main_tab_2");
                return chat != null && chat.getView() != null;
            }
        }.await();
        if (holderId != 2001) {
            watch(holderId);
        }
    }

    /**
     * Sends the intent to the already running activity. hold(0) then runs the main-looper tasks
     * due now, so the switch has taken effect when this returns.
     */
    private void watch(long holderId) {
        controller.newIntent(new Intent().putExtra("holderId", holderId).putExtra("cmd", 2));
        hold(0);
    }

    private List<ChatMsgBean> list() {
        return ReflectionHelpers.getField(chat, "mDataList");
    }

    private View view(int id) {
        return chat.getView().findViewById(id);
    }

    private int shown(int id) {
        return view(id).getVisibility();
    }

    /**
     * The 100 ms hold lets the list lay out first. Only attached children count, not adapter
     * positions. A negative index counts from the end: with 5 children, -1 gives child 4.
     */
    private View row(int i) {
        hold(100);
        RecyclerView rv = (RecyclerView) view(R.id.refresh_view);
        return rv.getChildAt(i < 0 ? rv.getChildCount() + i : i);
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private void toast(int res) {
        assertEquals(app.getString(res), ShadowToast.getTextOfLatestToast());
    }

    /**
     * idleFor moves the looper clock forward by ms and runs every task due in that span; with 0 it
     * only runs what is already due.
     */
    private static void hold(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * x is fixed at 100. Only y matters to the callers: y 1 stays on the record button, while a
     * negative y such as -50 counts as sliding above it.
     */
    private static void touch(View v, int action, float y) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 100, y, 0));
    }

    /** The host's recorder writes no file, so the test does. */
    private String press() throws Exception {
        // Pressing starts a recording. The recorder's path can only be read after this.
        touch(view(R.id.ivRecord), MotionEvent.ACTION_DOWN, 1);
        String path = ((AmrRecorder) ReflectionHelpers.getField(chat, "mRecorder")).getRecordPath();
        FileOutputStream out = new FileOutputStream(path);
        // Writes an AMR header so the file exists for later existence checks and has something to
        // upload.
        out.write("#!AMR\n".getBytes());
        out.close();
        return path;
    }

    private void release(float y) {
        touch(view(R.id.ivRecord), MotionEvent.ACTION_UP, y);
    }

    /**
     * An empty list keeps the wait going. The condition only looks at the newest message, the last
     * entry.
     */
    private void awaitLast(final int state) throws Exception {
        new UiTestSupport.Until() {
            public boolean done() {
                return !list().isEmpty() && list().get(list().size() - 1).getState() == state;
            }
        }.await();
    }

    private void store(String json) {
        // Goes into the database for member 1001 and watch 2001 before `open`, so the history load
        // reads it. Callers pass unquoted keys and values, which Gson's lenient parsing accepts.
        ChatDbFactory.createDbWrapper(app, "1001", "2001").insert(new Gson().fromJson(json, ChatMsgBean.class));
    }

    private void push(String json) {
        // The message is wrapped as {chat: ...}. Category and package aim the broadcast at the
        // app's own receiver, and hold(0) delivers it.
        app.sendBroadcast(new Intent(JPushInterface.ACTION_MESSAGE_RECEIVED).addCategory("com.brasavel.capsule")
                .setPackage(app.getPackageName()).putExtra(JPushInterface.EXTRA_MESSAGE, "{chat:" + json + "}"));
        hold(0);
    }

    @Test
    public void historyAndPullDown() throws Exception {
        // Builds 12 stored messages. Indices 1 and 4 get direction 1 and the rest 0. The first
        // five use these types and the others type 4, with text m0 to m11.
        int[] types = {6, 2, 4, 1, 1};
        for (int i = 0; i < 12; i++) {
            store("{direction:" + (i == 1 || i == 4 ? 1 : 0) + ",msgType:" + (i < 5 ? types[i] : 4)
                    + ",msg:m" + i + ",length:3,url:'files/photo_3007.png'}");
        }
        open(2001);
        // The first load keeps 10 of the 12, oldest first, so it starts at m2 and m0 and m1 wait
        // for the pull.
        assertEquals(10, list().size());
        assertEquals("m2", list().get(0).getMsg());
        View rv = view(R.id.refresh_view);
        ((RecyclerView) rv).scrollToPosition(0);
        // Child 0 is not a message row here, so row 1 is m2 (type 4, text) and row 2 is m3 (type
        // 1), whose length 3 is shown as 3".
        assertEquals("m2", text(row(1), R.id.tv_chat_content));
        assertEquals("3\"", text(row(2), R.id.tv_chat_length));
        // Drags down from y 10 to 450 in steps of 50, then lets go. The 100 ms hold lets the older
        // page load, bringing the list to 12.
        touch(rv, MotionEvent.ACTION_DOWN, 10);
        for (int y = 50; y <= 450; y += 50) {
            touch(rv, MotionEvent.ACTION_MOVE, y);
        }
        touch(rv, MotionEvent.ACTION_UP, 450);
        hold(100);
        assertEquals(12, list().size());
        ((RecyclerView) rv).scrollToPosition(0);
        // After the pull, m0 (type 6) shows a photo view and m1 (type 2) shows a sticker view.
        assertNotNull(row(1).findViewById(R.id.iv_chat_photo));
        assertNotNull(row(2).findViewById(R.id.iv_chat_sticker));
    }

    @Test
    public void recordAndSendVoice() throws Exception {
        open(2001);
        String path = press();
        assertEquals(View.VISIBLE, shown(R.id.frag_chat_layout_record));
        // Holding 1100 ms makes the recorded length come out as 1 second, as checked below.
        hold(1100);
        release(1);
        assertEquals(View.GONE, shown(R.id.frag_chat_layout_record));
        // The message is listed as sending at once; it reaches STATE_SENT only after the server
        // answers, which gives it a messageId above 0.
        assertEquals(AmrManager.STATE_SENDING, list().get(0).getState());
        awaitLast(AmrManager.STATE_SENT);
        assertEquals(path, list().get(0).getPath());
        assertEquals(1, list().get(0).getLength());
        assertTrue(list().get(0).getMessageId() > 0);
    }

    @Test
    public void pausingWhileHoldingDropsTheRecording() throws Exception {
        open(2001);
        String path = press();
        hold(1100);
        // Pausing while the button is still down discards the recording. The 20 s hold lets any
        // pending timers run, and the file is gone afterwards.
        controller.pause();
        hold(20000);
        assertFalse(new File(path).exists());
        controller.resume();
        // Releasing after resume sends nothing, so the list stays empty.
        release(1);
        hold(1000);
        assertEquals(0, list().size());
    }

    @Test
    public void shortCancelledLimitedFailedRecordings() throws Exception {
        // Uses 2002 because it has the 60 s limit checked below.
        open(2002);
        String path = press();
        // A 500 ms hold is too short: the release shows a toast and deletes the file.
        hold(500);
        release(1);
        toast(R.string.record_time_short);
        assertFalse(new File(path).exists());
        path = press();
        hold(1500);
        // Sliding to y -50 switches the hint to release-to-cancel, and releasing there deletes the
        // file instead of sending.
        touch(view(R.id.ivRecord), MotionEvent.ACTION_MOVE, -50);
        assertEquals(app.getString(R.string.release_figure_to_canel_send), text(chat.getView(), R.id.AudioRecord_Text));
        release(-50);
        toast(R.string.record_cacle_send);
        assertFalse(new File(path).exists());
        assertEquals(0, list().size());
        // An Android watch's 60 s limit sends at once; the later release does nothing.
        press();
        // At 59 s nothing has been sent. The next second reaches the limit and sends a message of
        // length 60 without any release.
        hold(59000);
        assertEquals(0, list().size());
        hold(1000);
        assertEquals(60, list().get(0).getLength());
        release(1);
        awaitLast(AmrManager.STATE_SENT);
        assertEquals(1, list().size());
        // Points the app at an address without the stub server, so the next upload ends in
        // STATE_FAILED and the last row shows the failed icon.
        BaseApi.setServerUrl("http://localhost:1/");
        press();
        hold(1100);
        release(1);
        awaitLast(AmrManager.STATE_FAILED);
        assertEquals(View.VISIBLE, row(-1).findViewById(R.id.iv_chat_failed).getVisibility());
    }

    @Test
    public void tapPlaysAgainStopsLeavingStops() throws Exception {
        // Gives every media source a 1000 ms duration with no preparation delay, so playback
        // starts at once.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            public ShadowMediaPlayer.MediaInfo get(DataSource ds) {
                return new ShadowMediaPlayer.MediaInfo(1000, 0);
            }
        });
        // The stored voice has a url but no local path. The first tap has to download it before it
        // plays, so the test waits for the path to be set.
        store("{msgType:1,url:'files/voice_3006.amr'}");
        open(2001);
        MediaPlayer player = ReflectionHelpers.getField(ReflectionHelpers.getField(chat, "mAdapter"), "mPlayer");
        row(-1).performClick();
        new UiTestSupport.Until() {
            public boolean done() {
                return list().get(0).getPath() != null;
            }
        }.await();
        assertTrue(player.isPlaying());
        // Tapping the same row stops it, a third tap plays again, and switching to the home tab
        // stops playback.
        row(-1).performClick();
        assertFalse(player.isPlaying());
        row(-1).performClick();
        assertTrue(player.isPlaying());
        chat.getActivity().findViewById(R.id.main_tab_home).performClick();
        assertFalse(player.isPlaying());
    }

    @Test
    public void stickersEmojiAndText() throws Exception {
        open(2001);
        view(R.id.ivEmoji).performClick();
        assertEquals(View.VISIBLE, shown(R.id.emojiFrame));
        ViewPager pager = (ViewPager) view(R.id.emojiViewPager);
        hold(100);
        // Watch 2001 gets 2 sticker pages. Tapping item 3 of the first grid sends sticker_0_3
        // directly, without the text box.
        assertEquals(2, pager.getAdapter().getCount());
        GridView grid = (GridView) pager.getChildAt(0);
        grid.performItemClick(grid.getChildAt(3), 3, 3);
        awaitLast(AmrManager.STATE_SENT);
        assertEquals("sticker_0_3", list().get(0).getMsg());

        watch(2002);
        view(R.id.ivEmoji).performClick();
        hold(100);
        // The same ViewPager shows 3 pages for 2002. Its first page is a RecyclerView whose first
        // item puts [e01] into the edit box. The send action submits the text.
        assertEquals(3, pager.getAdapter().getCount());
        TextView edit = (TextView) view(R.id.etContent);
        ((RecyclerView) pager.getChildAt(0)).getChildAt(0).performClick();
        assertEquals("[e01]", edit.getText().toString());
        edit.onEditorAction(EditorInfo.IME_ACTION_SEND);
        awaitLast(AmrManager.STATE_SENT);
        // After the switch the list holds only 2002's messages, so the new one sits at index 0.
        assertEquals("[e01]", list().get(0).getMsg());
    }

    @Test
    public void receivedListedOrTabMarked() throws Exception {
        open(2001);
        // A push for the watch being shown is listed, its voice file is downloaded to a local
        // path, its length is shown, and its tab is not marked new.
        push("{holderId:2001,msgType:1,url:'files/voice_3006.amr',length:3,messageId:77}");
        awaitLast(AmrManager.STATE_SENT);
        assertTrue(new File(list().get(0).getPath()).exists());
        assertEquals("3\"", text(row(-1), R.id.tv_chat_length));
        assertFalse(isTabNew(app, 2, 2001));
        // A push for another watch leaves the list at one message and marks 2002 as new instead.
        push("{holderId:2002,msgType:4,msg:yo}");
        assertEquals(1, list().size());
        assertTrue(isTabNew(app, 2, 2002));
        chat.getActivity().findViewById(R.id.main_tab_home).performClick();
        // Once the home tab is showing, a push for 2001 lights the chat tab dot.
        push("{holderId:2001,msgType:4,msg:yo}");
        assertEquals(View.VISIBLE, chat.getActivity().findViewById(R.id.main_tab_chat_dot).getVisibility());
    }

    @Test
    public void callAndModes() throws Exception {
        // While the server can't be reached, the call button opens AddCapsuleActivity instead of
        // dialling.
        BaseApi.setServerUrl("http://localhost:1/");
        open(2001);
        view(R.id.ivCall).performClick();
        assertEquals(AddCapsuleActivity.class.getName(),
                shadowOf(chat.getActivity()).getNextStartedActivity().getComponent().getClassName());
        BaseApi.setServerUrl(server.getUrl());
        // Reopening against the running server makes the button dial 2001's number.
        open(2001);
        view(R.id.ivCall).performClick();
        assertEquals("tel:13900000001", shadowOf(chat.getActivity()).getNextStartedActivity().getDataString());
        watch(2004);
        view(R.id.ivCall).performClick();
        // Watch 2004 shows a no-phone toast, and 2002 hides the call button.
        toast(R.string.home_no_phone);
        watch(2002);
        assertEquals(View.GONE, shown(R.id.ivCall));
        // The text button shows the edit box and hides the record button; the voice button does
        // the opposite.
        view(R.id.ivText).performClick();
        assertEquals(View.VISIBLE, shown(R.id.etContent));
        assertEquals(View.GONE, shown(R.id.ivRecord));
        view(R.id.ivVoice).performClick();
        assertEquals(View.GONE, shown(R.id.etContent));
        assertEquals(View.VISIBLE, shown(R.id.ivRecord));
    }
}
