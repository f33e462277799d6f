/*
 * Dialog with title and content fields that hands both strings to an optional listener when its
 * button is pressed and then closes. The layout is inflated and the window styled once in the
 * constructor. setShareListener() can be called at any time before the button press.
 */
package com.brasavel.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import com.brasavel.capsule.R;

public class ShareDialog extends Dialog implements View.OnClickListener {

    private Context context;
    private View view;

    private EditText titleEt;
    private EditText contentEt;
    private Button button;
    /**
     * Optional; when null the button still closes the dialog without reporting anything.
     */
    private OnShareListener listener;

    public ShareDialog(Context context) {
        // Uses the DialogStyle theme rather than the default dialog theme.
        super(context, R.style.DialogStyle);
        this.context = context;
        initDialog();
    }

    private void initDialog() {
        view = LayoutInflater.from(context).inflate(R.layout.dialog_share, null);
        titleEt = (EditText) view.findViewById(R.id.dialog_share_title_et);
        contentEt = (EditText) view.findViewById(R.id.dialog_share_content_et);
        button = (Button) view.findViewById(R.id.dialog_share_btn);
        titleEt.setVisibility(View.VISIBLE);
        contentEt.setVisibility(View.VISIBLE);
        button.setOnClickListener(this);
        setContentView(view);

        Window window = getWindow();
        // getWindow() is checked for null before styling: transparent background, centred, full
        // width, and height sized to the content.
        if(null != window){
            window.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            window.setGravity(Gravity.CENTER);
            WindowManager.LayoutParams wlp = window.getAttributes();
            wlp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            wlp.width = WindowManager.LayoutParams.MATCH_PARENT;
            window.setAttributes(wlp);
        }
    }

    public void setShareListener(OnShareListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.dialog_share_btn:
                // The texts are passed on exactly as typed, possibly empty, with no validation.
                String title = titleEt.getText().toString();
                String content = contentEt.getText().toString();
                if (null != listener) {
                    listener.onConfirmButtonClick(title, content);
                }
                dismiss();
                break;
        }
    }

    public interface OnShareListener {
        void onConfirmButtonClick(String title, String content);
    }
}
