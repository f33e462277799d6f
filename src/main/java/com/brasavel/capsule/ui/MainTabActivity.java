package com.brasavel.capsule.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.brasavel.capsule.R;
import com.brasavel.capsule.base.App;
import com.brasavel.capsule.bean.HolderBean;
import com.brasavel.capsule.bean.ReturnBean;
import com.brasavel.capsule.bean.User;
import com.brasavel.capsule.database.DBAdapter;
import com.brasavel.capsule.http.ApiEnum;
import com.brasavel.capsule.http.BaseApi;
import com.brasavel.capsule.http.SWHttpApi;
import com.brasavel.capsule.push.NotificationCenter;
import com.brasavel.capsule.ui.chat.ChatFragment;
import com.brasavel.capsule.ui.map.MapInterface;
import com.brasavel.capsule.ui.msg.MessageFrag;
import com.brasavel.capsule.ui.setting.SettingFrag;
import com.brasavel.utils.ToastUtil;
import com.brasavel.widget.PopupMenu;

import java.util.ArrayList;
import java.util.List;

/**
 * The main screen: the home, message, chat and settings tabs for the current holder (watch), a
 * title that names the tab or shows the holder, and a tab bar with a red dot on each tab that has
 * news for the current holder.
 * <p>
 * Extras (also through onNewIntent): "holderId" (long) makes that holder current when it is
 * stored; "cmd" (int) shows the tab of that NotificationCenter type.
 */
public class MainTabActivity extends FragmentActivity implements View.OnClickListener {

    /**
     * A tab page. It follows the current holder and names its title.
     */
    public interface UpdateAble {
        /**
         * The current holder changed (null: there is none).
         */
        void onUpdate(HolderBean holder);

        /**
         * The title string, or -1 while a holder is selected: the title is then the holder's name
         * and avatar.
         */
        int getTitleRes();
    }

    /**
     * Tab order: the NotificationCenter type of each tab.
     */
    private static final int[] TAB_TYPES = {NotificationCenter.TYPE_MAIN, NotificationCenter.TYPE_MSG,
            NotificationCenter.TYPE_CHAT, NotificationCenter.TYPE_SETTING};
    private static final int[] TAB_TITLES = {R.string.Home, R.string.Message, R.string.voice_chat,
            R.string.Setting};
    private static final int[] TAB_IDS = {R.id.main_tab_home, R.id.main_tab_msg, R.id.main_tab_chat,
            R.id.main_tab_setting};
    private static final int[] TAB_LABEL_IDS = {R.id.main_tab_home_label, R.id.main_tab_msg_label,
            R.id.main_tab_chat_label, R.id.main_tab_setting_label};
    private static final int[] TAB_DOT_IDS = {R.id.main_tab_home_dot, R.id.main_tab_msg_dot,
            R.id.main_tab_chat_dot, R.id.main_tab_setting_dot};
    private static final String TAB_TAG = "main_tab_";
    private static final String STATE_CURRENT_TAB = "current_tab";

    private View mTitleBar;
    private ImageView mTitleAvatar;
    private TextView mTitleText;
    private View mTabBar;
    private TextView[] mTabLabels = new TextView[TAB_TYPES.length];
    private View[] mTabDots = new View[TAB_TYPES.length];

    private User mUser;
    private List<HolderBean> mHolders;
    private HolderBean mCurrentHolder;
    /**
     * The tab fragments, null until they are built.
     */
    private Fragment[] mTabs = new Fragment[TAB_TYPES.length];
    /**
     * The tabs were built with no holder.
     */
    private boolean mTabsWithoutHolder;
    private int mCurrentTab = 0;
    /**
     * The tab marked visible (setUserVisibleHint), -1 for none yet.
     */
    private int mShownTab = -1;
    private boolean mStarted = false;
    /**
     * The first holder list answer hands the holder to every tab, which is where the chat tab
     * loads its history.
     */
    private boolean mFirstAnswer = true;

    private PopupMenu mHolderMenu;
    private boolean mHolderMenuOpen = false;
    private boolean mMainCovered = false;
    private boolean mReceiverRegistered = false;

