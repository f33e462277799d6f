/*
 * Stand-in for the xUtils HTTP client (com.lidroid.xutils.http): written for the calls
 * SWHttpApi and FileApi make, not the library itself.
 */
package com.lidroid.xutils.http;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Sends requests over HttpURLConnection on background threads; answers arrive on the main
 * thread through the callback.
 */
public class HttpUtils {

    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(
            new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    Thread t = new Thread(r, "http");
                    t.setDaemon(true);
                    return t;
                }
            });

    /**
     * Sends a request; the callback gets the answer's text.
     */
    public HttpHandler<String> send(String method, String url, RequestParams params,
            RequestCallBack<String> callBack) {
        HttpHandler<String> handler = new HttpHandler<String>(method, url, params, null, callBack);
        EXECUTOR.execute(handler);
        return handler;
    }

    /**
     * Downloads url into target; the callback gets the file.
     */
    public HttpHandler<File> download(String url, RequestParams params, String target,
            RequestCallBack<File> callBack) {
        HttpHandler<File> handler = new HttpHandler<File>("GET", url, params, new File(target),
                callBack);
        EXECUTOR.execute(handler);
        return handler;
    }
}
