/*
 * A type whose constructor takes a message, a string and a retry count and keeps none of them.
 */
package com.solratra.weichat.ui.meetting;

import com.solratra.weichat.bean.message.ChatMessage;

public class MeetingMessageTask {
    public MeetingMessageTask(ChatMessage message, String s, int retryCount) {
    }
}
