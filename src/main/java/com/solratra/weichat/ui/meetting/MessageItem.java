package com.solratra.weichat.ui.meetting;

import com.solratra.weichat.bean.message.ChatMessage;

/**
 * A member's new state in a meeting (a 952 message), with the member's id and name.
 */
public class MessageItem {
    public final ChatMessage message;
    public int state;
    public String userName;
    public String userId;

    public MessageItem(ChatMessage message, int state, String userId, String userName) {
        // Only message is final; the other fields can be changed later.
        this.message = message;
        this.state = state;
        this.userName = userName;
        this.userId = userId;
    }
}
