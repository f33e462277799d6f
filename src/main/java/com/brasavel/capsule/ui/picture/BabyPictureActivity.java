/*
 * Shows a holder's pictures grouped by day in a list that pages through SWHttpApi, with every
 * response arriving in onApiResult. A pull-down refresh resets the cursor (fromDate "0", viewFlag
 * 0) and asks for 4 groups. A load asks for 7 groups after the last loaded day, and the mLoading
 * and mRefreshing flags keep the two requests from overlapping. Choose state is entered from the
 * popup menu and tracks picked pictures by fileId in the static selectList, whose ids are joined
 * into one bracketed string for sharing or deleting. A successful delete reloads the list from the
 * first page.
 */
package com.brasavel.capsule.ui.picture;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.recyclerloadandrefresh.library.LoadRecyclerView;
import com.recyclerloadandrefresh.library.RefreshRecyclerView;
import com.brasavel.capsule.R;
import com.brasavel.capsule.base.App;
import com.brasavel.capsule.base.BaseActivity;
import com.brasavel.capsule.bean.BabyPictureBean;
import com.brasavel.capsule.bean.DayPictureBean;
import com.brasavel.capsule.bean.HolderBean;
import com.brasavel.capsule.bean.ReturnBean;
import com.brasavel.capsule.bean.User;
import com.brasavel.capsule.database.DBAdapter;
import com.brasavel.capsule.http.ApiEnum;
import com.brasavel.capsule.http.SWHttpApi;
import com.brasavel.capsule.ui.msg.ArrowLoadViewCreator;
import com.brasavel.capsule.ui.msg.ArrowRefreshViewCreator;
import com.brasavel.utils.ScreenUtils;
import com.brasavel.widget.MenuBabyPicture;
import com.brasavel.widget.ShareDialog;

import java.util.ArrayList;

/**
 * BabyPictureActivity
 * 宝宝相册
 */
