/*
 * Robolectric tests of the voice meeting screens. The app's user is driven through real
 * activities, while other users are Peer objects with XMPP connections of their own to the same
 * server. Peers join the meeting's group chat, call the server's meeting API with their own
 * tokens, and post numbered meeting signals as JSON in message bodies. The app's screens react to
 * those signals, and the peers read the app's own signals back from the room. Helpers build each
 * situation in order, since a meeting needs its chat room, then its server record, then members
 * and their states, and only then the room screen. Static state of the room screen and
 * MeettingState is reset before each test.
 */
package com.solratra.weichat.ui.meetting;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.solratra.weichat.MyApplication;
import com.solratra.weichat.R;
import com.solratra.weichat.ServerRule;
import com.solratra.weichat.XmppRule;
import com.solratra.weichat.bean.ConfigBean;
import com.solratra.weichat.db.dao.ChatMessageDao;
import com.solratra.weichat.db.dao.FriendDao;
import com.solratra.weichat.ui.base.CoreManager;
import com.solratra.weichat.ui.meetting.ViewContainer.openvcall.ui.layout.GridVoiceViewContainer;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.jivesoftware.smackx.xdata.Form;
import org.jivesoftware.smackx.xdata.packet.DataForm;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.RuleChain;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import de.greenrobot.event.EventBus;

import static com.solratra.weichat.ServerRule.call;
import static com.solratra.weichat.ServerRule.click;
import static com.solratra.weichat.ServerRule.text;
import static com.solratra.weichat.ServerRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The meeting screens: entry, records, invitations, the room and its member screens, with the app's user and others on clients of their own. */
@RunWith(RobolectricTestRunner.class)
public class MeetingRoomTest {
    /**
     * The server rule is built around the XMPP rule, and the chain below starts XMPP first and
     * stops it last.
     */
    private final XmppRule xmpp = new XmppRule();
    private final ServerRule api = new ServerRule(xmpp);
    @Rule
    public RuleChain chain = RuleChain.outerRule(xmpp).around(api);

    /**
     * The login result of the app's user, holding userId, nickName and access_token.
     */
    private JSONObject me;
    private String myId;
    /**
     * The app's server URLs, read once the login is done.
     */
    private ConfigBean config;
    private String roomJid;
    /**
     * The server's record of the meeting: id is the room id, and call is both the meeting number
     * and the voice channel.
     */
    private JSONObject room;
    /**
     * Kept so tests can drive the room screen's lifecycle later: a new intent, pause and stop,
     * destroy.
     */
    private ActivityController<MeettingVoiceActivity> roomScreen;

    /** Another user on a client of its own, in the meeting's room; it keeps what the room says. */
    private class Peer {
        final JSONObject user;
        final XMPPTCPConnection connection;
        /**
         * Parsed bodies of everything the room passes on to this peer. next() takes from it.
         */
        final BlockingQueue<JSONObject> heard = new LinkedBlockingQueue<>();
        /**
         * The reason text of each invitation this peer receives, which is the JSON body the app
         * sent with it.
         */
        final BlockingQueue<String> invitations = new LinkedBlockingQueue<>();
        MultiUserChat muc;

        Peer(String phone, String nickName) throws Exception {
            user = api.register(phone, "secret1", nickName);
            // The peer's own connection, logged in as the registered user.
            connection = xmpp.peer(user, new LinkedBlockingQueue<>());
            // Collects invitations from the start, before the peer is in any room.
            MultiUserChatManager.getInstanceFor(connection).addInvitationListener(
                    (c, muc, inviter, reason, password, message) -> invitations.add(reason));
        }

        String id() {
            return user.getString("userId");
        }

        void joinRoom() throws Exception {
            // The peer joins with its user id as nickname, the same scheme the room's occupant
            // checks use for the app's user.
            listen(XmppRule.join(connection, roomJid + "@conference.localhost", id()));
        }

        void listen(MultiUserChat room) {
            muc = room;
            muc.addMessageListener(m -> {
                // Only messages with a body are kept; presence and other stanzas without one are
                // ignored.
                if (m.getBody() != null) {
                    heard.add(JSON.parseObject(m.getBody()));
                }
            });
        }

        JSONObject api(String url, String... namesAndValues) throws Exception {
            // Calls the server with this peer's token, so the server applies this peer's rights.
            return call(url, user.getString("access_token"), namesAndValues);
        }

        /** Sends a meeting signal to the room, as the app does. */
        void say(int type, String content) throws Exception {
            muc.sendMessage(XmppRule.body(type, content, user, 0));
        }

        /** Writes to the app's user, who then has a conversation with this one. */
        void write(String text) throws Exception {
            // A one-to-one chat message to the app's user, with its body built like an app message
            // of type 1.
            Message message = new Message(myId + "@localhost", Message.Type.chat);
            message.setBody(XmppRule.body(1, text, user, 0));
            connection.sendStanza(message);
            // Returns only once the app has stored this peer as a friend, so a contact list opened
            // after it will include the peer.
            waitFor(() -> FriendDao.getInstance().getFriend(myId, id()) != null);
        }

        /** The next signal of that type the room passed on (the app's screens running meanwhile); its content. */
        JSONObject next(int type) throws InterruptedException {
            // Up to 500 polls of 20 ms, about ten seconds in all. Each turn first idles the main
            // looper, so the app's screens can act and send meanwhile.
            for (int i = 0; i < 500; i++) {
                ShadowLooper.idleMainLooper();
                JSONObject m = heard.poll(20, TimeUnit.MILLISECONDS);
                // Signals of other types are taken off the queue and dropped. A later call
                // therefore only sees what came after the match.
                if (m != null && m.getIntValue("type") == type) {
                    return JSON.parseObject(m.getString("content"));
                }
            }
            throw new AssertionError(user.getString("nickName") + " heard no " + type);
        }
    }

    /** The app's user 老张, logged in on a phone where no meeting is on. */
    @Before
    public void logIn() throws Exception {
        // Clears the meeting state left by the previous test, such as whether the room is
        // floating.
        MeettingState.reset();
        MeettingVoiceActivity.rtcEngine = null;                      // a static: the last test's engine stays
        // Logs in with the app itself, so the app holds the session and the XMPP connection.
        me = api.loginApp("13800000001", "老张");
        myId = me.getString("userId");
        config = new CoreManager(MyApplication.getContext()).getConfig();
    }

    private String token() {
        return me.getString("access_token");
    }

    /** The app's user starts a meeting as the start screen does: the chat room, then the meeting on the server. */
    private void startMeeting(String name) throws Exception {
        // The app's own code creates the chat room, the first of the two steps the start screen
        // takes.
        roomJid = new CoreManager(MyApplication.getContext()).createMucRoom(name);
        // Category 1005 marks a meeting room; the start screen's test below checks for the same
        // value. The app's user is organizer, host and chronicler.
        room = call(config.ROOM_ADD, token(), "jid", roomJid, "name", name, "desc", "", "showRead", "0", "isLook", "1",
                "isNeedVerify", "0", "showMember", "1", "allowSendCard", "1", "allowInviteFriend", "1",
                "allowUploadFile", "1", "allowConference", "1", "allowSpeakCourse", "1", "category", "1005",
                "txtOrganizer", myId, "txtHost", myId,
                "txtChronicler", myId, "cfName", name, "topic", "").getJSONObject("data");
    }

    /** Another user starts a meeting: its chat room, then the meeting on the server. */
    private Peer hostedBy(String phone, String nickName, String name) throws Exception {
        Peer host = new Peer(phone, nickName);
        // A name unique to this call, so rooms from earlier tests do not clash.
        roomJid = "m" + System.nanoTime();
        MultiUserChat muc = MultiUserChatManager.getInstanceFor(host.connection).getMultiUserChat(roomJid + "@conference.localhost");
        // The host peer creates the room, and submitting an empty configuration form unlocks it
        // for others to join.
        muc.createOrJoin(host.id());
        muc.sendConfigurationForm(new Form(DataForm.Type.submit));
        // The host listens from here on, so every signal sent in the room is queued for next().
        host.listen(muc);
        room = host.api(config.ROOM_ADD, "jid", roomJid, "name", name, "category", "1005", "cfName", name).getJSONObject("data");
        return host;
    }

