package com.brasavel.capsule.bean;

/**
 * A member as login and user info give it: id, mobile, avatar, nickname, the http token, the
 * upload-file token and the file upload/download address.
 */
public class Oauth2LoginBean {

    private long memberId;
    private String mobile;
    private String avatar;
    private String nickName;
    private String access_token;
    private String upToken;
    private String fileUrl;

    public long getMemberId() {
        return memberId;
    }

    public String getMobile() {
        return mobile;
    }

    public String getAvatar() {
        return avatar;
    }

    public String getNickName() {
        return nickName;
    }

    public String getAccess_token() {
        return access_token;
    }

    public String getUpToken() {
        return upToken;
    }

    public String getFileUrl() {
        return fileUrl;
    }
}
