/*
 * A plain setting screen sharing the family-members title, showing only the passed holder's name.
 */
package com.brasavel.capsule.ui.setting.watch;

import com.brasavel.capsule.R;
import com.brasavel.capsule.ui.setting.PlainSettingActivity;

public class FollowMember4Gen1Activity extends PlainSettingActivity {

    @Override
    protected int getTitleRes() {
        return R.string.family_members;
    }
}