    /** Another user starts a meeting and invites the app's user. */
    private Peer invitedBy(String phone, String nickName, String name) throws Exception {
        Peer host = hostedBy(phone, nickName, name);
        MultiUserChat muc = host.muc;
        // The server records the invitation first, with the invited ids as a JSON array.
        assertEquals(1, host.api(config.meetingInviteUrl, "roomId", roomId(), "text", "[\"" + myId + "\"]")
                .getIntValue("resultCode"));
        // the invitation, as the app sends it: to the room, and passed on to the one not in it yet
        String invitation = XmppRule.body(1002, invitation(myId, name), host.user, 0);
        // Sent to the room first and then as an invitation, so the app gets it even though its
        // user is not yet in the room.
        muc.sendMessage(invitation);
        muc.invite(myId + "@localhost", invitation);
        // Waits until the app has stored the invitation as its single message for the room, and
        // has joined the room in answer to the invite.
        waitFor(() -> ChatMessageDao.getInstance().getMessages(myId, roomJid).size() == 1
                && muc.getOccupants().contains(roomJid + "@conference.localhost/" + myId));
        assertEquals(1002, ChatMessageDao.getInstance().getMessages(myId, roomJid).get(0).getType());
        return host;
    }

    /** The app's user accepts the meeting: in it on the server, then on the room screen as the invitation screen opens it. */
    private MeettingVoiceActivity accept(Peer host) throws Exception {
        // State 1 puts the app's user in the meeting on the server. The room screen is opened
        // after that, as the invitation screen does after accepting.
        assertEquals(1, call(config.MEETING_MEMBER_STATE, token(), "roomId", roomId(), "userId", myId,
                "currentState", "1").getIntValue("resultCode"));
        // callOrReceive 0 opens the room the way an invited member enters it, where 1 is used for
        // the host.
        MeettingVoiceActivity screen = openRoom(0);
        // The screen joins the chat room as well, and the host's occupant list shows it.
        waitFor(() -> host.muc.getOccupants().contains(roomJid + "@conference.localhost/" + myId));
        return screen;
    }

    /** Others the host invites, who accept: in the room and in the meeting. */
    private void joined(Peer... members) throws Exception {
        for (Peer peer : members) {
            // Each peer joins the chat room before the server records it, so its state signals
            // reach the others.
            peer.joinRoom();
            assertEquals(1, call(config.meetingInviteUrl, token(), "roomId", roomId(),
                    "text", "[\"" + peer.id() + "\"]").getIntValue("resultCode"));
            assertEquals(1, peer.api(config.MEETING_MEMBER_STATE, "roomId", roomId(), "userId", peer.id(),
                    "currentState", "1").getIntValue("resultCode"));
        }
    }

    /** The app's user hosts 周例会 with these members in it, on its room screen. */
    private MeettingVoiceActivity hosting(Peer... members) throws Exception {
        startMeeting("周例会");
        joined(members);
        // With the members recorded, the host's room screen opens in call mode, 1.
        return openRoom(1);
    }

    /** Opens the room screen by its intent, as the meeting's entry screens do, with the voice channel the server gives. */
    private MeettingVoiceActivity openRoom(int callOrReceive) throws Exception {
        return enter(roomIntent(callOrReceive));
    }

    /** The intent an entry screen starts the room screen with. */
    private Intent roomIntent(int callOrReceive) throws Exception {
        // Asks the server for the voice channel's details. The channel is named after the meeting
        // number in call.
        JSONObject agora = call(config.agoraInfoUrl, token(), "channelID", room.getString("call")).getJSONObject("data");
        // Calls the screen's own start method, exactly as an entry screen does, and then takes the
        // intent it produced.
        MeettingVoiceActivity.start(MyApplication.getContext(), agora.getString("uid"), myId, "",
                me.getString("nickName"), "", agora.getString("channel"), agora.getString("appId"),
                agora.getString("ownToken"), callOrReceive, me.getString("nickName"), roomJid, room.getString("name"),
                roomId());
        return started(MeettingVoiceActivity.class);
    }

    /** The screen of that kind started next (others started meanwhile passed over), the clock running on. */
    private static Intent started(Class<? extends Activity> screen) throws InterruptedException {
        // Up to 300 tries. Intents for other screens are passed over.
        for (int i = 0; i < 300; i++) {
            Intent intent = shadowOf(MyApplication.getInstance()).getNextStartedActivity();
            if (intent != null && intent.getComponent() != null && intent.getComponent().getClassName().equals(screen.getName())) {
                return intent;
            }
            // The clock only moves on when nothing is queued, so intents already waiting are
            // drained first.
            if (intent == null) {
                ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
                Thread.sleep(20);
            }
        }
        throw new AssertionError(screen.getSimpleName() + " not started");
    }

    /** Opens the room screen by the intent an entry screen started it with; it joins the voice channel. */
    private MeettingVoiceActivity enter(Intent intent) throws Exception {
        // Recording is granted before the screen is built. Without it the screen would not join
        // the voice channel, and the wait below would not end.
        shadowOf(MyApplication.getInstance()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        roomScreen = Robolectric.buildActivity(MeettingVoiceActivity.class, intent).setup();
        MeettingVoiceActivity screen = roomScreen.get();
        // rtcEngine is static, so the wait holds only once this screen's engine has joined a
        // channel.
        waitFor(() -> MeettingVoiceActivity.rtcEngine != null && MeettingVoiceActivity.rtcEngine.channel != null);
        settle();
        return screen;
    }

    /** Lets the screens' delayed work run (the grid redraws half a second after a change). */
    private static void settle() {
        // 1100 ms of main-looper time, more than the half-second delay the grid waits before
        // redrawing.
        ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
    }

    /** The names on the grid's tiles. */
    private static List<String> tiles(Activity screen) {
        GridVoiceViewContainer grid = screen.findViewById(R.id.grid_voice_view_container);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < grid.getItemCount(); i++) {
            // Each grid item carries the member's nickname as data, so the names can be read
            // without drawing the grid.
            names.add(grid.getItem(i).nickName);
        }
        return names;
    }

    /**
     * Fetches the room from the server afresh and returns that user's member record, or null if it
     * has none.
     */
    private JSONObject member(String userId) throws Exception {
        JSONObject data = call(config.ROOM_GET, token(), "roomId", roomId()).getJSONObject("data");
        for (Object m : data.getJSONArray("members")) {
            if (((JSONObject) m).getString("userId").equals(userId)) {
                return (JSONObject) m;
            }
        }
        return null;
    }

    @Test
    public void enteringShowsTheMeetingAndJoinsItsChannel() throws Exception {
        Peer wang = new Peer("13800000002", "老王");
        Peer li = new Peer("13800000003", "小李");
        MeettingVoiceActivity screen = hosting(wang, li);
        assertEquals("周例会", text(screen, R.id.cf_audio_zhuti));
        assertEquals("会议编号：" + room.getString("call"), text(screen, R.id.cf_audio_bh));
        assertEquals("老张", text(screen, R.id.txt_name_zhuchiren));
        // Three in the meeting: the host and the two members.
        assertEquals("参会人数：3", text(screen, R.id.cf_audio_zcr));
        // Checks only the label and the start of a four-digit year.
        assertTrue(text(screen, R.id.cf_audio_time).startsWith("会议时间：20"));
        assertEquals(room.getString("call"), MeettingVoiceActivity.rtcEngine.channel);
        // The voice uid is the user id taken as a number.
        assertEquals(me.getIntValue("userId"), MeettingVoiceActivity.rtcEngine.uid);
        assertTrue(MeettingVoiceActivity.isHost);
        // The host does not get a tile of their own; only the other members do.
        waitFor(() -> tiles(screen).containsAll(List.of("老王", "小李")) && !tiles(screen).contains("老张"));
    }

    /** The resource a view's image was made from. */
    private static int image(View view) {
        // The id of the resource the ImageView's drawable was made from, so icons can be compared
        // by resource.
        return shadowOf(((android.widget.ImageView) view).getDrawable()).getCreatedFromResId();
    }

    private String roomId() {
        return room.getString("id");
    }

