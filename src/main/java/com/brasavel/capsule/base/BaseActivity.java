package com.brasavel.capsule.base;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brasavel.capsule.R;
import com.brasavel.capsule.bean.ReturnBean;
import com.brasavel.capsule.http.ApiEnum;
import com.brasavel.capsule.http.BaseApi;

/**
 * Base screen: puts a title bar (back button, title, optional right button) above the layout, and
 * receives the results of requests made with this activity as callback.
 */
public class BaseActivity extends FragmentActivity implements BaseApi.Callback {

    protected View mTitleLayout;
    protected View mRightView;
    protected TextView mRightTextBtn;
    protected ImageView mRightImgBtn;
    private TextView mTitleView;

    /**
     * Shows layoutRes under a title bar titled titleRes; showBack shows the back button, which
     * closes the screen.
     */
    protected void setContentView(int layoutRes, int titleRes, boolean showBack) {
        View root = getLayoutInflater().inflate(R.layout.act_abs_title, null);
        ViewGroup content = (ViewGroup) root.findViewById(R.id.act_abs_content);
        getLayoutInflater().inflate(layoutRes, content, true);
        mTitleLayout = root.findViewById(R.id.act_abs_layout_title);
        mTitleView = (TextView) root.findViewById(R.id.act_abs_tv_title);
        mRightView = root.findViewById(R.id.act_abs_btn_right);
        mRightTextBtn = (TextView) root.findViewById(R.id.act_abs_tv_right);
        mRightImgBtn = (ImageView) root.findViewById(R.id.act_abs_iv_right);
        View backBtn = root.findViewById(R.id.act_abs_btn_back);
        backBtn.setVisibility(showBack ? View.VISIBLE : View.GONE);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        super.setContentView(root);
        setTitle(titleRes);
    }

    /**
     * As setContentView(layoutRes, titleRes, showBack), with the right button showing rightImgRes
     * and reporting its clicks (id act_abs_btn_right) to listener.
     */
    protected void setContentViewWithRightImg(int layoutRes, int titleRes, int rightImgRes,
                                              View.OnClickListener listener, boolean showBack) {
        setContentView(layoutRes, titleRes, showBack);
        mRightImgBtn.setImageResource(rightImgRes);
        mRightView.setVisibility(View.VISIBLE);
        mRightView.setOnClickListener(listener);
    }

    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        if (mTitleView != null) {
            mTitleView.setText(title);
        }
    }

    @Override
    public void onApiResult(boolean success, String msg, ApiEnum apiEnum, ReturnBean<?> result,
                            Object tag) {
    }

    @Override
    public void onSuccess(Object result, ApiEnum apiEnum, Object tag) {
    }
}
