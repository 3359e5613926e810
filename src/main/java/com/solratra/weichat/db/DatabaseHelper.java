/*
 * Opens the app's SQLite file through one shared helper, rebuilt when the application context
 * changes. On first open it creates the user, friend, room member and chat message tables.
 */
package com.solratra.weichat.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.solratra.weichat.MyApplication;

/** The app's local database. */
public class DatabaseHelper extends SQLiteOpenHelper {
    private static DatabaseHelper instance;
    private final Context context;

    private DatabaseHelper(Context context) {
        // Schema version 1; onCreate runs only when the file has no schema yet.
        super(context, "weichat.db", null, 1);
        this.context = context;
    }

    /** The database of the running application. */
    public static synchronized DatabaseHelper getInstance() {
        // Keeping the context lets a changed application context get a fresh helper; synchronized
        // stops two threads from both building one.
        if (instance == null || instance.context != MyApplication.getContext()) {
            instance = new DatabaseHelper(MyApplication.getContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE user (userId TEXT PRIMARY KEY, nickName TEXT, telephone TEXT, password TEXT)");
        // Keyed per owner, so each logged-in user has their own friend rows.
        db.execSQL("CREATE TABLE friend (ownerId TEXT, userId TEXT, nickName TEXT, roomFlag INTEGER, type INTEGER,"
                + " content TEXT, timeSend INTEGER, unReadNum INTEGER, remarkName TEXT, roomId TEXT, isAtMe INTEGER,"
                + " topTime INTEGER DEFAULT 0, offlineNoPushMsg INTEGER, groupStatus INTEGER, roomTalkTime INTEGER,"
                + " isDevice INTEGER, chatRecordTimeOut REAL, roomCreateUserId TEXT, PRIMARY KEY (ownerId, userId))");
        db.execSQL("CREATE TABLE room_member (roomId TEXT, userId TEXT, role INTEGER, PRIMARY KEY (roomId, userId))");
        // The key (ownerId, friendId, packetId) is what ChatMessageDao's ignore and replace
        // conflicts act on.
        db.execSQL("CREATE TABLE chat_message (ownerId TEXT, friendId TEXT, packetId TEXT, type INTEGER, content TEXT,"
                + " fromUserId TEXT, fromUserName TEXT, toUserId TEXT, timeSend INTEGER, isMySend INTEGER,"
                + " isGroup INTEGER, messageState INTEGER, isReadDel INTEGER, PRIMARY KEY (ownerId, friendId, packetId))");
    }

    /**
     * Runs only when the stored version is below the one passed to the constructor.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
