package com.brasavel.capsule.bean;

import java.util.ArrayList;

/**
 * One day of a watch's album: the day ("yyyy-MM-dd"), how many pictures it has, the ones
 * loaded so far, whether more remain (dayMoreFlag 0 = none) and whether the day is favoured.
 */
public class BabyPictureBean {

    private String day;
    private int dayNum;
    private int dayMoreFlag;
    private boolean upvote;
    private ArrayList<DayPictureBean> fileList;

    public String getDay() {
        return day;
    }

    public int getDayNum() {
        return dayNum;
    }

    public int getDayMoreFlag() {
        return dayMoreFlag;
    }

    public void setDayMoreFlag(int dayMoreFlag) {
        this.dayMoreFlag = dayMoreFlag;
    }

    public boolean isUpvote() {
        return upvote;
    }

    public void setUpvote(boolean upvote) {
        this.upvote = upvote;
    }

    public ArrayList<DayPictureBean> getFileList() {
        if (fileList == null) {
            fileList = new ArrayList<DayPictureBean>();
        }
        return fileList;
    }
}
