package com.brasavel.capsule.http;

import com.brasavel.capsule.R;
import com.brasavel.capsule.base.App;
import com.brasavel.capsule.bean.ReturnBean;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.HttpUtils;
import com.lidroid.xutils.http.RequestCallBack;
import com.lidroid.xutils.http.RequestParams;

import java.io.File;
import java.lang.reflect.Type;

/**
 * The common part of the server calls. Every call posts JSON (postFile: a file's bytes) to
 * server_url + path with the http base data as headers; the server answers {"code", "message",
 * "data"} and code "0" is success. Answers reach the Callback on the main thread with the
 * caller's tag.
 */
public class BaseApi {

    public interface Callback {
        /**
         * success with the parsed data in result; failure with the server's code and message in
         * result, or a null result when nothing came back.
         */
        void onApiResult(boolean success, String msg, ApiEnum apiEnum, ReturnBean<?> result,
                Object tag);

        /**
         * A raw result, such as the file of FileApi.downloadFile.
         */
        void onSuccess(Object result, ApiEnum apiEnum, Object tag);
    }

    /**
     * A callback that reports everything through onApiResult.
     */
    public abstract static class SampleCallback implements Callback {
        @Override
        public void onSuccess(Object result, ApiEnum apiEnum, Object tag) {
            if (result instanceof ReturnBean) {
                ReturnBean<?> bean = (ReturnBean<?>) result;
                onApiResult(true, bean.getMessage(), apiEnum, bean, tag);
            } else {
                onApiResult(true, null, apiEnum, new ReturnBean<Object>(CODE_OK, null, result),
                        tag);
            }
        }
    }

    public static final String CODE_OK = "0";

    static final Gson GSON = new Gson();
    static final HttpUtils HTTP = new HttpUtils();
    private static final String JSON_TYPE = "application/json; charset=utf-8";

    private static String serverUrl;
    // http base data, set by App.setHttpData
    private static String version;
    private static String authorization;
    private static String lang;
    private static String timezone;
    private static String clientId;

    /**
     * Points the calls at another server (tests); null goes back to R.string.server_url.
     */
    public static void setServerUrl(String url) {
        serverUrl = url;
    }

    /**
     * The server's address, ending with "/".
     */
    public static String getServerUrl() {
        String url = serverUrl;
        if (url == null) {
            url = App.appContext.getString(R.string.server_url);
        }
        return url.endsWith("/") ? url : url + "/";
    }

    public static void setHttpData(String version, String authorization, String lang,
            String timezone, String clientId) {
        BaseApi.version = version;
        BaseApi.authorization = authorization;
        BaseApi.lang = lang;
        BaseApi.timezone = timezone;
        BaseApi.clientId = clientId;
    }

    /**
     * A path on the server as a full URL; a full URL is kept.
     */
    static String fullUrl(String path) {
        if (path.startsWith("http://") || path.startsWith("https://")) {
            return path;
        }
        return getServerUrl() + (path.startsWith("/") ? path.substring(1) : path);
    }

    /**
     * Headers every request carries. The token set at login (App.Authorization) goes before
     * the one handed to setHttpData.
     */
    static RequestParams newParams() {
        RequestParams params = new RequestParams();
        String token = App.Authorization;
        if (token == null || token.length() == 0) {
            token = authorization;
        }
        if (token != null && token.length() > 0) {
            params.addHeader("Authorization", "Bearer " + token);
        }
        params.addHeader("X-App-Version", version);
        params.addHeader("Accept-Language", lang);
        params.addHeader("X-Timezone", timezone);
        params.addHeader("X-Client-Id", clientId != null ? clientId : App.client_id);
        return params;
    }

    /**
     * Posts body (a map or bean, as JSON) to path; the answer's data is parsed as dataType
     * (null: no data).
     */
    static HttpHandler post(Callback cb, ApiEnum apiEnum, String path, Object body,
            Type dataType, Object tag) {
        RequestParams params = newParams();
        try {
            params.setBody(JSON_TYPE, GSON.toJson(body).getBytes("UTF-8"));
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        return HTTP.send("POST", fullUrl(path), params, answer(cb, apiEnum, dataType, tag));
    }

    /**
     * Posts the bytes of a file to path (parameters in the path's query).
     */
    static HttpHandler postFile(Callback cb, ApiEnum apiEnum, String path, String filePath,
            Type dataType, Object tag) {
        RequestParams params = newParams();
        params.setBodyFile("application/octet-stream", new File(filePath));
        return HTTP.send("POST", fullUrl(path), params, answer(cb, apiEnum, dataType, tag));
    }

    private static RequestCallBack<String> answer(final Callback cb, final ApiEnum apiEnum,
            final Type dataType, final Object tag) {
        return new RequestCallBack<String>() {
            @Override
            public void onSuccess(String text) {
                ReturnBean<Object> bean = parse(text, dataType);
                if (bean == null) {
                    cb.onApiResult(false, "unreadable answer", apiEnum, null, tag);
                } else {
                    cb.onApiResult(CODE_OK.equals(bean.getCode()), bean.getMessage(), apiEnum,
                            bean, tag);
                }
            }

            @Override
            public void onFailure(int statusCode, String body, Throwable error) {
                ReturnBean<Object> bean = body == null ? null : parse(body, null);
                String msg = bean != null ? bean.getMessage()
                        : (error != null ? error.toString() : "HTTP " + statusCode);
                cb.onApiResult(false, msg, apiEnum, bean, tag);
            }
        };
    }

    /**
     * The answer as a ReturnBean, its data parsed only on success; null when it is not one.
     */
    private static ReturnBean<Object> parse(String text, Type dataType) {
        try {
            JsonObject obj = JsonParser.parseString(text).getAsJsonObject();
            JsonElement code = obj.get("code");
            if (code == null || code.isJsonNull()) {
                return null;
            }
            JsonElement message = obj.get("message");
            JsonElement data = obj.get("data");
            Object parsed = null;
            if (CODE_OK.equals(code.getAsString()) && dataType != null && data != null
                    && !data.isJsonNull()) {
                parsed = GSON.fromJson(data, dataType);
            }
            return new ReturnBean<Object>(code.getAsString(),
                    message == null || message.isJsonNull() ? null : message.getAsString(),
                    parsed);
        } catch (RuntimeException e) {
            return null;
        }
    }
}
