package com.brasavel.widget.edittext;

import android.content.Context;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

/**
 * The app's text field. A key listener set here also hears the soft keyboard's action key as an
 * Enter key-up, so "Enter" works from a hardware and a soft keyboard alike.
 */
public class CommonEditText extends EditText {

    public interface OnCommonEditTextKeyListener {
        boolean onKey(View v, int keyCode, KeyEvent event);
    }

    public interface CommonTextWatcher extends TextWatcher {
    }

    public CommonEditText(Context context) {
        super(context);
    }

    public CommonEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CommonEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnKeyListener(final OnCommonEditTextKeyListener listener) {
        super.setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                return listener.onKey(v, keyCode, event);
            }
        });
        setOnEditorActionListener(new OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // A hardware Enter (event given) reaches the key listener by itself.
                if (event != null) {
                    return false;
                }
                return listener.onKey(v, KeyEvent.KEYCODE_ENTER,
                        new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
            }
        });
    }

    public EditText getEditText() {
        return this;
    }
}
