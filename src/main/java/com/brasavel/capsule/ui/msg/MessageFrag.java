/*
 * Shows a holder's messages in a recycler list that can be refreshed and paged, mixing that
 * holder's push messages with system messages. The list is first filled from the local database. A
 * refresh then sends a push-message request and a system-message request, and ApiCallback saves
 * each result to the database and collects it in noSortMsglist. Once both request references are
 * cleared, the batch is merged into msgList on the main thread, and mHandler updates the adapter,
 * stops the spinner and switches between the list and the empty view. Every response is tagged
 * with a holder id, so replies for a holder that is no longer selected are stored but not shown.
 */
package com.brasavel.capsule.ui.msg;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.recyclerloadandrefresh.library.LoadRecyclerView;
import com.recyclerloadandrefresh.library.RefreshRecyclerView;
import com.brasavel.capsule.R;
import com.brasavel.capsule.base.App;
import com.brasavel.capsule.base.LazyFragment;
import com.brasavel.capsule.bean.HolderBean;
import com.brasavel.capsule.bean.PushMessageData;
import com.brasavel.capsule.bean.ReturnBean;
import com.brasavel.capsule.bean.SystemPushMessageData;
import com.brasavel.capsule.bean.User;
import com.brasavel.capsule.database.DBAdapter;
import com.brasavel.capsule.http.ApiEnum;
import com.brasavel.capsule.http.BaseApi;
import com.brasavel.capsule.http.SWHttpApi;
import com.brasavel.capsule.push.NotificationCenter;
import com.brasavel.capsule.ui.MainTabActivity;
import com.brasavel.utils.CommonUtils;
import com.brasavel.utils.PushPublicUtils;
import com.brasavel.utils.StringUtil;
import com.brasavel.utils.ToastUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

/**
 * Gets holder switches through onUpdate from the tab activity, and pull-to-refresh and load-more
 * events from the recycler view.
 */
