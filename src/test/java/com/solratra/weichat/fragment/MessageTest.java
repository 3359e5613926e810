package com.solratra.weichat.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.solratra.weichat.MyApplication;
import com.solratra.weichat.R;
import com.solratra.weichat.ServerRule;
import com.solratra.weichat.XmppRule;
import com.solratra.weichat.bean.Friend;
import com.solratra.weichat.bean.message.ChatMessage;
import com.solratra.weichat.db.dao.ChatMessageDao;
import com.solratra.weichat.db.dao.FriendDao;
import com.solratra.weichat.pay.PaymentActivity;
import com.solratra.weichat.ui.MainActivity;
import com.solratra.weichat.ui.base.CoreManager;
import com.solratra.weichat.ui.groupchat.FaceToFaceGroup;
import com.solratra.weichat.ui.groupchat.SelectContactsActivity;
import com.solratra.weichat.ui.me.MyCollection;
import com.solratra.weichat.ui.me.MyGiftActivity;
import com.solratra.weichat.ui.me.NearPersonActivity;
import com.solratra.weichat.ui.me.redpacket.WxPayBlance;
import com.solratra.weichat.ui.meetting.MeettingSyActivity;
import com.solratra.weichat.ui.message.ChatActivity;
import com.solratra.weichat.ui.message.MucChatActivity;
import com.solratra.weichat.ui.nearby.PublicNumberSearchActivity;
import com.solratra.weichat.ui.nearby.UserSearchActivity;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.RuleChain;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static com.solratra.weichat.ServerRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MessageTest {
    /**
     * xmpp is the outer rule: it starts before the API server that takes it and stops after it.
     */
    private final XmppRule xmpp = new XmppRule();
    private final ServerRule api = new ServerRule(xmpp);
    @Rule
    public RuleChain chain = RuleChain.outerRule(xmpp).around(api);

    /**
     * Shared by both peers, so whatever either of them receives lands here.
     */
    private final BlockingQueue<Message> inbox = new LinkedBlockingQueue<>();
    private String self;
    private XMPPTCPConnection peerB, peerC;
    private MainActivity main;
    private RecyclerView list;

    /** A text from another user, sent secondsAgo. */
    private void say(XMPPTCPConnection peer, String to, Message.Type type, JSONObject from, String text, int secondsAgo)
            throws Exception {
        Message message = new Message(to, type);
        // The message is stamped secondsAgo before now, which sets where its conversation sorts.
        message.setBody(XmppRule.body(1, text, from, secondsAgo));
        peer.sendStanza(message);
    }

    /** Logs the app's user in, two others write to it and in a room, then opens the main screen. */
    private void chatsArrive() throws Exception {
        self = api.loginApp("13700000001", "我").getString("userId");
        JSONObject b = api.register("13700000002", "secret1", "老王");
        JSONObject c = api.register("13700000003", "secret1", "小李");
        peerB = xmpp.peer(b, inbox);
        peerC = xmpp.peer(c, inbox);
        String room = new CoreManager(MyApplication.getContext()).createMucRoom("周会");
        XmppRule.join(peerB, room + "@conference.localhost", b.getString("userId"));
        say(peerB, self + "@localhost", Message.Type.chat, b, "在吗", 20);
        // Each arrival is awaited before the next is sent, so the 20s and 10s messages are stored
        // in that order.
        waitFor(() -> FriendDao.getInstance().getFriend(self, b.getString("userId")) != null);
        say(peerC, self + "@localhost", Message.Type.chat, c, "吃饭了吗", 10);
        waitFor(() -> FriendDao.getInstance().getFriend(self, c.getString("userId")) != null);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        list = main.findViewById(R.id.recyclerView);
        // Waits past a whole second so the room message, sent while the main screen is up, is
        // stamped after everything before it.
        Thread.sleep(1100);
        say(peerB, room + "@conference.localhost", Message.Type.groupchat, b, "开会", 0);
        waitFor(() -> FriendDao.getInstance().getFriend(self, room) != null);
        layout();
    }

    /**
     * Runs posted updates, then measures and lays out at a fixed 480x1600. Without this the
     * RecyclerView binds no view holders to look up.
     */
    private void layout() {
        ShadowLooper.idleMainLooper();
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
    }

    /** The row of the conversation at position (after the search header). */
    private View row(int position) {
        layout();
        // Adapter position 0 is the search header, so conversation n sits at n + 1.
        return list.findViewHolderForAdapterPosition(position + 1).itemView;
    }

    private String text(View row, int id) {
        TextView view = row.findViewById(id);
        // A hidden view reads as "", so asserting "" means the view is not shown, such as a
        // cleared unread badge.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    private String title() {
        return ((TextView) main.findViewById(R.id.tv_title_center)).getText().toString();
    }

    /** Clicks the item of the row's right swipe menu. */
    private void swipeMenu(int position, int item) {
        // The right swipe menu comes from the swipe RecyclerView library; its children are the
        // menu items in order.
        ViewGroup right = (ViewGroup) row(position).findViewById(com.yanzhenjie.recyclerview.R.id.swipe_right);
        right.getChildAt(item).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Depth-first search for the first view of the type, used to reach the dialog's EditText,
     * which has no id here.
     */
    private static View find(View view, Class<?> type) {
        if (type.isInstance(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void recentConversationsNewestFirstWithUnreadAndPullToRefresh() throws Exception {
        chatsArrive();
        // Newest first: the room (0s ago), then 小李 (10s ago), then 老王 (20s ago).
        assertEquals("周会", text(row(0), R.id.nick_name_tv));
        assertEquals("开会", text(row(0), R.id.content_tv));
        assertEquals("小李", text(row(1), R.id.nick_name_tv));
        assertEquals("老王", text(row(2), R.id.nick_name_tv));
        assertEquals("1", text(row(2), R.id.num_tv));
        // The title carries the unread total: one message in each of the three conversations makes
        // 3.
        assertEquals("畅聊(3)", title());

        // Stamped 5 seconds in the future so the new row must sort above all the others.
        ChatMessage note = ServerRule.textMessage(null, "新消息", System.currentTimeMillis() / 1000 + 5);
        FriendDao.getInstance().updateLastMessage(self, "100099", "老张", 0, note, true);
        // The row was written straight to the store; pulling down reloads the list from it.
        ServerRule.pullDown(main.findViewById(R.id.refreshLayout));
        layout();
        assertEquals("老张", text(row(0), R.id.nick_name_tv));
    }

    @Test
    public void openConversationThenItIsRead() throws Exception {
        chatsArrive();
        row(2).performClick();
        assertEquals(ChatActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // Opening the conversation clears its unread badge.
        assertEquals("", text(row(2), R.id.num_tv));
        row(0).performClick();
        assertEquals(MucChatActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // The room is the newest conversation, and opening it resets its unread count too.
        assertEquals(0, FriendDao.getInstance().getNearlyFriends(self).get(0).getUnReadNum());
    }

    @Test
    public void quickReplyReachesTheOtherUserAndEmptyIsRefused() throws Exception {
        chatsArrive();
        row(2).performClick();
        row(2).findViewById(R.id.replay_iv).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Confirming with empty text shows a toast instead of sending.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(main.getString(R.string.tip_replay_empty), ShadowToast.getTextOfLatestToast());

        row(2).findViewById(R.id.replay_iv).performClick();
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) find(dialog.getWindow().getDecorView(), EditText.class)).setText("马上到");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Waits up to 10 seconds for the reply to reach a peer's connection.
        Message got = inbox.poll(10, TimeUnit.SECONDS);
        assertEquals("马上到", JSON.parseObject(got.getBody()).getString("content"));
    }

    @Test
    public void quickReplyInARoomIsStoredAsTheUsersOwnRoomMessage() throws Exception {
        chatsArrive();
        // Index 0 of the newest-first list is the room.
        String room = FriendDao.getInstance().getNearlyFriends(self).get(0).getUserId();
        row(0).findViewById(R.id.replay_iv).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) find(dialog.getWindow().getDecorView(), EditText.class)).setText("我晚点到");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The reply must be stored with the send-success state, not merely saved.
        waitFor(() -> ChatMessageDao.getInstance().getMessages(self, room).stream().anyMatch(m -> "我晚点到".equals(m.getContent())
                && m.getMessageState() == ChatMessage.MESSAGE_SEND_SUCCESS));
        ChatMessage reply = ChatMessageDao.getInstance().getMessages(self, room).stream()
                .filter(m -> "我晚点到".equals(m.getContent())).findFirst().get();
        assertTrue(reply.isMySend());
        assertTrue(reply.isGroup());
    }

    @Test
    public void quickReplyOnARowUpdatedInPlaceShowsTheReplyReadAndFirst() throws Exception {
        chatsArrive();
        List<Friend> recent = FriendDao.getInstance().getNearlyFriends(self);
        // Uses the stored ids so the peers write as the same senders. In newest-first order, index
        // 2 is 老王 and index 1 is 小李.
        JSONObject wang = new JSONObject().fluentPut("userId", recent.get(2).getUserId()).fluentPut("nickName", "老王");
        JSONObject li = new JSONObject().fluentPut("userId", recent.get(1).getUserId()).fluentPut("nickName", "小李");
        say(peerB, self + "@localhost", Message.Type.chat, wang, "山顶见", 0);
        waitFor(() -> "山顶见".equals(text(row(0), R.id.content_tv)));
        row(0).performClick();
        say(peerC, self + "@localhost", Message.Type.chat, li, "到了吗", 0);
        waitFor(() -> "到了吗".equals(text(row(0), R.id.content_tv)));

        // After 小李's message, 老王's already read conversation is row 1.
        row(1).findViewById(R.id.replay_iv).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) find(dialog.getWindow().getDecorView(), EditText.class)).setText("好的，七点楼下集合");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("好的，七点楼下集合", JSON.parseObject(inbox.poll(10, TimeUnit.SECONDS).getBody()).getString("content"));
        // Advances the looper by 2 seconds so delayed list updates run.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals("好的，七点楼下集合", text(row(0), R.id.content_tv));
        assertEquals("", text(row(0), R.id.num_tv));
        // Tab total is 3: the room's 1 unread plus 小李's 2. 老王's count was cleared when his row was
        // opened.
        assertEquals("3", ((TextView) main.findViewById(R.id.main_tab_one_tv)).getText().toString());
    }

    @Test
    public void pinMarkAndDeleteBySwipe() throws Exception {
        chatsArrive();
        String wang = FriendDao.getInstance().getNearlyFriends(self).get(2).getUserId();
        // Item 0 pins the row: the server's offlineNoPush for the pair becomes 1 and the row moves
        // to the top.
        swipeMenu(2, 0);
        waitFor(() -> api.server.offlineNoPush(self, wang) == 1);
        waitFor(() -> "老王".equals(text(row(0), R.id.nick_name_tv)));
        // The same item on the pinned row undoes both.
        swipeMenu(0, 0);
        waitFor(() -> "周会".equals(text(row(0), R.id.nick_name_tv)));
        assertEquals(0, api.server.offlineNoPush(self, wang));

        // Item 1 toggles the unread mark: the first tap clears it and the second sets it back to
        // 1.
        swipeMenu(2, 1);
        assertEquals(0, FriendDao.getInstance().getFriend(self, wang).getUnReadNum());
        swipeMenu(2, 1);
        assertEquals(1, FriendDao.getInstance().getFriend(self, wang).getUnReadNum());

        // Item 2 deletes the conversation and its local messages, and the server records a clear
        // time for the pair.
        swipeMenu(2, 2);
        assertEquals(2, FriendDao.getInstance().getNearlyFriends(self).size());
        assertEquals(0, ChatMessageDao.getInstance().getMessages(self, wang).size());
        waitFor(() -> api.server.recordClearedAt(self, wang) > 0);
    }

    @Test
    public void plusMenuOpensEachScreen() throws Exception {
        chatsArrive();
        // Popup children follow this order. The null slot is the camera entry, which shows a toast
        // because no camera is present.
        Class<?>[] screens = {UserSearchActivity.class, SelectContactsActivity.class, PublicNumberSearchActivity.class,
                null, FaceToFaceGroup.class, PaymentActivity.class, NearPersonActivity.class};
        for (int i = 0; i < screens.length; i++) {
            // The popup is opened anew for each item.
            main.findViewById(R.id.iv_title_right).performClick();
            ViewGroup menu = (ViewGroup) shadowOf(main.getApplication()).getLatestPopupWindow().getContentView();
            menu.getChildAt(i).performClick();
            if (screens[i] == null) {
                assertEquals(main.getString(R.string.tip_no_camera), ShadowToast.getTextOfLatestToast());
            } else {
                assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
            }
        }
    }

    @Test
    public void bottomBarOpensMeetingsFavouritesGiftsAndWallet() throws Exception {
        // Only a login is needed here, with no chats.
        api.loginApp("13700000001", "我");
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        int[] entries = {R.id.main_tab_meeting, R.id.main_tab_collection, R.id.main_tab_gift, R.id.main_tab_wallet};
        Class<?>[] screens = {MeettingSyActivity.class, MyCollection.class, MyGiftActivity.class, WxPayBlance.class};
        for (int i = 0; i < entries.length; i++) {
            main.findViewById(entries[i]).performClick();
            Activity screen = ServerRule.next(main);
            assertEquals(screens[i], screen.getClass());
            assertFalse(screen.isFinishing());
        }
    }

    @Test
    public void connectionStatusInTheTitle() throws Exception {
        chatsArrive();
        assertEquals("畅聊(3)", title());
        // With the XMPP server down the title shows 未连接. After a restart it shows the unread count
        // again, possibly followed by more text.
        xmpp.stop();
        waitFor(() -> "畅聊(未连接)".equals(title()));
        xmpp.start();
        waitFor(() -> title().startsWith("畅聊(3)"));
    }
}
