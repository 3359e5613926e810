package com.solratra.weichat.ui.meetting;

import com.solratra.weichat.bean.message.ChatMessage;

/**
 * Mute all in the room roomId was switched on (state 1) or off (0); only the message reference is
 * fixed, room and state may change.
 */
public class TimedMeetingMessage {
    public final ChatMessage message;
    public String roomId;
    public int state;

    public TimedMeetingMessage(ChatMessage message, String roomId, int state) {
        this.message = message;
        this.roomId = roomId;
        this.state = state;
    }
}
