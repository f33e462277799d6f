/*
 * Supplies the pull-up "load more" footer for a LoadRecyclerView. getLoadView inflates arrow_load,
 * finds the tip text, arrow image and progress bar, and builds the flip animation, so it must run
 * before any other callback. onPull updates the footer as the pull moves into the release state,
 * onLoading swaps the arrow for the spinner, and onStopLoad restores the arrow and the pull-up
 * text. The isRotat flag is shared by all three so the flip plays once per release.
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

import com.recyclerloadandrefresh.library.LoadRecyclerView;
import com.recyclerloadandrefresh.library.LoadViewCreator;
import com.brasavel.capsule.R;

public class ArrowLoadViewCreator implements LoadViewCreator {
    private Context mContext;
    private ProgressBar mProgBar;
    private ImageView mImageView;
    private TextView mTipView;
    private View mLoadView;
    private RotateAnimation mFlipAnimation;

    /**
     * Flip duration in milliseconds; it is read only in buildAnimation, so a change after
     * getLoadView has no effect.
     */
    private int mRotateAniTime = 150;
    private boolean isRotat = false;

    @Override
    public View getLoadView(Context context, ViewGroup parent) {
        mContext = context;
        // attachToRoot is false: parent only supplies layout parameters, and the view is returned
        // to the caller rather than added.
        this.mLoadView = LayoutInflater.from(context).inflate(R.layout.arrow_load, parent, false);
        mTipView = (TextView) mLoadView.findViewById(R.id.load_tip);
        mImageView = (ImageView) mLoadView.findViewById(R.id.load_image);
        mProgBar = (ProgressBar) mLoadView.findViewById(R.id.load_progressbar);
        buildAnimation();

        return mLoadView;
    }

    @Override
    public void onPull(int currentLoadHeight, int loadHeight, int loadStatus) {
        // PULL_UP and LOOSEN_LOADING are the only states handled here. Any other status leaves the
        // footer as it is.
        switch (loadStatus) {
            // pull up to load
            case LoadRecyclerView.LOAD_STATUS_PULL_UP:
                mImageView.clearAnimation();
                // clearAnimation drops the flipped pose kept by fillAfter, and setRotation(0)
                // zeroes the view's own rotation, so the arrow points back in its starting
                // direction.
                mImageView.setRotation(0);
                isRotat = false;
                mTipView.setText(R.string.pullup_to_load);
                mProgBar.setVisibility(View.GONE);
                break;

            // release to load
            case LoadRecyclerView.LOAD_STATUS_LOOSEN_LOADING:
                // isRotat stops the flip from restarting on every pull event while the status
                // stays LOOSEN_LOADING. It is reset by PULL_UP, onLoading and onStopLoad.
                if (!isRotat) {
                    mImageView.clearAnimation();
                    mImageView.startAnimation(mFlipAnimation);
                    isRotat = true;
                }
                mTipView.setText(R.string.release_to_load);
                break;
            default:
                break;
        }
    }

    @Override
    public void onLoading() {
        mImageView.clearAnimation();
        isRotat = false;
        // GONE takes the arrow out of the layout while the progress bar is shown.
        mImageView.setVisibility(View.GONE);
        mProgBar.setVisibility(View.VISIBLE);
        mTipView.setText(R.string.now_loading);
    }

    @Override
    public void onStopLoad(Object result) {
        mImageView.clearAnimation();
        mImageView.setRotation(0);
        isRotat = false;
        mImageView.setVisibility(View.VISIBLE);
        mProgBar.setVisibility(View.GONE);
        mTipView.setText(R.string.pullup_to_load);
    }

    private void buildAnimation() {
        // Turns the arrow from 0 to -180 degrees about its own centre (half its width and height)
        // at constant speed; fillAfter keeps it flipped after the 150 ms run until clearAnimation
        // is called.
        mFlipAnimation = new RotateAnimation(0, -180,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        mFlipAnimation.setInterpolator(new LinearInterpolator());
        mFlipAnimation.setDuration(mRotateAniTime);
        mFlipAnimation.setFillAfter(true);
    }

}
