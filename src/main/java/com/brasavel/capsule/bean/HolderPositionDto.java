/*
 * A plain value object describing one position fix; Baby2MainData builds one from a watch's latest
 * position, setting every field through the setters. It is Serializable with a fixed
 * serialVersionUID, so its serialized form stays readable as long as the fields are unchanged.
 */
package com.brasavel.capsule.bean;

import java.io.Serializable;

/**
 * One position fix of a watch. locationMode "1" is a cell-tower (LBS) fix, "0" otherwise;
 * date is "yyyy-MM-dd HH:mm:ss".
 */
public class HolderPositionDto implements Serializable {

    private static final long serialVersionUID = 1L;

    private long holderID;
    /**
     * Plain doubles here, so a missing coordinate cannot be told apart from 0; Baby2MainData
     * creates no instance at all in that case.
     */
    private double latitude;
    private double longitude;
    private String address;
    private String locationMode;
    private String date;

    public HolderPositionDto() {
    }

    public long getHolderID() {
        return holderID;
    }

    public void setHolderID(long holderID) {
        this.holderID = holderID;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getLocationMode() {
        return locationMode;
    }

    public void setLocationMode(String locationMode) {
        this.locationMode = locationMode;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }
}
