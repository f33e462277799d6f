/*
 * Home tab fragment for one selected holder. From the holder's device type it chooses which tiles
 * and which of two child map fragments to show. When it is prepared, visible and has a holder, it
 * starts two 30-second loops: one fetches recommended pictures, the other fetches location and
 * steps. Every server reply comes through one shared callback and is written into a per-holder
 * HolderCache, stored under "key_cache_<holderId>", which is loaded on create and on holder switch
 * and saved on switch and on saving state. Tile commands mark themselves pending with a stored
 * flag that a failure reply or a delayed runnable clears.
 */
package com.brasavel.capsule.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.brasavel.capsule.R;
import com.brasavel.capsule.base.App;
import com.brasavel.capsule.base.LazyFragment;
import com.brasavel.capsule.bean.Baby2MainData;
import com.brasavel.capsule.bean.HolderBean;
import com.brasavel.capsule.bean.HolderCache;
import com.brasavel.capsule.bean.HolderPositionDto;
import com.brasavel.capsule.bean.RecommendInfo;
import com.brasavel.capsule.bean.ReturnBean;
import com.brasavel.capsule.bean.User;
import com.brasavel.capsule.database.DBAdapter;
import com.brasavel.capsule.http.ApiEnum;
import com.brasavel.capsule.http.BaseApi;
import com.brasavel.capsule.http.SWHttpApi;
import com.brasavel.capsule.ui.map.BaiduMapView;
import com.brasavel.capsule.ui.map.MapInterface;
import com.brasavel.capsule.ui.map.NewMapFrag;
import com.brasavel.capsule.ui.picture.BabyPictureActivity;
import com.brasavel.capsule.ui.picture.PaiPaiShowActivity;
import com.brasavel.capsule.ui.setting.watch.FamilyNumberActivity;
import com.brasavel.capsule.ui.setting.watch.FollowMember4Gen1Activity;
import com.brasavel.capsule.ui.setting.watch.FollowMember4Gen2Activity;
import com.brasavel.capsule.ui.setting.watch.HistoryLocActivity;
import com.brasavel.capsule.ui.setting.watch.LocationModeActivity;
import com.brasavel.capsule.ui.setting.watch.SecurityZoneListActivity;
import com.brasavel.capsule.ui.setting.watch.WatchSetTimeRangeActivity;
import com.brasavel.capsule.ui.video.AgoraVideoActivity;
import com.brasavel.utils.CommonUtils;
import com.brasavel.utils.GlideUtil;
import com.brasavel.utils.ReservoirUtils;
import com.brasavel.utils.StringUtil;
import com.brasavel.utils.ToastUtil;
import com.brasavel.widget.NewCallDialog;
import com.brasavel.widget.RandomCodeDialog;
import com.brasavel.widget.RemindDialog;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * onUpdate comes from the tab activity when the selected holder changes, and onMapClick from
 * either child map fragment; onClick is also bound to the tiles and pictures by annotation.
 */
public class MainContentFrag extends LazyFragment implements View.OnClickListener, MainTabActivity.UpdateAble, BaiduMapView.MapOnClickListener {

    private static final String TAG = MainContentFrag.class.getSimpleName();
    /**
     * Set true only after onCreateView has inflated and injected the views; lazyLoad and
     * HiddenProcessBarRunnable check it before they touch any view.
     */
    public boolean isPrepared;
    private Context mContext;
    private LinearLayout mRootView;

    /**
     * The grid has four tiles, each a layout, an icon and a label. setViewVisibility sets their
     * content per device type, and the tags it leaves on ivRow1Cloumn2, tvRow2Cloumn1 and
     * tvRow2Cloumn2 later decide whether steps and pending-command state are drawn.
     */
    @ViewInject(R.id.row1Cloumn1Layout)
    private LinearLayout row1Cloumn1Layout;
    @ViewInject(R.id.ivRow1Cloumn1)
    private ImageView ivRow1Cloumn1;
    @ViewInject(R.id.tvRow1Cloumn1)
    private TextView tvRow1Cloumn1;
    @ViewInject(R.id.row1Cloumn2Layout)
    private LinearLayout row1Cloumn2Layout;
    @ViewInject(R.id.ivRow1Cloumn2)
    private ImageView ivRow1Cloumn2;
    @ViewInject(R.id.tvRow1Cloumn2)
    private TextView tvRow1Cloumn2;
    @ViewInject(R.id.row2Cloumn1Layout)
    private LinearLayout row2Cloumn1Layout;
    @ViewInject(R.id.ivRow2Cloumn1)
    private ImageView ivRow2Cloumn1;
    @ViewInject(R.id.tvRow2Cloumn1)
    private TextView tvRow2Cloumn1;
    /**
     * Shown while the rmon command for the current holder is pending, per the stored
     * "rmon_cmd_sended_" flag.
     */
    @ViewInject(R.id.pbRow2Cloumn1)
    private ProgressBar pbRow2Cloumn1;
    @ViewInject(R.id.row2Cloumn2Layout)
    private LinearLayout row2Cloumn2Layout;
    @ViewInject(R.id.ivRow2Cloumn2)
    private ImageView ivRow2Cloumn2;
    @ViewInject(R.id.tvRow2Cloumn2)
    private TextView tvRow2Cloumn2;
    /**
     * Shown while the take-picture command is pending, per the stored "take_pic_cmd_sended_" flag.
     */
    @ViewInject(R.id.pbRow2Cloumn2)
    private ProgressBar pbRow2Cloumn2;
    /**
     * Badge for the unseen file count from the cache; hidden when the count is zero.
     */
    @ViewInject(R.id.tvFileUpdateNum)
    private TextView tvFileUpdateNum;
    @ViewInject(R.id.funFrame)
    private View funFrame;
    /**
     * picFrame is shown together with smallMapFrame, or else mapFrame is shown alone;
     * setViewVisibility keeps exactly one of the two map frames visible.
     */
    @ViewInject(R.id.picFrame)
    private View picFrame;
    @ViewInject(R.id.mapFrame)
    private RelativeLayout mapFrame;
    @ViewInject(R.id.smallMapFrame)
    private RelativeLayout smallMapFrame;

