/*
 * Shows a day's pictures one per page in a swipeable pager that opens at the passed position, and
 * lets the user download, share or, as holder admin, delete the picture on screen. updateData
 * copies the shown picture's file id and URL into fields whenever a page is selected, and every
 * action reads those fields, so each action targets the page currently shown. Share and delete
 * requests go through SWHttpApi with one DataCallBack. Its reply shows a toast, and after a delete
 * it returns the file id to the caller with result code DELETE_CODE and closes the screen.
 */
package com.brasavel.capsule.ui.picture;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.brasavel.capsule.R;
import com.brasavel.capsule.base.App;
import com.brasavel.capsule.bean.DayPictureBean;
import com.brasavel.capsule.bean.HolderBean;
import com.brasavel.capsule.bean.ReturnBean;
import com.brasavel.capsule.bean.User;
import com.brasavel.capsule.database.DBAdapter;
import com.brasavel.capsule.http.ApiEnum;
import com.brasavel.capsule.http.BaseApi;
import com.brasavel.capsule.http.SWHttpApi;
import com.brasavel.utils.GlideUtil;
import com.brasavel.utils.ScreenUtils;
import com.brasavel.widget.CustomAlertDialog;
import com.brasavel.widget.ShareDialog;

import java.util.ArrayList;

public class BabySinglePictureActivity extends Activity implements View.OnClickListener {

    private Context context;
    @ViewInject(R.id.picture_pager)
    private ViewPager pager;
    private ImagePagerAdapter pagerAdapter;
    /**
     * One inflated page view per entry of dayPictureList, in the same order; the pager adapter
     * hands out these same instances instead of inflating new ones.
     */
    private ArrayList<View> viewList;
    /**
     * Pictures passed in by the caller under the extra dayPictureList; getCount, the page views
     * and updateData all index into it.
     */
    private ArrayList<DayPictureBean> dayPictureList;
    /**
     * Start page from the intent; swiping changes fileId, fileUrl and fileIdArr through
     * updateData, not this field.
     */
    private int position;

    // 控制按钮自定义Layout
    @ViewInject(R.id.share_layout)
    private LinearLayout shareLayout;
    @ViewInject(R.id.single_picture_delete)
    private ImageView delete;
    @ViewInject(R.id.share_to_weixiaobao)
    private ImageView share2Wherecom;

    private String fileId;
    private String fileUrl;
    /**
     * Built as a bracketed one-element list, e.g. file id 42 gives "[42]", and sent with both
     * share and delete requests.
     */
    private String fileIdArr;   // 图片id数组

    private User user;
    private HolderBean holderBean;
    private ShareDialog shareDialog;
    private CustomAlertDialog alertDialog;

