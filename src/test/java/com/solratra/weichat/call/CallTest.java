package com.solratra.weichat.call;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.solratra.weichat.R;
import com.solratra.weichat.ServerRule;
import com.solratra.weichat.XmppRule;
import com.solratra.weichat.bean.message.ChatMessage;
import com.solratra.weichat.db.dao.ChatMessageDao;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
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
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import io.agora.rtc.RtcEngine;

import static com.solratra.weichat.ServerRule.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CallTest {
    private final XmppRule xmpp = new XmppRule();
    private final ServerRule api = new ServerRule(0, xmpp);
    @Rule
    public RuleChain chain = RuleChain.outerRule(xmpp).around(api);

    private Application app;
    private final BlockingQueue<Message> inbox = new LinkedBlockingQueue<>();
    private final List<ActivityController<ImVideoCallActivity>> screens = new ArrayList<>();
    private XMPPTCPConnection peer;
    private String self;
    private String other;

    @Before
    public void logIn() throws Exception {
        app = RuntimeEnvironment.getApplication();
        self = api.loginApp("13600000001", "甲");
        JSONObject b = JSON.parseObject(api.register("13600000002", "secret2", "乙")).getJSONObject("data");
        other = b.getString("userId");
        peer = xmpp.peer(other, b.getString("xmppPassword"), inbox);
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        ShadowMediaPlayer.setMediaInfoProvider(ringtone -> new ShadowMediaPlayer.MediaInfo(1200, 0));
    }

    @After
    public void tearDown() {
        for (ActivityController<ImVideoCallActivity> screen : screens) {
            screen.pause().stop().destroy();
        }
        peer.disconnect();
    }

    /** The peer sends the app's user a call message. */
    private void peerSends(int type, String filePath, int timeLen) throws Exception {
        ChatMessage message = new ChatMessage();
        message.setType(type);
        message.setFromUserId(other);
        message.setFromUserName("乙");
        message.setFilePath(filePath);
        message.setTimeLen(timeLen);
        message.setPacketId("p" + System.nanoTime());
        message.setTimeSend(System.currentTimeMillis() / 1000);
        Message stanza = new Message(self + "@localhost", Message.Type.chat);
        stanza.setBody(JSON.toJSONString(message));
        peer.sendStanza(stanza);
    }

    /** The next call message of that type that the peer gets from the app. */
    private ChatMessage peerReceives(int type) throws Exception {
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
        Intent[] started = {null};
        waitFor(() -> started[0] != null || (started[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(ImVideoCallActivity.class.getName(), started[0].getComponent().getClassName());
        ActivityController<ImVideoCallActivity> screen = Robolectric.buildActivity(ImVideoCallActivity.class, started[0]).setup();
        screens.add(screen);
        ShadowLooper.idleMainLooper();
        return screen.get();
    }

    /** A 1:1 call placed by the app's user to the peer, as the chat screen would place it. */
    private ImVideoCallActivity placeCall() throws Exception {
        ImVideoCallActivity.launch(app, self, self, other, "甲", "乙", "ch1", "app1", "", 0, 0, "", "", "", "", "", "", null);
        return screenOpens();
    }

    /** The peer calls the app's user: the ringing screen opens. */
    private ImVideoCallActivity peerCalls(String channel) throws Exception {
        peerSends(110, channel, 0);
        return screenOpens();
    }

    /** A tap, a second after the last (quicker taps are dropped). */
    private static void tap(ImVideoCallActivity screen, int id) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ServerRule.click(screen, id);
    }

    private static RtcEngine engine(ImVideoCallActivity screen) {
        return ReflectionHelpers.getField(screen, "rtcEngine");
    }

    private static int visibility(ImVideoCallActivity screen, int id) {
        return screen.findViewById(id).getVisibility();
    }

    private static String text(ImVideoCallActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void placedCallInvitesThePeerToItsChannel() throws Exception {
        ImVideoCallActivity screen = placeCall();
        assertEquals("正在呼叫中...", text(screen, R.id.tv_tip));
        assertEquals(View.VISIBLE, visibility(screen, R.id.lin_call));
        assertEquals(1, ((FrameLayout) screen.findViewById(R.id.small_video_view_container)).getChildCount());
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
}
