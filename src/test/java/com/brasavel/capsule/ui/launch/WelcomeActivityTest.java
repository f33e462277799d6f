/*
 * Robolectric tests for the launch screen: the guide, login, registration, password reset, login
 * from another app, third-party login and logout. Each test gets its own stub server from the
 * seed, and setUp stores a version in prefs. Most tests call `launch`, which starts
 * WelcomeActivity from the package's launch intent and then runs 3 s of looper time. Screens
 * opened with a request, such as register or forgot password, are built from the captured intent,
 * and their result is fed back with receiveResult. Waits use Until, because server answers arrive
 * on other threads.
 */
package com.brasavel.capsule.ui.launch;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brasavel.capsule.R;
import com.brasavel.capsule.base.App;
import com.brasavel.capsule.bean.User;
import com.brasavel.capsule.database.DBAdapter;
import com.brasavel.capsule.http.BaseApi;
import com.brasavel.capsule.ui.MainTabActivity;
import com.brasavel.capsule.ui.UiTestSupport;
import com.brasavel.capsule.ui.setting.SystemSettingsActivity;
import com.brasavel.utils.MD5;
import com.brasavel.utils.ReservoirUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

import cn.jpush.android.api.JPushInterface;
import stubserver.WatchServer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {

    private WatchServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = WatchServer.start(0, "stubs/server/seed.json");
        BaseApi.setServerUrl(server.getUrl());
        // A stored version keeps the guide away. freshInstallShowsTheGuideThenTheLoginForm clears
        // prefs to bring the guide back.
        App.getSharedPrefs(app).edit().putInt("version", 1).commit();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private WelcomeActivity launch(Intent extras) {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        WelcomeActivity a = Robolectric.buildActivity(WelcomeActivity.class,
                extras == null ? intent : intent.putExtras(extras)).setup().get();
        // Advances 3 s of looper time so any delayed steps of the welcome screen have run before
        // the test looks at it.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
        return a;
    }

    private static int shown(Activity a, int id) {
        return a.findViewById(id).getVisibility();
    }

    private static void assertForm(Activity a) {
        assertEquals(View.VISIBLE, shown(a, R.id.act_login_layout_login));
    }

    private static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    private static String text(Activity a) {
        return ((TextView) a.findViewById(R.id.act_login_edt_username)).getText().toString();
    }

    private WelcomeActivity login(String mobile, String password) {
        WelcomeActivity a = launch(null);
        type(a, R.id.act_login_edt_username, mobile);
        type(a, R.id.act_login_edt_password, password);
        a.findViewById(R.id.act_login_btn_login).performClick();
        return a;
    }

    private static void awaitMain(final Activity a) throws Exception {
        new UiTestSupport.Until() {
            public boolean done() {
                // peek leaves the started intent in place while polling; the get below removes it
                // and checks that it targets MainTabActivity.
                return shadowOf(a).peekNextStartedActivity() != null;
            }
        }.await();
        assertEquals(MainTabActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    private static void awaitToast(final String text) throws Exception {
        new UiTestSupport.Until() {
            public boolean done() {
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        }.await();
    }

    private static void awaitFinish(final Activity a) throws Exception {
        new UiTestSupport.Until() {
            public boolean done() {
                return a.isFinishing();
            }
        }.await();
    }

    @Test
    public void freshInstallShowsTheGuideThenTheLoginForm() {
        assertTrue(app instanceof App);
        // With prefs cleared, the guide pager appears with 4 pages and 4 dots. Reaching page 3,
        // the last, hides the dots.
        App.getSharedPrefs(app).edit().clear().commit();
        WelcomeActivity a = launch(null);
        ViewPager pager = (ViewPager) a.findViewById(R.id.welcom_guide_pager);
        assertEquals(View.VISIBLE, pager.getVisibility());
        assertEquals(4, pager.getAdapter().getCount());
        assertEquals(4, ((ViewGroup) a.findViewById(R.id.point_container)).getChildCount());
        pager.setCurrentItem(3);
        assertEquals(View.GONE, shown(a, R.id.point_container));
        a.findViewById(R.id.btn_startuse).performClick();
        assertForm(a);
        assertEquals(View.GONE, shown(a, R.id.guide_layout));

        App.getSharedPrefs(app).edit().clear().commit();
        a = launch(null);
        // Back on the guide also jumps straight to the login form.
        a.onBackPressed();
        assertForm(a);

        // A saved account makes the form open already filled with that mobile.
        ReservoirUtils.getInstance().refresh("pref_account", "13800000000");
        a = launch(null);
        assertForm(a);
        assertEquals("13800000000", text(a));
    }

    @Test
    public void loginStoresTheUserAndOpensTheMainScreen() throws Exception {
        WelcomeActivity a = login("13800000000", "123456");
        // A progress dialog shows while the login request runs.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        awaitMain(a);
        User user = App.getUser(app);
        assertEquals(1001, user.getId());
        // The password is stored as its MD5 hash, not as typed. The token, file host and push
        // alias are saved from the login as well.
        assertEquals(MD5.MD5Hash("123456"), user.getPassword());
        assertEquals("Dad", user.getNickName());
        assertEquals(App.Authorization, App.getSharedPrefs(app).getString("access_token", ""));
        assertEquals(server.getUrl(), App.REAL_FILE_HOST);
        assertEquals("13800000000", JPushInterface.getAlias());
    }

    @Test
    public void loginErrorsShowTheirMessage() throws Exception {
        login("", "123456");
        assertEquals(app.getString(R.string.login_username_empty), ShadowToast.getTextOfLatestToast());
        WelcomeActivity a = login("13800000000", "");
        assertEquals(app.getString(R.string.login_password_empty), ShadowToast.getTextOfLatestToast());
        // The empty-field checks show toasts without a dialog, so no request was started.
        assertNull(ShadowDialog.getLatestDialog());
        type(a, R.id.act_login_edt_password, "wrong");
        // Pressing Enter in the password field submits like the login button.
        a.findViewById(R.id.act_login_edt_password)
                .dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        awaitToast(app.getString(R.string.userorpassword_error));
        login("13900000000", "123456");
        awaitToast(app.getString(R.string.no_has_member));
        // With the server stopped, the same login ends in the network error toast.
        server.stop();
        login("13800000000", "123456");
        awaitToast(app.getString(R.string.unknown_network_error));
    }

    @Test
    public void aStoredUserGoesStraightToTheMainScreen() throws Exception {
        server.stop();
        // Restarting through UiTestSupport stores member 1001 as signed in, so launch goes to the
        // main screen and the form never shows.
        server = UiTestSupport.startServerSignedIn(app);
        WelcomeActivity a = launch(null);
        awaitMain(a);
        assertTrue(shown(a, R.id.act_login_layout_login) != View.VISIBLE);
    }

    @Test
    public void registerThenLogsInAsTheNewAccount() throws Exception {
        WelcomeActivity a = launch(null);
        a.findViewById(R.id.act_login_btn_register).performClick();
        Intent request = shadowOf(a).getNextStartedActivity();
        RegisterActivity r = Robolectric.buildActivity(RegisterActivity.class, request).setup().get();
        // The mobile is typed with spaces but arrives as 13811112222.
        type(r, R.id.register_mobile, "138 1111 2222");
        type(r, R.id.register_password, "abc123");
        type(r, R.id.register_repeat, "abc123");
        r.findViewById(R.id.register_submit).performClick();
        awaitFinish(r);
        // A failed login on the way back returns to the form.
        shadowOf(a).receiveResult(request, Activity.RESULT_OK,
                new Intent().putExtra("username", "13811112222").putExtra("password", "abc"));
        awaitToast(app.getString(R.string.userorpassword_error));
        assertForm(a);
        assertEquals("13811112222", text(a));
        // The register screen's own result then logs in as the new account.
        shadowOf(a).receiveResult(request, shadowOf(r).getResultCode(), shadowOf(r).getResultIntent());
        awaitMain(a);
        assertEquals("13811112222", App.getUser(app).getMobile());
    }

    @Test
    public void registerStopsOnEmptyFieldsAMismatchAndAKnownMobile() throws Exception {
        RegisterActivity r = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        // Each row is mobile, password, repeat and expected toast. They run on one screen in turn,
        // and the last needs the server to refuse a mobile that is already registered.
        String[][] cases = {{"", "a", "a", app.getString(R.string.login_username_empty)},
                {"13811112222", "", "", app.getString(R.string.login_password_empty)},
                {"13811112222", "a", "b", app.getString(R.string.register_password_mismatch)},
                {"13800000000", "a", "a", "this mobile is already registered"}};
        for (String[] c : cases) {
            type(r, R.id.register_mobile, c[0]);
            type(r, R.id.register_password, c[1]);
            type(r, R.id.register_repeat, c[2]);
            r.findViewById(R.id.register_submit).performClick();
            awaitToast(c[3]);
        }
    }

    @Test
    public void forgottenPasswordIsResetThenLogsIn() throws Exception {
        WelcomeActivity a = launch(null);
        type(a, R.id.act_login_edt_username, "13800000000");
        a.findViewById(R.id.act_login_btn_forget).performClick();
        // The typed mobile goes along in the request, so the reset screen asks only for the new
        // password.
        Intent request = shadowOf(a).getNextStartedActivity();
        ForgotPasswordActivity f = Robolectric.buildActivity(ForgotPasswordActivity.class, request)
                .setup().get();
        type(f, R.id.forgot_password, "newpass1");
        type(f, R.id.forgot_repeat, "newpass1");
        f.findViewById(R.id.forgot_submit).performClick();
        awaitFinish(f);
        // After the result, the form still has the mobile, and the new password logs in.
        shadowOf(a).receiveResult(request, shadowOf(f).getResultCode(), shadowOf(f).getResultIntent());
        assertEquals("13800000000", text(a));
        type(a, R.id.act_login_edt_password, "newpass1");
        a.findViewById(R.id.act_login_btn_login).performClick();
        awaitMain(a);
    }

    @Test
    public void anotherAppLogsInWithoutTheForm() throws Exception {
        // A mobile together with the client id and secret logs in with no form. An unknown mobile
        // instead makes the activity finish.
        Intent extras = new Intent().putExtra("mobile", "13800000000")
                .putExtra("client_id", App.client_id).putExtra("client_secret", App.client_secret);
        awaitMain(launch(extras));
        assertEquals(1001, App.getUser(app).getId());
        awaitFinish(launch(extras.putExtra("mobile", "13900000000")));
    }

    @Test
    public void thirdPartyLoginFindsOrCreatesAMemberPerPlatform() throws Exception {
        Set<String> aliases = new HashSet<String>();
        // QQ appears twice, and the user is cleared before each run. Three distinct aliases from
        // four logins show the second QQ login found the same member.
        for (int id : new int[]{R.id.login_qq, R.id.login_weixin, R.id.login_weibo, R.id.login_qq}) {
            App.setUser(app, null);
            WelcomeActivity a = launch(null);
            a.findViewById(id).performClick();
            awaitMain(a);
            aliases.add(App.getUser(app).getAlias());
        }
        assertEquals(3, aliases.size());
        assertEquals(App.getUser(app).getAlias(), JPushInterface.getAlias());
    }

    @Test
    public void logoutForgetsTheUserAndItsWatchesAndShowsTheLoginFormAtOnce() throws Exception {
        server.stop();
        server = UiTestSupport.startServerSignedIn(app);
        // Saves the token as a real login would, so logout has something to clear. The main screen
        // then loads the seed's 4 watches into the local database.
        App.getSharedPrefs(app).edit().putString("access_token", "seed-token-1001").commit();
        Robolectric.buildActivity(MainTabActivity.class).setup();
        awaitHolders(4);
        SystemSettingsActivity s = Robolectric.buildActivity(SystemSettingsActivity.class).setup().get();
        s.findViewById(R.id.exit_layout).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_ok).performClick();
        Intent next = shadowOf(s).getNextStartedActivity();
        assertTrue(next.getBooleanExtra("isLogout", false));
        WelcomeActivity a = Robolectric.buildActivity(WelcomeActivity.class, next).setup().get();
        assertForm(a);
        assertNull(App.getUser(app));
        // The concatenation is empty only if the saved token and App.Authorization are both empty.
        assertEquals("", App.getSharedPrefs(app).getString("access_token", "") + App.Authorization);
        // The main looper is run before the push alias is checked.
        shadowOf(getMainLooper()).idle();
        assertEquals("", JPushInterface.getAlias());
        assertTrue(DBAdapter.getHolders(app).isEmpty());
        // Another account, with no watch, starts with none.
        a.findViewById(R.id.login_qq).performClick();
        awaitMain(a);
        MainTabActivity main = Robolectric.buildActivity(MainTabActivity.class).setup().get();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
        awaitHolders(0);
        assertEquals(app.getString(R.string.Home),
                ((TextView) main.findViewById(R.id.main_tab_title)).getText().toString());
    }

    /**
     * Polls the local watch list until it holds exactly `count` entries.
     */
    private void awaitHolders(final int count) throws Exception {
        new UiTestSupport.Until() {
            public boolean done() {
                return DBAdapter.getHolders(app).size() == count;
            }
        }.await();
    }
}
