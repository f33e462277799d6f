/*
 * Shows the picture paths passed in as "shareList" in a grid of square cells and, on the share
 * button, sends all of them to one platform through the UMeng ShareAction. "shareType" picks both
 * the platform and its label from two parallel arrays, always at index shareType - 1. The outcome
 * of the share is reported only by a toast.
 */
package com.brasavel.capsule.ui.picture;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.brasavel.capsule.R;
import com.brasavel.capsule.base.BaseActivity;
import com.brasavel.utils.GlideUtil;
import com.brasavel.utils.ScreenUtils;

import java.util.ArrayList;

/**
 * 预览: the chosen pictures ("shareList") before they go to the platform of "shareType"
 * (1 WeChat friend, 2 WeChat moments, 3 Weibo).
 */
public class PreviewPictureActivity extends BaseActivity {

    /**
     * Indexed by shareType - 1 together with PLATFORM_NAMES, so the two arrays must stay in the
     * same order: shareType 2 gives WEIXIN_CIRCLE and the moments label.
     */
    private static final SHARE_MEDIA[] PLATFORMS = { SHARE_MEDIA.WEIXIN,
            SHARE_MEDIA.WEIXIN_CIRCLE, SHARE_MEDIA.SINA };
    private static final int[] PLATFORM_NAMES = { R.string.settings_share_wechat,
            R.string.settings_share_moments, R.string.settings_share_weibo };

    @ViewInject(R.id.tv_share_type)
    private TextView tvShareType;
    @ViewInject(R.id.gv_preview_picture)
    private GridView gvPreview;

    private ArrayList<String> shareList;
    private int shareType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_preview_picture, R.string.settings_preview, true);
        ViewUtils.inject(this);
        // Defaults to 1 when the extra is missing; only 1 to 3 have an entry in the two arrays.
        shareType = getIntent().getIntExtra("shareType", 1);
        shareList = getIntent().getStringArrayListExtra("shareList");
        tvShareType.setText(PLATFORM_NAMES[shareType - 1]);
        // Each cell's side is a third of the screen width; on a screen 1080 pixels wide that is
        // 360 pixels.
        final int size = ScreenUtils.getScreenWidth(this) / 3;
        gvPreview.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return shareList.size();
            }

            @Override
            public Object getItem(int position) {
                return shareList.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Every cell this adapter makes is an ImageView, so a recycled view can be cast
                // straight back and only needs its picture reset.
                ImageView imageView = (ImageView) convertView;
                if (imageView == null) {
                    imageView = new ImageView(PreviewPictureActivity.this);
                    imageView.setLayoutParams(new AbsListView.LayoutParams(size, size));
                    imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                }
                GlideUtil.showImage(PreviewPictureActivity.this, shareList.get(position), imageView);
                return imageView;
            }
        });
    }

    @OnClick(R.id.btn_share_preview)
    public void onClick(View v) {
        // One UMImage per path, in the grid's order, all sent in a single share.
        UMImage[] images = new UMImage[shareList.size()];
        for (int i = 0; i < images.length; i++) {
            images[i] = new UMImage(this, shareList.get(i));
        }
        new ShareAction(this).setPlatform(PLATFORMS[shareType - 1]).withMedias(images)
                .setCallback(new UMShareListener() {
                    // Start and cancel are silent; only success and error show a toast.
                    @Override
                    public void onStart(SHARE_MEDIA platform) {
                    }

                    @Override
                    public void onResult(SHARE_MEDIA platform) {
                        Toast.makeText(PreviewPictureActivity.this, R.string.share_success,
                                Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onError(SHARE_MEDIA platform, Throwable t) {
                        Toast.makeText(PreviewPictureActivity.this,
                                R.string.baby_picture_share_fail, Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onCancel(SHARE_MEDIA platform) {
                    }
                }).share();
    }
}
