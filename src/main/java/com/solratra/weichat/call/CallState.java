package com.solratra.weichat.call;

/**
 * The state of the app's call: a call screen is open (busy), the call has members (a group call, which
 * one member's hang-up does not end), and the call is minimised to the floating window.
 */
public class CallState {
    /**
     * Static and process-wide, set by the voice screen on create and cleared on destroy.
     */
    public static boolean inCall;
    public static boolean inGroupCall;
    public static boolean showFloating;
}
