package com.solratra.weichat.xmpp.listener;

/** Told on the main thread when XmppConnectionState.state changes. */
public interface XmppStatusListener {
    /**
     * state is the new XmppConnectionState.state value, such as AUTHENTICATED.
     */
    void onConnectionChanged(int state);
}
