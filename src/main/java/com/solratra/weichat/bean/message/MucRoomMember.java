/*
 * Holds one member's record within a room: identity, role, and the meeting fields voiceStatus,
 * volume, inventTime, txtInvitator and talkTime. Every field passes through plain accessors, and
 * txtInvitator is the only field given a starting value.
 */
package com.solratra.weichat.bean.message;

/** A room's member and its state in the room's meeting. */
public class MucRoomMember {
    private String userId;
    private String nickName;
    private String remarkName;
    /**
     * Only the codes 1 and 3 are listed, and setRole accepts any other value without a check.
     */
    private int role;                   // 1 the creator, 3 a member
    private long createTime;            // seconds
    /**
     * An int code rather than an enum, so setVoiceStatus accepts any number, including values
     * outside 0 to 7.
     */
    private int voiceStatus;            // 0 invited, 1 in the meeting, 2 declined, 3 being called, 4 busy, 5 left, 6 removed, 7 no answer
    private int volume;                 // 1: muted
    /**
     * Milliseconds, unlike createTime in seconds, so comparing the two needs a factor of 1000: a
     * createTime of 1600000000 matches an inventTime of 1600000000000.
     */
    private long inventTime;            // when last invited or changed, ms
    /**
     * Starts as an empty string rather than null, so length() or equals() on a freshly built
     * member does not throw; setTxtInvitator(null) can still make it null.
     */
    private String txtInvitator = "";   // who invited the member
    private long talkTime;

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

    public String getRemarkName() {
        return remarkName;
    }

    public void setRemarkName(String remarkName) {
        this.remarkName = remarkName;
    }

    public int getRole() {
        return role;
    }

    public void setRole(int role) {
        this.role = role;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public int getVoiceStatus() {
        return voiceStatus;
    }

    public void setVoiceStatus(int voiceStatus) {
        this.voiceStatus = voiceStatus;
    }

    public int getVolume() {
        return volume;
    }

    public void setVolume(int volume) {
        this.volume = volume;
    }

    public long getInventTime() {
        return inventTime;
    }

    public void setInventTime(long inventTime) {
        this.inventTime = inventTime;
    }

    public String getTxtInvitator() {
        return txtInvitator;
    }

    public void setTxtInvitator(String txtInvitator) {
        this.txtInvitator = txtInvitator;
    }

    public long getTalkTime() {
        return talkTime;
    }

    public void setTalkTime(long talkTime) {
        this.talkTime = talkTime;
    }
}
