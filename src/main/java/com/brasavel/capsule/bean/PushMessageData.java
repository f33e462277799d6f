/*
 * Represents one entry of the message list, with ordering and equality rules that let alerts and
 * system messages be sorted and matched. compareTo orders entries newest first using the date
 * strings, with the message id breaking ties. equals and hashCode identify a message by its type,
 * date and text, and compare ids only when both sides know one. hasDetail decides whether an entry
 * carries usable coordinates.
 */
package com.brasavel.capsule.bean;

import java.io.Serializable;

/**
 * One message of the message list: a push alert of a watch or a system message (pushMsg
 * false). Dates are "yyyy-MM-dd HH:mm:ss"; coordinates are numeric strings. Sorted newest
 * first.
 */
public class PushMessageData implements Serializable, Comparable<PushMessageData> {

    private static final long serialVersionUID = 1L;

    private long messageId;
    private long holderId;
    private int type;
    /**
     * The watch's name.
     */
    private String name;
    private String imei;
    private String date;
    private String datatime;
    private String latitude;
    private String longitude;
    private String address;
    private String msg;
    private String remark;
    private String fullTapUrl;
    /**
     * 0 unread, 1 read.
     */
    private int isRead;
    private long adminId;
    private String adminMobile;
    private long memberId;
    private String memberMobile;
    /**
     * Follow request state: 0 pending, 1 agreed, -1 refused.
     */
    private int state;
    /**
     * false for a system message, which is deleted through its own call.
     */
    private boolean pushMsg = true;

    public PushMessageData() {
    }

    public long getMessageId() {
        return messageId;
    }

    public void setMessageId(long messageId) {
        this.messageId = messageId;
    }

    public long getHolderId() {
        return holderId;
    }

    public void setHolderId(long holderId) {
        this.holderId = holderId;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getImei() {
        return imei;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getDatatime() {
        return datatime;
    }

    public void setDatatime(String datatime) {
        this.datatime = datatime;
    }

    public String getLatitude() {
        return latitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getFullTapUrl() {
        return fullTapUrl;
    }

    public void setFullTapUrl(String fullTapUrl) {
        this.fullTapUrl = fullTapUrl;
    }

    public int getIsRead() {
        return isRead;
    }

    public void setIsRead(int isRead) {
        this.isRead = isRead;
    }

    public long getAdminId() {
        return adminId;
    }

    public void setAdminId(long adminId) {
        this.adminId = adminId;
    }

    public String getAdminMobile() {
        return adminMobile;
    }

    public void setAdminMobile(String adminMobile) {
        this.adminMobile = adminMobile;
    }

    public long getMemberId() {
        return memberId;
    }

    public void setMemberId(long memberId) {
        this.memberId = memberId;
    }

    public String getMemberMobile() {
        return memberMobile;
    }

    public void setMemberMobile(String memberMobile) {
        this.memberMobile = memberMobile;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public boolean isPushMsg() {
        return pushMsg;
    }

    public void setPushMsg(boolean pushMsg) {
        this.pushMsg = pushMsg;
    }

    /**
     * True when the message carries coordinates (zero ones included; the list shows
     * coordinate_info for those).
     */
    public boolean hasDetail() {
        // Both coordinates must be present; an entry that has only one of them has no detail.
        return hasValue(latitude) && hasValue(longitude);
    }

    private static boolean hasValue(String s) {
        // Rejects null, blank and the literal text "null": " " gives false and "null" gives false,
        // while "0.0" gives true.
        return s != null && s.trim().length() > 0 && !"null".equals(s);
    }

    /**
     * Newest first: by date, then by message id.
     */
    @Override
    public int compareTo(PushMessageData another) {
        // A missing date counts as "", which sorts below any dated message, so entries without a
        // date end up last.
        String d1 = date == null ? "" : date;
        String d2 = another.date == null ? "" : another.date;
        // Arguments reversed for descending order; with the fixed-width "yyyy-MM-dd HH:mm:ss"
        // format, string order matches time order.
        int c = d2.compareTo(d1);
        if (c != 0) {
            return c;
        }
        // Same date: the higher id comes first, e.g. this id 7 against another's 5 gives -1,
        // putting this entry ahead.
        return messageId < another.messageId ? 1 : (messageId > another.messageId ? -1 : 0);
    }

    /**
     * The same message: same type, date and text. Ids are compared only when both are known,
     * since a system message read from its own table has none.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof PushMessageData)) {
            return false;
        }
        PushMessageData other = (PushMessageData) o;
        // An id of 0 means unknown, so an entry with id 0 and one with id 12 are still equal when
        // type, date and text match.
        if (messageId != 0 && other.messageId != 0 && messageId != other.messageId) {
            return false;
        }
        return type == other.type && same(date, other.date) && same(msg, other.msg);
    }

    private static boolean same(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int hashCode() {
        // The id is left out of the hash because equal messages can carry different ids (one of
        // them 0), and equal objects must hash the same.
        int h = type;
        h = 31 * h + (date == null ? 0 : date.hashCode());
        h = 31 * h + (msg == null ? 0 : msg.hashCode());
        return h;
    }

    @Override
    public String toString() {
        // Lists only the identifying and position fields, leaving out read state, member, admin
        // and follow-request fields.
        return "PushMessageData{messageId=" + messageId + ", holderId=" + holderId + ", type="
                + type + ", date=" + date + ", msg=" + msg + ", latitude=" + latitude
                + ", longitude=" + longitude + ", address=" + address + "}";
    }
}
