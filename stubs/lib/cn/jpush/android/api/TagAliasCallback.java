/*
 * Stand-in for the JPush push SDK (cn.jpush.android.api). The push service is not rebuilt: this is
 * a plain stand-in holding only the members the app calls.
 */
package cn.jpush.android.api;

import java.util.Set;

/**
 * Answer to JPushInterface.setAliasAndTags. Code 0 means success.
 */
public interface TagAliasCallback {
    void gotResult(int code, String alias, Set<String> tags);
}
