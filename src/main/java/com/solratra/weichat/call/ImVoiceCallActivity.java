/*
 * Runs a one-to-one or group voice call through the RTC engine, reusing the video call's layout
 * with its video parts hidden. The intent extras fix the role and channel. Once audio permission
 * is granted, startCall either joins at once as the caller or rings until the answer tap joins. A
 * successful join fires onJoinChannelSuccess, which invites the peer or announces the answer. The
 * peer's signals arrive as EventBus events, and a hang-up goes out as a CallEventMessage.
 */
package com.solratra.weichat.call;

import android.Manifest.permission;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.solratra.weichat.R;
import com.solratra.weichat.bean.message.ChatMessage;
import com.solratra.weichat.db.LocalizedStrings;
import com.solratra.weichat.helper.AvatarLoader;
import com.solratra.weichat.helper.StatusBarHelper;
import com.solratra.weichat.ui.base.BaseActivity;
import com.solratra.weichat.util.BadgeUtil;
import com.solratra.weichat.util.ToastUtil;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.Subscribe;
import de.greenrobot.event.ThreadMode;

import io.agora.rtc.IRtcEngineEventHandler;
import io.agora.rtc.RtcEngine;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * A voice call on the RTC channel it is handed: called (callOrReceive 1) it rings until answered or
 * refused; calling (0) it joins and invites the peer (100). Answered (102), both sides show the running
 * time; a refusal or a cancel before the answer is a 103 of no length, a hang-up a 104 of the call's
 * seconds. With members (conferenceType 2) it sends no answer and a member's hang-up leaves it open.
 */
public class ImVoiceCallActivity extends BaseActivity implements View.OnClickListener {
    private static final int audioPermissionCode = 0x16;

    /**
     * Copied from the intent in onCreate; uid must be a decimal integer string, since joinChannel
     * parses it.
     */
    private String myUid, friendUid, myName, friendName, channel, appId, token, uid;
    /**
     * callOrReceive 0 means this side calls and anything else that it is called; conferenceType 0
     * is one-to-one and any other value a group call.
     */
    private int callOrReceive, conferenceType;
    private RtcEngine rtcEngine;
    /**
     * A daemon timer, so it never keeps the process alive; it ticks only after connect and is
     * cancelled in onDestroy.
     */
    private final Timer callTimer = new Timer(true);
    private int elapsedSeconds;
    /**
     * The wall-clock start used for the hang-up length: for example, 65,400 ms after connect gives
     * 65 seconds.
     */
    private long callStartTime;
    /**
     * Set when connect runs; it stops a later 102 from connecting again and makes a hang-up a 104
     * rather than a 103.
     */
    private boolean connected;

    public static void launch(Context context, String uid, String myid, String friendid, String myname, String friendname,
                              String channel, String appid, String token, int callOrReceive, int conferenceType,
                              String roomId, String callnumber, String filename, String fromuserid, String fromusername,
                              String objectId, ArrayList<String> memberlist) {
        ImVideoCallActivity.launch(ImVoiceCallActivity.class, context, uid, myid, friendid, myname, friendname, channel, appid,
                token, callOrReceive, conferenceType, roomId, callnumber, filename, fromuserid, fromusername, objectId, memberlist);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        StatusBarHelper.setTransparentStatusBar(getWindow());
        super.onCreate(savedInstanceState);
        // the video call's screen, without its videos, camera and adding people
        setContentView(R.layout.activity_im_video_call);
        findViewById(R.id.small_video_view_container).setVisibility(View.GONE);
        findViewById(R.id.iv_add).setVisibility(View.GONE);
        ((View) findViewById(R.id.img_switch_camera).getParent()).setVisibility(View.GONE);

        Intent intent = getIntent();
        myUid = intent.getStringExtra("myUid");
        friendUid = intent.getStringExtra("friendUid");
        myName = intent.getStringExtra("myName");
        friendName = intent.getStringExtra("firendName");
        channel = intent.getStringExtra("channel");
        appId = intent.getStringExtra("appid");
        token = intent.getStringExtra("token");
        callOrReceive = intent.getIntExtra("callOrReceive", 0);
        uid = intent.getStringExtra("uid");
        conferenceType = intent.getIntExtra("conferenceType", 0);
        // Set here and cleared only in onDestroy, so the screen counts as busy for its whole life,
        // the permission prompt included.
        CallState.inCall = true;
        CallState.inGroupCall = conferenceType != 0;

        AvatarLoader.getInstance().displayAvatar(friendName, friendUid, (ImageView) findViewById(R.id.img_portrait), true);
        ((TextView) findViewById(R.id.tv_name)).setText(friendName);
        for (int id : new int[]{R.id.img_answer, R.id.img_refuse, R.id.img_mute, R.id.img_speaker, R.id.img_end_call, R.id.iv_float}) {
            findViewById(id).setOnClickListener(this);
        }
        if (ContextCompat.checkSelfPermission(this, permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            startCall();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{permission.RECORD_AUDIO}, audioPermissionCode);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The request code is not checked and only the first result matters; a denial, or a
        // cancelled prompt with empty results, closes the screen.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startCall();
        } else {
            finish();
        }
    }

