/*
 * Stand-in for the pull-to-refresh library com.recyclerloadandrefresh (no registry serves it),
 * written from the app's callers: BaseViewHolder is CommonAdapter's cell holder, kept in the
 * cell view's tag, which finds the cell's views by id and sets them up.
 */
package com.recyclerloadandrefresh.library;

import android.content.Context;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;

public class BaseViewHolder {

    private final Context mContext;
    private final View mConvertView;
    private final SparseArray<View> mViews = new SparseArray<View>();

    BaseViewHolder(Context context, View convertView) {
        mContext = context;
        mConvertView = convertView;
        mConvertView.setTag(this);
    }

    View getConvertView() {
        return mConvertView;
    }

    private View getView(int viewId) {
        View view = mViews.get(viewId);
        if (view == null) {
            view = mConvertView.findViewById(viewId);
            mViews.put(viewId, view);
        }
        return view;
    }

    public BaseViewHolder setItemOnClickListener(View.OnClickListener listener) {
        mConvertView.setOnClickListener(listener);
        return this;
    }

    /** Sizes the whole cell. */
    public BaseViewHolder setItemLayoutParams(int width, int height) {
        ViewGroup.LayoutParams params = mConvertView.getLayoutParams();
        if (params == null) {
            params = new AbsListView.LayoutParams(width, height);
        } else {
            params.width = width;
            params.height = height;
        }
        mConvertView.setLayoutParams(params);
        return this;
    }

    /** Hands the ImageView with this id and the loader's path to the loader. */
    public BaseViewHolder setImageByUrl(int viewId, HolderImageLoader loader) {
        loader.displayImage(mContext, (ImageView) getView(viewId), loader.mPath);
        return this;
    }

    public BaseViewHolder setViewVisibility(int viewId, int visibility) {
        getView(viewId).setVisibility(visibility);
        return this;
    }

    public BaseViewHolder setBackgroundResource(int viewId, int res) {
        getView(viewId).setBackgroundResource(res);
        return this;
    }

    /**
     * Loads the image at a path into an ImageView, in whatever way the app chooses.
     */
    public static abstract class HolderImageLoader {

        private final String mPath;

        public HolderImageLoader(String path) {
            mPath = path;
        }

        public abstract void displayImage(Context context, ImageView view, String path);
    }
}
