package com.brasavel.capsule.bean;

import java.io.Serializable;

/**
 * One picture shared to Paipai: the share it belongs to, the file, its description and
 * whether the user administers the space it was shared from.
 */
public class BabyZonePictureBean implements Serializable {

    private static final long serialVersionUID = 1L;

    private long paipaiId;
    private String fileId;
    private String url;
    private String desc;
    private boolean spaceAdmin;

    public long getPaipaiId() {
        return paipaiId;
    }

    public String getFileId() {
        return fileId;
    }

    public String getUrl() {
        return url;
    }

    public String getDesc() {
        return desc;
    }

    public boolean isSpaceAdmin() {
        return spaceAdmin;
    }
}
