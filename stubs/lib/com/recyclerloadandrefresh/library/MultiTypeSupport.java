/*
 * Stand-in for the pull-to-refresh library com.recyclerloadandrefresh (no registry serves it),
 * written from the app's callers: MultiTypeSupport picks a row layout per item for
 * CommonRecyclerAdapter.
 */
package com.recyclerloadandrefresh.library;

public interface MultiTypeSupport<T> {
    int getLayoutId(T item, int position);
}
