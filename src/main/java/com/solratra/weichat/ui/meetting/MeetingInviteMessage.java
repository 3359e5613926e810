package com.solratra.weichat.ui.meetting;

import com.solratra.weichat.bean.message.ChatMessage;

/**
 * Pairs a chat message with its invite text; the message reference is fixed, the text may be
 * replaced.
 */
public class MeetingInviteMessage {
    public final ChatMessage message;
    public String text;

    public MeetingInviteMessage(ChatMessage message, String text) {
        this.message = message;
        this.text = text;
    }
}