    /** The grid tile of a member: its data and its view. */
    private static int tileIndex(Activity screen, String userId) {
        GridVoiceViewContainer grid = screen.findViewById(R.id.grid_voice_view_container);
        for (int i = 0; i < grid.getItemCount(); i++) {
            // Tiles hold the uid as a number, so it is turned into a string to compare with the
            // user ids.
            if (String.valueOf(grid.getItem(i).uid).equals(userId)) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void mutingOneselfTellsTheServerAndTheOthers() throws Exception {
        Peer wang = new Peer("13800000002", "老王");
        MeettingVoiceActivity screen = hosting(wang);

        // Self-mute sends signal type 940 to the room, addressed to the user's own id with
        // currentState 1.
        click(screen, R.id.img_mute);
        JSONObject muted = wang.next(940);
        assertEquals(myId, muted.getString("toUserID"));
        assertEquals(1, muted.getIntValue("currentState"));
        // The server now records volume 1 for the app's user.
        assertEquals(1, member().getIntValue("volume"));
        assertEquals("取消静音", text(screen, R.id.jy_txt));
        waitFor(() -> image(screen.findViewById(R.id.img_shengyin)) == R.drawable.cf_zhuchiren_no_audio);   // on the room's echo
        assertTrue(MeettingVoiceActivity.rtcEngine.localAudioMuted);

        // Lets the first tap's delayed work finish before the second tap, which must send
        // currentState 0.
        settle();
        click(screen, R.id.img_mute);
        assertEquals(0, wang.next(940).getIntValue("currentState"));
        assertEquals(0, member().getIntValue("volume"));
        assertEquals("静音", text(screen, R.id.jy_txt));

        mutesHimself(wang, screen);
        settle();
        GridVoiceViewContainer grid = screen.findViewById(R.id.grid_voice_view_container);
        // A muted member's tile uses a different icon from the one the host's own mute shows.
        assertEquals(R.drawable.cf_canhui_no_audio, image(GridVoiceViewContainer.getHolder(grid, tileIndex(screen, wang.id())).muteIcon));
    }

    /** Taps the "more" button on a row of one of the manage screen's lists. */
    private static void more(Activity screen, int listId, int position) {
        android.widget.ListView list = screen.findViewById(listId);
        // Builds a fresh row from the adapter with no view to reuse. The row's click handler is
        // attached there, so it works even though the row is not on screen.
        list.getAdapter().getView(position, null, list).findViewById(R.id.cf_more).performClick();
        // The tap's dialog is shown after the looper has run.
        ShadowLooper.idleMainLooper();
    }

    /** The title of the dialog shown last, if it has one. */
    private static String dialogTitle() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Null if no dialog has been shown, or if the latest one has no title view.
        TextView title = dialog == null ? null : dialog.findViewById(R.id.dialog_title);
        return title == null ? null : title.getText().toString();
    }

    /** Taps a view of the dialog shown last. */
    private static void choose(int id) {
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void theHostMutesEveryoneAndMutesOrRemovesOne() throws Exception {
        Peer wang = new Peer("13800000002", "老王");
        Peer li = new Peer("13800000003", "小李");
        MeettingVoiceActivity screen = hosting(wang, li);
        click(screen, R.id.img_glcy);
        Activity manage = ServerRule.next(screen);
        waitFor(() -> text(manage, R.id.cf_yijing_number).equals("已在会议中-3"));
        assertEquals(View.GONE, manage.findViewById(R.id.weizai_huiyi).getVisibility());

        // The added_layout row is the manage screen's mute-all button.
        click(manage, R.id.added_layout);
        // Signal 943 goes to the whole room with state 1, and each member hears it.
        assertEquals(1, wang.next(943).getIntValue("currentState"));
        assertEquals(1, li.next(943).getIntValue("currentState"));
        waitFor(() -> text(manage, R.id.mute_all_txt).equals("取消全员静音"));
        assertEquals(1, member(li.id()).getIntValue("volume"));
        // The host's own room screen also turns to muted.
        waitFor(() -> text(screen, R.id.jy_txt).equals("取消静音"));
        assertTrue(MeettingVoiceActivity.rtcEngine.localAudioMuted);

        more(manage, R.id.list_view, 2);                        // 小李's row: the host, then 老王, then 小李
        // The chosen member was muted by mute-all, so the row's action offers to unmute.
        assertEquals("取消静音", text(ShadowDialog.getLatestDialog(), R.id.dialog_select_tx));
        choose(R.id.dialog_select_tx);
        JSONObject unmuted = wang.next(940);
        assertEquals(li.id(), unmuted.getString("toUserID"));
        assertEquals(0, unmuted.getIntValue("currentState"));
        // The server's volume for the member goes back to 0.
        waitFor(() -> member(li.id()).getIntValue("volume") == 0);

        more(manage, R.id.list_view, 1);
        // The other action asks for confirmation by name, and confirming it removes the member.
        choose(R.id.dialog_select_xfjl);
        assertEquals("确定删除老王?", text(ShadowDialog.getLatestDialog(), R.id.dialog_title));
        choose(R.id.dialog_select_xfjl);
        // Removal sends signal 952 for the removed member with state 6, which the server also
        // records as voiceStatus 6.
        JSONObject removed = li.next(952);
        assertEquals(wang.id(), removed.getString("toUserID"));
        assertEquals(6, removed.getIntValue("currentState"));
        assertEquals(6, member(wang.id()).getIntValue("voiceStatus"));
        // The manage screen moves the removed member from the list of those in the meeting to the
        // list of those out of it.
        waitFor(() -> text(manage, R.id.cf_yijing_number).equals("已在会议中-2")
                && text(manage, R.id.cf_yijing_hujiaozhong).equals("未在会议中-1"));
        waitFor(() -> !tiles(screen).contains("老王"));
    }

    @Test
    public void theManageScreenWhoseRoomFailsToLoadTakesTapsAndSignalsWithoutFailing() throws Exception {
        Peer wang = new Peer("13800000002", "老王");
        MeettingVoiceActivity screen = hosting(wang);
        api.server.stop();                                             // the network goes: the room never loads
        click(screen, R.id.img_glcy);
        Activity manage = ServerRule.next(screen);
        click(manage, R.id.added_layout);                              // mute-all
        // A mute-all signal from the room still reaches the room screen, even though the manage
        // screen has no room data.
        wang.say(943, "{\"roomID\":\"" + roomId() + "\",\"currentState\":1}");
        waitFor(() -> text(screen, R.id.jy_txt).equals("取消静音"));
        settle();
        // Any throwable logged under EventBus's tag fails the test with that log's message.
        for (ShadowLog.LogItem log : ShadowLog.getLogsForTag(EventBus.TAG)) {
            assertNull(log.msg, log.throwable);                        // no screen's handler threw
        }
        // The manage screen also stays open.
        assertTrue(!manage.isFinishing());
    }

    @Test
    public void aRoomWhoseInfoFailsToLoadSaysSoAndStillTakesTheMutes() throws Exception {
        startMeeting("周例会");
        Peer wang = new Peer("13800000002", "老王");
        joined(wang);
        // The intent is built while the server still runs, because roomIntent asks it for the
        // channel.
        Intent intent = roomIntent(1);
        api.server.stop();
        shadowOf(MyApplication.getInstance()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        MeettingVoiceActivity screen = Robolectric.buildActivity(MeettingVoiceActivity.class, intent).setup().get();
        // The room screen cannot load the meeting, so it shows the network error toast.
        waitFor(() -> screen.getString(R.string.net_exception).equals(ShadowToast.getTextOfLatestToast()));
        // rtcEngine was cleared in logIn and no call was set up since, so it is still null.
        assertEquals(null, MeettingVoiceActivity.rtcEngine);           // no call: no engine

        // A 940 signal addressed to the app's user with state 1 mutes it, even without meeting
        // data.
        wang.say(940, memberSignal(myId, "老张", ",\"currentState\":1"));  // the host mutes the app's user
        waitFor(() -> text(screen, R.id.jy_txt).equals("取消静音"));
        // A mute-all signal with state 0 unmutes everyone, including the app's user.
        wang.say(943, "{\"roomID\":\"" + roomId() + "\",\"currentState\":0}");
        waitFor(() -> text(screen, R.id.jy_txt).equals("静音"));
    }

    @Test
    public void invitingContactsCallsThemOnTheServerAndInvitesThem() throws Exception {
        startMeeting("周例会");
        Peer wang = new Peer("13800000002", "老王");
        joined(wang);
        Peer ding = new Peer("13800000004", "丁一");
        Peer ai = new Peer("13800000005", "艾米");
        for (Peer contact : List.of(wang, ding, ai)) {
            // A chat message from each peer makes it one of the app's contacts. All three are in
            // the invite list, including the one already in the meeting.
            contact.write("你好");
        }
        MeettingVoiceActivity screen = openRoom(1);
        click(screen, R.id.img_tjcy);
        Activity contacts = ServerRule.next(screen);
        android.widget.ListView list = contacts.findViewById(R.id.list_view);
        // Three contacts, sorted by the first letter of their names.
        waitFor(() -> list.getAdapter().getCount() == 3);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            View row = list.getAdapter().getView(i, null, list);
            rows.add(((TextView) row.findViewById(R.id.catagory_title)).getText() + " "
                    + ((TextView) row.findViewById(R.id.user_name_tv)).getText()
                    + (((android.widget.CheckBox) row.findViewById(R.id.check_box)).isChecked() ? " ✓" : ""));
        }
        // The member already in the meeting shows checked.
        assertEquals(List.of("A 艾米", "D 丁一", "L 老王 ✓"), rows);     // 老王 is in the meeting already

        View sideBar = contacts.findViewById(R.id.sidebar);
        // The sidebar gets a size, so a touch position maps onto one of its letters.
        sideBar.layout(0, 0, 20, 270);
        // A touch 35 px down the 270 px bar lands on the letter D, as the next line checks.
        sideBar.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 10, 35, 0));
        assertEquals("D", text(contacts, R.id.text_dialog));

        click(contacts, R.id.tv_people_search_img);
        assertEquals(View.VISIBLE, contacts.findViewById(R.id.search_rl).getVisibility());
        // Typing a character into the search box leaves one matching contact.
        ServerRule.type(contacts, R.id.search_et, "丁");
        assertEquals(1, list.getAdapter().getCount());
        // Select-all while searching selects the search results, and the list still shows only the
        // results.
        click(contacts, R.id.tv_select_img);                          // all chosen while searching: the results stay
        assertEquals(1, list.getAdapter().getCount());
        ((android.widget.AdapterView<?>) contacts.findViewById(R.id.horizontal_list_view)).performItemClick(null, 0, 0);
        assertEquals(1, list.getAdapter().getCount());                // one taken off the chosen: still the results
        assertEquals("确定(1)", text(contacts, R.id.ok_btn));
        // This clears the selection, the search is emptied, and select-all then takes both
        // contacts who are not yet in the meeting, which gives 确定(2).
        click(contacts, R.id.tv_select_img);
        ServerRule.type(contacts, R.id.search_et, "");
        click(contacts, R.id.tv_select_img);
        assertEquals("确定(2)", text(contacts, R.id.ok_btn));

        click(contacts, R.id.ok_btn);
        // Confirming invites the two on the server. The waits then check their member records.
        waitFor(() -> member(ding.id()) != null && member(ai.id()) != null);
        // An invited member who has not answered has voiceStatus 3, and the existing member keeps
        // 1.
        assertEquals(3, member(ding.id()).getIntValue("voiceStatus"));
        assertEquals(myId, member(ai.id()).getString("txtInvitator"));
        assertEquals(1, member(wang.id()).getIntValue("voiceStatus"));
        settle();
        JSONObject invitation = wang.next(1002);
        // A single 1002 signal to the room names both invitees, comma-separated in list order.
        assertEquals(ai.id() + "," + ding.id(), invitation.getString("toUserID"));
        assertEquals(roomJid, invitation.getString("roomJid"));
        for (Peer invited : List.of(ding, ai)) {
            // Each invitee also gets a direct chat invitation with the 1002 body, and each has up
            // to ten seconds to receive it.
            String reason = invited.invitations.poll(10, TimeUnit.SECONDS);
            assertNotNull(reason);
            assertEquals(1002, JSON.parseObject(reason).getIntValue("type"));
        }
        waitFor(contacts::isFinishing);
        waitFor(() -> tiles(screen).containsAll(List.of("丁一", "艾米")));
        settle();
        GridVoiceViewContainer grid = screen.findViewById(R.id.grid_voice_view_container);
        // Invited members get tiles that show 呼叫中 until they answer.
        assertEquals("呼叫中", GridVoiceViewContainer.getHolder(grid, tileIndex(screen, ding.id())).statusText.getText());
        assertEquals(1, grid.getItem(tileIndex(screen, wang.id())).voiceStatus);
    }

