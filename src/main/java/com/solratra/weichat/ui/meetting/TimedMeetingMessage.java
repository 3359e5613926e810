package com.solratra.weichat.ui.meetting;

import com.solratra.weichat.bean.message.ChatMessage;

/**
 * Pairs a chat message with its text and a retry count; only the message reference is fixed, text
 * and count may change.
 */
public class TimedMeetingMessage {
    public final ChatMessage message;
    public String text;
    public int retryCount;

    public TimedMeetingMessage(ChatMessage message, String text, int retryCount) {
        this.message = message;
        this.text = text;
        this.retryCount = retryCount;
    }
}
