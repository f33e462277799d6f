package com.brasavel.capsule.bean;

/**
 * The answer of an update check: status (0 = no newer version), the download URL and the
 * release notes.
 */
public class CheckUpdateBean {

    private int status;
    private String download;
    private String content;

    public int getStatus() {
        return status;
    }

    public String getDownload() {
        return download;
    }

    public String getContent() {
        return content;
    }
}
