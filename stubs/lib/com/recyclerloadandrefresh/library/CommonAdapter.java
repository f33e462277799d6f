/*
 * Stand-in for the pull-to-refresh library com.recyclerloadandrefresh (no registry serves it),
 * written from the app's callers: CommonAdapter is a BaseAdapter (for GridView and ListView)
 * over a list with one cell layout; subclasses fill cells in convert.
 */
package com.recyclerloadandrefresh.library;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

public abstract class CommonAdapter<T> extends BaseAdapter {

    private final List<T> mDatas;
    private final Context mContext;
    private final int mLayoutId;

    public CommonAdapter(List<T> data, Context context, int layoutId) {
        mDatas = data;
        mContext = context;
        mLayoutId = layoutId;
    }

    @Override
    public int getCount() {
        return mDatas.size();
    }

    @Override
    public T getItem(int position) {
        return mDatas.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        BaseViewHolder holder;
        if (convertView == null) {
            View view = LayoutInflater.from(mContext).inflate(mLayoutId, parent, false);
            holder = new BaseViewHolder(mContext, view);
        } else {
            holder = (BaseViewHolder) convertView.getTag();
        }
        convert(holder, getItem(position), position);
        return holder.getConvertView();
    }

    /** Fills the cell of the item at position. */
    public abstract void convert(BaseViewHolder holder, T item, int position);
}
