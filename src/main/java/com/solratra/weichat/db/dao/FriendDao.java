package com.solratra.weichat.db.dao;

import android.content.ContentValues;
import android.database.Cursor;

import com.solratra.weichat.bean.Friend;
import com.solratra.weichat.bean.message.ChatMessage;
import com.solratra.weichat.db.DatabaseHelper;

/** The conversations of each logged-in user, with their last message and unread count. */
public class FriendDao {
    private static final FriendDao instance = new FriendDao();

    public static FriendDao getInstance() {
        return instance;
    }

    /** ownerId's conversation with friendId (a user id or a room's jid), or null. */
    public Friend getFriend(String ownerId, String friendId) {
        try (Cursor c = DatabaseHelper.getInstance().getReadableDatabase().rawQuery(
                "SELECT nickName, roomFlag, type, content, timeSend, unReadNum FROM friend WHERE ownerId = ? AND userId = ?",
                new String[]{ownerId, friendId})) {
            if (!c.moveToFirst()) {
                return null;
            }
            Friend friend = new Friend();
            friend.setOwnerId(ownerId);
            friend.setUserId(friendId);
            friend.setNickName(c.getString(0));
            friend.setRoomFlag(c.getInt(1));
            friend.setType(c.getInt(2));
            friend.setContent(c.getString(3));
            friend.setTimeSend(c.getLong(4));
            friend.setUnReadNum(c.getInt(5));
            return friend;
        }
    }

    /**
     * Makes the message the conversation's last one, creating the conversation when it is new and
     * naming it nickName while it has no name; an unread message adds one to the unread count.
     */
    public void updateLastMessage(String ownerId, String friendId, String nickName, int roomFlag,
                                  ChatMessage message, boolean unread) {
        Friend friend = getFriend(ownerId, friendId);
        ContentValues values = new ContentValues();
        values.put("type", message.getType());
        values.put("content", message.getContent());
        values.put("timeSend", message.getTimeSend());
        values.put("unReadNum", (friend == null ? 0 : friend.getUnReadNum()) + (unread ? 1 : 0));
        if (friend == null || friend.getNickName() == null) {
            values.put("nickName", nickName);
        }
        if (friend == null) {
            values.put("ownerId", ownerId);
            values.put("userId", friendId);
            values.put("roomFlag", roomFlag);
            DatabaseHelper.getInstance().getWritableDatabase().insert("friend", null, values);
        } else {
            DatabaseHelper.getInstance().getWritableDatabase().update("friend", values,
                    "ownerId = ? AND userId = ?", new String[]{ownerId, friendId});
        }
    }
}
