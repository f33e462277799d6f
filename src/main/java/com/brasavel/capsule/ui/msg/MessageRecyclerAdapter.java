/*
 * Binds a list of PushMessageData rows into a RecyclerView through CommonRecyclerAdapter, and
 * reacts to taps on a row and on its buttons. convert sets each row's view visibility with
 * setViewByType, then its icon and text with setIconByType, which hands other types to
 * handlerSystemMsg and the two follow-request builders. Accept, refuse and long-press delete send
 * the row's item to SWHttpApi, and the shared ApiCallback takes the replies and updates the local
 * database, the in-memory item and the progress HUD. One MediaPlayer plays records for every row,
 * with currentPlayFlag, adPlaying and localPath tracking which row and file are active. Several
 * paths read mHolder, which comes from setHolder, and callback branches change the list only when
 * a message's holder id matches it.
 */
package com.brasavel.capsule.ui.msg;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import com.lidroid.xutils.util.LogUtils;
import com.recyclerloadandrefresh.library.CommonRecyclerAdapter;
import com.recyclerloadandrefresh.library.MultiTypeSupport;
import com.recyclerloadandrefresh.library.ViewHolder;
import com.brasavel.capsule.R;
import com.brasavel.capsule.base.App;
import com.brasavel.capsule.bean.HolderBean;
import com.brasavel.capsule.bean.PushMessageData;
import com.brasavel.capsule.bean.ReturnBean;
import com.brasavel.capsule.bean.User;
import com.brasavel.capsule.database.DBAdapter;
import com.brasavel.capsule.http.ApiEnum;
import com.brasavel.capsule.http.BaseApi;
import com.brasavel.capsule.http.FileApi;
import com.brasavel.capsule.http.SWHttpApi;
import com.brasavel.capsule.ui.WebViewActivity;
import com.brasavel.capsule.ui.map.PushMsgDetailMapActivity;
import com.brasavel.utils.CommonUtils;
import com.brasavel.utils.StringUtil;
import com.brasavel.utils.ToastUtil;
import com.brasavel.widget.LocationFrequenyDialog;
import com.brasavel.widget.ProgressHUD;

import java.io.File;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Adapter whose rows share one player, one API callback and one click debounce; row listeners are
 * rebuilt on every bind.
 */
public class MessageRecyclerAdapter extends CommonRecyclerAdapter<PushMessageData> {

    private Context mContext;
    private User user;
    /**
     * Local cache path of the record that playRecord asked for most recently. onSuccess compares
     * finished downloads against it, so only that file is played.
     */
    private String localPath;

    /**
     * The player for all rows. playRecord resets it before loading a new file, and that reset also
     * cuts off whatever another row was playing.
     */
    private MediaPlayer mediaPlayer;
    /**
     * Current holder; its name fills some message texts, and its id decides whether a callback
     * result touches this list.
     */
    private HolderBean mHolder;

    /**
     * Receives an empty message with what 0 each time a record finishes playing.
     */
    private Handler mHandler;

    /**
     * Minimum gap in milliseconds between two accepted row taps. Taps at 5000 ms and then 5600 ms:
     * the gap is 600, under 1000, so the second tap is ignored.
     */
    public final static int MIN_CLICK_DELAY_TIME = 1000;

    /**
     * Animation of the record icon of the row that last started playing. It is stopped before any
     * other row's icon is animated.
     */
    private AnimationDrawable adPlaying;

    /**
     * Time in milliseconds of the last row tap that got past the debounce; 0 lets the first tap
     * through.
     */
    private long lastClickTime = 0;

    /**
     * One callback for every request this adapter sends; each reply carries the PushMessageData it
     * concerns as its tag.
     */
    private BaseApi.Callback mApiCallback;

    /**
     * Adapter position of the row whose record is loaded in the player, or -1 when no row holds
     * it.
     */
    private int currentPlayFlag = -1;

    /**
     * Each adapter creates its own MediaPlayer, shared by all rows. The user field is set once,
     * here.
     */
    public MessageRecyclerAdapter(Context context, int mLayoutId, List<PushMessageData> mdatas, Handler handler) {
        super(context, mLayoutId, mdatas);
        this.mContext = context;
        user = App.getUser(mContext);
        mediaPlayer = new MediaPlayer();
        mHandler = handler;
        mApiCallback = new ApiCallback();
    }

    /**
     * Multi-type variant; it sets up the same user, player, handler and callback as the
     * single-layout constructor.
     */
    public MessageRecyclerAdapter(Context context, MultiTypeSupport<PushMessageData> multiTypeSupport, List<PushMessageData> mdatas, Handler handler) {
        super(context, multiTypeSupport, mdatas);
        this.mContext = context;
        user = App.getUser(mContext);
        mediaPlayer = new MediaPlayer();
        mHandler = handler;
        mApiCallback = new ApiCallback();
    }

