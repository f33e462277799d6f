package com.brasavel.capsule.bean;

import java.io.Serializable;

/**
 * One picture of the album: file id, URL, thumbnail URL, upload time (epoch milliseconds) and
 * whether it is chosen on screen.
 */
public class DayPictureBean implements Serializable {

    private static final long serialVersionUID = 1L;

    private String fileId;
    private String url;
    private String thumbnailUrl;
    private long uploadTime;
    private boolean selected;

    public String getFileId() {
        return fileId;
    }

    public String getUrl() {
        return url;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public long getUploadTime() {
        return uploadTime;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
