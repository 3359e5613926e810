/*
 * Shows an incoming meeting invitation with ringtone and vibration, and reports the invited user's
 * answer to the server and to the room. start opens the screen with the room identifiers as
 * extras. onCreate reads them, loads the room details (reporting state 3 once they arrive), starts
 * ringing and arms a 20-second timeout that reports state 6. Accepting through the slider reports
 * state 1 and the decline button reports state 2, and each successful report is followed by a type
 * 952 group message carrying the state. Meeting events for the current user then finish the screen
 * or, for state 1, fetch voice channel credentials and open MeettingVoiceActivity.
 */
package com.solratra.weichat.ui.meetting;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.solratra.weichat.MyApplication;
import com.solratra.weichat.R;
import com.solratra.weichat.db.dao.ChatMessageDao;
import com.solratra.weichat.bean.AgoraInfo;
import com.solratra.weichat.bean.message.ChatMessage;
import com.solratra.weichat.bean.message.MucRoom;
import com.solratra.weichat.bean.message.MucRoomMember;
import com.solratra.weichat.helper.AvatarLoader;
import com.solratra.weichat.helper.ConfigManager;
import com.solratra.weichat.helper.LoadingDialog;
import com.solratra.weichat.ui.base.BaseActivity;
import com.solratra.weichat.ui.base.CoreManager;
import com.solratra.weichat.ui.meetting.View.SliderRelativeLayout;
import com.solratra.weichat.util.TimeUtil;
import com.solratra.weichat.util.ToastUtil;
import com.solratra.weichat.util.Constants;
import com.solratra.weichat.view.CircleImageView;
import com.xuan.xuanhttplibrary.okhttp.HttpUtils;
import com.xuan.xuanhttplibrary.okhttp.callback.BaseCallback;
import com.xuan.xuanhttplibrary.okhttp.result.ObjectResult;
import com.xuan.xuanhttplibrary.okhttp.result.Result;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.Subscribe;
import de.greenrobot.event.ThreadMode;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import okhttp3.Call;

public class MeettingInvitedActivity extends BaseActivity {

