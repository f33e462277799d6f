/*
 * Fills the step screen in two passes: first from the locally cached home data, then from the
 * server's answer, if one arrives. Both passes go through showSteps, so the ring and the rank text
 * always change together. The network answer reaches onApiResult because the activity itself is
 * handed to the request.
 */
package com.brasavel.capsule.ui;

import android.os.Bundle;
import android.widget.TextView;

import com.brasavel.capsule.R;
import com.brasavel.capsule.base.BaseActivity;
import com.brasavel.capsule.bean.Baby2MainData;
import com.brasavel.capsule.bean.HolderBean;
import com.brasavel.capsule.bean.HolderCache;
import com.brasavel.capsule.bean.ReturnBean;
import com.brasavel.capsule.bean.User;
import com.brasavel.capsule.http.ApiEnum;
import com.brasavel.capsule.http.SWHttpApi;
import com.brasavel.utils.ReservoirUtils;
import com.brasavel.utils.StringUtil;
import com.brasavel.widget.progressbar.RoundProgressBar;

/**
 * Today's steps of the holder in "current_holder" against the daily target, with its rank. It
 * starts from the home tab's cache ("key_cache_" + holder id) and takes the server's main data
 * when it comes, since the home tab stores its cache only now and then.
 */
public class StepCountActivity extends BaseActivity {

    /**
     * This is passed to the ring as text on every showSteps call, next to the step count.
     */
    private static final int STEP_TARGET = 10000;

    private RoundProgressBar mProgressBar;
    private TextView mRankText;
    private HolderBean currentHolder;
    private User currentUser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_step_count, R.string.step, true);
        mProgressBar = (RoundProgressBar) findViewById(R.id.step_count_progress);
        mRankText = (TextView) findViewById(R.id.step_count_rank);
        // Either extra may be missing. A null holder skips both the cache and the request, so the
        // screen stays at 0 steps with no rank.
        currentHolder = (HolderBean) getIntent().getSerializableExtra("current_holder");
        currentUser = (User) getIntent().getSerializableExtra("current_user");

        HolderCache cache = null;
        if (currentHolder != null) {
            // The cache is read before any request is sent, so the screen has figures at once
            // instead of waiting for the network.
            cache = ReservoirUtils.getInstance().get("key_cache_" + currentHolder.getHolderId(),
                    HolderCache.class);
        }
        if (cache != null) {
            showSteps(cache.getTodayStepValue(), cache.getStepRank());
        } else {
            // With no cache entry, the ring shows 0 and the no-rank text until the server answers.
            showSteps(0, 0);
        }
        if (currentHolder != null && currentUser != null) {
            // The request carries the current time, formatted to the second. Only both objects
            // being present makes this request possible, which is why onApiResult can read
            // currentHolder without a null check.
            SWHttpApi.getBaby2MainData(this, currentUser.getId(), currentHolder.getHolderId(),
                    StringUtil.getFormatDate("yyyy-MM-dd HH:mm:ss"));
        }
    }

    /**
     * A rank of 0 or less means none yet.
     */
    private void showSteps(int steps, int rank) {
        mProgressBar.setTargetStep(String.valueOf(STEP_TARGET));
        mProgressBar.setStepNum(String.valueOf(steps));
        mProgressBar.invalidate();
        // For example, rank 3 fills the formatted rank string with 3, while an empty cache passes
        // 0 and gets the no-rank string.
        if (rank > 0) {
            mRankText.setText(getString(R.string.step_count_rank, rank));
        } else {
            mRankText.setText(R.string.step_count_no_rank);
        }
    }

    @Override
    public void onApiResult(boolean success, String msg, ApiEnum apiEnum, ReturnBean<?> result, Object tag) {
        if (success && apiEnum == ApiEnum.BABY2_GET_MAIN && result.getObject() != null) {
            Baby2MainData data = (Baby2MainData) result.getObject();
            // An answer for a different holder, or any other API result, leaves the screen
            // unchanged.
            if (data.getHolderId() == currentHolder.getHolderId()) {
                showSteps(data.getStepValue(), data.getRank());
            }
        }
    }
}
