package com.solratra.weichat.ui.meetting;

import com.solratra.weichat.bean.message.ChatMessage;

/**
 * The host offers the user userId the host's role; the message reference is fixed, the id may be
 * replaced.
 */
public class MeetingTextMessage {
    public final ChatMessage message;
    public String userId;

    public MeetingTextMessage(ChatMessage message, String userId) {
        this.message = message;
        this.userId = userId;
    }
}