public class MessageFrag extends LazyFragment implements
        MainTabActivity.UpdateAble, LoadRecyclerView.onLoadListener, RefreshRecyclerView.onRefreshListener {

    private static final String TAG = MessageFrag.class.getSimpleName();

    public static final String INTENT_UPDATE_MESSAGE = "android.brasavel.message.change";
    public static final String EXTRA_MESSAGE_DATA = "messagedata";
    /**
     * Passed as the days argument of the system-message request on every refresh.
     */
    public static final int SYSTEM_DAY = 7;

    private Context mContext;
    private User currentUser;
    private HolderBean currentHolder;
    @ViewInject(R.id.refresh_load_recyclerView)
    private LoadRecyclerView mRecyclerView;
    private MessageRecyclerAdapter mAdapter;
    private View mRootView;
    private ApiCallback mCallback;
    private ArrowLoadViewCreator mLoadCreator;
    private ArrowRefreshViewCreator mRefreshCreator;
    /**
     * Each reference stays non-null while its request is pending; the merge runs only when both
     * are null.
     */
    private HttpHandler mLoadingSysHandler;
    private HttpHandler mLoadingPushHandler;

    @ViewInject(R.id.no_message_image)
    private ImageView mNoMsgImage;
    @ViewInject(R.id.noDataLayout)
    private LinearLayout noDataLayout;
    @ViewInject(R.id.blank_tip)
    private TextView mMsgTip;
    @ViewInject(R.id.blank_refresh_progressbar)
    private ProgressBar mProgBar;

    public boolean isPrepared;
    /**
     * Paging cursors: mCurrentMesId is the highest message id seen and is sent on refresh,
     * lastMesId is the lowest and is sent on load-more; 0 means nothing has been received yet.
     */
    private long mCurrentMesId = 0;
    private long lastMesId = 0;
    /**
     * While true, the next merge replaces msgList instead of merging into it.
     */
    private boolean isFrisRefresh = true;
    private boolean mRefreshing = false;
    private boolean mLoading = false;
    /**
     * Recomputed on each callback; true when the response's tag differs from the selected holder's
     * id or no holder is selected.
     */
    private boolean mHodlerChange = false;

    /**
     * msg.obj is passed on to onStopRefresh or onStopLoad: true after a merge, or an error text
     * after a failed request. A null obj, or a hidden fragment, leaves the views untouched.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            if (!isVisible)
                return;
            if (null == msg.obj)
                return;
            mAdapter.notifyDataSetChanged();
            if (mRefreshing) {
                mRefreshing = false;
                mRecyclerView.onStopRefresh(msg.obj);
            }
            if (mLoading) {
                mLoading = false;
                mRecyclerView.onStopLoad(msg.obj);
            }
            setViewsVisibility();
        }
    };

    @Override
    protected void hideHandle() {
    }

    public boolean isPrepared() {
        return isPrepared;
    }

    /**
     * msgList backs the adapter; noSortMsglist gathers one round of server results before the
     * merge; mSysmsglist holds the system messages of the current round.
     */
    private List<PushMessageData> msgList = new ArrayList<PushMessageData>();
    private List<PushMessageData> noSortMsglist = new ArrayList<PushMessageData>();
    private List<PushMessageData> mSysmsglist = new ArrayList<PushMessageData>();

    @Override
    public void onUpdate(HolderBean bean) {
        // Resets only when the holder is cleared or replaced by a different id; going from no
        // holder to a holder skips the reset and keeps what is listed.
        if (null == bean || (null != bean && null != currentHolder && bean.getHolderId() != currentHolder.getHolderId())) {
            isFrisRefresh = true;
            msgList.clear();
            mSysmsglist.clear();
            mAdapter.notifyDataSetChanged();

            // Zeroed cursors make the next refresh start from scratch and let the first load-more
            // take its lower bound from the response.
            mCurrentMesId = 0;
            lastMesId = 0;
            // The stored messages read next are the new holder's.
            currentHolder = bean;
            getSystemMessage();
            mAdapter.notifyDataSetChanged();
        }
        currentHolder = bean;
        mAdapter.setHolder(bean);
        // Drops the references to requests sent for the previous holder, so the completion check
        // waits only for requests sent from now on.
        if ((mLoadingSysHandler != null) || (mLoadingPushHandler != null)) {
            mLoadingSysHandler = null;
            mLoadingPushHandler = null;
        }
        // Shows the new holder's data at once when the fragment is visible.
        lazyLoad();
    }

    @Override
    public int getTitleRes() {
        // With a holder selected the title resource is -1; only without one is the plain message
        // title used.
        return currentHolder != null ? -1 : R.string.Message;
    }

    public static MessageFrag newInstance(HolderBean selectHolder) {
        MessageFrag fragment = new MessageFrag();
        Bundle args = new Bundle();
        // Read back in onCreate under the same key.
        args.putSerializable("current_holder", selectHolder);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getActivity();
        currentUser = App.getUser(mContext);
        mCallback = new ApiCallback();
        currentHolder = (HolderBean) getArguments()
                .getSerializable("current_holder");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.frag_message, container, false);
        // Fills the @ViewInject fields from the inflated layout; initView needs them.
        ViewUtils.inject(this, mRootView);

        initView();
        // lazyLoad returns early until this flag is set, so calls made before the view exists do
        // nothing.
        isPrepared = true;
        lazyLoad();
        return mRootView;
    }

    private void initView() {
        mAdapter = new MessageRecyclerAdapter(mContext,
                R.layout.listitem_message, msgList, mHandler);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext(),
                LinearLayoutManager.VERTICAL, false));
        mRecyclerView.setAdapter(mAdapter);
        mAdapter.setHolder(currentHolder);
        mLoadCreator = new ArrowLoadViewCreator();
        mRefreshCreator = new ArrowRefreshViewCreator();
        mRecyclerView.addLoadViewCreator(mLoadCreator);
        mRecyclerView.addRefreshViewCreator(mRefreshCreator);
        mRecyclerView.setLoadListener(this);
        mRecyclerView.setRefreshListener(this);
        getSystemMessage();// 获取系统消息
        mAdapter.notifyDataSetChanged();
    }

    @Override
    protected void lazyLoad() {
        // A refresh or load still running is ended and its queued handler messages are removed, so
        // a late message cannot stop an indicator started later.
        if (mRefreshing) {
            mRecyclerView.onStopRefresh(true);
            mHandler.removeMessages(0);
            mRefreshing = false;
        }
        if (mLoading) {
            mRecyclerView.onStopLoad(true);
            mHandler.removeMessages(0);
            mLoading = false;
        }
        if (!isPrepared || !isVisible) {
            return;
        }
        ((MainTabActivity) getActivity()).updateToolbar();
        // Without a user or a holder nothing is requested, and only the empty or list view is
        // chosen.
        if (currentUser != null && currentHolder != null) {
            onRefresh();
        } else {
            setViewsVisibility();
        }
        // Opening the tab clears the push notification and marks the holder's messages as read.
        cancelNotification();
        resetUnreadFlag();
    }

    @Override
    public void onDestroyView() {
        ((ViewGroup) mRootView.getParent()).removeView(mRootView);
        mAdapter.stopPlay();
        mAdapter.resetCurrentPlayFlag();
        mAdapter.release();
        // Removes pending messages and merge runnables so none of them touches the views after
        // they are gone.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroyView();
    }

    private void cancelNotification() {
        NotificationManager mNotificationManager = (NotificationManager) mContext
                .getApplicationContext().getSystemService(
                        Context.NOTIFICATION_SERVICE);
        // PushPublicUtils.notifyId is the id the push notification was posted under.
        mNotificationManager.cancel(PushPublicUtils.notifyId);
    }

    private void resetUnreadFlag() {
        if (currentHolder != null) {
            if (NotificationCenter.isTabNew(mContext,
                    NotificationCenter.TYPE_MSG, currentHolder.getHolderId())) {
                NotificationCenter.setTabNew(mContext,
                        NotificationCenter.TYPE_MSG, false,
                        currentHolder.getHolderId());
            }
            // Marks stored push data as read only when the holder has any.
            if (DBAdapter.countAllPushData(mContext,
                    currentHolder.getHolderId()) > 0) {
                DBAdapter.updatePushDataToRead(mContext,
                        currentHolder.getHolderId());
            }
        }
    }

    private void requestPushDataFromServer(String userMobile, long holderId,
            long begin, boolean refresh) {
        // Asks for at most 20 messages, starting from the begin id; the refresh flag tells the
        // server which side of that id to return.
        mLoadingPushHandler = SWHttpApi.getPushMessageList(mCallback, holderId,
                refresh, begin, 20, userMobile);
    }

    private void requestSystemMsgList(long userId, long holderId, int days) {
        mLoadingSysHandler = SWHttpApi.getSystemMsgList(mCallback, userId,
                holderId, days);
    }

    @Override
    public void onLoad() {
        // Refresh and load-more exclude each other; the second request is refused with a toast.
        if (mRefreshing) {
            Toast.makeText(getContext(), "正在刷新,稍后", Toast.LENGTH_SHORT).show();
        } else {
            requestPushDataFromServer(currentUser.getMobile(),
                    currentHolder.getHolderId(), lastMesId, false);
            mLoading = true;
        }
    }

    @Override
    public void onRefresh() {
        if (mLoading) {
            Toast.makeText(getContext(), "正在加载,稍后", Toast.LENGTH_SHORT).show();
        } else {
            requestPushDataFromServer(currentUser.getMobile(),
                    currentHolder.getHolderId(), mCurrentMesId, true);
            // A refresh always sends both requests, so the merge waits for both replies. A
            // load-more sends only the push request, so one reply is enough there.
            requestSystemMsgList(currentUser.getId(), currentHolder.getHolderId(), SYSTEM_DAY);
            mRefreshing = true;
        }
    }

    /**
     * 从数据库里获取推送消息和系统消息，去重排序后加入消息列表
     */
    private void getSystemMessage() {
        if (null == currentHolder) {
            return;
        }
        List<PushMessageData> tmplist = new ArrayList<PushMessageData>();
        // At most 20 stored push messages for this holder, plus at most 20 stored system messages
        // that are not filtered by holder.
        List<PushMessageData> pushlist = DBAdapter.getPushMessageDatas_limit(
                getActivity(), currentHolder.getHolderId(), 20);
        if (pushlist.size() > 0) {
            tmplist.addAll(pushlist);
        }
        List<SystemPushMessageData> list = DBAdapter.getList_limit(getActivity(), 20);
        for (int i = 0; i < list.size(); i++) {
            SystemPushMessageData systemPushMessageData = list.get(i);
            // System messages with empty content are skipped; the others are turned into
            // PushMessageData with a formatted date, URL, text and type.
            if (StringUtil.isEmpty((systemPushMessageData.getContent())))
                continue;
            PushMessageData pushMessageData = new PushMessageData();
            pushMessageData.setDate(CommonUtils.time2Date(
                    systemPushMessageData.getMessageTime(),
                    "yyyy-MM-dd HH:mm:ss"));
            pushMessageData
                    .setFullTapUrl(systemPushMessageData.getMessageUrl());
            pushMessageData.setMsg(systemPushMessageData.getContent());
            pushMessageData.setType(systemPushMessageData.getCmd());
            tmplist.add(pushMessageData);
        }
        // Removes duplicates through PushMessageData's equals and hashCode, then sorts by its
        // natural ordering.
        HashSet h = new HashSet(tmplist);
        tmplist.clear();
        tmplist.addAll(h);

        if ((tmplist != null) && (!tmplist.isEmpty())) {
            Collections.sort(tmplist);
        }

        if (tmplist.size() >= 20) {
            msgList.addAll(tmplist.subList(0, 19));
        } else {
            msgList.addAll(tmplist);
        }

    }

    class ApiCallback extends BaseApi.SampleCallback {
        @SuppressWarnings("unchecked")
        @Override
        public void onApiResult(boolean success, String msg, ApiEnum apiEnum,
                ReturnBean<?> result, Object tag) {
            // The tag carries the holder id the request was sent for. A mismatch marks the
            // response as stale: it is still saved, but the on-screen state is not changed.
            if (currentHolder == null || (long) tag != (currentHolder.getHolderId())) {
                mHodlerChange = true;
            } else {
                mHodlerChange = false;
            }
            if (success) {
                long holderId = (long) tag;
                switch (apiEnum) {
                    case GET_PUSH_MESSAGE_NEW:
                        List<PushMessageData> datas = (List<PushMessageData>) result
                                .getObject();
                        LogUtils.e("datas:" + datas.size() + ",tag:" + tag
                                + ",holder:" + holderId);
                        // Saved under the tag's holder id, so a stale reply still ends up in the
                        // database for the right holder.
                        DBAdapter.savePushDataList(mContext, datas, holderId);
                        if (!mHodlerChange && (null != currentHolder)) {
                            if ((datas != null) && (!datas.isEmpty())) {
                                noSortMsglist.addAll(datas);// 从服务器获取的消息先放入第一个list中，再排序
                                // Example: with mCurrentMesId 100 and a batch whose first id is
                                // 150 and last id is 131, mCurrentMesId becomes 150. If lastMesId
                                // is 0 or above 131, it becomes 131, and the next load-more starts
                                // from 131.
                                if (datas.get(0).getMessageId() > mCurrentMesId) {
                                    mCurrentMesId = datas.get(0).getMessageId();
                                }
                                if (datas.get(datas.size() - 1).getMessageId() < lastMesId
                                        || 0 == lastMesId) {
                                    lastMesId = datas.get(datas.size() - 1).getMessageId();
                                }
                            }
                        }
                        break;

                    case GET_ALERT_MSG:
                        List<PushMessageData> dataList = (List<PushMessageData>) result
                                .getObject();
                        LogUtils.e("datas:" + dataList.size() + ",tag:" + tag
                                + ",holder:" + holderId);
                        DBAdapter.savePushDataList(mContext, dataList, holderId);
                        if (!mHodlerChange && (null != currentHolder)) {
                            if ((dataList != null) && (!dataList.isEmpty())) {
                                // The system messages are added to the same batch, so both kinds
                                // are merged and sorted together.
                                mSysmsglist.addAll(dataList);// 获取的系统消息放在第二个list中，后面再合并list
                            }
                        }

                        if (mSysmsglist.size() > 0) {
                            noSortMsglist.addAll(mSysmsglist);// 从服务器获取的系统消息也放入第一个List中
                        }
                        break;
                }
            } else {
                if (!mHodlerChange) {
                    if (result != null) {
                        // This result code ends the session: the user is sent back to login.
                        if ("40102".equals(result.getCode())) {
                            ToastUtil.show(getActivity(), getResources().getString(R.string.invalid_token));
                            App.exitToLogin(getActivity());
                        } else {
                            ToastUtil.show(mContext, result.getMessage());
                            // Passing the error text to the handler stops the spinner even though
                            // no merge follows.
                            sendMessageToHandler(result.getMessage());
                        }
                    } else {
                        ToastUtil.show(mContext, R.string.timeout);
                        // A null result is shown as a timeout.
                        sendMessageToHandler(getResources().getString(R.string.timeout));
                    }
                }
            }
            // A stale response leaves the references of the current holder's requests alone.
            if ((mContext != null) && currentHolder != null && !mHodlerChange) {
                if (apiEnum == ApiEnum.GET_ALERT_MSG) {
                    mLoadingSysHandler = null;
                } else {
                    mLoadingPushHandler = null;
                }
                // Reached after failures too, so a failed round still merges whatever the other
                // request brought and clears the spinner.
                if (!mHodlerChange && (mLoadingSysHandler == null)
                        && (mLoadingPushHandler == null)) {
                    resetUnreadFlag();
                    // The merge runs on the main thread, which also reads the adapter's list.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The first refresh after a holder switch replaces the list with the
                            // sorted batch. Later rounds put the batch in place of the copies
                            // already listed (the system messages come again on every refresh) and
                            // re-sort the whole list, so the adapter always sees one sorted list.
                            if (isFrisRefresh) {
                                if (null != noSortMsglist
                                        && !noSortMsglist.isEmpty()) {
                                    Collections.sort(noSortMsglist);
                                }
                                msgList.clear();
                                msgList.addAll(noSortMsglist);
                                isFrisRefresh = false;
                            } else {
                                msgList.removeAll(noSortMsglist);
                                msgList.addAll(noSortMsglist);
                                if ((msgList != null) && (!msgList.isEmpty())) {
                                    Collections.sort(msgList);
                                }
                            }
                            noSortMsglist.clear();
                            mSysmsglist.clear();
                            sendMessageToHandler(true);
                        }
                    });
                }
            }
        }
    }

    /**
     * The progress bar is hidden in both cases; an empty list shows the no-message image and tip
     * in place of the recycler.
     */
    private void setViewsVisibility() {
        if ((null == msgList) || msgList.isEmpty()) {
            noDataLayout.setVisibility(View.VISIBLE);
            mProgBar.setVisibility(View.INVISIBLE);
            mNoMsgImage.setVisibility(View.VISIBLE);
            mMsgTip.setText(R.string.message_nodata);
            mRecyclerView.setVisibility(View.INVISIBLE);
        } else {
            noDataLayout.setVisibility(View.INVISIBLE);
            mProgBar.setVisibility(View.INVISIBLE);
            mNoMsgImage.setVisibility(View.INVISIBLE);
            mRecyclerView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * obj must not be null, because the handler ignores messages without an object.
     */
    private void sendMessageToHandler(Object obj) {
        android.os.Message msg = android.os.Message.obtain();
        msg.obj = obj;
        mHandler.sendMessage(msg);
    }
}
