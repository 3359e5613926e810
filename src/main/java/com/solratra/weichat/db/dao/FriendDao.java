package com.solratra.weichat.db.dao;

import android.content.ContentValues;
import android.database.Cursor;

import com.solratra.weichat.bean.Friend;
import com.solratra.weichat.bean.message.ChatMessage;
import com.solratra.weichat.db.DatabaseHelper;

import java.util.ArrayList;
import java.util.List;

/** The conversations of each logged-in user, with their last message and unread count. */
public class FriendDao {
    /**
     * One instance shared by the whole app. The DAO keeps no state, so sharing it is fine.
     */
    private static final FriendDao instance = new FriendDao();
    /**
     * read() takes the columns by position, so this order must stay in step with the indexes used
     * there.
     */
    private static final String COLUMNS = "ownerId, userId, nickName, roomFlag, type, content, timeSend, unReadNum,"
            + " remarkName, roomId, isAtMe, topTime, offlineNoPushMsg, groupStatus, roomTalkTime, isDevice, chatRecordTimeOut";

    public static FriendDao getInstance() {
        return instance;
    }

    /**
     * Expects the cursor's columns in COLUMNS order. Index 16 is read as a double because the
     * record timeout is kept as days, and those days can be fractional.
     */
    private static Friend read(Cursor c) {
        Friend friend = new Friend();
        friend.setOwnerId(c.getString(0));
        friend.setUserId(c.getString(1));
        friend.setNickName(c.getString(2));
        friend.setRoomFlag(c.getInt(3));
        friend.setType(c.getInt(4));
        friend.setContent(c.getString(5));
        friend.setTimeSend(c.getLong(6));
        friend.setUnReadNum(c.getInt(7));
        friend.setRemarkName(c.getString(8));
        friend.setRoomId(c.getString(9));
        friend.setIsAtMe(c.getInt(10));
        friend.setTopTime(c.getLong(11));
        friend.setOfflineNoPushMsg(c.getInt(12));
        friend.setGroupStatus(c.getInt(13));
        friend.setRoomTalkTime(c.getLong(14));
        friend.setIsDevice(c.getInt(15));
        friend.setChatRecordTimeOut(c.getDouble(16));
        return friend;
    }

    /**
     * where is pasted after WHERE, so a caller may append ORDER BY to it. Values are passed
     * through args and are never put into the SQL text.
     */
    private static List<Friend> query(String where, String... args) {
        List<Friend> friends = new ArrayList<>();
        try (Cursor c = DatabaseHelper.getInstance().getReadableDatabase().rawQuery(
                "SELECT " + COLUMNS + " FROM friend WHERE " + where, args)) {
            while (c.moveToNext()) {
                friends.add(read(c));
            }
        }
        return friends;
    }

    private static void update(ContentValues values, String where, String... args) {
        DatabaseHelper.getInstance().getWritableDatabase().update("friend", values, where, args);
    }

    /** ownerId's conversation with friendId (a user id or a room's jid), or null. */
    public Friend getFriend(String ownerId, String friendId) {
        // Only the first row is used if ownerId and userId ever match more than one.
        List<Friend> friends = query("ownerId = ? AND userId = ?", ownerId, friendId);
        return friends.isEmpty() ? null : friends.get(0);
    }

    /** All of ownerId's conversations, with users and in rooms, the latest first. */
    public List<Friend> getAllFriends(String ownerId) {
        // rowid breaks ties between equal timeSend values, so the conversation inserted later
        // comes first.
        return query("ownerId = ? ORDER BY timeSend DESC, rowid DESC", ownerId);
    }

    /** The recent conversations (those with a last message): pinned ones first, then the newest first. */
    public List<Friend> getNearlyFriends(String ownerId) {
        // A null content marks a conversation that is not recent (see resetFriendMessage).
        // Unpinned conversations have topTime 0, so every pinned one sorts above them.
        return query("ownerId = ? AND content IS NOT NULL ORDER BY topTime DESC, timeSend DESC", ownerId);
    }

