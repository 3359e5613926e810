package com.solratra.weichat.call;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.Settings;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.solratra.weichat.R;
import com.solratra.weichat.ServerRule;
import com.solratra.weichat.XmppRule;
import com.solratra.weichat.bean.Friend;
import com.solratra.weichat.bean.message.ChatMessage;
import com.solratra.weichat.call.openvcall.ui.layout.GridVideoViewContainer;
import com.solratra.weichat.call.openvcall.ui.layout.LayoutAdapter;
import com.solratra.weichat.call.openvcall.ui.layout.VideoStreamUtils;
import com.solratra.weichat.call.openvcall.ui.layout.VideoViewHolder;
import com.solratra.weichat.call.propeller.VideoStreamItem;
import com.solratra.weichat.db.dao.ChatMessageDao;
import com.solratra.weichat.db.dao.FriendDao;
import com.solratra.weichat.sortlist.SortModel;
import com.solratra.weichat.ui.groupchat.SelectContactsActivity;
import com.solratra.weichat.ui.message.MucChatActivity;

import de.greenrobot.event.EventBus;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.RuleChain;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import io.agora.rtc.RtcEngine;

import static com.solratra.weichat.ServerRule.click;
import static com.solratra.weichat.ServerRule.next;
import static com.solratra.weichat.ServerRule.text;
import static com.solratra.weichat.ServerRule.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CallTest {
    /**
     * The server rule is built on the XMPP rule, so the chain starts XMPP first and stops it last.
     * The API rule never runs without a live XMPP server.
     */
    private final XmppRule xmpp = new XmppRule();
    private final ServerRule api = new ServerRule(xmpp);
    @Rule
    public RuleChain chain = RuleChain.outerRule(xmpp).around(api);

    private Application app;
    /**
     * The peer's Smack connection fills this queue from its own thread, so it has to be a
     * thread-safe blocking queue.
     */
    private final BlockingQueue<Message> inbox = new LinkedBlockingQueue<>();
    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
    private XMPPTCPConnection peer;
    private String self;
    private String other;

    @Before
    public void logIn() throws Exception {
        app = RuntimeEnvironment.getApplication();
        self = api.loginApp("13600000001", "甲").getString("userId");
        JSONObject b = api.register("13600000002", "secret2", "乙");
        other = b.getString("userId");
        peer = xmpp.peer(b, inbox);
        // Both permissions are granted up front. The permission tests deny them again before
        // placing a call.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        // Every ringtone the screens play gets media info (1200 ms long, no preparation delay), so
        // the shadow player has something to play.
        ShadowMediaPlayer.setMediaInfoProvider(ringtone -> new ShadowMediaPlayer.MediaInfo(1200, 0));
    }

    @After
    public void tearDown() {
        for (ActivityController<? extends Activity> screen : screens) {
            screen.pause().stop().destroy();
        }
    }

    /** The peer sends the app's user a call message. */
    private void peerSends(int type, String filePath, int timeLen) throws Exception {
        ChatMessage message = new ChatMessage();
        message.setType(type);
        message.setFromUserId(other);
        message.setFromUserName("乙");
        message.setFilePath(filePath);
        message.setTimeLen(timeLen);
        // nanoTime keeps packet ids distinct, even for several messages sent within one
        // millisecond.
        message.setPacketId("p" + System.nanoTime());
        // timeSend is in seconds, not milliseconds.
        message.setTimeSend(System.currentTimeMillis() / 1000);
        Message stanza = new Message(self + "@localhost", Message.Type.chat);
        stanza.setBody(JSON.toJSONString(message));
        peer.sendStanza(stanza);
    }

    /** The next call message of that type that the peer gets from the app. */
    private ChatMessage peerReceives(int type) throws Exception {
        return receives(inbox, type);
    }

    /** The next call message of that type in a user's inbox. */
    private static ChatMessage receives(BlockingQueue<Message> inbox, int type) throws Exception {
        // Messages of other types are taken off the queue and dropped. A later wait for one of
        // those types will not see them.
        while (true) {
            waitFor(() -> !inbox.isEmpty());
            ChatMessage message = JSON.parseObject(inbox.poll().getBody(), ChatMessage.class);
            if (message.getType() == type) {
                return message;
            }
        }
    }

    /** Opens the call screen that the app started last. */
    private ImVideoCallActivity screenOpens() throws Exception {
        return screenOpens(ImVideoCallActivity.class);
    }

    /** Opens the screen of that type that the app started last. */
    private <T extends Activity> T screenOpens(Class<T> type) throws Exception {
        // This is a one-element array because the lambda cannot assign a local. Once an intent is
        // found, the short-circuit keeps later polls from consuming another started activity.
        Intent[] started = {null};
        waitFor(() -> started[0] != null || (started[0] = shadowOf(app).getNextStartedActivity()) != null);
        // Fails if the next unconsumed start is any other screen, including one left over from an
        // earlier step.
        assertEquals(type.getName(), started[0].getComponent().getClassName());
        // setup() runs create, start, resume and visible.
        ActivityController<T> screen = Robolectric.buildActivity(type, started[0]).setup();
        screens.add(screen);
        // Runs what the screen posted while starting, so assertions see the finished first state.
        ShadowLooper.idleMainLooper();
        return screen.get();
    }

    /** A 1:1 call placed by the app's user to the peer, as the chat screen would place it. */
    private ImVideoCallActivity placeCall() throws Exception {
        // Channel "ch1" with a 0 and a null member list: the group tests pass 1 and a list in
        // these two places instead.
        ImVideoCallActivity.launch(app, self, self, other, "甲", "乙", "ch1", "app1", "", 0, 0, "", "", "", "", "", "", null);
        return screenOpens();
    }

    /** The peer calls the app's user: the ringing screen opens. */
    private ImVideoCallActivity peerCalls(String channel) throws Exception {
        peerSends(110, channel, 0);
        return screenOpens();
    }

    /** A 1:1 voice call placed by the app's user to the peer. */
    private ImVoiceCallActivity placeVoiceCall() throws Exception {
        ImVoiceCallActivity.launch(app, self, self, other, "甲", "乙", "v2", "app1", "", 0, 0, "", "", "", "", "", "", null);
        return screenOpens(ImVoiceCallActivity.class);
    }

    /** A user logged in on a Smack client (its chat messages go to inbox) who has written to the app's user: a contact. */
    private JSONObject contact(String phone, String nickName, BlockingQueue<Message> inbox) throws Exception {
        JSONObject user = api.register(phone, "secret3", nickName);
        Message hello = new Message(self + "@localhost", Message.Type.chat);
        // Writing to the app's user is what makes them a friend. The wait below lets the contact
        // pickers list them.
        hello.setBody(XmppRule.body(ChatMessage.TYPE_TEXT, "你好", user, 0));
        xmpp.peer(user, inbox).sendStanza(hello);
        waitFor(() -> FriendDao.getInstance().getFriend(self, user.getString("userId")) != null);
        return user;
    }

    /** Taps the row of the contact list that shows userId. */
    private static void choose(ListView list, String userId) throws Exception {
        // Stays -1 until the adapter shows the user, so the wait also covers the list loading
        // late.
        int[] row = {-1};
        waitFor(() -> {
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                // Assumes every row is a SortModel wrapping a Friend.
                if (((Friend) ((SortModel<?>) list.getAdapter().getItem(i)).getBean()).getUserId().equals(userId)) {
                    row[0] = i;
                }
            }
            return row[0] >= 0;
        });
        list.performItemClick(null, row[0], row[0]);
    }

    private static RtcEngine engine(Activity screen) {
        // Read by field name: renaming rtcEngine in either screen breaks every engine assertion.
        // It is null until the screen has made its engine.
        return ReflectionHelpers.getField(screen, "rtcEngine");
    }

    private static int visibility(Activity screen, int id) {
        return screen.findViewById(id).getVisibility();
    }

    @Test
    public void placedCallInvitesThePeerToItsChannel() throws Exception {
        ImVideoCallActivity screen = placeCall();
        assertEquals("正在呼叫中...", text(screen, R.id.tv_tip));
        assertEquals(View.VISIBLE, visibility(screen, R.id.lin_call));
        assertEquals(1, ((FrameLayout) screen.findViewById(R.id.small_video_view_container)).getChildCount());
        // Before any channel is joined, the local preview is set up under uid 0.
        assertEquals(0, engine(screen).localVideo.uid);

        ChatMessage invite = peerReceives(110);
        assertEquals("ch1", invite.getFilePath());
        assertEquals(self, invite.getFromUserId());
        assertEquals("甲", invite.getFromUserName());
        assertEquals("ch1", engine(screen).channel);
    }

    @Test
    public void peersInviteRingsAndOpensTheCallScreenOnTheirChannel() throws Exception {
        ImVideoCallActivity screen = peerCalls("ch2");
        assertEquals("乙", text(screen, R.id.tv_name));
        assertEquals("邀请您进行视频通话...", text(screen, R.id.tv_tip));
        assertEquals(View.VISIBLE, visibility(screen, R.id.lin_receive));
        assertEquals(View.GONE, visibility(screen, R.id.lin_call));
        Intent intent = screen.getIntent();
        assertEquals("ch2", intent.getStringExtra("channel"));
        assertEquals(self, intent.getStringExtra("uid"));
        assertFalse(intent.getStringExtra("appid").isEmpty());
        assertEquals(1, intent.getIntExtra("callOrReceive", 0));
        Vibrator vibrator = (Vibrator) app.getSystemService(Application.VIBRATOR_SERVICE);
        assertTrue(shadowOf(vibrator).isVibrating());
        assertArrayEquals(new long[]{0, 180, 80, 120}, shadowOf(vibrator).getPattern());
    }

    @Test
    public void answeringGoesInCallOnBothSidesAndTheTimerRuns() throws Exception {
        ImVideoCallActivity callee = peerCalls("ch3");
        click(callee, R.id.img_answer);
        ChatMessage answered = peerReceives(112);
        assertEquals(self, answered.getFromUserId());
        assertEquals(View.VISIBLE, visibility(callee, R.id.lin_call));
        assertEquals(View.GONE, visibility(callee, R.id.lin_receive));
        assertEquals(View.VISIBLE, visibility(callee, R.id.iv_float));
        assertTrue(CallState.inCall);
        assertFalse(shadowOf((Vibrator) app.getSystemService(Application.VIBRATOR_SERVICE)).isVibrating());
        // The timer reads mm:ss, so one second in it shows "00:01".
        waitFor(() -> text(callee, R.id.tv_calling_time).equals("00:01"));
        // The callee call is ended before the caller side is tried, so both halves run on one
        // CallState.
        click(callee, R.id.img_end_call);

        ImVideoCallActivity caller = placeCall();
        peerReceives(110);
        peerSends(112, null, 0);
        // The answer arrives on another thread, so the test waits for the whole in-call layout:
        // call bar shown and tip hidden.
        waitFor(() -> caller.findViewById(R.id.lin_call).getVisibility() == View.VISIBLE
                && caller.findViewById(R.id.tv_tip).getVisibility() == View.GONE);
        waitFor(() -> text(caller, R.id.tv_calling_time).equals("00:01"));
    }

    @Test
    public void refusingClosesTheCallOnBothSides() throws Exception {
        ImVideoCallActivity callee = peerCalls("ch4");
        click(callee, R.id.img_refuse);
        assertTrue(callee.isFinishing());
        ChatMessage refused = peerReceives(113);
        // A refused call reports no duration.
        assertEquals(0, refused.getTimeLen());
        assertFalse(CallState.inCall);

        ImVideoCallActivity caller = placeCall();
        peerReceives(110);
        peerSends(113, null, 0);
        waitFor(caller::isFinishing);
    }

    @Test
    public void hangingUpEndsTheCallOnBothSidesAndStoresTheRecord() throws Exception {
        ImVideoCallActivity callee = peerCalls("ch5");
        click(callee, R.id.img_answer);
        peerReceives(112);
        click(callee, R.id.img_end_call);
        assertTrue(callee.isFinishing());
        assertEquals(114, peerReceives(114).getType());
        // The hang-up record is stored as sent by the app's user. The record from the peer's
        // hang-up below is stored as received.
        assertTrue(ChatMessageDao.getInstance().getMessages(self, other).stream().anyMatch(m -> m.getType() == 114 && m.isMySend()));

        ImVideoCallActivity caller = placeCall();
        peerReceives(110);
        peerSends(112, null, 0);
        // The peer's hang-up carries a 3 s duration.
        peerSends(114, null, 3);
        waitFor(caller::isFinishing);
        assertTrue(ChatMessageDao.getInstance().getMessages(self, other).stream().anyMatch(m -> m.getType() == 114 && !m.isMySend()));
    }

    @Test
    public void muteSpeakerAndCameraChangeTheScreenAndWhatTheEngineIsTold() throws Exception {
        ImVideoCallActivity screen = placeCall();
        RtcEngine engine = engine(screen);
        click(screen, R.id.img_mute);
        assertTrue(screen.findViewById(R.id.img_mute).isSelected());
        assertTrue(engine.localAudioMuted);
        click(screen, R.id.img_mute);
        assertFalse(engine.localAudioMuted);

        click(screen, R.id.img_speaker);
        assertTrue(screen.findViewById(R.id.img_speaker).isSelected());
        assertTrue(engine.speakerphone);
        click(screen, R.id.img_speaker);
        assertFalse(engine.speakerphone);

        click(screen, R.id.img_switch_camera);
        // The camera button starts selected. The first tap turns local video off in the engine and
        // hides the small preview.
        assertFalse(screen.findViewById(R.id.img_switch_camera).isSelected());
        assertFalse(engine.localVideoEnabled);
        assertEquals(View.GONE, visibility(screen, R.id.small_video_view_container));
        click(screen, R.id.img_switch_camera);
        assertTrue(engine.localVideoEnabled);
        assertEquals(View.VISIBLE, visibility(screen, R.id.small_video_view_container));
    }

    /** Lays the list out on a 320x480 screen and taps its item at position. */
    private static void tapItem(RecyclerView list, int position) {
        // Robolectric lays nothing out by itself. Without this measure and layout,
        // findViewByPosition returns null.
        list.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 320, 480);
        View item = list.getLayoutManager().findViewByPosition(position);
        // This is the item's centre. For example, a tile at left 0 and 160 px wide is tapped at x
        // 80.
        float x = item.getLeft() + item.getWidth() / 2f;
        float y = item.getTop() + item.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // Down and then up at the same point 50 ms later makes a tap. The 500 ms idle runs
        // whatever the tap posted.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    @Test
    public void groupCallInvitesTheMembersAndTheGridSwitchesToTheBigTileAndBack() throws Exception {
        // A group invite carries members and channel as JSON in filePath.
        peerSends(115, "{\"members\":[\"" + other + "\",\"" + self + "\"],\"channel\":\"g1\"}", 0);
        ImVideoCallActivity invited = screenOpens();
        assertEquals("邀请您进行视频会议...", text(invited, R.id.tv_tip));
        assertEquals("g1", invited.getIntent().getStringExtra("channel"));
        // One tile per member in the invite.
        assertEquals(2, ((GridVideoViewContainer) invited.findViewById(R.id.grid_video_view_container)).getAdapter().getItemCount());
        click(invited, R.id.img_refuse);
        assertTrue(invited.isFinishing());

        ImVideoCallActivity.launch(app, self, self, other, "甲", "乙", "g2", "app1", "", 0, 1, "", "", "", "", "", "",
                new ArrayList<>(Collections.singletonList(other)));
        ImVideoCallActivity screen = screenOpens();
        JSONObject meeting = JSON.parseObject(peerReceives(115).getFilePath());
        assertEquals("g2", meeting.getString("channel"));
        // Invitees come first, and the caller is added last.
        assertEquals(Arrays.asList(other, self), meeting.getJSONArray("members").toJavaList(String.class));

        // User ids are numeric and become the engine uids of the tiles.
        int me = Integer.parseInt(self);
        int member = Integer.parseInt(other);
        GridVideoViewContainer grid = screen.findViewById(R.id.grid_video_view_container);
        // Tapping the member's tile leaves the grid unchanged. Only tapping one's own tile below
        // switches to the big tile.
        tapItem(grid, 1);
        assertEquals(2, grid.getAdapter().getItemCount());
        assertEquals(me, grid.getItem(0).uid);
        // The local tile holds the camera surface. The member, who has no video yet, shows the
        // default avatar.
        assertTrue(((ViewGroup) grid.getLayoutManager().findViewByPosition(0)).getChildAt(0) instanceof SurfaceView);
        assertEquals(member, grid.getItem(1).uid);
        assertEquals(View.VISIBLE, grid.getLayoutManager().findViewByPosition(1).findViewById(R.id.default_avatar).getVisibility());

        tapItem(grid, 0);
        RecyclerView row = screen.findViewById(R.id.small_video_view_container_new);
        assertEquals(1, grid.getAdapter().getItemCount());
        assertEquals(me, grid.getItem(0).uid);
        assertEquals(member, ((LayoutAdapter) row.getAdapter()).getItem(0).uid);
        assertEquals(View.VISIBLE, ((View) row.getParent()).getVisibility());
        // The priority the screen gives the member while the row shows it. It becomes 50 once the
        // full grid is back.
        assertEquals(100, (int) engine(screen).remoteUserPriorities.get(member));

        tapItem(row, 0);
        assertEquals(View.GONE, ((View) row.getParent()).getVisibility());
        assertEquals(2, grid.getAdapter().getItemCount());
        assertEquals(50, (int) engine(screen).remoteUserPriorities.get(member));
    }

    @Test
    public void minimisingAsksForTheOverlayPermissionThenFloatsTheCall() throws Exception {
        ImVideoCallActivity screen = peerCalls("ch6");
        click(screen, R.id.img_answer);
        peerReceives(112);
        click(screen, R.id.iv_float);
        // Without the overlay permission, the first tap asks for it instead of floating the call.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("悬浮窗权限", shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(app).getNextStartedActivity().getAction());

        // Now allowed, the same tap starts the floating service.
        ShadowSettings.setCanDrawOverlays(true);
        click(screen, R.id.iv_float);
        Intent floating = shadowOf(app).getNextStartedService();
        assertEquals(JitsiFloatService.class.getName(), floating.getComponent().getClassName());
        // Robolectric only records startService, so the service is created by hand.
        JitsiFloatService service = Robolectric.buildService(JitsiFloatService.class, floating).create().get();
        assertTrue(CallState.showFloating);
        ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        // The floating window is the view added last to the window manager.
        TextView window = (TextView) windows.getViews().get(windows.getViews().size() - 1);
        // The timer keeps counting in the window, anywhere from "00:01" to "00:09".
        waitFor(() -> window.getText().toString().matches("00:0[1-9]"));

        window.performClick();
        Intent back = shadowOf(app).getNextStartedActivity();
        assertEquals(ImVideoCallActivity.class.getName(), back.getComponent().getClassName());
        // Tapping the window brings the call screen back and stops the service.
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void aCallEndsOnlyForItsOwnHangUpAndAnotherInviteMeanwhileIsIgnored() throws Exception {
        ImVideoCallActivity screen = peerCalls("ch7");
        click(screen, R.id.img_answer);
        peerReceives(112);

        // During the answered call on ch7, three things arrive: an invite to ch8, a refusal
        // carrying 12 s, and a hang-up from a third user. None of them ends this call.
        peerSends(110, "ch8", 0);
        peerSends(113, null, 12);
        JSONObject c = api.register("13600000003", "secret3", "丙");
        XMPPTCPConnection third = xmpp.peer(c, new LinkedBlockingQueue<>());
        Message hangUp = new Message(self + "@localhost", Message.Type.chat);
        // Raw JSON, with only the fields a hang-up needs.
        hangUp.setBody("{\"type\":114,\"fromUserId\":\"" + c.getString("userId") + "\",\"timeLen\":0,\"packetId\":\"p3\"}");
        third.sendStanza(hangUp);
        // Waiting until both messages are stored shows the app has handled them before the screen
        // is checked.
        waitFor(() -> ChatMessageDao.getInstance().getMessages(self, c.getString("userId")).size() == 1
                && ChatMessageDao.getInstance().getMessages(self, other).stream().anyMatch(m -> m.getType() == 113));
        third.disconnect();
        // Gives anything the messages set off time to post to the main looper before it is run.
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();
        assertFalse(screen.isFinishing());
        // The ch8 invite opened no second screen.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void gridTilesPutTheLocalUserFirstAndTheRowLeavesOutTheMemberShownBig() throws Exception {
        ImVideoCallActivity screen = placeCall();
        HashMap<Integer, ImVideoCallActivity.VideoHolder> views = new HashMap<>();
        HashMap<Integer, String> ids = new HashMap<>();
        for (int uid = 1; uid <= 5; uid++) {
            // Five tiles, where only uid 3 has a surface. Below, uid 3 is passed as the local uid
            // and is put first.
            views.put(uid, screen.new VideoHolder(uid == 3 ? new SurfaceView(screen) : null, false));
            ids.put(uid, String.valueOf(uid));
        }
        GridVideoViewContainer grid = new GridVideoViewContainer(screen);
        grid.setup(screen, 3, views, ids, false);
        // Span count follows tile count: 5 tiles give 3 columns, 3 tiles 2, and 2 tiles 1.
        assertEquals(3, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        assertEquals(5, grid.getAdapter().getItemCount());
        assertEquals(3, grid.getItem(0).uid);

        // The row leaves out the member shown big (uid 1) and keeps the local uid 3 first.
        LayoutAdapter row = new LayoutAdapter(screen, 3, 1, views, ids);
        row.setSingleRowMode(true);
        assertEquals(Arrays.asList(3, 2, 4, 5), uids(row));
        views.remove(5);
        row.updateLayout(views, ids, 2, null, null);
        assertEquals(2, row.getCurrentUid());
        // After uid 5 goes and uid 2 is shown big, uid 1 comes back into the row, after 4.
        assertEquals(Arrays.asList(3, 4, 1), uids(row));

        views.remove(4);
        grid.setup(screen, 3, views, ids, false);
        assertEquals(2, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        views.remove(2);
        grid.setup(screen, 3, views, ids, false);
        assertEquals(1, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
    }

    @Test
    public void aTileShowsItsAvatarAsItsStateSaysWhenItIsBoundAgain() throws Exception {
        ImVideoCallActivity screen = placeCall();
        HashMap<Integer, ImVideoCallActivity.VideoHolder> views = new HashMap<>();
        HashMap<Integer, String> ids = new HashMap<>();
        views.put(0, screen.new VideoHolder(new SurfaceView(screen), true));
        LayoutAdapter tiles = new LayoutAdapter(screen, 0, 0, views, ids);
        VideoStreamItem local = tiles.getItem(0);
        tiles.setLocalUid(7);                                           // the local tile, made as uid 0, under its real uid
        views.put(7, views.remove(0));
        tiles.updateLayout(views, ids, 0, new HashMap<>(Collections.singletonMap(7, 1)), null);     // its video off
        assertEquals(1, tiles.getItemCount());
        // Renaming the local uid keeps the same item object rather than making a new one.
        assertSame(local, tiles.getItem(0));
        RecyclerView.ViewHolder tile = tiles.createViewHolder(new FrameLayout(screen), 0);
        tiles.bindViewHolder(tile, 0);
        assertEquals(View.VISIBLE, tile.itemView.findViewById(R.id.default_avatar).getVisibility());

        ArrayList<VideoStreamItem> streams = new ArrayList<>();         // a member's tile waits, then is done
        HashMap<Integer, String> done = new HashMap<>();
        ids.put(5, "5");
        VideoStreamUtils.layoutStreams(streams, ids, done, 7);
        VideoViewHolder holder = (VideoViewHolder) tiles.createViewHolder(new FrameLayout(screen), 0);
        // The same holder is bound twice. The second bind, once member 5 is done, must leave its
        // avatar without a color filter.
        VideoStreamUtils.bindStreamHolder(screen, streams.get(0), holder);
        done.put(5, "5");
        VideoStreamUtils.layoutStreams(streams, ids, done, 7);
        VideoStreamUtils.bindStreamHolder(screen, streams.get(0), holder);
        assertNull(holder.avatarView.getColorFilter());
    }

    @Test
    public void voiceCallAnsweredAndHungUpOnBothSides() throws Exception {
        peerSends(100, "v1", 0);
        ImVoiceCallActivity callee = screenOpens(ImVoiceCallActivity.class);
        assertEquals("乙", text(callee, R.id.tv_name));
        assertEquals("邀请您进行语音通话...", text(callee, R.id.tv_tip));
        assertEquals(View.VISIBLE, visibility(callee, R.id.lin_receive));
        Vibrator vibrator = (Vibrator) app.getSystemService(Application.VIBRATOR_SERVICE);
        assertTrue(shadowOf(vibrator).isVibrating());
        click(callee, R.id.img_answer);
        assertEquals("v1", engine(callee).channel);
        assertEquals(self, peerReceives(102).getFromUserId());
        waitFor(() -> text(callee, R.id.tv_calling_time).equals("00:01"));
        assertEquals(View.VISIBLE, visibility(callee, R.id.lin_call));
        assertFalse(shadowOf(vibrator).isVibrating());
        peerSends(104, null, 3);
        waitFor(callee::isFinishing);

        ImVoiceCallActivity caller = placeVoiceCall();
        assertEquals("正在呼叫中...", text(caller, R.id.tv_tip));
        assertEquals("v2", peerReceives(100).getFilePath());
        // Taken before the answer is sent, so lasted is an upper bound. For example, 2.4 s elapsed
        // gives lasted 2.
        long answered = System.currentTimeMillis();
        peerSends(102, null, 0);
        waitFor(() -> text(caller, R.id.tv_calling_time).equals("00:01"));
        click(caller, R.id.img_end_call);
        long lasted = (System.currentTimeMillis() - answered) / 1000;    // the call lasted no longer than this
        assertTrue(caller.isFinishing());
        int timeLen = peerReceives(104).getTimeLen();
        // At least 1, since the timer had reached "00:01".
        assertTrue(timeLen + " s of a call that lasted " + lasted, timeLen >= 1 && timeLen <= lasted);
        assertTrue(ChatMessageDao.getInstance().getMessages(self, other).stream().anyMatch(m -> m.getType() == 104 && m.isMySend()));
    }

    @Test
    public void aRefusedOrCancelledVoiceCallClosesOnBothSides() throws Exception {
        peerSends(100, "v3", 0);
        ImVoiceCallActivity callee = screenOpens(ImVoiceCallActivity.class);
        click(callee, R.id.img_refuse);
        assertTrue(callee.isFinishing());
        assertEquals(0, peerReceives(103).getTimeLen());

        ImVoiceCallActivity caller = placeVoiceCall();
        peerReceives(100);
        peerSends(103, null, 0);
        waitFor(caller::isFinishing);

        ImVoiceCallActivity cancelled = placeVoiceCall();
        peerReceives(100);
        click(cancelled, R.id.img_end_call);
        // Cancelling before an answer sends a refusal with no duration, not a hang-up.
        assertEquals(0, peerReceives(103).getTimeLen());
    }

    @Test
    public void peopleAddedToAVideoCallGetItsInviteAndJoinTheGrid() throws Exception {
        BlockingQueue<Message> thirdInbox = new LinkedBlockingQueue<>();
        String third = contact("13600000003", "丙", thirdInbox).getString("userId");
        ImVideoCallActivity.launch(app, self, self, other, "甲", "乙", "g3", "app1", "", 0, 1, "", "", "", "", "", "",
                new ArrayList<>(Collections.singletonList(other)));
        ImVideoCallActivity screen = screenOpens();
        peerReceives(115);
        click(screen, R.id.iv_add);
        Activity picker = next(screen);
        choose(picker.findViewById(R.id.list_view), third);
        click(picker, R.id.ok_btn);
        assertTrue(picker.isFinishing());

        JSONObject meeting = JSON.parseObject(receives(thirdInbox, 115).getFilePath());
        assertEquals("g3", meeting.getString("channel"));
        assertTrue(meeting.getJSONArray("members").containsAll(Arrays.asList(other, self, third)));
        GridVideoViewContainer grid = screen.findViewById(R.id.grid_video_view_container);
        waitFor(() -> grid.getAdapter().getItemCount() == 3);
    }

    @Test
    public void aGroupChatMadeFromThePlusMenuHasTheChosenAndOpens() throws Exception {
        JSONObject c = contact("13600000003", "丙", new LinkedBlockingQueue<>());
        BlockingQueue<String> invitations = new LinkedBlockingQueue<>();
        // Registered before the group is made, so the invitation is not missed.
        MultiUserChatManager.getInstanceFor(peer).addInvitationListener(
                (connection, room, inviter, reason, password, message) -> invitations.add(room.getRoom()));
        // The peer writes first so that the peer becomes a friend the picker can list.
        peerSends(ChatMessage.TYPE_TEXT, null, 0);
        waitFor(() -> FriendDao.getInstance().getFriend(self, other) != null);

        Activity picker = ServerRule.open(SelectContactsActivity.class);
        choose(picker.findViewById(R.id.list_view), other);
        choose(picker.findViewById(R.id.list_view), c.getString("userId"));
        click(picker, R.id.ok_btn);
        Intent[] chat = {null};
        waitFor(() -> chat[0] != null || (chat[0] = shadowOf(picker).getNextStartedActivity()) != null);
        assertEquals(MucChatActivity.class.getName(), chat[0].getComponent().getClassName());
        String jid = chat[0].getStringExtra("userId");
        waitFor(() -> !invitations.isEmpty());
        assertEquals(jid + "@conference.localhost", invitations.poll());
        // Read with the third user's token. Its userSize of 3 counts the app's user and the two
        // chosen contacts.
        JSONObject room = ServerRule.call(api.address() + "room/list", c.getString("access_token")).getJSONArray("data").getJSONObject(0);
        assertEquals(jid, room.getString("jid"));
        assertEquals(3, room.getIntValue("userSize"));
    }

    @Test
    public void aGroupCallVideoOrVoiceStaysOpenWhenOneMemberHangsUp() throws Exception {
        // Three members, so one of them hanging up leaves the call with others in it.
        String members = "{\"members\":[\"" + other + "\",\"" + self + "\",\"100099\"],\"channel\":\"g4\"}";
        peerSends(115, members, 0);
        ImVideoCallActivity video = screenOpens();
        click(video, R.id.img_answer);
        peerSends(114, null, 5);
        // Wait until the hang-up is stored, then run the main looper, before checking that the
        // screen stayed open.
        waitFor(() -> ChatMessageDao.getInstance().getMessages(self, other).stream().anyMatch(m -> m.getType() == 114));
        ShadowLooper.idleMainLooper();
        assertFalse(video.isFinishing());
        click(video, R.id.img_end_call);

        ChatMessage invite = new ChatMessage();
        invite.setFromUserId(other);
        invite.setFromUserName("乙");
        invite.setFilePath(members);
        // Posting the event opens the voice screen directly, without a message.
        EventBus.getDefault().post(new CallStartEvent(3, invite));
        ImVoiceCallActivity voice = screenOpens(ImVoiceCallActivity.class);
        assertEquals("邀请您进行语音会议...", text(voice, R.id.tv_tip));
        click(voice, R.id.img_answer);
        waitFor(() -> visibility(voice, R.id.lin_call) == View.VISIBLE);
        peerSends(104, null, 5);
        waitFor(() -> ChatMessageDao.getInstance().getMessages(self, other).stream().anyMatch(m -> m.getType() == 104));
        ShadowLooper.idleMainLooper();
        assertFalse(voice.isFinishing());
    }

    @Test
    public void aVoiceCallAsksForTheMicrophoneAndClosesWithoutIt() throws Exception {
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        ImVoiceCallActivity refused = placeVoiceCall();
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(refused).getLastRequestedPermission().requestedPermissions[0]);
        // No engine is made before the microphone is granted.
        assertNull(engine(refused));
        // 0x16 is the request code the microphone result is delivered with, and 0x17 is the
        // camera's. Denial closes the screen.
        refused.onRequestPermissionsResult(0x16, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(refused.isFinishing());

        ImVoiceCallActivity granted = placeVoiceCall();
        granted.onRequestPermissionsResult(0x16, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("v2", peerReceives(100).getFilePath());
    }

    @Test
    public void aVideoCallAsksForTheMicrophoneThenTheCameraAndCallsOnceBothAreGranted() throws Exception {
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        ImVideoCallActivity screen = placeCall();
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        // Granted in the shadow as well as in the result, so the screen's own check, before it
        // asks for the camera, sees it.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        screen.onRequestPermissionsResult(0x16, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(Manifest.permission.CAMERA, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        assertNull(engine(screen));
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        screen.onRequestPermissionsResult(0x17, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("ch1", peerReceives(110).getFilePath());
    }

    @Test
    public void voiceMuteSpeakerAndTheFloatingWindowThatBringsTheVoiceCallBackAndEndsWithIt() throws Exception {
        ImVoiceCallActivity screen = placeVoiceCall();
        click(screen, R.id.img_mute);
        assertTrue(engine(screen).localAudioMuted);
        click(screen, R.id.img_speaker);
        assertTrue(engine(screen).speakerphone);
        click(screen, R.id.img_speaker);
        assertFalse(engine(screen).speakerphone);

        peerReceives(100);
        peerSends(102, null, 0);
        waitFor(() -> visibility(screen, R.id.iv_float) == View.VISIBLE);
        ShadowSettings.setCanDrawOverlays(true);
        click(screen, R.id.iv_float);
        Intent floating = shadowOf(app).getNextStartedService();
        assertTrue(floating.getBooleanExtra("isaudio", false));
        // startCommand delivers the intent, which carries the "isaudio" extra, to the service.
        JitsiFloatService service = Robolectric.buildService(JitsiFloatService.class, floating).create().startCommand(0, 1).get();
        ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        TextView window = (TextView) windows.getViews().get(windows.getViews().size() - 1);
        waitFor(() -> window.getText().toString().matches("00:0[1-9]"));
        window.performClick();
        assertEquals(ImVoiceCallActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(shadowOf(service).isStoppedBySelf());

        // The call is minimised again, so it ends while the floating service is running.
        click(screen, R.id.iv_float);                                    // minimised again, the peer hangs up
        peerSends(104, null, 2);
        waitFor(screen::isFinishing);
        // Taken out of screens so that tearDown does not destroy it twice. Destroying it stops the
        // floating service.
        screens.remove(0).pause().stop().destroy();
        assertEquals(JitsiFloatService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    private static List<Integer> uids(LayoutAdapter adapter) {
        List<Integer> uids = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            uids.add(adapter.getItem(i).uid);
        }
        return uids;
    }
}
