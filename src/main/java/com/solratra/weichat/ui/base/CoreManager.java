package com.solratra.weichat.ui.base;

import android.content.Context;

/**
 * The core manager: the logged-in user, its session and the app config, and the chat connection.
 * One instance per activity or fragment, over state that is kept for the whole app.
 */
public class CoreManager {
    private final Context context;

    public CoreManager(Context context) {
        this.context = context.getApplicationContext();
    }
}
