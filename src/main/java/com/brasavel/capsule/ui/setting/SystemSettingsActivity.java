/*
 * Shows app-wide settings: the account header, offline map, account info, message reminders, FAQ
 * pages, a hotline call, feedback, repair web pages, about, update check and logout. Row clicks
 * are routed by onClick, and most rows just open another activity. The update row's label and
 * behaviour follow the shared App.isHasVersion string: "0" means no new version, "2" means ask the
 * server, and any other value is used as the download URL. The server's answer arrives in
 * onApiResult, which updates the row and may open a download dialog. Logout goes through a confirm
 * dialog built once, which revokes three social-login grants before returning to login.
 */
package com.brasavel.capsule.ui.setting;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.brasavel.capsule.R;
import com.brasavel.capsule.base.App;
import com.brasavel.capsule.base.BaseActivity;
import com.brasavel.capsule.bean.CheckUpdateBean;
import com.brasavel.capsule.bean.ReturnBean;
import com.brasavel.capsule.bean.User;
import com.brasavel.capsule.http.ApiEnum;
import com.brasavel.capsule.http.SWHttpApi;
import com.brasavel.capsule.ui.WebViewActivity;
import com.brasavel.utils.CommonUtils;
import com.brasavel.utils.DownloadManager;
import com.brasavel.utils.DownloadService;
import com.brasavel.utils.GlideUtil;
import com.brasavel.utils.ToastUtil;
import com.brasavel.widget.ConfirmDialog;
import com.brasavel.widget.CustomAlertDialog;
import com.brasavel.widget.imageview.CircleImageView;
import com.brasavel.widget.textview.SuperTextView;

public class SystemSettingsActivity extends BaseActivity implements View.OnClickListener {

    @ViewInject(R.id.stvAccount)
    RelativeLayout stvAccount;
    @ViewInject(R.id.tvAccount)
    TextView tvAccount;
    @ViewInject(R.id.imgHead)
    CircleImageView imgHead;
    @ViewInject(R.id.ll_cjwt)
    SuperTextView ll_cjwt;
    @ViewInject(R.id.online_service)
    SuperTextView online_service;
    @ViewInject(R.id.stvAbout)
    SuperTextView stvAbout;
    @ViewInject(R.id.stvCheckUpdate)
    SuperTextView stvCheckUpdate;

    /**
     * Reloaded from App on every resume so that account edits made in UserInfoActivity show up
     * when returning.
     */
    private User user;

    /**
     * Built once by initDialog and reused on later taps; dismissed in onDestroy so the window is
     * not left attached to a finished activity.
     */
    private Dialog mExitDialong;

