package com.solratra.weichat.xmpp;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.solratra.weichat.MyApplication;
import com.solratra.weichat.ServerRule;
import com.solratra.weichat.XmppRule;
import com.solratra.weichat.bean.Friend;
import com.solratra.weichat.bean.message.ChatMessage;
import com.solratra.weichat.db.dao.ChatMessageDao;
import com.solratra.weichat.db.dao.FriendDao;
import com.solratra.weichat.ui.base.CoreManager;
import com.solratra.weichat.xmpp.listener.MessageListener;
import com.solratra.weichat.xmpp.listener.XmppStatusListener;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.RuleChain;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static com.solratra.weichat.ServerRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class XmppTest {
    private final XmppRule xmpp = new XmppRule();
    private final ServerRule api = new ServerRule(xmpp);
    /**
     * The chat server is the outer rule, so it starts before the API server built on it and stops
     * after it.
     */
    @Rule
    public RuleChain chain = RuleChain.outerRule(xmpp).around(api);

    /**
     * These lists are filled by listener callbacks as messages and states arrive, so tests poll
     * them with waitFor instead of reading them once.
     */
    private final List<String> received = new ArrayList<>();
    private final List<Integer> states = new ArrayList<>();
    /**
     * This is a blocking queue, so poll(10, SECONDS) waits for the peer's next stanza.
     */
    private final BlockingQueue<Message> peerInbox = new LinkedBlockingQueue<>();
    private XMPPTCPConnection peer;
    private JSONObject peerUser;
    private CoreManager core;
    private String self;

    private final MessageListener listener = new MessageListener() {
        @Override
        public void onMessageUpdated(int messageState, String packetId) {
        }

        @Override
        public boolean onMessageReceived(String from, ChatMessage message, boolean isGroupMessage) {
            // Entries read "from:content". For a room message, from is the room id, as the room
            // test expects.
            received.add(from + ":" + message.getContent());
            return false;
        }
    };
    private final XmppStatusListener statusListener = state -> states.add(state);

    /** Logs a new user in through the app, as a login reply does, and waits until it is on the chat server. */
    private void loginApp() throws Exception {
        // Listeners go in before login so the change to AUTHENTICATED is recorded.
        XmppManager.getInstance().addListener(listener);
        XmppManager.getInstance().addListener(statusListener);
        self = api.loginApp("13900000001", "甲").getString("userId");
        core = new CoreManager(MyApplication.getContext());
    }

    /** Another user on a plain Smack client. */
    private String loginPeer() throws Exception {
        peerUser = api.register("13900000002", "secret2", "乙");
        peer = xmpp.peer(peerUser, peerInbox);
        return peerUser.getString("userId");
    }

    private Message chat(String to, Message.Type type, String text, int secondsAgo) {
        Message message = new Message(to, type);
        // secondsAgo moves the message time in the body into the past. The ordering test sends one
        // message with 10.
        message.setBody(XmppRule.body(1, text, peerUser, secondsAgo));
        return message;
    }

    @After
    public void tearDown() {
        // XmppManager is one shared instance, so listeners left on it would keep feeding this
        // test's lists during later tests.
        XmppManager.getInstance().removeListener(listener);
        XmppManager.getInstance().removeListener(statusListener);
    }

    @Test
    public void afterLoginConnectedAndListenersTold() throws Exception {
        loginApp();
        assertTrue(core.isLogin());
        // The newest state must be AUTHENTICATED. Earlier entries are not checked.
        assertEquals(XmppConnectionState.AUTHENTICATED, (int) states.get(states.size() - 1));
    }

    @Test
    public void textReachesTheOtherUserAndIsStoredOnBothSides() throws Exception {
        loginApp();
        String other = loginPeer();
        core.sendChatMessage(other, ServerRule.textMessage(null, "你好", 0));
        Message got = peerInbox.poll(10, TimeUnit.SECONDS);
        assertNotNull(got);
        assertEquals("你好", JSON.parseObject(got.getBody()).getString("content"));
        assertEquals(self, JSON.parseObject(got.getBody()).getString("fromUserId"));
        // Sending stores the message on the sender's side too.
        assertEquals(1, ChatMessageDao.getInstance().getMessages(self, other).size());

        peer.sendStanza(chat(self + "@localhost", Message.Type.chat, "在吗", 0));
        waitFor(() -> received.contains(other + ":在吗"));
        List<ChatMessage> stored = ChatMessageDao.getInstance().getMessages(self, other);
        assertEquals(2, stored.size());
        Friend friend = FriendDao.getInstance().getFriend(self, other);
        assertEquals("在吗", friend.getContent());
        // Only the incoming message counts as unread. The one self sent does not.
        assertEquals(1, friend.getUnReadNum());
        assertEquals("乙", friend.getNickName());
    }

    @Test
    public void lastMessageIsTheNewestByTimeWhateverTheOrderHandled() throws Exception {
        loginApp();
        String other = loginPeer();
        peer.sendStanza(chat(self + "@localhost", Message.Type.chat, "记得周五前回复", 0));
        waitFor(() -> received.contains(other + ":记得周五前回复"));
        // This message is handled second but stamped 10 seconds earlier. So the friend's last
        // content stays the first message, while both count as unread.
        peer.sendStanza(chat(self + "@localhost", Message.Type.chat, "报表已经发你邮箱了", 10));
        waitFor(() -> received.contains(other + ":报表已经发你邮箱了"));
        Friend friend = FriendDao.getInstance().getFriend(self, other);
        assertEquals("记得周五前回复", friend.getContent());
        assertEquals(2, friend.getUnReadNum());
    }

    @Test
    public void roomMessageReachesEveryMemberTheSenderToo() throws Exception {
        loginApp();
        String other = loginPeer();
        String room = core.createMucRoom("周会");
        String address = room + "@conference.localhost";
        MultiUserChat peerRoom = XmppRule.join(peer, address, other);
        // Only stanzas with a body are queued, so poll gets the chat message and not bodiless room
        // stanzas.
        peerRoom.addMessageListener(m -> {
            if (m.getBody() != null) {
                peerInbox.add(m);
            }
        });
        core.sendMucChatMessage(room, ServerRule.textMessage(null, "开会了", 0));
        // The sender also gets its own room message back, and that echo leaves the unread count at
        // 0.
        waitFor(() -> received.contains(room + ":开会了"));
        Message got = peerInbox.poll(10, TimeUnit.SECONDS);
        assertEquals("开会了", JSON.parseObject(got.getBody()).getString("content"));
        assertEquals(0, FriendDao.getInstance().getFriend(self, room).getUnReadNum());

        peerRoom.sendMessage(chat(address, Message.Type.groupchat, "收到", 0));
        waitFor(() -> received.contains(room + ":收到"));
        assertEquals(2, ChatMessageDao.getInstance().getMessages(self, room).size());
        assertEquals(1, FriendDao.getInstance().getFriend(self, room).getUnReadNum());
    }

    @Test
    public void serverStoppedThenStartedAgainReconnects() throws Exception {
        loginApp();
        xmpp.stop();
        waitFor(() -> XmppConnectionState.state == XmppConnectionState.DISCONNECTED);
        assertTrue(states.contains(XmppConnectionState.DISCONNECTED));
        // Login is not called again: the connection must come back by itself once the server is
        // up.
        xmpp.start();
        waitFor(() -> XmppConnectionState.state == XmppConnectionState.AUTHENTICATED);
        assertTrue(core.isLogin());
    }
}
