package com.solratra.weichat.ui.meetting;

/** userId took the host's role (result 1) or turned it down (0) (a 942 message). */
public class HostChangedEvent {
    public final String roomId;
    public final String userId;
    public final String userName;
    public final int result;

    /**
     * All fields are final, so the event cannot change once it is made.
     */
    public HostChangedEvent(String roomId, String userId, String userName, int result) {
        this.roomId = roomId;
        this.userId = userId;
        this.userName = userName;
        this.result = result;
    }
}
