package com.solratra.weichat.ui.meetting;

import com.solratra.weichat.bean.message.ChatMessage;

/**
 * Pairs a chat message with its display text; the message reference is fixed, the text may be
 * replaced.
 */
public class MeetingTextMessage {
    public final ChatMessage message;
    public String text;

    public MeetingTextMessage(ChatMessage message, String text) {
        this.message = message;
        this.text = text;
    }
}
