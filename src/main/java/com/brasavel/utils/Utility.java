/*
 * Helpers that size views in pixels. dip2px scales a dp value by the screen density and rounds it.
 * setGridViewHeightBasedOnChildren measures the grid's first item and works out a fixed height for
 * all its rows. It then writes that height into the layout params of the grid and of an optional
 * view laid over it.
 */
package com.brasavel.utils;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListAdapter;

public class Utility {

    /**
     * Adding 0.5 before the int cast rounds positive values half up: 10 dp at density 1.5 gives
     * 15.5, which becomes 15, and 3 dp gives 4.5 + 0.5 = 5.
     */
    public static int dip2px(Context ctx, float dp) {
        return (int) (dp * ctx.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Sizes the grid to show all its rows without scrolling, and the masking layer over it to the
     * same height.
     */
    public static void setGridViewHeightBasedOnChildren(GridView gridView, View maskingLayer) {
        ListAdapter adapter = gridView.getAdapter();
        if (adapter == null) {
            return;
        }
        // Measuring the grid at its width settles its column count even before the first layout.
        int width = gridView.getWidth() > 0 ? gridView.getWidth()
                : gridView.getResources().getDisplayMetrics().widthPixels;
        gridView.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int columns = Math.max(1, gridView.getNumColumns());
        // Ceiling division: 7 items in 3 columns give (7 + 2) / 3 = 3 rows, and 0 items give 0
        // rows, so the height is only the padding.
        int rows = (adapter.getCount() + columns - 1) / columns;
        int height = gridView.getPaddingTop() + gridView.getPaddingBottom();
        if (rows > 0) {
            // Every row is taken to be as tall as the first item, measured with no size limit.
            View item = adapter.getView(0, null, gridView);
            item.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            // Rows of 100 px with 10 px spacing, 3 rows: 300 + 20 = 320 px, plus padding.
            height += item.getMeasuredHeight() * rows + gridView.getVerticalSpacing() * (rows - 1);
        }
        // The grid must already have layout params here.
        ViewGroup.LayoutParams params = gridView.getLayoutParams();
        params.height = height;
        gridView.setLayoutParams(params);
        if (maskingLayer != null) {
            ViewGroup.LayoutParams maskParams = maskingLayer.getLayoutParams();
            maskParams.height = height;
            maskingLayer.setLayoutParams(maskParams);
        }
    }
}
