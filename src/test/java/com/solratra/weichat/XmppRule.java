/*
 * Runs prosody as a child process for a test and lets tests add plain Smack clients as other chat
 * users. before picks a free port and a temporary data directory. start then launches the server
 * with both passed in its environment and returns once the port accepts connections. peer logs
 * clients in and records them, so after can disconnect them before stopping the process. Because
 * port and data stay set, a test can call stop and then start to restart the server on the same
 * port with the same data.
 */
package com.solratra.weichat;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.junit.rules.ExternalResource;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;

/** Runs Debian's prosody with stubs/xmpp/prosody.cfg.lua on a free port and a fresh data directory. */
public class XmppRule extends ExternalResource {
    public int port;
    private File data;
    private Process prosody;
    private final List<XMPPTCPConnection> peers = new ArrayList<>();

    @Override
    protected void before() throws Exception {
        // Binding port 0 makes the system pick a free port, which is released when the socket
        // closes so the server can take it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // A fresh directory per rule keeps each test's accounts and rooms apart.
        data = Files.createTempDirectory("xmpp").toFile();
        start();
    }

    public void start() throws Exception {
        // Server output and errors both go to out.log inside that data directory.
        ProcessBuilder builder = new ProcessBuilder("prosody", "--config",
                new File("stubs/xmpp/prosody.cfg.lua").getAbsolutePath())
                .redirectErrorStream(true).redirectOutput(new File(data, "out.log"));
        builder.environment().put("WEICHAT_XMPP_PORT", String.valueOf(port));
        builder.environment().put("WEICHAT_XMPP_DATA", data.getAbsolutePath());
        prosody = builder.start();
        // Polls up to 100 times, 100 ms apart (about ten seconds). A refused connection throws,
        // the catch sleeps, and the first successful connection returns.
        for (int i = 0; i < 100; i++) {
            try (Socket ignored = new Socket("127.0.0.1", port)) {
                return;
            } catch (Exception e) {
                Thread.sleep(100);
            }
        }
        throw new IllegalStateException("prosody did not start");
    }

    /**
     * A registered user (userId, xmppPassword) on a plain Smack client, logged in till the rule ends;
     * the chat messages it gets go to inbox.
     */
    public XMPPTCPConnection peer(JSONObject user, Queue<Message> inbox) throws Exception {
        // The client logs in with the user's userId and xmppPassword under the localhost service
        // name, with security disabled, so no TLS is negotiated.
        XMPPTCPConnection peer = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
                .setUsernameAndPassword(user.getString("userId"), user.getString("xmppPassword"))
                .setServiceName("localhost").setHost("127.0.0.1").setPort(port)
                .setSecurityMode(ConnectionConfiguration.SecurityMode.disabled).build());
        // Only chat messages with a body reach inbox; messages of other types, such as groupchat,
        // and messages with no body are dropped. The listener runs asynchronously, off the test's
        // thread.
        peer.addAsyncStanzaListener(s -> {
            if (((Message) s).getBody() != null && ((Message) s).getType() == Message.Type.chat) {
                inbox.add((Message) s);
            }
        }, StanzaTypeFilter.MESSAGE);
        // The listener is added before connecting, so messages that arrive right after login are
        // not missed.
        peer.connect();
        peer.login();
        peers.add(peer);
        return peer;
    }

    /** The body of a message as the app writes it: its type and content, from the user (userId, nickName), sent secondsAgo. */
    public static String body(int type, String content, JSONObject from, int secondsAgo) {
        // timeSend is in seconds: with secondsAgo 60 it is the current epoch second minus 60. The
        // packetId uses nanoTime so that bodies built one after another get different ids.
        return JSON.toJSONString(new JSONObject().fluentPut("type", type).fluentPut("content", content)
                .fluentPut("fromUserId", from.getString("userId")).fluentPut("fromUserName", from.getString("nickName"))
                .fluentPut("packetId", "p" + System.nanoTime()).fluentPut("timeSend", System.currentTimeMillis() / 1000 - secondsAgo));
    }

    /** Joins the room as nick once its creator has made and opened it (a room being made refuses joins). */
    public static MultiUserChat join(XMPPTCPConnection peer, String roomAddress, String nick) throws Exception {
        MultiUserChat room = MultiUserChatManager.getInstanceFor(peer).getMultiUserChat(roomAddress);
        // Each try asks for the room's info and then joins. Any exception, such as while the room
        // is still being made, leads to a retry 100 ms later. Tries i = 0 to 50 retry, and the
        // failure at i = 51 is rethrown, about five seconds in all.
        for (int i = 0; !room.isJoined(); i++) {
            try {
                MultiUserChatManager.getInstanceFor(peer).getRoomInfo(roomAddress);
                room.join(nick);
            } catch (Exception notOpenYet) {
                if (i > 50) {
                    throw notOpenYet;
                }
                Thread.sleep(100);
            }
        }
        return room;
    }

    public void stop() throws Exception {
        // waitFor blocks until the process has exited, so a following start does not race the old
        // server for the port.
        prosody.destroy();
        prosody.waitFor();
    }

    @Override
    protected void after() {
        // Clients disconnect before the server stops. A failed stop is rethrown unchecked, since
        // after cannot declare checked exceptions.
        for (XMPPTCPConnection peer : peers) {
            peer.disconnect();
        }
        try {
            stop();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
