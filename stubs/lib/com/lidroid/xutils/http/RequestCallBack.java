/*
 * Stand-in for the xUtils HTTP client (com.lidroid.xutils.http): written for the calls
 * SWHttpApi and FileApi make, not the library itself.
 */
package com.lidroid.xutils.http;

/**
 * Answer of a request, called on the main thread. statusCode is 0 when nothing came back.
 */
public abstract class RequestCallBack<T> {

    public abstract void onSuccess(T result);

    public abstract void onFailure(int statusCode, String body, Throwable error);
}