public class BabyPictureActivity extends BaseActivity implements View.OnClickListener, LoadRecyclerView.onLoadListener,
        RefreshRecyclerView.onRefreshListener {

    /**
     * Shown only when the current holder is an admin; see initView.
     */
    @ViewInject(R.id.share_to_weixiaobao)
    private ImageView share2Wherecom;
    @ViewInject(R.id.button_layout)
    private RelativeLayout buttonLayout;
    @ViewInject(R.id.share_layout)
    private LinearLayout shareLayout;
    @ViewInject(R.id.delete_layout)
    private RelativeLayout deleteLayout;
    @ViewInject(R.id.refresh_view)
    private LoadRecyclerView recyclerView;
    @ViewInject(R.id.baby_no_picture)
    private ImageView NoPictureIv;
    private Context context;
    private User user;
    /**
     * True while the bottom share or delete bar is shown; set by MenuClickListener and cleared by
     * resetSelectState.
     */
    private boolean isChooseState;
    private BabyPictureAdapter adapter;
    private ArrayList<BabyPictureBean> pictureBeanList;
    /**
     * "0" together with viewFlag 0 is what the first page request sends; both are reset to these
     * values on a refresh and after a delete.
     */
    private String fromDate = "0";
    private int viewFlag = 0;
    private HolderBean holderBean;
    /**
     * Index of a file inside its day group, and below it the index of that group, both set by the
     * search in onActivityResult.
     */
    private int clickPosition;
    private int listViewPosition;
    public static final int DELETE_CODE = 1002;
    /**
     * Static so that the static add, remove and size methods can reach it; initData replaces it on
     * each onCreate.
     */
    private static ArrayList<DayPictureBean> selectList;
    private int itemWidth;
    private ShareDialog dialog;
    private Typeface typeface;
    /**
     * Each is true from the moment its list request is sent until stopLoadAndRefresh ends it;
     * onLoad and onRefresh refuse to start while the other is set.
     */
    private boolean mRefreshing = false;
    private boolean mLoading = false;
    private boolean needClear;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentViewWithRightImg(R.layout.act_baby_picture, R.string.baby_picture_title, R.drawable.icon_menu,
                this, true);
        // Must run before initView, which reads the @ViewInject fields; before injection they are
        // null.
        ViewUtils.inject(this);
        context = this;
        initData();
        initView();
    }

    /**
     * Runs before initView because the adapter is built from the list, typeface, holder and user
     * set here.
     */
    private void initData() {
        needClear = true;
        selectList = new ArrayList<>();
        pictureBeanList = new ArrayList<>();
        user = App.getUser(context);
        holderBean = DBAdapter.getCurrentHolder(context);
        String fontPath = "fonts/date_font.ttf";
        typeface = Typeface.createFromAsset(getAssets(), fontPath);
        int screenWidth = ScreenUtils.getScreenWidth(context);
        // Three columns after 85dp of margins, e.g. a 1080px screen at density 3 gives (1080 -
        // 255) / 3 = 275px.
        itemWidth = (screenWidth - ScreenUtils.dpToPxInt(context, 85.0F)) / 3;
    }

    /**
     * 初始化View
     */
    private void initView() {

        if (holderBean != null && holderBean.isAdmin()) {
            share2Wherecom.setVisibility(View.VISIBLE);
        } else {
            share2Wherecom.setVisibility(View.GONE);
        }

        buttonLayout.setVisibility(View.GONE);
        // The adapter holds this same list instance, so changes to pictureBeanList appear once
        // notifyDataSetChanged runs.
        adapter = new BabyPictureAdapter(this, R.layout.listitem_picture_list,
                pictureBeanList, typeface, holderBean, user, isChooseState);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        recyclerView.setAdapter(adapter);
        recyclerView.addLoadViewCreator(new ArrowLoadViewCreator());
        recyclerView.addRefreshViewCreator(new ArrowRefreshViewCreator());
        recyclerView.setLoadListener(this);
        recyclerView.setRefreshListener(this);
        // The first page is fetched through the refresh path, so the refresh indicator and
        // needClear apply to it.
        onRefresh();
    }

    private void loadMoreData() {
        // After the first response viewFlag is 1 and fromDate is the day of the last loaded group,
        // so this asks for the 7 groups that follow it.
        SWHttpApi.getBabyPictureList(this, user.getId(), holderBean.getHolderId(), fromDate, viewFlag, 7);
    }

    @Override
    @OnClick({R.id.act_abs_btn_right, R.id.share_to_weixiaobao, R.id.share_to_wechat_chat,
            R.id.share_to_wechat_timeline, R.id.share_to_weibo, R.id.delete_layout})
    public void onClick(View v) {
        // The right title button toggles: in choose state it cancels the choice, otherwise it
        // opens the menu; each share or delete action also sets the title text back to the share
        // label.
        switch (v.getId()) {
            case R.id.act_abs_btn_right:
                if (isChooseState) {
                    resetSelectState();
                    mRightTextBtn.setText(R.string.share);
                } else {
                    showPopupWindow();
                }
                break;
            case R.id.share_to_weixiaobao:
                mRightTextBtn.setText(R.string.share);
                shareToPaipai();
                break;
            case R.id.share_to_wechat_chat:
                mRightTextBtn.setText(R.string.share);
                previewPicture(1);
                break;
            case R.id.share_to_wechat_timeline:
                mRightTextBtn.setText(R.string.share);
                previewPicture(2);
                break;
            case R.id.share_to_weibo:
                mRightTextBtn.setText(R.string.share);
                previewPicture(3);
                break;
            case R.id.delete_layout:
                mRightTextBtn.setText(R.string.share);
                // The ids are built before resetSelectState runs, because that call empties
                // selectList.
                String fileIds = generateFileArrayString();
                resetSelectState();
                SWHttpApi.deleteBabyPicture(this, user.getId(), holderBean.getHolderId(), fileIds);
                break;
            default:
                break;
        }
    }

    /**
     * 分享到微小宝
     */
    private void shareToPaipai() {
        log("已选中" + selectList.size() + "张照片");
        // One dialog is reused across shares; its listener is replaced each time so that it sends
        // the current selection.
        if (dialog == null) {
            dialog = new ShareDialog(context);
        }
        // Captured now because the confirm callback runs later and ends by clearing the selection.
        final String finalFileIds = generateFileArrayString();
        dialog.setShareListener(new ShareDialog.OnShareListener() {
            @Override
            public void onConfirmButtonClick(String title, String content) {
                SWHttpApi.shareToPaipai(BabyPictureActivity.this, user.getId(), holderBean.getHolderId(),
                        finalFileIds, title, content);
                resetSelectState();
            }
        });
        dialog.show();
    }

    /**
     * 拼凑选中图片的ID数组
     */
    private String generateFileArrayString() {
        // Ids are joined with commas and no quotes, e.g. ids a and b give "[a,b]" and an empty
        // selection gives "[]".
        String fileIds = "[";
        for (int i = 0; i < selectList.size(); i++) {
            if (i != selectList.size() - 1) {
                fileIds += selectList.get(i).getFileId() + ",";
            } else {
                fileIds += selectList.get(i).getFileId();
            }
        }
        fileIds += "]";
        log("选中的文件为：" + fileIds);
        return fileIds;
    }

    /**
     * 预览
     *
     * @param shareType 1-wxfriend, 2-wxloop, 3-weibo
     */
    private void previewPicture(int shareType) {
        // URLs follow selection order; the share type and the list go to PreviewPictureActivity as
        // extras, and the selection is cleared as soon as that activity is started.
        ArrayList<String> shareList = new ArrayList<>();
        for (int i = 0; i < selectList.size(); i++) {
            shareList.add(selectList.get(i).getUrl());
        }
        Intent intent = new Intent();
        intent.putExtra("shareType", shareType);
        intent.putStringArrayListExtra("shareList", shareList);
        intent.setClass(this, PreviewPictureActivity.class);
        startActivity(intent);
        resetSelectState();
    }


    @Override
    public void onApiResult(boolean success, String msg, ApiEnum apiEnum, ReturnBean<?> result, Object tag) {
        if (success) {
            switch (apiEnum) {
                case GET_BABY_PICTURE_LIST:
                    // Set by initData, a refresh and a delete, so only the first response
                    // afterwards clears old groups.
                    if (needClear) {
                        needClear = false;
                        pictureBeanList.clear();
                    }
                    ArrayList<BabyPictureBean> list = (ArrayList<BabyPictureBean>) result.getObject();
                    // Any successful page response switches later requests to the after-cursor
                    // mode.
                    viewFlag = 1;
                    if (list != null && !list.isEmpty()) {
                        pictureBeanList.addAll(list);
                        // An empty page leaves fromDate unchanged, so the next load sends the same
                        // request again.
                        fromDate = pictureBeanList.get(pictureBeanList.size() - 1).getDay();
                    }
                    // Ends whichever indicator is active; both flags drop to false.
                    stopLoadAndRefresh(true);
                    notifyDataChanged();
                    break;
                case SHARE_TO_PAIPAI:
                    Toast.makeText(context, R.string.share_success, Toast.LENGTH_SHORT).show();
                    break;
                case DELETE_BABY_PICTURE:
                    // Reloads from the first page and replaces the list. loadMoreData sets neither
                    // flag, so no indicator runs for this reload.
                    needClear = true;
                    fromDate = "0";
                    viewFlag = 0;
                    loadMoreData();
                    break;
                default:
                    break;
            }
        } else {
            switch (apiEnum) {
                case GET_BABY_PICTURE_LIST:
                    // A failed page keeps the list as it is and only ends the indicator.
                    stopLoadAndRefresh(false);
                    break;
                case SHARE_TO_PAIPAI:
                    Toast.makeText(context, R.string.baby_picture_share_fail, Toast.LENGTH_SHORT).show();
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // DELETE_CODE is checked against resultCode, not requestCode. It finds the deleted
        // "fileId", removes file clickPosition from group listViewPosition, then drops groups
        // left with no files.
        if (resultCode == Activity.RESULT_CANCELED) {
            return;
        }
        switch (resultCode) {
            case DELETE_CODE:
                // On a match, each index is set to that file's position; with several matches the
                // last one wins.
                for (int i = 0; i < pictureBeanList.size(); i++) {
                    for (int j = 0; j < pictureBeanList.get(i).getFileList().size(); j++) {
                        if (pictureBeanList.get(i).getFileList().get(j).getFileId()
                                .equals(data.getStringExtra("fileId"))) {
                            listViewPosition = i;
                            clickPosition = j;
                        }
                    }
                }
                pictureBeanList.get(listViewPosition).getFileList().remove(clickPosition);
                for (int i = 0; i < pictureBeanList.size(); i++) {
                    if (pictureBeanList.get(i).getFileList().size() == 0) {
                        pictureBeanList.remove(i);
                    }
                }
                notifyDataChanged();
                break;
            default:
                break;
        }
    }

    private MenuBabyPicture menu;
    /**
     * Either menu item enters choose state; the share item shows the share bar and the delete item
     * shows the delete bar. The adapter is rebound so that each new grid takes the flag, and the
     * menu is dropped because showPopupWindow builds a new one each time.
     */
    private View.OnClickListener MenuClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            menu.dismiss();
            isChooseState = true;
            mRightTextBtn.setText(R.string.cancel);
            switch (v.getId()) {
                case R.id.menu_share:
                    buttonLayout.setVisibility(View.VISIBLE);
                    shareLayout.setVisibility(View.VISIBLE);
                    deleteLayout.setVisibility(View.GONE);
                    break;
                case R.id.menu_delete:
                    buttonLayout.setVisibility(View.VISIBLE);
                    shareLayout.setVisibility(View.GONE);
                    deleteLayout.setVisibility(View.VISIBLE);
                    break;
                default:
                    break;
            }
            adapter.setChooseState(isChooseState);
            notifyDataChanged();
            menu = null;
        }
    };

    private void showPopupWindow() {
        menu = new MenuBabyPicture(this, MenuClickListener);
        // The delete entry is offered only to admin holders, matching the share-to button in
        // initView.
        if (holderBean != null && holderBean.isAdmin()) {
            menu.setDeleteMenuVisible(View.VISIBLE);
        } else {
            menu.setDeleteMenuVisible(View.GONE);
        }
        // If mRightView sits directly in mTitleLayout, this lines the menu's right edge up with
        // the title's right edge, e.g. a 300px menu, a 1080px title and a left of 960 give 180, so
        // the menu spans 780 to 1080. The height offset moves it from the button's bottom down to
        // the title bar's bottom.
        int widthOffset = menu.getWidth() - (mTitleLayout.getWidth() - mRightView.getLeft());
        int heightOffset = mTitleLayout.getBottom() - (mTitleLayout.getTop() + mRightView.getBottom());
        menu.showAsDropDown(mRightView, -widthOffset, heightOffset);
    }

    @Override
    public void onBackPressed() {
        // Back first leaves choose state; only outside it does the screen close.
        if (isChooseState) {
            resetSelectState();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Clears the selected flag on every file so the grids redraw unchecked, along with the id
     * list.
     */
    private void resetSelectState() {
        isChooseState = false;
        adapter.setChooseState(isChooseState);
        buttonLayout.setVisibility(View.GONE);
        selectList.clear();
        for (int i = 0; i < pictureBeanList.size(); i++) {
            for (int j = 0; j < pictureBeanList.get(i).getFileList().size(); j++) {
                pictureBeanList.get(i).getFileList().get(j).setSelected(false);
            }
        }
        notifyDataChanged();
    }

    private void log(String text) {
        Log.e(BabyPictureActivity.class.getSimpleName(), text);
    }

    /**
     * Load-more is refused while a refresh runs; the refresh path in onRefresh is refused the same
     * way while a load runs.
     */
    @Override
    public void onLoad() {
        if (mRefreshing) {
            Toast.makeText(this, "正在刷新,稍后", Toast.LENGTH_SHORT).show();
        } else {
            loadMoreData();
            mLoading = true;
        }
    }

    @Override
    public void onRefresh() {
        if (mLoading) {
            Toast.makeText(this, "正在加载,稍后", Toast.LENGTH_SHORT).show();
        } else {
            // A pull down reloads from the first page, whose response replaces the list.
            needClear = true;
            fromDate = "0";
            viewFlag = 0;
            // A refresh asks for 4 groups, where a load asks for 7.
            SWHttpApi.getBabyPictureList(this, user.getId(),
                    holderBean.getHolderId(), fromDate, viewFlag, 4);
            mRefreshing = true;
        }
    }

    private void notifyDataChanged() {
        // With no groups a placeholder image replaces the list and the menu button is hidden, so
        // choose state cannot be entered on an empty screen.
        if (pictureBeanList == null || pictureBeanList.size() == 0) {
            recyclerView.setVisibility(View.GONE);
            NoPictureIv.setVisibility(View.VISIBLE);
            mRightImgBtn.setVisibility(View.GONE);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            NoPictureIv.setVisibility(View.GONE);
            mRightImgBtn.setVisibility(View.VISIBLE);
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Only the running indicator is stopped, and success is passed on to the view.
     */
    private void stopLoadAndRefresh(Boolean success) {
        if (mLoading) {
            recyclerView.onStopLoad(success);
            mLoading = false;
        }
        if (mRefreshing) {
            recyclerView.onStopRefresh(success);
            mRefreshing = false;
        }
    }

    @Override
    protected void onDestroy() {
        // Stops any running indicator before the activity is torn down.
        stopLoadAndRefresh(false);
        super.onDestroy();
    }

    /**
     * Adds the bean only if no entry has the same fileId, so selecting a picture twice keeps one
     * entry.
     */
    public static void addSelectPicture(DayPictureBean bean) {
        boolean isexist = false;
        for (DayPictureBean data : selectList) {
            if (data.getFileId().equals(bean.getFileId())) {
                isexist = true;
            }
        }
        if (!isexist) {
            selectList.add(bean);
        }
    }

    /**
     * Removes only the first entry with a matching fileId.
     */
    public static void removeFromSelectList(DayPictureBean bean) {
        for (int i = 0; i < selectList.size(); i++) {
            if (selectList.get(i).getFileId().equals(bean.getFileId())) {
                selectList.remove(i);
                break;
            }
        }
    }

    public static int getSelectListSize() {
        return selectList.size();
    }
}
