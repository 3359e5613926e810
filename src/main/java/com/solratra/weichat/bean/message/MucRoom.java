/*
 * Holds one room as the server sends it: identity, meeting details, flags and limits, plus two
 * views of membership, the full members list and the single entry for the caller. Every field is
 * plain, with pass-through accessors, and nothing here derives one field from another. The flags
 * are ints rather than booleans, so tests must compare against the numeric codes noted beside
 * them.
 */
package com.solratra.weichat.bean.message;

import java.util.List;

/** A room as the server gives it, with its meeting state and its members. */
public class MucRoom {
    /**
     * id and jid are separate values, each with its own accessor, and neither is derived from the
     * other, so one cannot stand in for the other.
     */
    private String id;
    private String jid;                 // the room's node on the MUC service
    private String name;
    private String desc;
    /**
     * Kept as a String, so leading zeros in a meeting number survive; parsing it to a number would
     * drop them.
     */
    private String call;                // the meeting number, also the voice channel
    private String cfName;              // the meeting's title
    private String topic;
    private String userId;              // the creator
    private String txtOrganizer;
    private String txtHost;             // the host's userId
    private String txtChronicler;
    private long createTime;            // seconds
    /**
     * A room whose category was never set holds 0, so a check against 1005 does not treat it as a
     * meeting.
     */
    private int category;               // 1005: a meeting
    private int dismiss;                // 1: the meeting has ended
    private int silence;                // 1: everyone muted
    private int s;                      // -1: locked by the server
    /**
     * userSize is stored on its own and nothing here recomputes it from members, so it need not
     * equal members.size().
     */
    private int userSize;
    /**
     * This and the permission flags below are ints rather than booleans; each holds whatever
     * number the server sent, or 0 when the value was absent.
     */
    private int showRead;
    private int allowSendCard;
    private int allowConference;
    private int allowSpeakCourse;
    private int isNeedVerify;
    private int allowUploadFile;
    private long talkTime;
    /**
     * A double, so a fractional value is kept unrounded; nothing here converts it to any time
     * unit.
     */
    private double chatRecordTimeOut;
    /**
     * Null until set; the list is shared with whoever passed it in, so adding or removing members
     * through either reference changes both.
     */
    private List<MucRoomMember> members;
    /**
     * Nothing here links this entry to the matching one in members, so after a change to either,
     * the two can differ.
     */
    private MucRoomMember member;       // the caller's own membership, null when not a member

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getJid() {
        return jid;
    }

    public void setJid(String jid) {
        this.jid = jid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getCall() {
        return call;
    }

    public void setCall(String call) {
        this.call = call;
    }

    public String getCfName() {
        return cfName;
    }

    public void setCfName(String cfName) {
        this.cfName = cfName;
    }

    public String getTopic() {
        return topic;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getTxtOrganizer() {
        return txtOrganizer;
    }

    public void setTxtOrganizer(String txtOrganizer) {
        this.txtOrganizer = txtOrganizer;
    }

    public String getTxtHost() {
        return txtHost;
    }

    public void setTxtHost(String txtHost) {
        this.txtHost = txtHost;
    }

    public String getTxtChronicler() {
        return txtChronicler;
    }

    public void setTxtChronicler(String txtChronicler) {
        this.txtChronicler = txtChronicler;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public int getCategory() {
        return category;
    }

    public void setCategory(int category) {
        this.category = category;
    }

    public int getDismiss() {
        return dismiss;
    }

    public void setDismiss(int dismiss) {
        this.dismiss = dismiss;
    }

    public int getSilence() {
        return silence;
    }

    public void setSilence(int silence) {
        this.silence = silence;
    }

    public int getS() {
        return s;
    }

    public void setS(int s) {
        this.s = s;
    }

    public int getUserSize() {
        return userSize;
    }

    public void setUserSize(int userSize) {
        this.userSize = userSize;
    }

    public int getShowRead() {
        return showRead;
    }

    public void setShowRead(int showRead) {
        this.showRead = showRead;
    }

    public int getAllowSendCard() {
        return allowSendCard;
    }

    public void setAllowSendCard(int allowSendCard) {
        this.allowSendCard = allowSendCard;
    }

    public int getAllowConference() {
        return allowConference;
    }

    public void setAllowConference(int allowConference) {
        this.allowConference = allowConference;
    }

    public int getAllowSpeakCourse() {
        return allowSpeakCourse;
    }

    public void setAllowSpeakCourse(int allowSpeakCourse) {
        this.allowSpeakCourse = allowSpeakCourse;
    }

    public int getIsNeedVerify() {
        return isNeedVerify;
    }

    public void setIsNeedVerify(int isNeedVerify) {
        this.isNeedVerify = isNeedVerify;
    }

    public int getAllowUploadFile() {
        return allowUploadFile;
    }

    public void setAllowUploadFile(int allowUploadFile) {
        this.allowUploadFile = allowUploadFile;
    }

    public long getTalkTime() {
        return talkTime;
    }

    public void setTalkTime(long talkTime) {
        this.talkTime = talkTime;
    }

    public double getChatRecordTimeOut() {
        return chatRecordTimeOut;
    }

    public void setChatRecordTimeOut(double chatRecordTimeOut) {
        this.chatRecordTimeOut = chatRecordTimeOut;
    }

    public List<MucRoomMember> getMembers() {
        return members;
    }

    public void setMembers(List<MucRoomMember> members) {
        this.members = members;
    }

    public MucRoomMember getMember() {
        return member;
    }

    public void setMember(MucRoomMember member) {
        this.member = member;
    }
}