    private String host() throws Exception {
        return call(config.ROOM_GET, token(), "roomId", roomId()).getJSONObject("data").getString("txtHost");
    }

    /** The content of a member signal (940, 942, 952, 957) about userId. */
    private String memberSignal(String userId, String name, String more) {
        // more is added as it stands before the closing brace, so callers start it with a comma,
        // or pass "" for nothing.
        return "{\"toUserID\":\"" + userId + "\",\"toUserName\":\"" + name + "\",\"roomID\":\"" + roomId() + "\"" + more + "}";
    }

    @Test
    public void theHostHandsTheRoleOverAndMembersAskForIt() throws Exception {
        Peer wang = new Peer("13800000002", "老王");
        Peer li = new Peer("13800000003", "小李");
        MeettingVoiceActivity screen = hosting(wang, li);

        // The room screen's more button opens a dialog whose first action depends on the role: a
        // hand-over for the host, a request for a member.
        click(screen, R.id.img_gd);
        assertEquals("转让主持人", text(ShadowDialog.getLatestDialog(), R.id.txt_zcr));
        choose(R.id.cf_bt_jy);
        Activity transfer = ServerRule.next(screen);
        // The hand-over list shows the two other members.
        waitFor(() -> text(transfer, R.id.cf_yijing_number).equals("已在会议中-2"));
        android.widget.ListView list = transfer.findViewById(R.id.list_view);
        waitFor(() -> list.getChildCount() == 2);
        View wangRow = list.getChildAt(0);
        assertEquals("老王", ((TextView) wangRow.findViewById(R.id.user_name_tv)).getText());
        // A row is first selected, and then its cf_more button confirms, sending signal 941 to the
        // chosen member.
        list.performItemClick(wangRow, 0, 0);
        assertTrue(((android.widget.CheckBox) wangRow.findViewById(R.id.check_box)).isChecked());
        wangRow.findViewById(R.id.cf_more).performClick();
        assertEquals(wang.id(), wang.next(941).getString("toUserID"));
        settle();
        // The hand-over screen closes after sending.
        assertTrue(transfer.isFinishing());

        // 老王 takes it on his phone
        assertEquals(1, wang.api(config.MEETING_SET_HOST, "roomId", roomId(), "userId", wang.id(), "type", "1").getIntValue("resultCode"));
        wang.say(942, memberSignal(wang.id(), "老王", ",\"type\":1"));
        waitFor(() -> text(screen, R.id.txt_name_zhuchiren).equals("老王"));
        assertTrue(!MeettingVoiceActivity.isHost);
        assertEquals(wang.id(), host());

        // the app's user asks for it back, and 老王 agrees
        settle();
        click(screen, R.id.img_gd);
        // As a member, the same menu now offers to ask for the role.
        assertEquals("我要做主持人", text(ShadowDialog.getLatestDialog(), R.id.txt_zcr));
        choose(R.id.cf_bt_jy);
        // Asking sends 957 to the current host.
        JSONObject asked = wang.next(957);
        assertEquals(wang.id(), asked.getString("toUserID"));
        assertEquals(1, wang.api(config.MEETING_SET_HOST, "roomId", roomId(), "userId", myId, "type", "1")
                .getIntValue("resultCode"));
        wang.say(942, memberSignal(myId, "老张", ",\"type\":1"));
        waitFor(() -> MeettingVoiceActivity.isHost && text(screen, R.id.txt_name_zhuchiren).equals("老张"));

        // 小李 asks the host, who agrees on the room screen
        assertEquals(1, li.api(config.conferenceHangUpUrl, "roomId", roomId(), "conferenceId", room.getString("call"))
                .getIntValue("resultCode"));
        // 957 addressed to the app's user as host, so the room screen shows who asks.
        li.say(957, memberSignal(myId, "老张", ""));
        waitFor(() -> "小李请求担任主持人".equals(dialogTitle()));
        // Agreeing makes the asker host on the server and sends 942 to the room.
        choose(R.id.dialog_select_xfjl);
        JSONObject answer = wang.next(942);
        // The peer also hears the 942s sent earlier, including its own, so 942s naming someone
        // else are skipped.
        while (!answer.getString("toUserID").equals(li.id())) {
            answer = wang.next(942);
        }
        assertEquals(1, answer.getIntValue("type"));
        assertEquals(li.id(), host());
        waitFor(() -> !MeettingVoiceActivity.isHost && text(screen, R.id.txt_name_zhuchiren).equals("小李"));
    }

