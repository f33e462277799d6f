/*
 * Holds the values the home page caches for a single watch, read and written through plain getters
 * and setters with no checks. The empty constructor builds an instance with all numbers at 0 and
 * no picture list, ready to be filled field by field.
 */
package com.brasavel.capsule.bean;

/**
 * What the home page keeps per watch (stored under "key_cache_<holderId>"): the recommended
 * pictures, the count of new files, the last view and location times, today's steps and rank.
 */
public class HolderCache {

    /**
     * Stays null until set; the getter returns this same array rather than a copy.
     */
    private String[] recommendPicList;
    private int fileUpdateNum;
    /**
     * 0 until a time has been set, like the other numeric fields.
     */
    private long lastViewTime;
    private long lastLocationTime;
    private int todayStepValue;
    private int stepRank;

    public HolderCache() {
    }

    public String[] getRecommendPicList() {
        return recommendPicList;
    }

    public void setRecommendPicList(String[] recommendPicList) {
        this.recommendPicList = recommendPicList;
    }

    public int getFileUpdateNum() {
        return fileUpdateNum;
    }

    public void setFileUpdateNum(int fileUpdateNum) {
        this.fileUpdateNum = fileUpdateNum;
    }

    public long getLastViewTime() {
        return lastViewTime;
    }

    public void setLastViewTime(long lastViewTime) {
        this.lastViewTime = lastViewTime;
    }

    public long getLastLocationTime() {
        return lastLocationTime;
    }

    public void setLastLocationTime(long lastLocationTime) {
        this.lastLocationTime = lastLocationTime;
    }

    public int getTodayStepValue() {
        return todayStepValue;
    }

    public void setTodayStepValue(int todayStepValue) {
        this.todayStepValue = todayStepValue;
    }

    public int getStepRank() {
        return stepRank;
    }

    public void setStepRank(int stepRank) {
        this.stepRank = stepRank;
    }
}
