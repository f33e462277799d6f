/*
 * Shows the settings tab for the selected holder: avatar, nickname, a few fixed rows and a grid of
 * feature menus that depends on the holder's device type and admin flag. The holder arrives in the
 * argument bundle and is later replaced through onUpdate. Every change goes through lazyLoad,
 * which repaints only once the view is inflated and the fragment is visible. setViewContent fills
 * the header and has MenuAdapter rebuild its MenuItem list; each MenuItem is its own click
 * listener and opens its target activity with the holder and user attached. With no holder set, a
 * holder-dependent tap opens AddCapsuleActivity instead.
 */
package com.brasavel.capsule.ui.setting;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.brasavel.capsule.R;
import com.brasavel.capsule.base.App;
import com.brasavel.capsule.base.LazyFragment;
import com.brasavel.capsule.bean.HolderBean;
import com.brasavel.capsule.bean.User;
import com.brasavel.capsule.ui.MainTabActivity;
import com.brasavel.capsule.ui.friend.AddCapsuleActivity;
import com.brasavel.capsule.ui.setting.watch.ClockListActivity;
import com.brasavel.capsule.ui.setting.watch.CurriculumActivity;
import com.brasavel.capsule.ui.setting.watch.FamilyNumberActivity;
import com.brasavel.capsule.ui.setting.watch.FollowMember4Gen1Activity;
import com.brasavel.capsule.ui.setting.watch.FollowMember4Gen2Activity;
import com.brasavel.capsule.ui.setting.watch.FollowMemberAndFamilyNumberActivity;
import com.brasavel.capsule.ui.setting.watch.HistoryLocActivity;
import com.brasavel.capsule.ui.setting.watch.HolderBaseInfoActivity;
import com.brasavel.capsule.ui.setting.watch.HolderQRActivity;
import com.brasavel.capsule.ui.setting.watch.SecurityZoneListActivity;
import com.brasavel.capsule.ui.setting.watch.WatchFriendActivity;
import com.brasavel.capsule.ui.setting.watch.WatchSetTimeRangeActivity;
import com.brasavel.capsule.ui.setting.watch.WatchSettingActivity;
import com.brasavel.capsule.ui.setting.watch.WiFiSettingActivity;
import com.brasavel.utils.GlideUtil;
import com.brasavel.utils.Utility;
import com.brasavel.widget.imageview.CircleImageView;
import com.brasavel.widget.textview.SuperTextView;

import java.util.ArrayList;
import java.util.List;

