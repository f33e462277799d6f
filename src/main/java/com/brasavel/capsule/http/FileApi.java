package com.brasavel.capsule.http;

import com.lidroid.xutils.http.RequestCallBack;

import java.io.File;

/**
 * File transfers with the server's file host.
 */
public class FileApi {

    /**
     * Saves url (a full URL or a path on the server) at localPath, then onSuccess(file,
     * DOWNLOAD_FILE, tag); a failure gives onApiResult(false, ..., DOWNLOAD_FILE, null, tag).
     */
    public static void downloadFile(final BaseApi.Callback cb, String url, String localPath,
            final Object tag) {
        BaseApi.HTTP.download(BaseApi.fullUrl(url), BaseApi.newParams(), localPath,
                new RequestCallBack<File>() {
                    @Override
                    public void onSuccess(File file) {
                        cb.onSuccess(file, ApiEnum.DOWNLOAD_FILE, tag);
                    }

                    @Override
                    public void onFailure(int statusCode, String body, Throwable error) {
                        cb.onApiResult(false, error != null ? error.toString()
                                : "HTTP " + statusCode, ApiEnum.DOWNLOAD_FILE, null, tag);
                    }
                });
    }

    /**
     * Uploads the file; the answer's data is its full URL on the server (String).
     */
    public static void uploadFile(BaseApi.Callback cb, String localPath, Object tag) {
        BaseApi.postFile(cb, ApiEnum.UPLOAD_FILE, "api/file/upload?name="
                + SWHttpApi.encode(new File(localPath).getName()), localPath, String.class, tag);
    }
}
