package com.brasavel.capsule.ui.friend;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.brasavel.capsule.R;
import com.brasavel.capsule.base.App;
import com.brasavel.capsule.base.BaseActivity;
import com.brasavel.capsule.bean.HolderBean;
import com.brasavel.capsule.bean.ReturnBean;
import com.brasavel.capsule.database.DBAdapter;
import com.brasavel.capsule.http.ApiEnum;
import com.brasavel.capsule.http.SWHttpApi;
import com.brasavel.utils.StringUtil;
import com.brasavel.utils.ToastUtil;
import com.brasavel.widget.ProgressHUD;

import java.util.ArrayList;
import java.util.List;

/**
 * Binds a watch to the user by its IMEI, with a name. The new watch is stored as the current
 * holder and the screen closes with RESULT_OK; the main screen takes it up when it shows again.
 */
public class AddCapsuleActivity extends BaseActivity implements View.OnClickListener {

    private EditText mImeiEdt;
    private EditText mNameEdt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_add_capsule, R.string.add_capsule_title, true);
        mImeiEdt = (EditText) findViewById(R.id.add_capsule_imei);
        mNameEdt = (EditText) findViewById(R.id.add_capsule_name);
        findViewById(R.id.add_capsule_submit).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.add_capsule_submit) {
            addHolder();
        }
    }

    private void addHolder() {
        String imei = mImeiEdt.getText().toString().trim();
        String name = mNameEdt.getText().toString().trim();
        if (StringUtil.isEmpty(imei)) {
            ToastUtil.show(this, R.string.add_capsule_imei_empty);
            return;
        }
        SWHttpApi.addHolder(this, App.getUser(this).getId(), imei, name);
        ProgressHUD.showProgress(this, R.string.loading);
    }

    @Override
    public void onApiResult(boolean success, String msg, ApiEnum apiEnum, ReturnBean<?> result, Object tag) {
        if (apiEnum != ApiEnum.ADD_HOLDER) {
            return;
        }
        ProgressHUD.dismissProgress(this);
        if (success) {
            HolderBean holder = (HolderBean) result.getObject();
            // Stored with the other holders and made current; the main screen fetches the full
            // list again when it comes back.
            List<HolderBean> holders = new ArrayList<HolderBean>();
            List<HolderBean> stored = DBAdapter.getHolders(this);
            if (stored != null) {
                holders.addAll(stored);
            }
            holders.add(holder);
            DBAdapter.saveHolders(this, holders);
            DBAdapter.setCurrentHolder(this, holder.getHolderId());
            setResult(RESULT_OK);
            finish();
        } else if (result != null && !StringUtil.isEmpty(result.getMessage())) {
            ToastUtil.show(this, result.getMessage());
        } else {
            ToastUtil.show(this, R.string.unknown_network_error);
        }
    }
}
