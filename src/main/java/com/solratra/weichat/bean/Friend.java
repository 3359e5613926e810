package com.solratra.weichat.bean;

import java.io.Serializable;

/** A conversation of the logged-in user: with another user, or in a room (roomFlag 1, userId the room's jid). */
public class Friend implements Serializable {
    /**
     * The logged-in user whose conversation this is.
     */
    private String ownerId;
    /**
     * Another user's id, or a room's jid when roomFlag is 1.
     */
    private String userId;
    private String nickName;
    private int roomFlag;
    private int type;
    private String content;
    /**
     * Seconds. Multiply by 1000 before using it as a Java time in milliseconds.
     */
    private long timeSend;
    private int unReadNum;
    private String remarkName;
    /**
     * Not the same as userId: the jid names the room in chat, while this id names it on the API
     * server.
     */
    private String roomId;
    private int isAtMe;
    private long topTime;
    private int offlineNoPushMsg;
    private int groupStatus;
    private long roomTalkTime;
    private int isDevice;
    /**
     * A double, so a fraction of a day can be given.
     */
    private double chatRecordTimeOut;
    private String description;
    private int status;                 // on a contact list: 100 chosen, 101 not (not stored)

    public String getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(String ownerId) {
        this.ownerId = ownerId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public int getRoomFlag() {
        return roomFlag;
    }

    public void setRoomFlag(int roomFlag) {
        this.roomFlag = roomFlag;
    }

    /** The type of the last message. */
    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    /** The last message's content. */
    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    /** When the last message was sent, in seconds. */
    public long getTimeSend() {
        return timeSend;
    }

    public void setTimeSend(long timeSend) {
        this.timeSend = timeSend;
    }

    public int getUnReadNum() {
        return unReadNum;
    }

    public void setUnReadNum(int unReadNum) {
        this.unReadNum = unReadNum;
    }

    /** The name the user gave this contact. */
    public String getRemarkName() {
        return remarkName;
    }

    public void setRemarkName(String remarkName) {
        this.remarkName = remarkName;
    }

    /** The room's id on the API server (rooms only). */
    public String getRoomId() {
        return roomId;
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    /** 1: someone mentioned the user, 2: everyone was mentioned. */
    public int getIsAtMe() {
        return isAtMe;
    }

    public void setIsAtMe(int isAtMe) {
        this.isAtMe = isAtMe;
    }

    /** When it was pinned, 0 when not. */
    public long getTopTime() {
        return topTime;
    }

    public void setTopTime(long topTime) {
        this.topTime = topTime;
    }

    /** 1: no notifications. */
    public int getOfflineNoPushMsg() {
        return offlineNoPushMsg;
    }

    public void setOfflineNoPushMsg(int offlineNoPushMsg) {
        this.offlineNoPushMsg = offlineNoPushMsg;
    }

    /** 1: kicked out, 2: disbanded, 3: disabled by the server. */
    public int getGroupStatus() {
        return groupStatus;
    }

    public void setGroupStatus(int groupStatus) {
        this.groupStatus = groupStatus;
    }

    /** Members may not talk until then (seconds). */
    public long getRoomTalkTime() {
        return roomTalkTime;
    }

    public void setRoomTalkTime(long roomTalkTime) {
        this.roomTalkTime = roomTalkTime;
    }

    /** 1: one of the user's own devices. */
    public int getIsDevice() {
        return isDevice;
    }

    public void setIsDevice(int isDevice) {
        this.isDevice = isDevice;
    }

    /** Days messages are kept; -1 or 0: forever. */
    public double getChatRecordTimeOut() {
        return chatRecordTimeOut;
    }

    public void setChatRecordTimeOut(double chatRecordTimeOut) {
        this.chatRecordTimeOut = chatRecordTimeOut;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    /** The remark name the user gave, else the nickname. */
    public String getShowName() {
        // An empty remark counts as none, so a cleared remark falls back to the nickname.
        return remarkName == null || remarkName.isEmpty() ? nickName : remarkName;
    }
}
