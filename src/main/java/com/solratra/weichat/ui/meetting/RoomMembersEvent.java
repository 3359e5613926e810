package com.solratra.weichat.ui.meetting;

import java.util.List;

/** Users were invited to a room's meeting (a 1002 message). */
public class RoomMembersEvent {
    public final String roomId;
    /**
     * The caller's list is kept as is, not copied.
     */
    public final List<String> userIds;

    public RoomMembersEvent(String roomId, List<String> userIds) {
        this.roomId = roomId;
        this.userIds = userIds;
    }
}
