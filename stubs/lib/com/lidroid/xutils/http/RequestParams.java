/*
 * Stand-in for the xUtils HTTP client (com.lidroid.xutils.http): written for the calls
 * SWHttpApi and FileApi make, not the library itself.
 */
package com.lidroid.xutils.http;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Headers and body of one request. The body is either bytes or a file read when the request
 * runs.
 */
public class RequestParams {

    final Map<String, String> headers = new LinkedHashMap<String, String>();
    String contentType;
    byte[] body;
    File bodyFile;

    public void addHeader(String name, String value) {
        if (value != null) {
            headers.put(name, value);
        }
    }

    public void setBody(String contentType, byte[] body) {
        this.contentType = contentType;
        this.body = body;
        this.bodyFile = null;
    }

    public void setBodyFile(String contentType, File file) {
        this.contentType = contentType;
        this.bodyFile = file;
        this.body = null;
    }
}
