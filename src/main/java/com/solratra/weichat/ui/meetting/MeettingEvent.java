package com.solratra.weichat.ui.meetting;

import com.solratra.weichat.bean.message.ChatMessage;

import java.util.List;

/**
 * A meeting invitation (a 1002 message) to the users userIds: inviterName is the room's name,
 * roomCode the room's id, roomId its channel (meeting number) and inviteeId its jid.
 */
public class MeettingEvent {
    public final ChatMessage message;
    public final List<String> userIds;
    public final String inviterName;
    public final String roomCode;
    public final String roomId;
    public final String inviteeId;

    public MeettingEvent(ChatMessage message, List<String> userIds, String inviterName, String roomCode,
                         String roomId, String inviteeId) {
        this.message = message;
        // The caller's list is kept, not copied, so later changes to that list show here.
        this.userIds = userIds;
        this.inviterName = inviterName;
        this.roomCode = roomCode;
        this.roomId = roomId;
        this.inviteeId = inviteeId;
    }
}
