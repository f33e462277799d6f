package com.brasavel.capsule.http;

import com.brasavel.capsule.bean.Baby2MainData;
import com.brasavel.capsule.bean.BabyPictureBean;
import com.brasavel.capsule.bean.BabyZonePictureBean;
import com.brasavel.capsule.bean.CheckUpdateBean;
import com.brasavel.capsule.bean.HolderBean;
import com.brasavel.capsule.bean.HolderPositionDto;
import com.brasavel.capsule.bean.Oauth2LoginBean;
import com.brasavel.capsule.bean.PushMessageData;
import com.brasavel.capsule.bean.RecommendInfo;
import com.brasavel.capsule.bean.ThirdPartyAttrBean;
import com.brasavel.capsule.bean.ThirdPartyLoginBean;
import com.google.gson.reflect.TypeToken;
import com.lidroid.xutils.http.HttpHandler;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The calls of the watch service. Each one posts one request (see BaseApi) and answers the
 * callback with its ApiEnum; calls without a tag argument answer with the tag named in their
 * comment, or null.
 */
public class SWHttpApi {

    private static final Type HOLDER_LIST = new TypeToken<ArrayList<HolderBean>>() {
    }.getType();
    private static final Type POSITION_LIST = new TypeToken<ArrayList<HolderPositionDto>>() {
    }.getType();
    private static final Type MESSAGE_LIST = new TypeToken<ArrayList<PushMessageData>>() {
    }.getType();
    private static final Type DAY_LIST = new TypeToken<ArrayList<BabyPictureBean>>() {
    }.getType();
    private static final Type PAIPAI_LIST = new TypeToken<ArrayList<BabyZonePictureBean>>() {
    }.getType();
    private static final Type STRING_LIST = new TypeToken<ArrayList<String>>() {
    }.getType();

