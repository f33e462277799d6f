/*
 * Config: a plain stand-in for the Umeng social SDK (third-party sign-in and share), which no
 * registry serves; it is not rebuilt. Written from the app's callers, called members only.
 */
package com.umeng.socialize;

public class Config {
    /** Set by the app; the stand-in does not log more for it. */
    public static boolean DEBUG = false;
}
