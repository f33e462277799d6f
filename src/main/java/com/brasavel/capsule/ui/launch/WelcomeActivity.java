/*
 * Runs the app's launch screen: it shows a splash, then opens the main screen for a saved user,
 * shows a four-page guide after an app upgrade, or shows a login form. onCreate first fills static
 * HTTP header data and the Umeng share setup, then either starts a login handed in through the
 * Intent or schedules checkUser, which picks between the main screen, checkGuide and the form.
 * Password, app-to-app and third-party logins all go out through SWHttpApi and come back in
 * onApiResult. That method saves the user and tokens to App and shared preferences and, for the
 * password and app-to-app logins, fetches user info before startMainActivity. setState swaps the
 * visible layouts and records the state that onBackPressed reads.
 */
package com.brasavel.capsule.ui.launch;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.huawei.hms.api.HuaweiApiClient;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.umeng.socialize.Config;
import com.umeng.socialize.PlatformConfig;
import com.umeng.socialize.UMAuthListener;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.UMShareConfig;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.brasavel.capsule.R;
import com.brasavel.capsule.base.App;
import com.brasavel.capsule.base.BaseActivity;
import com.brasavel.capsule.bean.Oauth2LoginBean;
import com.brasavel.capsule.bean.ReturnBean;
import com.brasavel.capsule.bean.ThirdPartyAttrBean;
import com.brasavel.capsule.bean.ThirdPartyLoginBean;
import com.brasavel.capsule.bean.User;
import com.brasavel.capsule.database.DBAdapter;
import com.brasavel.capsule.http.ApiEnum;
import com.brasavel.capsule.http.SWHttpApi;
import com.brasavel.utils.CommonUtils;
import com.brasavel.utils.MD5;
import com.brasavel.utils.ReservoirUtils;
import com.brasavel.utils.StatusBarColorUtils;
import com.brasavel.utils.StringUtil;
import com.brasavel.utils.ToastUtil;
import com.brasavel.utils.Utility;
import com.brasavel.widget.ProgressHUD;
import com.brasavel.widget.edittext.CommonEditText;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class WelcomeActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Milliseconds; used as the splash delay when no user is saved and as the logo fade length in
     * startSplashAnimation.
     */
    private static final long TIME_DELAYED = 2000;
    /**
     * Screen states passed to setState; mState only stores the guide or login value, so it stays
     * at STATE_SPLASH until one of those two is shown.
     */
    private static final int STATE_SPLASH = 0;
    private static final int STATE_GUIDE = 1;
    private static final int STATE_LOGIN = 2;

    /**
     * Request codes passed to startActivityForResult and matched again in onActivityResult.
     */
    private static final int REQUEST_REGISTER = 101;
    private static final int REQUEST_FORGET = 102;

    /**
     * Shared-preference keys for the last version code that showed the guide, and for the file URL
     * and upload token saved after a login.
     */
    private static final String VERSION_PREF = "version";
    private static final String FILEURL = "fileurl";
    private static final String UPTOKEN = "uptoken";

    /**
     * Read by onBackPressed to decide whether back leaves the guide or leaves the activity.
     */
    private int mState = STATE_SPLASH;

    @ViewInject(R.id.act_login_iv_splashlogo)
    private ImageView mSplashLogo;
    @ViewInject(R.id.act_login_layout_splash)
    private View mSplashLayout;
    @ViewInject(R.id.act_login_iv_loginlogo)
    private ImageView mLoginLogo;
    @ViewInject(R.id.act_login_layout_login)
    private View mLoginLayout;
    @ViewInject(R.id.act_login_edt_username)
    private CommonEditText mUsernameEdt;
    @ViewInject(R.id.act_login_edt_password)
    private CommonEditText mPasswordEdt;

    @ViewInject(R.id.guide_layout)
    private RelativeLayout guide_layout;

    /**
     * Filled from the form by login and from result Intents; after login, mPassword holds the MD5
     * hash, and onApiResult stores that value in the User.
     */
    private String mUserName = null;
    private String mPassword = null;

    private static HuaweiApiClient huaweiApiClient;

    @ViewInject(R.id.welcom_guide_pager)
    private ViewPager mPager;
    private GuidePagerAdapter mPagerAdapter;
    @ViewInject(R.id.point_container)
    private LinearLayout point_container;

    private String mobile;

    /**
     * Intent extra and shared-preference keys; a MOBILE extra in the launching Intent triggers the
     * app-to-app login in getIntentDataLogin.
     */
    public static final String CLIENT_ID = "client_id";
    public static final String CLIENT_SECRET = "client_secret";
    public static final String ACCESS_TOKEN = "access_token";
    public static final String MOBILE = "mobile";

    /**
     * Public and static so other classes can read them; getIntentDataLogin overwrites both from
     * the Intent, and login writes client_id back to preferences.
     */
    public static String client_id;
    public static String client_secret;

    private UMShareAPI mShareAPI;
    /**
     * Remembered by loginByPlatform so that getBean, which runs later inside the auth callback,
     * knows which platform's keys to read.
     */
    private SHARE_MEDIA platform;

    // http base data
    public static String version;
    /**
     * Built once in initHttpBaseData and handed to App.setHttpData; Authorization is replaced
     * after each successful login.
     */
    public static String Authorization;
    public static String timezone;
    public static String lang;
    /**
     * Index of the highlighted guide dot, set in onPageSelected.
     */
    private int pageNumber;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_welcome);
        // ViewUtils.inject must run after setContentView so the @ViewInject fields can find their
        // views; the later methods all use those fields.
        ViewUtils.inject(this);
        StatusBarColorUtils.setTranslucentStatusBar(this, true);
        // Built here, before any guide is shown, because the adapter's constructor also fills
        // point_container with the page dots.
        mPagerAdapter = new GuidePagerAdapter(this);
        initUmeng();
        initHttpBaseData();
        // When the Intent carries a mobile number, that login is already under way and its result
        // arrives in onApiResult, so no key listener, splash delay or user check is set up.
        if (!getIntentDataLogin()) {
            mPasswordEdt.setOnKeyListener(new CommonEditText.OnCommonEditTextKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent keyEvent) {
                    boolean processed = false;
                    // Only the key-up of Enter starts a login, so one press sends one request;
                    // other keys and the key-down return false and get the default handling.
                    if (keyCode == KeyEvent.KEYCODE_ENTER && keyEvent.getAction() == KeyEvent.
                            ACTION_UP) {
                        login(true);
                        processed = true;
                    }
                    return processed;
                }
            });

            // A logout goes straight to the form, skipping both the splash delay and the
            // saved-user check.
            boolean isLogOut = getIntent().getBooleanExtra("isLogout", false);
            if (isLogOut) {
                setState(STATE_LOGIN);
            } else {
                // Runs checkUser after 2000 ms when no user is saved and after 1000 ms when one
                // is; posting on the splash view runs it on the UI thread.
                mSplashLayout.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        checkUser();
                    }
                }, App.getUser(this) == null ? TIME_DELAYED : 1000);
            }
        }
    }

    /**
     * Sets up the Umeng share API used by loginByPlatform and onActivityResult; mShareAPI must
     * exist before either of them is called.
     */
    public void initUmeng() {
        mShareAPI = UMShareAPI.get(this);
        //umeng
        UMShareConfig config = new UMShareConfig();
        // With this set, getPlatformInfo runs authorization first, so umAuthListener receives the
        // token fields that getBean reads.
        config.isNeedAuthOnGetUserInfo(true);
        config.isOpenShareEditActivity(true);   //是否打开分享编辑页面
        config.setSinaAuthType(1);
        mShareAPI.setShareConfig(config);
        Config.DEBUG = true;
        // Registers the app keys for the three login platforms; they must be set before
        // loginByPlatform is reached from a button.
        PlatformConfig.setSinaWeibo("YOUR_SINA_APP_KEY", "YOUR_SINA_APP_SECRET", "http://www.sina.com");
        PlatformConfig.setWeixin("YOUR_WEIXIN_APP_ID", "YOUR_WEIXIN_APP_SECRET");
        PlatformConfig.setQQZone("YOUR_QQ_APP_ID", "YOUR_QQ_APP_KEY");
    }

    /**
     * Builds the request header values and passes them to App. For example, version "1.0" gives
     * "android-1.0", and a Chinese locale in China gives lang "zh-CN". Authorization is "" until a
     * login stores a token under ACCESS_TOKEN, and client_id falls back to App.client_id when none
     * was saved.
     */
    private void initHttpBaseData() {
        WelcomeActivity.version = "android-" + CommonUtils.getVersion(this);
        WelcomeActivity.Authorization = App.getSharedPrefs(this).getString(
                ACCESS_TOKEN, "");
        WelcomeActivity.lang = getResources().getConfiguration().locale.getLanguage()
                + "-" + Locale.getDefault().getCountry();
        // Short display name of the default time zone, with daylight saving ignored.
        WelcomeActivity.timezone = TimeZone.getDefault().getDisplayName(false, TimeZone.SHORT);
        WelcomeActivity.client_id = App.getSharedPrefs(this).getString(CLIENT_ID, App.client_id);
        App.setHttpData(version, Authorization, lang, timezone, client_id);
    }

    /**
     * Shows the guide once per app upgrade. The stored code defaults to 0, so a first install with
     * version code 5 saves 5 and shows the guide. Later launches at 5 go to the login form until
     * the code rises.
     */
    private void checkGuide() {
        log("checkGuide");
        int version = App.getSharedPrefs(this)
                .getInt(VERSION_PREF, 0);
        int nowVersion = CommonUtils.getVersionCode(this);
        if (nowVersion > version) {
            // The new code is stored at once, so a later launch skips the guide even if this one
            // is left partway through.
            App.getSharedPrefs(this).edit()
                    .putInt(VERSION_PREF, nowVersion)
                    .apply();
            setState(STATE_GUIDE);
        } else {
            log("STATE_LOGIN");
            setState(STATE_LOGIN);
        }
    }

    /**
     * A saved user skips the form; the fields are filled before startMainActivity because it saves
     * the username field under pref_account.
     */
    private void checkUser() {
        User user = App.getUser(this);
        if (user != null) {
            mUsernameEdt.setText(CommonUtils.respaceJtoA(user.getMobile()));
            mPasswordEdt.setText(user.getPassword());
            startMainActivity();
        } else {
            checkGuide();
        }
    }

    /**
     * Fades the splash logo from transparent to opaque over TIME_DELAYED, then switches to the
     * login form when the animation ends.
     */
    private void startSplashAnimation() {
        AlphaAnimation alphaAnimation = new AlphaAnimation(0f, 1f);
        alphaAnimation.setDuration(TIME_DELAYED);
        alphaAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                setState(STATE_LOGIN);
            }
        });
        mSplashLogo.startAnimation(alphaAnimation);
    }

    /**
     * Shows one of the three layouts. The splash case leaves mState as it was, while the guide and
     * login cases also record the new state for onBackPressed.
     */
    private void setState(int state) {
        switch (state) {
            case STATE_SPLASH:
                mLoginLayout.setVisibility(View.INVISIBLE);
                guide_layout.setVisibility(View.GONE);
                mPager.setVisibility(View.GONE);
                mSplashLayout.setVisibility(View.VISIBLE);
                break;
            case STATE_GUIDE:
                mState = STATE_GUIDE;
                guide_layout.setVisibility(View.VISIBLE);
                mPager.setVisibility(View.VISIBLE);
                mLoginLayout.setVisibility(View.INVISIBLE);
                // Attaching the adapter and listener here means the pager only builds its pages
                // once the guide is actually shown.
                mPager.setAdapter(mPagerAdapter);
                mPager.setOnPageChangeListener(mPagerAdapter);
                break;
            case STATE_LOGIN:
                mState = STATE_LOGIN;
                mSplashLayout.setVisibility(View.GONE);
                guide_layout.setVisibility(View.GONE);
                mPager.setVisibility(View.GONE);
                mLoginLayout.setVisibility(View.VISIBLE);
                // Prefills the username saved by startMainActivity under pref_account; callers
                // that want another name set it after calling setState.
                mUsernameEdt.setText(ReservoirUtils.getInstance().get(
                        "pref_account", String.class));
                break;
            default:
                break;
        }
    }

    /**
     * Checks the form, hashes the password and sends the token login, whose reply arrives in
     * onApiResult as OAUTH2_LOGIN. isNeedToast affects only the empty-field messages; an empty
     * name or password sends nothing.
     */
    private void login(boolean isNeedToast) {
        mUserName = mUsernameEdt.getText().toString().trim();
        // Unlike the username, the password is not trimmed, so leading and trailing spaces count
        // as part of it.
        mPassword = mPasswordEdt.getText().toString();
        if (StringUtil.isEmpty(mUserName)) {
            if (isNeedToast) {
                ToastUtil.show(this, R.string.login_username_empty);
            }
        } else if (StringUtil.isEmpty(mPassword)) {
            if (isNeedToast) {
                ToastUtil.show(this, R.string.login_password_empty);
            }
        } else {
            // Local database data is wiped only when a saved user exists and its mobile differs
            // from the entered name; logging in again as the same user keeps it.
            User cu = App.getUser(this);
            if (null != cu) {
                if (!mUserName.equals(cu.getMobile())) {
                    DBAdapter.delAllData(this);
                }
            }
            App.getSharedPrefs(this).edit()
                    .putString(CLIENT_ID, client_id).apply();

            mPassword = MD5.MD5Hash(mPassword);
            // The username goes through CommonUtils.respaceAtoJ before sending, and the client
            // credentials come from App rather than from this class's static fields.
            SWHttpApi.oauth2TokenLogin(this, App.client_id, App.client_secret, CommonUtils
                    .respaceAtoJ(mUserName), mPassword, WelcomeActivity.version,
                    WelcomeActivity.lang,
                    WelcomeActivity.timezone, "");
            ProgressHUD.showProgress(this, R.string.login_logining);

        }
    }

    /**
     * Opens the main screen and asynchronously saves the username field under pref_account, which
     * setState reads to prefill the form next time.
     */
    private void startMainActivity() {
        App.startMain(this, true);
        ReservoirUtils.getInstance().refreshAsync("pref_account",
                mUsernameEdt.getText().toString());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Forwarded to the share API first so that a platform authorization returning here reaches
        // umAuthListener; only RESULT_OK results are handled below.
        mShareAPI.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_REGISTER:
                    // The fields are filled before login because login reads them back. The splash
                    // layout hides the form while the request runs, and onApiResult brings the
                    // form back if the login fails.
                    mUserName = data.getStringExtra("username");
                    mPassword = data.getStringExtra("password");
                    mUsernameEdt.setText(mUserName);
                    mPasswordEdt.setText(mPassword);
                    setState(STATE_SPLASH);
                    login(true);
                    break;
                case REQUEST_FORGET:
                    mUserName = data.getStringExtra("username");
                    // setState prefills the saved account, so the name returned by the password
                    // screen is set afterwards to replace it.
                    setState(STATE_LOGIN);
                    mUsernameEdt.setText(mUserName);
                    break;
            }
        }

    }

    @OnClick({R.id.act_login_btn_register, R.id.act_login_btn_forget, R.id.act_login_btn_login,
            R.id.login_qq, R.id.login_weixin, R.id.login_weibo, R.id.btn_startuse,
            R.id.act_login_unused})
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.act_login_btn_register:
                startActivityForResult(new Intent(this, RegisterActivity.class),
                        REQUEST_REGISTER);
                break;
            case R.id.act_login_btn_forget:
                // The trimmed username is passed along so the password screen can start with it.
                mUserName = mUsernameEdt.getText().toString().trim();
                Intent intent = new Intent();
                intent.setClass(this, ForgotPasswordActivity.class);
                intent.putExtra("username", mUserName);
                startActivityForResult(intent, REQUEST_FORGET);
                break;
            case R.id.act_login_btn_login:
                login(true);
                break;
            //以下是第三方登入
            case R.id.login_qq:
                loginByPlatform(SHARE_MEDIA.QQ);
                break;
            case R.id.login_weixin:
                loginByPlatform(SHARE_MEDIA.WEIXIN);
                break;
            case R.id.login_weibo:
                loginByPlatform(SHARE_MEDIA.SINA);
                break;
            case R.id.btn_startuse:            //开始使用
                setState(STATE_LOGIN);
                break;
        }
    }

    /**
     * The callback goes to umAuthListener. Taps on different platforms share one field, so the
     * most recently tapped platform decides how the reply is read.
     */
    private void loginByPlatform(SHARE_MEDIA platform) {
        this.platform = platform;
        mShareAPI.getPlatformInfo(this, platform, umAuthListener);
    }

    private UMAuthListener umAuthListener = new UMAuthListener() {
        @Override
        public void onStart(SHARE_MEDIA platform) {
        }

        // A successful authorization becomes a ThirdPartyAttrBean sent to the server; the reply is
        // handled in onApiResult as THIRD_PARTY_LOGIN, which hides the progress shown here.
        @Override
        public void onComplete(SHARE_MEDIA platform, int action, Map<String, String> data) {
            Toast.makeText(getApplicationContext(), "Authorize succeed", Toast
                    .LENGTH_SHORT).show();
            ThirdPartyAttrBean bean = getBean(data);
            ProgressHUD.showProgress(WelcomeActivity.this, R.string.loading);
            SWHttpApi.thirdPartyLogin(WelcomeActivity.this, bean);
        }

        // Failure and cancel only show a toast and leave the current screen as it was.
        @Override
        public void onError(SHARE_MEDIA platform, int action, Throwable t) {
            Toast.makeText(getApplicationContext(), "Authorize fail",
                    Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onCancel(SHARE_MEDIA platform, int action) {
            Toast.makeText(getApplicationContext(), "Authorize cancel",
                    Toast.LENGTH_SHORT).show();
        }
    };

    /**
     * Copies the platform's identity fields into a bean that carries the app's client credentials.
     * The type is 2 for SINA, 0 for WEIXIN and 1 for QQ. Sina's id comes from the "id" key, while
     * the other two use "openid". Other keys are ignored, and an empty map yields a bean with only
     * the client id and secret set.
     */
    private ThirdPartyAttrBean getBean(Map<String, String> data) {
        ThirdPartyAttrBean bean = new ThirdPartyAttrBean();
        bean.setClientId(App.client_id);
        bean.setClientSecret(App.client_secret);

        for (Map.Entry<String, String> entry : data.entrySet()) {
            String key = entry.getKey();
            log("key=" + key);

            switch (platform) {
                case SINA:
                    bean.setType(2);
                    if (key.equals("id")) {
                        bean.setThirdOpenId(entry.getValue());
                    } else if (key.equals("accessToken")) {
                        bean.setThirdAccessToken(entry.getValue());
                    } else if (key.equals("expiration")) {
                        // A non-numeric expiration value makes Long.parseLong throw
                        // NumberFormatException out of this method.
                        bean.setThirdExpireIn(Long.parseLong(entry.getValue()));
                    }

                    break;
                case WEIXIN:
                    bean.setType(0);
                    if (key.equals("openid")) {
                        bean.setThirdOpenId(entry.getValue());
                    } else if (key.equals("accessToken")) {
                        bean.setThirdAccessToken(entry.getValue());
                    } else if (key.equals("expiration")) {
                        bean.setThirdExpireIn(Long.parseLong(entry.getValue()));
                    }

                    break;
                case QQ:
                    bean.setType(1);
                    if (key.equals("openid")) {
                        bean.setThirdOpenId(entry.getValue());
                    } else if (key.equals("accessToken")) {
                        bean.setThirdAccessToken(entry.getValue());
                    } else if (key.equals("expiration")) {
                        bean.setThirdExpireIn(Long.parseLong(entry.getValue()));
                    }

                    break;

            }
        }
        return bean;

    }


    /**
     * Handles the replies for the login steps. Password and app-to-app logins save the user and
     * tokens and then request user info. That reply, GET_USERINFO, adds the nickname and opens the
     * main screen. A third-party login opens the main screen directly.
     */
    @Override
    public void onApiResult(boolean isOk, String message, ApiEnum apiEnum,
                            ReturnBean<?> result, Object tag) {
        // A fresh User is filled by the login cases; GET_USERINFO replaces it with the saved one
        // so the fields stored earlier are kept.
        User user = new User();
        if (isOk) {
            ProgressHUD.dismissProgress(this);
            Oauth2LoginBean loginBean;
            ThirdPartyLoginBean thirdPartyLoginBean;
            switch (apiEnum) {
                case OAUTH2_LOGIN:
                    loginBean = (Oauth2LoginBean) result.getObject();

                    //用户基本信息
                    user.setId((int) loginBean.getMemberId());
                    user.setPassword(mPassword);
                    user.setAlias("");
                    user.setMobile(loginBean.getMobile());
                    user.setAvatar(loginBean.getAvatar());
                    App.setUser(this, user);
                    //http密钥
                    Authorization = loginBean.getAccess_token();
                    // The token goes to App for this process and to preferences, where
                    // initHttpBaseData reads it on the next launch.
                    App.Authorization = Authorization;
                    App.REAL_FILE_HOST = loginBean.getFileUrl();

                    //http请求存储数据--密钥
                    App.getSharedPrefs(this).edit()
                            .putString(ACCESS_TOKEN, loginBean.getAccess_token()).apply();
                    //上传文件令牌
                    App.getSharedPrefs(this).edit()
                            .putString(UPTOKEN, loginBean.getUpToken()).apply();
                    //文件上传下载地址
                    App.getSharedPrefs(this).edit()
                            .putString(FILEURL, loginBean.getFileUrl()).apply();

                    // The main screen opens only after this follow-up request comes back as
                    // GET_USERINFO.
                    SWHttpApi.getUserInfo(this, user.getId());
                    break;
                case LOGIN_FROM_APP:
                    // Stores the same fields as OAUTH2_LOGIN for a login started from the
                    // launching Intent instead of the form.
                    loginBean = (Oauth2LoginBean) result.getObject();

                    //用户基本信息
                    user.setId((int) loginBean.getMemberId());
                    user.setPassword(mPassword);
                    user.setAlias("");
                    user.setMobile(loginBean.getMobile());
                    user.setAvatar(loginBean.getAvatar());
                    App.setUser(this, user);

                    //http密钥
                    Authorization = loginBean.getAccess_token();
                    App.Authorization = Authorization;
                    App.REAL_FILE_HOST = loginBean.getFileUrl();

                    //http请求存储数据--密钥
                    App.getSharedPrefs(this).edit()
                            .putString(ACCESS_TOKEN, loginBean.getAccess_token()).apply();
                    //上传文件令牌
                    App.getSharedPrefs(this).edit()
                            .putString(UPTOKEN, loginBean.getUpToken()).apply();
                    //文件上传下载地址
                    App.getSharedPrefs(this).edit()
                            .putString(FILEURL, loginBean.getFileUrl()).apply();

                    SWHttpApi.getUserInfo(this, user.getId());
                    break;
                case THIRD_PARTY_LOGIN:
                    thirdPartyLoginBean = (ThirdPartyLoginBean) result.getObject();

                    // A third-party account has no password, mobile or avatar here, so those are
                    // stored as empty strings, and the upload token and file URL preferences are
                    // cleared.
                    user.setId((int) thirdPartyLoginBean.getMemberId());
                    user.setPassword("");
                    user.setMobile("");
                    user.setAvatar("");
                    user.setAlias(thirdPartyLoginBean.getAlias());

                    App.setUser(this, user);

                    Authorization = thirdPartyLoginBean.getAccessToken();
                    App.Authorization = Authorization;
                    App.getSharedPrefs(this).edit().putString(WelcomeActivity.ACCESS_TOKEN,
                            thirdPartyLoginBean.getAccessToken()).apply();
                    App.getSharedPrefs(this).edit().putString(WelcomeActivity.UPTOKEN,
                            "").apply();
                    App.getSharedPrefs(this).edit().putString(WelcomeActivity.FILEURL,
                            "").apply();
                    // Unlike the other two logins, this goes straight to the main screen without a
                    // user-info request.
                    startMainActivity();
                    break;
                case GET_USERINFO:
                    loginBean = (Oauth2LoginBean) result.getObject();

                    // Reads back the user saved by the earlier login case, so only the nickname is
                    // added.
                    user = App.getUser(this);
                    user.setNickName(loginBean.getNickName());
                    App.setUser(this, user);

                    startMainActivity();
                    break;
            }

        } else {
            if (result != null) {
                // The code picks the message: "20002" shows no_has_member, and any other code
                // shows the username-or-password message. A missing result shows an unknown
                // network error.
                if (result.getCode().equals("20002")) {
                    ProgressHUD.dismissProgress(this, false, R.string.no_has_member);
                } else {
                    ProgressHUD.dismissProgress(this, false, R.string.userorpassword_error);
                }
            } else {
                ProgressHUD.dismissProgress(this, false, R.string.unknown_network_error);
            }
            // A failed app-to-app login closes the screen; on that path the form was never set up
            // in onCreate.
            if (apiEnum == ApiEnum.LOGIN_FROM_APP) {
                WelcomeActivity.this.finish();
            } else if (mLoginLayout.getVisibility() != View.VISIBLE) {
                // The login after registering failed: the splash gives way to the form.
                setState(STATE_LOGIN);
                mUsernameEdt.setText(mUserName);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with JPushInterface.onPause below, so JPush sees each resume and pause of this
        // screen.
        JPushInterface.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        JPushInterface.onPause(this);
    }

    /**
     * Starts the app-to-app login when the launching Intent has a non-empty MOBILE extra, and
     * returns true so onCreate skips the normal flow. The Intent's client id and secret replace
     * the static and App values. The id is also saved to preferences, where a later
     * initHttpBaseData picks it up.
     */
    private boolean getIntentDataLogin() {
        boolean hasOauthLogin = false;
        Intent intent = getIntent();

        mobile = intent.getStringExtra(MOBILE);

        if (!StringUtil.isEmpty(mobile)) {
            client_id = intent.getStringExtra(CLIENT_ID);
            client_secret = intent.getStringExtra(CLIENT_SECRET);
            App.client_id = client_id;
            App.client_secret = client_secret;
            App.getSharedPrefs(this).edit()
                    .putString(CLIENT_ID, client_id).apply();
            SWHttpApi.oauth2LoginFromApp(this, WelcomeActivity.client_id, WelcomeActivity
                    .client_secret, WelcomeActivity.version, WelcomeActivity.lang,
                    mobile);
            hasOauthLogin = true;
        }
        return hasOauthLogin;
    }


    /**
     * Back from the guide goes to the form, and back from the form leaves. During the splash,
     * mState is STATE_SPLASH, which has no case here, so back is ignored.
     */
    @Override
    public void onBackPressed() {
        switch (mState) {
            case STATE_GUIDE:
                setState(STATE_LOGIN);
                break;
            case STATE_LOGIN:
                super.onBackPressed();
                break;
        }
    }


    /**
     * Serves the guide's four fixed pages, three images and a last page with the start button, and
     * moves the highlighted dot as pages change. The views are built once and reused, so
     * instantiateItem and destroyItem only attach and detach them.
     */
    private class GuidePagerAdapter extends PagerAdapter implements
            ViewPager.OnPageChangeListener {

        private List<View> listViews = new ArrayList<>();

        private List<View> pointViews;

        public GuidePagerAdapter(Context ctx) {
            ImageView iv1 = new ImageView(ctx);
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            iv1.setLayoutParams(params);
            iv1.setBackgroundResource(R.drawable.welcome_page1);

            ImageView iv2 = new ImageView(ctx);
            iv2.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            iv2.setBackgroundResource(R.drawable.welcome_page2);

            ImageView iv3 = new ImageView(ctx);
            iv3.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            iv3.setBackgroundResource(R.drawable.welcome_page3);

            View lastPage = LayoutInflater.from(ctx).inflate(R.layout.navigation_last_page, null);
            Button btnStartUse = (Button) lastPage
                    .findViewById(R.id.btn_startuse);
            // Tapping start reaches WelcomeActivity.onClick, which switches to the login form.
            btnStartUse.setOnClickListener(WelcomeActivity.this);

            listViews.add(iv1);
            listViews.add(iv2);
            listViews.add(iv3);
            listViews.add(lastPage);

            // One dot per page, matching the four views added above.
            createPointView(4);
        }

        /**
         * Rebuilds the dot row with the first dot white and the rest gray. All dots share one
         * params object, so the 10 dp left margin set on the first pass applies to every dot. The
         * result is 10 dp dots spaced 10 dp apart.
         */
        private void createPointView(int count) {

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    Utility.dip2px(WelcomeActivity.this, 10), Utility.dip2px(
                    WelcomeActivity.this, 10));

            pointViews = new ArrayList<>(count);

            // Removes dots from an earlier call before adding new ones.
            point_container.removeAllViews();

            for (int i = 0; i < count; i++) {

                View pointView = new View(WelcomeActivity.this);

                if (i == 0) {
                    pointView.setBackgroundDrawable(getResources().getDrawable(
                            R.drawable.point_white));
                    params.setMargins(Utility.dip2px(WelcomeActivity.this, 10), 0, 0, 0);

                } else {
                    pointView.setBackgroundDrawable(getResources().getDrawable(
                            R.drawable.point_gray));
                }
                pointView.setLayoutParams(params);
                point_container.addView(pointView);
                pointViews.add(pointView);
            }
        }

        @Override
        public int getCount() {
            return listViews.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView(listViews.get(position));
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The view itself is returned as the page key, which isViewFromObject then compares by
            // identity.
            container.addView(listViews.get(position), 0);
            return listViews.get(position);
        }

        @Override
        public void onPageScrolled(int position, float positionOffset,
                int positionOffsetPixels) {
        }

        /**
         * The last page hides the dots. Other pages repaint them so only the dot at the page's
         * index is white. For example, moving to page 1 of 4 turns dot 1 white and dots 0, 2 and 3
         * gray. Since position is below the page count, the modulo leaves pageNumber equal to
         * position.
         */
        @Override
        public void onPageSelected(int position) {
            if (position == listViews.size() - 1) {
                point_container
                        .setVisibility(View.GONE);
            } else {
                point_container
                        .setVisibility(View.VISIBLE);
                pageNumber = position % listViews.size();
                int i = 0;
                for (View view : pointViews) {
                    view.setBackgroundDrawable(getResources().getDrawable(
                            pageNumber == i ? R.drawable.point_white
                                    : R.drawable.point_gray));
                    i++;
                }

            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    }

    /**
     * Writes at error level under the tag "WelcomeActivity", so these messages show even when
     * lower log levels are filtered.
     */
    private void log(String text) {
        Log.e("WelcomeActivity", text);
    }

}
