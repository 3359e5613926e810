package com.solratra.weichat.ui.meetting.manager;

import android.app.Activity;
import android.content.Intent;

import de.greenrobot.event.EventBus;

/**
 * The bus the meeting events travel on (the app's EventBus). A room screen is on it from onCreate
 * to onDestroy, so minimised it still hears the meeting; registering twice is registering once.
 * A room that closes takes its float window with it.
 */
public class MeetingEventBus {
    /**
     * The one instance, made when the class loads.
     */
    private static final MeetingEventBus instance = new MeetingEventBus();

    public static MeetingEventBus getInstance() {
        return instance;
    }

    public void register(Object subscriber) {
        // greenrobot's EventBus throws when a subscriber registers twice; this check makes a
        // second call a no-op.
        if (!EventBus.getDefault().isRegistered(subscriber)) {
            EventBus.getDefault().register(subscriber);
        }
    }

    public void unregister(Object subscriber) {
        // Only a finishing activity closes the float window; a screen that is only stopped or
        // minimised keeps it.
        if (subscriber instanceof Activity && ((Activity) subscriber).isFinishing()) {
            ((Activity) subscriber).sendBroadcast(new Intent("MeettingClose_Floating"));
        }
    }
}