    private DataCallBack callBack;
    /**
     * Value of the intent extra Type; 1 hides the delete and in-app share buttons even for an
     * admin.
     */
    private int mInType = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_baby_single_picture);
        // Fills the @ViewInject fields and binds the @OnClick handler, so it must run before
        // anything below touches pager, delete or share2Wherecom.
        ViewUtils.inject(this);

        this.context = this;
        this.dayPictureList =
                (ArrayList<DayPictureBean>) getIntent()
                        .getSerializableExtra("dayPictureList");
        this.position = getIntent().getIntExtra("position", 0);
        this.mInType = getIntent().getIntExtra("Type", 0);

        // Sets the action fields for the start page, while later pages update them through
        // onPageSelected; dayPictureList must be non-null and hold this position, or this throws.
        updateData(position);

        viewList = new ArrayList<View>();
        // user and holderBean supply the ids for the share and delete requests; a null holderBean
        // is treated by initView as non-admin, which hides both buttons.
        user = App.getUser(context);
        holderBean = DBAdapter.getCurrentHolder(context);
        callBack = new DataCallBack();
        initView();
        initDialog();
    }

    private void initView() {
        // 控制按钮仅管理员可见
        if (null != holderBean && holderBean.isAdmin()) {
            delete.setVisibility(View.VISIBLE);
            share2Wherecom.setVisibility(View.VISIBLE);
        } else {
            delete.setVisibility(View.GONE);
            share2Wherecom.setVisibility(View.GONE);
        }

        // Inflates and loads every picture up front, so all pages exist in viewList before the
        // adapter asks for them; an empty or missing list yields a pager with no pages.
        if (dayPictureList != null && dayPictureList.size() > 0) {
            for (int i = 0; i < dayPictureList.size(); i++) {
                View view = LayoutInflater.from(context).inflate(
                        R.layout.listitem_single_picture, null);
                ImageView imageView = (ImageView) view
                        .findViewById(R.id.single_picture);
                setImageSize(imageView);
                GlideUtil
                        .showImage(context, dayPictureList.get(i).getUrl(),
                                imageView);
                viewList.add(view);
            }
        }

        pagerAdapter = new ImagePagerAdapter();
        pager.setAdapter(pagerAdapter);
        // The adapter also listens for page changes, so selecting a page refreshes the action
        // fields via updateData.
        pager.addOnPageChangeListener(pagerAdapter);
        pager.setCurrentItem(position);

        // Runs after the admin check so that Type 1 overrides it and keeps both buttons hidden.
        if (mInType == 1) {
            delete.setVisibility(View.GONE);
            share2Wherecom.setVisibility(View.GONE);

        }
    }

    /**
     * 设置图片大小,保持4:3比例
     *
     * @param imageView
     */
    private void setImageSize(ImageView imageView) {
        // Height is three quarters of the screen width, e.g. 1080 px wide gives 1080 * 3 / 4 = 810
        // px; integer division rounds down.
        int width = ScreenUtils.getScreenWidth(this);
        int height = width * 3 / 4;
        ViewGroup.LayoutParams params = imageView.getLayoutParams();
        params.height = height;
        params.width = width;
        imageView.setLayoutParams(params);
    }

    private void initDialog() {
        shareDialog = new ShareDialog(context);
        shareDialog.setShareListener(new ShareDialog.OnShareListener() {
            @Override
            public void onConfirmButtonClick(String title, String content) {
                log("fileIdArr = " + fileIdArr);
                // Reads fileIdArr at confirm time, so the share targets the page shown when the
                // user confirms; the reply arrives in DataCallBack as SHARE_TO_PAIPAI.
                SWHttpApi.shareToPaipai(callBack, user.getId(),
                        holderBean.getHolderId(), fileIdArr, title, content);
            }
        });

        alertDialog = new CustomAlertDialog(context) {
            @Override
            public void onRightBtnClick() {
                // Deletes the picture shown when the user confirms; DataCallBack handles the
                // DELETE_BABY_PICTURE reply by returning fileId and closing.
                SWHttpApi.deleteBabyPicture(callBack, user.getId(),
                        holderBean.getHolderId(), fileIdArr);
            }
        };
        alertDialog.setCusTitle(R.string.confirm_Delete)
                .setLeftBtnText(R.string.cancel)
                .setRightBtnText(R.string.sos_number_delete);
    }

    /**
     * 按钮点击事件处理
     * @param v
     */
    @OnClick({R.id.share_to_weixiaobao, R.id.share_to_wechat_chat,
            R.id.share_to_wechat_timeline, R.id.share_to_weibo,
            R.id.act_baby_single_picture, R.id.single_picture_download,
            R.id.single_picture_delete })
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // 分享到微小宝相册，弹出确认框
            case R.id.share_to_weixiaobao:
                shareDialog.show();
                break;
            // Share types 1 to 3 open PreviewPictureActivity with the current URL, whereas the
            // in-app share above only opens a dialog and waits for its confirm.
            case R.id.share_to_wechat_chat:
                share(1);
                break;
            case R.id.share_to_wechat_timeline:
                share(2);
                break;
            case R.id.share_to_weibo:
                share(3);
                break;
            // Tapping the root layout closes the screen, as does tapping any page view in the
            // adapter.
            case R.id.act_baby_single_picture:
                finish();
                break;
            case R.id.single_picture_download:
                // Saves the current page's picture under its file id; the toast appears only when
                // the download listener reports completion.
                GlideUtil.downloadImage(context, fileId, fileUrl,
                        new GlideUtil.OnDownloadListener() {
                            @Override
                            public void onDownloadComplete(String path) {
                                Toast.makeText(context,
                                        R.string.baby_picture_save_success,
                                        Toast.LENGTH_SHORT).show();
                            }
                        });
                break;
            case R.id.single_picture_delete:
                alertDialog.show();
                break;
        }
    }


    /**
     * Hands the current picture's URL, as a one-element list, together with the share type to
     * PreviewPictureActivity; this screen stays open underneath.
     */
    private void share(int shareType) {
        ArrayList<String> shareList = new ArrayList<String>();
        shareList.add(fileUrl);
        Intent intent = new Intent();
        intent.putExtra("shareType", shareType);
        intent.putStringArrayListExtra("shareList", shareList);
        intent.setClass(this, PreviewPictureActivity.class);
        startActivity(intent);
    }

    /**
     * The parameter shadows the field; only the three action fields change, taken from the entry
     * at the given index.
     */
    private void updateData(int position) {
        DayPictureBean dayPictureBean = dayPictureList.get(position);
        this.fileId = dayPictureBean.getFileId();
        this.fileUrl = dayPictureBean.getUrl();
        this.fileIdArr = "[" + dayPictureBean.getFileId() + "]";
    }

    private class ImagePagerAdapter extends PagerAdapter implements
            ViewPager.OnPageChangeListener {

        @Override
        public int getCount() {
            return dayPictureList != null ? dayPictureList.size() : 0;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            // Returns the pre-built view for this index, which must not already have a parent;
            // destroyItem keeps this true by removing the view when the pager drops the page.
            View view = viewList.get(position);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
            // Added to pager rather than container; both are the same ViewPager here because this
            // adapter is set only on pager.
            pager.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            pager.removeView(viewList.get(position));
        }

        @Override
        public void onPageScrolled(int position, float positionOffset,
                                   int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            // Keeps fileId, fileUrl and fileIdArr matching the page now shown, so download, share
            // and delete act on it.
            updateData(position);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    }

    /**
     * 网络访问回调处理
     */
    class DataCallBack extends BaseApi.SampleCallback {

        @Override
        public void onApiResult(boolean success, String msg, ApiEnum apiEnum,
                ReturnBean<?> result, Object tag) {

            // Success shows a toast for each request type; a DELETE_BABY_PICTURE success also
            // hands the result back and ends the screen.
            if (success) {
                switch (apiEnum) {
                    case SHARE_TO_PAIPAI:
                        Toast.makeText(context, R.string.baby_picture_share_success,
                                Toast.LENGTH_SHORT).show();
                        break;
                    case DELETE_BABY_PICTURE:
                        Toast.makeText(context, R.string.baby_picture_delete_success,
                                Toast.LENGTH_SHORT).show();
                        // Result code DELETE_CODE, which the grid also opens this screen with, tells
                        // the caller a picture was deleted; the fileId says which.
                        setResult(BabyPictureActivity.DELETE_CODE, new Intent().putExtra("fileId", fileId));
                        finish();
                        break;
                }
            } else {
                // A failure that carries a reply body reports only share failures, so a failed
                // delete with a body shows nothing; a failure without a body shows a generic
                // network error.
                if (null != result) {
                    switch (apiEnum) {
                        case SHARE_TO_PAIPAI:
                            Toast.makeText(context, R.string.baby_picture_share_fail,
                                    Toast.LENGTH_SHORT).show();
                            break;
                    }
                } else {
                    Toast.makeText(context, R.string.unknown_network_error,
                            Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Logs at error level under the tag BabySinglePicture.
     */
    private void log(String text) {
        Log.e("BabySinglePicture", text);
    }

}
