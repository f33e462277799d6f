/*
 * Exercises the album screens under Robolectric: the day-grouped album, its single-picture viewer
 * and share preview, and PaiPaiShowActivity, all fed by a stub server started signed in. setUp
 * also stores two holders, 2001 as admin and 2003 not, and makes 2001 current. open and next
 * replace the shared act, list and started fields, and the day, grid and tap helpers read
 * whichever list was opened last. Pictures and show entries are added by appending JSON to the
 * stub's private arrays through reflection.
 */
package com.brasavel.capsule.ui.picture;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.brasavel.capsule.R;
import com.brasavel.capsule.base.App;
import com.brasavel.capsule.bean.HolderBean;
import com.brasavel.capsule.database.DBAdapter;
import com.brasavel.capsule.ui.UiTestSupport;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import stubserver.WatchServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Child counts include only laid-out views, so the tall screen lets every day and cell the tests
 * count be attached.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2000dp")
public class PictureTest {

    private WatchServer server;
    private Application app;
    private Activity act;
    private ViewGroup list;
    /**
     * Intent of the screen last opened by next, kept so that screen's result can be handed back to
     * the album as the answer to that exact request.
     */
    private Intent started;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = UiTestSupport.startServerSignedIn(app);
        Gson gson = new Gson();
        DBAdapter.saveHolders(app, Arrays.asList(
                gson.fromJson("{holderId:2001,holderName:Tom,devicetype:'18',admin:true}", HolderBean.class),
                gson.fromJson("{holderId:2003,holderName:Max,devicetype:'1'}", HolderBean.class)));
        DBAdapter.setCurrentHolder(app, 2001);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void add(String list, String json) throws Exception {
        Field f = WatchServer.class.getDeclaredField(list);
        f.setAccessible(true);
        ((JsonArray) f.get(server)).add(JsonParser.parseString(json));
    }

    /**
     * The file id is "59" followed by the day count, so 5 days gives "595"; the long constant
     * keeps daysAgo times a day's milliseconds from overflowing int beyond 24 days.
     */
    private void addPicture(long holderId, int daysAgo) throws Exception {
        add("album", "{fileId:'59" + daysAgo + "',holderId:" + holderId + ",file:'pic_5001.png',uploadTime:"
                + (System.currentTimeMillis() - daysAgo * 86400000L) + "}");
    }

    private void open(Class<? extends Activity> screen, int id, int n) throws Exception {
        act = Robolectric.buildActivity(screen).setup().get();
        list = (ViewGroup) act.findViewById(id);
        awaitCount(list, n);
    }

    // n days between the list's header and footer rows
    private void album(int n) throws Exception {
        open(BabyPictureActivity.class, R.id.refresh_view, n + 2);
    }

    /**
     * A hidden view counts as -1, so passing -1 waits for the list to be hidden, as the empty
     * album check does; only visible views are cast to ViewGroup.
     */
    private static void awaitCount(final View v, final int n) throws Exception {
        new UiTestSupport.Until() {
            public boolean done() {
                return (v.getVisibility() == View.VISIBLE ? ((ViewGroup) v).getChildCount() : -1) == n;
            }
        }.await();
    }

