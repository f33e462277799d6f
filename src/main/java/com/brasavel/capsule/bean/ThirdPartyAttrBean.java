package com.brasavel.capsule.bean;

/**
 * What a third-party sign-in gave, sent to the server as is: the app's client id and secret,
 * the platform (0 WeChat, 1 QQ, 2 Sina), the platform's open id, token and expiry.
 */
public class ThirdPartyAttrBean {

    private String clientId;
    private String clientSecret;
    private int type;
    private String thirdOpenId;
    private String thirdAccessToken;
    private long thirdExpireIn;

    public ThirdPartyAttrBean() {
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public void setClientSecret(String clientSecret) {
        this.clientSecret = clientSecret;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setThirdOpenId(String thirdOpenId) {
        this.thirdOpenId = thirdOpenId;
    }

    public void setThirdAccessToken(String thirdAccessToken) {
        this.thirdAccessToken = thirdAccessToken;
    }

    public void setThirdExpireIn(long thirdExpireIn) {
        this.thirdExpireIn = thirdExpireIn;
    }
}
