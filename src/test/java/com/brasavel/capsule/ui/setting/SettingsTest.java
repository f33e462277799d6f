/*
 * Covers the settings tab and the screens it leads to under Robolectric: the watch menu grid,
 * class-mode time ranges, avatar choice and upload, help links, version check and download, and
 * sign-out. setUp starts a signed-in stub server, builds MainTabActivity, waits until a current
 * holder is stored, switches to the settings tab and keeps its fragment and view for the helpers.
 * Navigation is followed by taking the intent a tap started and building the target from it, so
 * each screen receives exactly the extras the app sent.
 */
package com.brasavel.capsule.ui.setting;

import android.app.*;
import android.content.*;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.*;

import com.brasavel.capsule.R;
import com.brasavel.capsule.base.App;
import com.brasavel.capsule.database.DBAdapter;
import com.brasavel.capsule.http.BaseApi;
import com.brasavel.capsule.ui.*;
import com.brasavel.capsule.ui.UiTestSupport.Until;
import com.brasavel.capsule.ui.setting.watch.*;
import com.brasavel.utils.DownloadService;
import com.brasavel.widget.wheel.WheelView;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.*;

import java.io.File;
import java.io.FileOutputStream;
import java.util.*;

import stubserver.WatchServer;

import static com.brasavel.capsule.R.id.*;
import static com.brasavel.capsule.R.string.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.RuntimeEnvironment.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private WatchServer server;
    private Application app;
    private MainTabActivity main;
    private SettingFrag frag;
    private View tab;

    @Before
    public void setUp() throws Exception {
        app = getApplication();
        server = UiTestSupport.startServerSignedIn(app);
        // Set before the main screen is built; the failed-check test later waits for this static
        // flag to become "0".
        App.isHasVersion = "2";
        main = Robolectric.buildActivity(MainTabActivity.class).setup().get();
        new Until() {
            public boolean done() {
                return DBAdapter.getCurrentHolder(app) != null;
            }
        }.await();
        main.findViewById(main_tab_setting).performClick();
        // Idling commits the fragment transaction, so the tag lookup below finds the settings
        // fragment.
        shadowOf(Looper.getMainLooper()).idle();
        frag = (SettingFrag) main.getSupportFragmentManager().findFragmentByTag("main_tab_3");
        tab = frag.getView();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private String text(View v) {
        return ((TextView) v).getText().toString();
    }

    /**
     * Asks the adapter for a new view with no recycled one, so cells work whether or not they are
     * laid out; each call builds a fresh view.
     */
    private View cell(int i) {
        GridView grid = (GridView) tab.findViewById(gvMenus);
        return grid.getAdapter().getView(i, null, grid);
    }

    /** Menu labels, cell count, watch-setting row visibility. */
    private List<Integer> menu(int holder) {
        // A negative index passes null, the no-watch case; otherwise it passes the holder at that
        // position of the stored list.
        frag.onUpdate(holder < 0 ? null : DBAdapter.getHolders(app).get(holder));
        List<Integer> labels = new ArrayList<Integer>();
        int count = ((GridView) tab.findViewById(gvMenus)).getAdapter().getCount();
        // Labels are read up to the first untagged cell, so the first holder yields ten labels
        // from twelve cells.
        for (int i = 0; i < count && cell(i).getTag() != null; i++) {
            labels.add((Integer) cell(i).getTag());
        }
        labels.add(count);
        labels.add(tab.findViewById(stvWatchSetting).getVisibility());
        return labels;
    }

    /**
     * Returns null when the tap starts nothing.
     */
    private Intent clicked(Activity a, View v) {
        v.performClick();
        return shadowOf(a).getNextStartedActivity();
    }

    private Intent clicked(Activity a, int id) {
        return clicked(a, a.findViewById(id));
    }

    /**
     * Short names are relative to the package, such as ".ui.friend.AddCapsuleActivity".
     */
    private String target(View v) {
        return clicked(main, v).getComponent().getShortClassName();
    }

    private <T extends Activity> T open(Class<T> c, Intent intent) {
        return Robolectric.buildActivity(c, intent).setup().get();
    }

    private SystemSettingsActivity settings() {
        return open(SystemSettingsActivity.class, clicked(main, tab.findViewById(stvSysSetting)));
    }

    @Test
    public void theTabShowsTheWatchsMenuAndOpensItsScreens() {
        assertEquals("Tom", text(tab.findViewById(tvHolderNickname)));
        assertEquals(asList(security_setting, family_members, set_frag_his_location, sos_set, watch_friend,
                clock_setting, disbale_when_in_class, wifi_setting, curriculum_setting, focus_time, 12,
                View.VISIBLE), menu(0));
        // The first cell opens the zone list with the security title and the holder's name.
        Activity zone = open(SecurityZoneListActivity.class, clicked(main, cell(0)));
        assertEquals(app.getString(security_setting), text(zone.findViewById(act_abs_tv_title)));
        assertEquals("Tom", text(zone.findViewById(tv_plain_setting)));
        assertEquals(1, clicked(main, cell(9)).getIntExtra("type", -1));
        assertEquals(".ui.friend.AddCapsuleActivity", target(tab.findViewById(stvAddWatch)));
        assertNotNull(settings());
    }

    @Test
    public void theMenuFollowsTypeAndAdminFlagAndWithoutAWatchLeadsToAddingOne() {
        // Lily (Android), Max (Gen1, not admin), Amy (Gen2), none.
        assertEquals(asList(security_setting, family_members, set_frag_his_location, sos_set, watch_friend,
                clock_setting, focus_time, call_limit, 9, View.GONE), menu(1));
        // Holder 2 ends with three cells, and its members cell opens the first-generation follow
        // screen.
        assertEquals(asList(security_setting, family_members, set_frag_his_location, 3, View.GONE), menu(2));
        assertEquals(".ui.setting.watch.FollowMember4Gen1Activity", target(cell(1)));
        assertEquals(asList(security_setting, family_members, set_frag_his_location, sos_set, focus_time,
                call_limit, 6, View.VISIBLE), menu(3));
        assertEquals(".ui.setting.watch.FollowMemberAndFamilyNumberActivity", target(cell(1)));
        // With no watch, six cells remain, and cell 4 leads to adding a watch.
        assertEquals(asList(security_setting, family_members, set_frag_his_location, watch_friend,
                clock_setting, disbale_when_in_class, 6, View.GONE), menu(-1));
        assertEquals(".ui.friend.AddCapsuleActivity", target(cell(4)));
    }

    /**
     * Joins each item's toString with a trailing space and waits for an exact match, such as
     * "08:00-11:30 14:00-16:30 "; returning the screen lets calls chain.
     */
    private WatchSetTimeRangeActivity ranges(final WatchSetTimeRangeActivity a, final String list)
            throws Exception {
        new Until() {
            public boolean done() {
                ListAdapter l = ((ListView) a.findViewById(lv_time_range)).getAdapter();
                String s = "";
                for (int i = 0; i < l.getCount(); i++) {
                    s += l.getItem(i) + " ";
                }
                return s.equals(list);
            }
        }.await();
        return a;
    }

    /**
     * Cell 6 is the in-class item in the first holder's menu.
     */
    private WatchSetTimeRangeActivity classMode() {
        return open(WatchSetTimeRangeActivity.class, clicked(main, cell(6)));
    }

    /** Turns one wheel of the dialog, then checks where both stand. */
    private void turn(int wheel, int to, int start, int end) {
        // Wheel positions count half hours, as the saved lists show: 47 and 48 become 23:30-24:00,
        // and 0 and 1 become 00:00-00:30.
        Dialog d = ShadowDialog.getLatestDialog();
        ((WheelView) d.findViewById(wheel)).setCurrentItem(to);
        assertEquals(start, ((WheelView) d.findViewById(start_time)).getCurrentItem());
        assertEquals(end, ((WheelView) d.findViewById(end_time)).getCurrentItem());
    }

    @Test
    public void classModeListsAddsAndEditsTheWatchsTimeRanges() throws Exception {
        WatchSetTimeRangeActivity a = ranges(classMode(), "08:00-11:30 14:00-16:30 ");
        a.findViewById(btn_add_time_range).performClick();
        // Start past end pushes end on; at the last entry start steps back.
        turn(start_time, 40, 40, 41);
        turn(start_time, 48, 47, 48);
        ShadowDialog.getLatestDialog().findViewById(btn_add).performClick();
        ranges(a, "08:00-11:30 14:00-16:30 23:30-24:00 ");

        // Editing row 0 opens the dialog at its current range, positions 16 and 23, so setting
        // start to 16 changes nothing.
        shadowOf((ListView) a.findViewById(lv_time_range)).performItemClick(0);
        turn(start_time, 16, 16, 23);
        // End before start pulls start below it; at the first entry end moves to the second.
        turn(end_time, 10, 9, 10);
        turn(end_time, 0, 0, 1);
        ShadowDialog.getLatestDialog().findViewById(btn_add).performClick();
        ranges(a, "00:00-00:30 14:00-16:30 23:30-24:00 ");
        // Reopening the screen shows the same three ranges, so the edits outlived the screen.
        ranges(classMode(), "00:00-00:30 14:00-16:30 23:30-24:00 ");
    }

    /**
     * Taps the avatar, runs the choice menu from the intent it started, hands that menu's result
     * code back to the account screen and returns whatever the account screen starts next.
     */
    private Intent choose(UserInfoActivity info, int button) {
        Intent choice = clicked(info, iv_user_avatar);
        Activity menu = open(HeadImageChoiceActivity.class, choice);
        menu.findViewById(button).performClick();
        shadowOf(info).receiveResult(choice, shadowOf(menu).getResultCode(), null);
        return shadowOf(info).getNextStartedActivity();
    }

    @Test
    public void theAccountsAvatarIsTakenOrPickedCroppedAndUploaded() throws Exception {
        UserInfoActivity info = open(UserInfoActivity.class, clicked(settings(), stvAccount));
        Intent camera = choose(info, button_take_picture);
        assertEquals("android.media.action.IMAGE_CAPTURE", camera.getAction());
        shadowOf(info).receiveResult(camera, Activity.RESULT_CANCELED, null);

        // A 600 by 600 PNG written to app storage serves as the picked image.
        File picture = new File(app.getFilesDir(), "picked.png");
        FileOutputStream out = new FileOutputStream(picture);
        Bitmap.createBitmap(600, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        Intent pick = choose(info, button_choice_from_photo);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // Picking the file starts the cropper, whose result is handed back the same way.
        shadowOf(info).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        Intent crop = shadowOf(info).getNextStartedActivity();
        Activity cropper = open(CropperImageActivity.class, crop);
        cropper.findViewById(btn_crop).performClick();
        shadowOf(info).receiveResult(crop, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
        new Until() {
            public boolean done() {
                // String.valueOf turns a null avatar into "null", so startsWith simply fails while
                // the upload is still running.
                return String.valueOf(App.getUser(app).getAvatar()).startsWith(server.getUrl() + "files/");
            }
        }.await();
    }

    @Test
    public void theHelpRowsOpenTheirPagesAndTheHotline() {
        SystemSettingsActivity s = settings();
        // Pairs of locale and FAQ file suffix; for zh-rCN the suffix is empty, giving FAQ.htm.
        String[] faq = {"en-rUS", "_EN", "zh-rCN", "", "zh-rHK", "_TW"};
        for (int i = 0; i < faq.length; i += 2) {
            setQualifiers(faq[i]);
            assertEquals("file:///android_asset/FAQ" + faq[i + 1] + ".htm", clicked(s, ll_cjwt).getStringExtra("url"));
        }
        assertTrue(clicked(s, apply_repair).getStringExtra("url").endsWith("a=repair"));
        assertTrue(clicked(s, query_repair).getStringExtra("url").endsWith("a=search"));

        s.findViewById(online_service).performClick();
        // Confirming the service dialog starts a call to the hotline number from the resources.
        Intent call = clicked(s, ShadowDialog.getLatestDialog().findViewById(custom_alert_right));
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:" + app.getString(hot_tel), call.getDataString());
    }

    /**
     * Taps check update and waits for the row's right text to show the wanted result label.
     */
    private void check(final SystemSettingsActivity s, final int label) throws Exception {
        s.findViewById(stvCheckUpdate).performClick();
        new Until() {
            public boolean done() {
                return text(s.findViewById(stvCheckUpdate).findViewById(stv_right_text))
                        .equals(app.getString(label));
            }
        }.await();
    }

    @Test
    public void aNewerVersionIsOfferedAndDownloadedOnce() throws Exception {
        SystemSettingsActivity s = settings();
        check(s, set_hasnewversion);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Version 2.0: faster maps and a new album.", shadowOf(dialog).getMessage());
        // Accepting the offer starts the download service with the apk's URL; a second check
        // during the download only toasts and starts no service.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(server.getUrl() + "files/capsule-2.0.apk", start.getStringExtra("downloadUrl"));
        s.findViewById(stvCheckUpdate).performClick();
        assertEquals(app.getString(set_downloading), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedService());

        // The service is run by hand because Robolectric only records the start; the test waits
        // for the static download flag to clear, then reads notification 1001.
        Robolectric.buildService(DownloadService.class, start).create().startCommand(0, 1);
        new Until() {
            public boolean done() {
                return !App.isDownload;
            }
        }.await();
        Notification n = shadowOf((NotificationManager) app.getSystemService("notification")).getNotification(1001);
        assertEquals(app.getString(settings_download_done), "" + n.extras.getCharSequence("android.text"));
    }

    @Test
    public void noNewerVersionOrAFailedCheckSaysSo() throws Exception {
        SystemSettingsActivity s = settings();
        // Raising the installed versionCode to 5000 makes the server's version no longer newer.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 5000;
        check(s, checking_no_newversion);
        // Pointing the API at an unreachable local port makes the next check fail, which is
        // expected to reset the flag to "0" and show the same no-new-version toast.
        BaseApi.setServerUrl("http://localhost:1/");
        s.findViewById(stvCheckUpdate).performClick();
        new Until() {
            public boolean done() {
                return "0".equals(App.isHasVersion);
            }
        }.await();
        assertEquals(app.getString(checking_no_newversion), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void exitAsksThenForgetsTheThirdPartySignInsAndLogsOut() {
        SystemSettingsActivity s = settings();
        // Signing in through the share library stores a third-party token in its preferences.
        UMShareAPI.get(app).getPlatformInfo(s, SHARE_MEDIA.QQ, null);
        SharedPreferences um = app.getSharedPreferences("umeng_socialize_standin", 0);
        assertTrue(um.contains("token_QQ"));
        s.findViewById(exit_layout).performClick();
        // Confirming exit is expected to drop that token and the stored user, and to open the
        // welcome screen flagged isLogout.
        Intent welcome = clicked(s, ShadowDialog.getLatestDialog().findViewById(confirm_ok));
        assertFalse(um.contains("token_QQ"));
        assertNull(App.getUser(app));
        assertEquals(".ui.launch.WelcomeActivity", welcome.getComponent().getShortClassName());
        assertTrue(welcome.getBooleanExtra("isLogout", false));
    }
}
