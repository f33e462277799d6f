package com.brasavel.widget;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.brasavel.capsule.R;

/**
 * The album's drop-down menu: share, and delete (shown only when the caller allows it). Both
 * entries report to the listener given, which tells them apart by id (menu_share, menu_delete).
 */
public class MenuBabyPicture extends PopupWindow {

    private View mDeleteView;

    public MenuBabyPicture(Activity context, View.OnClickListener listener) {
        super(context);
        View view = LayoutInflater.from(context).inflate(R.layout.popup_menu_baby_picture, null);
        view.findViewById(R.id.menu_share).setOnClickListener(listener);
        mDeleteView = view.findViewById(R.id.menu_delete);
        mDeleteView.setOnClickListener(listener);
        setContentView(view);
        // The width is measured now, so the caller can place the popup with getWidth().
        view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        setWidth(view.getMeasuredWidth());
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // Focusable with a background, so a tap outside or back closes it.
        setFocusable(true);
        setOutsideTouchable(true);
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    public void setDeleteMenuVisible(int visibility) {
        mDeleteView.setVisibility(visibility);
    }
}