    @Test
    public void aMemberLeavesAndTheHostsEndClosesTheRoom() throws Exception {
        Peer zhao = invitedBy("13800000006", "老赵", "项目会");
        MeettingVoiceActivity screen = accept(zhao);
        // The inviter is shown as the host.
        assertEquals("老赵", text(screen, R.id.txt_name_zhuchiren));

        click(screen, R.id.img_end_call);
        // For a member, the leave dialog has no second action.
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.dialog_select_tx).getVisibility());
        choose(R.id.dialog_select_xfjl);
        // Leaving sends 952 for the app's user with state 5, and the server records voiceStatus 5.
        JSONObject left = zhao.next(952);
        assertEquals(myId, left.getString("toUserID"));
        assertEquals(5, left.getIntValue("currentState"));
        assertEquals(5, member().getIntValue("voiceStatus"));
        settle();
        assertTrue(screen.isFinishing());
        // The engine object stays, but it has left its channel.
        assertEquals(null, MeettingVoiceActivity.rtcEngine.channel);

        // back in it, until the host ends it
        hostEnds(zhao, accept(zhao));
    }

    /** The host ends the meeting on the server and tells the room: the room screen closes, and the room is over. */
    private void hostEnds(Peer host, Activity screen) throws Exception {
        // The host ends the meeting on the server, then sends 958 to the room.
        assertEquals(1, host.api(config.endRoomUrl, "roomId", roomId()).getIntValue("resultCode"));
        host.say(958, "{\"roomID\":\"" + roomId() + "\"}");
        waitFor(() -> "会议已结束".equals(ShadowToast.getTextOfLatestToast()));
        // The room screen closes after a delay, so the clock is moved on 3.1 seconds first.
        ShadowLooper.idleMainLooper(3100, TimeUnit.MILLISECONDS);
        waitFor(screen::isFinishing);
        // The app's local record of the room is marked with groupStatus 1 once the meeting is
        // over.
        assertEquals(1, FriendDao.getInstance().getFriend(myId, roomJid).getGroupStatus());
    }

    @Test
    public void theHostEndsTheMeetingForEveryone() throws Exception {
        Peer wang = new Peer("13800000002", "老王");
        Peer li = new Peer("13800000003", "小李");
        MeettingVoiceActivity screen = hosting(wang, li);
        waitFor(() -> tiles(screen).contains("小李"));

        // The member leaves on the server, state 5, and announces it with 952.
        li.api(config.MEETING_MEMBER_STATE, "roomId", roomId(), "userId", li.id(), "currentState", "5");
        li.say(952, state(li.id(), 5));
        // Its tile goes, and the count drops from 3 to 2.
        waitFor(() -> !tiles(screen).contains("小李") && text(screen, R.id.cf_audio_zcr).equals("参会人数：2"));

        click(screen, R.id.img_end_call);
        choose(R.id.dialog_select_xfjl);
        // Ending as host sends 958 to each member, and the server marks the room dismissed.
        assertEquals(roomId(), wang.next(958).getString("roomID"));
        assertEquals(roomId(), li.next(958).getString("roomID"));
        assertEquals(1, call(config.ROOM_GET, token(), "roomId", roomId()).getJSONObject("data").getIntValue("dismiss"));
        settle();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void theRoomShrinksToAFloatingWindowAndComesBack() throws Exception {
        Peer wang = new Peer("13800000002", "老王");
        MeettingVoiceActivity screen = hosting(wang);

        // With overlays refused, the float button asks first, and its positive button opens the
        // system's overlay permission screen.
        ShadowSettings.setCanDrawOverlays(false);
        click(screen, R.id.iv_float);
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(screen).getNextStartedActivity().getAction());

        MeettingFloatService floating = minimise(screen);
        android.view.WindowManager windows = (android.view.WindowManager) MyApplication.getContext().getSystemService(android.content.Context.WINDOW_SERVICE);
        // The floating window is the view added to the window manager last.
        List<View> shown = ((org.robolectric.shadows.ShadowWindowManagerImpl) org.robolectric.shadow.api.Shadow.extract(windows)).getViews();
        View window = shown.get(shown.size() - 1);
        // The floating window contains the view for the meeting's time.
        assertNotNull(window.findViewById(R.id.shijain));
        assertTrue(MeettingState.floating);
        waitFor(() -> shadowOf(MyApplication.getInstance()).getBroadcastIntents().stream()   // the meeting's clock runs
                .anyMatch(i -> "Refresh_Floating".equals(i.getAction()) && i.getStringExtra("time") != null));

        // Tapping the floating window starts the room screen again, stops the service and clears
        // the floating flag.
        window.performClick();
        Intent back = shadowOf(MyApplication.getInstance()).getNextStartedActivity();
        assertEquals(MeettingVoiceActivity.class.getName(), back.getComponent().getClassName());
        assertTrue(shadowOf(floating).isStoppedBySelf());
        assertTrue(!MeettingState.floating);
        // one room screen: Android hands the intent to the one there, which comes to the front
        assertEquals(android.content.pm.ActivityInfo.LAUNCH_SINGLE_TASK,
                MyApplication.getContext().getPackageManager().getActivityInfo(back.getComponent(), 0).launchMode);
        // The existing room screen gets the new intent and comes back to the front.
        roomScreen.newIntent(back).restart().resume();
        // Back in front, the same screen still takes signals from the room.
        mutesHimself(wang, screen);
    }

    /** The user shrinks the room to its floating window (overlays allowed): the room goes to the back, the window's service starts. */
    private MeettingFloatService minimise(Activity screen) {
        ShadowSettings.setCanDrawOverlays(true);
        settle();
        // With overlays now allowed, the button moves the task to the back and starts the floating
        // service.
        click(screen, R.id.iv_float);
        assertTrue(shadowOf(screen).isTaskMovedToBack());
        // Robolectric does not pause or stop the screen when its task goes back, so the controller
        // does that here.
        roomScreen.pause().stop();
        Intent start = shadowOf(MyApplication.getInstance()).getNextStartedService();
        // The service is started with isaudio set to true.
        assertTrue(start.getBooleanExtra("isaudio", false));
        // The service is built from the intent the screen started, and its start command is run.
        return Robolectric.buildService(MeettingFloatService.class, start).create().startCommand(0, 1).get();
    }

    @Test
    public void minimisedTheRoomHearsTheHostEndTheMeetingAndClosesWithItsFloatingWindow() throws Exception {
        Peer zhao = invitedBy("13800000006", "老赵", "项目会");
        MeettingVoiceActivity screen = accept(zhao);
        MeettingFloatService floating = minimise(screen);

        hostEnds(zhao, screen);
        assertEquals(null, MeettingVoiceActivity.rtcEngine.channel);
        // Destroying the finished room screen is what stops the floating service, as the next
        // check shows.
        roomScreen.destroy();                                         // as Android ends a finished screen
        ShadowLooper.idleMainLooper();
        assertTrue(shadowOf(floating).isStoppedBySelf());
    }

    private String state(String userId, int state) {
        // A member's state signal with a single space as the name.
        return memberSignal(userId, " ", ",\"currentState\":" + state);
    }

    /** The content of an invitation (1002) to the meeting. */
    private String invitation(String toUserId, String roomName) {
        // The body of a 1002 invitation: who is invited, the room's name and id, the voice channel
        // and the chat room.
        return "{\"toUserID\":\"" + toUserId + "\",\"roomName\":\"" + roomName + "\",\"roomID\":\"" + roomId()
                + "\",\"channel\":\"" + room.getString("call") + "\",\"roomJid\":\"" + roomJid + "\"}";
    }

    /** The member mutes himself on his phone; the room screen shows it on his tile. */
    private void mutesHimself(Peer member, Activity screen) throws Exception {
        // The member's own volume call on the server, and then its 940 announcing it to the room.
        member.api(config.MEETING_MEMBER_VOLUME, "roomId", roomId(), "userId", member.id(), "currentState", "1");
        member.say(940, memberSignal(member.id(), member.user.getString("nickName"), ",\"currentState\":1"));
        GridVoiceViewContainer grid = screen.findViewById(R.id.grid_voice_view_container);
        // Waits for the tile's data, not its view, to show the mute.
        waitFor(() -> grid.getItem(tileIndex(screen, member.id())).muteState == 1);
    }

    private static int moreShown(Activity manage, int position) {
        android.widget.ListView list = manage.findViewById(R.id.list_view);
        // Whether the row at that position offers the cf_more actions to the app's user.
        return list.getAdapter().getView(position, null, list).findViewById(R.id.cf_more).getVisibility();
    }

    @Test
    public void aMemberMutesItselfAndWhomItInvitedOnly() throws Exception {
        Peer zhao = invitedBy("13800000006", "老赵", "项目会");
        Peer wang = new Peer("13800000002", "老王");
        wang.joinRoom();
        // The host invites a second member, who accepts before the app's user joins.
        zhao.api(config.meetingInviteUrl, "roomId", roomId(), "text", "[\"" + wang.id() + "\"]");
        wang.api(config.MEETING_MEMBER_STATE, "roomId", roomId(), "userId", wang.id(), "currentState", "1");
        MeettingVoiceActivity screen = accept(zhao);
        Peer li = new Peer("13800000003", "小李");
        // The app's user, as a member, invites a third member, who accepts.
        assertEquals(1, call(config.meetingInviteUrl, token(), "roomId", roomId(), "text", "[\"" + li.id() + "\"]").getIntValue("resultCode"));
        li.api(config.MEETING_MEMBER_STATE, "roomId", roomId(), "userId", li.id(), "currentState", "1");

        click(screen, R.id.img_glcy);
        Activity manage = ServerRule.next(screen);
        // Four in the meeting: the host, the app's user and the two invited members.
        waitFor(() -> text(manage, R.id.cf_yijing_number).equals("已在会议中-4"));
        assertEquals(View.GONE, manage.findViewById(R.id.added_layout).getVisibility());       // mute-all is the host's
        // rows: the host 老赵, the app's user, 老王 (invited by the host), 小李 (invited by the app's user)
        assertEquals(List.of(View.GONE, View.VISIBLE, View.GONE, View.VISIBLE),
                List.of(moreShown(manage, 0), moreShown(manage, 1), moreShown(manage, 2), moreShown(manage, 3)));

        // The row of the member the app's user invited, whose actions include mute.
        more(manage, R.id.list_view, 3);
        choose(R.id.dialog_select_tx);
        JSONObject muted = zhao.next(940);
        assertEquals(li.id(), muted.getString("toUserID"));
        assertEquals(1, member(li.id()).getIntValue("volume"));
        // the server holds to it too: 老王 is not the app's user's to mute
        assertEquals(0, call(config.MEETING_MEMBER_VOLUME, token(), "roomId", roomId(), "userId", wang.id(),
                "currentState", "1").getIntValue("resultCode"));
        assertEquals(0, call(config.MEETING_MUTE_ALL, token(), "roomId", roomId(), "currentState", "1").getIntValue("resultCode"));
    }

    @Test
    public void aHandOverToAMemberWhoLeftIsRefused() throws Exception {
        Peer wang = new Peer("13800000002", "老王");
        Peer li = new Peer("13800000003", "小李");
        MeettingVoiceActivity screen = hosting(wang, li);
        click(screen, R.id.img_gd);
        choose(R.id.cf_bt_jy);
        Activity transfer = ServerRule.next(screen);
        android.widget.ListView list = transfer.findViewById(R.id.list_view);
        waitFor(() -> list.getChildCount() == 2);
        // The chosen member leaves on the server after the list has loaded, so the list still
        // shows it.
        wang.api(config.MEETING_MEMBER_STATE, "roomId", roomId(), "userId", wang.id(), "currentState", "5");

        list.performItemClick(list.getChildAt(0), 0, 0);
        list.getChildAt(0).findViewById(R.id.cf_more).performClick();
        // The hand-over is refused with a toast. The screen stays open and the host is unchanged.
        waitFor(() -> "该人不在会议中，转让失败".equals(ShadowToast.getTextOfLatestToast()));
        settle();
        assertTrue(!transfer.isFinishing());
        assertEquals(myId, host());
    }

    @Test
    public void theHostSeesInvitedMembersAnswerAndARemovedMemberIsShownOut() throws Exception {
        Peer wang = new Peer("13800000002", "老王");
        Peer ding = new Peer("13800000004", "丁一");
        MeettingVoiceActivity screen = hosting(wang);
        // A member, not the host, invites a newcomer. The host's screen learns of it only from the
        // 1002 signal.
        wang.api(config.meetingInviteUrl, "roomId", roomId(), "text", "[\"" + ding.id() + "\"]");
        wang.say(1002, invitation(ding.id(), "周例会"));
        GridVoiceViewContainer grid = screen.findViewById(R.id.grid_voice_view_container);
        // The host's grid adds a tile for the invitee, which shows 呼叫中.
        waitFor(() -> tileIndex(screen, ding.id()) >= 0);
        settle();
        assertEquals("呼叫中", GridVoiceViewContainer.getHolder(grid, tileIndex(screen, ding.id())).statusText.getText());

        ding.joinRoom();
        // Declining sets state 2. The tile shows 拒绝, and after 3.1 seconds it is removed.
        ding.api(config.MEETING_MEMBER_STATE, "roomId", roomId(), "userId", ding.id(), "currentState", "2");
        ding.say(952, state(ding.id(), 2));
        waitFor(() -> grid.getItem(tileIndex(screen, ding.id())).voiceStatus == 2);
        settle();
        assertEquals("拒绝", GridVoiceViewContainer.getHolder(grid, tileIndex(screen, ding.id())).statusText.getText());
        ShadowLooper.idleMainLooper(3100, TimeUnit.MILLISECONDS);
        assertEquals(-1, tileIndex(screen, ding.id()));
        // The count stays at the host and one member.
        assertEquals("参会人数：2", text(screen, R.id.cf_audio_zcr));
    }

    @Test
    public void aMemberTheHostRemovesLeavesTheRoom() throws Exception {
        Peer zhao = invitedBy("13800000006", "老赵", "项目会");
        MeettingVoiceActivity screen = accept(zhao);
        // The host removes the app's user with state 6 and announces it with 952.
        assertEquals(1, zhao.api(config.MEETING_MEMBER_STATE, "roomId", roomId(), "userId", myId,
                "currentState", "6").getIntValue("resultCode"));
        zhao.say(952, state(myId, 6));
        waitFor(() -> "您已被主持人从会议室删除".equals(ShadowToast.getTextOfLatestToast()));
        ShadowLooper.idleMainLooper(3100, TimeUnit.MILLISECONDS);
        // After the toast and the 3.1-second delay, the screen closes and leaves the voice
        // channel.
        waitFor(screen::isFinishing);
        assertEquals(null, MeettingVoiceActivity.rtcEngine.channel);
    }

    // ---- the entry screens: home, join, records, invitations ----

    private static Activity home() throws Exception {
        return ServerRule.open(MeettingSyActivity.class);
    }

    private JSONObject member() throws Exception {
        return member(myId);
    }

    @Test
    public void startingAMeetingCreatesItAndOpensTheRoomAsHost() throws Exception {
        Activity home = home();
        assertEquals("语音会议", text(home, R.id.tv_title_center));

        // The start button creates the room and the meeting, and then starts the room screen.
        click(home, R.id.cf_audio_kaihui);
        Intent intent = started(MeettingVoiceActivity.class);
        // The room screen's intent carries the chat room's name in its userId extra.
        roomJid = intent.getStringExtra("userId");
        room = call(config.ROOM_GET, token(), "roomId", intent.getStringExtra("roomId")).getJSONObject("data");
        assertEquals("老张发起的音频会议", room.getString("name"));
        assertEquals(1005, room.getIntValue("category"));
        assertEquals(roomJid, room.getString("jid"));
        assertEquals(myId, room.getString("txtHost"));
        // The app's local record of the room carries roomFlag 1005, and the intent uses call mode
        // 1.
        assertEquals(1005, FriendDao.getInstance().getFriend(myId, roomJid).getRoomFlag());
        assertEquals(1, intent.getIntExtra("callOrReceive", 0));

        enter(intent);
        assertEquals(room.getString("call"), MeettingVoiceActivity.rtcEngine.channel);
        assertTrue(MeettingVoiceActivity.isHost);
        // The home screen stays open under the room.
        assertTrue(!home.isFinishing());
    }

    @Test
    public void joiningByNumberAddsTheMemberAndOpensTheRoom() throws Exception {
        Peer wang = hostedBy("13800000002", "老王", "周例会");
        click(home(), R.id.cf_audio_canjia);
        // The join screen is opened from the intent the home screen's button started.
        Activity join = ServerRule.open(started(MeettingAddOtherActivity.class));

        click(join, R.id.cf_add_cf);
        assertEquals("请选择或输入会议ID", ShadowToast.getTextOfLatestToast());
        // A meeting number with a digit in front does not exist, and the server's refusal shows as
        // a toast.
        ServerRule.type(join, R.id.edit_cf_edit, "1" + room.getString("call"));
        click(join, R.id.cf_add_cf);
        waitFor(() -> "抱歉，该会议已结束或不存在".equals(ShadowToast.getTextOfLatestToast()));

        ServerRule.type(join, R.id.edit_cf_edit, room.getString("call"));
        click(join, R.id.cf_jy_kg);                                  // not muted on joining
        click(join, R.id.cf_add_cf);
        // Joining sends 940 with state 0, since mute was switched off, and then 952 with state 1.
        Intent intent = started(MeettingVoiceActivity.class);
        assertEquals(0, wang.next(940).getIntValue("currentState"));
        JSONObject joined = wang.next(952);
        assertEquals(myId, joined.getString("toUserID"));
        assertEquals(1, joined.getIntValue("currentState"));
        // The server records voiceStatus 1 and volume 0.
        assertEquals(1, member().getIntValue("voiceStatus"));
        assertEquals(0, member().getIntValue("volume"));

        enter(intent);
        assertEquals(room.getString("call"), MeettingVoiceActivity.rtcEngine.channel);
        assertTrue(!MeettingVoiceActivity.isHost);
    }

    /** The invitation screen the app opened for an invitation, once it has told the room it rings. */
    private MeettingInvitedActivity ringing(Peer host) throws Exception {
        // Gives any media a length of 1200 ms, so Robolectric's MediaPlayer can prepare the
        // ringtone.
        ShadowMediaPlayer.setMediaInfoProvider(ringtone -> new ShadowMediaPlayer.MediaInfo(1200, 0));
        // The invitation screen that the received invitation started.
        MeettingInvitedActivity invited = (MeettingInvitedActivity) ServerRule.open(started(MeettingInvitedActivity.class));
        // The ringing screen reports state 3 to the room and to the server.
        assertEquals(3, host.next(952).getIntValue("currentState"));
        assertEquals(3, member().getIntValue("voiceStatus"));
        assertTrue(vibrating(invited));
        return invited;
    }

    private static boolean vibrating(Activity screen) {
        return shadowOf((android.os.Vibrator) screen.getSystemService(android.content.Context.VIBRATOR_SERVICE)).isVibrating();
    }

    @Test
    public void anInvitationRingsAndAcceptingOpensTheRoom() throws Exception {
        Peer wang = invitedBy("13800000002", "老王", "周例会");
        MeettingInvitedActivity invited = ringing(wang);
        assertEquals("老王邀请您进入音频会议", text(invited, R.id.iv_invited_name));
        assertEquals("周例会", text(invited, R.id.cf_audio_zhuti));
        assertEquals("会议编号：" + room.getString("call"), text(invited, R.id.cf_audio_bh));
        assertEquals("会议主持：老王", text(invited, R.id.cf_audio_zcr));
        // Two in the meeting: the host and the invitee.
        assertEquals("参与人数：2", text(invited, R.id.cf_audio_cyrs));

        slideToAccept(invited);
        ShadowLooper.idleMainLooper();
        assertTrue(!vibrating(invited));
        // Accepting reports state 1, stops the ring and vibration, and starts the room in receive
        // mode, 0.
        assertEquals(1, wang.next(952).getIntValue("currentState"));
        Intent intent = started(MeettingVoiceActivity.class);
        assertEquals(0, intent.getIntExtra("callOrReceive", 1));
        assertTrue(invited.isFinishing());
        assertEquals(1, member().getIntValue("voiceStatus"));
        enter(intent);
        assertEquals(room.getString("call"), MeettingVoiceActivity.rtcEngine.channel);
    }

    /** The heart dragged past the middle. */
    private static void slideToAccept(Activity invited) {
        View slider = invited.findViewById(R.id.sliderLayout);
        // A press near the left edge is dragged 218 px to the right and released, which is far
        // enough to accept.
        slider.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 32, 32, 0));
        slider.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 50, android.view.MotionEvent.ACTION_MOVE, 250, 32, 0));
        slider.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 100, android.view.MotionEvent.ACTION_UP, 250, 32, 0));
    }

    @Test
    public void anAcceptedInvitationWhoseChannelCannotBeHadSaysSo() throws Exception {
        Peer wang = invitedBy("13800000002", "老王", "周例会");
        MeettingInvitedActivity invited = ringing(wang);
        slideToAccept(invited);
        // Runs the screen's queued tasks one at a time until the server has the accept,
        // voiceStatus 1, and gives up after 100 tries.
        for (int i = 0; i < 100 && member().getIntValue("voiceStatus") != 1; i++) {
            shadowOf(android.os.Looper.getMainLooper()).runOneTask();   // the screen's steps one by one, up to the accept
            Thread.sleep(200);
        }
        Thread.sleep(500);
        // Stopping the server here leaves the screen without the voice channel's details.
        api.server.stop();                                            // the network goes before the voice channel is fetched
        // The accept signal was sent before the server stopped, so the host still hears it.
        assertEquals(1, wang.next(952).getIntValue("currentState"));
        waitFor(() -> ShadowToast.showedToast(invited.getString(R.string.net_exception)));
        // Without a channel, the invitation screen stays open with the network error.
        assertTrue(!invited.isFinishing());
    }

    @Test
    public void aDeclinedInvitationIsReportedAndCloses() throws Exception {
        Peer wang = invitedBy("13800000002", "老王", "周例会");
        MeettingInvitedActivity invited = ringing(wang);
        // Declining stops the vibration, reports state 2, and closes the screen.
        click(invited, R.id.cf_zbjr);
        assertTrue(!vibrating(invited));
        assertEquals(2, wang.next(952).getIntValue("currentState"));
        waitFor(invited::isFinishing);
        assertEquals(2, member().getIntValue("voiceStatus"));
    }

    @Test
    public void anUnansweredInvitationTimesOutAfterTwentySeconds() throws Exception {
        Peer wang = invitedBy("13800000002", "老王", "周例会");
        MeettingInvitedActivity invited = ringing(wang);
        // 15 seconds in, the screen is still ringing. Another 5.5 seconds take it past 20.
        Thread.sleep(15_000);
        ShadowLooper.idleMainLooper();
        assertTrue(!invited.isFinishing());
        Thread.sleep(5_500);
        ShadowLooper.idleMainLooper();
        assertTrue(!vibrating(invited));                              // the timeout stops the ring, whatever its report meets
        // The timeout reports state 6, which the server records, and closes with a toast.
        assertEquals(6, wang.next(952).getIntValue("currentState"));
        waitFor(invited::isFinishing);
        assertEquals("已挂断", ShadowToast.getTextOfLatestToast());
        assertEquals(6, member().getIntValue("voiceStatus"));
    }

    /** The rows of the records list: a month's header ("2024年03 会议总数：...") when it has one, then the meeting when shown. */
    private static List<String> records(Activity screen) {
        android.widget.ListView list = screen.findViewById(R.id.list_view);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            // A row that starts a month shows its header part, and a row with a meeting also shows
            // the meeting part; one row can give both entries.
            if (row.findViewById(R.id.cataory_cf).getVisibility() == View.VISIBLE) {
                rows.add(((TextView) row.findViewById(R.id.cf_time)).getText() + " "
                        + ((TextView) row.findViewById(R.id.catagory_title)).getText());
            }
            if (row.findViewById(R.id.kejian_row).getVisibility() == View.VISIBLE) {
                rows.add(((TextView) row.findViewById(R.id.user_name_tv)).getText().toString());
            }
        }
        return rows;
    }

    @Test
    public void theRecordsListTheMeetingsAndOneOpensItsDetail() throws Exception {
        startMeeting("周例会");
        Peer wang = new Peer("13800000002", "老王");
        joined(wang);
        // A plain group room, category 0, which the records do not list.
        api.server.addRoom("g" + System.nanoTime(), "家人群", 0, myId);   // a group, no meeting
        click(home(), R.id.cf_audio_cytrhy);
        Activity records = ServerRule.open(started(MeettingDetailActivity.class));
        waitFor(() -> ((android.widget.ListView) records.findViewById(R.id.list_view)).getAdapter().getCount() == 1);
        // createTime is in seconds, so it is multiplied by 1000 for Date.
        String month = new java.text.SimpleDateFormat("yyyy年MM").format(new java.util.Date(room.getLongValue("createTime") * 1000));
        assertEquals(List.of(month + " 会议总数：1 语音会议：1 视频会议：0", "周例会"), records(records));

        click(records, R.id.cf_type);
        assertEquals(View.VISIBLE, records.findViewById(R.id.huiyileixing).getVisibility());
        // The video filter is refused with a toast.
        click(records, R.id.bt_2);
        assertEquals("暂不支持视频会议类型", ShadowToast.getTextOfLatestToast());
        click(records, R.id.xuanz);
        // The voice filter closes the menu, and reopening it shows the voice tick, not the all
        // tick.
        click(records, R.id.bt_3);
        assertEquals(View.GONE, records.findViewById(R.id.huiyileixing).getVisibility());
        click(records, R.id.xuanz);
        assertEquals(View.VISIBLE, records.findViewById(R.id.yyhy_img).getVisibility());
        assertEquals(View.GONE, records.findViewById(R.id.qbhy_img).getVisibility());
        // The all filter shows the same month and meeting again.
        click(records, R.id.bt_1);
        assertEquals(List.of(month + " 会议总数：1 语音会议：1 视频会议：0", "周例会"), records(records));

        android.widget.ListView list = records.findViewById(R.id.list_view);
        // Tapping the meeting row opens its detail screen.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Activity detail = ServerRule.open(started(MeettingOneDetailActivity.class));
        waitFor(() -> text(detail, R.id.dialog_select_tx).equals("周例会"));
        assertEquals("编号：" + room.getString("call"), text(detail, R.id.cf_audio_bh));
        // The detail screen marks the app's user as host, counts 2 attendees and lists their names
        // with a trailing space.
        assertEquals("主持人：老张(我)", text(detail, R.id.cf_audio_zcr));
        assertEquals("参会人：2人", text(detail, R.id.cf_audio_chr));
        assertEquals("老张 老王 ", text(detail, R.id.people_name));
        assertTrue(text(detail, R.id.cf_audio_time).startsWith("时间："));
    }

    @Test
    public void theVoiceFilterLeavesOutTheVideoMeetings() throws Exception {
        startMeeting("周例会");
        api.server.dateRoom(roomId(), at(2024, 3, 20));
        // A meeting room with no voice channel, which the header counts as a video meeting.
        api.server.dateRoom(api.server.addRoom("v" + System.nanoTime(), "视频会", 1005, myId), at(2024, 3, 5));  // no voice channel
        Activity records = ServerRule.open(MeettingDetailActivity.class);
        waitFor(() -> ((android.widget.ListView) records.findViewById(R.id.list_view)).getAdapter().getCount() == 2);
        assertEquals(List.of("2024年03 会议总数：2 语音会议：1 视频会议：1", "周例会", "视频会"), records(records));
        click(records, R.id.xuanz);
        click(records, R.id.bt_3);
        // The voice filter keeps the header's totals and leaves out the video meeting's row.
        assertEquals(List.of("2024年03 会议总数：2 语音会议：1 视频会议：1", "周例会"), records(records));
    }

    private static long at(int year, int month, int day) {
        // 10:00 on that day in the device's zone, as epoch seconds, the unit dateRoom takes.
        return java.time.LocalDate.of(year, month, day).atTime(10, 0).atZone(java.time.ZoneId.systemDefault()).toEpochSecond();
    }

    @Test
    public void meetingsAreGroupedByMonthAndAMonthCanBePicked() throws Exception {
        startMeeting("三月例会");
        api.server.dateRoom(roomId(), at(2024, 3, 20));
        startMeeting("三月初会");
        api.server.dateRoom(roomId(), at(2024, 3, 5));
        startMeeting("去年四月会");                                   // 2023 + 4 = 2024 + 3: a month of its own all the same
        api.server.dateRoom(roomId(), at(2023, 4, 10));
        Activity records = ServerRule.open(MeettingDetailActivity.class);
        // Three meetings, each dated to its own day.
        waitFor(() -> ((android.widget.ListView) records.findViewById(R.id.list_view)).getAdapter().getCount() == 3);
        // Within a month the newer meeting comes first: the 20th before the 5th.
        assertEquals(List.of("2024年03 会议总数：2 语音会议：2 视频会议：0", "三月例会", "三月初会",
                "2023年04 会议总数：1 语音会议：1 视频会议：0", "去年四月会"), records(records));

        android.widget.ListView list = records.findViewById(R.id.list_view);
        View header = list.getAdapter().getView(0, null, list);
        android.widget.DatePicker picker = header.findViewById(R.id.dp_datetimepicker_date);
        // The month picker opens at the month of the header's meetings.
        header.findViewById(R.id.cf_xiala).performClick();
        assertEquals(View.VISIBLE, header.findViewById(R.id.back_bg).getVisibility());
        assertEquals(2024, picker.getYear());
        assertEquals(java.util.Calendar.MARCH, picker.getMonth());
        // Confirming a month that has meetings closes the picker.
        header.findViewById(R.id.dialog_select_qd).performClick();         // the month shown is found
        assertEquals(View.GONE, header.findViewById(R.id.back_bg).getVisibility());
        header.findViewById(R.id.cf_xiala).performClick();
        header.findViewById(R.id.cf_xiala).performClick();                // closed, and opened again
        // The reset button sets the picker to the current month.
        header.findViewById(R.id.dialog_select_cz).performClick();
        java.util.Calendar now = java.util.Calendar.getInstance();
        assertEquals(now.get(java.util.Calendar.MONTH), picker.getMonth());
        header.findViewById(R.id.dialog_select_qd).performClick();         // this month, which has no meeting
        // The current month has no meetings, which gives this message with the month not
        // zero-padded.
        assertEquals("没有找到" + now.get(java.util.Calendar.YEAR) + "-" + (now.get(java.util.Calendar.MONTH) + 1) + "的相关会议记录",
                text(records, R.id.text_wujl));
        // Goes back to the list from the empty result.
        click(records, R.id.cf_xzsj);

        // A month that has a meeting hides the empty message.
        picker.updateDate(2023, java.util.Calendar.APRIL, 1);
        header.findViewById(R.id.dialog_select_qd).performClick();
        assertEquals(View.GONE, header.findViewById(R.id.back_bg).getVisibility());
        assertEquals(View.GONE, records.findViewById(R.id.no_cx).getVisibility());

        header.findViewById(R.id.cf_xiala).performClick();
        picker.updateDate(2022, java.util.Calendar.JANUARY, 1);
        header.findViewById(R.id.dialog_select_qd).performClick();
        assertEquals(View.VISIBLE, records.findViewById(R.id.no_cx).getVisibility());
        // January 2022 has none, and the message shows 2022-1.
        assertEquals("没有找到2022-1的相关会议记录", text(records, R.id.text_wujl));
        click(records, R.id.cf_xzsj);
        // This button brings back the list of meetings.
        assertEquals(View.VISIBLE, records.findViewById(R.id.have_data).getVisibility());
    }
}
