/*
 * Confirmation dialog that shows a random four-digit code and asks the user to retype it, one
 * digit per field, before a subclass-defined VideoCall() runs. Text watchers on the fields move
 * focus forward as each digit is typed and back as digits are deleted. Only the fourth field's
 * watcher decides whether the confirm image is enabled. show() clears the fields and draws a fresh
 * code each time; confirm compares the joined fields with that code and either calls VideoCall()
 * or clears everything for a retry. dismiss() hides the soft keyboard and clears focus before
 * closing.
 */
package com.brasavel.widget;

import android.app.Dialog;
import android.content.Context;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.brasavel.capsule.R;
import com.brasavel.widget.edittext.CommonEditText;

import java.util.Random;

public abstract class RandomCodeDialog extends Dialog implements
        View.OnClickListener {

    private boolean flag = false;
    /**
     * The current expected code, regenerated by every show().
     */
    private String code;
    protected CommonEditText codeView1,
            codeView2,
            codeView3, codeView4;
    protected ImageView cannel;
    protected ImageView confirm;
    private TextView randomCodeView;
    private boolean codeView1IsFirstInput;
    private boolean codeView2IsFirstInput;
    private boolean codeView3IsFirstInput;
    private boolean codeView4IsFirstInput;

    private Context mContext;

    /**
     * createDialog() runs before mContext is set; it does not read mContext, but dismiss() and
     * showKeyboard() do.
     */
    public RandomCodeDialog(@NonNull Context context) {
        super(context);
        createDialog();
        mContext = context;
    }

    private void createDialog() {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = getLayoutInflater().inflate(
                R.layout.randomcode_dialog, null);
        setContentView(view);
        codeView1 = (CommonEditText) view.findViewById(R.id.random_code1);
        codeView2 = (CommonEditText) view.findViewById(R.id.random_code2);
        codeView3 = (CommonEditText) view.findViewById(R.id.random_code3);
        codeView4 = (CommonEditText) view.findViewById(R.id.random_code4);
        randomCodeView = (TextView) view.findViewById(R.id.randomCode);
        cannel = (ImageView) view.findViewById(R.id.random_code_cannel);
        confirm = (ImageView) view.findViewById(R.id.random_code_continue);

        cannel.setOnClickListener(this);
        confirm.setOnClickListener(this);
        // The root view is also a listener target, but onClick has no case for its id, so tapping
        // around the card does nothing.
        view.setOnClickListener(this);
        Window window = getWindow();
        window.setBackgroundDrawableResource(R.color.transparent);
        window.setGravity(Gravity.CENTER);

        WindowManager.LayoutParams windowLP = window.getAttributes();
        windowLP.height = LayoutParams.MATCH_PARENT;
        windowLP.width = LayoutParams.MATCH_PARENT;
        window.setAttributes(windowLP);
        codeView4.addTextChangedListener(new CommonEditText.CommonTextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // start 0, before 0 and count 1 mean one character typed into an empty field, so
                // focus jumps to the confirm image once the last digit arrives.
                if (start == 0 && before == 0 && count == 1) {
                    confirm.requestFocus();
                } else {
                    /**
                     * 前三个都不为空，第四个为空。
                     */
                    if (!TextUtils.isEmpty(codeView1.getText().toString()) && !TextUtils.isEmpty(codeView2.getText().toString()) && !TextUtils.isEmpty(codeView3.getText().toString()) && TextUtils.isEmpty(codeView4.getText().toString())) {
                        // Reached on other edits, for example deleting the fourth digit: focus
                        // returns to the third field and confirm is disabled.
                        codeView3.requestFocus();
                        confirm.setImageResource(R.drawable.random_code_continue_light);
                        confirm.setClickable(false);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

                /**
                 * 四个都不为空，confirm按钮设置成可点击
                 */
                if (!TextUtils.isEmpty(codeView1.getText().toString()) && !TextUtils.isEmpty(codeView2.getText().toString()) && !TextUtils.isEmpty(codeView3.getText().toString()) && !TextUtils.isEmpty(codeView4.getText().toString())) {
                    // Among the watchers only this one ever enables confirm, so the enabled state
                    // is refreshed only when the fourth field's text changes.
                    confirm.setImageResource(R.drawable.random_code_continue);
                    confirm.setClickable(true);
                } else {
                    confirm.setImageResource(R.drawable.random_code_continue_light);
                    confirm.setClickable(false);
                }
            }
        });
        codeView1.addTextChangedListener(new CommonEditText.CommonTextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                if (start == 0 && before == 0 && count == 1) {
                    codeView2.requestFocus();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        codeView2.addTextChangedListener(new CommonEditText.CommonTextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {


                if (start == 0 && before == 0 && count == 1) {
                    codeView3.requestFocus();

                } else if (TextUtils.isEmpty(codeView2.getText().toString())) {
                    // Any other change that leaves the second field empty, such as deleting its
                    // digit, sends focus back to the first field.
                    codeView1.requestFocus();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                /**
                 * 第一个不为空，第二个为空，第三个，第四个都为空
                 */
                if (!TextUtils.isEmpty(codeView1.getText()) && TextUtils.isEmpty(s.toString()) && TextUtils.isEmpty(codeView3.getText()) && TextUtils.isEmpty(codeView4.getText())) {
                    codeView1.requestFocus();
                }
            }
        });
        codeView3.addTextChangedListener(new CommonEditText.CommonTextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                Log.e("////////////", "s3 == " + s);
                Log.i("dadsa3", s + "...." + start + "...." + before + "..." + count);
                if (start == 0 && before == 0 && count == 1) {
                    codeView4.requestFocus();

                }
            }

            @Override
            public void afterTextChanged(Editable s) {

                /**
                 * 第一个，第二个都不为空，第三个为空，第四个为空
                 */
                if (!TextUtils.isEmpty(codeView1.getText()) && !TextUtils.isEmpty(codeView2.getText()) && TextUtils.isEmpty(s.toString()) && TextUtils.isEmpty(codeView4.getText())) {
                    codeView2.requestFocus();
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.random_code_cannel:
                dismiss();
                break;
            case R.id.random_code_continue:
                // On a match the subclass action runs and the dialog stays open. On a mismatch all
                // fields are cleared and focus returns to the first field for another attempt at
                // the same code.
                if (handleRandomCode()) {
                    VideoCall();
                } else {
                    confirm.setImageResource(R.drawable.random_code_continue_light);
                    codeView1.setText("");
                    codeView2.setText("");
                    codeView3.setText("");
                    codeView4.setText("");

                    codeView1.requestFocus();
                }
                break;
        }
    }

    private boolean handleRandomCode() {
        // Concatenates the four field texts in order, so fields holding 4, 0, 7 and 1 give 4071,
        // and requires an exact string match with code.
        StringBuilder builder = new StringBuilder(codeView1.getText()
                .toString());
        builder.append(codeView2.getText().toString()).append(codeView3.getText().toString())
                .append(codeView4.getText().toString());

        return builder.toString().equals(code);

    }

    public abstract void VideoCall();


    @Override
    public void show() {
        // Fields are cleared before the new code is drawn so digits from a previous attempt do not
        // carry over.
        codeView1.setText("");
        codeView2.setText("");
        codeView3.setText("");
        codeView4.setText("");

        Random ran = new Random();
        // nextInt(10000) yields 0 to 9999, zero-padded to four digits, so 7 becomes 0007 and every
        // code has exactly four characters.
        code = String.format("%04d", ran.nextInt(10000));
        randomCodeView.setText(code);
        super.show();
    }

    @Override
    public void dismiss() {
        // peekDecorView() returns null if the window's decor has not been created, in which case
        // there is no window token to hide the keyboard from.
        View view = getWindow().peekDecorView();
        if (null != view) {
            InputMethodManager inputMethodManager = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
        codeView1.clearFocus();
        codeView2.clearFocus();
        codeView3.clearFocus();
        codeView4.clearFocus();
        super.dismiss();
    }

    /**
     * Clearing FLAG_NOT_FOCUSABLE and FLAG_ALT_FOCUSABLE_IM lets the dialog window take keyboard
     * input. The soft input mode asks for a visible keyboard with the layout resized around it.
     * The keyboard is then requested for the first field's inner EditText, and soft input is
     * toggled.
     */
    public void showKeyboard() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE |
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(codeView1.getEditText(), 0);
        imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
    }
}
