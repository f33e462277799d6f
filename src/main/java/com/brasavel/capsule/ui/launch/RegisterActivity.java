/*
 * Registers a new account from the form. onCreate wires the fields and the submit button. A tap
 * runs register, which checks the input, keeps the number and password in fields, and sends the
 * request through SWHttpApi. onApiResult handles only the REGISTER result: it hands those kept
 * values back to the caller or shows an error. The fields are written at submit time and read when
 * the result comes.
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
 * Creates an account from a mobile number and a password typed twice. On success it returns
 * RESULT_OK with "username" and "password" (plain text), and WelcomeActivity logs in with them.
 */
public class RegisterActivity extends BaseActivity implements View.OnClickListener {

    private EditText mMobileEdt;
    private EditText mPasswordEdt;
    private EditText mRepeatEdt;
    /**
     * The space-stripped number as sent, kept for the result.
     */
    private String mMobile;
    /**
     * The password as typed, untrimmed, kept so it can be returned after success.
     */
    private String mPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_register, R.string.register_title, true);
        mMobileEdt = (EditText) findViewById(R.id.register_mobile);
        mPasswordEdt = (EditText) findViewById(R.id.register_password);
        mRepeatEdt = (EditText) findViewById(R.id.register_repeat);
        findViewById(R.id.register_submit).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.register_submit) {
            register();
        }
    }

    private void register() {
        // Spaces are stripped after trimming, so "138 0013 8000" is sent as "13800138000". Input
        // of only spaces becomes empty and is rejected below.
        mMobile = CommonUtils.respaceAtoJ(mMobileEdt.getText().toString().trim());
        mPassword = mPasswordEdt.getText().toString();
        String repeat = mRepeatEdt.getText().toString();
        // The first failing check shows its toast and stops; only input that passes all three
        // checks reaches the server.
        if (StringUtil.isEmpty(mMobile)) {
            ToastUtil.show(this, R.string.login_username_empty);
        } else if (StringUtil.isEmpty(mPassword)) {
            ToastUtil.show(this, R.string.login_password_empty);
        } else if (!mPassword.equals(repeat)) {
            ToastUtil.show(this, R.string.register_password_mismatch);
        } else {
            // The server gets the password's MD5 only, as at login.
            SWHttpApi.register(this, mMobile, MD5.MD5Hash(mPassword));
            // The progress stays up until onApiResult sees the REGISTER result.
            ProgressHUD.showProgress(this, R.string.loading);
        }
    }

    @Override
    public void onApiResult(boolean success, String msg, ApiEnum apiEnum, ReturnBean<?> result, Object tag) {
        // Results for other calls fall through untouched, progress included.
        if (apiEnum != ApiEnum.REGISTER) {
            return;
        }
        ProgressHUD.dismissProgress(this);
        if (success) {
            Intent data = new Intent();
            data.putExtra("username", mMobile);
            // The typed password, not its MD5, goes back to the caller.
            data.putExtra("password", mPassword);
            setResult(RESULT_OK, data);
            finish();
        } else if (result != null && !StringUtil.isEmpty(result.getMessage())) {
            ToastUtil.show(this, result.getMessage());
        } else {
            ToastUtil.show(this, R.string.unknown_network_error);
        }
    }
}
