package com.solratra.weichat.store;

import android.content.Context;
import android.content.SharedPreferences;

/** Remembers the last account that logged in on this device, for quick re-login. */
public class SessionStore {
    /**
     * Only the application context is held, so no activity is kept alive by this.
     */
    private static SessionStore instance;
    private final Context context;
    private final SharedPreferences prefs;

    private SessionStore(Context context) {
        this.context = context.getApplicationContext();
        prefs = this.context.getSharedPreferences("session", Context.MODE_PRIVATE);
    }

    public static synchronized SessionStore getInstance(Context context) {
        // A different application context gets a fresh store bound to it.
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new SessionStore(context);
        }
        return instance;
    }

    /** The last account's user id, or def. */
    public String getLastAccount(String def) {
        return prefs.getString("last_account", def);
    }

    public void setLastAccount(String userId) {
        // apply() writes in the background, and the new value can be read back at once.
        prefs.edit().putString("last_account", userId).apply();
    }
}
