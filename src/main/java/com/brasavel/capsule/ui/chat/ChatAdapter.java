/*
 * Binds each ChatMsgBean into the layout its MultiTypeSupport picks and owns one MediaPlayer for
 * voice messages. The shared state is mPlayingId: taps set it, bindVoice animates the matching
 * row, and completion, errors and failed downloads put it back to -1. Every change is followed by
 * notifyDataSetChanged so rows redraw. play uses mPlayer directly, so registerListener has to run
 * before a voice message is tapped; release frees the player when the list goes away.
 */
package com.brasavel.capsule.ui.chat;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.lidroid.xutils.util.LogUtils;
import com.recyclerloadandrefresh.library.CommonRecyclerAdapter;
import com.recyclerloadandrefresh.library.MultiTypeSupport;
import com.recyclerloadandrefresh.library.ViewHolder;
import com.brasavel.capsule.R;
import com.brasavel.capsule.bean.ChatMsgBean;
import com.brasavel.capsule.bean.HolderBean;
import com.brasavel.capsule.bean.ReturnBean;
import com.brasavel.capsule.http.ApiEnum;
import com.brasavel.capsule.http.BaseApi;
import com.brasavel.capsule.http.FileApi;
import com.brasavel.utils.CommonUtils;
import com.brasavel.utils.GlideUtil;
import com.brasavel.utils.ToastUtil;

import java.io.File;
import java.util.List;

/**
 * The chat list of one user and one watch, in the layouts ChatFragment's MultiTypeSupport picks:
 * incoming on the left, own on the right. A tap on a voice message plays it (an incoming one is
 * downloaded first when it has no local file); a second tap stops it.
 */
public class ChatAdapter extends CommonRecyclerAdapter<ChatMsgBean> {

    private final Context mContext;
    private final MultiTypeSupport<ChatMsgBean> mSupport;
    /**
     * These two ids pick both the chat store to update and the folder that downloaded voice files
     * go to.
     */
    private final String mUserId;
    private final String mHolderId;
    private MediaPlayer mPlayer;
    /**
     * Row id of the voice message being played or downloaded for playing, -1 when none.
     */
    private int mPlayingId = -1;
    /**
     * One callback serves every download. The message travels as the tag, so each result finds its
     * own row.
     */
    private final BaseApi.Callback mCallback = new DownloadCallback();

    public ChatAdapter(Context ctx, MultiTypeSupport<ChatMsgBean> support, String userId, String holderId,
                       String userMobile, List<ChatMsgBean> data, HolderBean holder) {
        super(ctx, support, data);
        mContext = ctx;
        mSupport = support;
        mUserId = userId;
        mHolderId = holderId;
    }

