/*
 * Stand-in for the pull-to-refresh library com.recyclerloadandrefresh (no registry serves it),
 * written from the app's callers: LoadViewCreator makes and drives LoadRecyclerView's footer.
 */
package com.recyclerloadandrefresh.library;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

public interface LoadViewCreator {

    /** The footer view, inflated against the list. */
    View getLoadView(Context context, ViewGroup parent);

    /**
     * Called while the footer is pulled: its shown height, its full height and the status
     * (LoadRecyclerView.LOAD_STATUS_PULL_UP or LOAD_STATUS_LOOSEN_LOADING).
     */
    void onPull(int currentHeight, int height, int status);

    void onLoading();

    /** The result handed to LoadRecyclerView.onStopLoad. */
    void onStopLoad(Object result);
}