    /**
     * A JSON object of name/value pairs.
     */
    private static Map<String, Object> map(Object... nameValues) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        for (int i = 0; i < nameValues.length; i += 2) {
            m.put((String) nameValues[i], nameValues[i + 1]);
        }
        return m;
    }

    static String encode(String s) {
        try {
            return URLEncoder.encode(s == null ? "" : s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- accounts

    public static void oauth2TokenLogin(BaseApi.Callback cb, String clientId, String clientSecret,
            String mobile, String passwordMd5, String version, String lang, String timezone,
            String extra) {
        BaseApi.post(cb, ApiEnum.OAUTH2_LOGIN, "api/oauth2/token",
                map("client_id", clientId, "client_secret", clientSecret, "mobile", mobile,
                        "password", passwordMd5, "version", version, "lang", lang,
                        "timezone", timezone, "extra", extra),
                Oauth2LoginBean.class, null);
    }

    /**
     * Login asked by another app, which hands over its client id and secret and the mobile.
     */
    public static void oauth2LoginFromApp(BaseApi.Callback cb, String clientId,
            String clientSecret, String version, String lang, String mobile) {
        BaseApi.post(cb, ApiEnum.LOGIN_FROM_APP, "api/oauth2/app",
                map("client_id", clientId, "client_secret", clientSecret, "version", version,
                        "lang", lang, "mobile", mobile),
                Oauth2LoginBean.class, null);
    }

    public static void thirdPartyLogin(BaseApi.Callback cb, ThirdPartyAttrBean bean) {
        BaseApi.post(cb, ApiEnum.THIRD_PARTY_LOGIN, "api/oauth2/third", bean,
                ThirdPartyLoginBean.class, null);
    }

    public static void getUserInfo(BaseApi.Callback cb, int userId) {
        BaseApi.post(cb, ApiEnum.GET_USERINFO, "api/member/info", map("userId", userId),
                Oauth2LoginBean.class, null);
    }

    /**
     * A null nickname or avatar stays as it is.
     */
    public static void updateUserInfo(BaseApi.Callback cb, int userId, String nickName,
            String avatarUrl) {
        BaseApi.post(cb, ApiEnum.UPDATE_USERINFO, "api/member/update",
                map("userId", userId, "nickName", nickName, "avatar", avatarUrl), null, null);
    }

    public static void register(BaseApi.Callback cb, String mobile, String passwordMd5) {
        BaseApi.post(cb, ApiEnum.REGISTER, "api/member/register",
                map("mobile", mobile, "password", passwordMd5), null, null);
    }

    public static void resetPassword(BaseApi.Callback cb, String mobile, String passwordMd5) {
        BaseApi.post(cb, ApiEnum.RESET_PASSWORD, "api/member/reset-password",
                map("mobile", mobile, "password", passwordMd5), null, null);
    }

    // ---- watches

    public static void getHolderList(BaseApi.Callback cb, int userId) {
        BaseApi.post(cb, ApiEnum.GET_HOLDER_LIST, "api/holder/list", map("userId", userId),
                HOLDER_LIST, null);
    }

    /**
     * Binds the watch with this IMEI to the user, who becomes its admin.
     */
    public static void addHolder(BaseApi.Callback cb, int userId, String imei, String name) {
        BaseApi.post(cb, ApiEnum.ADD_HOLDER, "api/holder/add",
                map("userId", userId, "imei", imei, "name", name), HolderBean.class, null);
    }

    /**
     * Latest position, today's steps and rank of the watch; nowDateTime "yyyy-MM-dd HH:mm:ss".
     */
    public static void getBaby2MainData(BaseApi.Callback cb, int userId, long holderId,
            String nowDateTime) {
        BaseApi.post(cb, ApiEnum.BABY2_GET_MAIN, "api/holder/main",
                map("userId", userId, "holderId", holderId, "now", nowDateTime),
                Baby2MainData.class, null);
    }

    /**
     * Positions from start to end ("yyyy-MM-dd HH:mm:ss"), oldest first.
     */
    public static void getHolderPositionList(BaseApi.Callback cb, String mobile, long holderId,
            String start, String end, Object tag) {
        BaseApi.post(cb, ApiEnum.GET_HOLDER_POSITION, "api/holder/positions",
                map("mobile", mobile, "holderId", holderId, "start", start, "end", end),
                POSITION_LIST, tag);
    }

    /**
     * Four recommended pictures and the count of files uploaded after lastViewTime (ms).
     */
    public static void getRecommend(BaseApi.Callback cb, int userId, long holderId,
            long lastViewTime) {
        BaseApi.post(cb, ApiEnum.GET_RECOMMEND, "api/holder/recommend",
                map("userId", userId, "holderId", holderId, "lastViewTime", lastViewTime),
                RecommendInfo.class, null);
    }

    /**
     * Remote monitoring: the watch calls mobile back. The tag is the holder.
     */
    public static void sendCmdRmon(BaseApi.Callback cb, long holderId, int userId, String mobile,
            HolderBean tag) {
        BaseApi.post(cb, ApiEnum.CMD_RMON, "api/holder/cmd/rmon",
                map("holderId", holderId, "userId", userId, "mobile", mobile), null, tag);
    }

    /**
     * Remote take-picture. The tag is the holder.
     */
    public static void sendCmdTakePic(BaseApi.Callback cb, long holderId, int userId,
            HolderBean tag) {
        BaseApi.post(cb, ApiEnum.CMD_TAKE_PIC, "api/holder/cmd/takepic",
                map("holderId", holderId, "userId", userId), null, tag);
    }

    /**
     * Time ranges "HH:mm-HH:mm" of the watch; type 0 class mode, 1 focus time.
     */
    public static void getTimeRanges(BaseApi.Callback cb, long holderId, int type) {
        BaseApi.post(cb, ApiEnum.GET_TIME_RANGE, "api/holder/timerange/get",
                map("holderId", holderId, "type", type), STRING_LIST, null);
    }

    public static void saveTimeRanges(BaseApi.Callback cb, long holderId, int type,
            List<String> ranges) {
        BaseApi.post(cb, ApiEnum.SAVE_TIME_RANGE, "api/holder/timerange/save",
                map("holderId", holderId, "type", type, "ranges", ranges), null, null);
    }

    // ---- messages

    /**
     * A page of the watch's push messages, newest first: a refresh gets those newer than
     * beginMessageId (the newest ones when 0), a load those older than it. The tag is the
     * holder id (Long).
     */
    public static HttpHandler getPushMessageList(BaseApi.Callback cb, long holderId,
            boolean refresh, long beginMessageId, int pageSize, String userMobile) {
        return BaseApi.post(cb, ApiEnum.GET_PUSH_MESSAGE_NEW, "api/message/push/list",
                map("holderId", holderId, "refresh", refresh, "beginMessageId", beginMessageId,
                        "pageSize", pageSize, "mobile", userMobile),
                MESSAGE_LIST, holderId);
    }

    /**
     * The user's system messages of the last days, as messages of the watch. The tag is the
     * holder id (Long).
     */
    public static HttpHandler getSystemMsgList(BaseApi.Callback cb, long userId, long holderId,
            int days) {
        return BaseApi.post(cb, ApiEnum.GET_ALERT_MSG, "api/message/system/list",
                map("userId", userId, "holderId", holderId, "days", days),
                MESSAGE_LIST, holderId);
    }

    /**
     * Accepts a follow request. The tag is the message.
     */
    public static void passApply(BaseApi.Callback cb, PushMessageData data) {
        BaseApi.post(cb, ApiEnum.PASS_APPLY, "api/message/apply",
                map("messageId", data.getMessageId(), "holderId", data.getHolderId(),
                        "state", 1),
                null, data);
    }

    /**
     * Refuses a follow request. The tag is the message.
     */
    public static void refuseApply(BaseApi.Callback cb, PushMessageData data) {
        BaseApi.post(cb, ApiEnum.AGREE_REFUSE, "api/message/apply",
                map("messageId", data.getMessageId(), "holderId", data.getHolderId(),
                        "state", -1),
                null, data);
    }

    /**
     * The tag is the message.
     */
    public static void delPushMessage(BaseApi.Callback cb, PushMessageData data) {
        BaseApi.post(cb, ApiEnum.DEL_PUSH_MESSAGE, "api/message/push/delete",
                map("messageId", data.getMessageId()), null, data);
    }

    /**
     * The tag is the message.
     */
    public static void delSystemMsgList(BaseApi.Callback cb, PushMessageData data) {
        BaseApi.post(cb, ApiEnum.DEL_SYSMSG, "api/message/system/delete",
                map("messageId", data.getMessageId()), null, data);
    }

    // ---- album and Paipai

    /**
     * count days of the album, newest first: from the newest (viewFlag 0) or those before
     * fromDate "yyyy-MM-dd" (viewFlag 1).
     */
    public static void getBabyPictureList(BaseApi.Callback cb, int userId, long holderId,
            String fromDate, int viewFlag, int count) {
        BaseApi.post(cb, ApiEnum.GET_BABY_PICTURE_LIST, "api/album/days",
                map("userId", userId, "holderId", holderId, "fromDate", fromDate,
                        "viewFlag", viewFlag, "count", count),
                DAY_LIST, null);
    }

    /**
     * More pictures of the day of lastUploadTime, uploaded after it.
     */
    public static void getDayMorePicture(BaseApi.Callback cb, int userId, long holderId,
            long lastUploadTime) {
        BaseApi.post(cb, ApiEnum.GET_BABY_DAY_MORE_PICTURE, "api/album/day/more",
                map("userId", userId, "holderId", holderId, "lastUploadTime", lastUploadTime),
                BabyPictureBean.class, null);
    }

    public static void favorDayPicture(BaseApi.Callback cb, int userId, long holderId,
            String day) {
        BaseApi.post(cb, ApiEnum.FAVOR_DAY_PICTURE, "api/album/day/favor",
                map("userId", userId, "holderId", holderId, "day", day), null, null);
    }

    /**
     * fileIds is a JSON array text such as "[12,15]".
     */
    public static void deleteBabyPicture(BaseApi.Callback cb, int userId, long holderId,
            String fileIds) {
        BaseApi.post(cb, ApiEnum.DELETE_BABY_PICTURE, "api/album/delete",
                map("userId", userId, "holderId", holderId, "fileIds", fileIds), null, null);
    }

    public static void shareToPaipai(BaseApi.Callback cb, int userId, long holderId,
            String fileIds, String title, String content) {
        BaseApi.post(cb, ApiEnum.SHARE_TO_PAIPAI, "api/paipai/share",
                map("userId", userId, "holderId", holderId, "fileIds", fileIds,
                        "title", title, "content", content),
                null, null);
    }

    /**
     * The pictures shared to Paipai from the user's watches, newest first.
     */
    public static void getPaipaiList(BaseApi.Callback cb, int userId) {
        BaseApi.post(cb, ApiEnum.GET_PAIPAI_LIST, "api/paipai/list", map("userId", userId),
                PAIPAI_LIST, null);
    }

    public static void deletePaiPaiPicture(BaseApi.Callback cb, int userId, long paipaiId,
            String fileId) {
        BaseApi.post(cb, ApiEnum.DELETE_PAIPAI_PICTURE, "api/paipai/delete",
                map("userId", userId, "paipaiId", paipaiId, "fileId", fileId), null, null);
    }

    // ---- chat

    /**
     * Uploads a recorded voice message to the watch; the answer is its message id (Long).
     */
    public static void sendVoice(BaseApi.Callback cb, int userId, long holderId, String filePath,
            int seconds, Object tag) {
        BaseApi.postFile(cb, ApiEnum.SEND_VOICE, "api/chat/voice?userId=" + userId
                + "&holderId=" + holderId + "&seconds=" + seconds
                + "&name=" + encode(new File(filePath).getName()),
                filePath, Long.class, tag);
    }

    /**
     * Sends a text, emoji or sticker message to the watch; the answer is its message id (Long).
     */
    public static void sendChatMsg(BaseApi.Callback cb, int userId, long holderId, int msgType,
            String msg, Object tag) {
        BaseApi.post(cb, ApiEnum.SEND_CHAT_MSG, "api/chat/message",
                map("userId", userId, "holderId", holderId, "msgType", msgType, "msg", msg),
                Long.class, tag);
    }

    // ---- update

    public static void checkUpdate(BaseApi.Callback cb, int versionCode) {
        BaseApi.post(cb, ApiEnum.CHECK_UPDATE, "api/app/update",
                map("versionCode", versionCode, "platform", "android"),
                CheckUpdateBean.class, null);
    }
}