    private Activity context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_system_settings, R.string.system_settings, true);
        ViewUtils.inject(this);
        context = this;

    }

    @Override
    protected void onResume() {
        super.onResume();
        setVersionView();
        ll_cjwt.setBottomLineMargin(0);
        online_service.setBottomLineMargin(0);
        stvAbout.setBottomLineMargin(0);
    }

    private void setVersionView() {    
        user = App.getUser(this);
        // A missing user means no logged-in session, so the screen sends the app back to login
        // instead of showing an empty header.
        if (user != null) {
            tvAccount.setText(user.getNickName());
            GlideUtil.showImage(this, user.getAvatar(), imgHead, 
                    R.drawable.avatar_2_def);
        } else {
            App.exitToLogin(this);
        }

        // Maps the shared version state to the row's right-hand text: "2" shows nothing, "0" shows
        // "no new version", and any other value shows "new version available".
        if (App.isHasVersion.equals("2")) {
            stvCheckUpdate.setRightString("");

        } else if (App.isHasVersion.equals("0")) {
            stvCheckUpdate.setRightString(getString(R.string.checking_no_newversion));

        } else {
            stvCheckUpdate.setRightString(getString(R.string.set_hasnewversion));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mExitDialong != null) {
            mExitDialong.dismiss();
        }
    }

    private void showExitDialog() {
        initDialog();
        mExitDialong.show();
    }

    /**
     * Creates the dialog only on first use; later calls reuse the same instance.
     */
    private void initDialog() {
        if (mExitDialong == null) {
            mExitDialong = new ConfirmDialog(this, R.string.loginout_message, R.string.exit) {
                @Override
                public void onConfirm() {
                    // Revokes the QQ, WEIXIN and SINA authorizations with no completion listener,
                    // then exits to login without waiting for those calls to finish.
                    UMShareAPI.get(SystemSettingsActivity.this.context)
                            .deleteOauth(SystemSettingsActivity.this.context, SHARE_MEDIA.QQ, null);
                    UMShareAPI.get(SystemSettingsActivity.this.context)
                            .deleteOauth(SystemSettingsActivity.this.context, SHARE_MEDIA.WEIXIN, null);
                    UMShareAPI.get(SystemSettingsActivity.this.context)
                            .deleteOauth(SystemSettingsActivity.this.context, SHARE_MEDIA.SINA, null);
                    App.exitToLogin(SystemSettingsActivity.this);
                }
            };
        }
    }

    @OnClick({ R.id.stvCheckUpdate, R.id.exit_layout, R.id.stvAbout, R.id.ll_cjwt, R.id.apply_repair, R.id.query_repair, R.id.stvFeedback,
            R.id.stvAccount, R.id.online_service, R.id.stvMsgRemind, R.id.stvOfflineMap })
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.stvOfflineMap:
            startActivity(new Intent(this, OfflineMapActivity.class));
            break;
        case R.id.stvAccount:
            startActivity(new Intent(this, UserInfoActivity.class));
            break;
        case R.id.stvMsgRemind:
            startActivity(new Intent(this, AlarmRemindSetActivity.class));
            break;
        case R.id.ll_cjwt:
            Intent intentP = new Intent();
            intentP.setClass(this, WebViewActivity.class);
            // Chooses the FAQ page by the locale's country, compared in upper case: "CN" gets
            // FAQ.htm, "TW" or "HK" gets FAQ_TW.htm, and everything else gets FAQ_EN.htm. For
            // example, en_US yields "US" and the English page.
            String country = context.getResources().getConfiguration().locale.getCountry();
            if (country.toUpperCase().equals("CN")) {
                intentP.putExtra("url", "file:///android_asset/FAQ.htm");
            } else if (country.toUpperCase().equals("TW") || country.toUpperCase().equals("HK")) {
                intentP.putExtra("url", "file:///android_asset/FAQ_TW.htm");
            } else {
                intentP.putExtra("url", "file:///android_asset/FAQ_EN.htm");
            }

            intentP.putExtra("title", getString(R.string.about_cjwt));
            startActivity(intentP);
            break;
        case R.id.online_service:
            final CustomAlertDialog dialog = new CustomAlertDialog(this);
            dialog.setTitle(R.string.hot_tel);
            dialog.setRightBtnText(R.string.hot_tel_call);
            dialog.setRightListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // ACTION_CALL places the call directly rather than opening the dialer, which
                    // on Android needs the CALL_PHONE permission. The number is the same string
                    // resource used as the dialog title.
                    Intent phoneIntent = new Intent(Intent.ACTION_CALL,
                            Uri.parse("tel:" + getResources().getString(R.string.hot_tel)));
                    startActivity(phoneIntent);
                }
            });
            dialog.show();
            break;
        case R.id.stvCheckUpdate:
            checkUpdate();
            break;
        case R.id.stvFeedback:
            startActivity(new Intent(this, FeedBackActivity.class));
            break;
        case R.id.apply_repair:
            Intent intent = new Intent();
            intent.setClass(this, WebViewActivity.class);
            // Both repair rows open the same web view activity and differ only in the page URL and
            // the title passed as extras.
            intent.putExtra("url", "http://www.service-portal.example/index.php?c=Service&a=repair");
            intent.putExtra("title", getString(R.string.maintain));
            startActivity(intent);
            break;
        case R.id.query_repair:
            Intent intentqr = new Intent();
            intentqr.setClass(this, WebViewActivity.class);
            intentqr.putExtra("url", "http://www.service-portal.example/index.php?c=Service&a=search");
            intentqr.putExtra("title", getString(R.string.maintain_query));
            startActivity(intentqr);
            break;
        case R.id.stvAbout:
            startActivity(new Intent(this, AboutCapsuleActivity.class));
            break;

        case R.id.exit_layout:
            showExitDialog();
            break;
        }
    }

    private void checkUpdate() {
        // "0" only shows a toast, "2" asks the server with the installed version code, and any
        // other value is treated as the download URL.
        if (App.isHasVersion.equals("0")) {
            ToastUtil.show(this, R.string.checking_no_newversion);
        } else if (App.isHasVersion.equals("2")) {
            SWHttpApi.checkUpdate(this, CommonUtils.getVersionCode(this));
        } else {
            // App.isDownload is set before the service starts, so a second tap while a download is
            // running only shows the "downloading" toast.
            if (App.isDownload) {
                ToastUtil.show(this, R.string.set_downloading);
            } else {
                App.isDownload = true;
                Intent intent = new Intent(this, DownloadService.class);
                intent.putExtra("downloadUrl", App.isHasVersion);
                this.startService(intent);
            }
        }
    }

    @Override
    public void onApiResult(boolean success, String msg, ApiEnum apiEnum, ReturnBean<?> result,
            Object tag) {
        // Only CHECK_UPDATE is handled. Results for other APIs fall through both switches without
        // effect.
        if (success && result != null) {
            switch (apiEnum) {
            case CHECK_UPDATE:
                CheckUpdateBean checkUpdateBean = (CheckUpdateBean) result.getObject();
                // A status of 0 means no update. Any other status is passed to the download dialog
                // together with the download URL and the change text.
                if (checkUpdateBean.getStatus() != 0) {
                    DownloadManager downloadManager = new DownloadManager(this,
                            checkUpdateBean.getDownload(), checkUpdateBean.getContent());
                    downloadManager.showCheckDialog(checkUpdateBean.getStatus(), this);
                    stvCheckUpdate.setRightString(getString(R.string.set_hasnewversion));
                } else {
                    ToastUtil.show(this, R.string.checking_no_newversion);
                    stvCheckUpdate.setRightString(getString(R.string.checking_no_newversion));
                }
                break;

            }
        } else {
            switch (apiEnum) {
            case CHECK_UPDATE:
                ToastUtil.show(this, R.string.checking_no_newversion);
                // After a failed check, isHasVersion is set to "0", so later taps on the row only
                // show the toast and do not contact the server again.
                App.isHasVersion = "0";
                stvCheckUpdate.setRightString(getString(R.string.checking_no_newversion));
                break;
            }
        }
    }
}
