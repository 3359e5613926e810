package com.solratra.weichat.call;

/** The state of the app's call: a call screen is open (busy), and the call is minimised to the floating window. */
public class CallState {
    public static boolean inCall;
    public static boolean showFloating;
}
