package com.solratra.weichat.xmpp.listener;

import com.solratra.weichat.bean.message.ChatMessage;

/** Told on the main thread of chat messages. */
public interface MessageListener {

    /** A sent message's state changed (ChatMessage.MESSAGE_SEND_*). */
    void onMessageUpdated(int messageState, String packetId);

    /**
     * A message arrived: from is the other user, or the room's jid for a group message (a room
     * reflects the user's own messages back too). True means handled: later listeners are skipped.
     */
    boolean onMessageReceived(String from, ChatMessage message, boolean isGroupMessage);
}
