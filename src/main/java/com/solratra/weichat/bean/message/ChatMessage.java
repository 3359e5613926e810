package com.solratra.weichat.bean.message;

import android.content.Context;

import com.solratra.weichat.R;

/** One chat message; it travels as the JSON body of an XMPP message. */
public class ChatMessage {
    /**
     * Only text keeps its own content in a conversation row; see getSimpleContent.
     */
    public static final int TYPE_TEXT = 1;
    /**
     * The three values of messageState: 0 sending, 1 sent, 2 failed.
     */
    public static final int MESSAGE_SEND_ING = 0;
    public static final int MESSAGE_SEND_SUCCESS = 1;
    public static final int MESSAGE_SEND_FAILED = 2;

    private String packetId;
    private int type;
    private String content;
    private String fromUserId;
    private String fromUserName;
    private String toUserId;
    private long timeSend;
    private boolean isMySend;
    /**
     * When true, toUserId holds the room's jid rather than a user id.
     */
    private boolean isGroup;
    private int messageState;
    /**
     * Kept as an int, as it is sent; getIsReadDel treats only 1 as true.
     */
    private int isReadDel;
    private boolean sendRead;
    private String fromId;
    private String toId;
    /**
     * An unset field reads 0, and only -1 is documented as "never"; the two are not the same.
     */
    private long deleteTime;
    private int isEncrypt;
    private int reSendCount;
    /**
     * Whole seconds in timeSend cannot order two messages sent in the same second, but this can,
     * e.g. 1700000000.25 comes before 1700000000.75.
     */
    private double doubleTimeSend;
    // call messages
    private String filePath;
    private int timeLen;
    private String objectId;

    /** What a conversation row shows for a message of this type. */
    public static String getSimpleContent(Context context, int type, String content) {
        // A null content is returned unchanged whatever the type, so callers must handle null. Any
        // non-text message that has content shows the shared msg_other_type string.
        return type == TYPE_TEXT || content == null ? content : context.getString(R.string.msg_other_type);
    }

    public String getPacketId() {
        return packetId;
    }

    public void setPacketId(String packetId) {
        this.packetId = packetId;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getFromUserId() {
        return fromUserId;
    }

    public void setFromUserId(String fromUserId) {
        this.fromUserId = fromUserId;
    }

    public String getFromUserName() {
        return fromUserName;
    }

    public void setFromUserName(String fromUserName) {
        this.fromUserName = fromUserName;
    }

    /** A user id, or a room's jid for a group message. */
    public String getToUserId() {
        return toUserId;
    }

    public void setToUserId(String toUserId) {
        this.toUserId = toUserId;
    }

    /** Seconds. */
    public long getTimeSend() {
        return timeSend;
    }

    public void setTimeSend(long timeSend) {
        this.timeSend = timeSend;
    }

    public boolean isMySend() {
        return isMySend;
    }

    public void setMySend(boolean mySend) {
        isMySend = mySend;
    }

    public boolean isGroup() {
        return isGroup;
    }

    public void setGroup(boolean group) {
        isGroup = group;
    }

    public int getMessageState() {
        return messageState;
    }

    public void setMessageState(int messageState) {
        this.messageState = messageState;
    }

    /** Burn after reading. */
    public boolean getIsReadDel() {
        return isReadDel == 1;
    }

    /**
     * Pass 1 to turn it on; the getter reads every other value as off.
     */
    public void setIsReadDel(int isReadDel) {
        this.isReadDel = isReadDel;
    }

    /** The other user has read it. */
    public boolean isSendRead() {
        return sendRead;
    }

    public void setSendRead(boolean sendRead) {
        this.sendRead = sendRead;
    }

    /** The sending device. */
    public String getFromId() {
        return fromId;
    }

    public void setFromId(String fromId) {
        this.fromId = fromId;
    }

    /** The receiving device, for a message to one of the user's own devices. */
    public String getToId() {
        return toId;
    }

    public void setToId(String toId) {
        this.toId = toId;
    }

    /** When it is deleted (seconds); -1: never. */
    public long getDeleteTime() {
        return deleteTime;
    }

    public void setDeleteTime(long deleteTime) {
        this.deleteTime = deleteTime;
    }

    /** 1: end-to-end encrypted. */
    public int getIsEncrypt() {
        return isEncrypt;
    }

    public void setIsEncrypt(int isEncrypt) {
        this.isEncrypt = isEncrypt;
    }

    /** How often it is sent again while unacknowledged. */
    public int getReSendCount() {
        return reSendCount;
    }

    /**
     * Nothing here caps the count.
     */
    public void setReSendCount(int reSendCount) {
        this.reSendCount = reSendCount;
    }

    /** The send time in seconds, with fractions. */
    public double getDoubleTimeSend() {
        return doubleTimeSend;
    }

    public void setDoubleTimeSend(double doubleTimeSend) {
        this.doubleTimeSend = doubleTimeSend;
    }

    /** A call message's channel, or a group call invite's JSON of channel and members. */
    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    /** A call's length in seconds. */
    public int getTimeLen() {
        return timeLen;
    }

    public void setTimeLen(int timeLen) {
        this.timeLen = timeLen;
    }

    public String getObjectId() {
        return objectId;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }
}