    /**
     * Several places read the holder's name and id without a null check: photo taps and every
     * holder comparison in ApiCallback.
     */
    public void setHolder(HolderBean holder) {
        mHolder = holder;
    }

    /**
     * Each listener captures this bind's position and holder, and the handlers re-read the item
     * through getItemData(position). Everything below is set again on every bind because rows are
     * recycled.
     */
    @Override
    public void convert(ViewHolder holder, final PushMessageData data, final int position, int type) {
        //handler the button click event
        holder.setOnClickListener(R.id.list_msg_btn_accept, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handlerViewHodlerOnClick(v.getId(), position, holder);
            }
        });
        //handler the button click event
        holder.setOnClickListener(R.id.list_msg_btn_refuse, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handlerViewHodlerOnClick(v.getId(), position, holder);
            }
        });
        //handler the button click event
        holder.setOnClickListener(R.id.list_msg_iv_record, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handlerViewHodlerOnClick(v.getId(), position, holder);
            }
        });
        holder.setItemOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handlerItemOnClick(position);
            }
        });
        holder.setItemOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                showDeleteDialog(position);
                return true;
            }
        });

        //handler set the msg sent time text
        String dateTime = data.getDate();
        // TextUtils.isEmpty counts null as empty, so getDatatime is used when getDate is null or
        // blank. If both are null, formatDate shows the app name.
        if (TextUtils.isEmpty(dateTime)) {
            dateTime = data.getDatatime();
        }
        holder.setText(R.id.tv_time_one, formatDate(dateTime));
        // Order matters: setViewByType sets the visibility first, then setIconByType may override
        // it. For example, handlerSystemMsg hides the arrow and sound layout, and the follow
        // builders show or hide the buttons.
        setViewByType(holder, data.getType());
        //set the icon and content by message type
        setIconByType(holder, data.getType(), data);
        // Only the first row shows the top line. It is hidden explicitly on the other rows so a
        // recycled first row does not keep it.
        if (position == 0) {
            holder.setViewVisibility(R.id.topLine, View.VISIBLE);
        } else {
            holder.setViewVisibility(R.id.topLine, View.GONE);
        }

        // The playing row gets the animated drawable and adPlaying is pointed at it, so later stop
        // and start calls reach the icon that is on screen. Every other row gets the static icon.
        if (currentPlayFlag == position) {
            holder.setImagetSrc(R.id.list_msg_iv_record, R.drawable.record_play);
            adPlaying = (AnimationDrawable) holder.getImageDrawable(R.id.list_msg_iv_record);
            if (mediaPlayer.isPlaying()) {
                adPlaying.start();
            } else {
                adPlaying.stop();
            }
        } else {
            holder.setImagetSrc(R.id.list_msg_iv_record, R.drawable.record_play_normal);
        }
    }

    /**
     * Taps within MIN_CLICK_DELAY_TIME of the last accepted one do nothing. An accepted tap routes
     * by message type and then marks the item read.
     */
    private void handlerItemOnClick(int position) {
        Calendar calendar = Calendar.getInstance();
        long currentTime = calendar.getTimeInMillis();
        if (currentTime - lastClickTime >= MIN_CLICK_DELAY_TIME) {
            lastClickTime = currentTime;
            PushMessageData data = getItemData(position);
            // Opens PhotoViewActivity with the tap URL, date, IMEI and the current holder's name.
            if (data.getType() == 52) {
                Intent intent = new Intent(mContext, PhotoViewActivity.class);
                intent.putExtra("url", data.getFullTapUrl());
                intent.putExtra("date", data.getDate());
                intent.putExtra("imei", data.getImei());
                intent.putExtra("nickname", mHolder.getHolderName());
                mContext.startActivity(intent);
            } else if (data.getType() == 1) {
                if (!StringUtil.isEmpty(data.getFullTapUrl())) {
                    Intent intent = new Intent();
                    intent.setClass(mContext, WebViewActivity.class);
                    intent.putExtra("url", data.getFullTapUrl());
                    mContext.startActivity(intent);
                }
            } else {
                //判断数据是否包含坐标，如果没有，不跳转地图界面，提示暂无坐标
                if (!data.hasDetail()) {
                    return;
                }
                // Coordinates are scaled by 1E6 and truncated to int, e.g. 116.397128 becomes
                // 116397128. A value of 0.0, such as the 0.0 default passed here, or one whose
                // magnitude is below 1e-6, truncates to 0 and shows the coordinate toast instead
                // of the map.
                int lon = (int) (StringUtil.toDouble(data.getLongitude(), 0.0) * 1E6);
                int lat = (int) (StringUtil.toDouble(data.getLatitude(), 0.0) * 1E6);
                if (lon == 0 || lat == 0) {
                    ToastUtil.show(mContext, mContext.getResources().getString(R.string.coordinate_info));
                } else {
                    Intent intent = new Intent(mContext, PushMsgDetailMapActivity.class);
                    intent.putExtra("messagedata", data);
                    mContext.startActivity(intent);
                }
            }
            // Marks the message read in the database first, then in memory, then redraws every row
            // so the read state shows.
            if (data.getIsRead() == 0) {
                DBAdapter.updateIsRead(mContext, data);
                data.setIsRead(1);
                //更新UI
                notifyDataSetChanged();
            }
        }

    }

    /**
     * Most types get an icon plus checkMsg text. Types 15 and 17 build their text from string
     * templates with the holder's name, and 13 sets only the icon because setViewByType has
     * already hidden its text.
     */
    private void setIconByType(ViewHolder holder, int type, PushMessageData data) {
        switch (type) {
            case 1:
            case 19:
                holder.setImagetSrc(R.id.iv_message_type, R.drawable.message_system_icon);
                holder.setText(R.id.tv_content, checkMsg(data));
                break;
            case 14:
                holder.setImagetSrc(R.id.iv_message_type, R.drawable.message_sos_icon);
                holder.setText(R.id.tv_content, checkMsg(data));
                break;
            case 15:
                holder.setImagetSrc(R.id.iv_message_type, R.drawable.message_secrity_icon);
                // Type 15: a non-null msg replaces the template completely. Only null is checked
                // here, so a blank msg or the text "null" is shown as it is.
                String detail = String.format(mContext.getResources().getString(R.string.message_Beyond_the_fence), mHolder != null ? mHolder.getHolderName() : "");
                holder.setText(R.id.tv_content, data.getMsg() != null ? data.getMsg() : detail);
                break;
            case 25:
                holder.setImagetSrc(R.id.iv_message_type, R.drawable.message_call_icon);
                holder.setText(R.id.tv_content, checkMsg(data));
                break;
            case 24:
                holder.setImagetSrc(R.id.iv_message_type, R.drawable.message_move_icon);
                holder.setText(R.id.tv_content, checkMsg(data));
                break;
            case 20:
                holder.setImagetSrc(R.id.iv_message_type, R.drawable.message_nomove_icon);
                holder.setText(R.id.tv_content, checkMsg(data));
                break;
            case 53:
                holder.setImagetSrc(R.id.iv_message_type, R.drawable.message_falloff_icon);
                holder.setText(R.id.tv_content, checkMsg(data));
                break;
            case 17:
                holder.setImagetSrc(R.id.iv_message_type, R.drawable.message_electic_icon);
                // Type 17: a non-null msg goes on its own line above the formatted template, e.g.
                // msg "20%" gives "20%\n" followed by the template.
                detail = String.format(Locale.getDefault(), mContext.getString(R.string.message_electricity_shortage), mHolder != null ? mHolder.getHolderName() : "");
                if (data.getMsg() != null) {
                    detail = data.getMsg() + "\n" + detail;
                }
                holder.setText(R.id.tv_content, detail);
                break;
            case 12:
                holder.setImagetSrc(R.id.iv_message_type, R.drawable.message_location_icon);
                holder.setText(R.id.tv_content, checkMsg(data));
                break;
            case 26:
                holder.setImagetSrc(R.id.iv_message_type, R.drawable.message_poweroff_icon);
                holder.setText(R.id.tv_content, checkMsg(data));
                break;
            case 21:
                holder.setImagetSrc(R.id.iv_message_type, R.drawable.message_money_icon);
                holder.setText(R.id.tv_content, checkMsg(data));
                break;
            case 52:
                holder.setImagetSrc(R.id.iv_message_type, R.drawable.icon_fun_block_rmon_pic);
                holder.setText(R.id.tv_content, checkMsg(data));
                break;
            case 13:
                holder.setImagetSrc(R.id.iv_message_type, R.drawable.message_record_icon);
                break;
            case 27:
                holder.setImagetSrc(R.id.iv_message_type, R.drawable.message_friend_icon);
                holder.setText(R.id.tv_content, checkMsg(data));
                break;
            case 28:
                holder.setImagetSrc(R.id.iv_message_type, R.drawable.message_important_notice);
                holder.setText(R.id.tv_content, checkMsg(data));
                break;
            // Every type not listed above goes to handlerSystemMsg, which overrides part of the
            // visibility that setViewByType set.
            default:
                handlerSystemMsg(holder, data);
                break;
        }
    }

    /**
     * Hides the arrow and sound layout and sets the system icon for all remaining types. Types 4
     * and 5 then get the follow-request text and buttons, and any other type gets only checkMsg
     * text.
     */
    private void handlerSystemMsg(ViewHolder holder, PushMessageData data) {
        holder.setViewVisibility(R.id.iv_right, View.GONE);
        holder.setImagetSrc(R.id.iv_message_type, R.drawable.message_system_icon);
        holder.setViewVisibility(R.id.list_msg_layout_sound, View.GONE);
        switch (data.getType()) {
            case 4:
                handlerApplyFollowMsg(holder, data);
                break;
            case 5:
                hanlerInviteFollowMsg(holder, data);
                break;
            default:
                holder.setText(R.id.tv_content, checkMsg(data));
                break;
        }
    }

    /**
     * The side is decided by comparing the admin id with the user read fresh from App.getUser, not
     * with the user cached at construction. The inviting side gets a three-argument template and
     * no buttons. The invited side gets a two-argument template and buttons that depend on state.
     */
    private void hanlerInviteFollowMsg(ViewHolder holder, PushMessageData data) {
        String holderName;
        String content;
        String from;
        String to;
        // Inviting side: from and to are the admin's and member's mobiles passed through
        // respaceJtoA, and the device falls back from name to IMEI.
        if (data.getAdminId() == App.getUser(mContext).getId()) {
            //邀请方
            content=mContext.getString(R.string.message_phone_apply_other_attention);
            from = CommonUtils.respaceJtoA(data.getAdminMobile());
            to = CommonUtils.respaceJtoA(data.getMemberMobile());
            String member;
            if (!StringUtil.isEmpty(data.getName())) {
                member = data.getName();
            }else{
                member = data.getImei();
            }
            content=String.format(content, from, to,member);
            holder.setViewVisibility(R.id.list_msg_layout_btn, View.GONE);
        } else {
            //被邀请方
            if (!TextUtils.isEmpty(data.getName())) {
                holderName = data.getName();
            } else {
                holderName = data.getImei();
            }

            // If the admin mobile is empty, the sender is shown by the device name, or by the IMEI
            // when the name is empty too.
            if (TextUtils.isEmpty(data.getAdminMobile())) {
                from = holderName;
            } else {
                from = CommonUtils.respaceJtoA(data.getAdminMobile());
            }
            content = String.format(mContext.getString(R.string.message_phone_apply_attention), from, holderName);
            holder.setViewVisibility(R.id.list_msg_layout_btn, View.VISIBLE);
            // State 1 leaves only a disabled accept button labelled has_agreed, and -1 only a
            // disabled refuse button labelled has_refuse. On the invited side, state 0 hides the
            // whole button layout.
            switch (data.getState()) {
                case 1:
                    holder.setViewVisibility(R.id.list_msg_btn_accept, View.VISIBLE);
                    holder.setViewVisibility(R.id.list_msg_btn_refuse, View.GONE);
                    holder.setText(R.id.list_msg_btn_accept, R.string.has_agreed);
                    holder.setClickEnabled(R.id.list_msg_btn_accept, false);
                    holder.setClickEnabled(R.id.list_msg_btn_refuse, false);
                    break;
                case 0:
                    holder.setViewVisibility(R.id.list_msg_layout_btn, View.GONE);
                    break;
                case -1:
                    holder.setViewVisibility(R.id.list_msg_btn_accept, View.GONE);
                    holder.setViewVisibility(R.id.list_msg_btn_refuse, View.VISIBLE);
                    holder.setText(R.id.list_msg_btn_refuse, R.string.has_refuse);
                    holder.setClickEnabled(R.id.list_msg_btn_accept, false);
                    holder.setClickEnabled(R.id.list_msg_btn_refuse, false);
                    break;
            }
        }
        // Both branches write the content text only here, after the branch has built it.
        holder.setText(R.id.tv_content,content);
    }

    /**
     * Compares the member id with the user cached at construction. On the member side, state 0
     * hides the buttons. On the other side, state 0 shows enabled agree and refuse buttons.
     */
    private void handlerApplyFollowMsg(ViewHolder holder, PushMessageData data) {
        if (data.getMemberId() == user.getId()) {
            //被申请方
            if (!StringUtil.isEmpty(data.getName())) {
                holder.setText(R.id.tv_content, String.format(mContext.getString(R.string.message_apply_attention), data.getName()));
            } else {
                holder.setText(R.id.tv_content, String.format(mContext.getString(R.string.message_apply_attention), data.getImei()));
            }
            switch (data.getState()) {
                case 1:
                    holder.setViewVisibility(R.id.list_msg_layout_btn, View.VISIBLE);
                    holder.setViewVisibility(R.id.list_msg_btn_accept, View.VISIBLE);
                    holder.setViewVisibility(R.id.list_msg_btn_refuse, View.GONE);
                    holder.setText(R.id.list_msg_btn_accept, R.string.has_agreed);
                    holder.setClickEnabled(R.id.list_msg_btn_accept, false);
                    holder.setClickEnabled(R.id.list_msg_btn_refuse, false);
                    break;
                case 0:
                    holder.setViewVisibility(R.id.list_msg_layout_btn, View.GONE);
                    break;
                case -1:
                    holder.setViewVisibility(R.id.list_msg_layout_btn, View.VISIBLE);
                    holder.setViewVisibility(R.id.list_msg_btn_accept, View.GONE);
                    holder.setViewVisibility(R.id.list_msg_btn_refuse, View.VISIBLE);
                    holder.setText(R.id.list_msg_btn_refuse, R.string.has_refuse);
                    holder.setClickEnabled(R.id.list_msg_btn_accept, false);
                    holder.setClickEnabled(R.id.list_msg_btn_refuse, false);
                    break;
            }

        } else {
            // The text shows the member's mobile and then the device name, or the IMEI when the
            // name is empty. State 1 below replaces it with the _agree template.
            if (!StringUtil.isEmpty(data.getName())) {
                holder.setText(R.id.tv_content, String.format(mContext.getString(R.string.message_apply_attention_byphone), data.getMemberMobile(), data.getName()));
            } else {
                holder.setText(R.id.tv_content, String.format(mContext.getString(R.string.message_apply_attention_byphone), data.getMemberMobile(), data.getImei()));
            }
            // The layout is made visible before the switch, so states 1, 0 and -1 only choose
            // which button shows and what it says.
            holder.setViewVisibility(R.id.list_msg_layout_btn, View.VISIBLE);
            switch (data.getState()) {
                case 1:
                    if (!StringUtil.isEmpty(data.getName())) {
                        holder.setText(R.id.tv_content, String.format(mContext.getString(R.string.message_apply_attention_byphone_agree), data.getMemberMobile(), data.getName()));
                    } else {
                        holder.setText(R.id.tv_content, String.format(mContext.getString(R.string.message_apply_attention_byphone_agree), data.getMemberMobile(), data.getImei()));
                    }
                    holder.setViewVisibility(R.id.list_msg_btn_accept, View.VISIBLE);
                    holder.setViewVisibility(R.id.list_msg_btn_refuse, View.GONE);
                    holder.setText(R.id.list_msg_btn_accept, R.string.has_agreed);
                    holder.setClickEnabled(R.id.list_msg_btn_accept, false);
                    holder.setClickEnabled(R.id.list_msg_btn_refuse, false);
                    break;
                case 0:
                    // Both branches set the same visibility and labels.
                    if (data.getMemberId() == user.getId()) {
                        //所有者
                        holder.setViewVisibility(R.id.list_msg_btn_accept, View.VISIBLE);
                        holder.setViewVisibility(R.id.list_msg_btn_refuse, View.VISIBLE);
                        holder.setText(R.id.list_msg_btn_accept, R.string.agree);
                        holder.setText(R.id.list_msg_btn_refuse, R.string.refuse);
                    } else {
                        //信息接收人
                        holder.setViewVisibility(R.id.list_msg_btn_accept, View.VISIBLE);
                        holder.setViewVisibility(R.id.list_msg_btn_refuse, View.VISIBLE);
                        holder.setText(R.id.list_msg_btn_accept, R.string.agree);
                        holder.setText(R.id.list_msg_btn_refuse, R.string.refuse);
                    }
                    // The only place the buttons are enabled, so only a state-0 row seen from the
                    // non-member side can send passApply or refuseApply.
                    holder.setClickEnabled(R.id.list_msg_btn_accept, true);
                    holder.setClickEnabled(R.id.list_msg_btn_refuse, true);
                    break;
                case -1:
                    holder.setViewVisibility(R.id.list_msg_btn_accept, View.GONE);
                    holder.setViewVisibility(R.id.list_msg_btn_refuse, View.VISIBLE);
                    holder.setText(R.id.list_msg_btn_refuse, R.string.has_refuse);
                    holder.setClickEnabled(R.id.list_msg_btn_accept, false);
                    holder.setClickEnabled(R.id.list_msg_btn_refuse, false);
                    break;
            }
        }
    }

    /**
     * Every branch sets all four views, so a recycled row never keeps the layout of another type.
     * Types 52 and the default get the same layout. The listed types add the right arrow, and 13
     * swaps the text for the sound layout.
     */
    private void setViewByType(ViewHolder holder, int type) {
        switch (type) {
            case 13:
                holder.setViewVisibility(R.id.iv_right, View.GONE);
                holder.setViewVisibility(R.id.list_msg_layout_btn, View.GONE);
                holder.setViewVisibility(R.id.list_msg_layout_sound, View.VISIBLE);
                holder.setViewVisibility(R.id.tv_content, View.GONE);
                break;
            case 14:
            case 25:
            case 15:
            case 26:
            case 24:
            case 20:
            case 17:
            case 12:
                holder.setViewVisibility(R.id.iv_right, View.VISIBLE);
                holder.setViewVisibility(R.id.list_msg_layout_btn, View.GONE);
                holder.setViewVisibility(R.id.list_msg_layout_sound, View.GONE);
                holder.setViewVisibility(R.id.tv_content, View.VISIBLE);
                break;
            case 52:
                holder.setViewVisibility(R.id.iv_right, View.GONE);
                holder.setViewVisibility(R.id.list_msg_layout_btn, View.GONE);
                holder.setViewVisibility(R.id.list_msg_layout_sound, View.GONE);
                holder.setViewVisibility(R.id.tv_content, View.VISIBLE);
                break;
            default:
                holder.setViewVisibility(R.id.iv_right, View.GONE);
                holder.setViewVisibility(R.id.list_msg_layout_btn, View.GONE);
                holder.setViewVisibility(R.id.list_msg_layout_sound, View.GONE);
                holder.setViewVisibility(R.id.tv_content, View.VISIBLE);
                break;
        }
    }


    /**
     * Splits the value at spaces. The first part goes to CommonUtils.getDay, and the second is cut
     * at its last colon to drop the seconds. The row then shows a day label or month-day, a line
     * break, then the hours and minutes.
     */
    public String formatDate(String dateTime) {
        // Returned unchanged when the value has no space, e.g. a bare date.
        String liveTime = " ";

        // With no date at all, the row shows the app name in the time slot.
        if (dateTime == null) {
            liveTime = mContext.getString(R.string.app_name);
        } else {
            String[] times = dateTime.split(" ");
            if (times.length > 1) {
                long day = CommonUtils.getDay(times[0]);
                String hoursecend = "";
                int position = times[1].lastIndexOf(":") - 1;
                // Keeps everything before the last colon only when that colon is at index 2 or
                // later. "12:30:45" has its last colon at 5, gives position 4 and yields "12:30".
                // "1:05" gives position 0 and leaves the time empty.
                if (position > 0) {
                    hoursecend = times[1].substring(0, times[1].lastIndexOf(":"));
                }
                // getDay returning 0 picks the home_today label and 1 picks home_yestoday; any
                // other value shows the date.
                if (day == 0) {
                    liveTime = " " + mContext.getString(R.string.home_today) + "\r\n" + hoursecend;
                } else if (day == 1) {
                    liveTime = " " + mContext.getString(R.string.home_yestoday) + "\r\n" + hoursecend;
                } else {
                    // With at least three dash-separated fields, only the second and third are
                    // kept, so "A-B-C" shows as "B-C". Shorter dates are shown whole.
                    String[] dateParts = times[0].split("-");
                    if (dateParts.length > 2) {
                        liveTime = dateParts[1] + "-" + dateParts[2] + "\r\n" + hoursecend;
                    } else {
                        liveTime = times[0] + "\r\n" + hoursecend;
                    }
                }
            }
        }

        return liveTime;
    }

    /**
     * Prefers the remark, then msg, skipping values that are empty or the literal text "null". A
     * remark of "null" with msg "Hi" gives "Hi", and when neither passes the result is "".
     */
    private String checkMsg(PushMessageData data) {
        String msg;
        if (!StringUtil.isEmpty(data.getRemark()) && !data.getRemark().equals("null")) {
            msg = data.getRemark();
        } else if (!StringUtil.isEmpty(data.getMsg()) && !data.getMsg().equals("null")) {
            msg = data.getMsg();
        } else {
            msg = "";
        }
        return msg;
    }


    /**
     * Accept and refuse show a progress HUD and send the item. ApiCallback dismisses the HUD when
     * the reply comes. The record icon toggles the player for this row or moves it to this row.
     */
    private void handlerViewHodlerOnClick(int viewId, int position, ViewHolder hodler) {
        PushMessageData data = getItemData(position);
        switch (viewId) {
            case R.id.list_msg_btn_accept:
                LogUtils.e("memberid:" + String.valueOf(data.getMemberId()) + "****imei:" + data.getImei() + "*****messageId" + String.valueOf(data.getMessageId()));
                ProgressHUD.showProgress(mContext, R.string.loading);
                SWHttpApi.passApply(mApiCallback, data);
                break;
            case R.id.list_msg_btn_refuse://拒绝申请
                ProgressHUD.showProgress(mContext, R.string.loading);
                SWHttpApi.refuseApply(mApiCallback, data);
                break;
            case R.id.list_msg_iv_record:
                LogUtils.e("isPlay:" + adPlaying);
                // Stops the animation of whichever row last played, which may not be this row.
                if (adPlaying != null) {
                    adPlaying.stop();
                }
                // Same row tapped again: pause if playing, otherwise resume from where it paused.
                // Pausing keeps currentPlayFlag, so the next tap on this row resumes rather than
                // reloading.
                if (currentPlayFlag == position) {
                    if (mediaPlayer.isPlaying()) {
                        mediaPlayer.pause();
                    } else {
                        mediaPlayer.start();
                        hodler.setImagetSrc(R.id.list_msg_iv_record, R.drawable.record_play);
                        adPlaying = (AnimationDrawable) hodler.getImageDrawable(R.id.list_msg_iv_record);
                        adPlaying.start();
                        // The listener is set again on each resume. On completion it frees the
                        // row, stops the animation and sends message 0 to mHandler.
                        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            @Override
                            public void onCompletion(MediaPlayer mp) {
                                currentPlayFlag = -1;
                                adPlaying.stop();
                                mHandler.sendEmptyMessage(0);
                            }
                        });
                    }
                    break;
                }
                // A new row claims the player before loading. If playRecord fails, ToastFileEorrer
                // sets the flag back to -1.
                currentPlayFlag = position;
                hodler.setImagetSrc(R.id.list_msg_iv_record, R.drawable.record_play);
                adPlaying = (AnimationDrawable) hodler.getImageDrawable(R.id.list_msg_iv_record);
                adPlaying.start();
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        currentPlayFlag = -1;
                        adPlaying.stop();
                        mHandler.sendEmptyMessage(0);
                    }
                });
                if (!playRecord(data, hodler)) {
                    ToastFileEorrer();
                }

                break;
        }
    }

    /**
     * Returns false only when nothing can play: the tap URL is empty or an exception was thrown. A
     * true result may mean a download has only started, with playback beginning in
     * ApiCallback.onSuccess.
     */
    private boolean playRecord(PushMessageData bean, ViewHolder hodler) {
        try {
            String fullURL = bean.getFullTapUrl();
            String fileName;
            if (StringUtil.isEmpty(fullURL)) {
                ToastUtil.show(mContext, mContext.getString(R.string.message_download_failed));
                adPlaying.stop();
                hodler.setImagetSrc(R.id.list_msg_iv_record, R.drawable.record_play_normal);
                return false;
            }
            // The cache file name is the text after the last slash, so a URL ending in /abc.amr is
            // stored as Voice/abc.amr under CommonUtils.getDir.
            fileName = fullURL.substring(fullURL.lastIndexOf("/") + 1, fullURL.length());
            localPath = CommonUtils.getDir(mContext) + "Voice/" + fileName;
            // MediaPlayer accepts setDataSource only in its idle state, which reset restores. This
            // line runs before both the cached and the download path.
            mediaPlayer.reset();
            // A cached file is prepared synchronously and started here. A missing file is
            // downloaded to localPath, and onSuccess starts it later.
            if (new File(localPath).exists()) {
                mediaPlayer.setDataSource(localPath);
                mediaPlayer.prepare();
                mediaPlayer.start();
            } else {
                FileApi.downloadFile(mApiCallback, fullURL, localPath, bean);
            }
        } catch (Exception e) {
            e.printStackTrace();
            hodler.setImagetSrc(R.id.list_msg_iv_record, R.drawable.record_play_normal);
            return false;
        }
        return true;
    }

    /**
     * The row gives up the player, so a later tap on it starts the record afresh.
     */
    private void ToastFileEorrer() {
        ToastUtil.show(mContext, mContext.getString(R.string.paly_erreor));
        adPlaying.stop();
        currentPlayFlag = -1;
    }

    /**
     * Stops only a player that is playing; a paused player is left as it is. currentPlayFlag and
     * the animation are not touched here.
     */
    public void stopPlay() {
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
        }
    }

    /**
     * Clears the playing row without touching the player or the animation, so the next tap on any
     * row goes through playRecord, which resets the player.
     */
    public void resetCurrentPlayFlag() {
        currentPlayFlag = -1;
    }

    /**
     * Frees the shared player; the adapter plays nothing afterwards.
     */
    public void release() {
        mediaPlayer.release();
    }

    /**
     * mContext is cast to Activity to get a layout inflater, so this adapter's context must be an
     * Activity for a long-press to work.
     */
    private void showDeleteDialog(final int position) {
        View popView = ((Activity)mContext).getLayoutInflater().inflate(R.layout.dialog_message_delete,
                null);
        Button btn_cancel = (Button) popView.findViewById(R.id.btn_cancel);
        Button btn_ok = (Button) popView.findViewById(R.id.btn_ok);

        final LocationFrequenyDialog dialong = new LocationFrequenyDialog(mContext,
                R.style.dw_dialog, popView);

        // The item is fetched when the dialog opens, so OK deletes the message that was
        // long-pressed.
        final PushMessageData data = getItemData(position);
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialong.dismiss();
            }
        });
        btn_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialong.dismiss();
                ProgressHUD.showProgress(mContext, R.string.zzsc);
                // Push messages and system messages use different delete requests. Both replies
                // are handled by the same case in ApiCallback.
                if (data.isPushMsg()) {
                    SWHttpApi.delPushMessage(mApiCallback, data);
                } else {
                    SWHttpApi.delSystemMsgList(mApiCallback, data);
                }
            }
        });
        dialong.show();
    }

    /**
     * onApiResult handles delete, apply and download-failure replies. onSuccess handles finished
     * downloads and passes other successes to the base class. Every tag is the PushMessageData the
     * request was sent with.
     */
    class ApiCallback extends BaseApi.SampleCallback {
        @Override
        public void onApiResult(boolean success, String msg, ApiEnum cmdCode, ReturnBean<?> result, Object tag) {
            LogUtils.e("suc:" + success + ",result:" + result);

            // A successful delete always removes the row from the database. The list and the HUD
            // change only when the message belongs to the current holder, so a reply arriving
            // after a holder switch leaves this list alone.
            switch (cmdCode) {
                case DEL_PUSH_MESSAGE:
                case DEL_SYSMSG:
                    PushMessageData data = (PushMessageData) tag;
                    if (success) {
                        DBAdapter.deletePushData(mContext, data.getMessageId());
                        if (data.getHolderId() == mHolder.getHolderId()) {
                            removeData(data);
                            notifyDataSetChanged();
                            ProgressHUD.dismissProgress(mContext);
                        }
                    } else {
                        if (data.getHolderId() == mHolder.getHolderId()) {
                            if (result != null) {
                                ProgressHUD.dismissProgress(mContext, false, result.getMessage());
                            } else {
                                ProgressHUD.dismissProgress(mContext, false, R.string.progress_dialog_msg_failed_default);
                            }
                        }
                    }
                    break;
                case PASS_APPLY:
                case AGREE_REFUSE:
                    PushMessageData pushMsg = (PushMessageData) tag;
                    if (success) {
                        // PASS_APPLY stores state 1 and AGREE_REFUSE stores -1, first in the
                        // database and then on the in-memory item. The redraw then shows the
                        // disabled agreed or refused button through the follow builders.
                        DBAdapter.updatePushDataState(mContext, pushMsg.getMessageId(), cmdCode == ApiEnum.PASS_APPLY ? 1 : -1);
                        pushMsg.setState(cmdCode == ApiEnum.PASS_APPLY ? 1 : -1);
                    }
                    // The success or failure HUD and the redraw happen only for messages of the
                    // current holder; the stored state above is updated either way.
                    if (pushMsg.getHolderId() == mHolder.getHolderId()) {
                        if (success) {
                            notifyDataSetChanged();
                            ProgressHUD.dismissProgress(mContext, true, R.string.message_operation_success);
                        } else {
                            ProgressHUD.dismissProgress(mContext, false, R.string.message_operation_failed);
                        }
                    }
                    break;
                case DOWNLOAD_FILE:
                    // The record could not be fetched, so nothing plays.
                    ToastFileEorrer();
                    break;
            }
        }

        @Override
        public void onSuccess(Object result, ApiEnum apiEnum, Object tag) {
            // Nothing happens for a message of another holder: no playback, and no forwarding to
            // the base class.
            PushMessageData pushMsg = (PushMessageData) tag;
            if (pushMsg.getHolderId() == mHolder.getHolderId()) {
                if (apiEnum == ApiEnum.DOWNLOAD_FILE) {
                    // Only the most recently requested record (localPath) plays; an earlier
                    // download that ends later is dropped.
                    if (!result.equals(new File(localPath))) {
                        return;
                    }
                    try {
                        // There is no reset here. This relies on the reset that playRecord did
                        // before starting the download.
                        mediaPlayer.setDataSource(localPath);
                        mediaPlayer.prepare();
                        mediaPlayer.start();
                    } catch (Exception e) {
                        e.printStackTrace();
                        // On a prepare or start failure the animation stops and the row lets go of
                        // the player. The next playRecord call resets the player before reuse.
                        ToastFileEorrer();
                    }
                } else {
                    super.onSuccess(result, apiEnum, tag);
                }
            }
        }
    }
}
