package com.solratra.weichat.ui.meetting.manager;

import de.greenrobot.event.EventBus;

/**
 * The bus the meeting events travel on (the app's EventBus): a screen in front listens, one
 * minimised leaves it. Registering twice is registering once.
 */
public class MeetingEventBus {
    private static final MeetingEventBus instance = new MeetingEventBus();

    public static MeetingEventBus getInstance() {
        return instance;
    }

    public void register(Object subscriber) {
        if (!EventBus.getDefault().isRegistered(subscriber)) {
            EventBus.getDefault().register(subscriber);
        }
    }

    public void unregister(Object subscriber) {
        EventBus.getDefault().unregister(subscriber);
    }
}
