package com.brasavel.widget.textview;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brasavel.capsule.R;

/**
 * A settings row: an optional icon, a label on the left, a value and an arrow on the right, and a
 * line under it that starts under the label unless setBottomLineMargin moves it.
 * Attributes (attrs_widget.xml): sLeftString (or android:text), sLeftIcon, sRightString, sShowArrow.
 */
public class SuperTextView extends LinearLayout {

    private TextView mLeftText;
    private TextView mRightText;
    private View mBottomLine;

    public SuperTextView(Context context) {
        this(context, null);
    }

    public SuperTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.widget_super_text_view, this, true);
        mLeftText = (TextView) findViewById(R.id.stv_left_text);
        mRightText = (TextView) findViewById(R.id.stv_right_text);
        mBottomLine = findViewById(R.id.stv_bottom_line);
        ImageView leftIcon = (ImageView) findViewById(R.id.stv_left_icon);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SuperTextView);
        CharSequence left = a.getText(R.styleable.SuperTextView_sLeftString);
        if (left == null) {
            left = a.getText(R.styleable.SuperTextView_android_text);
        }
        mLeftText.setText(left);
        mRightText.setText(a.getText(R.styleable.SuperTextView_sRightString));
        int icon = a.getResourceId(R.styleable.SuperTextView_sLeftIcon, 0);
        if (icon != 0) {
            leftIcon.setImageResource(icon);
            leftIcon.setVisibility(VISIBLE);
        }
        if (!a.getBoolean(R.styleable.SuperTextView_sShowArrow, true)) {
            findViewById(R.id.stv_arrow).setVisibility(GONE);
        }
        a.recycle();
    }

    /**
     * Left margin of the bottom line in pixels; 0 draws it across the whole row.
     */
    public void setBottomLineMargin(int margin) {
        LayoutParams lp = (LayoutParams) mBottomLine.getLayoutParams();
        lp.leftMargin = margin;
        mBottomLine.setLayoutParams(lp);
    }

    public void setRightString(String text) {
        mRightText.setText(text);
    }
}
