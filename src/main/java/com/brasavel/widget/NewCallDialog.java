/*
 * Full-screen, untitled dialog offering three call options; a subclass supplies what each option
 * does by implementing the three abstract methods. Every option click runs its action and then
 * dismisses the dialog. A click on the root layout outside the options only dismisses it. The
 * window is transparent and stretched to the whole screen, so the root layout covers the area
 * around the options.
 */
package com.brasavel.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.brasavel.capsule.R;

public abstract class NewCallDialog extends Dialog implements
        View.OnClickListener {

    protected RelativeLayout normalCall;
    protected RelativeLayout voiceCall;
    protected RelativeLayout listenerCall;

    /**
     * Builds the whole layout in the constructor, so the option fields are ready before any
     * show().
     */
    public NewCallDialog(Context context) {
        super(context);
        createDialog();
    }

    private void createDialog() {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = getLayoutInflater().inflate(
                R.layout.dialog_new_call, null);
        setContentView(view);
        normalCall = (RelativeLayout) view.findViewById(R.id.normalCall);
        voiceCall = (RelativeLayout) view.findViewById(R.id.VoiceCall);
        listenerCall = (RelativeLayout) view.findViewById(R.id.ListenerCall);
        normalCall.setOnClickListener(this);
        voiceCall.setOnClickListener(this);
        listenerCall.setOnClickListener(this);
        // The root view shares this listener, but its id matches no option case, so tapping
        // outside the options falls to the default branch and just closes the dialog.
        view.setOnClickListener(this);
        Window window = getWindow();
        window.setBackgroundDrawableResource(R.color.transparent);
        window.setGravity(Gravity.CENTER);

        WindowManager.LayoutParams windowLP = window.getAttributes();
        windowLP.height = LayoutParams.MATCH_PARENT;
        windowLP.width = LayoutParams.MATCH_PARENT;
        window.setAttributes(windowLP);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    protected abstract void NormalCall();

    protected abstract void ListenerCall();

    protected abstract void VoiceCall();


    /**
     * Each action runs before dismiss(), so subclass code executes while the dialog is still open.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.normalCall:
                NormalCall();
                dismiss();
                break;
            case R.id.VoiceCall:
                VoiceCall();
                dismiss();
                break;
            case R.id.ListenerCall:
                ListenerCall();
                dismiss();
                break;
            default:
                dismiss();
                break;
        }
    }
}
