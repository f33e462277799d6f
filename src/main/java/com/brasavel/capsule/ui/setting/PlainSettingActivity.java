package com.brasavel.capsule.ui.setting;

import android.os.Bundle;
import android.widget.TextView;

import com.brasavel.capsule.R;
import com.brasavel.capsule.base.BaseActivity;
import com.brasavel.capsule.bean.HolderBean;

/**
 * The plainest form of a setting screen: titled with the label that opened it, a back button and
 * the name of the holder handed under "current_holder" (blank for screens without one).
 */
public abstract class PlainSettingActivity extends BaseActivity {

    protected TextView tvContent;

    /** The label string of the row or menu entry that opens this screen. */
    protected abstract int getTitleRes();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_plain_setting, getTitleRes(), true);
        tvContent = (TextView) findViewById(R.id.tv_plain_setting);
        HolderBean holder = (HolderBean) getIntent().getSerializableExtra("current_holder");
        if (holder != null) {
            tvContent.setText(holder.getHolderName());
        }
    }
}