    /**
     * Makes the message the conversation's last one unless that is newer (messages may be handled out of
     * their order), creating the conversation when it is new and naming it nickName while it has no name;
     * an unread message adds one to the unread count.
     */
    public void updateLastMessage(String ownerId, String friendId, String nickName, int roomFlag,
                                  ChatMessage message, boolean unread) {
        Friend friend = getFriend(ownerId, friendId);
        ContentValues values = new ContentValues();
        // A null content means the conversation was reset, so any message becomes its last one.
        // With >=, a message at the same time replaces the stored one.
        if (friend == null || friend.getContent() == null || message.getTimeSend() >= friend.getTimeSend()) {
            values.put("type", message.getType());
            values.put("content", message.getContent());
            values.put("timeSend", message.getTimeSend());
        }
        // The count is read and then written back. For example, 3 unread plus an unread message
        // stores 4. A new conversation starts at 0 or 1.
        values.put("unReadNum", (friend == null ? 0 : friend.getUnReadNum()) + (unread ? 1 : 0));
        // A name that is already stored is kept, so an earlier name is not overwritten.
        if (friend == null || friend.getNickName() == null) {
            values.put("nickName", nickName);
        }
        // ownerId, userId and roomFlag are set only when the row is created; updates leave them as
        // they are.
        if (friend == null) {
            values.put("ownerId", ownerId);
            values.put("userId", friendId);
            values.put("roomFlag", roomFlag);
            DatabaseHelper.getInstance().getWritableDatabase().insert("friend", null, values);
        } else {
            update(values, "ownerId = ? AND userId = ?", ownerId, friendId);
        }
    }

    private void setUnread(String ownerId, String friendId, int unread) {
        ContentValues values = new ContentValues();
        values.put("unReadNum", unread);
        update(values, "ownerId = ? AND userId = ?", ownerId, friendId);
    }

    public void markUserMessageRead(String ownerId, String friendId) {
        setUnread(ownerId, friendId, 0);
    }

    /** Shows the conversation as having one unread message. */
    public void markUserMessageUnRead(String ownerId, String friendId) {
        setUnread(ownerId, friendId, 1);
    }

    /** Takes the conversation off the recent list: its last message and unread count go. */
    public void resetFriendMessage(String ownerId, String friendId) {
        ContentValues values = new ContentValues();
        // Setting content to null takes the conversation out of getNearlyFriends.
        values.putNull("content");
        values.put("unReadNum", 0);
        update(values, "ownerId = ? AND userId = ?", ownerId, friendId);
    }

    /** Pins the conversation, at time (seconds). */
    public void updateTopFriend(String friendId, long time) {
        ContentValues values = new ContentValues();
        values.put("topTime", time);
        // Matches only on userId, so the pin applies to the conversation with friendId of every
        // owner on this device.
        update(values, "userId = ?", friendId);
    }

    public void resetTopFriend(String friendId) {
        // 0 is the unpinned value, so the conversation sorts below every pinned one.
        updateTopFriend(friendId, 0);
    }

    // ---- rooms ----

    /** Stores a room conversation: a new one, or the name, room id and flag of the one there. */
    public void createOrUpdateFriend(Friend friend) {
        ContentValues values = new ContentValues();
        values.put("nickName", friend.getNickName());
        values.put("roomFlag", friend.getRoomFlag());
        values.put("roomId", friend.getRoomId());
        // An existing conversation keeps its last message, timeSend and groupStatus; only its
        // name, flag and room id change.
        if (getFriend(friend.getOwnerId(), friend.getUserId()) != null) {
            update(values, "ownerId = ? AND userId = ?", friend.getOwnerId(), friend.getUserId());
            return;
        }
        values.put("ownerId", friend.getOwnerId());
        values.put("userId", friend.getUserId());
        values.put("timeSend", friend.getTimeSend());
        values.put("groupStatus", friend.getGroupStatus());
        DatabaseHelper.getInstance().getWritableDatabase().insert("friend", null, values);
    }

    /** How long the room's messages are kept (days), for every user's conversation in it. */
    public void updateChatRecordTimeOut(String roomJid, double days) {
        ContentValues values = new ContentValues();
        values.put("chatRecordTimeOut", days);
        // Matches only on userId, so every owner's conversation in the room gets the new timeout.
        update(values, "userId = ?", roomJid);
    }

    /** The room's state for the user: 0 active, 1 ended or left, 2 gone from the server, 3 disabled. */
    public void updateGroupStatus(String ownerId, String roomJid, int status) {
        ContentValues values = new ContentValues();
        values.put("groupStatus", status);
        update(values, "ownerId = ? AND userId = ?", ownerId, roomJid);
    }

    public void updateTalkTime(String ownerId, String roomJid, long talkTime) {
        ContentValues values = new ContentValues();
        values.put("roomTalkTime", talkTime);
        update(values, "ownerId = ? AND userId = ?", ownerId, roomJid);
    }

    public void updateRoomCreateUserId(String ownerId, String roomJid, String creatorId) {
        ContentValues values = new ContentValues();
        values.put("roomCreateUserId", creatorId);
        update(values, "ownerId = ? AND userId = ?", ownerId, roomJid);
    }
}