public class SettingFrag extends LazyFragment implements
        MainTabActivity.UpdateAble, View.OnClickListener {

    private static final String TAG = SettingFrag.class.getSimpleName();
    /**
     * Set only in onCreateView, after the injected views exist. lazyLoad checks it so that an
     * onUpdate arriving before inflation does not touch null views.
     */
    public boolean isPrepared;

    /**
     * May be null when no device has been added yet. The header, the menu grid and every click
     * handler treat null as "show placeholders or send the user to add a device".
     */
    private HolderBean currentHolder;
    /**
     * Read from the arguments under "current_user", but newInstance only stores "current_holder",
     * so through that path this stays null and is passed on as a null extra.
     */
    private User currentUser;

    private View mRootView;

    private Context mContext;

    @ViewInject(R.id.ivMaskingLayer)
    private View ivMaskingLayer;

    @ViewInject(R.id.ivHolderAvatar)
    private CircleImageView holderAvatar;
    @ViewInject(R.id.tvHolderNickname)
    private TextView tvHolderNickname;

    @ViewInject(R.id.stvAboutWatch)
    private SuperTextView stvAboutWatch;
    @ViewInject(R.id.stvAddWatch)
    private SuperTextView stvAddWatch;
    @ViewInject(R.id.stvWatchSetting)
    private SuperTextView stvWatchSetting;

    @ViewInject(R.id.gvMenus)
    private GridView gvMenus;
    private MenuAdapter mMenuAdapter;

    public final static int ADD_REQUEST_CODE = 2;
    public static final int ATTENTION = 3;
    public static final int EDITOR_IENTION = 4;

    public boolean isPrepared() {
        return isPrepared;
    }

    @Override
    public void onUpdate(HolderBean bean) {
        // Stores the new holder first so that the repaint done by lazyLoad reads it. If the view
        // is not ready or not visible, the value simply waits for the next lazyLoad.
        this.currentHolder = bean;
        lazyLoad();
    }

    public int getTitleRes() {
        return R.string.Setting;
    }

    public static SettingFrag newInstance(HolderBean selectHolder) {
        final SettingFrag f = new SettingFrag();
        final Bundle args = new Bundle();
        args.putSerializable("current_holder", selectHolder);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getActivity();
        Bundle bundle = getArguments();
        currentHolder = (HolderBean) bundle.getSerializable("current_holder");
        currentUser = (User) bundle.getSerializable("current_user");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.frag_setting, container, false);
        // Injection must run before the adapter is attached, because gvMenus is only filled in by
        // ViewUtils.inject.
        ViewUtils.inject(this, mRootView);
        mMenuAdapter = new MenuAdapter();
        gvMenus.setAdapter(mMenuAdapter);
        // isPrepared is raised before lazyLoad so that the first paint happens right here when the
        // fragment is already visible.
        isPrepared = true;
        lazyLoad();
        return mRootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The bottom line margins of these two rows are reset on every resume, not only once at
        // creation.
        stvAboutWatch.setBottomLineMargin(0);
        stvWatchSetting.setBottomLineMargin(0);
    }

    @Override
    protected void lazyLoad() {
        // isVisible is kept by LazyFragment. Both flags must be true, otherwise nothing is drawn
        // and the next call tries again.
        if (!isPrepared || !isVisible) {
            return;
        }
        setViewContent();
    }

    @Override
    protected void hideHandle() {

    }

    @Override
    public void onDestroyView() {
        // Detaches the root view from its current parent before the base teardown, so the same
        // view object can be added to a parent again later.
        ViewGroup vg = (ViewGroup) mRootView.getParent();
        if (vg != null) {
            vg.removeView(mRootView);
        }
        super.onDestroyView();
    }

    private void setViewContent() {
        // Defaults for a null holder: an empty avatar URL, so the default avatar drawable is used,
        // an empty nickname, and the watch-setting row hidden.
        String avatarUrl = "";
        String nickname = "";
        boolean isAdmin = false;
        boolean isK7OrBoy = true;
        if (currentHolder != null) {
            avatarUrl = currentHolder.getFullAvatar();
            nickname = currentHolder.getHolderName();
            // Admin rights alone are not enough. The holder must also not be of an Android device
            // type, as judged by App.isAndroidDevice, for the watch-setting row to appear.
            isAdmin = currentHolder.isAdmin()
                    && !App.isAndroidDevice(currentHolder.getDevicetype());
            isK7OrBoy = currentHolder != null
                    && (App.isBabyK7(currentHolder.getDevicetype())
                            || currentHolder.getSex() == null
                            || currentHolder.isBoy());
        }
        GlideUtil.showImage(mContext, avatarUrl, holderAvatar,
                R.drawable.avatar_2_def);
        tvHolderNickname.setText(nickname);
        // Called even when the holder is null, so the grid switches to its placeholder menu.
        mMenuAdapter.updateMenu(currentHolder);
        stvWatchSetting.setVisibility(isAdmin ? View.VISIBLE : View.GONE);
    }

    @OnClick({ R.id.set_frag_base_info, R.id.stvAboutWatch,
            R.id.stvWatchSetting, R.id.stvAddWatch, R.id.stvSysSetting })
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.set_frag_base_info:
                // checkHolderNull both tests and redirects, so when it returns true the add-device
                // screen is already starting and nothing else is done.
                if (!checkHolderNull()) {
                    Intent intent = new Intent(mContext, HolderBaseInfoActivity.class);
                    intent.putExtra("current_holder", currentHolder);
                    startActivity(intent);
                }
                break;
            case R.id.stvAboutWatch:
                if (!checkHolderNull()) {
                    Intent qrIntent = new Intent(mContext, HolderQRActivity.class);
                    qrIntent.putExtra("current_holder", currentHolder);
                    qrIntent.putExtra("current_user", currentUser);
                    startActivity(qrIntent);
                }
                break;
            case R.id.stvWatchSetting:
                if (!checkHolderNull()) {
                    Intent intent = new Intent(mContext, WatchSettingActivity.class);
                    intent.putExtra("current_holder", currentHolder);
                    intent.putExtra("current_user", currentUser);
                    startActivity(intent);
                }
                break;
            // Adding a device and opening system settings need no holder, so these two cases skip
            // the null check.
            case R.id.stvAddWatch:
                Intent addIntent = new Intent(mContext, AddCapsuleActivity.class);
                startActivity(addIntent);
                break;
            case R.id.stvSysSetting:
                Intent systemIntent = new Intent(mContext, SystemSettingsActivity.class);
                startActivity(systemIntent);
                break;
        }
    }

    /**
     * Returns true when no holder is set and, as a side effect, starts AddCapsuleActivity. Callers
     * only need to stop what they were doing.
     */
    private boolean checkHolderNull() {
        boolean isNull = false;
        if (currentHolder == null) {
            isNull = true;
            Intent addIntent = new Intent(getActivity(), AddCapsuleActivity.class);
            startActivity(addIntent);
        }
        return isNull;
    }

    /**
     * Backs the menu grid. mItemList is rebuilt by updateMenu, and blank padding cells are
     * appended so the item count is always a multiple of three.
     */
    private class MenuAdapter extends BaseAdapter {

        private List<MenuItem> mItemList = new ArrayList<MenuItem>();
        private int itemHeight;

        public MenuAdapter() {
        }

        @Override
        public int getCount() {
            // Rounds the count up to a multiple of three. For example, 4 items give (4+2)/3*3 = 6
            // cells, 6 items give 6, and 0 items give 0.
            return (mItemList.size() + 2) / 3 * 3;
        }

        @Override
        public MenuItem getItem(int position) {
            // Valid only for positions below mItemList.size(). getView checks this before calling,
            // because padding positions have no item.
            return mItemList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(
                        R.layout.griditem_set_frag_menu, null);
            }
            TextView menuTV = (TextView) convertView;
            if (position == 0) {
                // Records the measured height of the first cell so blank padding cells can be
                // given the same height.
                itemHeight = convertView.getMeasuredHeight();
            }
            if (position < mItemList.size()) {
                MenuItem item = getItem(position);
                // The tag holds the string resource id. MenuItem.onClick reads it to tell class
                // mode from focus time, because both open the same activity.
                menuTV.setTag(item.string);
                menuTV.setText(item.string);
                menuTV.setCompoundDrawablesWithIntrinsicBounds(0, item.drawable, 0, 0);
                menuTV.setBackgroundResource(R.drawable.menu_family_member_items);
                menuTV.setClickable(true);
                menuTV.setOnClickListener(item);
            } else {
                // A recycled convertView may have been a real item, so every property set in the
                // other branch is reset here, including the click listener.
                menuTV.setText("");
                menuTV.setBackgroundColor(0xFFFFFFFF);
                menuTV.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, itemHeight);
                convertView.setLayoutParams(params);
                menuTV.setClickable(false);
                menuTV.setOnClickListener(null);
            }
            return convertView;
        }

        /**
         * Rebuilds the list from scratch. Insertion order is the grid order, so the security,
         * family, history and contacts entries come first and the admin-only entries last.
         */
        public void updateMenu(HolderBean holderBean) {
            mItemList.clear();
            if (holderBean != null) {
                String deviceType = holderBean.getDevicetype();
                if (App.hasGeofencing(deviceType)) {
                    mItemList.add(new MenuItem(R.string.security_setting,
                            R.drawable.icon_set_frag_safe_area, SecurityZoneListActivity.class));
                }
                // 家庭成员
                if (App.isGen1(deviceType)) {
                    // The family-member screen depends on device type: Gen1 devices use one
                    // activity, types "22" and "8" use the combined member and number screen, and
                    // all others use the Gen2 screen.
                    mItemList.add(new MenuItem(R.string.family_members, R.drawable.icon_set_frag_family,
                            FollowMember4Gen1Activity.class));
                } else if ("22".equals(deviceType) || "8".equals(deviceType)) {
                    mItemList.add(new MenuItem(R.string.family_members, R.drawable.icon_set_frag_family,
                            FollowMemberAndFamilyNumberActivity.class));
                    
                }else {
                    mItemList.add(new MenuItem(R.string.family_members, R.drawable.icon_set_frag_family,
                            FollowMember4Gen2Activity.class));
                }
                // 历史轨迹
                mItemList.add(new MenuItem(R.string.set_frag_his_location,
                        R.drawable.icon_set_frag_his_location, HistoryLocActivity.class));
                
                // 家庭号码
                if (App.hasContacts(deviceType)) {
                    mItemList.add(new MenuItem(R.string.sos_set, R.drawable.icon_set_frag_sos_number,
                            FamilyNumberActivity.class));
                }
                
                // The entries in this block appear only for admin holders; each one is still gated
                // by its capability check or by a device-type list.
                if (currentHolder.isAdmin()) {
                    // 查找手表(好友列表)
                    if (App.hasFriends(deviceType)) {
                        mItemList.add(new MenuItem(R.string.watch_friend,
                                R.drawable.icon_set_frag_find_watch, WatchFriendActivity.class));
                    }

                    // 闹钟
                    if (App.hasAlarm(currentHolder.getDevicetype())) {
                        mItemList.add(new MenuItem(R.string.clock_setting,
                                R.drawable.icon_set_frag_clock, ClockListActivity.class));
                    }
                    // 课堂模式
                    if (App.hasClassMode(currentHolder.getDevicetype())) {
                        mItemList.add(new MenuItem(R.string.disbale_when_in_class,
                                R.drawable.icon_set_frag_class, WatchSetTimeRangeActivity.class));
                    }
                    // WiFi、课程表与专注时间
                    if ("18".equals(deviceType) || "24".equals(deviceType)
                            || "25".equals(deviceType)) {
                        mItemList.add(new MenuItem(R.string.wifi_setting,
                                R.drawable.icon_set_frag_wifi, WiFiSettingActivity.class));
                        mItemList.add(new MenuItem(R.string.curriculum_setting,
                                R.drawable.icon_set_flag_curriculum, CurriculumActivity.class));
                        mItemList.add(new MenuItem(R.string.focus_time,
                                R.drawable.icon_set_frag_specialtime,
                                WatchSetTimeRangeActivity.class));
                    } else if ("20".equals(deviceType) || "28".equals(deviceType)
                            || "21".equals(deviceType) || "11".equals(deviceType)
                                    || "22".equals(currentHolder.getDevicetype())
                            || "30".equals(deviceType) || "29".equals(deviceType)) {
                        mItemList.add(new MenuItem(R.string.focus_time,
                                R.drawable.icon_set_frag_specialtime,
                                WatchSetTimeRangeActivity.class));

                        mItemList.add(new MenuItem(R.string.call_limit,
                                R.drawable.icon_set_call_limit,
                                WatchSettingActivity.class));
                    }
                }
            } else {
                // 没有添加手表之前
                mItemList.add(new MenuItem(R.string.security_setting, R.drawable.icon_set_frag_safe_area));
                mItemList.add(new MenuItem(R.string.family_members, R.drawable.icon_set_frag_family));
                mItemList.add(new MenuItem(R.string.set_frag_his_location,
                        R.drawable.icon_set_frag_his_location));
                mItemList.add(new MenuItem(R.string.watch_friend,
                        R.drawable.icon_set_frag_find_watch));
                mItemList.add(new MenuItem(R.string.clock_setting,
                        R.drawable.icon_set_frag_clock));
                mItemList.add(new MenuItem(R.string.disbale_when_in_class,
                        R.drawable.icon_set_frag_class));
            }

            // Runs after the list is rebuilt and before the adapter notifies its observers,
            // passing both the grid and the masking layer view.
            Utility.setGridViewHeightBasedOnChildren(gvMenus, ivMaskingLayer);
            notifyDataSetChanged();
        }
    }

    /**
     * One grid entry: a label resource, a top drawable, and either an activity to open or a
     * runnable to run. The two-argument constructor leaves both null, so such an item only does
     * the holder check.
     */
    private class MenuItem implements View.OnClickListener {
        private int string;
        private int drawable;
        private Class<? extends Activity> activity;
        private Runnable runnable;

        public MenuItem(int string, int drawable, Class<? extends Activity> activity) {
            this.string = string;
            this.drawable = drawable;
            this.activity = activity;
        }

        public MenuItem(int string, int drawable, Runnable runnable) {
            this.string = string;
            this.drawable = drawable;
            this.runnable = runnable;
        }

        public MenuItem(int string, int drawable) {
            this.string = string;
            this.drawable = drawable;
        }

        @Override
        public void onClick(View v) {
            // With no holder, the user is sent to add a device and no target is opened.
            if (checkHolderNull())
                return;
            Context ctx = v.getContext();
            if (activity != null) {
                Intent intent = new Intent(ctx, activity);
                // Disambiguates the two entries that share WatchSetTimeRangeActivity through the
                // tag set in getView: the class-mode label sends type 0 and the focus-time label
                // sends type 1. Any other label sends no type extra.
                if (activity == WatchSetTimeRangeActivity.class) {
                    if ((Integer) v.getTag() == R.string.disbale_when_in_class) {
                        intent.putExtra("type", 0);
                    } else if ((Integer) v.getTag() == R.string.focus_time) {
                        intent.putExtra("type", 1);
                    }
                }
                if (checkHolderNull())
                    return;
                intent.putExtra("current_holder", currentHolder);
                intent.putExtra("current_user", currentUser);
                // Started from the clicked view's context rather than the fragment's stored
                // context.
                ctx.startActivity(intent);
            } else if (this.runnable != null) {
                this.runnable.run();
            }
        }
    }

}
