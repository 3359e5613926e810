package com.solratra.weichat.ui.meetting;

/** A member's microphone was muted (1) or unmuted (0), by the member or the host (a 940 message). */
public class MicStatusEvent {
    public final String roomId;
    public final String userId;
    /**
     * 1 means muted, 0 unmuted; the value is not checked here.
     */
    public final int muteState;

    public MicStatusEvent(String roomId, String userId, int muteState) {
        this.roomId = roomId;
        this.userId = userId;
        this.muteState = muteState;
    }
}
