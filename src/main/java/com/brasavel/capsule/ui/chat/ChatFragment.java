/*
 * Shows the chat between the current user and the selected holder, and lets the user send voice
 * clips, stickers and emoji to it. History is read from a per-user, per-holder local database,
 * newest first and limited to LOAD_SIZE rows, then reversed into mDataList, which the ChatAdapter
 * shares and displays in a pull-to-refresh list. Holding the record button drives an AmrRecorder:
 * a one-second Runnable tick counts the clip length, and the clip is handed to AmrManager either
 * on release or when the per-device limit is reached. A paged emoji/sticker panel, the soft
 * keyboard and the host activity's tab bar are kept in step through focus, touch and global-layout
 * callbacks. Setup must run in order: onCreate reads the arguments, onCreateView injects the views
 * and builds the UI before setting isPrepared, and only then can lazyLoad or onUpdate load
 * messages.
 */
package com.brasavel.capsule.ui.chat;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.recyclerloadandrefresh.library.MultiTypeSupport;
import com.recyclerloadandrefresh.library.RefreshRecyclerView;
import com.brasavel.capsule.R;
import com.brasavel.capsule.base.App;
import com.brasavel.capsule.base.LazyFragment;
import com.brasavel.capsule.bean.ChatMsgBean;
import com.brasavel.capsule.bean.HolderBean;
import com.brasavel.capsule.bean.User;
import com.brasavel.capsule.push.NotificationCenter;
import com.brasavel.capsule.ui.MainTabActivity;
import com.brasavel.capsule.ui.msg.ArrowRefreshViewCreator;
import com.brasavel.utils.CommonUtils;
import com.brasavel.utils.EmojiFilter;
import com.brasavel.utils.ScreenUtils;
import com.brasavel.utils.StringUtil;
import com.brasavel.utils.ToastUtil;
import com.brasavel.utils.Utility;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The fragment is itself the listener for most of its collaborators. It is the recorder callback,
 * the record button's touch handler, the one-second tick posted on mRecordRootView, AmrManager's
 * send listener, the item listener of the panel adapters, the list's refresh listener and the
 * content root's layout observer. Any of these paths can therefore reach the same recording and
 * list fields.
 */
