/*
 * A plain setting screen titled with the offline-map label, adding nothing more.
 */
package com.brasavel.capsule.ui.setting;

import com.brasavel.capsule.R;

public class OfflineMapActivity extends PlainSettingActivity {

    @Override
    protected int getTitleRes() {
        return R.string.settings_offline_map;
    }
}
