/*
 * A plain setting screen titled with the base-info label, showing only the passed holder's name.
 */
package com.brasavel.capsule.ui.setting.watch;

import com.brasavel.capsule.R;
import com.brasavel.capsule.ui.setting.PlainSettingActivity;

public class HolderBaseInfoActivity extends PlainSettingActivity {

    @Override
    protected int getTitleRes() {
        return R.string.settings_base_info;
    }
}
