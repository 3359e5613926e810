package com.solratra.weichat.bean;

/** A member of a room, with its role there. */
public class RoomMember {
    /**
     * Compare roles by value: per the getter's note, 3 is an ordinary member and a smaller number
     * means more rights.
     */
    private int role;
    private String roomId;
    private String userId;
    private String userName;
    private String cardName;                // the name shown in the room
    private long createTime;
    private int volume;                     // 1: muted
    private int voiceStatus;                // see MucRoomMember

    /** 3: an ordinary member; lower roles are the owner and the admins. */
    public int getRole() {
        return role;
    }

    public void setRole(int role) {
        this.role = role;
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setCardName(String cardName) {
        this.cardName = cardName;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public int getVolume() {
        return volume;
    }

    public void setVolume(int volume) {
        this.volume = volume;
    }

    public int getVoiceStatus() {
        return voiceStatus;
    }

    /**
     * Uses the same codes as MucRoomMember's voiceStatus, running from 0 (invited) to 7 (no
     * answer).
     */
    public void setVoiceStatus(int voiceStatus) {
        this.voiceStatus = voiceStatus;
    }
}
