package com.brasavel.capsule.bean;

/**
 * One chat message (voice, text, sticker or emoji, or photo) between the user and a watch. It is
 * built from a chat store row, a new recording or a chat push; field names are the push's JSON
 * keys.
 */
public class ChatMsgBean {

    /**
     * Row id in the chat store.
     */
    private int id;
    /**
     * The user's id; a chat store belongs to one user and one watch.
     */
    private String from;
    /**
     * The watch's holder id.
     */
    private String to;
    /**
     * The watch a chat push comes from.
     */
    private long holderId;
    /**
     * 0 incoming, 1 outgoing.
     */
    private int direction;
    /**
     * Sending state, see AmrManager.
     */
    private int state;
    /**
     * Voice length in seconds.
     */
    private int length;
    /**
     * 1 or 3 voice, 2 or 5 sticker or emoji, 6 photo, anything else text.
     */
    private int msgType;
    private long msgTime;
    /**
     * Local file of a voice message.
     */
    private String path;
    /**
     * The server's id of the message, 0 while unknown.
     */
    private long messageId;
    private String url;
    private String msg;
    private MessageDetail detail;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public long getHolderId() {
        return holderId;
    }

    public int getDirection() {
        return direction;
    }

    public void setDirection(int direction) {
        this.direction = direction;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public int getLength() {
        return length;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public int getMsgType() {
        return msgType;
    }

    public void setMsgType(int msgType) {
        this.msgType = msgType;
    }

    public long getMsgTime() {
        return msgTime;
    }

    public void setMsgTime(long msgTime) {
        this.msgTime = msgTime;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public long getMessageId() {
        return messageId;
    }

    public void setMessageId(long messageId) {
        this.messageId = messageId;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public void setDetail(MessageDetail detail) {
        this.detail = detail;
    }

    /**
     * The extra content some messages carry: a position with its address and time, and a card
     * with title, content and link.
     */
    public static class MessageDetail {
        private double latitude;
        private double longitude;
        private String address;
        private long reportTime;
        private String title;
        private String content;
        private boolean target;
        private String url;

        public MessageDetail() {
        }

        public void setLatitude(double latitude) {
            this.latitude = latitude;
        }

        public void setLongitude(double longitude) {
            this.longitude = longitude;
        }

        public void setAddress(String address) {
            this.address = address;
        }

        public void setReportTime(long reportTime) {
            this.reportTime = reportTime;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public void setContent(String content) {
            this.content = content;
        }

        public void setTarget(boolean target) {
            this.target = target;
        }

        public void setUrl(String url) {
            this.url = url;
        }
    }
}
