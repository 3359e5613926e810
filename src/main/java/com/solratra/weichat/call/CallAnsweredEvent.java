package com.solratra.weichat.call;

import com.solratra.weichat.bean.message.ChatMessage;

/** A call message received: the call was answered. */
public class CallAnsweredEvent {
    /**
     * The received call message, held as given; nothing is copied or checked.
     */
    public final ChatMessage message;

    public CallAnsweredEvent(ChatMessage message) {
        this.message = message;
    }
}
