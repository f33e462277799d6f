package com.brasavel.capsule.bean;

/**
 * A stored system message: its text, time (epoch milliseconds), link and command (the message
 * type it is listed as).
 */
public class SystemPushMessageData {

    private String content;
    private long messageTime;
    private String messageUrl;
    private int cmd;

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public long getMessageTime() {
        return messageTime;
    }

    public void setMessageTime(long messageTime) {
        this.messageTime = messageTime;
    }

    public String getMessageUrl() {
        return messageUrl;
    }

    public void setMessageUrl(String messageUrl) {
        this.messageUrl = messageUrl;
    }

    public int getCmd() {
        return cmd;
    }

    public void setCmd(int cmd) {
        this.cmd = cmd;
    }
}
