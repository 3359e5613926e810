/*
 * Reads and writes rows of the room_member table in the database that DatabaseHelper gives, each
 * row tying a roomId and a userId to a role. Lookups return only the role. Every write, updateRole
 * included, goes through saveSingleRoomMember, which inserts a row and, when it breaks a
 * uniqueness rule of the table, replaces the old row instead.
 */
package com.solratra.weichat.db.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.solratra.weichat.bean.RoomMember;
import com.solratra.weichat.db.DatabaseHelper;

/** The members of the rooms the user is in. */
public class RoomMemberDao {
    private static final RoomMemberDao instance = new RoomMemberDao();

    public static RoomMemberDao getInstance() {
        return instance;
    }

    /** userId's membership of the room, or null. */
    public RoomMember getSingleRoomMember(String roomId, String userId) {
        // A null id gives null without touching the database.
        if (roomId == null || userId == null) {
            return null;
        }
        try (Cursor c = DatabaseHelper.getInstance().getReadableDatabase().rawQuery(
                "SELECT role FROM room_member WHERE roomId = ? AND userId = ?", new String[]{roomId, userId})) {
            if (!c.moveToFirst()) {
                return null;
            }
            // Only the role column is read, so the returned member's userId is not set here.
            RoomMember member = new RoomMember();
            member.setRole(c.getInt(0));
            return member;
        }
    }

    /** Stores the member's membership of the room, or its new role. */
    public void saveSingleRoomMember(String roomId, RoomMember member) {
        ContentValues values = new ContentValues();
        values.put("roomId", roomId);
        values.put("userId", member.getUserId());
        values.put("role", member.getRole());
        DatabaseHelper.getInstance().getWritableDatabase()
                .insertWithOnConflict("room_member", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void updateRole(String roomId, String userId, int role) {
        // A fresh member carrying just userId and role is saved, so a role change is the same
        // insert-or-replace.
        RoomMember member = new RoomMember();
        member.setUserId(userId);
        member.setRole(role);
        saveSingleRoomMember(roomId, member);
    }
}
