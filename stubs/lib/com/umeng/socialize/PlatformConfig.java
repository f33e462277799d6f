/*
 * PlatformConfig: a plain stand-in for the Umeng social SDK (third-party sign-in and share), which no
 * registry serves; it is not rebuilt. Written from the app's callers, called members only.
 * The stand-in reaches no platform, so the app keys are only kept.
 */
package com.umeng.socialize;

public class PlatformConfig {

    private static String[] sinaWeibo;
    private static String[] weixin;
    private static String[] qqZone;

    public static void setSinaWeibo(String key, String secret, String redirectUrl) {
        sinaWeibo = new String[] {key, secret, redirectUrl};
    }

    public static void setWeixin(String id, String secret) {
        weixin = new String[] {id, secret};
    }

    public static void setQQZone(String id, String key) {
        qqZone = new String[] {id, key};
    }
}
