/*
 * A plain setting screen titled with the positioning-mode label, showing only the passed holder's
 * name.
 */
package com.brasavel.capsule.ui.setting.watch;

import com.brasavel.capsule.R;
import com.brasavel.capsule.ui.setting.PlainSettingActivity;

public class LocationModeActivity extends PlainSettingActivity {

    @Override
    protected int getTitleRes() {
        return R.string.set_frag_positioning_mode;
    }
}