    private static void awaitToast(final String text) throws Exception {
        new UiTestSupport.Until() {
            public boolean done() {
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        }.await();
    }

    /**
     * Child 0 is the header, so day i is child i + 1.
     */
    private View day(int i) {
        return list.getChildAt(i + 1);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private ViewGroup grid(int day) {
        return (ViewGroup) day(day).findViewById(R.id.picture_gridview);
    }

    private void tap(int day, int i) {
        grid(day).getChildAt(i).performClick();
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    private static int shown(Activity a, int id) {
        return a.findViewById(id).getVisibility();
    }

    private View menu() {
        click(act, R.id.act_abs_btn_right);
        return shadowOf(app).getLatestPopupWindow().getContentView();
    }

    /**
     * Idling applies the mode change before any cell is tapped; the varargs are day, index pairs,
     * so 0, 0, 0, 2 taps cells 0 and 2 of the first day, and an odd count throws.
     */
    private void choose(int id, int... dayAndIndex) {
        menu().findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < dayAndIndex.length; i += 2) {
            tap(dayAndIndex[i], dayAndIndex[i + 1]);
        }
    }

    private static void share(String title) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.dialog_share_title_et)).setText(title);
        dialog.findViewById(R.id.dialog_share_btn).performClick();
    }

    /**
     * The single-picture screens are expected to set result 1002 after a delete, which the tests
     * then hand back to the opener.
     */
    private static void confirmDelete(Activity screen) throws Exception {
        ShadowDialog.getLatestDialog().findViewById(R.id.custom_alert_right).performClick();
        awaitToast("Deleted");
        assertEquals(1002, shadowOf(screen).getResultCode());
    }

    // as on a phone, the screen started gets its own copy of the extras
    private Activity next(Class<? extends Activity> screen) {
        Parcel p = Parcel.obtain();
        started = shadowOf(act).getNextStartedActivity();
        started.writeToParcel(p, 0);
        p.setDataPosition(0);
        return Robolectric.buildActivity(screen, Intent.CREATOR.createFromParcel(p)).setup().get();
    }

    private static String shareUrl(Activity a) {
        return shadowOf(a).getNextStartedActivity().getStringArrayListExtra("shareList").toString();
    }

    /**
     * Five events 20 ms apart at y 1000, 1000+dy, +2dy, +3dy and +3dy, since the step is capped at
     * three, so the release lands where the last move did; -300 drags up from 1000 to 100, and 300
     * drags down.
     */
    private void pull(int dy) {
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < 5; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, i == 0 ? MotionEvent.ACTION_DOWN
                    : i == 4 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE, 100, 1000 + dy * Math.min(i, 3), 0));
        }
    }

    @Test
    public void theAlbumListsDaysPagesUpReloadsDownAndMayBeEmpty() throws Exception {
        for (int d = 5; d < 8; d++) {
            addPicture(2001, d);
        }
        album(4);
        assertEquals(new SimpleDateFormat("MMdd").format(new Date()),
                text(day(0), R.id.picture_date_month) + text(day(0), R.id.picture_date_day));
        assertEquals("Tom uploaded 3 photos", text(day(0), R.id.picture_title));
        pull(-300);
        // Dragging up loads two more days, eight children; dragging down reloads and drops back to
        // the first four days.
        awaitCount(list, 8);
        pull(300);
        awaitCount(list, 6);

        DBAdapter.setCurrentHolder(app, 2003);
        // Holder 2003 has no pictures, so the list is hidden, the empty view shown and the menu
        // icon removed.
        open(BabyPictureActivity.class, R.id.refresh_view, -1);
        assertEquals(View.VISIBLE, shown(act, R.id.baby_no_picture));
        assertEquals(View.GONE, shown(act, R.id.act_abs_iv_right));
    }

    @Test
    public void moreLoadsTheRestOfADayAndFavourMarksItOnce() throws Exception {
        album(3);
        // A button from this first album instance is kept to check, after a like made on a second
        // instance, that the liked state is not tied to one screen.
        View elsewhere = day(0).findViewById(R.id.picture_favor);
        album(3);
        day(1).findViewById(R.id.picture_load_more).performClick();
        awaitCount(grid(1), 8);
        assertEquals(View.GONE, day(1).findViewById(R.id.picture_load_more).getVisibility());

        day(0).findViewById(R.id.picture_favor).performClick();
        new UiTestSupport.Until() {
            public boolean done() {
                return shadowOf(day(0).findViewById(R.id.picture_favor).getBackground())
                        .getCreatedFromResId() == R.drawable.icon_favor_pressed;
            }
        }.await();
        day(0).findViewById(R.id.picture_favor).performClick();
        assertEquals("Already liked", ShadowToast.getTextOfLatestToast());
        // Clearing the toast makes the wait below depend only on the old button's own tap.
        ShadowToast.reset();
        elsewhere.performClick();
        awaitToast("Already liked");
    }

    @Test
    public void chooseMarksUpToNineUntilCancelOrBackAndOnlyAnAdminDeletes() throws Exception {
        album(3);
        // Nine picks, three on day 0 and six on day 1, stay within the limit, so no toast appears;
        // the tenth tap is refused with one.
        choose(R.id.menu_share, 0, 0, 0, 1, 0, 2, 1, 0, 1, 1, 1, 2, 1, 3, 1, 4, 1, 5);
        assertNull(ShadowToast.getTextOfLatestToast());
        tap(2, 0);
        assertEquals("You can choose up to 9 photos", ShadowToast.getTextOfLatestToast());
        // Tapping the menu button while choosing cancels the mode and hides the share buttons.
        click(act, R.id.act_abs_btn_right);
        assertEquals(View.GONE, shown(act, R.id.button_layout));
        choose(R.id.menu_delete);
        assertEquals(View.VISIBLE, shown(act, R.id.delete_layout));
        act.onBackPressed();
        assertEquals(View.GONE, shown(act, R.id.button_layout));
        assertFalse(act.isFinishing());
        choose(R.id.menu_share, 0, 1);
        // A count of one after the earlier cancel and back shows both cleared the selection held
        // by BabyPictureActivity.
        assertEquals(1, BabyPictureActivity.getSelectListSize());

        addPicture(2003, 0);
        DBAdapter.setCurrentHolder(app, 2003);
        // For holder 2003, a non-admin of device type 1, the album hides one share target and the
        // menu's delete item.
        album(1);
        assertEquals(View.GONE, shown(act, R.id.share_to_weixiaobao));
        assertEquals(View.GONE, menu().findViewById(R.id.menu_delete).getVisibility());
    }

    @Test
    public void sharesChosenPicturesToPaipai() throws Exception {
        album(3);
        choose(R.id.menu_share, 0, 0, 0, 2);
        click(act, R.id.share_to_weixiaobao);
        share("Zoo");
        awaitToast("Shared");
        // The show screen lists five entries, with the new share's title first.
        open(PaiPaiShowActivity.class, R.id.gv_paipai, 5);
        assertEquals("Zoo", text(list.getChildAt(0), R.id.tv_paipai_desc));
    }

    @Test
    public void sharesChosenPicturesToAPlatformThroughThePreview() throws Exception {
        album(3);
        choose(R.id.menu_share, 1, 0, 1, 1);
        click(act, R.id.share_to_weibo);
        Activity preview = next(PreviewPictureActivity.class);
        assertEquals("Weibo", text(preview.getWindow().getDecorView(), R.id.tv_share_type));
        // The preview names the chosen platform and lists the two picked pictures before sharing.
        awaitCount(preview.findViewById(R.id.gv_preview_picture), 2);
        click(preview, R.id.btn_share_preview);
        awaitToast("Shared");
    }

    @Test
    public void deletesChosenPicturesAndReloads() throws Exception {
        album(3);
        choose(R.id.menu_delete, 0, 0, 0, 1);
        click(act, R.id.delete_layout);
        // Deleting two of day 0's three pictures reloads it to one, and the title count follows.
        awaitCount(grid(0), 1);
        assertEquals("Tom uploaded 1 photos", text(day(0), R.id.picture_title));
    }

    @Test
    public void onePictureSwipesDownloadsSharesAndDeletes() throws Exception {
        album(3);
        tap(1, 2);
        Activity s = next(BabySinglePictureActivity.class);
        ((ViewPager) s.findViewById(R.id.picture_pager)).setCurrentItem(3);
        click(s, R.id.single_picture_download);
        awaitToast("Saved to the phone");
        assertTrue(new File(App.getSdCardPath(app), "Picture/5007.jpg").length() > 0);
        click(s, R.id.share_to_wechat_chat);
        assertEquals("[" + server.getUrl() + "files/pic_5007.png]", shareUrl(s));
        click(s, R.id.share_to_weixiaobao);
        share("");
        awaitToast("Shared");
        click(s, R.id.single_picture_delete);
        confirmDelete(s);
        // Handing the delete result back to the album under the intent it started leaves five
        // pictures in day 1.
        shadowOf(act).receiveResult(started, 1002, shadowOf(s).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(5, grid(1).getChildCount());
    }

    @Test
    public void theShowListsSharedPicturesAndTakesTheListLeftByADelete() throws Exception {
        add("paipai", "{paipaiId:6003,holderId:2003,memberId:1009,time:" + System.currentTimeMillis()
                + ",title:Max,content:'',files:[{fileId:'5099',file:'pic_5001.png'}]}");
        open(PaiPaiShowActivity.class, R.id.gv_paipai, 4);
        assertEquals("Park day\nTom at the park", text(list.getChildAt(3), R.id.tv_paipai_desc));
        ((GridView) list).performItemClick(list.getChildAt(0), 0, 0);
        Activity c = next(CenterSinglePictureActivity.class);
        // Delete is hidden on the first entry and shown on the third, so the viewer is expected to
        // decide it per picture.
        assertEquals(View.GONE, shown(c, R.id.center_picture_delete));
        ((ViewPager) c.findViewById(R.id.picture_pager)).setCurrentItem(2);
        assertEquals(View.VISIBLE, shown(c, R.id.center_picture_delete));
        click(c, R.id.share_to_weixiaobao);
        share("Again");
        awaitToast("Shared");
        ((ViewPager) c.findViewById(R.id.picture_pager)).setCurrentItem(3);
        click(c, R.id.center_picture_download);
        awaitToast("Saved to the phone");
        click(c, R.id.share_to_wechat_timeline);
        assertEquals("[" + server.getUrl() + "files/pic_5005.png]", shareUrl(c));
        click(c, R.id.center_picture_delete);
        confirmDelete(c);
        shadowOf(act).receiveResult(started, 1002, shadowOf(c).getResultIntent());
        // After the delete result, the show screen's adapter is down to three entries.
        assertEquals(3, ((GridView) list).getAdapter().getCount());
    }
}
