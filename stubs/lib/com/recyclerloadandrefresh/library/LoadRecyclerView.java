/*
 * Stand-in for the pull-to-refresh library com.recyclerloadandrefresh (no registry serves it),
 * written from the app's callers: LoadRecyclerView is a RefreshRecyclerView with a footer made
 * by a LoadViewCreator. Pulling up while the list is at its bottom opens the footer with the
 * finger; letting go past the footer's full height loads (creator's onLoading, then the
 * listener's onLoad) until onStopLoad closes it.
 */
package com.recyclerloadandrefresh.library;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

public class LoadRecyclerView extends RefreshRecyclerView {

    // Statuses handed to LoadViewCreator.onPull
    public static final int LOAD_STATUS_NORMAL = 0x101;
    public static final int LOAD_STATUS_PULL_UP = 0x102;
    public static final int LOAD_STATUS_LOOSEN_LOADING = 0x103;
    public static final int LOAD_STATUS_LOADING = 0x104;

    private LoadViewCreator mLoadCreator;
    private View mLoadView;
    private int mLoadViewHeight;
    private int mCurrentLoadHeight;
    private int mLoadStatus = LOAD_STATUS_NORMAL;
    private boolean mLoadPulling;
    private onLoadListener mLoadListener;

    public interface onLoadListener {
        void onLoad();
    }

    public LoadRecyclerView(Context context) {
        this(context, null);
    }

    public LoadRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void addLoadViewCreator(LoadViewCreator creator) {
        mLoadCreator = creator;
        mLoadView = creator.getLoadView(getContext(), this);
        mLoadViewHeight = measureNaturalHeight(mLoadView);
        mCurrentLoadHeight = 0;
        mLoadStatus = LOAD_STATUS_NORMAL;
        notifyWrapper();
    }

    public void setLoadListener(onLoadListener listener) {
        mLoadListener = listener;
    }

    /** Ends a load: the creator shows the result and the footer closes. */
    public void onStopLoad(Object result) {
        mLoadPulling = false;
        mLoadStatus = LOAD_STATUS_NORMAL;
        if (mLoadCreator != null) {
            mLoadCreator.onStopLoad(result);
        }
        setLoadHeight(0);
    }

    @Override
    boolean onPullMove(float y) {
        if (!isRefreshPulling() && pullUp(y)) {
            return true;
        }
        return super.onPullMove(y);
    }

    private boolean pullUp(float y) {
        if (mLoadCreator == null || mLoadStatus == LOAD_STATUS_LOADING) {
            return false;
        }
        if (!mLoadPulling) {
            if (!isAtBottom()) {
                // While the list scrolls, a pull counts from where its end is reached.
                if (!isAtTop()) {
                    mFingerDownY = y;
                }
                return false;
            }
            if (mFingerDownY - y <= mTouchSlop) {
                return false;
            }
        }
        int distance = (int) ((mFingerDownY - y) * DRAG_INDEX);
        if (distance <= 0) {
            // Pushed back past the start: the footer closes and the list scrolls again.
            mLoadPulling = false;
            mLoadStatus = LOAD_STATUS_NORMAL;
            setLoadHeight(0);
            return false;
        }
        mLoadPulling = true;
        mLoadStatus = distance >= mLoadViewHeight ? LOAD_STATUS_LOOSEN_LOADING : LOAD_STATUS_PULL_UP;
        setLoadHeight(distance);
        mLoadCreator.onPull(distance, mLoadViewHeight, mLoadStatus);
        return true;
    }

    @Override
    boolean onPullRelease(boolean cancelled) {
        boolean released = false;
        if (mLoadPulling) {
            mLoadPulling = false;
            released = true;
            if (!cancelled && mLoadStatus == LOAD_STATUS_LOOSEN_LOADING) {
                mLoadStatus = LOAD_STATUS_LOADING;
                setLoadHeight(mLoadViewHeight);
                mLoadCreator.onLoading();
                if (mLoadListener != null) {
                    mLoadListener.onLoad();
                }
            } else {
                mLoadStatus = LOAD_STATUS_NORMAL;
                setLoadHeight(0);
            }
        }
        return super.onPullRelease(cancelled) || released;
    }

    private void setLoadHeight(int height) {
        mCurrentLoadHeight = height;
        if (mLoadView == null || getAdapter() == null) {
            return;
        }
        setSlotHeight(mLoadView, height);
        View slot = (View) mLoadView.getParent();
        if (height > 0 && (!isAtTop() || slot == null || slot.getParent() != this)) {
            // A list longer than the screen scrolls so that the footer's bottom stays at its
            // bottom.
            int last = getAdapter().getItemCount() - 1;
            if (getLayoutManager() instanceof LinearLayoutManager) {
                ((LinearLayoutManager) getLayoutManager()).scrollToPositionWithOffset(last,
                        getHeight() - getPaddingTop() - getPaddingBottom() - height);
            } else {
                scrollToPosition(last);
            }
        }
    }

    @Override
    View getFooterView() {
        return mLoadView;
    }

    @Override
    int getFooterHeight() {
        return mCurrentLoadHeight;
    }

    @Override
    void bindFooter(FrameLayout slot) {
        fillSlot(slot, mLoadView, mLoadViewHeight, Gravity.TOP, mCurrentLoadHeight);
    }
}