    /**
     * Value of Message.what that the handler treats as an accepted invitation.
     */
    public static int WHAT_ACCEPT = 1;
    /**
     * These are filled from the start extras in readIntentExtras; getStringExtra returns null for
     * a missing extra, which replaces these empty defaults.
     */
    public String channelName="";
    public String roomJid="";
    public String roomName="";
    public String roomId="";
    public String invitedName="";
    public String invitedUserId="";
    private  TextView nameText;
    private CircleImageView avatarImage;
    private SliderRelativeLayout sliderLayout;
    private TextView topicText;
    private TextView hostText;
    private TextView timeText;
    private TextView codeText;
    private TextView memberCountText;
    private Vibrator vibrator = null;
    private MediaPlayer ringPlayer = null;
    private android.content.res.AssetFileDescriptor ringtoneFd;
    protected AudioManager audioManager;
    /**
     * Set by start and used for the error toasts in the network callbacks, so it holds the context
     * that launched this screen, not the activity itself.
     */
    private static Context staticContext;
    /**
     * Daemon timer for the ring timeout; every answer path cancels it before reporting a state.
     */
    private Timer timer = new Timer(true);
    /**
     * Created as a field on the main thread, so it handles messages on the main looper. An accept
     * stops the timeout and ringing and reports state 1.
     */
    private Handler handler = new Handler() {

        public void handleMessage(Message msg) {
            if (WHAT_ACCEPT == msg.what) {
                timer.cancel();
                stopRingtone();
                // Integer.valueOf needs a numeric user id; a non-numeric id throws
                // NumberFormatException here and in the other reportCallState calls.
                reportCallState( roomId,Integer.valueOf(coreManager.getSelf().getUserId()),1);
            }
        }
    };
    @Subscribe(threadMode = ThreadMode.MainThread)
    public void handleInvitationEvent(MessageItem item) {
        // Type 952 is the meeting state message that sendStateMessage also builds. item.state
        // carries the reported state.
        if (item.message.getType() == 952) {
            // Only events for the current user are acted on. The state values match the ones this
            // screen reports: 6 from the timeout, 1 from the slider and 2 from the decline button.
            String msgUserId = item.userId;
            String curUserId = coreManager.getSelf().getUserId();
            if (msgUserId.equals(curUserId)) {
                if (item.state == 6) {
                    if (coreManager.getSelf().getUserId().equals(msgUserId)) {
                        showToast("已挂断");

                        finish();
                    }
                } else if (item.state == 1) {
                    // Joining needs server-issued channel credentials first. fetchAgoraAndJoin
                    // opens the voice screen and finishes this one only after they arrive.
                    fetchAgoraAndJoin(this, coreManager, channelName, roomJid, roomName, roomId);
                }else if (item.state == 2) {
                    finish();
                }
            }
        }
    }
    public static void start(Context context,
                             String channelName,
                             String roomJid,
                             String roomName,
                             String roomId,
                             String invitedName,
                             String invitedUserId){
        staticContext = context;
        Intent intent = new Intent(context,MeettingInvitedActivity.class);
        intent.putExtra("channelName",channelName);
        intent.putExtra("roomJid",roomJid);
        intent.putExtra("roomName",roomName);
        intent.putExtra("roomId",roomId);
        intent.putExtra("invitedname",invitedName);
        intent.putExtra("inviteduserid",invitedUserId);
        // NEW_TASK lets callers that are not activities start the screen, and EXCLUDE_FROM_RECENTS
        // keeps the invitation out of the recent-apps list.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        context.startActivity(intent);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invited);

        // Must run before initViews and loadRoomInfo, which read invitedName, invitedUserId,
        // roomName and roomId.
        readIntentExtras();
        initTitleBar();
        initViews();
        loadRoomInfo(roomId);
        playRingtone();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                // Timer runs tasks on its own thread, so the work is moved to the UI thread. The
                // task cancels the timer when it runs, so despite the 20-second period the timeout
                // reports state 6 once.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        timer.cancel();
                        stopRingtone();
                        reportCallState(roomId,Integer.valueOf(coreManager.getSelf().getUserId()),6);
                    }
                });
            }
        };
        timer.schedule(task, 20 * 1000, 20 * 1000); // 20秒后执行，此后每20秒执行一次
        setSwipeBackEnable(false);
        // Registered last and unregistered in onDestroy; in between, handleInvitationEvent
        // receives MessageItem events on the main thread.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        // Stops a pending timeout before the screen goes away, then releases the player.
        timer.cancel();
        if (vibrator != null) {
            vibrator.cancel();
            vibrator = null;
        }

        if (ringPlayer != null) {
            ringPlayer.stop();
            ringPlayer.release();
            ringPlayer = null;
        }
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }



    private void playRingtone() {
        // 静音模式下既不响铃也不震动
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        // Returning here leaves vibrator and ringPlayer null, which is why stopRingtone and
        // onDestroy check both.
        if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT) {
            return;
        }
        // 开始震动
        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        long[] pattern = { 0, 180, 80, 120 }; // OFF/ON/OFF/ON...
        // Repeat index 0 loops the whole pattern: wait 0 ms, vibrate 180 ms, pause 80 ms, vibrate
        // 120 ms, then start again. That is a 380 ms cycle that lasts until cancel is called.
        vibrator.vibrate(pattern, 0);

        // Releases any earlier player, so a repeated call does not leave a second one playing.
        if (ringPlayer != null) {
            ringPlayer.stop();
            ringPlayer.release();
            ringPlayer = null;
        }
        ringPlayer = new MediaPlayer();
        try {
            ringtoneFd = getAssets().openFd("wangwang.mp3");
            ringPlayer.reset();
            ringPlayer.setDataSource(ringtoneFd.getFileDescriptor(), ringtoneFd.getStartOffset(), ringtoneFd.getLength());
            // Looping keeps the ring going until stopRingtone or onDestroy stops it.
            ringPlayer.setLooping(true);
            ringPlayer.prepare();
        } catch (Exception e1) {
            e1.printStackTrace();
        }

        ringPlayer.start();
    }

    private void stopRingtone() {
        if (vibrator != null) {
            vibrator.cancel();
        }
        // Only stops playback; the player object is kept and released in onDestroy.
        if(ringPlayer!=null) {
            if (ringPlayer.isPlaying()) {
                ringPlayer.stop();
            }
        }
    }


    private void readIntentExtras() {
        channelName = getIntent().getStringExtra("channelName");
        roomJid = getIntent().getStringExtra("roomJid");
        roomName = getIntent().getStringExtra("roomName");
        roomId = getIntent().getStringExtra("roomId");
        invitedName = getIntent().getStringExtra("invitedname");
        invitedUserId = getIntent().getStringExtra("inviteduserid");
    }
    private void initTitleBar() {
        getSupportActionBar().hide();

    }

    private void initViews() {
        sliderLayout = (SliderRelativeLayout) findViewById(R.id.sliderLayout);
        // Gives the slider the handler whose WHAT_ACCEPT message accepts the invitation.
        sliderLayout.setMainHandler(handler);
        // An alpha of 180 out of 255 makes the slider background about 70% opaque.
        sliderLayout.getBackground().setAlpha(180);
        sliderLayout.bringToFront();
        nameText = (TextView) findViewById(R.id.iv_invited_name);
        nameText.setText(invitedName+"邀请您进入音频会议");

        avatarImage = (CircleImageView) findViewById(R.id.img_zcr_tx);
        AvatarLoader.getInstance().displayAvatar(invitedUserId, avatarImage,true);
        topicText = (TextView) findViewById(R.id.cf_audio_zhuti);
        topicText.setText(roomName);
        hostText = (TextView) findViewById(R.id.cf_audio_zcr);
        memberCountText = (TextView) findViewById(R.id.cf_audio_cyrs);
        timeText = (TextView) findViewById(R.id.cf_audio_time);
        codeText = (TextView) findViewById(R.id.cf_audio_bh);
        TextView declineButton = (TextView) findViewById(R.id.cf_zbjr);
        declineButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancels the timeout and ringing before reporting state 2; the screen itself
                // closes when the matching state event reaches handleInvitationEvent.
                timer.cancel();
                stopRingtone();
                reportCallState( roomId,
                        Integer.valueOf(coreManager.getSelf().getUserId()),2);
            }
        });

    }
    private void loadRoomInfo(String mucRoomId) {
        Map<String, String> params = new HashMap<>();
        params.put("access_token", coreManager.getSelfStatus().accessToken);
        params.put("roomId", mucRoomId);
        params.put("pageSize", Constants.MUC_MEMBER_PAGE_SIZE);
        HttpUtils.get()
                .url(coreManager.getConfig().ROOM_GET)
                .params(params)
                .build()
                .execute(new BaseCallback<MucRoom>(MucRoom.class) {
                    @Override
                    public void onResponse(ObjectResult<MucRoom> result) {
                        if (result.getResultCode() == 1 && result.getData() != null) {
                            MucRoom room = result.getData();
                            memberCountText.setText("参与人数："+ String.valueOf(room.getUserSize()));
                            SimpleDateFormat sdf = new SimpleDateFormat("MM-dd HH:mm");
                            // createTime is treated as seconds and scaled to milliseconds for
                            // Date, then shown as month-day hour:minute in the device's default
                            // time zone.
                            String time = sdf.format(new Date(room.getCreateTime() * 1000));
                            timeText.setText("会议时间："+ time);
                            codeText.setText("会议编号："+room.getCall());
                            List<MucRoomMember> members = room.getMembers();
                            // The host is the first member whose userId equals txtHost; if none
                            // matches, the host label is left unchanged.
                            for(int i = 0;i<members.size();i++){
                                if(members.get(i).getUserId().equals(room.getTxtHost())) {
                                    hostText.setText("会议主持："+members.get(i).getNickName());
                                    break;
                                }
                            }
                            // State 3 is reported only after the room details load successfully,
                            // so a failed lookup never reports it.
                            reportCallState( roomId,Integer.valueOf(coreManager.getSelf().getUserId()),3);

                        } else {
                            ToastUtil.showDataError(staticContext);
                        }
                    }

                    @Override
                    public void onError(Call call, Exception e) {
                        ToastUtil.showNetError(staticContext);
                    }
                });
    }
    private void launchVoiceRoom(Context ctx,String uid, String channelName, String appId,String token,
                                 String myUid,String friendUid,String myName,String friendName,int callOrReceive,String roomJid, String roomName, String roomId){
        MeettingVoiceActivity.start(ctx,uid,myUid,friendUid,myName,friendName,channelName,appId,token,callOrReceive,myName,roomJid,roomName,roomId);
        // Finishes the invitation so that only the voice screen remains.
        finish();
    }
    /**
     * Requests voice credentials for the channel name. On success it opens MeettingVoiceActivity
     * with the returned channel, uid, app id and token, empty friend fields and callOrReceive 0;
     * on failure it shows the server message.
     */
    public  void fetchAgoraAndJoin( Context ctx,final CoreManager coreManager,  final String channel,  final String roomJID,  final String roomName,final String channelID) {
        Map<String, String> params = new HashMap<>();
        params.put("access_token", coreManager.getSelfStatus().accessToken);
        params.put("channelID", channel);
        HttpUtils.get()
                .url(CoreManager.requireConfig(MyApplication.getInstance()).agoraInfoUrl)
                .params(params)
                .build()
                .execute(new BaseCallback<AgoraInfo>(AgoraInfo.class) {
                    @Override
                    public void onResponse(ObjectResult<AgoraInfo> result) {
                        if (result.getResultCode() == 1 && result.getData() != null) {
                            AgoraInfo info = result.getData();
                            final String channel = info.getChannel();
                            final String uid = info.getUid();
                            launchVoiceRoom(ctx,uid,channel, info.getAppId(), info.getOwnToken(),
                                    coreManager.getSelf().getUserId(),
                                    "",
                                    coreManager.getSelf().getNickName(),"",0,roomJID,roomName,channelID);

                        } else {
                            Toast.makeText(ctx, result.getResultMsg(), Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onError(Call call, Exception e) {
                        ToastUtil.showNetError(ctx);
                    }
                });
    }
    /**
     * Posts the user's state to the meeting member endpoint while a loading dialog is shown. The
     * dialog is dismissed on both outcomes, and only a successful result goes on to announce the
     * state to the room with sendStateMessage.
     */
    private void reportCallState(String roomID,final int userId, final int state) {
        Map<String, String> params = new HashMap<>();
        params.put("access_token", coreManager.getSelfStatus().accessToken);
        params.put("roomId", roomID);
        params.put("userId", String.valueOf(userId));
        params.put("currentState", String.valueOf(state));
        LoadingDialog.show(this);
        HttpUtils.get()
                .url(coreManager.getConfig().MEETING_MEMBER_STATE)
                .params(params)
                .build()
                .execute(new BaseCallback<Void>(Void.class) {
                    @Override
                    public void onResponse(ObjectResult<Void> result) {
                        LoadingDialog.dismiss();
                        if (Result.checkSuccess(MeettingInvitedActivity.this, result)) {
                            sendStateMessage(state);

                        }
                    }

                    @Override
                    public void onError(Call call, Exception e) {
                        LoadingDialog.dismiss();
                        ToastUtil.showNetError(staticContext);
                    }
                });
    }
    /**
     * Returns false in both branches, so callers always go on to send; when logged out it only
     * starts a reconnect.
     */
    public boolean reconnectIfLoggedOut() {
        if (!coreManager.isLogin()) {// 已处于注销状态
            coreManager.autoReconnect(this);
            return false;
        }
        return false;
    }
    private  void sendMessage(final ChatMessage message){
        if (reconnectIfLoggedOut()) {
            return;
        }
        coreManager.sendMucChatMessage(roomJid, message);
    }

    /**
     * Fills the group delivery fields before sending: the room JID as recipient, deleteTime -1,
     * the encryption flag from config (1 only when the config value is exactly 1), a resend count
     * chosen by message type and a send timestamp.
     */
    private  void sendRoomMessage(ChatMessage message) {
        message.setToUserId(roomJid);
        message.setDeleteTime(-1);
        int isEncrypt;

        if (ConfigManager.getConfig(this).getIsEncrypt() == 1) {
            isEncrypt = 1;
        } else {
            isEncrypt = 0;
        }
        if (isEncrypt != 0) { // 加密
            message.setIsEncrypt(1);
        } else {
            message.setIsEncrypt(0);
        }

        message.setReSendCount(ChatMessageDao.fillReCount(message.getType()));  // 设置重发次数
        message.setDoubleTimeSend(TimeUtil.currentTimeDouble());
        // 生成packetId
        String packetId = UUID.randomUUID().toString().replaceAll("-", "");
        message.setPacketId(packetId);
        message.setGroup(true);
        sendMessage( message);
    }
    public void sendStateMessage(int state){
        if(reconnectIfLoggedOut()){
            return;
        }
        ChatMessage message=new ChatMessage();
        // The same type that handleInvitationEvent reacts to.
        message.setType(952);
        message.setFromUserId(coreManager.getSelf().getUserId());
        message.setFromUserName(coreManager.getSelf().getNickName());
        message.setDoubleTimeSend(TimeUtil.currentTimeDouble());
        // The JSON is built by fastjson, so names containing quotes or backslashes stay valid
        // content.
        message.setContent(new JSONObject().fluentPut("toUserID", coreManager.getSelf().getUserId()).fluentPut("toUserName", coreManager.getSelf().getNickName()).fluentPut("roomID", roomId).fluentPut("currentState", state).toJSONString());
        sendRoomMessage( message);
    }
}
