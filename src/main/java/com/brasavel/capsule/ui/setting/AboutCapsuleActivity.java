/*
 * Shows the app's version, formatted into a string, on the plain About screen.
 */
package com.brasavel.capsule.ui.setting;

import android.os.Bundle;

import com.brasavel.capsule.R;
import com.brasavel.utils.CommonUtils;

public class AboutCapsuleActivity extends PlainSettingActivity {

    @Override
    protected int getTitleRes() {
        return R.string.settings_about;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate has found tvContent and may have written a holder name there;
        // the version text replaces it.
        tvContent.setText(getString(R.string.settings_version_format, CommonUtils.getVersion(this)));
    }
}
