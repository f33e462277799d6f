package com.brasavel.capsule.base;

import android.support.v4.app.Fragment;

/**
 * A tab page that loads when it is shown to the user. isVisible follows the user-visible hint.
 */
public abstract class LazyFragment extends Fragment {

    /**
     * True while the page is shown to the user.
     */
    protected boolean isVisible;

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            isVisible = true;
            onVisible();
        } else {
            isVisible = false;
            onInvisible();
        }
    }

    protected void onVisible() {
        lazyLoad();
    }

    /**
     * Once the page has its views, leaving it also runs hideHandle.
     */
    protected void onInvisible() {
        if (getView() != null) {
            hideHandle();
        }
    }

    protected abstract void lazyLoad();

    protected abstract void hideHandle();
}
