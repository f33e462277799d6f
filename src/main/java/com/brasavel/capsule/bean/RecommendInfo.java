package com.brasavel.capsule.bean;

/**
 * Recommended pictures of a watch (URLs) and the count of files added since the last view.
 */
public class RecommendInfo {

    private long holderId;
    private int fileUpdateNum;
    private String[] fileList;

    public long getHolderId() {
        return holderId;
    }

    public int getFileUpdateNum() {
        return fileUpdateNum;
    }

    public String[] getFileList() {
        return fileList;
    }
}
