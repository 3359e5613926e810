package com.solratra.weichat.ui.meetting;

import com.solratra.weichat.bean.message.ChatMessage;

/**
 * The meeting in the room roomId ended; the message reference is fixed, the room id may be
 * replaced.
 */
public class MeetingInviteMessage {
    public final ChatMessage message;
    public String roomId;

    public MeetingInviteMessage(ChatMessage message, String roomId) {
        this.message = message;
        this.roomId = roomId;
    }
}
