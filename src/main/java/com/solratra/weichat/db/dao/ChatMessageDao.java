package com.solratra.weichat.db.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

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
        values.put("isMySend", message.isMySend() ? 1 : 0);
        values.put("isGroup", message.isGroup() ? 1 : 0);
        values.put("messageState", message.getMessageState());
        return DatabaseHelper.getInstance().getWritableDatabase()
                .insertWithOnConflict("chat_message", null, values, SQLiteDatabase.CONFLICT_IGNORE) != -1;
    }

    public void updateMessageState(String ownerId, String friendId, String packetId, int state) {
        ContentValues values = new ContentValues();
        values.put("messageState", state);
        DatabaseHelper.getInstance().getWritableDatabase().update("chat_message", values,
                "ownerId = ? AND friendId = ? AND packetId = ?", new String[]{ownerId, friendId, packetId});
    }

    /** The conversation's messages, oldest first. */
    public List<ChatMessage> getMessages(String ownerId, String friendId) {
        List<ChatMessage> messages = new ArrayList<>();
        try (Cursor c = DatabaseHelper.getInstance().getReadableDatabase().rawQuery(
                "SELECT packetId, type, content, fromUserId, fromUserName, toUserId, timeSend, isMySend, isGroup,"
                        + " messageState FROM chat_message WHERE ownerId = ? AND friendId = ? ORDER BY timeSend, rowid",
                new String[]{ownerId, friendId})) {
            while (c.moveToNext()) {
                ChatMessage message = new ChatMessage();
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
                messages.add(message);
            }
        }
        return messages;
    }
}