    /**
     * The four recommended pictures; they load from the cache only when it holds exactly four
     * entries, and show bundled placeholders otherwise.
     */
    @ViewInject(R.id.main_page_picture_1)
    private ImageView picure1;
    @ViewInject(R.id.main_page_picture_2)
    private ImageView picure2;
    @ViewInject(R.id.main_page_picture_3)
    private ImageView picure3;
    @ViewInject(R.id.main_page_picture_4)
    private ImageView picure4;

    /**
     * onUpdate sets this true when the device type changes or when the first holder arrives, and
     * lazyLoad then rebuilds the tiles; setViewVisibility flips it at its end.
     */
    private boolean adjustViewFlag = false;

    private NewCallDialog callDialog;

    private User currentUser;
    private HolderBean currentHolder;

    private volatile int stepValue = 0;
    private volatile int stepRank = 0;
    private volatile long lastLocaTime = 0;
    private volatile long lastViewTime = 0;
    private volatile int fileUpdateNum = 0;
    private volatile List<String> fileList;
    //地图界面
    private NewMapFrag mapFrag;
    /**
     * Both map fragments are created in onCreateView; position refreshes and snapshots go only to
     * the one whose frame is visible.
     */
    private NewMapFrag smallMapFrag;
    /**
     * State for the current holder, shared by the loops, the reply handler and the layout methods.
     * lazyLoad sets it to null when there is no holder.
     */
    private HolderCache holderCache;
    /**
     * Message codes that mHandler handles; the handler drops them once the view is gone.
     */
    private static final int MSG_INIT_VIEW = 0;
    private static final int MSG_INIT_VIEW_PIC = 1;
    private static final int MSG_INIT_VIEW_STEP = 2;
    private static final int MSG_ONVISIBLE = 3;
    private static final int MSG_ONINVISIBLE = 4;
    /**
     * Created in onCreate on the thread that runs onCreate, so its messages and runnables run
     * there and may touch views.
     */
    private Handler mHandler;
    /**
     * Runs the location loop; any message it receives redraws the step tile.
     */
    private Handler mLocationHandler;
    /**
     * Used both as the period of each loop and as the minimum age of the last location before
     * refreshLocation asks the server again.
     */
    private static final long REFRESH_INTERVAL_MILLIS = 30000;
    /**
     * Self-rescheduling loop. Removing callbacks before posting again drops any extra copy that
     * lazyLoad posted meanwhile, so only one copy stays pending.
     */
    private Runnable refreshRecommend = new Runnable() {
        @Override
        public void run() {
            refreshRecommend();
            mHandler.removeCallbacks(this);
            mHandler.postDelayed(this, REFRESH_INTERVAL_MILLIS);
        }
    };

    /**
     * Same loop pattern as refreshRecommend, on mLocationHandler; onUpdate and onInvisible stop
     * both loops by removing these runnables.
     */
    private Runnable refreshLocRunnable = new Runnable() {
        @Override
        public void run() {
            refreshLocation();
            mLocationHandler.removeCallbacks(this);
            mLocationHandler.postDelayed(this, REFRESH_INTERVAL_MILLIS);
        }
    };

    private RandomCodeDialog randomCodeDialog;


    /**
     * 判断视图是否准备完成的方法
     */
    public boolean isPrepared() {
        return isPrepared;
    }

    /**
     * Declares position and holder refresh calls; NewMapFrag's refreshPosition and
     * refreshHolderInfo have the same shapes.
     */
    public interface IRefresh {
        void refreshPosition(HolderPositionDto currentPosition);

        void refreshHolderInfo(HolderBean holderBean);
    }

    /**
     * Counterpart of onOpened: the visible map fragment shows its live map again and hides its
     * cover view.
     */
    public void onClosed() {
        if (mapFrame.getVisibility() == View.VISIBLE) {
            mapFrag.setMapViewVisibility(View.VISIBLE);
            mapFrag.setCoverViewVisibility(View.GONE);
        } else if (smallMapFrame.getVisibility() == View.VISIBLE) {
            smallMapFrag.setMapViewVisibility(View.VISIBLE);
            smallMapFrag.setCoverViewVisibility(View.GONE);
        }
    }

    /**
     * Only the visible map fragment takes the snapshot. If neither frame is visible,
     * snapshotCallback is never passed on.
     */
    public void onOpened(MapInterface.SnapshotCallback snapshotCallback) {
        if (mapFrame.getVisibility() == View.VISIBLE) {
            mapFrag.snapshot(snapshotCallback);
        } else if (smallMapFrame.getVisibility() == View.VISIBLE) {
            smallMapFrag.snapshot(snapshotCallback);
        }
    }

    @Override
    public void onUpdate(HolderBean holderBean) {
        adjustViewFlag = false;
        if (currentHolder != null && holderBean != null) {
            if (currentHolder.getDevicetype() != holderBean.getDevicetype()) {
                adjustViewFlag = true;
            }
        } else if (currentHolder == null && holderBean != null) {
            adjustViewFlag = true;
        }
        // Both loops stop first. The old cache is then saved under the old holder id, which is why
        // it happens before currentHolder is replaced, and the new holder's cache is loaded.
        // lazyLoad restarts the loops for the new holder.
        mHandler.removeCallbacks(refreshRecommend);
        mLocationHandler.removeCallbacks(refreshLocRunnable);
        saveHolderCache();
        this.currentHolder = holderBean;
        initHolderCache();
        if (mapFrame != null) {
            mapFrag.refreshHolderInfo(currentHolder);
        }
        if (smallMapFrame != null) {
            smallMapFrag.refreshHolderInfo(currentHolder);
        }
        lazyLoad();
    }

    @Override
    public int getTitleRes() {
        // Returns -1 whenever a holder is selected; the Home string resource is returned only when
        // there is none.
        return currentHolder != null ? -1 : R.string.Home;
    }


