package com.solratra.weichat.ui.meetting;

import com.solratra.weichat.bean.message.ChatMessage;

/**
 * Holds a chat message with its position and the label and text to show for it.
 */
public class MessageItem {
    public final ChatMessage message;
    public int index;
    public String content;
    public String label;

    public MessageItem(ChatMessage message, int index, String label, String content) {
        // Only message is final; the other fields can be changed later.
        this.message = message;
        this.index = index;
        this.content = content;
        this.label = label;
    }
}
