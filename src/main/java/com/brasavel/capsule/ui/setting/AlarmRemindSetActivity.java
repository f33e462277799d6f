/*
 * A plain setting screen titled with the message-reminder label, adding nothing more.
 */
package com.brasavel.capsule.ui.setting;

import com.brasavel.capsule.R;

public class AlarmRemindSetActivity extends PlainSettingActivity {

    @Override
    protected int getTitleRes() {
        return R.string.settings_msg_remind;
    }
}
