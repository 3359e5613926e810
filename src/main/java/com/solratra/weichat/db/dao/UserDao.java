/*
 * Loads and stores rows of the user table through DatabaseHelper: queryUser reads one row by
 * userId into a User, and saveUser writes a User's four fields, replacing any row it conflicts
 * with.
 */
package com.solratra.weichat.db.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.solratra.weichat.bean.User;
import com.solratra.weichat.db.DatabaseHelper;

/** The users that have logged in on this device. */
public class UserDao {
    private static final UserDao instance = new UserDao();

    public static UserDao getInstance() {
        return instance;
    }

    public User queryUser(String userId) {
        // A null id gives null without a query.
        if (userId == null) {
            return null;
        }
        try (Cursor c = DatabaseHelper.getInstance().getReadableDatabase().rawQuery(
                "SELECT userId, nickName, telephone, password FROM user WHERE userId = ?", new String[]{userId})) {
            if (!c.moveToFirst()) {
                return null;
            }
            User user = new User();
            // Column indexes 0 to 3 follow the SELECT's column order, so reordering one means
            // changing the other.
            user.setUserId(c.getString(0));
            user.setNickName(c.getString(1));
            user.setTelephone(c.getString(2));
            user.setPassword(c.getString(3));
            return user;
        }
    }

    public void saveUser(User user) {
        ContentValues values = new ContentValues();
        values.put("userId", user.getUserId());
        values.put("nickName", user.getNickName());
        values.put("telephone", user.getTelephone());
        values.put("password", user.getPassword());
        // CONFLICT_REPLACE makes saving the same user again overwrite the row, for example with a
        // changed password, instead of failing.
        DatabaseHelper.getInstance().getWritableDatabase()
                .insertWithOnConflict("user", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }
}
