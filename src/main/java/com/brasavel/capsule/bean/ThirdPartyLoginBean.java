package com.brasavel.capsule.bean;

/**
 * The answer of a third-party login: the member found or created, its alias and http token.
 */
public class ThirdPartyLoginBean {

    private long memberId;
    private String alias;
    private String accessToken;

    public long getMemberId() {
        return memberId;
    }

    public String getAlias() {
        return alias;
    }

    public String getAccessToken() {
        return accessToken;
    }
}
