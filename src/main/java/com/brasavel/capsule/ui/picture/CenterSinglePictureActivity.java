/*
 * Shows a set of pictures, each with a description, one per page in a swipeable pager, and lets
 * the user download, share or, where the picture's isSpaceAdmin flag allows, delete the picture on
 * screen. Whenever a page is selected, updateData copies the shown picture's ids and URL into
 * fields and toggles the admin buttons, and every action reads those fields. Share and delete
 * requests go through SWHttpApi with one DataCallBack. After a successful delete, the callback
 * broadcasts delete_paipai_frist, removes the entry and returns the shortened list to the caller
 * with result code DELETE_CODE before closing.
 */
package com.brasavel.capsule.ui.picture;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.brasavel.capsule.R;
import com.brasavel.capsule.base.App;
import com.brasavel.capsule.bean.BabyZonePictureBean;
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

public class CenterSinglePictureActivity extends Activity implements
        View.OnClickListener {

    /**
     * 删除之后返回Patpat数组的key
     */
    public static String DEL_LIST = "list_after_delete";
    private Context context;
    @ViewInject(R.id.picture_pager)
    private ViewPager pager;
    private ImagePagerAdapter pagerAdapter;
    private ArrayList<View> viewList;// 跟随pictureList大小
    private ArrayList<BabyZonePictureBean> pictureList;// 删除需要返回的picureList
    /**
     * Index of the page currently shown; updateData keeps it current, and the delete dialog copies
     * it into deletePosition.
     */
    private int position;
    /**
     * After initView this holds only the last page's description view; onPageSelected looks up
     * each page's view again instead of using it.
     */
    private TextView tv_describe;// 描述TextView

    // 控制按钮自定义Layout
    @ViewInject(R.id.center_picture_download)
    private ImageView download;
    @ViewInject(R.id.center_picture_delete)
    private ImageView delete;
    @ViewInject(R.id.share_to_weixiaobao)
    private ImageView share2Wherecom;

    private String fileId;
    private String fileUrl;
    private String fileIdArr; // 图片id数组

    private User user;
    private HolderBean holderBean;
    private ShareDialog shareDialog;
    private CustomAlertDialog alertDialog;

    private DataCallBack callBack;
    /**
     * Id sent with a delete request, taken from the picture on screen.
     */
    private long paipaiId;
    /**
     * Index captured when a delete is confirmed; the success reply removes this entry from
     * pictureList.
     */
    private int deletePosition;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_center_single_picture);
        // Must precede updateData below, which sets visibility on the injected delete and share
        // buttons.
        ViewUtils.inject(this);

        this.context = this;
        this.pictureList = (ArrayList<BabyZonePictureBean>) getIntent()
                .getSerializableExtra("pictureList");
        this.position = getIntent().getIntExtra("position", 0);

        // Fills the action fields for the start page; pictureList must be non-null and contain
        // this position, or this throws.
        updateData(position);

        viewList = new ArrayList<View>();
        user = App.getUser(context);
        holderBean = DBAdapter.getCurrentHolder(context);
        callBack = new DataCallBack();
        initView();
        initDialog();
    }

    private void initView() {
        // 控制按钮仅空间管理员可见
        if (pictureList.get(position).isSpaceAdmin()) {
            delete.setVisibility(View.VISIBLE);
            share2Wherecom.setVisibility(View.VISIBLE);
        } else {
            delete.setVisibility(View.GONE);
            share2Wherecom.setVisibility(View.GONE);
        }

        // Builds every page up front with its image, background and description, so viewList
        // matches pictureList index for index.
        if (pictureList != null && pictureList.size() > 0) {
            for (int i = 0; i < pictureList.size(); i++) {
                View view = LayoutInflater.from(context).inflate(
                        R.layout.listitem_single_picture, null);
                ImageView imageView = (ImageView) view
                        .findViewById(R.id.single_picture);
                tv_describe = (TextView) view.findViewById(R.id.tv_describe);
                setImageSize(imageView);
                // The background is drawn behind the image content of each page.
                imageView.setBackgroundResource(R.drawable.bg_paipai_show_top);
                GlideUtil.showImage(context, pictureList.get(i).getUrl(),
                        imageView);
                tv_describe.setText(pictureList.get(i).getDesc());
                viewList.add(view);
            }
        }

        pagerAdapter = new ImagePagerAdapter();
        pager.setAdapter(pagerAdapter);
        pager.addOnPageChangeListener(pagerAdapter);
        pager.setCurrentItem(position);
    }

    /**
     * 设置图片大小,保持4:3比例
     *
     * @param imageView
     */
    private void setImageSize(ImageView imageView) {
        // Height is three quarters of the screen width, e.g. 720 px wide gives 720 * 3 / 4 = 540
        // px, rounded down by integer division.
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
                // Uses the fileIdArr of the page shown at confirm time; the reply arrives in
                // DataCallBack as SHARE_TO_PAIPAI.
                SWHttpApi.shareToPaipai(callBack, user.getId(),
                        holderBean.getHolderId(), fileIdArr, title, content);
            }
        });

        alertDialog = new CustomAlertDialog(context) {
            @Override
            public void onRightBtnClick() {
                // fileId and paipaiId are read when the user confirms, so the delete targets the
                // page shown at that moment, whose position the reply removes.
                deletePosition = position;
                // The reply arrives in DataCallBack as DELETE_PAIPAI_PICTURE.
                SWHttpApi.deletePaiPaiPicture(callBack, user.getId(), paipaiId,
                        fileId);
            }
        };
        alertDialog.setCusTitle(R.string.confirm_Delete)
                .setLeftBtnText(R.string.cancel)
                .setRightBtnText(R.string.sos_number_delete);
    }

    /**
     * 按钮点击事件处理
     *
     * @param v
     */
    @OnClick({R.id.share_to_weixiaobao, R.id.share_to_wechat_chat,
            R.id.share_to_wechat_timeline, R.id.share_to_weibo,
            R.id.act_center_single_picture, R.id.center_picture_download,
            R.id.center_picture_delete})
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // 分享到微小宝相册，弹出确认框
            case R.id.share_to_weixiaobao:
                shareDialog.show();
                break;
            case R.id.share_to_wechat_chat:
                // Share types 1 to 3 open PreviewPictureActivity with the current URL; the in-app
                // share above instead needs the dialog's confirm.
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
            case R.id.act_center_single_picture:
                finish();
                break;
            case R.id.center_picture_download:
                // Saves the current page's picture under its file id; the toast appears only once
                // the listener reports completion.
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
            case R.id.center_picture_delete:
                alertDialog.show();
                break;
        }
    }

    /**
     * Passes the current URL as a one-element list, along with the share type, to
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

    private void updateData(int position) {
        // Keeps position in step with the page shown, because a delete confirmed there removes
        // pictureList entry position.
        this.position = position;
        BabyZonePictureBean pictureBean = pictureList.get(position);
        this.fileId = pictureBean.getFileId();
        this.fileUrl = pictureBean.getUrl();
        this.paipaiId = pictureBean.getPaipaiId();
        this.fileIdArr = "[" + pictureBean.getFileId() + "]";
        // Each picture carries its own admin flag, so the buttons are shown or hidden again on
        // every page change.
        if (pictureBean.isSpaceAdmin()) {
            delete.setVisibility(View.VISIBLE);
            share2Wherecom.setVisibility(View.VISIBLE);
        } else {
            delete.setVisibility(View.GONE);
            share2Wherecom.setVisibility(View.GONE);
        }
    }

    private class ImagePagerAdapter extends PagerAdapter implements
            ViewPager.OnPageChangeListener {

        @Override
        public int getCount() {
            return pictureList != null ? pictureList.size() : 0;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            // Returns the pre-built view for this index, which must have no parent yet;
            // destroyItem removes it when the pager drops the page.
            View view = viewList.get(position);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
            // Added to pager rather than container; both are the same ViewPager because this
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
            ((TextView) viewList.get(position).findViewById(R.id.tv_describe))
                    .setText(pictureList.get(position).getDesc());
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

            if (success) {
                switch (apiEnum) {
                    case SHARE_TO_PAIPAI:
                        Toast.makeText(context,
                                R.string.baby_picture_share_success,
                                Toast.LENGTH_SHORT).show();
                        break;
                    case DELETE_PAIPAI_PICTURE:
                        // Broadcasts the action delete_paipai_frist with no extras, so any
                        // registered receiver learns of the delete.
                        context.sendBroadcast(new Intent(
                                "delete_paipai_frist"));
                        // Removes the entry of the page the delete was confirmed on, then returns
                        // the shortened list to the caller.
                        pictureList.remove(deletePosition);
                        // The pager reads this list and may measure again before the screen
                        // closes, so it is told of the change.
                        pagerAdapter.notifyDataSetChanged();
                        Toast.makeText(context,
                                R.string.baby_picture_delete_success,
                                Toast.LENGTH_SHORT).show();
                        Intent data = new Intent();
                        // The caller reads the list under DEL_LIST together with result code
                        // DELETE_CODE. The list must stay serializable for this extra.
                        data.putExtra(DEL_LIST, pictureList);
                        setResult(BabyPictureActivity.DELETE_CODE, data);
                        finish();
                        break;
                }
            } else {
                // Failures show a toast only for shares; after a failed delete the screen and the
                // list stay unchanged.
                switch (apiEnum) {
                    case SHARE_TO_PAIPAI:
                        Toast.makeText(context,
                                R.string.baby_picture_share_fail,
                                Toast.LENGTH_SHORT).show();
                        break;
                }
            }
        }
    }
}
