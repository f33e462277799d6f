/*
 * Names each kind of server call, grouped by area. The value given with a request comes back to
 * the Callback, so one listener can tell the answers apart. The enum has no fields or methods; it
 * defines only the names and their order.
 */
package com.brasavel.capsule.http;

/**
 * Which call an answer belongs to.
 */
public enum ApiEnum {
    // accounts
    OAUTH2_LOGIN,
    LOGIN_FROM_APP,
    THIRD_PARTY_LOGIN,
    GET_USERINFO,
    UPDATE_USERINFO,
    REGISTER,
    RESET_PASSWORD,
    // watches
    GET_HOLDER_LIST,
    ADD_HOLDER,
    BABY2_GET_MAIN,
    GET_HOLDER_POSITION,
    GET_RECOMMEND,
    CMD_RMON,
    CMD_TAKE_PIC,
    GET_TIME_RANGE,
    SAVE_TIME_RANGE,
    // messages
    GET_PUSH_MESSAGE_NEW,
    GET_ALERT_MSG,
    DEL_PUSH_MESSAGE,
    DEL_SYSMSG,
    PASS_APPLY,
    AGREE_REFUSE,
    // album and Paipai
    GET_BABY_PICTURE_LIST,
    GET_BABY_DAY_MORE_PICTURE,
    FAVOR_DAY_PICTURE,
    DELETE_BABY_PICTURE,
    SHARE_TO_PAIPAI,
    GET_PAIPAI_LIST,
    DELETE_PAIPAI_PICTURE,
    // chat
    SEND_VOICE,
    SEND_CHAT_MSG,
    // files and update
    UPLOAD_FILE,
    DOWNLOAD_FILE,
    CHECK_UPDATE
}
