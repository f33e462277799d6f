/*
 * Lets the user set a new password for a mobile number. onCreate wires the three fields and the
 * submit button. A tap runs resetPassword, which checks the input and sends the request through
 * SWHttpApi, with this activity as the first argument. onApiResult then handles only the
 * RESET_PASSWORD result. mMobile carries the number that was sent from the request to the result.
 */
package com.brasavel.capsule.ui.launch;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.brasavel.capsule.R;
import com.brasavel.capsule.base.BaseActivity;
import com.brasavel.capsule.bean.ReturnBean;
import com.brasavel.capsule.http.ApiEnum;
import com.brasavel.capsule.http.SWHttpApi;
import com.brasavel.utils.CommonUtils;
import com.brasavel.utils.MD5;
import com.brasavel.utils.StringUtil;
import com.brasavel.utils.ToastUtil;
import com.brasavel.widget.ProgressHUD;

/**
 * Sets a new password for a mobile number ("username" fills the field). On success it returns
 * RESULT_OK with "username", which WelcomeActivity puts in its login form.
 */
public class ForgotPasswordActivity extends BaseActivity implements View.OnClickListener {

    private EditText mMobileEdt;
    private EditText mPasswordEdt;
    private EditText mRepeatEdt;
    /**
     * Set only at submit time, so the result hands back the number that was actually sent even if
     * the field was edited while waiting.
     */
    private String mMobile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_forgot_password, R.string.forgot_password_title, true);
        mMobileEdt = (EditText) findViewById(R.id.forgot_mobile);
        mPasswordEdt = (EditText) findViewById(R.id.forgot_password);
        mRepeatEdt = (EditText) findViewById(R.id.forgot_repeat);
        findViewById(R.id.forgot_submit).setOnClickListener(this);
        // With no extra the field stays empty for the user to fill.
        String username = getIntent().getStringExtra("username");
        if (username != null) {
            mMobileEdt.setText(username);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.forgot_submit) {
            resetPassword();
        }
    }

    private void resetPassword() {
        // Trimmed, then all inner spaces removed: "138 0013 8000" becomes "13800138000". A field
        // of only spaces ends up empty and fails the first check.
        mMobile = CommonUtils.respaceAtoJ(mMobileEdt.getText().toString().trim());
        // Not trimmed, so leading or trailing spaces are part of the password and must match in
        // the repeat field.
        String password = mPasswordEdt.getText().toString();
        String repeat = mRepeatEdt.getText().toString();
        // Checks run in order; the first failure shows its toast and no request is sent.
        if (StringUtil.isEmpty(mMobile)) {
            ToastUtil.show(this, R.string.login_username_empty);
        } else if (StringUtil.isEmpty(password)) {
            ToastUtil.show(this, R.string.login_password_empty);
        } else if (!password.equals(repeat)) {
            ToastUtil.show(this, R.string.register_password_mismatch);
        } else {
            SWHttpApi.resetPassword(this, mMobile, MD5.MD5Hash(password));
            // The progress shown here is dismissed in onApiResult once the RESET_PASSWORD result
            // arrives.
            ProgressHUD.showProgress(this, R.string.loading);
        }
    }

    @Override
    public void onApiResult(boolean success, String msg, ApiEnum apiEnum, ReturnBean<?> result, Object tag) {
        // Results of other calls are ignored and leave any progress showing.
        if (apiEnum != ApiEnum.RESET_PASSWORD) {
            return;
        }
        ProgressHUD.dismissProgress(this);
        if (success) {
            setResult(RESULT_OK, new Intent().putExtra("username", mMobile));
            finish();
        } else if (result != null && !StringUtil.isEmpty(result.getMessage())) {
            ToastUtil.show(this, result.getMessage());
        } else {
            ToastUtil.show(this, R.string.unknown_network_error);
        }
    }
}