    /**
     * Creates the player and listens for the end of playback.
     */
    public void registerListener() {
        // An existing player is reused, so repeated calls keep a single instance and only reset
        // its listeners.
        if (mPlayer == null) {
            mPlayer = new MediaPlayer();
        }
        mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // When playback ends, the playing row is cleared and the list redraws so its
                // animation stops.
                mPlayingId = -1;
                notifyDataSetChanged();
            }
        });
        mPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                mPlayingId = -1;
                ToastUtil.show(mContext, mContext.getString(R.string.paly_erreor));
                notifyDataSetChanged();
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener.
                return true;
            }
        });
    }

    @Override
    public void convert(ViewHolder holder, final ChatMsgBean item, int position, int itemViewType) {
        int layoutId = mSupport.getLayoutId(item, position);
        holder.setText(R.id.tv_chat_time, CommonUtils.time2Date(item.getMsgTime(), "MM-dd HH:mm"));
        // Message types 1 and 3 count as voice. The flag is final so the click listener can
        // capture it.
        final boolean voice = AmrManager.isVoice(item.getMsgType());
        if (layoutId == R.layout.listitem_chat_left_voice) {
            bindVoice(holder, item);
        } else if (layoutId == R.layout.listitem_chat_left_exper || layoutId == R.layout.listitem_chat_right_exper) {
            // Type 2 shows sticker art; any other type in these layouts shows emoji art. Both are
            // looked up by the message text.
            holder.setImagetSrc(R.id.iv_chat_sticker, item.getMsgType() == 2
                    ? StickerGridAdapter.getArt(item.getMsg()) : EmojiGridAdapter.getArt(item.getMsg()));
        } else if (layoutId == R.layout.listitem_chat_left_photo) {
            GlideUtil.showImage(mContext, item.getUrl(), (ImageView) holder.getView(R.id.iv_chat_photo));
        } else if (layoutId == R.layout.listitem_chat_right_normal) {
            // Own voice messages share the text layout: one of the two parts is shown.
            holder.setViewVisibility(R.id.tv_chat_content, voice ? View.GONE : View.VISIBLE);
            holder.setViewVisibility(R.id.iv_chat_voice, voice ? View.VISIBLE : View.GONE);
            holder.setViewVisibility(R.id.tv_chat_length, voice ? View.VISIBLE : View.GONE);
            if (voice) {
                bindVoice(holder, item);
            } else {
                holder.setText(R.id.tv_chat_content, item.getMsg());
            }
        } else {
            holder.setText(R.id.tv_chat_content, item.getMsg());
        }
        // Only own messages show send state: state 0 shows the spinner, state 2 shows the failure
        // mark, and state 1 shows neither.
        if (layoutId == R.layout.listitem_chat_right_normal || layoutId == R.layout.listitem_chat_right_exper) {
            holder.setViewVisibility(R.id.pb_chat_sending,
                    item.getState() == AmrManager.STATE_SENDING ? View.VISIBLE : View.GONE);
            holder.setViewVisibility(R.id.iv_chat_failed,
                    item.getState() == AmrManager.STATE_FAILED ? View.VISIBLE : View.GONE);
        }
        // A listener is set on every row, but taps on non-voice rows do nothing.
        holder.setItemOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (voice) {
                    onVoiceClick(item);
                }
            }
        });
    }

    /**
     * Length in seconds, and the playing animation on the message being played.
     */
    private void bindVoice(ViewHolder holder, ChatMsgBean item) {
        // For example, a length of 5 shows 5".
        holder.setText(R.id.tv_chat_length, item.getLength() + "\"");
        // The cast assumes record_play is an animation drawable; only the row whose id matches
        // mPlayingId gets it.
        if (item.getId() == mPlayingId) {
            holder.setImagetSrc(R.id.iv_chat_voice, R.drawable.record_play);
            ((AnimationDrawable) holder.getImageDrawable(R.id.iv_chat_voice)).start();
        } else {
            holder.setImagetSrc(R.id.iv_chat_voice, R.drawable.record_play_normal);
        }
    }

    private void onVoiceClick(ChatMsgBean item) {
        // This is read before stopPlayVoice, which resets mPlayingId.
        boolean again = item.getId() == mPlayingId;
        // Any other playback stops first, so at most one message plays at a time; a second tap on
        // the same message only stops it.
        stopPlayVoice();
        if (again) {
            return;
        }
        mPlayingId = item.getId();
        // A local file is preferred. A stored path whose file is gone falls back to the URL.
        if (!TextUtils.isEmpty(item.getPath()) && new File(item.getPath()).exists()) {
            play(item.getPath());
        } else if (!TextUtils.isEmpty(item.getUrl())) {
            // mPlayingId is already set, so the row animates while downloading; DownloadCallback
            // plays the file only if this id is still the one wanted.
            FileApi.downloadFile(mCallback, item.getUrl(), ChatDbFactory.generateFilePath(mUserId, mHolderId), item);
            notifyDataSetChanged();
        } else {
            // With neither a file nor a URL, nothing can play, so the mark is cleared and a toast
            // explains why.
            mPlayingId = -1;
            ToastUtil.show(mContext, mContext.getString(R.string.message_download_failed));
        }
    }

    private void play(String path) {
        try {
            // setDataSource is only accepted in the Idle state.
            mPlayer.reset();
            mPlayer.setDataSource(path);
            mPlayer.prepare();
            mPlayer.start();
        } catch (Exception e) {
            LogUtils.e("play failed: " + e);
            // This clears the playing row; the notify below redraws in both the success and the
            // failure case.
            mPlayingId = -1;
            ToastUtil.show(mContext, mContext.getString(R.string.paly_erreor));
        }
        notifyDataSetChanged();
    }

    /**
     * Stops the voice message being played, or forgets the one being downloaded.
     */
    public void stopPlayVoice() {
        // During a download the player is not playing, so only mPlayingId is reset. That alone
        // stops the pending download from being played.
        if (mPlayer != null && mPlayer.isPlaying()) {
            mPlayer.stop();
        }
        // The list redraws only when a row was actually marked.
        if (mPlayingId != -1) {
            mPlayingId = -1;
            notifyDataSetChanged();
        }
    }

    public void release() {
        // mPlayer is null afterwards, so registerListener must create a new player before anything
        // plays again.
        stopPlayVoice();
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
    }

    class DownloadCallback extends BaseApi.SampleCallback {
        @Override
        public void onApiResult(boolean success, String msg, ApiEnum apiEnum, ReturnBean<?> result, Object tag) {
            ChatMsgBean item = (ChatMsgBean) tag;
            // Failures for messages that are no longer wanted stay silent.
            if (apiEnum == ApiEnum.DOWNLOAD_FILE && !success && item.getId() == mPlayingId) {
                mPlayingId = -1;
                ToastUtil.show(mContext, mContext.getString(R.string.message_download_failed));
                notifyDataSetChanged();
            }
        }

        /**
         * The file is kept with its message, and played if that message is still the one asked for.
         */
        @Override
        public void onSuccess(Object result, ApiEnum apiEnum, Object tag) {
            if (apiEnum != ApiEnum.DOWNLOAD_FILE) {
                super.onSuccess(result, apiEnum, tag);
                return;
            }
            ChatMsgBean item = (ChatMsgBean) tag;
            String path = ((File) result).getAbsolutePath();
            // The path is also set on the in-memory item, so the next tap plays locally without
            // downloading.
            item.setPath(path);
            ChatDatabase db = ChatDbFactory.createDbWrapper(mContext, mUserId, mHolderId);
            if (db != null) {
                // Storing the path keeps the file linked to its message after the list reloads.
                db.updatePath(item.getId(), path);
            }
            // After release mPlayer is null, so a late download is still stored but not played.
            if (mPlayer != null && item.getId() == mPlayingId) {
                play(path);
            }
        }
    }
}