    private void startCall() {
        // Without an app id no engine is created and rtcEngine stays null, which onDestroy guards
        // against.
        if (TextUtils.isEmpty(appId)) {
            finish();
            return;
        }
        // Created before any join, because joinChannel and the mute and speaker buttons all use
        // it; its callbacks arrive through rtcEventHandler.
        rtcEngine = RtcEngine.create(this, appId, rtcEventHandler);
        TextView tip = findViewById(R.id.tv_tip);
        if (callOrReceive == 0) {
            findViewById(R.id.lin_call).setVisibility(View.VISIBLE);
            tip.setText("正在呼叫中...");
            // The caller joins at once, but its invite is sent only after the join succeeds.
            joinChannel();
        } else {
            findViewById(R.id.lin_receive).setVisibility(View.VISIBLE);
            tip.setText(conferenceType == 0 ? "邀请您进行语音通话..." : "邀请您进行语音会议...");
            ImVideoCallActivity.playRingtone(this);
        }
    }

    private void joinChannel() {
        // Integer.valueOf throws NumberFormatException for a null or non-numeric uid; the join's
        // result comes back through onJoinChannelSuccess.
        rtcEngine.joinChannel(token, channel, "Extra Optional Data", Integer.valueOf(uid));
    }

    /** The call is under way: the call bar and the running time. */
    private void connect() {
        connected = true;
        callStartTime = System.currentTimeMillis();
        findViewById(R.id.lin_receive).setVisibility(View.GONE);
        findViewById(R.id.lin_call).setVisibility(View.VISIBLE);
        findViewById(R.id.tv_tip).setVisibility(View.GONE);
        findViewById(R.id.iv_float).setVisibility(View.VISIBLE);
        TextView time = findViewById(R.id.tv_calling_time);
        time.setVisibility(View.VISIBLE);
        // Period 1000 ms with no delay: the first tick shows 0 and elapsedSeconds rises after each
        // showing, so after five ticks it holds 5.
        callTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(() -> ImVideoCallActivity.showCallTime(ImVoiceCallActivity.this, time, elapsedSeconds++));
            }
        }, 0, 1000);
    }

    /** Sends the peer a call signal (100 invite, 102 answered) on this call's channel. */
    private void sendSignal(int type, String content) {
        ChatMessage message = new ChatMessage();
        message.setType(type);
        message.setContent(content);
        message.setFromUserId(myUid);
        message.setFromUserName(myName);
        message.setFilePath(channel);
        coreManager.sendChatMessage(friendUid, message);
    }

    /** Stores and sends the peer the end of the call (103 cancelled, 104 ended) of seconds, and closes. */
    private void endCall(int type, int seconds) {
        // Posted on EventBus for its subscriber to handle; the screen closes right after, without
        // waiting.
        EventBus.getDefault().post(new CallEventMessage(type, friendUid,
                LocalizedStrings.getString("JXSip_Canceled") + " " + LocalizedStrings.getString("JX_VoiceChat"), seconds));
        finish();
    }

    @Subscribe(threadMode = ThreadMode.MainThread)
    public void onCallAnswered(CallConnectedEvent event) {
        // Only the peer's answer counts, and only once: a caller still ringing connects on it,
        // while the called side has already connected on joining.
        if (event.type == 102 && event.userId.equals(friendUid) && !connected) {
            connect();
        }
    }

    @Subscribe(threadMode = ThreadMode.MainThread)
    public void onCallEnded(CallCancelEvent event) {
        // Only a cancel from this call's peer closes the screen, and nothing is sent back; cancels
        // from other users are ignored.
        if (event.message.getFromUserId().equals(friendUid)) {
            finish();
        }
    }

    private final IRtcEngineEventHandler rtcEventHandler = new IRtcEngineEventHandler() {
        @Override
        public void onJoinChannelSuccess(String channel, int uid, int elapsed) {
            // Engine callbacks do not run on the UI thread, so the work moves to the main thread;
            // a screen already finishing sends nothing.
            runOnUiThread(() -> {
                if (isFinishing()) {
                    return;
                }
                if (callOrReceive == 0) {
                    // The caller sends its invite only once it is in the channel, then waits for a
                    // 102.
                    sendSignal(100, LocalizedStrings.getString("JXSip_invite") + " " + LocalizedStrings.getString("JX_VoiceChat"));
                } else {
                    // On the called side a group call sends no 102, but both kinds connect and
                    // start the timer here.
                    if (conferenceType == 0) {
                        sendSignal(102, "");
                    }
                    connect();
                }
            });
        }
    };

    @Override
    public void onClick(View v) {
        // A tap rejected by BadgeUtil.isFastClick is dropped, for every button.
        if (!BadgeUtil.isFastClick()) {
            return;
        }
        switch (v.getId()) {
            case R.id.img_answer:
                // The ring stops at once; the call bar appears only when the join succeeds.
                ImVideoCallActivity.stopRingtone();
                joinChannel();
                break;
            case R.id.img_refuse:
                // A refused one-to-one call reports a 103 of 0 seconds; a refused group call just
                // closes and tells no one.
                if (conferenceType == 0) {
                    endCall(103, 0);
                } else {
                    finish();
                }
                break;
            case R.id.img_end_call:
                endCall(connected ? 104 : 103, connected ? (int) ((System.currentTimeMillis() - callStartTime) / 1000) : 0);
                break;
            case R.id.img_mute:
                // The view's selected state is the toggle: the icon and the engine both follow its
                // new value, so selected means muted.
                v.setSelected(!v.isSelected());
                ((ImageView) v).setImageResource(v.isSelected() ? R.drawable.ic__call_mute_open : R.drawable.ic__call_mute);
                rtcEngine.muteLocalAudioStream(v.isSelected());
                break;
            case R.id.img_speaker:
                v.setSelected(!v.isSelected());
                ((ImageView) v).setImageResource(v.isSelected() ? R.drawable.ic_call_speaker_open : R.drawable.ic_call_speaker);
                rtcEngine.setEnableSpeakerphone(v.isSelected());
                break;
            case R.id.iv_float:
                ImVideoCallActivity.floatCall(this, true);
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // super is not called, so Back never closes the screen during a call; it only shows a
        // toast.
        ToastUtil.showToast(this, "正在通话中，请先停止通话");
    }

    @Override
    protected void onDestroy() {
        callTimer.cancel();
        ImVideoCallActivity.stopRingtone();
        if (rtcEngine != null) {
            // Leaves the channel before destroying the engine; skipped when startCall never
            // created one.
            rtcEngine.leaveChannel();
            RtcEngine.destroy();
        }
        CallState.inCall = false;
        stopService(new Intent(this, JitsiFloatService.class));    // a call ended while minimised takes its window along
        super.onDestroy();
    }
}
