/*
 * One shared instance drives one XMPP connection at a time. login builds the connection and queues
 * connecting on a single worker thread, which also runs sending, room creation, joining and
 * leaving. Incoming message stanzas are parsed from JSON into ChatMessage and handed to the main
 * thread, where receive stores them, updates the conversation, raises call and meeting events and
 * offers them to the message listeners. State changes reach the status listeners on the main
 * thread through setState. The rooms map remembers the joined rooms and the newest message time
 * seen in each, so that each authentication rejoins them asking only for newer history; logout
 * clears it and closes the connection.
 */
package com.solratra.weichat.xmpp;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.solratra.weichat.bean.message.ChatMessage;
import com.solratra.weichat.broadcast.BroadcastSender;
import com.solratra.weichat.call.CallConnectedEvent;
import com.solratra.weichat.call.CallManager;
import com.solratra.weichat.call.CallStartEvent;
import com.solratra.weichat.db.dao.ChatMessageDao;
import com.solratra.weichat.db.dao.FriendDao;
import com.solratra.weichat.ui.base.CoreManager;
import com.solratra.weichat.ui.meetting.MeettingPresenter;
import com.solratra.weichat.xmpp.listener.MessageListener;
import com.solratra.weichat.xmpp.listener.XmppStatusListener;

import de.greenrobot.event.EventBus;

import org.jivesoftware.smack.AbstractConnectionListener;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ReconnectionManager;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.sasl.SASLErrorException;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.muc.DiscussionHistory;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.jivesoftware.smackx.xdata.Form;
import org.jivesoftware.smackx.xdata.packet.DataForm;
import org.jxmpp.util.XmppStringUtils;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * The chat connection over XMPP: logs the user in, keeps the connection up, sends and receives chat
 * and room messages, stores them and tells the screens. Messages travel as the JSON of ChatMessage.
 */
public class XmppManager {
    private static final String TAG = "XmppManager";
    private static final XmppManager instance = new XmppManager();

    /**
     * Carries state changes, send results and received-message handling over to the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Copy-on-write lists, so listeners may be added or removed while a main-thread loop is
     * iterating over them.
     */
    private final List<XmppStatusListener> statusListeners = new CopyOnWriteArrayList<>();
    private final List<MessageListener> messageListeners = new CopyOnWriteArrayList<>();
    /** The rooms joined, by jid (without the MUC domain), with the time of their last message. */
    private final Map<String, Long> rooms = new ConcurrentHashMap<>();
    /** The names of the rooms this user created. */
    private final Map<String, String> roomNames = new ConcurrentHashMap<>();
    /**
     * One thread runs the jobs one at a time in the order they were queued, so a join queued after
     * login runs only after the connect attempt queued before it.
     */
    private final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();

    private Context context;
    private XMPPTCPConnection connection;
    private String userId;
    private String domain;
    /** Opens the call screens for the logged-in user's incoming calls. */
    private CallManager callManager;
    /** Opens the invitation screen for the logged-in user's meeting invitations. */
    private MeettingPresenter meettingPresenter;

    public static XmppManager getInstance() {
        return instance;
    }

    public void addListener(XmppStatusListener listener) {
        statusListeners.add(listener);
    }

    public void removeListener(XmppStatusListener listener) {
        statusListeners.remove(listener);
    }

    public void addListener(MessageListener listener) {
        messageListeners.add(listener);
    }

    public void removeListener(MessageListener listener) {
        messageListeners.remove(listener);
    }

    public boolean isAuthenticated() {
        XMPPTCPConnection c = connection;
        // The field is read once into a local, so a logout that nulls it between the check and the
        // call has no effect on this call.
        return c != null && c.isAuthenticated();
    }

    /** The logged-in user's id on the chat server, or null. */
    public String getUserId() {
        return userId;
    }

