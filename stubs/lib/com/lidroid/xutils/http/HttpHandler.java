/*
 * Stand-in for the xUtils HTTP client (com.lidroid.xutils.http): written for the calls
 * SWHttpApi and FileApi make, not the library itself.
 */
package com.lidroid.xutils.http;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * One running request: it runs on HttpUtils' background threads and hands its answer to the
 * callback on the main thread. T is String (the answer's text) or File (a download).
 * A cancelled request answers nothing.
 */
public class HttpHandler<T> implements Runnable {

    private static final int CONNECT_TIMEOUT = 10000;
    private static final int READ_TIMEOUT = 30000;

    private final String method;
    private final String url;
    private final RequestParams params;
    private final File target;
    private final RequestCallBack<T> callBack;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile boolean cancelled;
    private volatile HttpURLConnection connection;

    HttpHandler(String method, String url, RequestParams params, File target,
            RequestCallBack<T> callBack) {
        this.method = method;
        this.url = url;
        this.params = params == null ? new RequestParams() : params;
        this.target = target;
        this.callBack = callBack;
    }

    public void cancel() {
        cancelled = true;
        HttpURLConnection conn = connection;
        if (conn != null) {
            conn.disconnect();
        }
    }

    public boolean isCancelled() {
        return cancelled;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void run() {
        HttpURLConnection conn = null;
        try {
            // The request goes over HttpURLConnection, while xUtils 2 sends it through Apache's
            // DefaultHttpClient. This stub therefore makes no retries and reports no download or
            // upload progress.
            conn = (HttpURLConnection) new URL(url).openConnection();
            connection = conn;
            conn.setConnectTimeout(CONNECT_TIMEOUT);
            conn.setReadTimeout(READ_TIMEOUT);
            conn.setRequestMethod(method);
            for (String name : params.headers.keySet()) {
                conn.setRequestProperty(name, params.headers.get(name));
            }
            if (params.body != null || params.bodyFile != null) {
                conn.setDoOutput(true);
                if (params.contentType != null) {
                    conn.setRequestProperty("Content-Type", params.contentType);
                }
                OutputStream out = conn.getOutputStream();
                try {
                    if (params.body != null) {
                        out.write(params.body);
                    } else {
                        InputStream in = new FileInputStream(params.bodyFile);
                        try {
                            copy(in, out);
                        } finally {
                            in.close();
                        }
                    }
                } finally {
                    out.close();
                }
            }
            final int status = conn.getResponseCode();
            if (status < 200 || status >= 300) {
                InputStream err = conn.getErrorStream();
                final String body = err == null ? null : readText(err);
                deliverFailure(status, body, null);
                return;
            }
            InputStream in = conn.getInputStream();
            final Object result;
            try {
                if (target != null) {
                    File parent = target.getParentFile();
                    if (parent != null && !parent.exists()) {
                        parent.mkdirs();
                    }
                    OutputStream out = new FileOutputStream(target);
                    try {
                        copy(in, out);
                    } catch (IOException e) {
                        out.close();
                        target.delete();
                        throw e;
                    }
                    out.close();
                    result = target;
                } else {
                    result = readText(in);
                }
            } finally {
                in.close();
            }
            post(new Runnable() {
                @Override
                public void run() {
                    callBack.onSuccess((T) result);
                }
            });
        } catch (final Exception e) {
            deliverFailure(0, null, e);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
            connection = null;
        }
    }

    private void deliverFailure(final int status, final String body, final Throwable error) {
        post(new Runnable() {
            @Override
            public void run() {
                callBack.onFailure(status, body, error);
            }
        });
    }

    private void post(final Runnable r) {
        if (cancelled) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!cancelled) {
                    r.run();
                }
            }
        });
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
        }
    }

    private static String readText(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        copy(in, bytes);
        return new String(bytes.toByteArray(), "UTF-8");
    }
}
