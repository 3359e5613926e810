package com.solratra.weichat.call;

import com.solratra.weichat.bean.message.ChatMessage;

/** A call signal received from userId: type is the call message's type. */
public class CallConnectedEvent {
    /**
     * A 102 whose userId is the voice screen's peer starts that screen's running time, once.
     */
    public final int type;
    public final String userId;
    public final ChatMessage message;

    public CallConnectedEvent(int type, String userId, ChatMessage message) {
        this.type = type;
        this.userId = userId;
        this.message = message;
    }
}
