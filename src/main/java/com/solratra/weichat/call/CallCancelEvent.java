package com.solratra.weichat.call;

import com.solratra.weichat.bean.message.ChatMessage;

/** A call message received: the call was cancelled, refused or hung up. */
public class CallCancelEvent {
    /**
     * The voice screen closes only when this message's sender is its peer.
     */
    public final ChatMessage message;

    public CallCancelEvent(ChatMessage message) {
        this.message = message;
    }
}
