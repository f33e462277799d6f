package com.brasavel.capsule.bean;

/**
 * The home page's combined data of one watch: today's steps and rank, and its latest position.
 */
public class Baby2MainData {

    private long holderId;
    private int stepValue;
    private int rank;
    /**
     * Null when the watch has no position yet.
     */
    private Double latitude;
    private Double longitude;
    private String address;
    private String locationMode;
    private String date;

    public long getHolderId() {
        return holderId;
    }

    public int getStepValue() {
        return stepValue;
    }

    public int getRank() {
        return rank;
    }

    /**
     * The latest position as a position fix of this watch, null when it has none.
     */
    public HolderPositionDto convertToHolderPosition() {
        if (latitude == null || longitude == null) {
            return null;
        }
        HolderPositionDto dto = new HolderPositionDto();
        dto.setHolderID(holderId);
        dto.setLatitude(latitude);
        dto.setLongitude(longitude);
        dto.setAddress(address);
        dto.setLocationMode(locationMode);
        dto.setDate(date);
        return dto;
    }
}
