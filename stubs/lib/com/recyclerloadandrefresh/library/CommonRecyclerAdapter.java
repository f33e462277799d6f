/*
 * Stand-in for the pull-to-refresh library com.recyclerloadandrefresh (no registry serves it),
 * written from the app's callers: CommonRecyclerAdapter is a RecyclerView adapter over a list,
 * with one row layout or one per item (MultiTypeSupport); subclasses fill rows in convert.
 */
package com.recyclerloadandrefresh.library;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

public abstract class CommonRecyclerAdapter<T> extends RecyclerView.Adapter<ViewHolder> {

    private final LayoutInflater mInflater;
    private final List<T> mDatas;
    private int mLayoutId;
    private MultiTypeSupport<T> mTypeSupport;

    public CommonRecyclerAdapter(Context context, int layoutId, List<T> data) {
        mInflater = LayoutInflater.from(context);
        mLayoutId = layoutId;
        mDatas = data;
    }

    public CommonRecyclerAdapter(Context context, MultiTypeSupport<T> typeSupport, List<T> data) {
        mInflater = LayoutInflater.from(context);
        mTypeSupport = typeSupport;
        mDatas = data;
    }

    /** The view type is the row's layout id. */
    @Override
    public int getItemViewType(int position) {
        if (mTypeSupport != null) {
            return mTypeSupport.getLayoutId(mDatas.get(position), position);
        }
        return mLayoutId;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = mInflater.inflate(viewType, parent, false);
        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        convert(holder, mDatas.get(position), position, getItemViewType(position));
    }

    @Override
    public int getItemCount() {
        return mDatas.size();
    }

    public T getItemData(int position) {
        return mDatas.get(position);
    }

    /** Takes the item out of the list; the caller notifies the change. */
    public void removeData(T item) {
        mDatas.remove(item);
    }

    /** Fills the row of the item at position; itemViewType is its layout id. */
    public abstract void convert(ViewHolder holder, T item, int position, int itemViewType);
}
