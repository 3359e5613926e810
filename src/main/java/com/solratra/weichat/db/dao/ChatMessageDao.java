package com.solratra.weichat.db.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.alibaba.fastjson.JSON;
import com.solratra.weichat.bean.Friend;
import com.solratra.weichat.bean.message.ChatMessage;
import com.solratra.weichat.db.DatabaseHelper;

import java.util.ArrayList;
import java.util.List;

/** The messages of each conversation, kept per logged-in user. */
public class ChatMessageDao {
    private static final ChatMessageDao instance = new ChatMessageDao();

    public static ChatMessageDao getInstance() {
        return instance;
    }

    /** Stores a message of ownerId's conversation with friendId; false when it is there already. */
    public boolean saveNewSingleChatMessage(String ownerId, String friendId, ChatMessage message) {
        // A duplicate is a row with the same owner, friend and packet id. SQLite lets a null
        // packet id through this key, and nulls never clash, so such messages are always stored.
        return save(ownerId, friendId, message, SQLiteDatabase.CONFLICT_IGNORE);
    }

    /** Stores the message over the one with its packet id (a sent message the screen stored before it was sent). */
    public void replaceMessage(String ownerId, String friendId, ChatMessage message) {
        // REPLACE deletes the old row and inserts a new one. The message gets a new rowid and
        // sorts after others sent at the same time.
        save(ownerId, friendId, message, SQLiteDatabase.CONFLICT_REPLACE);
    }

    private boolean save(String ownerId, String friendId, ChatMessage message, int conflict) {
        ContentValues values = new ContentValues();
        values.put("ownerId", ownerId);
        values.put("friendId", friendId);
        values.put("packetId", message.getPacketId());
        values.put("type", message.getType());
        values.put("content", message.getContent());
        values.put("fromUserId", message.getFromUserId());
        values.put("fromUserName", message.getFromUserName());
        values.put("toUserId", message.getToUserId());
        values.put("timeSend", message.getTimeSend());
        // Booleans are stored as 1 or 0 and read back as equal to 1.
        values.put("isMySend", message.isMySend() ? 1 : 0);
        values.put("isGroup", message.isGroup() ? 1 : 0);
        values.put("messageState", message.getMessageState());
        values.put("isReadDel", message.getIsReadDel() ? 1 : 0);
        // -1 means the row was not inserted.
        return DatabaseHelper.getInstance().getWritableDatabase()
                .insertWithOnConflict("chat_message", null, values, conflict) != -1;
    }

    /** How often a message of this type is sent again while unacknowledged: content 5, signals (100 and up) 0. */
    public static int fillReCount(int type) {
        // Type 1 gives 5 and type 102 gives 0, so call signals are never sent again.
        return type < 100 ? 5 : 0;
    }

    /** Deletes ownerId's messages with friendId. */
    public void deleteMessageTable(String ownerId, String friendId) {
        DatabaseHelper.getInstance().getWritableDatabase().delete("chat_message",
                "ownerId = ? AND friendId = ?", new String[]{ownerId, friendId});
    }

    /** The conversation once for each of its messages whose text holds the keyword, showing that message. */
    public List<Friend> searchFriendsByContent(Friend friend, String keyword) {
        List<Friend> found = new ArrayList<>();
        for (ChatMessage message : searchMessages(friend.getOwnerId(), friend.getUserId(), keyword)) {
            // The JSON round trip gives each match its own copy, so setting one's content leaves
            // the original and the others as they were.
            Friend match = JSON.parseObject(JSON.toJSONString(friend), Friend.class);
            match.setType(ChatMessage.TYPE_TEXT);
            match.setContent(message.getContent());
            match.setTimeSend(message.getTimeSend());
            found.add(match);
        }
        return found;
    }

    /**
     * If no row matches, nothing changes and no error is raised.
     */
    public void updateMessageState(String ownerId, String friendId, String packetId, int state) {
        ContentValues values = new ContentValues();
        values.put("messageState", state);
        DatabaseHelper.getInstance().getWritableDatabase().update("chat_message", values,
                "ownerId = ? AND friendId = ? AND packetId = ?", new String[]{ownerId, friendId, packetId});
    }

    /** The conversation's messages, oldest first. */
    public List<ChatMessage> getMessages(String ownerId, String friendId) {
        // rowid orders messages with the same timeSend by insertion.
        return query("SELECT packetId, type, content, fromUserId, fromUserName, toUserId, timeSend, isMySend, isGroup,"
                        + " messageState, isReadDel FROM chat_message WHERE ownerId = ? AND friendId = ? ORDER BY timeSend, rowid",
                ownerId, friendId);
    }

    /**
     * The text messages of ownerId's conversation with friendId whose content contains keyword
     * (as typed: case and characters kept), the latest first; none for an empty keyword.
     */
    public List<ChatMessage> searchMessages(String ownerId, String friendId, String keyword) {
        // Null or empty input returns an empty list without querying.
        if (ownerId == null || friendId == null || keyword == null || keyword.isEmpty()) {
            return new ArrayList<>();
        }
        return query("SELECT packetId, type, content, fromUserId, fromUserName, toUserId, timeSend, isMySend, isGroup,"
                        + " messageState, isReadDel FROM chat_message WHERE ownerId = ? AND friendId = ? AND type = "
                        + ChatMessage.TYPE_TEXT + " AND instr(content, ?) > 0 ORDER BY timeSend DESC, rowid DESC",
                ownerId, friendId, keyword);
    }

    private List<ChatMessage> query(String sql, String... args) {
        List<ChatMessage> messages = new ArrayList<>();
        // The cursor is closed even when reading throws.
        try (Cursor c = DatabaseHelper.getInstance().getReadableDatabase().rawQuery(sql, args)) {
            while (c.moveToNext()) {
                ChatMessage message = new ChatMessage();
                // Column indexes follow the SELECT order of both queries, so keep the two in step.
                message.setPacketId(c.getString(0));
                message.setType(c.getInt(1));
                message.setContent(c.getString(2));
                message.setFromUserId(c.getString(3));
                message.setFromUserName(c.getString(4));
                message.setToUserId(c.getString(5));
                message.setTimeSend(c.getLong(6));
                message.setMySend(c.getInt(7) == 1);
                message.setGroup(c.getInt(8) == 1);
                message.setMessageState(c.getInt(9));
                message.setIsReadDel(c.getInt(10));
                messages.add(message);
            }
        }
        return messages;
    }
}
