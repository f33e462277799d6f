/*
 * Stand-in for the pull-to-refresh library com.recyclerloadandrefresh (no registry serves it),
 * written from the app's callers: RefreshViewCreator makes and drives RefreshRecyclerView's
 * header.
 */
package com.recyclerloadandrefresh.library;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

public interface RefreshViewCreator {

    /** The header view, inflated against the list. */
    View getRefreshView(Context context, ViewGroup parent);

    /**
     * Called while the header is pulled: its shown height, its full height and the status
     * (RefreshRecyclerView.REFRESH_STATUS_PULL_DOWN or REFRESH_STATUS_LOOSEN_REFRESHING).
     */
    void onPull(int currentRefreshHeight, int refreshHeight, int refreshStatus);

    void onRefreshing();

    /** The result handed to RefreshRecyclerView.onStopRefresh. */
    void onStopRefresh(Object result);
}
