/*
 * Holds one of the four constants below in a volatile static field, so every thread reads the
 * latest value.
 */
package com.solratra.weichat.xmpp;

/** The chat connection's state. */
public class XmppConnectionState {
    public static final int NONE = 0;
    public static final int CONNECTING = 1;
    public static final int AUTHENTICATED = 2;
    public static final int DISCONNECTED = 3;

    public static volatile int state = NONE;
}
