package com.solratra.weichat.call;

import com.solratra.weichat.bean.message.ChatMessage;

/** A group call invite received: type 3 is a voice call, any other a video call; the message's filePath holds the channel and members. */
public class CallStartEvent {
    /**
     * Only 3 means voice, so any other value, new ones included, opens video.
     */
    public final int type;
    public final ChatMessage message;

    public CallStartEvent(int type, ChatMessage message) {
        this.type = type;
        this.message = message;
    }
}