    /**
     * onCreate reads both values back under these same keys, so a fragment built any other way has
     * no holder or user arguments.
     */
    public static MainContentFrag newInstance(HolderBean selectHolder, User user) {
        MainContentFrag fragment = new MainContentFrag();
        Bundle args = new Bundle();
        args.putSerializable("current_holder", selectHolder);
        args.putSerializable("current_user", user);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getActivity();
        // Dispatches the MSG_ codes: full, picture-only and step-only redraws, and the visibility
        // hint for whichever map fragments exist.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // A reply that comes after the view is gone has nothing to draw.
                if (getView() == null) {
                    return;
                }
                if (msg.what == MSG_INIT_VIEW) {
                    initView();
                } else if (msg.what == MSG_INIT_VIEW_PIC) {
                    initPicLayout();
                } else if (msg.what == MSG_INIT_VIEW_STEP) {
                    initStepsLayout();
                } else if (msg.what == MSG_ONVISIBLE) {
                    if (mapFrag != null) {
                        mapFrag.setViewVisibleHint(true);
                    }
                    if (smallMapFrag != null) {
                        smallMapFrag.setViewVisibleHint(true);
                    }
                } else if (msg.what == MSG_ONINVISIBLE) {
                    if (mapFrag != null) {
                        mapFrag.setViewVisibleHint(false);
                    }
                    if (smallMapFrag != null) {
                        smallMapFrag.setViewVisibleHint(false);
                    }
                }
            }
        };
        mLocationHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                initStepsLayout();
            }
        };

        // The single callback passed to every SWHttpApi request. The tag it returns carries the
        // holder bean for commands or the holder id for position lists.
        mCallback = new BaseApi.SampleCallback() {
            @Override
            public void onApiResult(boolean success, String msg, ApiEnum apiEnum, ReturnBean<?> result, Object tag) {
                MainContentFrag.this.onApiResult(success, msg, apiEnum, result, tag);
            }
        };

        // The call dialog shown by the row-2 column-1 tile for Android devices: a phone call to
        // the holder's sim, an rmon command, or a voice call.
        callDialog = new NewCallDialog(mContext) {
            @Override
            protected void NormalCall() {
                if (currentHolder != null) {
                    String sim = currentHolder.getSim();
                    if (TextUtils.isEmpty(sim)) {
                        ToastUtil.show(App.appContext, getString(R.string.home_no_phone));
                        return;
                    }

                    // ACTION_CALL dials at once without a dialer screen. It is not reached when
                    // the holder has no sim number, and only a toast shows then.
                    Intent phoneIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + sim));

                    startActivity(phoneIntent);
                }

            }

            @Override
            protected void ListenerCall() {
                // The user is read again from App before the rmon command is sent. The steps match
                // the K7 tile path in onClick, including the 10-second timeout.
                currentUser = App.getUser(mContext);
                if (currentUser != null && currentHolder != null) {
                    row2Cloumn1Layout.setClickable(false);
                    pbRow2Cloumn1.setVisibility(View.VISIBLE);
                    SWHttpApi.sendCmdRmon(mCallback, currentHolder.getHolderId(), currentUser.getId(), currentUser.getMobile(), currentHolder);
                    ReservoirUtils.getInstance().refreshAsync("rmon_cmd_sended_" + currentHolder.getHolderId(), 1);
                    mHandler.postDelayed(new HiddenProcessBarRunnable("rmon_cmd_sended_" + currentHolder.getHolderId()), 10000);
                }
            }

            /**
             * 语音通话
             */

            @Override
            protected void VoiceCall() {
                // Voice calls pass TYPE 1; every video path in this fragment passes TYPE 0.
                startActivity(new Intent(mContext, AgoraVideoActivity.class)
                        .putExtra("holderId", currentHolder.getHolderId())
                        .putExtra("TYPE", 1));
            }

        };

        // Shown by handleVideo when the last call to the holder was within the past two minutes;
        // its VideoCall dismisses itself, then opens the video screen.
        randomCodeDialog = new RandomCodeDialog(getContext()) {
            /**
             * 视频通话
             */

            @Override
            public void VideoCall() {
                dismiss();
                startActivity(new Intent(mContext, AgoraVideoActivity.class)
                        .putExtra("holderId", currentHolder.getHolderId())
                        .putExtra("TYPE", 0));
            }
        };

        // Expects the arguments that newInstance sets; the holder may still be null, which means
        // no holder is selected yet.
        Bundle bundle = getArguments();
        currentHolder = (HolderBean) bundle.getSerializable("current_holder");
        currentUser = (User) bundle.getSerializable("current_user");
        // For every stored holder, the pending-command flags and the stored location time from an
        // earlier run are deleted, so no tile starts out locked or with a progress bar showing.
        List<HolderBean> holderList = DBAdapter.getHolders(mContext);
        if (holderList != null && !holderList.isEmpty()) {
            for (HolderBean holderBean : holderList) {
                ReservoirUtils.getInstance().delete("rmon_cmd_sended_" + holderBean.getHolderId());
                ReservoirUtils.getInstance().delete("take_pic_cmd_sended_" + holderBean.getHolderId());
                ReservoirUtils.getInstance().delete("last_location_time_" + holderBean.getHolderId());
            }
        }
        initHolderCache();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The view is inflated and injected. Both map fragments are added to the child manager,
        // the tiles are set, the fragment is marked prepared, and lazyLoad then starts loading if
        // the tab is visible.
        mRootView = (LinearLayout) inflater.inflate(R.layout.act_main_content, container, false);
        ViewUtils.inject(this, mRootView);

        /**
         * 初始化地图
         */
        mapFrag = NewMapFrag.newInstance(currentHolder, currentUser, true, true, null);
        smallMapFrag = NewMapFrag.newInstance(currentHolder, currentUser, true, true, null);
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.add(R.id.smallMapFrame, smallMapFrag);
        transaction.add(R.id.mapFrame, mapFrag);
        transaction.commit();
        mapFrag.setMapOnClickListener(this);
        smallMapFrag.setMapOnClickListener(this);

        setViewVisibility();

        // 标记已经初始化完成
        isPrepared = true;
        lazyLoad();
        return mRootView;
    }

    /**
     * 从存储中获取表盘相关缓存信息
     */
    private void initHolderCache() {
        // With no holder, only the shared "key_cache" entry is used. With a holder, the per-holder
        // entry replaces it, and if nothing is stored a fresh empty cache is used, so holderCache
        // is never null after this method.
        holderCache = ReservoirUtils.getInstance().get("key_cache", HolderCache.class);
        if (currentHolder != null) {
            holderCache = ReservoirUtils.getInstance().get("key_cache_" + currentHolder.getHolderId(), HolderCache.class);
        }
        if (holderCache == null) {
            holderCache = new HolderCache();
        }
    }

    /**
     * 退出后台或切换用户时保存当前页面基本信息
     */
    private void saveHolderCache() {
        // A no-op without a holder, because the storage key needs the holder id.
        if (currentHolder != null) {
            ReservoirUtils.getInstance().refresh("key_cache_" + currentHolder.getHolderId(), holderCache);
        }
    }

    /**
     * 初始化相关界面（图片、步数等）
     */
    private void initView() {
        //图片
        initPicLayout();
        //步数
        initStepsLayout();
        //实时监控
        initRmonLayout();
        //实时拍照
        initTakePicLayout();
    }

    /**
     * 初始化图片
     */
    private void initPicLayout() {
        // Cached pictures are used only when the list has exactly four entries; a null list or any
        // other length shows the four bundled placeholders.
        if (holderCache != null && holderCache.getRecommendPicList() != null
                && holderCache.getRecommendPicList().length == 4) {
            GlideUtil.showImage(getActivity(), holderCache.getRecommendPicList()[0], picure1, picure1.getDrawable());
            GlideUtil.showImage(getActivity(), holderCache.getRecommendPicList()[1], picure2, picure2.getDrawable());
            GlideUtil.showImage(getActivity(), holderCache.getRecommendPicList()[2], picure3, picure3.getDrawable());
            GlideUtil.showImage(getActivity(), holderCache.getRecommendPicList()[3], picure4, picure4.getDrawable());
        } else {
            picure1.setImageResource(R.drawable.pic_1);
            picure2.setImageResource(R.drawable.pic_2);
            picure3.setImageResource(R.drawable.pic_3);
            picure4.setImageResource(R.drawable.pic_4);
        }
        if (holderCache != null && holderCache.getFileUpdateNum() > 0) {
            // The count is capped for display: 150 shows "99+", 7 shows "7", and 0 or less hides
            // the badge.
            tvFileUpdateNum.setText(holderCache.getFileUpdateNum() > 99 ? "99+" : "" + holderCache.getFileUpdateNum());
            tvFileUpdateNum.setVisibility(View.VISIBLE);
        } else {
            tvFileUpdateNum.setVisibility(View.GONE);
        }
    }

    /**
     * 初始化步数界面
     */
    private void initStepsLayout() {

        // Steps are drawn only when the tag shows that this tile is the step tile. For example, a
        // cached 3250 shows 3250 followed by the step string; other tiles keep their own label.
        Object temp = ivRow1Cloumn2.getTag();
        if (temp != null && R.drawable.icon_fun_block_step_counts == (int) temp) {
            if (App.hasStepCount(currentHolder.getDevicetype())) {
                tvRow1Cloumn2.setText(holderCache.getTodayStepValue() + getString(R.string.step));
            }
        }

    }

    /**
     * 根据手表类型调整F1和F2的显示结构
     */
    private void setViewVisibility() {
        // No holder, a K7 device or an Android device shows the picture frame and the small map;
        // every other type shows only the large map. The first tile always opens the picture show.
        if (currentHolder == null || App.isBabyK7(currentHolder.getDevicetype()) || App.isAndroidDevice(currentHolder.getDevicetype())) {
            picFrame.setVisibility(View.VISIBLE);
            mapFrame.setVisibility(View.GONE);
            smallMapFrame.setVisibility(View.VISIBLE);
        } else {
            picFrame.setVisibility(View.GONE);
            mapFrame.setVisibility(View.VISIBLE);
            smallMapFrame.setVisibility(View.GONE);
        }

        ivRow1Cloumn1.setImageResource(R.drawable.icon_fun_block_picshow);
        tvRow1Cloumn1.setText(R.string.baby_pic_show);

        // With no holder, or a Hosan or K9 device, the fixed step, call and video tiles are used.
        // Only this branch tags tvRow2Cloumn1 and tvRow2Cloumn2, which lets initRmonLayout and
        // initTakePicLayout read the pending flags.
        if (null == currentHolder || App.isHosan(currentHolder.getDevicetype()) || App.isK9(currentHolder.getDevicetype())) {
            ivRow1Cloumn2.setImageResource(R.drawable.icon_fun_block_step_counts);
            ivRow1Cloumn2.setTag(R.drawable.icon_fun_block_step_counts);
            tvRow1Cloumn2.setText(R.string.step);
            ivRow2Cloumn1.setImageResource(R.drawable.message_call_icon);
            tvRow2Cloumn1.setText(R.string.main_call_baby);
            tvRow2Cloumn1.setTag(R.string.main_call_baby);
            ivRow2Cloumn2.setImageResource(R.drawable.icon_fun_block_video_call);
            tvRow2Cloumn2.setText(R.string.callFacetime);
            tvRow2Cloumn2.setTag(R.string.callFacetime);
        } else {
            // Tags from a holder shown earlier are cleared, so pending-command state is not drawn
            // on tiles that mean something else.
            tvRow2Cloumn1.setTag(null);
            tvRow2Cloumn2.setTag(null);
            if (App.hasStepCount(currentHolder.getDevicetype())) {
                ivRow1Cloumn2.setImageResource(R.drawable.icon_fun_block_step_counts);
                ivRow1Cloumn2.setTag(R.drawable.icon_fun_block_step_counts);
                tvRow1Cloumn2.setText(R.string.step);
            } else {
                ivRow1Cloumn2.setTag(null);
                if (App.isCandy(currentHolder.getDevicetype())) {
                    ivRow1Cloumn2.setImageResource(R.drawable.icon_fun_block_safe_area);
                    tvRow1Cloumn2.setText(R.string.security_setting);
                } else {
                    ivRow1Cloumn2.setImageResource(R.drawable.icon_fun_block_call);
                    tvRow1Cloumn2.setText(R.string.main_call_baby);
                }
            }
            if (App.isAndroidDevice(currentHolder.getDevicetype())) {
                ivRow2Cloumn1.setImageResource(R.drawable.icon_fun_block_call);
                tvRow2Cloumn1.setText(R.string.main_call_baby);
            } else if (App.hasContacts(currentHolder.getDevicetype())) {
                ivRow2Cloumn1.setImageResource(R.drawable.icon_fun_block_sos_contact);
                tvRow2Cloumn1.setText(R.string.sos_set);
            } else {
                ivRow2Cloumn1.setImageResource(R.drawable.icon_fun_block_family);
                tvRow2Cloumn1.setText(R.string.family_members);

            }
            if (App.isAndroidDevice(currentHolder.getDevicetype())) {
                ivRow2Cloumn2.setImageResource(R.drawable.icon_fun_block_video_call);
                tvRow2Cloumn2.setText(R.string.callPhone);
            } else if ("1".equals(currentHolder.getDevicetype())) {
                ivRow2Cloumn2.setImageResource(R.drawable.icon_fun_block_his_position);
                tvRow2Cloumn2.setText(R.string.set_frag_his_location);
            } else if (currentHolder.isAdmin()) {
                if (App.hasTrackingMode(currentHolder.getDevicetype())) {
                    ivRow2Cloumn2.setImageResource(R.drawable.icon_fun_block_frequency);
                    tvRow2Cloumn2.setText(R.string.set_frag_positioning_mode);
                } else if (App.hasConcernTime(currentHolder.getDevicetype())) {
                    ivRow2Cloumn2.setImageResource(R.drawable.icon_fun_block_specialtime);
                    tvRow2Cloumn2.setText(R.string.special_focus_time_range);
                } else if (App.hasClassMode(currentHolder.getDevicetype())) {
                    ivRow2Cloumn2.setImageResource(R.drawable.icon_fun_block_class_banned);
                    tvRow2Cloumn2.setText(R.string.disbale_when_in_class);
                } else {
                    ivRow2Cloumn2.setImageResource(R.drawable.icon_fun_block_his_position);
                    tvRow2Cloumn2.setText(R.string.set_frag_his_location);
                }
            } else {
                ivRow2Cloumn2.setImageResource(R.drawable.icon_fun_block_his_position);
                tvRow2Cloumn2.setText(R.string.set_frag_his_location);
            }
        }
        // Flips the flag. After onUpdate sets it true, the lazyLoad call here turns it false. From
        // onCreateView it goes from false to true, so the next lazyLoad with a holder rebuilds the
        // tiles once more and flips it back.
        adjustViewFlag = !adjustViewFlag;

    }


    /**
     * 初始化实时监控
     */
    private void initRmonLayout() {
        // A stored flag of 1 disables the tile and shows the bar; no flag, or 0, enables it and
        // hides the bar. The flag is read only when the tile is tagged main_call_baby; otherwise
        // the tile stays clickable.
        int visibleFlag = 0;
        if (currentHolder != null && tvRow2Cloumn1.getTag() != null && (int) tvRow2Cloumn1.getTag() == R.string.main_call_baby) {
            visibleFlag = ReservoirUtils.getInstance().get("rmon_cmd_sended_" + currentHolder.getHolderId(), int.class, 0);
        }
        row2Cloumn1Layout.setClickable(visibleFlag == 0);
        pbRow2Cloumn1.setVisibility(visibleFlag == 1 ? View.VISIBLE : View.GONE);
    }

    /**
     * 初始化实时拍照
     */
    private void initTakePicLayout() {
        // Same rule as initRmonLayout, but with the take-picture flag, and read only when the tile
        // is tagged callFacetime.
        int visibleFlag = 0;
        if (currentHolder != null && tvRow2Cloumn2.getTag() != null && (int) tvRow2Cloumn2.getTag() == R.string.callFacetime) {
            visibleFlag = ReservoirUtils.getInstance().get("take_pic_cmd_sended_" + currentHolder.getHolderId(), int.class, 0);
        }
        row2Cloumn2Layout.setClickable(visibleFlag == 0);
        pbRow2Cloumn2.setVisibility(visibleFlag == 1 ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void lazyLoad() {
        if (!isPrepared || !isVisible || currentHolder == null) {
            if (currentHolder == null) {
                holderCache = null;
                initPicLayout();
            }
            return;
        }
        if (adjustViewFlag) {
            setViewVisibility();
        }

        // Only types that show the picture frame poll for recommendations. Both loops then repeat
        // every 30 s from their first run, 300 ms and 600 ms from now, and the full redraw runs at
        // 200 ms.
        if (App.isBabyK7(currentHolder.getDevicetype()) || App.isAndroidDevice(currentHolder.getDevicetype())) {
            mHandler.postDelayed(refreshRecommend, 300);
        }
        mLocationHandler.postDelayed(refreshLocRunnable, 600);
        mHandler.sendEmptyMessageDelayed(MSG_INIT_VIEW, 200);
    }

    @Override
    protected void onInvisible() {
        super.onInvisible();
        mHandler.sendEmptyMessage(MSG_ONINVISIBLE);

        mHandler.removeCallbacks(refreshRecommend);
        mLocationHandler.removeCallbacks(refreshLocRunnable);
    }

    @Override
    protected void onVisible() {
        super.onVisible();
        // The map fragments get the visible hint 500 ms after the tab shows.
        mHandler.sendEmptyMessageDelayed(MSG_ONVISIBLE, 500);
    }

    @Override
    protected void hideHandle() {

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        saveHolderCache();

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // All pending messages and loop callbacks are removed. The handlers, loops and callback
        // are made once with the fragment, so they stay for the view built again.
        mHandler.removeCallbacksAndMessages(null);
        mLocationHandler.removeCallbacksAndMessages(null);
    }


    /**
     * Assigned in onCreate; it forwards every reply to onApiResult on this fragment.
     */
    private BaseApi.SampleCallback mCallback;

    @Override
    @OnClick({R.id.row1Cloumn1Layout, R.id.row1Cloumn2Layout,
            R.id.row2Cloumn1Layout, R.id.row2Cloumn2Layout
            , R.id.main_page_picture_1, R.id.main_page_picture_2
            , R.id.main_page_picture_3, R.id.main_page_picture_4
    })
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.main_page_picture_1:
            case R.id.main_page_picture_2:
            case R.id.main_page_picture_3:
            // Any picture opens the picture screen and resets the badge count. The last view time
            // is set to now, so refreshRecommend waits at least 5 s before asking again and sends
            // this time to the server.
            case R.id.main_page_picture_4: {
                if (currentHolder == null) {
                    App.showAddCapsule(getActivity());
                    return;
                }
                startActivity(new Intent(mContext, BabyPictureActivity.class));
                holderCache.setFileUpdateNum(0);
                holderCache.setLastViewTime(System.currentTimeMillis());
                break;
            }
            // The only tile that opens a screen even when no holder is selected.
            case R.id.row1Cloumn1Layout:
                startActivity(new Intent(mContext, PaiPaiShowActivity.class));
                break;
            case R.id.row1Cloumn2Layout:
                if (currentHolder == null) {
                    App.showAddCapsule(getActivity());
                    return;
                }
                // Same precedence as the labels in setViewVisibility: step count first, then
                // Candy, else a direct call to the holder's sim.
                if (App.hasStepCount(currentHolder.getDevicetype())) {
                    startActivity(new Intent(mContext, StepCountActivity.class)
                            .putExtra("current_holder", currentHolder)
                            .putExtra("current_user", currentUser));
                } else if (App.isCandy(currentHolder.getDevicetype())) {
                    startActivity(new Intent(mContext, SecurityZoneListActivity.class)
                            .putExtra("current_holder", currentHolder)
                            .putExtra("current_user", currentUser));
                } else {
                    String sim = currentHolder.getSim();
                    if (TextUtils.isEmpty(sim)) {
                        ToastUtil.show(App.appContext, getString(R.string.home_no_phone));
                        return;
                    }

                    Intent phoneIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + sim));

                    startActivity(phoneIntent);

                }
                break;

            case R.id.row2Cloumn1Layout:
                if (currentHolder == null) {
                    App.showAddCapsule(getActivity());
                    return;
                }
                // K7 sends an rmon command, Android opens the call dialog, and types with contacts
                // open family numbers; Gen2 and all other types open their own follow-member
                // screens.
                if (App.isBabyK7(currentHolder.getDevicetype())) {
                    currentUser = App.getUser(mContext);
                    if (currentUser != null) {
                        // Marks the monitor command as pending before the reply arrives. The bar
                        // stays visible until failure, success or the 10 s timeout; the tile stays
                        // unclickable until failure or the timeout.
                        row2Cloumn1Layout.setClickable(false);
                        pbRow2Cloumn1.setVisibility(View.VISIBLE);
                        SWHttpApi.sendCmdRmon(mCallback, currentHolder.getHolderId(), currentUser.getId(), currentUser.getMobile(), currentHolder);
                        ReservoirUtils.getInstance().refreshAsync("rmon_cmd_sended_" + currentHolder.getHolderId(), 1);
                        mHandler.postDelayed(new HiddenProcessBarRunnable("rmon_cmd_sended_" + currentHolder.getHolderId()), 10000);
                    }
                } else if (App.isAndroidDevice(currentHolder.getDevicetype())) {
                    callDialog.show();
                } else if (App.hasContacts(currentHolder.getDevicetype())) {
                    startActivity(new Intent(mContext, FamilyNumberActivity.class)
                            .putExtra("current_holder", currentHolder)
                            .putExtra("current_user", currentUser)
                    );
                } else if (App.isGen2(currentHolder.getDevicetype())) {
                    startActivity(new Intent(mContext, FollowMember4Gen2Activity.class)
                            .putExtra("current_holder", currentHolder)
                            .putExtra("current_user", currentUser));
                } else {
                    startActivity(new Intent(mContext, FollowMember4Gen1Activity.class)
                            .putExtra("current_holder", currentHolder)
                            .putExtra("current_user", currentUser));
                }
                break;
            case R.id.row2Cloumn2Layout:
                if (currentHolder == null) {
                    App.showAddCapsule(getActivity());
                    return;
                }
                // K7 sends a take-picture command with a 30-second timeout. The tile stays locked
                // until a failure reply or that timeout, because a successful reply leaves the
                // flag set.
                if (App.isBabyK7(currentHolder.getDevicetype())) {
                    row2Cloumn2Layout.setClickable(false);
                    pbRow2Cloumn2.setVisibility(View.VISIBLE);
                    SWHttpApi.sendCmdTakePic(mCallback, currentHolder.getHolderId(), currentUser.getId(), currentHolder);
                    ReservoirUtils.getInstance().refreshAsync("take_pic_cmd_sended_" + currentHolder.getHolderId(), 1);
                    mHandler.postDelayed(new HiddenProcessBarRunnable("take_pic_cmd_sended_" + currentHolder.getHolderId()), 30000);
                } else if (App.isAndroidDevice(currentHolder.getDevicetype())) {
                    // 视频通话
                    handleVideo();
                } else if ("1".equals(currentHolder.getDevicetype())) {
                    startActivity(new Intent(mContext, HistoryLocActivity.class)
                            .putExtra("current_holder", currentHolder));
                } else if (currentHolder.isAdmin()) {
                    if (App.hasTrackingMode(currentHolder.getDevicetype())) {
                        startActivity(new Intent(mContext, LocationModeActivity.class)
                                .putExtra("current_holder", currentHolder)
                                .putExtra("current_user", currentUser)
                        );
                    } else if (App.hasConcernTime(currentHolder.getDevicetype())) {
                        startActivity(new Intent(mContext, WatchSetTimeRangeActivity.class)
                                .putExtra("current_holder", currentHolder)
                                .putExtra("current_user", currentUser)
                                .putExtra("type", 1));
                    } else if (App.hasClassMode(currentHolder.getDevicetype())) {
                        startActivity(new Intent(mContext, WatchSetTimeRangeActivity.class)
                                .putExtra("current_holder", currentHolder)
                                .putExtra("current_user", currentUser)
                                .putExtra("type", 0));
                    } else {
                        startActivity(new Intent(mContext, HistoryLocActivity.class)
                                .putExtra("current_holder", currentHolder));
                    }
                } else {
                    startActivity(new Intent(mContext, HistoryLocActivity.class)
                            .putExtra("current_holder", currentHolder));
                }
                break;
        }
    }

    @Override
    public void onMapClick() {
        if (currentHolder == null) {
            App.showAddCapsule(getActivity());
            return;
        }
        Intent intent = new Intent(mContext, LocationActivity.class);
        intent.putExtra("current_user", currentUser);
        intent.putExtra("current_holder", currentHolder);
        startActivity(intent);
    }

    /**
     * Called by the location loop every 30 s. It asks the server only when the cached location is
     * at least 30 s old; for example, a location fetched at t is skipped at t+29 s and refetched
     * at t+59 s.
     */
    private void refreshLocation() {
        if (currentHolder == null) {
            return;
        }
        long currentTime = System.currentTimeMillis();
        if (currentTime - holderCache.getLastLocationTime() >= REFRESH_INTERVAL_MILLIS) {
            queryLocationFromServer(currentHolder.getDevicetype(), currentHolder.getHolderId());
        }
    }

    /**
     * Unlike refreshLocation, this ignores the cached location age. An empty type or an id of 0 or
     * below does nothing; otherwise the visible map's location animation stops and a query is
     * sent.
     */
    public void getLocation(String deviceType, long holderId) {
        if (StringUtil.isEmpty(deviceType) || holderId <= 0) {
            return;
        }
        if (mapFrame.getVisibility() == View.VISIBLE) {
            mapFrag.stopLocAnimation();
        } else if (smallMapFrame.getVisibility() == View.VISIBLE) {
            smallMapFrag.stopLocAnimation();
        }
        queryLocationFromServer(deviceType, holderId);
    }

    /**
     * Gen1 devices fetch today's position list; every other type fetches main data stamped with
     * the current time, which carries steps and the position together.
     */
    private void queryLocationFromServer(String deviceType, long holderId) {
        if (App.isGen1(deviceType)) {
            queryTodayPositionsByHolderFromServer(holderId);
        } else {
            SWHttpApi.getBaby2MainData(mCallback, currentUser.getId(), holderId
                    , StringUtil.getFormatDate("yyyy-MM-dd HH:mm:ss"));
        }
    }


    /**
     * 查询指定表当天的位置
     */
    private void queryTodayPositionsByHolderFromServer(long holderId) {
        // The window runs from local midnight today to midnight tomorrow; a call at 14:05 covers
        // the whole current day. The holder id is also passed as the tag, and the reply handler
        // reads it back.
        Calendar cal = GregorianCalendar.getInstance();

        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        String start = CommonUtils.time2Date(cal.getTimeInMillis(), "yyyy-MM-dd HH:mm:ss");
        cal.add(Calendar.DAY_OF_YEAR, 1);
        String end = CommonUtils.time2Date(cal.getTimeInMillis(), "yyyy-MM-dd HH:mm:ss");
        SWHttpApi.getHolderPositionList(mCallback, currentUser.getMobile(), holderId, start, end, holderId);
    }

    /**
     * Asks only when the last view was at least 5 s ago. A last view time of 0 always passes, and
     * 0 is then sent to the server.
     */
    private void refreshRecommend() {
        if (currentHolder == null) {
            return;
        }
        long currentTime = System.currentTimeMillis();
        if (currentTime - holderCache.getLastViewTime() >= 5000) {
            SWHttpApi.getRecommend(mCallback, currentUser.getId(), currentHolder.getHolderId(), holderCache.getLastViewTime());
        }
    }

    /**
     * API接口回调
     */
    public void onApiResult(boolean success, String msg, ApiEnum apiEnum, ReturnBean<?> result, Object tag) {
        if (success) {

            // Successful replies are handled here; only GET_HOLDER_POSITION reads the tag.
            switch (apiEnum) {
                case BABY2_GET_MAIN:
                    Log.e(TAG, "" + (result.getObject() == null));
                    if (result.getObject() != null) {
                        Baby2MainData data = (Baby2MainData) result.getObject();
                        // A reply for the current holder updates the live cache, stores the
                        // position, refreshes the visible map, redraws the pictures at once and
                        // the steps after 200 ms. A reply for any other holder is merged into that
                        // holder's stored cache instead.
                        if (currentHolder != null && currentHolder.getHolderId() == data.getHolderId()) {
                            holderCache.setTodayStepValue(data.getStepValue());
                            holderCache.setStepRank(data.getRank());
                            holderCache.setLastLocationTime(System.currentTimeMillis());
                            HolderPositionDto holderPosition = data.convertToHolderPosition();
                            DBAdapter.addHolderPosition(mContext, holderPosition);

                            if (mapFrame.getVisibility() == View.VISIBLE) {
                                LogUtils.e("其他设备刷新位置");
                                mapFrag.refreshPosition(holderPosition);
                            } else if (smallMapFrame.getVisibility() == View.VISIBLE) {
                                LogUtils.e("K7设备刷新位置");
                                smallMapFrag.refreshPosition(holderPosition);
                            }
                            mHandler.sendEmptyMessageDelayed(MSG_INIT_VIEW_PIC, 0);
                            mHandler.sendEmptyMessageDelayed(MSG_INIT_VIEW_STEP, 200);
                        } else {
                            HolderCache temp = ReservoirUtils.getInstance().get("key_cache_" + data.getHolderId(), HolderCache.class);
                            if (temp == null) {
                                temp = new HolderCache();
                            }
                            temp.setTodayStepValue(data.getStepValue());
                            temp.setStepRank(data.getRank());
                            temp.setLastLocationTime(System.currentTimeMillis());
                            ReservoirUtils.getInstance().refresh("key_cache_" + data.getHolderId(), temp);
                        }
                    }
                    break;
                case GET_RECOMMEND:
                    RecommendInfo recommendInfo = (RecommendInfo) result.getObject();
                    // On the first reply the last view time is set to now when it is still 0, so
                    // later polls count unseen files from that point rather than from 0.
                    if (currentHolder != null && recommendInfo != null && currentHolder.getHolderId() == recommendInfo.getHolderId()) {
                        if (holderCache.getLastViewTime() == 0) {
                            holderCache.setLastViewTime(System.currentTimeMillis());
                        }
                        holderCache.setFileUpdateNum(recommendInfo.getFileUpdateNum());
                        holderCache.setRecommendPicList(recommendInfo.getFileList());
                        mHandler.sendEmptyMessage(MSG_INIT_VIEW_PIC);
                    } else {
                        if (recommendInfo != null && recommendInfo.getHolderId() > 0) {
                            HolderCache temp = ReservoirUtils.getInstance().get("key_cache_" + recommendInfo.getHolderId(), HolderCache.class);
                            if (temp == null) {
                                temp = new HolderCache();
                            }
                            if (temp.getLastViewTime() == 0) {
                                temp.setLastViewTime(System.currentTimeMillis());
                            }
                            temp.setFileUpdateNum(recommendInfo.getFileUpdateNum());
                            temp.setRecommendPicList(recommendInfo.getFileList());
                            ReservoirUtils.getInstance().refresh("key_cache_" + recommendInfo.getHolderId(), temp);
                        }
                    }
                    break;
                case GET_HOLDER_POSITION:
                    // The tag is the holder id that queryTodayPositionsByHolderFromServer passed.
                    // The last list entry is taken as the newest position, every entry gets the
                    // holder id before being stored, and only the large map is refreshed.
                    long holderId = (long) tag;
                    List<HolderPositionDto> holderLocList = (List<HolderPositionDto>) result.getObject();

                    if (holderId > 0 && holderLocList != null && !holderLocList.isEmpty()) {

                        HolderPositionDto positionDto = holderLocList.get(holderLocList.size() - 1);

                        for (HolderPositionDto loc : holderLocList) {
                            loc.setHolderID(holderId);
                        }
                        DBAdapter.addPositions(mContext, holderLocList);
                        if (currentHolder != null && holderId == currentHolder.getHolderId()) {
                            holderCache.setLastLocationTime(System.currentTimeMillis());
                            if (mapFrag != null) {
                                if (mapFrame.getVisibility() == View.VISIBLE) {
                                    LogUtils.e("其他设备刷新位置");
                                    mapFrag.refreshPosition(positionDto);
                                }
                            }
                        } else {
                            HolderCache temp = ReservoirUtils.getInstance().get("key_cache_" + holderId, HolderCache.class);
                            if (temp == null) {
                                temp = new HolderCache();
                            }
                            temp.setLastLocationTime(System.currentTimeMillis());
                            ReservoirUtils.getInstance().refresh("key_cache_" + holderId, temp);
                        }
                    }
                    break;
                case CMD_RMON:
                    // A successful rmon reply hides the bar and shows a dialog with the user's
                    // number. The tile stays unclickable and the flag stays set until
                    // HiddenProcessBarRunnable runs.
                    pbRow2Cloumn1.setVisibility(View.GONE);
                    String phone = currentUser.getMobile();

                    final RemindDialog remindDialog = new RemindDialog(getActivity(), phone);
                    remindDialog.setCanceledOnTouchOutside(false);
                    remindDialog.show();

                    remindDialog.findViewById(R.id.rl).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            remindDialog.dismiss();
                        }
                    });

                    // The confirmation dialog closes by itself after 5000 ms, or earlier when its
                    // area is tapped. The timer's thread ends with it.
                    final Timer timer = new Timer();
                    TimerTask task = new TimerTask() {
                        @Override
                        public void run() {
                            remindDialog.dismiss();
                            timer.cancel();
                        }
                    };
                    timer.schedule(task, 5000);
                    break;
                default:
                    break;
            }
        } else {
            // A failed command clears its pending flag for the holder in the tag and redraws that
            // tile. Every failure then shows the server's message, or a generic network error when
            // there is none.
            if (success == false && (apiEnum == ApiEnum.CMD_RMON || apiEnum == ApiEnum.CMD_TAKE_PIC)) {
                if (apiEnum == ApiEnum.CMD_RMON) {
                    HolderBean bean = (HolderBean) tag;
                    if (bean != null) {
                        ReservoirUtils.getInstance().delete("rmon_cmd_sended_" + bean.getHolderId());
                        initRmonLayout();
                    }
                } else if (apiEnum == ApiEnum.CMD_TAKE_PIC) {
                    HolderBean bean = (HolderBean) tag;
                    if (bean != null) {
                        ReservoirUtils.getInstance().delete("take_pic_cmd_sended_" + bean.getHolderId());
                        initTakePicLayout();
                    }
                }
            }
            if (result != null && !StringUtil.isEmpty(result.getMessage())) {
                ToastUtil.show(mContext, result.getMessage());
            } else {
                ToastUtil.show(mContext, mContext.getString(R.string.unknown_network_error));
            }
        }
    }


    /**
     * Ends a pending command after its timeout. It deletes the flag when it is set, and redraws
     * the matching tile only if the view is prepared and visible; otherwise the next full redraw
     * reads the cleared flag.
     */
    private class HiddenProcessBarRunnable implements Runnable {

        private String key;

        public HiddenProcessBarRunnable(String key) {
            this.key = key;
        }

        @Override
        public void run() {
            if (ReservoirUtils.getInstance().get(key, int.class, 0) != 0) {
                ReservoirUtils.getInstance().delete(key);
            }
            if (isPrepared && isVisible) {
                // The key is matched by substring, so the same class serves both the rmon and the
                // take-picture keys.
                if (key.indexOf("rmon_cmd_sended") > -1) {
                    initRmonLayout();
                }
                if (key.indexOf("take_pic_cmd_sended") > -1) {
                    initTakePicLayout();
                }
            }
        }
    }

    private void handleVideo() {
        // When App.getLastCallTime returns -1, or more than 120000 ms (2 min) have passed, video
        // opens directly with TYPE 0. Within 2 min, for example 90 s after the last call, the
        // random code dialog and keyboard show instead.
        if (App.getLastCallTime(currentHolder.getHolderId()) == -1) {
            startActivity(new Intent(mContext, AgoraVideoActivity.class)
                    .putExtra("holderId", currentHolder.getHolderId())
                    .putExtra("TYPE", 0));

        } else if (System.currentTimeMillis() - App.getLastCallTime(currentHolder.getHolderId()) > 120000) {
            startActivity(new Intent(mContext, AgoraVideoActivity.class)
                    .putExtra("holderId", currentHolder.getHolderId())
                    .putExtra("TYPE", 0));
        } else {
            randomCodeDialog.show();
            randomCodeDialog.showKeyboard();
        }
    }

}