public class ChatFragment extends LazyFragment implements
        MainTabActivity.UpdateAble,
        AmrRecorder.RecordListener,
        View.OnTouchListener,
        View.OnClickListener,
        Runnable,
        AmrManager.SendMessageListener,
        EmojiGridAdapter.EmojiAdapterOnItemClickListener,
        StickerGridAdapter.StickerAdapterOnItemClickListener,
        RefreshRecyclerView.onRefreshListener,
        ViewTreeObserver.OnGlobalLayoutListener {

    private static final String TAG = ChatFragment.class.getSimpleName();
    /**
     * Set only at the end of onCreateView. lazyLoad and onUpdate skip all view and list work until
     * it is true.
     */
    public boolean isPrepared;
    /**
     * Passed to the database query as the row limit. It returns to 10 when the holder changes,
     * grows by PER_SIZE on each pull-to-refresh, and grows by one on each successful send or
     * received message. Example: 10, then one refresh gives 20, then one incoming message gives
     * 21.
     */
    public int LOAD_SIZE = 10;    //加载聊天数量
    /**
     * Step added to LOAD_SIZE by each pull-to-refresh.
     */
    public int PER_SIZE = 10;
    @ViewInject(R.id.etContent)
    private EditText etContent;
    @ViewInject(R.id.ivCall)
    private ImageView ivCall;
    @ViewInject(R.id.ivText)
    private ImageView ivText;
    @ViewInject(R.id.ivVoice)
    private ImageView ivVoice;
    private ChatAdapter mAdapter;
    @ViewInject(R.id.AudioRecord_Cancel)
    private View mCancelImg;
    /**
     * Path of the last stopped recording, captured by updateVoiceViews. It is null whenever no
     * clip is waiting to be sent or deleted.
     */
    private String mCurrentFilePath;
    @ViewInject(R.id.AudioRecord_AudioLevel)
    private ImageView mLevelImg;
    @ViewInject(R.id.AudioRecord_Text)
    private TextView mRecordTv;
    private AmrRecorder mRecorder;
    @ViewInject(R.id.AudioRecord_Text_Bg)
    private View mTextBg;
    /**
     * Chooses the row layout for each message from its direction and type; it is built in onCreate
     * and handed to every ChatAdapter.
     */
    private MultiTypeSupport<ChatMsgBean> mSupport;
    /**
     * Null when no holder is selected; most loading, recording and call paths check it first.
     */
    private HolderBean currentHolder;
    /**
     * Read from the arguments in onCreate; that method dereferences it, so it must be present.
     */
    private User currentUser;
    private String currentUserId;
    @ViewInject(R.id.ivRecord)
    private ImageView ivRecord;
    /**
     * -1 means no recording is in progress. A press sets it to 0 and each run() tick adds one, so
     * it holds whole elapsed seconds.
     */
    private int mVoiceLength = -1;
    /**
     * Handed to every ChatAdapter it creates, and refilled in place by setChatList, so the adapter
     * always sees the current rows.
     */
    private List<ChatMsgBean> mDataList = new ArrayList<ChatMsgBean>();
    /**
     * False when there is no holder or the holder's device type is "6" or "23". It hides the emoji
     * button and picks the record button background.
     */
    private boolean emojiFlag = true;
    /**
     * True when App.isAndroidDevice accepts the holder's device type. It selects the toolbar
     * layout, the panel dot count and the longer voice limit.
     */
    private boolean androidDeviceFlag = false;
    /**
     * Tracks the press-and-hold gesture. IDLE makes later MOVE and UP events on the record button
     * return early.
     */
    private State mState;
    /**
     * Attached to the message list so that a tap there closes the keyboard and the emoji panel.
     */
    private MyTouchListener mTouchListener = new MyTouchListener();
    @ViewInject(R.id.refresh_view)
    private RefreshRecyclerView mRefreshRecyclerView;
    private ArrowRefreshViewCreator mRefreshCreator;
    /**
     * Created in onCreate on the main thread. It runs the refresh work and is the thread target of
     * every ResultReceiver built here.
     */
    private Handler mHandler;
    /**
     * True from onRefresh until its posted work finishes. onUpdate and lazyLoad use it to end a
     * refresh that is still running.
     */
    private boolean mRefreshing = false;
    /**
     * Clip limit in seconds: 60 for Android-device holders, otherwise 15. run() stops and sends
     * the clip when the tick count reaches it.
     */
    private int mMaxVoiceTime = 15;

    /**
     * Voice playback is stopped whenever the fragment becomes hidden.
     */
    @Override
    protected void onInvisible() {
        LogUtils.e(TAG + "->onInvisible");
        stopPlayer();
        super.onInvisible();
    }

    /**
     * Recording overlay. It also serves as the poster of the run() tick, so removeCallbacks on
     * this view cancels the pending second.
     */
    @ViewInject(R.id.frag_chat_layout_record)
    private View mRecordRootView;
    @ViewInject(R.id.ivEmoji)
    private ImageView ivEmoji;
    /**
     * The activity's content root; its layout changes are watched in onGlobalLayout and the
     * listener is removed in onDestroyView.
     */
    private ViewGroup contentView;
    private InputMethodManager mInputMethodManager;
    /**
     * Set just before etContent loses focus on purpose (emoji button or hideHandle). The focus
     * listener then clears it instead of pulling focus back.
     */
    private boolean pressEmoji = false;
    /**
     * Visible-frame height at the first layout pass; 0 until then. It is the baseline for
     * detecting the keyboard.
     */
    private int screenHeight;
    /**
     * Visible height seen at the last change. A drop below it is read as the keyboard opening.
     */
    private int preHeight;

    /**
     * Infers keyboard visibility from the visible frame height of the content's first child.
     * Example: the baseline is 1800. The keyboard opens and the frame becomes 1000, which is less
     * than 1800, so the tab bar and emoji panel hide and preHeight becomes 1000. When it closes,
     * 1800 is more than 1000, so the tab bar returns and preHeight becomes min(1800, 1800).
     */
    @Override
    public void onGlobalLayout() {
        View userRootView = contentView.getChildAt(0);
        Rect frame = new Rect();
        userRootView.getWindowVisibleDisplayFrame(frame);
        // The first pass only records the baseline and changes no views.
        if (screenHeight == 0) {
            screenHeight = (frame.bottom - frame.top);
            preHeight = screenHeight;
        } else {
            int displayHeight = (frame.bottom - frame.top);
            if (displayHeight < preHeight) {
                preHeight = displayHeight;
                ((MainTabActivity) getActivity()).setTabVisibility(View.GONE);
                if (isEmojiFrameVisible()) {
                    hideEmojiFrame();
                }
            } else if (displayHeight > preHeight) {
                ((MainTabActivity) getActivity()).setTabVisibility(View.VISIBLE);
                // Capping at the baseline keeps the threshold from rising above the first-measured
                // height when the frame later grows past it.
                preHeight = Math.min(displayHeight, screenHeight);
            }
        }
    }


    /**
     * On a finger-up over the message list it closes the keyboard and then the emoji panel. It
     * returns false so the list still gets the event for scrolling and pull-to-refresh.
     */
    class MyTouchListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_UP:
                    // A true result means a hide request went out, so the panel is hidden once the
                    // input method answers. When nothing was sent, the panel is hidden at once.
                    if (!toggleSoftInput(false, new ResultReceiver(mHandler) {
                        @Override
                        protected void onReceiveResult(int resultCode, Bundle resultData) {
                            hideEmojiFrame();
                        }
                    })) {
                        hideEmojiFrame();
                    }
                    break;
            }

            return false;
        }
    }

    /**
     * IDLE means no gesture is active. RECORD means the finger is on the button and CANCEL means
     * it has moved outside. LIMIT_ERROR is set when the recorder reports an error, and it also
     * cancels the tick.
     */
    enum State {
        IDLE, RECORD, CANCEL, LIMIT_ERROR
    }

    public boolean isPrepared() {
        return isPrepared;
    }

    private View mRootView;

    /**
     * Called by the host when another holder is chosen. It ends any refresh, releases the old
     * adapter and resets the window to ten rows, then recomputes the device flags and voice limit.
     * Once the views exist, it rebuilds the panel and toolbar, clears the holder's new-chat mark
     * and reloads the list.
     */
    @Override
    public void onUpdate(HolderBean holder) {
        if (mRefreshing) {
            mRefreshRecyclerView.onStopRefresh(true);
            // Drops pending work on mHandler with message code 0, the code a plain post carries.
            mHandler.removeMessages(0);
            mRefreshing = false;
        }
        if (mAdapter != null) {
            mAdapter.release();
        }
        currentHolder = holder;
        LOAD_SIZE = 10;
        // Same device-type test as onCreate, repeated because the holder has just changed.
        emojiFlag = currentHolder != null && !"6".equals(currentHolder.getDevicetype())
                && !"23".equals(currentHolder.getDevicetype());
        androidDeviceFlag = currentHolder != null && App.isAndroidDevice(currentHolder.getDevicetype());
        if (androidDeviceFlag) {
            mMaxVoiceTime = 60;
        } else {
            mMaxVoiceTime = 15;
        }
        if (isPrepared) {
            initViewPager();
            initToolBar();
            if (currentUser != null && currentHolder != null) {
                if (NotificationCenter.isTabNew(getActivity(), NotificationCenter.TYPE_CHAT, currentHolder.getHolderId())) {
                    NotificationCenter.setTabNew(getActivity(), NotificationCenter.TYPE_CHAT, false, currentHolder.getHolderId());
                }
                // A new adapter is built only when one already existed. A fragment whose views
                // were created without a user and holder never got a layout manager or adapter
                // from initListView, so it gets none here either.
                if (mAdapter != null) {
                    mAdapter = null;
                    mAdapter = new ChatAdapter(this.getActivity(), mSupport, String.valueOf(currentUser.getId()),
                            String.valueOf(currentHolder.getHolderId()), currentUser.getMobile(), mDataList,
                            currentHolder);
                    mRefreshRecyclerView.setAdapter(mAdapter);
                    mAdapter.registerListener();
                    // Rows are reloaded into the shared list before the adapter is told, and the
                    // scroll then moves to the end.
                    setChatList(getCursor(LOAD_SIZE));
                    mAdapter.notifyDataSetChanged();
                    postSetListViewLastSelection(100);
                }
            }
        }
    }

    @Override
    public int getTitleRes() {
        // Returns -1 once a holder is selected, and the voice_chat string resource when there is
        // none.
        return currentHolder != null ? -1 : R.string.voice_chat;
    }

    /**
     * Both values travel as Serializable arguments and are read back in onCreate; the user must
     * not be null there.
     */
    public static ChatFragment newInstance(HolderBean selectHolder, User user) {
        ChatFragment fragment = new ChatFragment();
        Bundle args = new Bundle();
        args.putSerializable("current_holder", selectHolder);
        args.putSerializable("current_user", user);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Reads the arguments and derives the device flags. It also builds the layout chooser that
     * every ChatAdapter uses, which is why it must run before any adapter is created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mHandler = new Handler();
        Bundle bundle = getArguments();
        currentHolder = (HolderBean) bundle.getSerializable("current_holder");
        currentUser = (User) bundle.getSerializable("current_user");
        currentUserId = String.valueOf(currentUser.getId());
        emojiFlag = currentHolder != null && !"6".equals(currentHolder.getDevicetype())
                && !"23".equals(currentHolder.getDevicetype());
        androidDeviceFlag = currentHolder != null && App.isAndroidDevice(currentHolder.getDevicetype());
        mInputMethodManager = (InputMethodManager) getActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        // For direction 0: types 5 or 2 use left_exper, 6 uses left_photo, 1 or 3 use left_voice,
        // and any other type uses left_normal. For direction 1: types 5 or 2 use right_exper.
        // Everything else, including other directions, uses right_normal. Example: direction 1,
        // type 1 gives right_normal.
        mSupport = new MultiTypeSupport<ChatMsgBean>() {
            @Override
            public int getLayoutId(ChatMsgBean item, int position) {
                int layoutId = R.layout.listitem_chat_right_normal;
                if (item.getDirection() == 0) {
                    if (item.getMsgType() == 5 || item.getMsgType() == 2) {
                        layoutId = R.layout.listitem_chat_left_exper;
                    } else if (item.getMsgType() == 6) {
                        layoutId = R.layout.listitem_chat_left_photo;
                    } else if (item.getMsgType() == 1 || item.getMsgType() == 3) {
                        layoutId = R.layout.listitem_chat_left_voice;
                    } else {
                        layoutId = R.layout.listitem_chat_left_normal;
                    }
                } else if (item.getDirection() == 1) {
                    if (item.getMsgType() == 5 || item.getMsgType() == 2) {
                        layoutId = R.layout.listitem_chat_right_exper;
                    }
                }
                return layoutId;
            }
        };

    }

    /**
     * Views must be injected before any of them is touched. Pager, toolbar and list are built
     * next, isPrepared is set only after that, and then lazyLoad may load rows. The layout
     * listener added last is removed in onDestroyView.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.frag_chat, container, false);
        ViewUtils.inject(this, mRootView);
        ivRecord.setOnTouchListener(this);
        // Each focus change shows or hides the keyboard according to the current text. When focus
        // is lost for any reason other than the emoji button, focus is requested straight back, so
        // the input keeps it.
        etContent.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                judgeShowOrHiddenSoftInput(etContent.getText().toString());
                if (pressEmoji) {
                    pressEmoji = false;
                } else {
                    if (!hasFocus) {
                        etContent.setFocusable(true);
                        etContent.setFocusableInTouchMode(true);
                        etContent.requestFocus();
                        etContent.findFocus();
                    }
                }
            }
        });
        initViewPager();
        initToolBar();
        initListView(mRootView);
        ((MainTabActivity) getActivity()).updateToolbar();
        isPrepared = true;
        lazyLoad();
        contentView = (ViewGroup) getActivity().findViewById(android.R.id.content);
        contentView.getViewTreeObserver().addOnGlobalLayoutListener(this);
        return mRootView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Like onUpdate, but it always replaces the adapter. It runs only once the views exist and the
     * fragment is visible, then reloads the current window of rows and clears the holder's
     * new-chat mark.
     */
    @Override
    protected void lazyLoad() {
        if (mRefreshing) {
            mRefreshRecyclerView.onStopRefresh(true);
            mHandler.removeMessages(0);
            mRefreshing = false;
        }
        if (!isPrepared || !isVisible) {
            return;
        }
        if (currentUser != null && currentHolder != null) {
            if (App.isAndroidDevice(currentHolder.getDevicetype())) {
                mMaxVoiceTime = 60;
            } else {
                mMaxVoiceTime = 15;
            }
            mAdapter = null;
            mAdapter = new ChatAdapter(this.getActivity(), mSupport, String.valueOf(currentUser.getId()),
                    String.valueOf(currentHolder.getHolderId()), currentUser.getMobile(), mDataList, currentHolder);
            mRefreshRecyclerView.setAdapter(mAdapter);
            mAdapter.registerListener();
            setChatList(getCursor(LOAD_SIZE));
            mAdapter.notifyDataSetChanged();
            if (NotificationCenter.isTabNew(getActivity(), NotificationCenter.TYPE_CHAT, currentHolder.getHolderId())) {
                NotificationCenter.setTabNew(getActivity(), NotificationCenter.TYPE_CHAT, false, currentHolder.getHolderId());
            }
        }
        // Reached even with no holder; the scroll does nothing without an adapter or rows.
        postSetListViewLastSelection(0);
    }

    /**
     * The only place that sets the layout manager, refresh header, list touch listener and refresh
     * listener. If the user or holder is missing when the views are created, none of these is set.
     */
    private void initListView(final View rootView) {
        if (currentUser == null || currentHolder == null) {
            return;
        }
        mAdapter = new ChatAdapter(this.getActivity(), mSupport, String.valueOf(currentUser.getId()),
                String.valueOf(currentHolder.getHolderId()), currentUser.getMobile(), mDataList, currentHolder);
        mAdapter.registerListener();
        mRefreshRecyclerView.setOnTouchListener(mTouchListener);
        // A cache size of 0 keeps no detached rows in the extra cache, so rows scrolled back into
        // view are bound again.
        mRefreshRecyclerView.setItemViewCacheSize(0);
        mRefreshRecyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        mRefreshRecyclerView.setAdapter(mAdapter);
        mRefreshCreator = new ArrowRefreshViewCreator();
        mRefreshRecyclerView.addRefreshViewCreator(mRefreshCreator);
        mRefreshRecyclerView.setRefreshListener(this);
        // Registers with the shared AmrManager so onSendMessage, onSendMessageSuccess and
        // onGetMessage are delivered to this fragment.
        AmrManager.getManager(getActivity()).setSendMessageListener(this);
    }

    @ViewInject(R.id.emojiFrame)
    private LinearLayout emojiFrame;
    @ViewInject(R.id.emojiViewPager)
    private ViewPager emojiViewPager;
    private List<View> mGridViewList = new ArrayList<View>();

    /**
     * Hides the panel and builds its pager. Android-device holders get three indicator dots and
     * others two. The pages themselves come from getGridViewList, which runs before the adapter is
     * attached, so getCount sees the new list.
     */
    private void initViewPager() {
        emojiFrame.setVisibility(View.GONE);
        final MyPagerAdapter mPagerAdapter;
        if (androidDeviceFlag) {
            mPagerAdapter = new MyPagerAdapter(3);
        } else {
            mPagerAdapter = new MyPagerAdapter(2);
        }
        getGridViewList();
        emojiViewPager.setAdapter(mPagerAdapter);
        emojiViewPager.setOnPageChangeListener(mPagerAdapter);
    }


    /**
     * Builds the panel pages for the current holder. Sale channel "20012" gets two sticker grids
     * with argument pairs (0, 8) and (1, 8). Otherwise, Android-device holders get a 7-column
     * emoji grid plus sticker grids (0, 8) and (2, 4), and all others get sticker grids (0, 8) and
     * (1, 8). With no holder, the list is left unchanged.
     */
    private void getGridViewList() {
        if (currentHolder == null) {
            return;
        }
        if (mGridViewList == null) {
            mGridViewList = new ArrayList<View>();
        }
        // Cleared so that the repeated calls made through onUpdate replace the pages instead of
        // adding to them.
        mGridViewList.clear();

        if (!TextUtils.isEmpty(currentHolder.getSaleChannel())
                && currentHolder.getSaleChannel().equals("20012")) {
            MyGridView mGridPage = new MyGridView(getActivity());
            mGridPage.setNumColumns(4);
            StickerGridAdapter stickerGridAdapter = new StickerGridAdapter(getActivity(), currentUser,
                    currentHolder,
                    0, 8);
            mGridPage.setSelector(new ColorDrawable(Color.TRANSPARENT));
            mGridPage.setAdapter(stickerGridAdapter);
            mGridPage.setOnItemClickListener(stickerGridAdapter);
            stickerGridAdapter.setOnItemClickListener(this);
            mGridViewList.add(mGridPage);

            mGridPage = new MyGridView(getActivity());
            mGridPage.setNumColumns(4);
            stickerGridAdapter = new StickerGridAdapter(getActivity(), currentUser, currentHolder,
                    1, 8);
            mGridPage.setSelector(new ColorDrawable(Color.TRANSPARENT));
            mGridPage.setAdapter(stickerGridAdapter);
            mGridPage.setOnItemClickListener(stickerGridAdapter);
            stickerGridAdapter.setOnItemClickListener(this);
            mGridViewList.add(mGridPage);
        } else {
            if (App.isAndroidDevice(currentHolder.getDevicetype())) {
                GridLayoutManager manager = new GridLayoutManager(getActivity(), 7);
                manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                    @Override
                    public int getSpanSize(int position) {
                        // Cell 19 spans two of the seven columns and every other cell spans one.
                        // Example: cells 14 to 18 fill columns 0 to 4 of the third row, and cell
                        // 19 takes columns 5 and 6, which completes that row.
                        return position == 19 ? 2 : 1;
                    }
                });
                RecyclerView mRecyclerView = new RecyclerView(getActivity());
                mRecyclerView.setLayoutManager(manager);
                EmojiGridAdapter emojiGridAdapter = new EmojiGridAdapter(getActivity(), currentUser, currentHolder, etContent);
                mRecyclerView.setAdapter(emojiGridAdapter);
                // The emoji adapter also receives editor actions from the text input, besides
                // filling the first page.
                etContent.setOnEditorActionListener(emojiGridAdapter);
                emojiGridAdapter.setOnItemClickListener(this);
                mGridViewList.add(mRecyclerView);

                MyGridView mGridPage = new MyGridView(getActivity());
                mGridPage.setNumColumns(4);
                StickerGridAdapter stickerGridAdapter = new StickerGridAdapter(getActivity(), currentUser, currentHolder,
                        0, 8);
                mGridPage.setSelector(new ColorDrawable(Color.TRANSPARENT));
                mGridPage.setAdapter(stickerGridAdapter);
                mGridPage.setOnItemClickListener(stickerGridAdapter);
                stickerGridAdapter.setOnItemClickListener(this);
                mGridViewList.add(mGridPage);

                mGridPage = new MyGridView(getActivity());
                mGridPage.setNumColumns(4);
                stickerGridAdapter = new StickerGridAdapter(getActivity(), currentUser, currentHolder,
                        2, 4);
                mGridPage.setSelector(new ColorDrawable(Color.TRANSPARENT));
                mGridPage.setAdapter(stickerGridAdapter);
                mGridPage.setOnItemClickListener(stickerGridAdapter);
                stickerGridAdapter.setOnItemClickListener(this);
                mGridViewList.add(mGridPage);
            } else {
                MyGridView mGridPage = new MyGridView(getActivity());
                mGridPage.setNumColumns(4);
                StickerGridAdapter stickerGridAdapter = new StickerGridAdapter(getActivity(), currentUser,
                        currentHolder,
                        0, 8);
                mGridPage.setSelector(new ColorDrawable(Color.TRANSPARENT));
                mGridPage.setAdapter(stickerGridAdapter);
                mGridPage.setOnItemClickListener(stickerGridAdapter);
                stickerGridAdapter.setOnItemClickListener(this);
                mGridViewList.add(mGridPage);

                mGridPage = new MyGridView(getActivity());
                mGridPage.setNumColumns(4);
                stickerGridAdapter = new StickerGridAdapter(getActivity(), currentUser, currentHolder,
                        1, 8);
                mGridPage.setSelector(new ColorDrawable(Color.TRANSPARENT));
                mGridPage.setAdapter(stickerGridAdapter);
                mGridPage.setOnItemClickListener(stickerGridAdapter);
                stickerGridAdapter.setOnItemClickListener(this);
                mGridViewList.add(mGridPage);
            }
        }
    }

    /**
     * Both branches clear the input and start in record mode. Android-device holders get a text
     * toggle and an emoji button and no call button. Others get a call button, and their emoji
     * button and record background depend on emojiFlag.
     */
    private void initToolBar() {
        if (androidDeviceFlag) {
            ivCall.setVisibility(View.GONE);
            ivVoice.setVisibility(View.GONE);
            etContent.setVisibility(View.GONE);
            ivText.setVisibility(View.VISIBLE);
            ivRecord.setVisibility(View.VISIBLE);
            ivEmoji.setVisibility(View.VISIBLE);
            etContent.setText("");
            ivRecord.setBackgroundResource(R.color.coolPai_color);
        } else {
            ivCall.setVisibility(View.VISIBLE);
            ivVoice.setVisibility(View.GONE);
            etContent.setVisibility(View.GONE);
            ivText.setVisibility(View.GONE);
            ivRecord.setVisibility(View.VISIBLE);
            etContent.setText("");
            if (emojiFlag) {
                ivEmoji.setVisibility(View.VISIBLE);
                ivRecord.setBackgroundResource(R.color.coolPai_color);
            } else {
                ivEmoji.setVisibility(View.GONE);
                ivRecord.setBackgroundResource(R.drawable.btn_corner_record_def);
            }
        }
    }

    /**
     * Opens the database for this user and holder and returns up to loadSize rows, newest first by
     * _id. It returns null when the factory gives no database; the caller closes the cursor.
     */
    private Cursor getCursor(int loadSize) {
        ChatDatabase db = ChatDbFactory.createDbWrapper(getActivity(), String.valueOf(currentUser.getId()),
                String.valueOf(currentHolder.getHolderId()));
        return db != null ? db.query(null, null, null, "_id DESC", String.valueOf(loadSize))
                : null;
    }

    /**
     * A null cursor leaves the list as it is. Otherwise the list is emptied and the adapter
     * notified before refilling. Inserting each row at index 0 reverses the cursor order: rows 30,
     * 29, 28 become 28, 29, 30, with the oldest at the top.
     */
    private void setChatList(Cursor cursor) {
        if (mDataList == null) {
            mDataList = new ArrayList<ChatMsgBean>();
        }
        if (cursor != null) {
            mDataList.clear();
            mAdapter.notifyDataSetChanged();
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                int id = cursor.getInt(cursor.getColumnIndex("_id"));
                int direction = cursor.getInt(cursor.getColumnIndex("direction"));
                int state = cursor.getInt(cursor.getColumnIndex("state"));
                int length = cursor.getInt(cursor.getColumnIndex("length"));
                int msgType = cursor.getInt(cursor.getColumnIndex("type"));
                long msgTime = cursor.getLong(cursor.getColumnIndex("time"));
                String path = cursor.getString(cursor.getColumnIndex("path"));
                String msgId = cursor.getString(cursor.getColumnIndex("msg_id"));
                String url = cursor.getString(cursor.getColumnIndex("url"));
                String msg = cursor.getString(cursor.getColumnIndex("msg"));
                double latitude = cursor.getDouble(cursor.getColumnIndex("latitude"));
                double longitude = cursor.getDouble(cursor.getColumnIndex("longitude"));
                long reportTime = cursor.getLong(cursor.getColumnIndex("reportTime"));
                String address = cursor.getString(cursor.getColumnIndex("address"));
                String title = cursor.getString(cursor.getColumnIndex("title"));
                String content = cursor.getString(cursor.getColumnIndex("content"));
                int target = cursor.getInt(cursor.getColumnIndex("target"));
                String contentUrl = cursor.getString(cursor.getColumnIndex("contentUrl"));
                ChatMsgBean.MessageDetail detail = new ChatMsgBean.MessageDetail();
                detail.setLatitude(latitude);
                detail.setLongitude(longitude);
                detail.setAddress(address);
                detail.setReportTime(reportTime);
                detail.setTitle(title);
                detail.setContent(content);
                // Only the stored value 1 maps to true.
                detail.setTarget(target == 1);
                detail.setUrl(contentUrl);
                ChatMsgBean bean = new ChatMsgBean();
                bean.setFrom(currentUserId);
                bean.setTo(String.valueOf(currentHolder.getHolderId()));
                bean.setId(id);
                bean.setDirection(direction);
                bean.setState(state);
                bean.setLength(length);
                bean.setMsgType(msgType);
                bean.setMsgTime(msgTime);
                bean.setPath(path);
                // An empty msg_id becomes 0. A non-numeric value would make Long.valueOf throw
                // NumberFormatException.
                bean.setMessageId(StringUtil.isEmpty(msgId) ? 0 : Long.valueOf(msgId));
                bean.setUrl(url);
                bean.setMsg(msg);
                bean.setDetail(detail);
                mDataList.add(0, bean);
                cursor.moveToNext();
            }
            cursor.close();
        }
    }

    /**
     * Pull-to-refresh widens the window by PER_SIZE and reloads it. The work is posted to mHandler
     * so it runs after this callback returns. Example: 20 shown rows become up to 30.
     */
    public void onRefresh() {
        mRefreshing = true;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                LOAD_SIZE += PER_SIZE;
                setChatList(getCursor(LOAD_SIZE));
                mAdapter.notifyDataSetChanged();
                mRefreshRecyclerView.onStopRefresh(true);
                mRefreshing = false;
            }
        });
    }

    /**
     * Reloads with the same LOAD_SIZE, so the window size does not change here.
     */
    public void onSendMessage() {
        if (mAdapter != null) {
            setChatList(getCursor(LOAD_SIZE));
            mAdapter.notifyDataSetChanged();
            postSetListViewLastSelection();
        }
    }

    /**
     * Widens the window by one so the message that just arrived does not push the oldest shown row
     * out. Example: 21 rows shown, LOAD_SIZE becomes 22.
     */
    public void onSendMessageSuccess() {
        LOAD_SIZE++;
        if (mAdapter != null) {
            setChatList(getCursor(LOAD_SIZE));
            mAdapter.notifyDataSetChanged();
            postSetListViewLastSelection();
        }
    }

    /**
     * Same one-row widening as a successful send, applied to an incoming message.
     */
    public void onGetMessage() {
        LOAD_SIZE++;
        if (mAdapter != null) {
            setChatList(getCursor(LOAD_SIZE));
            mAdapter.notifyDataSetChanged();
            postSetListViewLastSelection();
        }
    }

    /**
     * Any recording overlay is reset to IDLE when the fragment pauses, and a recording still held
     * is stopped and dropped; the next press starts a new one.
     */
    @Override
    public void onPause() {
        // A value of 0 or more means a press started a recording that was not finished.
        if (mVoiceLength >= 0) {
            updateVoiceViews();
            deleteFile(mCurrentFilePath);
            mCurrentFilePath = null;
            mVoiceLength = -1;
        }
        // Restores the idle record-button background that the press had changed.
        ivRecord.setBackgroundResource(emojiFlag ? R.color.coolPai_color : R.drawable.btn_corner_record_def);
        mState = State.IDLE;
        setRecordViewState(mState);
        super.onPause();
    }

    /**
     * Stops playback and removes the layout listener added in onCreateView. It detaches the root
     * view and frees the recorder and adapter. Setting them to null lets initRecorder build a
     * fresh recorder later.
     */
    @Override
    public void onDestroyView() {
        stopPlayer();
        contentView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        ViewGroup vg = (ViewGroup) mRootView.getParent();
        if (vg != null) {
            vg.removeView(mRootView);
        }
        if (mRecorder != null) {
            mRecorder.release();
            mRecorder = null;
        }
        if (mAdapter != null) {
            mAdapter.release();
            mAdapter = null;
        }
        super.onDestroyView();
    }

    /**
     * Builds the recorder lazily, once, for the current user and holder, with this fragment as its
     * listener. With no user or holder it stays null, and onTouch then ignores the gesture.
     */
    private void initRecorder() {
        if (mRecorder == null && currentUser != null && currentHolder != null) {
            mRecorder = new AmrRecorder(ChatDbFactory.generateFilePath(currentUserId,
                    String.valueOf(currentHolder.getHolderId())), this);
        }
    }

    /**
     * Besides setting visibility, LIMIT_ERROR cancels the pending tick. Every branch, including
     * default, records the new state in mState.
     */
    private void setRecordViewState(State state) {
        switch (state) {
            case IDLE:
                mRecordRootView.setVisibility(View.GONE);
                break;
            case RECORD:
                mRecordRootView.setVisibility(View.VISIBLE);
                mLevelImg.setVisibility(View.VISIBLE);
                mCancelImg.setVisibility(View.INVISIBLE);
                mRecordTv.setText(R.string.press_talk_and_release_to_send);
                mRecordTv.setTextColor(getResources().getColor(R.color.black));
                mTextBg.setVisibility(View.GONE);
                break;
            case CANCEL:
                mRecordRootView.setVisibility(View.VISIBLE);
                mLevelImg.setVisibility(View.INVISIBLE);
                mCancelImg.setVisibility(View.VISIBLE);
                mRecordTv.setText(R.string.release_figure_to_canel_send);
                mRecordTv.setTextColor(getResources().getColor(R.color.white));
                mTextBg.setVisibility(View.VISIBLE);
                break;
            case LIMIT_ERROR:
                mRecordRootView.removeCallbacks(this);
                mRecordRootView.setVisibility(View.GONE);
                break;
            default:
                break;
        }
        mState = state;
    }

    /**
     * Recorder state STATE_ERROR maps to LIMIT_ERROR, STATE_RECORDING to RECORD, and every other
     * value to IDLE.
     */
    @Override
    public void onRecordStateChanged(int oldState, int newState) {
        if (newState == AmrRecorder.STATE_ERROR) {
            setRecordViewState(State.LIMIT_ERROR);
        } else if (newState == AmrRecorder.STATE_RECORDING) {
            setRecordViewState(State.RECORD);
        } else {
            setRecordViewState(State.IDLE);
        }
    }

    /**
     * Applied only while resumed. Integer division puts values into steps of five: -4 to 4 give
     * vol_1, 5 to 9 give vol_2, 10 to 14 give vol_3, 15 to 19 give vol_4, and 20 and above give
     * vol_5. A value of -5 or below gives a negative quotient and also falls to vol_5.
     */
    @Override
    public void onRecordMicStatusUpdate(int db) {
        if (isResumed()) {
            switch (db / 5) {
                case 0:
                    mLevelImg.setImageResource(R.drawable.icon_vol_1);
                    break;
                case 1:
                    mLevelImg.setImageResource(R.drawable.icon_vol_2);
                    break;
                case 2:
                    mLevelImg.setImageResource(R.drawable.icon_vol_3);
                    break;
                case 3:
                    mLevelImg.setImageResource(R.drawable.icon_vol_4);
                    break;
                case 4:
                    mLevelImg.setImageResource(R.drawable.icon_vol_5);
                    break;
                default:
                    mLevelImg.setImageResource(R.drawable.icon_vol_5);
                    break;
            }
        }
    }

    /**
     * Handles the record button. DOWN starts a clip and schedules the first tick. MOVE switches
     * the overlay between RECORD and CANCEL by finger position. UP stops the clip and then
     * deletes, cancels or sends it. It returns true whenever a recorder exists so the rest of the
     * gesture keeps arriving; without a user or holder it returns false.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        boolean handled = false;
        stopPlayer();
        initRecorder();
        if (mRecorder != null) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // Only mState is set here; this method does not change the overlay views on DOWN.
                mState = State.RECORD;
                mRecorder.reset();
                mRecorder.startRecord();
                mVoiceLength = 0;
                mRecordRootView.postDelayed(this, 1000);
                ivRecord.setBackgroundResource(emojiFlag ? R.color.coolPai_color : R.drawable.btn_corner_record_pre);
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                // IDLE at release means the gesture was already ended elsewhere, for example run()
                // sending the clip at the limit or onPause resetting it. The release is then
                // ignored.
                if (mState == State.IDLE) {
                    return handled;
                }
                updateVoiceViews();
                if (mCurrentFilePath != null && mState != State.LIMIT_ERROR) {
                    // mVoiceLength counts completed ticks. Releasing at 0.8 s gives 0, so the file
                    // is deleted as too short; releasing at 2.5 s gives 2 and the clip is sent.
                    if (mVoiceLength < 1) {
                        deleteFile(mCurrentFilePath);
                        ToastUtil.show(
                                getActivity(),
                                getActivity().getResources().getString(R.string.record_time_short));
                    } else if (event.getX() < 0 || event.getX() > v.getWidth() || event.getY() < 0
                            || event.getY() > v.getHeight()) {
                        deleteFile(mCurrentFilePath);
                        ToastUtil.show(
                                getActivity(),
                                getActivity().getResources().getString(R.string.record_cacle_send));
                    } else {
                        uploadAmr(mCurrentFilePath);
                        postSetListViewLastSelection(0);
                    }
                } else {
                    ToastUtil.show(getActivity(),
                            getActivity().getResources().getString(R.string.record_failed));
                }
                // Cleared after every release so the next DOWN starts from a clean state.
                mCurrentFilePath = null;
                mVoiceLength = -1;
                mState = State.IDLE;
            } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                if (mState == State.IDLE) {
                    return handled;
                }
                // Same bounds test as on release, so the overlay always matches what letting go
                // would do.
                if (event.getX() < 0 || event.getX() > v.getWidth() || event.getY() < 0
                        || event.getY() > v.getHeight()) {
                    setRecordViewState(State.CANCEL);
                } else {
                    setRecordViewState(State.RECORD);
                }
            }
            handled = true;
        }
        return handled;
    }

    /**
     * Shared by the release path, the time-limit path and onPause. It keeps the recorded file path
     * and cancels the pending tick.
     */
    private void updateVoiceViews() {
        ivRecord.setBackgroundResource(emojiFlag ? R.color.coolPai_color : R.drawable.btn_corner_record_def);
        mCurrentFilePath = mRecorder.getRecordPath();
        mRecorder.stopRecord();
        mRecordRootView.removeCallbacks(this);
    }

    private void stopPlayer() {
        if (mAdapter != null) {
            mAdapter.stopPlayVoice();
        }
    }

    /**
     * Builds the outgoing message and hands it to AmrManager. The message text is the user's
     * mobile number, an underscore, a 12-digit yyMMddHHmmss timestamp and ".amr". A null path
     * returns at once; a missing user or holder only logs.
     */
    private void uploadAmr(String path) {
        if (path == null) {
            return;
        }
        if (currentUser != null && currentHolder != null) {
            long time = System.currentTimeMillis();
            final String msg = currentUser.getMobile() + "_"
                    + CommonUtils.time2Date(time, "yyMMddHHmmss") + ".amr";
            ChatMsgBean bean = new ChatMsgBean();
            bean.setFrom(currentUserId);
            bean.setTo(String.valueOf(currentHolder.getHolderId()));
            bean.setPath(path);
            bean.setMsg(msg);
            bean.setMsgTime(time);
            bean.setLength(mVoiceLength);
            // Type 1 is a voice type, so AmrManager uploads the file with its length. The length
            // is the whole number of seconds counted by run().
            bean.setMsgType(1);
            boolean isAndroidDevice = App.isAndroidDevice(currentHolder.getDevicetype());
            AmrManager.getManager(getActivity()).uploadAmr(bean, isAndroidDevice, false);
        } else {
            LogUtils.e("user:" + currentUser + ",holder:" + currentHolder);
        }
    }

    /**
     * Does nothing for a null or empty path or a file that does not exist; the result of delete is
     * ignored.
     */
    public static void deleteFile(String filePath) {
        if (!TextUtils.isEmpty(filePath)) {
            File file = new File(filePath);
            if (file.exists())
                file.delete();
        }
    }

    /**
     * One tick per second, posted on mRecordRootView. When the count reaches mMaxVoiceTime the
     * clip is stopped and sent without waiting for release, and the state becomes IDLE so the
     * later UP is ignored. Example: with a limit of 15, the fifteenth tick sends a clip of length
     * 15.
     */
    public void run() {
        mVoiceLength++;
        if (mVoiceLength >= mMaxVoiceTime) {
            if (mRecorder != null) {
                updateVoiceViews();
                if (mCurrentFilePath != null) {
                    uploadAmr(mCurrentFilePath);
                    mCurrentFilePath = null;
                    mVoiceLength = -1;
                    mState = State.IDLE;
                }
            }
        } else if (mRecorder != null && mState != State.LIMIT_ERROR) {
            mRecordRootView.postDelayed(this, 1000);
        } else {
            // Otherwise the gesture is shut down: overlay hidden, button background restored and
            // tick cancelled.
            mState = State.IDLE;
            setRecordViewState(mState);
            ivRecord.setBackgroundResource(emojiFlag ? R.color.coolPai_color : R.drawable.btn_corner_record_def);
            mRecordRootView.removeCallbacks(this);
        }
    }

    /**
     * ivRecord reaches the default branch, because press-and-hold is handled in onTouch.
     */
    @OnClick({R.id.ivCall, R.id.ivVoice, R.id.ivText, R.id.ivRecord, R.id.ivEmoji})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ivCall:
                // With no holder, the call button only prompts the user to add one.
                if(currentHolder == null){
                    App.showAddCapsule(getActivity());
                    return;
                }
                final String sim = currentHolder.getSim();
                if (TextUtils.isEmpty(sim)) {
                    ToastUtil.show(App.appContext, getString(R.string.home_no_phone));
                } else {
                    // ACTION_CALL places the call directly and needs the CALL_PHONE permission.
                    final Intent phoneIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"
                            + sim));
                    startActivity(phoneIntent);
                }
                postSetListViewLastSelection(0);
                break;
            case R.id.ivVoice:
                // Switching to voice mode closes the keyboard first and then the panel, or closes
                // the panel at once if no hide was needed.
                if (!toggleSoftInput(false, new ResultReceiver(mHandler) {
                    @Override
                    protected void onReceiveResult(int resultCode, Bundle resultData) {
                        hideEmojiFrame();
                    }
                })) {
                    hideEmojiFrame();
                }
                ivVoice.setVisibility(View.GONE);
                ivText.setVisibility(View.VISIBLE);
                etContent.setVisibility(View.GONE);
                etContent.requestFocus();
                etContent.setFocusable(true);
                etContent.setFocusableInTouchMode(true);
                ivRecord.setVisibility(View.VISIBLE);
                postSetListViewLastSelection(0);
                break;
            case R.id.ivText:
                // Text mode shows the input and the voice toggle in place of the record button.
                ivVoice.setVisibility(View.VISIBLE);
                ivText.setVisibility(View.GONE);
                ivRecord.setVisibility(View.GONE);
                etContent.setVisibility(View.VISIBLE);
                postSetListViewLastSelection(0);
                break;
            case R.id.ivEmoji:
                postSetListViewLastSelection();
                // Both the panel decision and the later scroll depend on the current text and
                // keyboard state.
                judgeShowOrHiddenEmojiPager(etContent.getText().toString());
                break;
            default:
                break;
        }
    }

    @Override
    public void onEmojiItemClick() {
    }

    /**
     * A sent sticker clears any typed text and scrolls to the newest row.
     */
    @Override
    public void onStickerItemClick() {
        etContent.setText("");
        postSetListViewLastSelection(0);
    }

    /**
     * Pages come from mGridViewList. The adapter is also the page-change listener, so it can
     * highlight the matching indicator dot.
     */
    class MyPagerAdapter extends PagerAdapter implements ViewPager.OnPageChangeListener {
        private List<View> pointViews;

        public MyPagerAdapter(int size) {
            createPointView(size);
        }

        private void createPointView(final int size) {
            // Each dot is 10 by 10 dp. One params object is shared by every dot, so the left
            // margin set on the first pass applies to all of them.
            final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(Utility.dip2px(getActivity(), 10), Utility
                    .dip2px(getActivity(), 10));
            pointViews = new ArrayList<View>(size);
            // Old dots are removed so a rebuilt pager does not stack indicators.
            pointContainer.removeAllViews();
            for (int i = 0; i < size; i++) {
                View pointView = new View(getActivity());
                if (i == 0) {
                    pointView.setBackgroundDrawable(getResources().getDrawable(R.drawable.point_yellow));
                    params.setMargins(Utility.dip2px(getActivity(), 10), 0, 0, 0);
                } else {
                    pointView.setBackgroundDrawable(getResources().getDrawable(R.drawable.point_gray));
                }
                pointView.setLayoutParams(params);
                pointContainer.addView(pointView);
                pointViews.add(pointView);
            }
        }

        @Override
        public int getCount() {
            return mGridViewList.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The modulo maps the position onto the page list. Views go straight into
            // emojiViewPager, which is also the container passed in.
            final int index = position % mGridViewList.size();
            final View gv = mGridViewList.get(index);
            emojiViewPager.addView(gv);
            return gv;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            final int index = position % mGridViewList.size();
            final View gv = mGridViewList.get(index);
            emojiViewPager.removeView(gv);
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            // The dot whose index equals the selected page turns yellow and all the others turn
            // gray.
            pageNumber = position % mGridViewList.size();
            int index = 0;
            for (View pointView : pointViews) {
                pointView.setBackgroundDrawable(getResources().getDrawable(pageNumber == index ? R.drawable.point_yellow : R.drawable.point_gray));
                index++;
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    }

    @ViewInject(R.id.point_container)
    private LinearLayout pointContainer;
    /**
     * Written by onPageSelected with the index of the panel page last selected.
     */
    private int pageNumber;

    private boolean isEmojiFrameVisible() {
        return emojiFrame.getVisibility() == View.VISIBLE;
    }

    /**
     * On Android-device holders, opening the panel also switches the toolbar to text mode.
     */
    private void showEmojiFrame() {
        emojiFrame.setVisibility(View.VISIBLE);
        if (androidDeviceFlag) {
            ivVoice.setVisibility(View.VISIBLE);
            ivText.setVisibility(View.GONE);
            ivRecord.setVisibility(View.GONE);
            etContent.setVisibility(View.VISIBLE);
        }
        postSetListViewLastSelection();
    }

    private void hideEmojiFrame() {
        emojiFrame.setVisibility(View.GONE);
    }

    /**
     * Sends a request only when the keyboard state differs from the one asked for. It hides the
     * keyboard if it is up and show is false, and shows it if it is down and show is true. It
     * returns true only when a request was sent, so callers can either wait for the ResultReceiver
     * or act at once. The receiver is used only when hiding.
     */
    private boolean toggleSoftInput(boolean show, ResultReceiver resultReceiver) {
        boolean res = false;
        if (mInputMethodManager != null) {
            if (ScreenUtils.softInputActive(getActivity())) {
                if (!show) {
                    mInputMethodManager.hideSoftInputFromWindow(etContent.getWindowToken(), 0, resultReceiver);
                    res = true;
                }
            } else {
                if (show) {
                    mInputMethodManager.showSoftInput(etContent, InputMethodManager.SHOW_FORCED);
                    res = true;
                }
            }

        }
        return res;
    }


    /**
     * Does nothing while there is no adapter. The position argument is not used; this form also
     * takes focus for the list.
     */
    private void postSetListViewLastSelection(int position) {
        if (mAdapter != null && mAdapter.getItemCount() > 0) {
            mRefreshRecyclerView.requestFocusFromTouch();
            mRefreshRecyclerView.scrollToPosition(mAdapter.getItemCount());
        }
    }

    /**
     * Scrolls to the end without taking focus; it does nothing while there is no adapter or no
     * rows.
     */
    private void postSetListViewLastSelection() {
        if (mAdapter != null && mAdapter.getItemCount() > 0) {
            mRefreshRecyclerView.scrollToPosition(mAdapter.getItemCount());
        }
    }

    /**
     * Strips blanks, and if EmojiFilter matches the result, the input is cleared. The keyboard is
     * then requested shown unless the possibly cleared content still matches. The receiver does
     * nothing and the result is ignored.
     */
    private void judgeShowOrHiddenSoftInput(String content) {
        content = StringUtil.replaceBlank(content);

        if (EmojiFilter.isWherecomEmoji(content)) {
            etContent.setText("");
            content = "";
        }

        if (!toggleSoftInput(!EmojiFilter.isWherecomEmoji(content), new ResultReceiver(mHandler) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
            }
        })) {
        }
    }

    /**
     * If the panel is closed, pressEmoji is marked so that clearFocus is not undone by the focus
     * listener. With the keyboard up and text typed, it hides the keyboard, clears the text and
     * opens the panel. With the keyboard up and no text, it opens the panel once the hide
     * finishes. With the keyboard down, it toggles the panel, clearing text on opening unless
     * EmojiFilter matches it.
     */
    private void judgeShowOrHiddenEmojiPager(String content) {
        if (!isEmojiFrameVisible()) {
            pressEmoji = true;
            etContent.clearFocus();
        }
        content = StringUtil.replaceBlank(content);
        boolean softInputActive = ScreenUtils.softInputActive(getActivity());
        if (!StringUtil.isEmpty(content) && softInputActive) {
            mInputMethodManager.hideSoftInputFromWindow(etContent.getWindowToken(), 0, null);
            etContent.setText("");
            showEmojiFrame();
        } else if (StringUtil.isEmpty(content) && softInputActive) {
            if (!toggleSoftInput(false, new ResultReceiver(mHandler) {
                @Override
                protected void onReceiveResult(int resultCode, Bundle resultData) {
                    if (!isEmojiFrameVisible())
                        showEmojiFrame();
                }
            })) {
                if (!isEmojiFrameVisible())
                    showEmojiFrame();
            }
        } else {
            if (isEmojiFrameVisible()) {
                hideEmojiFrame();
            } else {
                if (!EmojiFilter.isWherecomEmoji(content)) {
                    etContent.setText("");
                }
                mInputMethodManager.hideSoftInputFromWindow(etContent.getWindowToken(), 0, null);
                showEmojiFrame();
            }
        }

        postSetListViewLastSelection();
    }

    /**
     * Restores the tab bar and drops focus without the listener taking it back, then hides the
     * keyboard. Resetting preHeight to the baseline lets the next keyboard opening be detected.
     */
    @Override
    protected void hideHandle() {
        ((MainTabActivity) getActivity()).setTabVisibility(View.VISIBLE);
        pressEmoji = true;
        etContent.clearFocus();
        mInputMethodManager.hideSoftInputFromWindow(etContent.getWindowToken(), 0, null);
        preHeight = screenHeight;
    }

    @Override
    protected void onVisible() {

    }


}
