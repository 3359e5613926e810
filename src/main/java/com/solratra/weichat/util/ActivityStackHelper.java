package com.solratra.weichat.util;

import android.app.Activity;

import com.solratra.weichat.ui.base.AppManager;

/** Keeps the login and registration screens on the app's activity stack. */
public class ActivityStackHelper {

    /**
     * Call when the screen is created; nothing in this class takes it off the stack again.
     */
    public static void add(Activity activity) {
        AppManager.getInstance().addActivity(activity);
    }
}
