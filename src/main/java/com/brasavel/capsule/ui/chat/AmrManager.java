package com.brasavel.capsule.ui.chat;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.lidroid.xutils.util.LogUtils;
import com.brasavel.capsule.base.App;
import com.brasavel.capsule.bean.ChatMsgBean;
import com.brasavel.capsule.bean.HolderBean;
import com.brasavel.capsule.bean.ReturnBean;
import com.brasavel.capsule.bean.User;
import com.brasavel.capsule.database.DBAdapter;
import com.brasavel.capsule.http.ApiEnum;
import com.brasavel.capsule.http.BaseApi;
import com.brasavel.capsule.http.FileApi;
import com.brasavel.capsule.http.SWHttpApi;
import com.brasavel.capsule.push.NotificationCenter;

import java.io.File;

/**
 * Sends the user's chat messages to a watch and stores the watch's messages. Every message goes to
 * the chat store of its user and watch first, so the chat list shows it at once.
 */
public class AmrManager {

    /**
     * Message states in the chat store.
     */
    public static final int STATE_SENDING = 0;
    public static final int STATE_SENT = 1;
    public static final int STATE_FAILED = 2;

    public interface SendMessageListener {
        /**
         * A message was stored and is being sent.
         */
        void onSendMessage();

        /**
         * The server answered a send; the message is marked sent or failed.
         */
        void onSendMessageSuccess();

        /**
         * A message from the watch was stored.
         */
        void onGetMessage();
    }

    private static AmrManager sManager;

    private final Context mContext;
    private SendMessageListener mListener;
    private final BaseApi.Callback mCallback = new ApiCallback();

    private AmrManager(Context context) {
        mContext = context;
    }

    public static synchronized AmrManager getManager(Context context) {
        Context appContext = context.getApplicationContext();
        if (sManager == null || sManager.mContext != appContext) {
            sManager = new AmrManager(appContext);
        }
        return sManager;
    }

    public void setSendMessageListener(SendMessageListener listener) {
        mListener = listener;
    }

    static boolean isVoice(int msgType) {
        return msgType == 1 || msgType == 3;
    }

    /**
     * Stores bean (from = user id, to = holder id) as an outgoing message being sent and sends it:
     * a voice message uploads its file with its length, any other message sends its text. The
     * watch kind and the last flag do not change the request.
     */
    public void uploadAmr(ChatMsgBean bean, boolean isAndroidDevice, boolean flag) {
        ChatDatabase db = ChatDbFactory.createDbWrapper(mContext, bean.getFrom(), bean.getTo());
        if (db == null) {
            return;
        }
        bean.setDirection(1);
        bean.setState(STATE_SENDING);
        bean.setId(db.insert(bean));
        if (mListener != null) {
            mListener.onSendMessage();
        }
        int userId = Integer.parseInt(bean.getFrom());
        long holderId = Long.parseLong(bean.getTo());
        if (isVoice(bean.getMsgType())) {
            SWHttpApi.sendVoice(mCallback, userId, holderId, bean.getPath(), bean.getLength(), bean);
        } else {
            SWHttpApi.sendChatMsg(mCallback, userId, holderId, bean.getMsgType(), bean.getMsg(), bean);
        }
    }

    /**
     * A chat push from a watch: stored as an incoming message in the chat of the signed-in user
     * and that watch. A voice file is downloaded first; if that fails the message is stored
     * without it and the list downloads it when played.
     */
    public void receiveMessage(String json) {
        User user = App.getUser(mContext);
        ChatMsgBean bean = new Gson().fromJson(json, ChatMsgBean.class);
        if (user == null || bean == null) {
            LogUtils.e("chat message dropped, user:" + user);
            return;
        }
        bean.setFrom(String.valueOf(user.getId()));
        bean.setTo(String.valueOf(bean.getHolderId()));
        bean.setDirection(0);
        bean.setState(STATE_SENT);
        if (isVoice(bean.getMsgType()) && !TextUtils.isEmpty(bean.getUrl())) {
            FileApi.downloadFile(mCallback, bean.getUrl(),
                    ChatDbFactory.generateFilePath(bean.getFrom(), bean.getTo()), bean);
        } else {
            storeReceived(bean);
        }
    }

    private void storeReceived(ChatMsgBean bean) {
        ChatDatabase db = ChatDbFactory.createDbWrapper(mContext, bean.getFrom(), bean.getTo());
        if (db == null) {
            return;
        }
        bean.setId(db.insert(bean));
        HolderBean current = DBAdapter.getCurrentHolder(mContext);
        boolean isCurrentHolder = current != null && current.getHolderId() == bean.getHolderId();
        // The chat tab is marked unless the chat with this watch is on screen.
        if (!isCurrentHolder || !isChatShown()) {
            NotificationCenter.setTabNew(mContext, NotificationCenter.TYPE_CHAT, true, bean.getHolderId());
        }
        // The chat lists the current watch only, so only its messages are handed on.
        if (isCurrentHolder && mListener != null) {
            mListener.onGetMessage();
        }
    }

    private boolean isChatShown() {
        if (!(mListener instanceof Fragment)) {
            return false;
        }
        Fragment chat = (Fragment) mListener;
        return chat.isResumed() && chat.isVisible() && chat.getUserVisibleHint();
    }

    class ApiCallback extends BaseApi.SampleCallback {
        @Override
        public void onApiResult(boolean success, String msg, ApiEnum apiEnum, ReturnBean<?> result, Object tag) {
            ChatMsgBean bean = (ChatMsgBean) tag;
            switch (apiEnum) {
                case SEND_VOICE:
                case SEND_CHAT_MSG:
                    long messageId = 0;
                    if (success && result != null && result.getData() instanceof Number) {
                        messageId = ((Number) result.getData()).longValue();
                    }
                    bean.setState(success ? STATE_SENT : STATE_FAILED);
                    bean.setMessageId(messageId);
                    ChatDatabase db = ChatDbFactory.createDbWrapper(mContext, bean.getFrom(), bean.getTo());
                    if (db != null) {
                        db.updateState(bean.getId(), bean.getState(), messageId);
                    }
                    if (mListener != null) {
                        mListener.onSendMessageSuccess();
                    }
                    break;
                case DOWNLOAD_FILE:
                    // A failed download keeps the message, without its file.
                    if (!success) {
                        storeReceived(bean);
                    }
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onSuccess(Object result, ApiEnum apiEnum, Object tag) {
            if (apiEnum == ApiEnum.DOWNLOAD_FILE) {
                ChatMsgBean bean = (ChatMsgBean) tag;
                bean.setPath(((File) result).getAbsolutePath());
                storeReceived(bean);
            } else {
                super.onSuccess(result, apiEnum, tag);
            }
        }
    }
}