    /** Logs userId in, in the background; the state goes connecting, then connected or not connected. */
    public synchronized void login(Context ctx, String userId, String password, String host, int port, String domain) {
        // Any earlier session is torn down first: its connection closes, joined rooms are cleared
        // and the earlier call and meeting handlers are unregistered.
        logout();
        // The application context is kept, because it outlives any activity passed in.
        this.context = ctx.getApplicationContext();
        this.userId = userId;
        this.domain = domain;
        callManager = new CallManager(context, new CoreManager(context));
        meettingPresenter = new MeettingPresenter(context, new CoreManager(context));
        XMPPTCPConnection c = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
                .setUsernameAndPassword(userId, password)
                .setServiceName(domain)
                .setHost(host)
                .setPort(port)
                .setResource("android")
                .setSecurityMode(ConnectionConfiguration.SecurityMode.disabled)
                .build());
        c.addConnectionListener(new AbstractConnectionListener() {
            @Override
            public void authenticated(XMPPConnection con, boolean resumed) {
                // Runs on each successful login, reconnects included, so the rooms are rejoined
                // every time; the loop goes to the worker because joining waits on server replies.
                setState(XmppConnectionState.AUTHENTICATED);
                worker.execute(() -> {
                    for (Map.Entry<String, Long> room : rooms.entrySet()) {
                        // Each room is joined with its last seen message time, so only the missed
                        // history is fetched.
                        join(room.getKey(), room.getValue());
                    }
                });
            }

            @Override
            public void connectionClosedOnError(Exception e) {
                // Only an error closing is reported here; the ReconnectionManager set up below
                // then retries on its own.
                setState(XmppConnectionState.DISCONNECTED);
            }
        });
        c.addAsyncStanzaListener(this::onStanza, StanzaTypeFilter.MESSAGE);
        MultiUserChatManager.getInstanceFor(c).addInvitationListener(
                (con, room, inviter, reason, roomPassword, message) -> onInvitation(room.getRoom(), reason));
        ReconnectionManager reconnection = ReconnectionManager.getInstanceFor(c);
        // After a lost connection Smack retries every second; logout switches this off before it
        // disconnects.
        reconnection.setReconnectionPolicy(ReconnectionManager.ReconnectionPolicy.FIXED_DELAY);
        reconnection.setFixedDelay(1);
        reconnection.enableAutomaticReconnection();
        // Published before the connect job is queued, so connect's identity check finds this
        // connection.
        connection = c;
        // Set at once on the calling thread, so a read right after login sees connecting before
        // the posted setState runs.
        XmppConnectionState.state = XmppConnectionState.CONNECTING;
        setState(XmppConnectionState.CONNECTING);
        worker.execute(() -> connect(c));
    }

    /** Connects and logs in; a server that can't be reached is tried again every 2 s. */
    private void connect(XMPPTCPConnection c) {
        // A connect or retry for a connection that logout or a later login has replaced stops
        // here, which ends its retry chain.
        if (c != connection) {
            return;
        }
        try {
            // A retry after a failed login may find the socket already open; then only login is
            // repeated.
            if (!c.isConnected()) {
                c.connect();
            }
            c.login();
        } catch (SASLErrorException e) {
            Log.e(TAG, "not authorized", e);
            c.disconnect();
            setState(XmppConnectionState.DISCONNECTED);
            BroadcastSender.broadcastNotAuthorized(context);
        } catch (Exception e) {
            Log.w(TAG, "cannot connect: " + e);
            setState(XmppConnectionState.DISCONNECTED);
            worker.schedule(() -> connect(c), 2, TimeUnit.SECONDS);
        }
    }

    public synchronized void logout() {
        XMPPTCPConnection c = connection;
        // Cleared first so the jobs still queued find no connection: send marks its message
        // failed, join and leave return, and a pending connect retry stops.
        connection = null;
        userId = null;
        rooms.clear();
        // Login sets both handlers together, so a non-null callManager stands for both.
        if (callManager != null) {
            callManager.unregister();
            meettingPresenter.unregister();
            callManager = null;
        }
        if (c != null) {
            // Automatic reconnection is switched off first; the disconnect then runs on the worker
            // after the jobs already queued.
            ReconnectionManager.getInstanceFor(c).disableAutomaticReconnection();
            worker.execute(c::disconnect);
            setState(XmppConnectionState.DISCONNECTED);
        }
    }

    private void setState(int state) {
        // Both the field and the listener calls change on the main thread, in posting order, so
        // listeners see the states in the order they were set.
        mainHandler.post(() -> {
            XmppConnectionState.state = state;
            for (XmppStatusListener listener : statusListeners) {
                listener.onConnectionChanged(state);
            }
        });
    }

    private String roomAddress(String roomJid) {
        return roomJid.contains("@") ? roomJid : roomJid + "@conference." + domain;
    }

    /** Fills in what the sender knows, stores the message as the user's own and sends it. */
    public void sendChatMessage(String toUserId, ChatMessage message) {
        send(toUserId, message, false);
    }

    /** Sends to a room; the room reflects it back to every member, the sender too. */
    public void sendRoomMessage(String roomJid, ChatMessage message) {
        send(roomJid, message, true);
    }

    private void send(String to, ChatMessage message, boolean group) {
        if (message.getPacketId() == null) {
            // A missing packet id becomes a 32-character dashless UUID; it is used as the stanza
            // id and as the key of the later state update.
            message.setPacketId(UUID.randomUUID().toString().replace("-", ""));
        }
        if (message.getFromUserId() == null) {
            message.setFromUserId(userId);
        }
        // timeSend is in seconds, and 0 means unset.
        if (message.getTimeSend() == 0) {
            message.setTimeSend(System.currentTimeMillis() / 1000);
        }
        message.setToUserId(to);
        message.setGroup(group);
        // Stored as sending on the caller's thread, so the screen shows the message before the
        // network step; the worker later sets it to sent or failed.
        message.setMySend(true);
        message.setMessageState(ChatMessage.MESSAGE_SEND_ING);
        ChatMessageDao.getInstance().replaceMessage(userId, to, message);
        // For a room the conversation's name is the one createRoom remembered; for a chat it is
        // null.
        FriendDao.getInstance().updateLastMessage(userId, to, group ? roomNames.get(to) : null, group ? 1 : 0, message, false);
        BroadcastSender.broadcastMsgUiUpdateSingle(context, to);
        // The user id and the JSON body are captured now, so a logout or a change to the message
        // before the worker runs alters neither what is sent nor whose record is updated.
        String owner = userId;
        String body = JSON.toJSONString(message);
        worker.execute(() -> {
            int state = ChatMessage.MESSAGE_SEND_FAILED;
            try {
                XMPPTCPConnection c = connection;
                // With no authenticated connection this takes the same path as a dropped
                // connection, and the state stays failed.
                if (c == null || !c.isAuthenticated()) {
                    throw new SmackException.NotConnectedException();
                }
                Message stanza = new Message(group ? roomAddress(to) : to + "@" + domain,
                        group ? Message.Type.groupchat : Message.Type.chat);
                // The stanza id equals the packet id, so onStanza can fall back to it when the
                // JSON lacks one.
                stanza.setStanzaId(message.getPacketId());
                stanza.setBody(body);
                c.sendStanza(stanza);
                if (group) {
                    // A meeting invitation is also sent by the room to each listed user, so users
                    // not yet in the room get it through onInvitation.
                    MeetingMessages.invite(c, roomAddress(to), message, body, domain);
                }
                state = ChatMessage.MESSAGE_SEND_SUCCESS;
            } catch (SmackException.NotConnectedException e) {
                Log.w(TAG, "not sent: not connected");
            }
            int sent = state;
            // The stored state and the listeners are updated on the main thread, keyed by the
            // packet id.
            mainHandler.post(() -> {
                ChatMessageDao.getInstance().updateMessageState(owner, to, message.getPacketId(), sent);
                for (MessageListener listener : messageListeners) {
                    listener.onMessageUpdated(sent, message.getPacketId());
                }
            });
        });
    }

    /**
     * Creates a room under a new jid, which it returns at once; the room is made in the background and
     * the users members are invited to it (their apps join it).
     */
    public String createRoom(String name, String... members) {
        String roomJid = UUID.randomUUID().toString().replace("-", "");
        // Recorded as joined with time 0 before the room exists, so a reconnect rejoins it without
        // asking for history.
        rooms.put(roomJid, 0L);
        roomNames.put(roomJid, name);
        worker.execute(() -> {
            try {
                MultiUserChat muc = MultiUserChatManager.getInstanceFor(connection).getMultiUserChat(roomAddress(roomJid));
                // createOrJoin is true only when this call created the room; only then is it named
                // and made persistent, so it outlives its last occupant.
                if (muc.createOrJoin(userId)) {
                    Form form = muc.getConfigurationForm().createAnswerForm();
                    form.setAnswer("muc#roomconfig_roomname", name);
                    form.setAnswer("muc#roomconfig_persistentroom", true);
                    muc.sendConfigurationForm(form);
                }
                for (String member : members) {
                    // Members are invited by their user ids on this domain; their apps join on
                    // receiving the invitation.
                    muc.invite(member + "@" + domain, "");
                }
            } catch (Exception e) {
                // Any failure is only logged; the jid stays in rooms, so the next authentication
                // tries to join it.
                Log.e(TAG, "cannot create room " + name, e);
            }
        });
        return roomJid;
    }

    /** Joins a room, asking for the messages sent after lastTimeSend (seconds); kept across reconnects. */
    public void joinRoom(String roomJid, long lastTimeSend) {
        // Remembered even while not connected, so the next authentication joins it; a repeated
        // call replaces the stored time.
        rooms.put(roomJid, lastTimeSend);
        worker.execute(() -> join(roomJid, lastTimeSend));
    }

    private void join(String roomJid, long lastTimeSend) {
        XMPPTCPConnection c = connection;
        // Without an authenticated connection nothing happens now; the authenticated callback
        // joins it later from rooms.
        if (c == null || !c.isAuthenticated()) {
            return;
        }
        try {
            MultiUserChat muc = MultiUserChatManager.getInstanceFor(c).getMultiUserChat(roomAddress(roomJid));
            // Rooms already joined are skipped, so joinRoom and the rejoin loop may both reach the
            // same room.
            if (muc.isJoined()) {
                return;
            }
            DiscussionHistory history = new DiscussionHistory();
            // A known time asks for history since then, e.g. 1000 s becomes a Date of 1000000 ms;
            // without one no history stanzas are fetched.
            if (lastTimeSend > 0) {
                history.setSince(new java.util.Date(lastTimeSend * 1000));
            } else {
                history.setMaxStanzas(0);
            }
            // Joins with the user's id as nickname and waits up to the connection's reply timeout.
            muc.join(userId, null, history, c.getPacketReplyTimeout());
        } catch (Exception e) {
            Log.e(TAG, "cannot join room " + roomJid, e);
        }
    }

    /** Leaves a room and forgets it. */
    public void leaveRoom(String roomJid) {
        // Forgotten first, so the room is not rejoined even when the leave below can't reach the
        // server.
        rooms.remove(roomJid);
        worker.execute(() -> {
            XMPPTCPConnection c = connection;
            if (c == null) {
                return;
            }
            try {
                MultiUserChatManager.getInstanceFor(c).getMultiUserChat(roomAddress(roomJid)).leave();
            } catch (SmackException.NotConnectedException e) {
                Log.w(TAG, "not connected: room " + roomJid + " left locally");
            }
        });
    }

    private void onStanza(Stanza stanza) {
        // The filter passes only message stanzas, so the cast holds.
        Message message = (Message) stanza;
        // Messages with an empty body, and types other than chat and groupchat, are dropped.
        if (TextUtils.isEmpty(message.getBody())
                || (message.getType() != Message.Type.chat && message.getType() != Message.Type.groupchat)) {
            return;
        }
        ChatMessage chat;
        try {
            chat = JSON.parseObject(message.getBody(), ChatMessage.class);
        } catch (RuntimeException e) {
            Log.w(TAG, "not a chat message: " + message.getBody());
            return;
        }
        boolean group = message.getType() == Message.Type.groupchat;
        // The local part of the sender: the room id for a room message, the user id for a chat.
        String from = XmppStringUtils.parseLocalpart(message.getFrom());
        if (chat.getPacketId() == null) {
            // Falls back to the stanza id, which send sets to the packet id.
            chat.setPacketId(message.getStanzaId());
        }
        // The conversation key is the room id for room messages; for a chat it is the sender id in
        // the JSON, or else the address's local part.
        mainHandler.post(() -> receive(group ? from : chat.getFromUserId() == null ? from : chat.getFromUserId(), chat, group));
    }

    /** Invited to a room: joins it, and a message the invitation carries is the room's. */
    private void onInvitation(String roomAddress, String reason) {
        ChatMessage chat;
        try {
            // For a meeting invitation the reason is a message's JSON; a reason without a parsable
            // message and packet id leads only to the join.
            chat = JSON.parseObject(reason, ChatMessage.class);
        } catch (RuntimeException e) {
            chat = null;
        }
        String roomJid = XmppStringUtils.parseLocalpart(roomAddress);
        // Joining with the current time means only messages from now on come as history.
        joinRoom(roomJid, System.currentTimeMillis() / 1000);
        // The invitation message was sent before this join time, so it is not in that history; it
        // is delivered here as the room's message instead.
        if (chat != null && chat.getPacketId() != null) {
            ChatMessage invitation = chat;
            mainHandler.post(() -> receive(roomJid, invitation, true));
        }
    }

    /** Stores a message that arrived, updates its conversation and tells the screens and the listeners. */
    private void receive(String friendId, ChatMessage message, boolean group) {
        String owner = userId;
        // A message handled after logout is dropped.
        if (owner == null) {
            return;
        }
        // The room reflects the user's own messages back; these count as the user's own.
        boolean mine = owner.equals(message.getFromUserId());
        message.setGroup(group);
        message.setMySend(mine);
        message.setMessageState(ChatMessage.MESSAGE_SEND_SUCCESS);
        boolean isNew = ChatMessageDao.getInstance().saveNewSingleChatMessage(owner, friendId, message);
        if (group && rooms.containsKey(friendId)) {
            // The room's resume time only moves forward, so a rejoin asks for history after the
            // newest message seen.
            rooms.put(friendId, Math.max(rooms.get(friendId), message.getTimeSend()));
        }
        if (isNew) {
            FriendDao.getInstance().updateLastMessage(owner, friendId,
                    group ? roomNames.getOrDefault(friendId, friendId) : message.getFromUserName(), group ? 1 : 0, message, !mine);
            BroadcastSender.broadcastMsgUiUpdateSingle(context, friendId);
            if (!mine) {
                BroadcastSender.broadcastMsgNumUpdate(context, true, 1);
            }
            // call signals (100-115): a group call invite starts a call, the others go to the call in progress
            if (!mine && !group && message.getType() >= 100 && message.getType() <= 115) {
                EventBus.getDefault().post(message.getType() == 115 ? new CallStartEvent(message.getType(), message)
                        : new CallConnectedEvent(message.getType(), friendId, message));
            }
        }
        // Own messages pass even when not new, so the sender's screens also get the room's echo,
        // such as a meeting signal the sender issued.
        if (isNew || mine) {
            if (group) {
                MeetingMessages.post(owner, friendId, message);
            }
            for (MessageListener listener : messageListeners) {
                // The first listener returning true ends the loop, so listeners added earlier come
                // first.
                if (listener.onMessageReceived(friendId, message, group)) {
                    break;
                }
            }
        }
    }
}
