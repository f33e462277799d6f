package com.brasavel.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.brasavel.capsule.R;

/**
 * A title with two buttons. The left one only closes the dialog; the right one closes it, then
 * calls onRightBtnClick and the right listener, if one was set.
 */
public class CustomAlertDialog extends Dialog implements View.OnClickListener {

    private TextView mTitleView;
    private Button mLeftBtn;
    private Button mRightBtn;
    private View.OnClickListener mRightListener;

    public CustomAlertDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_custom_alert);
        mTitleView = (TextView) findViewById(R.id.custom_alert_title);
        mLeftBtn = (Button) findViewById(R.id.custom_alert_left);
        mRightBtn = (Button) findViewById(R.id.custom_alert_right);
        mLeftBtn.setOnClickListener(this);
        mRightBtn.setOnClickListener(this);
    }

    /**
     * Called when the right button is pressed; subclasses put the confirmed action here.
     */
    public void onRightBtnClick() {
    }

    public CustomAlertDialog setCusTitle(int resId) {
        mTitleView.setText(resId);
        return this;
    }

    public CustomAlertDialog setLeftBtnText(int resId) {
        mLeftBtn.setText(resId);
        return this;
    }

    public CustomAlertDialog setRightBtnText(int resId) {
        mRightBtn.setText(resId);
        return this;
    }

    public void setRightListener(View.OnClickListener listener) {
        mRightListener = listener;
    }

    /**
     * The title goes into the dialog's own title line; setTitle(int) ends here as well.
     */
    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        mTitleView.setText(title);
    }

    @Override
    public void onClick(View v) {
        dismiss();
        if (v.getId() == R.id.custom_alert_right) {
            onRightBtnClick();
            if (mRightListener != null) {
                mRightListener.onClick(v);
            }
        }
    }
}
