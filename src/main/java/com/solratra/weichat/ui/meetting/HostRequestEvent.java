package com.solratra.weichat.ui.meetting;

/** userId asks the host to become the host (a 957 message). */
public class HostRequestEvent {
    public final String roomId;
    public final String userId;
    public final String userName;

    /**
     * All fields are final, so the request is fixed once it is made.
     */
    public HostRequestEvent(String roomId, String userId, String userName) {
        this.roomId = roomId;
        this.userId = userId;
        this.userName = userName;
    }
}