    private BroadcastReceiver mTabNewReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshTabDots();
        }
    };

    private BaseApi.SampleCallback mHolderCallback = new BaseApi.SampleCallback() {
        @Override
        public void onApiResult(boolean success, String msg, ApiEnum apiEnum, ReturnBean<?> result, Object tag) {
            // A screen made again (rebuildForHolder) drops the answer its old self asked for.
            if (apiEnum != ApiEnum.GET_HOLDER_LIST || isFinishing() || isDestroyed()) {
                return;
            }
            if (success) {
                List<HolderBean> holders = (List<HolderBean>) result.getObject();
                DBAdapter.saveHolders(MainTabActivity.this,
                        holders != null ? holders : new ArrayList<HolderBean>());
            } else if (result != null && "40102".equals(result.getCode())) {
                // The stored token was rejected: back to the login screen.
                ToastUtil.show(MainTabActivity.this, R.string.invalid_token);
                App.exitToLogin(MainTabActivity.this);
                return;
            }
            // Without an answer the stored holders stay as they are.
            HolderBean current = readStoredHolders();
            if (mTabs[0] == null) {
                mCurrentHolder = current;
                buildTabs(null);
                showTab(mCurrentTab);
            }
            boolean first = mFirstAnswer;
            mFirstAnswer = false;
            switchHolder(current, first);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mUser = App.getUser(this);
        if (mUser == null) {
            App.exitToLogin(this);
            finish();
            return;
        }
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.act_main_tab);
        mTitleBar = findViewById(R.id.main_tab_title_bar);
        mTitleAvatar = (ImageView) findViewById(R.id.main_tab_title_avatar);
        mTitleText = (TextView) findViewById(R.id.main_tab_title);
        mTabBar = findViewById(R.id.main_tab_bar);
        mTitleBar.setOnClickListener(this);
        for (int i = 0; i < TAB_TYPES.length; i++) {
            findViewById(TAB_IDS[i]).setOnClickListener(this);
            mTabLabels[i] = (TextView) findViewById(TAB_LABEL_IDS[i]);
            mTabDots[i] = findViewById(TAB_DOT_IDS[i]);
        }
        if (savedInstanceState != null) {
            mCurrentTab = savedInstanceState.getInt(STATE_CURRENT_TAB, 0);
        }

        mCurrentHolder = readStoredHolders();
        applyExtras(getIntent());
        // With no stored holder the tabs wait for the server's holder list.
        if (savedInstanceState != null || mCurrentHolder != null) {
            buildTabs(savedInstanceState);
        }

        IntentFilter filter = new IntentFilter(NotificationCenter.ACTION_TAB_NEW_CHANGED);
        filter.addCategory("com.brasavel.capsule");
        registerReceiver(mTabNewReceiver, filter);
        mReceiverRegistered = true;

        refreshTabButtons();
        refreshTabDots();
        updateToolbar();
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (!mStarted) {
            // The tab views exist from here on, so the current tab can be shown.
            mStarted = true;
            if (mTabs[0] != null) {
                showTab(mCurrentTab);
            }
        } else {
            // Back from another screen: a watch added or chosen there is current now.
            switchHolder(readStoredHolders(), false);
        }
        SWHttpApi.getHolderList(mHolderCallback, mUser.getId());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        applyExtras(intent);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_CURRENT_TAB, mCurrentTab);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The holder popup takes the focus while it is open; getting it back means it is gone.
        if (hasFocus && mHolderMenuOpen) {
            onHolderMenuClosed();
        }
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mReceiverRegistered) {
            unregisterReceiver(mTabNewReceiver);
            mReceiverRegistered = false;
        }
        if (mHolderMenu != null) {
            mHolderMenu.dismiss();
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.main_tab_title_bar) {
            showHolderMenu();
            return;
        }
        for (int i = 0; i < TAB_IDS.length; i++) {
            if (v.getId() == TAB_IDS[i]) {
                showTab(i);
                return;
            }
        }
    }

    /**
     * Shows or hides the tab bar (the chat tab hides it while the keyboard is up).
     */
    public void setTabVisibility(int visibility) {
        mTabBar.setVisibility(visibility);
    }

    /**
     * The title of the current tab; -1 from the tab means the current holder's name and avatar.
     */
    public void updateToolbar() {
        int titleRes;
        if (mTabs[mCurrentTab] != null) {
            titleRes = ((UpdateAble) mTabs[mCurrentTab]).getTitleRes();
        } else {
            titleRes = mCurrentHolder != null ? -1 : TAB_TITLES[mCurrentTab];
        }
        if (titleRes == -1 && mCurrentHolder != null) {
            mTitleText.setText(mCurrentHolder.getHolderName());
            mTitleAvatar.setVisibility(View.VISIBLE);
            mCurrentHolder.showHeadOnImageView(this, mTitleAvatar);
        } else {
            mTitleText.setText(titleRes != -1 ? titleRes : TAB_TITLES[mCurrentTab]);
            mTitleAvatar.setVisibility(View.GONE);
        }
    }

    /**
     * Reads the stored holders and returns the current one: the stored current one, else the
     * first (which is then stored as current), else null.
     */
    private HolderBean readStoredHolders() {
        mHolders = DBAdapter.getHolders(this);
        HolderBean current = DBAdapter.getCurrentHolder(this);
        if (current == null && mHolders != null && !mHolders.isEmpty()) {
            current = mHolders.get(0);
            DBAdapter.setCurrentHolder(this, current.getHolderId());
        }
        return current;
    }

    private void applyExtras(Intent intent) {
        if (intent.hasExtra("holderId")) {
            long holderId = intent.getLongExtra("holderId", 0);
            HolderBean holder = DBAdapter.getHolderById(this, holderId);
            // An unknown holder leaves the current one.
            if (holder != null) {
                DBAdapter.setCurrentHolder(this, holderId);
                switchHolder(holder, false);
            }
        }
        int cmd = intent.getIntExtra("cmd", -1);
        for (int i = 0; i < TAB_TYPES.length; i++) {
            if (TAB_TYPES[i] == cmd) {
                showTab(i);
                break;
            }
        }
    }

    private Fragment newTab(int index, HolderBean holder) {
        switch (TAB_TYPES[index]) {
            case NotificationCenter.TYPE_MAIN:
                return MainContentFrag.newInstance(holder, mUser);
            case NotificationCenter.TYPE_MSG:
                return MessageFrag.newInstance(holder);
            case NotificationCenter.TYPE_CHAT:
                return ChatFragment.newInstance(holder, mUser);
            default:
                return SettingFrag.newInstance(holder);
        }
    }

    /**
     * Adds the four tabs for mCurrentHolder, all but the current one hidden. Tabs the system kept
     * in savedInstanceState are taken back instead.
     */
    private void buildTabs(Bundle savedInstanceState) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        for (int i = 0; i < TAB_TYPES.length; i++) {
            Fragment tab = savedInstanceState != null ? fm.findFragmentByTag(TAB_TAG + i) : null;
            if (tab == null) {
                tab = newTab(i, mCurrentHolder);
                ft.add(R.id.main_tab_content, tab, TAB_TAG + i);
            }
            if (i == mCurrentTab) {
                ft.show(tab);
            } else {
                ft.hide(tab);
            }
            mTabs[i] = tab;
        }
        ft.commitNowAllowingStateLoss();
        mTabsWithoutHolder = mCurrentHolder == null;
    }

    /**
     * Shows tab index. The one left is marked invisible (LazyFragment: onInvisible, hideHandle),
     * the one shown visible (onVisible, which loads it).
     */
    private void showTab(int index) {
        mCurrentTab = index;
        if (mTabs[0] != null && mStarted) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            for (int i = 0; i < mTabs.length; i++) {
                if (i == index) {
                    ft.show(mTabs[i]);
                } else {
                    ft.hide(mTabs[i]);
                }
            }
            ft.commitNowAllowingStateLoss();
            if (mShownTab != index) {
                int left = mShownTab;
                mShownTab = index;
                if (left >= 0) {
                    mTabs[left].setUserVisibleHint(false);
                }
                mTabs[index].setUserVisibleHint(true);
            }
        }
        refreshTabButtons();
        updateToolbar();
    }

    /**
     * Makes holder the current one on screen. The tabs hear of it when it is another holder, or
     * always with force.
     */
    private void switchHolder(HolderBean holder, boolean force) {
        boolean changed = force || idOf(holder) != idOf(mCurrentHolder);
        mCurrentHolder = holder;
        if (mTabs[0] != null && changed) {
            if (!mTabsWithoutHolder) {
                for (Fragment tab : mTabs) {
                    ((UpdateAble) tab).onUpdate(holder);
                }
            } else if (holder != null) {
                // Tabs built with no holder keep it until the first one comes, then are made anew.
                rebuildForHolder();
                return;
            }
        }
        updateToolbar();
        refreshTabDots();
    }

    /**
     * The chat and message tabs set up their lists only when they are built with a holder, so tabs
     * built with none are dropped and the screen is made again for the new holder.
     */
    private void rebuildForHolder() {
        if (mShownTab >= 0) {
            mTabs[mShownTab].setUserVisibleHint(false);
            mShownTab = -1;
        }
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        for (int i = 0; i < mTabs.length; i++) {
            ft.remove(mTabs[i]);
            mTabs[i] = null;
        }
        ft.commitNowAllowingStateLoss();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    recreate();
                }
            }
        });
    }

    private static long idOf(HolderBean holder) {
        return holder != null ? holder.getHolderId() : -1;
    }

    private void refreshTabButtons() {
        for (int i = 0; i < mTabLabels.length; i++) {
            mTabLabels[i].setSelected(i == mCurrentTab);
            mTabLabels[i].setTextColor(i == mCurrentTab
                    ? getResources().getColor(R.color.coolPai_color) : Color.GRAY);
        }
    }

    /**
     * A red dot on each tab flagged new for the current holder.
     */
    private void refreshTabDots() {
        for (int i = 0; i < mTabDots.length; i++) {
            boolean isNew = mCurrentHolder != null
                    && NotificationCenter.isTabNew(this, TAB_TYPES[i], mCurrentHolder.getHolderId());
            mTabDots[i].setVisibility(isNew ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * The holders drop down below the title. While it is open over the home tab, the home map
     * shows as a still (its cover), since nothing is to be drawn over the live map.
     */
    private void showHolderMenu() {
        if (mHolders == null || mHolders.isEmpty()) {
            return;
        }
        final List<HolderBean> holders = mHolders;
        mHolderMenu = new PopupMenu(this);
        mHolderMenu.create(holders, new PopupMenu.OnMenuItemClickListener() {
            @Override
            public void onClick(PopupMenu menu, AdapterView<?> parent, View view, int position, long id) {
                menu.dismiss();
                onHolderMenuClosed();
                HolderBean holder = holders.get(position);
                DBAdapter.setCurrentHolder(MainTabActivity.this, holder.getHolderId());
                switchHolder(holder, false);
            }
        });
        mHolderMenu.showAtLocation(mTitleBar, Gravity.NO_GRAVITY, 0, 0);
        mHolderMenuOpen = true;
        if (TAB_TYPES[mCurrentTab] == NotificationCenter.TYPE_MAIN && mTabs[mCurrentTab] != null
                && mTabs[mCurrentTab].getView() != null) {
            ((MainContentFrag) mTabs[mCurrentTab]).onOpened(new MapInterface.SnapshotCallback() {
                @Override
                public void onSnapshot(Bitmap bitmap) {
                    // The still is in the map's cover now. If the popup has gone meanwhile, the
                    // live map comes back at once.
                    mMainCovered = true;
                    if (!mHolderMenuOpen) {
                        onHolderMenuClosed();
                    }
                }
            });
        }
    }

    private void onHolderMenuClosed() {
        mHolderMenuOpen = false;
        if (mMainCovered) {
            mMainCovered = false;
            if (mTabs[0] != null && mTabs[0].getView() != null) {
                ((MainContentFrag) mTabs[0]).onClosed();
            }
        }
    }
}
