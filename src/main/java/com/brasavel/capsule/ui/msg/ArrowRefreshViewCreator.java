/*
 * Supplies the pull-down refresh header for a RefreshRecyclerView. getRefreshView inflates
 * arrow_refresh, finds its tip text, arrow and progress bar, and builds the flip, so it must run
 * before the other callbacks. onPull shows the arrow and flips it once when the pull reaches the
 * release state, onRefreshing replaces it with the spinner, and onStopRefresh hides both and
 * reports the outcome. Unlike the load footer, it hides views with INVISIBLE.
 */
package com.brasavel.capsule.ui.msg;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.recyclerloadandrefresh.library.RefreshRecyclerView;
import com.recyclerloadandrefresh.library.RefreshViewCreator;
import com.brasavel.capsule.R;

public class ArrowRefreshViewCreator implements RefreshViewCreator {

    private Context mContext;
    private ProgressBar mProgBar;
    private ImageView mImageView;
    private TextView mTipView;
    private View mRefreshView;
    private RotateAnimation mFlipAnimation;

    /**
     * Flip duration in milliseconds; it is read only when buildAnimation runs inside
     * getRefreshView, so a later change has no effect.
     */
    private int mRotateAniTime = 150;
    private boolean isRotat = false;

    @Override
    public View getRefreshView(Context context, ViewGroup parent) {
        mContext = context;
        // attachToRoot is false: parent only supplies layout parameters, and the view is returned
        // to the caller rather than added.
        this.mRefreshView = LayoutInflater.from(context).inflate(R.layout.arrow_refresh, parent, false);
        mTipView = (TextView) mRefreshView.findViewById(R.id.refreshview_tip);
        mImageView = (ImageView) mRefreshView.findViewById(R.id.refresh_image);
        mProgBar = (ProgressBar) mRefreshView.findViewById(R.id.refresh_progressbar);
        buildAnimation();

        return mRefreshView;
    }

    @Override
    public void onPull(int currentRefreshHeight, int refreshHeight, int refreshStatus) {
        // Only PULL_DOWN and LOOSEN_REFRESHING are handled. Other statuses leave the header
        // unchanged.
        switch (refreshStatus) {
            // pull down to refresh
            case RefreshRecyclerView.REFRESH_STATUS_PULL_DOWN:
                mImageView.clearAnimation();
                mImageView.setRotation(0);
                isRotat = false;
                // The arrow may have been hidden by onRefreshing or onStopRefresh, so a fresh pull
                // makes it visible again.
                mImageView.setVisibility(View.VISIBLE);
                mTipView.setText(R.string.pull_to_refresh);
                mProgBar.setVisibility(View.INVISIBLE);
                break;

            // release to refresh
            case RefreshRecyclerView.REFRESH_STATUS_LOOSEN_REFRESHING:
                // The flip starts only once per stay in LOOSEN_REFRESHING. isRotat is reset by
                // PULL_DOWN, onRefreshing and onStopRefresh.
                if (!isRotat) {
                    mImageView.clearAnimation();
                    mImageView.startAnimation(mFlipAnimation);
                    isRotat = true;
                }
                mTipView.setText(R.string.release_to_refresh);
                break;
            default:
                break;
        }
    }

    @Override
    public void onRefreshing() {
        mImageView.clearAnimation();
        isRotat = false;
        // INVISIBLE keeps the arrow's space in the layout while the spinner is shown, unlike GONE.
        mImageView.setVisibility(View.INVISIBLE);
        mProgBar.setVisibility(View.VISIBLE);
        mTipView.setText(R.string.refreshing);
    }

    @Override
    public void onStopRefresh(Object result) {
        mImageView.clearAnimation();
        mImageView.setRotation(0);
        isRotat = false;
        // Both arrow and spinner are hidden after a refresh, leaving only the tip text until the
        // next PULL_DOWN shows the arrow again.
        mImageView.setVisibility(View.INVISIBLE);
        mProgBar.setVisibility(View.INVISIBLE);
        // Only a Boolean result changes the tip: true gives refresh_succeed and false gives
        // refresh_fail; null or any other type leaves the refreshing text in place.
        if (result instanceof Boolean) {
            if ((Boolean) result)
                mTipView.setText(R.string.refresh_succeed);
            else
                mTipView.setText(R.string.refresh_fail);
        }

    }

    private void buildAnimation() {
        // The same flip as the load footer: 0 to -180 degrees about the view's centre, linear, and
        // held at the end by fillAfter until cleared.
        mFlipAnimation = new RotateAnimation(0, -180,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        mFlipAnimation.setInterpolator(new LinearInterpolator());
        mFlipAnimation.setDuration(mRotateAniTime);
        mFlipAnimation.setFillAfter(true);
    }

}
