/*
 * Holds the open screens in one shared list so that finishAll can close them all at once.
 */
package com.solratra.weichat.ui.base;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/** The app's open screens. */
public class AppManager {
    private static final AppManager instance = new AppManager();
    private final List<Activity> activities = new ArrayList<>();

    public static AppManager getInstance() {
        return instance;
    }

    public void addActivity(Activity activity) {
        activities.add(activity);
    }

    public void removeActivity(Activity activity) {
        activities.remove(activity);
    }

    /** Closes every open screen, leaving the app. */
    public void finishAll() {
        // Loops over a copy so the list can change during the loop without a
        // ConcurrentModificationException.
        for (Activity activity : new ArrayList<>(activities)) {
            activity.finish();
        }
        activities.clear();
    }
}
