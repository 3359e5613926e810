/*
 * Runs the screen for one group voice meeting. It reads room and RTC credentials from the launch
 * intent, fetches room details and members over HTTP, then asks for the microphone permission and
 * joins the Agora channel. The participants map, keyed by numeric user id, is the shared state:
 * server syncs, RTC engine callbacks, bus events and a five-second pruning timer all rewrite it,
 * and then hand it to the grid view. The host role decides what the controls do. The host can end
 * or transfer the meeting; others leave or ask for the role. Each change first goes to an HTTP
 * endpoint and, on success, to a group chat message whose content is hand-built JSON. A one-second
 * clock counts meeting time for the floating window, and onDestroy cancels the timers, destroys
 * the engine and unregisters every listener.
 */
package com.solratra.weichat.ui.meetting;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.solratra.weichat.MyApplication;
import com.solratra.weichat.R;
import com.solratra.weichat.db.dao.ChatMessageDao;
import com.solratra.weichat.db.dao.FriendDao;
import com.solratra.weichat.db.dao.RoomMemberDao;
import com.solratra.weichat.bean.Friend;
import com.solratra.weichat.bean.RoomMember;
import com.solratra.weichat.bean.message.ChatMessage;
import com.solratra.weichat.bean.message.MucRoom;
import com.solratra.weichat.helper.AvatarLoader;
import com.solratra.weichat.helper.ConfigManager;
import com.solratra.weichat.helper.LoadingDialog;
import com.solratra.weichat.helper.StatusBarHelper;
import com.solratra.weichat.call.CallAnsweredEvent;
import com.solratra.weichat.call.CallCancelEvent;
import com.solratra.weichat.call.CallConnectedEvent;
import com.solratra.weichat.ui.base.BaseActivity;
import com.solratra.weichat.ui.meetting.ViewContainer.openvcall.ui.layout.GridVoiceViewContainer;
import com.solratra.weichat.ui.meetting.ViewContainer.openvcall.ui.layout.VoiceItemHolder;
import com.solratra.weichat.ui.meetting.manager.MeetingEventBus;
import com.solratra.weichat.util.AppInstallChecker;
import com.solratra.weichat.util.BadgeUtil;
import com.solratra.weichat.util.Constants;
import com.solratra.weichat.util.OverlaySettings;
import com.solratra.weichat.util.PreferenceUtil;
import com.solratra.weichat.util.TimeUtil;
import com.solratra.weichat.util.ToastUtil;
import com.solratra.weichat.view.CircleImageView;
import com.solratra.weichat.view.ConfirmDialog;
import com.solratra.weichat.view.TipDialog;
import com.solratra.weichat.xmpp.XmppManager;
import com.solratra.weichat.xmpp.listener.MessageListener;
import com.xuan.xuanhttplibrary.okhttp.result.ObjectResult;
import com.xuan.xuanhttplibrary.okhttp.result.Result;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.Subscribe;
import de.greenrobot.event.ThreadMode;

import io.agora.rtc.IRtcEngineEventHandler;
import io.agora.rtc.RtcEngine;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import okhttp3.Call;

public final class MeettingVoiceActivity extends BaseActivity implements View.OnClickListener, MessageListener {
    /**
     * Request code for the RECORD_AUDIO prompt. onRequestPermissionsResult matches on it and then
     * calls either startVoiceCall or finishMeeting.
     */
    private static final int audioPermissionCode = 22;

    /**
     * Passed to startActivityForResult when the add-member and manage screens open.
     * onActivityResult has no body, so these codes are not checked when those screens return.
     */
    private static final int addMemberRequestCode = 1; // 加人
    private static final int manageRequestCode = 2; // 成员管理

    private TextView title_txt;
    private TextView counts_txt;
    private TextView time_txt;
    private TextView bh_txt;

    private CircleImageView hostAvatar;
    private TextView zcr_name;
    private ImageView zcr_mic;
    private ImageView zcr_audio;

    /**
     * Grid of participant tiles. Every map change reaches it through setParticipants together with
     * uidInt, and single tiles are reached by position through GridVoiceViewContainer.getHolder.
     */
    private GridVoiceViewContainer voice_group;

    private ImageView btn_mute;
    private ImageView btn_speaker;
    private ImageView btn_join;
    private ImageView btn_manager;
    private ImageView btn_gd;
    private ImageView iv_float;
    private ImageView btn_end_call;
    /**
     * Its background is the highlight that marks the current user as host; both room loads and
     * onHostChanged set or clear it along with isHost.
     */
    private RelativeLayout back_host;

    //本地相关的变量
    private Friend friend;

    /**
     * Compared with the sender of a CallCancelEvent in onCallDeclined, where a match on either id
     * ends the meeting. readIntentExtras replaces the "0" default with the extra, which is null
     * when the extra is absent.
     */
    private String friendUid = "0";
    private String myUid = "0";

    private String friendName = "";
    private int callMode = 0;               // 主叫或被叫，0：主叫；   1：被叫

    /**
     * Agora app id from the intent. If it is empty, startVoiceCall finishes the meeting instead of
     * creating an engine, and onDestroy skips RtcEngine.destroy.
     */
    private String appId = "";

    /**
     * Local RTC uid, parsed from uidValue. It is the uid given to joinChannel and is passed with
     * the map to every voice_group.setParticipants call.
     */
    private int uidInt = 0;
    private String uidValue = "0";

    private String myUserId = "";
    /**
     * Room JID from the "userId" extra. It is the key of the local Friend row and, through
     * targetUserId, the address of every group message this class sends.
     */
    private String roomJid = "";
    /**
     * Server room id. Every HTTP request and every room-match check in the bus handlers uses it.
     * readIntentExtras replaces the extra with the room id stored on the Friend row.
     */
    private String roomId = "";

    private String myName = "";
    private String myNickName = "";
    private String channelCopy = "";
    private String selfUserId = "";
    private static boolean firstRefresh = true;
    private String roomNickName = "";
    /**
     * Destination of sendMessage and prepareAndSend. It starts equal to roomJid, and onCoreReady
     * falls back to the intent extra if it is empty.
     */
    private String targetUserId = "";

    private String roomTitle = "";
    private String roomDesc = "";
    private String creatorId = "";
    private String loginUserId = "";

    private String roomName = "";
    private String roomTopic = "";
    private String organizerName = "";
    private String chroniclerName = "";
    /**
     * User id of the current host. Both room loads set it from the room's host field and
     * onHostChanged replaces it; it is always compared with other ids as a string.
     */
    private String hostUserId = "";
    private String roomJidCopy = "";

    /**
     * Display name of the host. refreshUi and onHostChanged fill it from the host's participant
     * entry; it appears in the invite dialog and in the host-change message.
     */
    private String hostName = "";
    /**
     * Shown as the meeting number in the header and sent as conferenceId when asking for the host
     * role.
     */
    private String callNumber = "";
    private String createTimeText = "";

    /**
     * channelName and channelToken are the two values joinChannel hands to the engine together
     * with uidInt.
     */
    private String channelName = "";
    private String channelToken = "";

    /**
     * Static, so the engine handle belongs to the class rather than to one activity. Every use
     * checks for null, because it stays null until initRtcEngine runs, and that happens only after
     * the room load and the microphone grant.
     */
    public static RtcEngine rtcEngine = null;

    /**
     * Live member table, keyed by Integer.valueOf of each user id string, so user ids must be
     * decimal ints or the parse throws NumberFormatException. syncRoomMembers, refreshMembers, the
     * RTC callbacks, the bus handlers and the pruning timer all write it, and most writes end with
     * voice_group.setParticipants. Nothing in this class clears it, so an entry stays until one of
     * the removal paths drops it.
     */
    private final HashMap<Integer, Participant> participants = new HashMap<>();

    private long startTime;
    private long lastUpdateTime;
    /**
     * Seconds counted by clockTask while MeettingState.inMeeting is true. It is reset to 0 when
     * the local channel join succeeds and when a call-connected or call-answered event arrives.
     */
    private int elapsedSeconds;
    /**
     * Set true in onResume and set false only when the add-member or manage screen opens.
     * onHostInviteReceived and onHostRequested show no dialog while it is false; onPause leaves it
     * unchanged.
     */
    private boolean resumed = false;
    /**
     * Static role flag, written by both room loads and by onHostChanged. It gates the pruning in
     * stateTask, the member refresh in onMembersChanged, and which options the quit and more menus
     * offer.
     */
    public static boolean isHost = false;
    public static String hostId = "0";
    /**
     * Copied from the room's silence and dismiss fields. When dismissState is 1, loadRoomForJoin
     * finishes at once and loadRoomFromServer marks the Friend's group status as 1.
     * onMuteAllChanged also writes silenceState.
     */
    public static int silenceState = 0, dismissState = 0;

    /**
     * Builds the launch intent; readIntentExtras reads each extra back under the same key. The
     * userId parameter is stored under "userId" and read back as the room JID. uid must be a
     * decimal int string, because it is parsed to the RTC uid.
     */
    public static final void start(Context context,
                                    String uid,
                                    String myUid,
                                    String friendUid,
                                    String myName,
                                    String friendName,
                                    String channelName,
                                    String appid,
                                    String token,
                                    int callOrReceive,
                                    String objectId,
                                    String userId,
                                    String nickName,
                                    String roomId) {

        Intent intent = new Intent(context, MeettingVoiceActivity.class);

        intent.putExtra("userId", userId);
        intent.putExtra("nickName", nickName);
        intent.putExtra("roomId", roomId);

        intent.putExtra("myUid", myUid);
        intent.putExtra("friendUid", friendUid);
        intent.putExtra("myName", myName);
        intent.putExtra("firendName", friendName);
        intent.putExtra("channel", channelName);
        intent.putExtra("appid", appid);
        intent.putExtra("token", token);
        intent.putExtra("callOrReceive", callOrReceive);
        intent.putExtra("uid", uid);
        intent.putExtra("objectId", objectId);

        // FLAG_ACTIVITY_NEW_TASK is what lets a non-activity context, such as a service or
        // receiver, start this screen. FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS keeps the meeting task
        // off the recents list.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        context.startActivity(intent);
    }

    /**
     * Copies the launch extras into fields and makes sure a local Friend row exists for the room,
     * so later status updates have a row to change. It must run before bindViews, which shows
     * roomNickName, and before both room requests, which send roomId.
     */
    private void readIntentExtras() {

        myUid = getIntent().getStringExtra("myUid");
        friendUid = getIntent().getStringExtra("friendUid");
        myName = getIntent().getStringExtra("myName");
        // The key "firendName" is spelled the same way in start(), so both places must change
        // together.
        friendName = getIntent().getStringExtra("firendName");
        channelName = getIntent().getStringExtra("channel");
        appId = getIntent().getStringExtra("appid");
        channelToken = getIntent().getStringExtra("token");
        // Defaults to 0, the caller mode, when the extra is missing.
        callMode = getIntent().getIntExtra("callOrReceive", 0);
        uidValue = getIntent().getStringExtra("uid");

        // Throws NumberFormatException when the uid extra is missing or not a decimal int, and
        // that aborts onCreate before any view is bound.
        uidInt = Integer.valueOf(uidValue);

        roomJid = getIntent().getStringExtra("userId"); //群id
        roomNickName = getIntent().getStringExtra("nickName");
        targetUserId = roomJid;
        myUserId = coreManager.getSelf().getUserId();
        myNickName = coreManager.getSelf().getNickName();
        roomId = getIntent().getStringExtra("roomId");
        selfUserId = coreManager.getSelf().getUserId();
        channelCopy = channelName;

        loginUserId = coreManager.getSelf().getUserId();
        roomJidCopy = roomJid;

        // Looks up the room as a Friend of the current user. When no row exists, a placeholder is
        // created with the meeting-group name and the given room id, and it is saved, so later DAO
        // updates and reads of friend do not hit a missing row.
        friend = FriendDao.getInstance().getFriend(coreManager.getSelf().getUserId(), roomJid);
        if (friend == null) {
            friend = new Friend();
            friend.setOwnerId(coreManager.getSelf().getUserId());
            friend.setUserId(roomJid);
            friend.setTimeSend(TimeUtil.currentTimeSeconds());
            friend.setStatus(0);
            friend.setNickName("会议群");
            friend.setDescription("会议群");
            friend.setRoomId(roomId);
            friend.setRoomFlag(1005);
            FriendDao.getInstance().createOrUpdateFriend(friend);
        }
        // Because the id is read back from the Friend row, a room id already stored on an existing
        // row wins over the roomId extra. For a freshly created row it is the extra itself.
        roomId = friend.getRoomId();

        // Set before any channel join, so clockTask starts counting as soon as the activity runs.
        // finishMeeting and onDestroy clear it again.
        MeettingState.inMeeting = true;
    }

    /**
     * Looks up every control and routes their clicks to onClick. The grid goes through
     * findViewCached, so later lookups of it hit the same cache. The speaker button starts
     * unselected with the closed icon; initRtcEngine flips it to selected once the engine turns
     * the speakerphone on.
     */
    private void bindViews() {
        title_txt = (TextView) this.findViewById(R.id.cf_audio_zhuti);
        time_txt = (TextView) this.findViewById(R.id.cf_audio_time);
        counts_txt = (TextView) this.findViewById(R.id.cf_audio_zcr);
        bh_txt = (TextView) this.findViewById(R.id.cf_audio_bh);

        hostAvatar = (CircleImageView) this.findViewById(R.id.img_zcr_tx);
        zcr_name = (TextView) this.findViewById(R.id.txt_name_zhuchiren);
        zcr_mic = (ImageView) this.findViewById(R.id.img_shengyin);
        zcr_audio = (ImageView) this.findViewById(R.id.img_shengyin2);

        voice_group = (GridVoiceViewContainer) findViewCached(R.id.grid_voice_view_container);

        btn_mute = (ImageView) findViewById(R.id.img_mute);
        btn_speaker = (ImageView) findViewById(R.id.img_tt);

        btn_join = (ImageView) findViewById(R.id.img_tjcy);
        btn_manager = (ImageView) findViewById(R.id.img_glcy);

        btn_gd = (ImageView) findViewById(R.id.img_gd);

        iv_float = (ImageView) findViewById(R.id.iv_float);

        btn_end_call = (ImageView) findViewById(R.id.img_end_call);

        back_host = (RelativeLayout) findViewById(R.id.back_host);

        btn_mute.setOnClickListener(this);
        btn_speaker.setOnClickListener(this);
        btn_join.setOnClickListener(this);
        btn_manager.setOnClickListener(this);

        btn_gd.setOnClickListener(this);

        iv_float.setOnClickListener(this);

        btn_end_call.setOnClickListener(this);

        // Shows the intent nickname until refreshUi replaces it with the room name from the
        // server.
        title_txt.setText(roomNickName);
        btn_speaker.setSelected(false);
        btn_speaker.setImageResource(R.drawable.cf_close_sy);
    }

    /**
     * Registers this activity with XmppManager, so onMessageReceived and onMessageUpdated are
     * called for incoming chat traffic.
     */
    public void addMessageListener() {
        XmppManager.getInstance().addListener(this);
    }

    /**
     * Redraws the header from the fields loadRoomForJoin set, and the host row and own mute
     * controls from participants. For each entry, status 1 adds to the count; the host's entry
     * sets the host name, mic icon and avatar; the current user's entry drives the mute button and
     * the engine's local mute. Example: entries with statuses 1, 1 and 3 give a count of 2.
     */
    private void refreshUi() {
        bh_txt.setText("会议编号：" + callNumber);
        title_txt.setText(roomName);
        time_txt.setText("会议时间：" + createTimeText);

        firstRefresh = false;
        int nums = 0;
        for (Map.Entry<Integer, Participant> entry : participants.entrySet()) {
            if (entry.getValue().voiceStatus == 1) {
                nums++;
            }
            // The host row is matched by string id. When the host has no entry, the name, icon and
            // avatar keep whatever they showed before.
            if (entry.getValue().userId.equals(hostUserId)) {
                hostName = entry.getValue().nickName;
                zcr_name.setText(entry.getValue().nickName);
                if (entry.getValue().muteState == 1) {
                    zcr_mic.setImageResource(R.drawable.cf_zhuchiren_no_audio);
                } else {
                    zcr_mic.setImageResource(R.drawable.cf_zhuchiren_audio);
                }
                AvatarLoader.getInstance().displayAvatar(hostUserId, hostAvatar, true);
            }
            // Applying the stored muteState to the engine makes the outgoing stream follow the
            // state the server reported, not whatever the mute button showed before this refresh.
            if (coreManager.getSelf().getUserId().equals(entry.getValue().userId)) {
                if (entry.getValue().muteState == 1) {
                    btn_mute.setSelected(true);
                    btn_mute.setImageResource(R.drawable.meetjy);
                    ((TextView) findViewCached(R.id.jy_txt)).setText("取消静音");
                    if (rtcEngine != null) {
                        rtcEngine.muteLocalAudioStream(true);
                    }
                } else {
                    btn_mute.setSelected(false);
                    btn_mute.setImageResource(R.drawable.meetwjy);
                    ((TextView) findViewCached(R.id.jy_txt)).setText("静音");
                    if (rtcEngine != null) {
                        rtcEngine.muteLocalAudioStream(false);
                    }
                }
            }
        }
        counts_txt.setText("参会人数：" + String.valueOf(nums));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The status bar is made transparent before super.onCreate and setContentView run.
        StatusBarHelper.setTransparentStatusBar(getWindow());

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_meetting_voice);

        // The steps run in this order: extras, views, both room requests, bus registration,
        // receiver registration, then the two timers. The microphone prompt and channel join
        // happen later, from the loadRoomForJoin response.
        readIntentExtras();
        bindViews();
        //进入界面后先去获取会议的信息
        loadRoomDetails();

        // Runs alongside loadRoomForJoin. Either response may arrive first, and both overwrite the
        // same room fields; only this one updates the stored group status, talk time and role.
        loadRoomFromServer();

        // From here on the @Subscribe handlers below receive EventBus events, until onDestroy
        // unregisters them.
        EventBus.getDefault().register(this);

        // Of these actions, only disable_group_by_service has a body in actionReceiver; the rest
        // are received and ignored.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.solratra.weichat.action.CHANGE_MESSAGE_STATE");
        intentFilter.addAction("com.solratra.weichat.action.disable_group_by_service");
        intentFilter.addAction("com.solratra.weichat.action.msg_room_update");

        intentFilter.addAction("com.solratra.weichatREFRESH_MANAGER");
        intentFilter.addAction("com.solratra.weichat.action.ROLE_CHANGED");
        intentFilter.addAction("com.solratra.weichat.action.msg_room_update_get_room_status");

        registerReceiver(actionReceiver, intentFilter);
        // The first prune runs 5 s after creation and then every 5 s. stateTask itself acts only
        // while isHost is true.
        stateTimer.schedule(stateTask, 5000, 5000);
        // The meeting clock ticks every second; it is cancelled in onDestroy.
        clockTimer.schedule(clockTask, 1000, 1000);
    }
    /**
     * Created with the activity instance, so its background thread exists before onCreate runs;
     * onDestroy cancels it.
     */
    Timer stateTimer = new Timer();
    /**
     * Host-only pruning of stale entries. Every 5 s, on the UI thread, entries whose voiceStatus
     * is not 1 and whose joinTime is set are checked against the current time. Status 3 entries go
     * once 20 s or more have passed, other statuses once more than 5 s have passed, and the
     * current user's own entry is always kept. Example: a status 3 entry stamped 25 000 ms ago
     * gives 25 >= 20 and is removed; a status 2 entry stamped 5 400 ms ago gives integer 5, which
     * is not above 5, so it stays until a later tick.
     */
    TimerTask stateTask = new TimerTask() {
        @Override
        public void run() {
            // Posting to the UI thread keeps these map edits on the same thread as the RTC
            // callbacks and the main-thread bus handlers.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(isHost){
                        //需要检查成员状态
                        Iterator<Map.Entry<Integer, Participant>> iter = participants.entrySet().iterator();
                        while (iter.hasNext()) {
                            Map.Entry<Integer, Participant> entry = iter.next();

                            // A joinTime of 0, which the five-argument Participant constructor
                            // leaves, exempts the entry from pruning. Entries with status 1 are
                            // never pruned here.
                            if(entry.getValue().voiceStatus != 1 &&
                                    entry.getValue().joinTime != 0){
                                //只处理不在状态的成员
                                Long diff = System.currentTimeMillis() - entry.getValue().joinTime;

                                if(entry.getValue().voiceStatus == 3){
                                    //邀请中的成员要是有效期更短
                                    if (diff > 0 && diff / 1000 >= 20 && !myUserId.equals(entry.getValue().userId)) {
                                        // Removing through the iterator avoids a
                                        // ConcurrentModificationException while the map is being
                                        // walked.
                                        iter.remove();
                                    }
                                }else {
                                    if (diff > 0 && diff / 1000 > 5 && !myUserId.equals(entry.getValue().userId)) {
                                        iter.remove();
                                    }
                                }
                            }
                        }
                        // The grid is refreshed on every host tick, even when nothing was removed.
                        voice_group.setParticipants(participants, uidInt);
                    }
                }
            });
        }
    };
    /**
     * Like stateTimer, its thread starts when the activity is constructed; onDestroy cancels it.
     */
    Timer clockTimer = new Timer();
    /**
     * Once a second, on the UI thread, it broadcasts the current elapsed time to the floating
     * window when MeettingState.floating is set, and then increments elapsedSeconds. The value is
     * read before the increment, so the first tick after a reset sends 00:00.
     */
    TimerTask clockTask = new TimerTask() {
        @Override
        public void run() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The counter only advances while inMeeting is true. Time spent before the
                    // flag is set or after it is cleared is not counted.
                    if (MeettingState.inMeeting) {
                        if (MeettingState.floating) {
                            //更新通话时间到悬浮窗
                            String duration = formatDuration(elapsedSeconds * 1000);
                            // The receiver of "Refresh_Floating" gets the formatted text in the
                            // "time" extra.
                            Intent intent = new Intent("Refresh_Floating");
                            intent.putExtra("time", duration);
                            sendBroadcast(intent);
                        }

                        elapsedSeconds++;
                    }
                }
            });
        }
    };
    TimerTask noAnswerTask = new TimerTask() {
        @Override
        public void run() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The channel is left only when inMeeting is already false. The toast is
                    // shown either way.
                    if (!MeettingState.inMeeting) {
                        if (rtcEngine != null) {
                            rtcEngine.leaveChannel();
                        }
                    }
                    ToastUtil.showToast(MeettingVoiceActivity.this, "无人应答");
                }
            });
        }
    };

    /**
     * Called once the core is available. It joins the group chat for targetUserId so room messages
     * can arrive, passing along the Friend's timeSend. No join is made when there is no Friend
     * row; readIntentExtras creates the row when it is missing.
     */
    @Override
    public void onCoreReady() {
        super.onCoreReady();
        // Falls back to the intent's room JID if targetUserId has not been set yet.
        if (TextUtils.isEmpty(targetUserId)) {
            if (getIntent() != null)
                targetUserId = getIntent().getStringExtra("userId");
        }
        Friend friend = FriendDao.getInstance().getFriend(coreManager.getSelf().getUserId(), targetUserId);
        if (friend != null) {
            coreManager.joinMucChat(targetUserId, friend.getTimeSend());
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Pairs with the float button, which unregisters from MeetingEventBus before moving the
        // task to the back; coming back to the screen registers again here. onDestroy unregisters
        // for good.
        MeetingEventBus.getInstance().register(this);
    }

    @Override
    public void onResume() {
        // Reopens the host dialogs that opening the add-member or manage screen had closed off.
        resumed = true;
        super.onResume();
    }

    @Override
    public void onMessageUpdated(int messageState, String msgId) {
        if (TextUtils.isEmpty(msgId)) {
            return;
        }
    }

    /**
     * Returning true marks a message as handled here. Group messages with a type from 942 through
     * 1002 inclusive are claimed; any other message is claimed only when it comes from
     * targetUserId, compared case-insensitively. Example: a group message of type 952 returns true
     * at once, while type 940 falls through to the sender check.
     */
    @Override
    public boolean onMessageReceived(String fromUserId, ChatMessage message, boolean isGroupMsg) {
        if (isGroupMsg) {
            int type = message.getType();
            if (type != 952 && type != 1002) {
                switch (type) {
                    default:
                        break;
                }
            }
            // 会议相关的消息类型
            if (type >= 942 && type <= 1002) {
                return true;
            }
        }
        if (targetUserId.compareToIgnoreCase(fromUserId) == 0) {
            FriendDao.getInstance().getFriend(coreManager.getSelf().getUserId(), targetUserId);
            return true;
        }
        return false;
    }

    /**
     * Agora delivers these callbacks on the SDK's own thread. Each override therefore posts its
     * work to the UI thread before it touches participants or views, and most of them return early
     * once the activity is finishing.
     */
    private final IRtcEngineEventHandler rtcHandler = new IRtcEngineEventHandler() {
        @Override
        public void onAudioVolumeIndication(final AudioVolumeInfo[] speakers, int totalVolume) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(isFinishing())
                        return;

                    //重置成员说话状态
                    Iterator<Map.Entry<Integer, Participant>> iter = participants.entrySet().iterator();
                    while (iter.hasNext()) {
                        Map.Entry<Integer, Participant> entry = iter.next();
                        entry.getValue().speaking = false;
                    }

                    // Tiles are taken from the grid's own items, so this reset covers what is on
                    // screen, not what is in the map.
                    for (int j = 0; j < voice_group.getItemCount(); j++) {
                        if (voice_group.getItem(j).voiceStatus == 1) {
                            // A null holder, for a position with no bound view, is skipped.
                            VoiceItemHolder holder = GridVoiceViewContainer.getHolder(voice_group, j);
                            if (holder != null) {
                                holder.muteIcon.setVisibility(View.VISIBLE);
                                holder.speakingIcon.setVisibility(View.GONE);
                                ((AnimationDrawable)holder.speakingIcon.getBackground()).stop();
                            }
                        }

                    }

                    // The host row goes back to its static mic icon on every report; the animation
                    // restarts below only if a report qualifies.
                    zcr_mic.setVisibility(View.VISIBLE);
                    zcr_audio.setVisibility(View.GONE);
                    ((AnimationDrawable)zcr_audio.getBackground()).stop();

                    // One entry per reported user. The code treats uid 0 as the local user and
                    // matches it against the current user's id instead of a numeric uid.
                    for (int i = 0; i < speakers.length; i++) {
                        boolean itselfCall = false;
                        if (speakers[i].uid == 0) {
                            itselfCall = true;
                        }
                        Iterator<Map.Entry<Integer, Participant>> iter2 = participants.entrySet().iterator();
                        while (iter2.hasNext()) {
                            Map.Entry<Integer, Participant> entry2 = iter2.next();

                            // Entries not in the meeting, or marked muted, get no speaking display
                            // whatever volume is reported. The continue also skips the host-row
                            // check at the end of this loop body.
                            if (entry2.getValue().voiceStatus != 1
                                    || entry2.getValue().muteState == 1) {
                                //只能处于待通话状态的用户才能有正确的通话音量
                                continue;
                            }

                            // Integer.valueOf yields an Integer that is unboxed for ==, so this
                            // compares numbers rather than object identity; it throws if the
                            // stored userId is not numeric.
                            if (Integer.valueOf(entry2.getValue().userId) == speakers[i].uid
                                    || (itselfCall && entry2.getValue().userId.equals(coreManager.getSelf().getUserId()))) {

                                // Only volumes above 5 count as speaking, and loudness picks the
                                // animation. Example: volume 80 uses the first animation, 150 the
                                // second, and 5 shows nothing.
                                if(speakers[i].volume > 5){
                                    //音量大于指定值才处于说话状态
                                    entry2.getValue().speaking = true;

                                    // Linear search of the grid items for this user's tile. index
                                    // stays -1 when the user has no tile, and then nothing is
                                    // drawn.
                                    int index = -1;
                                    for (int j = 0; j < voice_group.getItemCount(); j++) {

                                        if (voice_group.getItem(j).uid == Integer.valueOf(entry2.getValue().userId)) {
                                            index = j;
                                            break;
                                        }
                                    }

                                    if (index >= 0) {
                                        VoiceItemHolder holder = GridVoiceViewContainer.getHolder(voice_group, index);
                                        if (holder != null) {
                                            holder.muteIcon.setVisibility(View.GONE);
                                            holder.speakingIcon.setVisibility(View.VISIBLE);
                                            if (speakers[i].volume <= 100) {
                                                holder.speakingIcon.setBackgroundResource(R.drawable.cf_zhuchiren_other_anmi);
                                            } else if (speakers[i].volume > 100) {
                                                holder.speakingIcon.setBackgroundResource(R.drawable.cf_zhuchiren_other_anmi2);
                                            }

                                            ((AnimationDrawable) holder.speakingIcon.getBackground()).start();
                                        }
                                    }
                                }
                            }

                            // This check sits inside the per-entry loop, so it runs once for every
                            // entry that passed the filter above, not only for the host's entry.
                            // When no entry passes, the host row stays idle for this report.
                            if(hostUserId.equals(String.valueOf(speakers[i].uid)) ||
                                    ((itselfCall && hostUserId.equals(coreManager.getSelf().getUserId())))){
                                if(speakers[i].volume > 5) {
                                    zcr_mic.setVisibility(View.GONE);
                                    zcr_audio.setVisibility(View.VISIBLE);
                                    if (speakers[i].volume <= 100) {
                                        zcr_audio.setBackgroundResource(R.drawable.cf_zhuchiren_anmi);
                                    } else if (speakers[i].volume > 100) {
                                        zcr_audio.setBackgroundResource(R.drawable.cf_zhuchiren_anmi2);
                                    }
                                    ((AnimationDrawable) zcr_audio.getBackground()).start();
                                }
                            }

                        }
                    }
                }
            });
        }

        @Override
        public void onUserJoined(final int uid, int elapsed) {
            super.onUserJoined(uid, elapsed);

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(isFinishing())
                        return;

                    String userNickName = "";
                    int voiceStatus = 3;
                    int muteState = 0;
                    boolean isOK = false;
                    Iterator<Map.Entry<Integer, Participant>> iter1 = participants.entrySet().iterator();
                    while (iter1.hasNext()) {
                        Map.Entry<Integer, Participant> entry1 = iter1.next();
                        if (entry1.getValue().userId.equals(String.valueOf(uid))) {
                            userNickName = entry1.getValue().nickName;
                            muteState = entry1.getValue().muteState;
                            isOK = true;
                            voiceStatus = entry1.getValue().voiceStatus;
                            break;
                        }
                    }
                    if (!isOK) {
                        return;
                    }

                    if (voiceStatus == 5 || voiceStatus == 6) {
                        //被移除的成员或者是异常成员不予处理
                        voice_group.setParticipants(participants, uidInt);
                    } else{
                        // The stored joinTime is carried over so the host's pruning clock is not
                        // restarted. A fresh timestamp is used only when no entry sits under this
                        // key.
                        if (participants.containsKey(uid)) {
                            long joinTime = participants.get(uid).joinTime;

                            participants.put(uid, new Participant(String.valueOf(uid),
                                    muteState,
                                    voiceStatus,
                                    false,
                                    userNickName,
                                    joinTime));
                        } else {
                            participants.put(uid, new Participant(String.valueOf(uid),
                                    muteState,
                                    voiceStatus,
                                    false,
                                    userNickName,
                                    System.currentTimeMillis()));
                        }

                        voice_group.setParticipants(participants, uidInt);
                    }
                }
            });
        }

        @Override
        public void onUserOffline(final int uid, int elapsed) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(isFinishing())
                        return;

                    String userNickName = "";
                    int voiceStatus = 3;
                    int muteState = 0;
                    boolean isOK = false;
                    Iterator<Map.Entry<Integer, Participant>> iter1 = participants.entrySet().iterator();
                    while (iter1.hasNext()) {
                        Map.Entry<Integer, Participant> entry1 = iter1.next();
                        if (entry1.getValue().userId.equals(String.valueOf(uid))) {
                            userNickName = entry1.getValue().nickName;
                            muteState = entry1.getValue().muteState;
                            isOK = true;
                            voiceStatus = entry1.getValue().voiceStatus;
                            break;
                        }
                    }

                    // The numeric self id is unboxed and compared with the RTC uid.
                    if(Integer.valueOf(coreManager.getSelf().getUserId()) == uid){
                        showToast("网络断开，请重新加入会议");

                        noAnswerTask.cancel();
                        if (rtcEngine != null) {
                            rtcEngine.leaveChannel();
                        }
                        // finish only schedules the activity's end, so the code below still runs
                        // for this uid if it is in participants.
                        finishMeeting();
                    }else if(isOK == true){
                        if(isHost)
                            return;
                    }

                    if (!isOK) {
                        return;
                    }

                    if (voiceStatus == 5 || voiceStatus == 6) {
                        //被移除的成员或者是异常成员不予处理
                        voice_group.setParticipants(participants, uidInt);
                    } else {
                        if (participants.containsKey(uid)) {
                            long joinTime = participants.get(uid).joinTime;

                            participants.put(uid, new Participant(String.valueOf(uid),
                                    muteState,
                                    voiceStatus,
                                    false,
                                    userNickName,
                                    joinTime));
                        } else {
                            participants.put(uid, new Participant(String.valueOf(uid),
                                    muteState,
                                    voiceStatus,
                                    false,
                                    userNickName,
                                    System.currentTimeMillis()));
                        }
                        voice_group.setParticipants(participants, uidInt);
                    }

                }
            });
        }

        @Override
        public void onUserMuteAudio(final int uid, final boolean muted) {
        }

        @Override
        public void onUserMuteVideo(final int uid, final boolean muted) {
        }

        @Override
        public void onJoinChannelSuccess(final String channel, final int uid, int elapsed) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    String userNickName = "";
                    int voiceStatus = 3;
                    int muteState = 0;
                    boolean isOK = false;
                    Iterator<Map.Entry<Integer, Participant>> iter1 = participants.entrySet().iterator();
                    while (iter1.hasNext()) {
                        Map.Entry<Integer, Participant> entry1 = iter1.next();
                        if(entry1.getValue().userId.equals(String.valueOf(uid))){
                            userNickName = entry1.getValue().nickName;
                            muteState = entry1.getValue().muteState;
                            isOK = true;
                            voiceStatus = entry1.getValue().voiceStatus;
                            break;
                        }
                    }
                    if(isOK == false){
                        return;
                    }

                    if(voiceStatus == 5 || voiceStatus == 6){
                        //被移除的成员或者是异常成员不予处理
                        voice_group.setParticipants(participants, uidInt);
                    }else{
                        if (participants.containsKey(uid)) {
                            long joinTime = participants.get(uid).joinTime;
                            participants.put(uid, new Participant(String.valueOf(uid),
                                    muteState,
                                    voiceStatus,
                                    false,
                                    userNickName,
                                    joinTime));
                        } else {
                            participants.put(uid, new Participant(String.valueOf(uid),
                                    muteState,
                                    voiceStatus,
                                    false,
                                    userNickName,
                                    System.currentTimeMillis()));
                        }

                        voice_group.setParticipants(participants, uidInt);
                    }


                    // Both call modes reset the elapsed counter and start time once the local join
                    // succeeds. Only the callee also sets inMeeting.
                    if (callMode == 1) {
                        MeettingState.inMeeting = true;
                        elapsedSeconds = 0;
                        startTime = System.currentTimeMillis();
                        //开始计时
                        noAnswerTask.cancel();
                    }else {
                        elapsedSeconds = 0;
                        startTime = System.currentTimeMillis();
                        //开始计时
                        noAnswerTask.cancel();
                    }
                }
            });
        }

        @Override
        public void onConnectionLost() {
            super.onConnectionLost();
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    if(isFinishing())
                        return;

                    if (rtcEngine != null) {
                        rtcEngine.leaveChannel();
                    }
                }
            });
        }

        @Override
        public void onLeaveChannel(RtcStats stats) {
            super.onLeaveChannel(stats);
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    if(isFinishing())
                        return;

                }
            });
        }
    };

    /**
     * Handles the local broadcasts registered in onCreate. Only disable_group_by_service does
     * anything: it reloads the Friend row and, when its group status is 3, shows a tip whose
     * confirmation finishes the activity. The other matched actions have empty bodies.
     */
    BroadcastReceiver actionReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("com.solratra.weichat.action.CHANGE_MESSAGE_STATE")
                    || action.equals("com.solratra.weichatMSG_BACK")
                    || action.equals("com.solratra.weichatchat_message_delete")
                    || action.equals("com.solratra.weichatshow_more_select_menu")
                    || action.equals("com.solratra.weichatchat_time_out_action")
                    || action.equals("com.solratra.weichatchat_history_empty")) {
            } else if (action.equals("com.solratra.weichat.action.disable_group_by_service")) {//废弃群 （置灰）
                // Reloading replaces the field, so later code that reads friend sees the stored
                // status.
                friend = FriendDao.getInstance().getFriend(myUserId, friend.getUserId());
                if (friend.getGroupStatus() == 3) {
                    showTip(getString(R.string.tip_group_disable_by_service));
                }
            } else if (action.equals("com.solratra.weichat.action.msg_room_update")
                    || action.equals("com.solratra.weichatREFRESH_MANAGER")
                    || action.equals("com.solratra.weichat.action.ROLE_CHANGED")) {
            }else if(action.equals("com.solratra.weichat.action.msg_room_update_get_room_status")){
            }
        }
    };

    /**
     * Returns true when the permission is already granted. Otherwise it starts the system prompt
     * and returns false, and the answer arrives later in onRequestPermissionsResult under
     * requestCode.
     */
    private final boolean requestPermission(String permission, int requestCode) {
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
            return false;
        }

        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case audioPermissionCode: {
                // 只申请了录音权限
                if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    // Permission request was denied.
                    finishMeeting();

                    return;
                }

                // On a grant, the flow continues exactly as requestAudioAndStartCall would have.
                startVoiceCall();

                break;
            }
        }
    }

    /**
     * Clears the shared in-meeting flag before finishing, so clockTask stops counting at once
     * instead of waiting for onDestroy.
     */
    private final void finishMeeting() {
        MeettingState.inMeeting = false;
        finish();
    }
    /**
     * Brings another task of this app to the foreground. getRunningTasks(30) lists up to 30 tasks,
     * most recent first. The first entry is dropped, and the first remaining task whose top
     * activity belongs to this package is moved to front. Nothing happens when none matches.
     */
    private void bringAppToFront() {
        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> runningTaskInfos = am.getRunningTasks(30);
        runningTaskInfos.remove(0);

        for (ActivityManager.RunningTaskInfo appTask : runningTaskInfos) {
            if (appTask.topActivity.getPackageName().equals(getPackageName())) {
                am.moveTaskToFront(appTask.id, 0);
                return;
            }
        }
    }

    /**
     * Creates the engine with rtcHandler as its callback sink, and prepares the grid with the
     * local uid and the shared map. Any exception is logged and rethrown as a RuntimeException, so
     * a failed engine setup crashes the activity instead of leaving a half-started call.
     */
    private final void initRtcEngine() {
        try {
            rtcEngine = RtcEngine.create(this, appId, rtcHandler);

            // The grid receives the same map instance that the callbacks later change; each of
            // those changes is followed by setParticipants to redraw.
            voice_group.init(this, uidInt, participants);

            if(rtcEngine != null) {
                //开启扬声器模式
                rtcEngine.setChannelProfile(0);
                // The default route is not the speakerphone, but the next call turns the
                // speakerphone on, so the call starts on the speaker and the speaker button is
                // then marked selected to match.
                rtcEngine.setDefaultAudioRoutetoSpeakerphone(false);
                rtcEngine.setEnableSpeakerphone(true);

                // 设置说话者音量提示
                rtcEngine.enableAudioVolumeIndication(1000, 3, false);

                ((ImageView) findViewCached(R.id.img_tt)).setSelected(true);
                ((ImageView) findViewCached(R.id.img_tt)).setImageResource(R.drawable.cf_open_sy);
            }
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));

            throw new RuntimeException("NEED TO check rtc sdk init fatal error\n" + Log.getStackTraceString(e));
        }
    }

    /**
     * Joins channelName with the token and uidInt; the string is the optional info passed to the
     * SDK. Success comes back in onJoinChannelSuccess, and a null engine means nothing happens.
     */
    private final void joinChannel() {
        if(rtcEngine != null)
            rtcEngine.joinChannel(channelToken, channelName, "Extra Optional Data", uidInt);
    }

    /**
     * Reached once the microphone permission is held. An empty appId ends the meeting; otherwise
     * the engine is created and the channel joined, the same way for both call modes.
     */
    private final void startVoiceCall() {
        if(TextUtils.isEmpty(appId)){
            finishMeeting();
        }else {
            initRtcEngine();

            if(callMode == 0) {
                joinChannel();
            }else if(callMode == 1){
                joinChannel();

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        noAnswerTask.cancel();
                    }
                });
            }
        }
    }

    @Override
    public void onBackPressed(){
        ToastUtil.showToast(this, "正在通话中，请先停止通话");
    }

    /**
     * Fetches the room with up to MUC_MEMBER_PAGE_SIZE members from ROOM_GET. On success it stores
     * the room fields, sets isHost and the host highlight, starts the microphone check and call,
     * fills participants and redraws the header. A dismissed room finishes the meeting before
     * anything else is set. A network error only shows a toast.
     */
    private void loadRoomForJoin(final String roomId, final boolean exist) {
        //去网络查找群
        Map<String, String> loginParams = new HashMap<>();

        loginParams.put("access_token", coreManager.getSelfStatus().accessToken);
        loginParams.put("roomId", roomId);
        loginParams.put("pageSize", Constants.MUC_MEMBER_PAGE_SIZE);
        com.xuan.xuanhttplibrary.okhttp.HttpUtils.get().url(coreManager.getConfig().ROOM_GET).params(loginParams).build().execute(
                new com.xuan.xuanhttplibrary.okhttp.callback.BaseCallback<MucRoom>(MucRoom.class) {
                    @Override
                    public void onResponse(ObjectResult<MucRoom> objectResult) {
                        if (objectResult.getResultCode() == 1 && objectResult.getData() != null) {
                            MucRoom mucRoom = objectResult.getData();
                            // Checked first, so a dismissed room never starts the call or fills
                            // the member list.
                            dismissState = mucRoom.getDismiss();
                            if(dismissState == 1){
                                finishMeeting();
                                return;
                            }
                            silenceState = mucRoom.getSilence();
                            creatorId = mucRoom.getUserId();
                            roomName = mucRoom.getCfName();
                            roomTopic= mucRoom.getTopic();
                            organizerName = mucRoom.getTxtOrganizer();
                            hostUserId = mucRoom.getTxtHost();
                            chroniclerName = mucRoom.getTxtChronicler();
                            // The server time is in seconds; multiplying by 1000L turns it into
                            // milliseconds in long arithmetic, which formatDateTime expects.
                            createTimeText = formatDateTime(mucRoom.getCreateTime() * 1000L);
                            // The current user is host exactly when the host id equals the own
                            // user id; the highlight on back_host follows the same test.
                            if(hostUserId.equals(coreManager.getSelf().getUserId())){
                                isHost = true;
                                back_host.setBackgroundResource(R.drawable.zf_text_yuanjiao_click);
                            }else{
                                isHost = false;
                                back_host.setBackground(null);
                            }
                            hostId = hostUserId;
                            callNumber = mucRoom.getCall();
                            roomDesc = mucRoom.getDesc();
                            roomTitle = mucRoom.getName();

                            // The call starts before syncRoomMembers fills the map. The join
                            // result comes back later through onJoinChannelSuccess, which needs
                            // the local user's entry in participants.
                            requestAudioAndStartCall();

                            syncRoomMembers(mucRoom, exist);
                            // refreshUi runs last, so the header, host row and mute button see
                            // both the new room fields and the merged members.
                            refreshUi();
                        }
                    }

                    @Override
                    public void onError(Call call, Exception e) {
                        ToastUtil.showNetError(MeettingVoiceActivity.this);
                    }
                });
    }

    /**
     * Saves per-room settings and the chat record timeout, then merges the server member list into
     * participants. Members with status 1 are always added. Others are added only while fresh:
     * status 3 for under 20 s since the invite time, other statuses for at most 5 s, counted in
     * milliseconds against the current time. Existing entries are overwritten but never removed
     * here.
     */
    private List<RoomMember> syncRoomMembers(MucRoom room, boolean isNewRoom) {
        MyApplication.getInstance().saveRoomSettings(room.getJid(),
                room.getShowRead(),
                room.getAllowSendCard(),
                room.getAllowConference(),
                room.getAllowSpeakCourse(),
                room.getTalkTime());

        // Both flags are stored per room by appending the room JID to the preference key.
        PreferenceUtil.putBoolean(MyApplication.getContext(), "is_need_owner_allow_normal_invite_friend" + room.getJid(),
                room.getIsNeedVerify() == 1);

        PreferenceUtil.putBoolean(MyApplication.getContext(), "is_allow_normal_send_upload" + room.getJid(),
                room.getAllowUploadFile() == 1);

        //更新群的聊天记录时间
        friend.setChatRecordTimeOut(room.getChatRecordTimeOut());
        // The timeout is written to the in-memory Friend and to the DAO, so both agree.
        FriendDao.getInstance().updateChatRecordTimeOut(friend.getUserId(), room.getChatRecordTimeOut());

        RoomMember member;
        // Each RoomMember here only carries fields from the server record into the Participant
        // built below.
        for (int i = 0; i < room.getMembers().size(); i++) {
            member = new RoomMember();
            member.setRoomId(room.getId());
            member.setUserId(room.getMembers().get(i).getUserId());
            member.setUserName(room.getMembers().get(i).getNickName());
            if(TextUtils.isEmpty(room.getMembers().get(i).getRemarkName()))
                member.setCardName(room.getMembers().get(i).getNickName());
            else
                member.setCardName(room.getMembers().get(i).getRemarkName());
            member.setRole(room.getMembers().get(i).getRole());
            member.setCreateTime(room.getMembers().get(i).getCreateTime());
            member.setVolume(room.getMembers().get(i).getVolume());
            member.setVoiceStatus(room.getMembers().get(i).getVoiceStatus());

            //更新参与者成员列表
            if(member.getVoiceStatus() == 1){
                // The member's volume value is what is stored as the Participant's muteState,
                // which refreshUi and the mic icons read as muted when it is 1.
                participants.put(Integer.valueOf(member.getUserId()),
                        new Participant(member.getUserId(),
                                member.getVolume(),
                                member.getVoiceStatus(),
                                false,
                                member.getUserName(),
                                room.getMembers().get(i).getInventTime()));
            }else {
                //过期会议成员也要过滤掉
                long diff = System.currentTimeMillis() - room.getMembers().get(i).getInventTime();
                // A zero or negative diff, such as an invite time ahead of this device's clock,
                // keeps the entry. Example: status 3 invited 12 000 ms ago gives 12 < 20 and is
                // kept; status 2 stamped 7 000 ms ago gives 7 > 5 and is skipped.
                if (member.getVoiceStatus() == 3) {
                    //邀请中的成员要是有效期更短
                    if (diff > 0 && diff / 1000 >= 20) {
                        continue;
                    } else {
                        participants.put(Integer.valueOf(member.getUserId()),
                                new Participant(member.getUserId(),
                                        member.getVolume(),
                                        member.getVoiceStatus(),
                                        false,
                                        member.getUserName(),
                                        room.getMembers().get(i).getInventTime()));
                    }
                } else {
                    if (diff > 0 && diff / 1000 > 5) {
                        continue;
                    } else {
                        participants.put(Integer.valueOf(member.getUserId()),
                                new Participant(member.getUserId(),
                                        member.getVolume(),
                                        member.getVoiceStatus(),
                                        false,
                                        member.getUserName(),
                                        room.getMembers().get(i).getInventTime()));
                    }
                }
            }
        }

        return null;
    }

    private void loadRoomDetails(){
        // exist is false here; syncRoomMembers receives it as isNewRoom.
        loadRoomForJoin(roomId, false);
    }

    /**
     * Every tip shown through here finishes the activity when its result listener fires.
     */
    private void showTip(String msg) {
        showDialog(msg, true);
    }

    private TipDialog tipDialog;
    /**
     * Reuses one TipDialog and dismisses any visible message before showing the new one; it does
     * nothing once the activity is finishing. The finish path calls finish directly, so
     * MeettingState.inMeeting stays set until onDestroy clears it.
     */
    private void showDialog(String msg, boolean finish) {
        if (isFinishing()) {
            return;
        }
        if (tipDialog == null) {
            tipDialog = new TipDialog(this);
        }
        if (tipDialog.isShowing()) {
            tipDialog.dismiss();
        }
        if (finish) {
            tipDialog.showMessage(msg, new TipDialog.ResultDialogListener() {

                @Override
                public void onResult() {
                    finish();
                }
            });
        } else {
            tipDialog.showMessage(msg);
        }
        tipDialog.show();
    }

    /**
     * Fetches room details from roomDetailUrl and keeps the local Friend and membership data in
     * line with the server. It repeats the field updates of loadRoomForJoin but never starts the
     * call. A locked room (s == -1) or a missing own-member record shows a tip that finishes the
     * screen; otherwise members are merged and the group status, talk time and role are stored. A
     * failed result stores group status 2, and a network error is ignored.
     */
    private void loadRoomFromServer() {
        //去网络查找群
        Map<String, String> loginParams = new HashMap<>();

        loginParams.put("access_token", coreManager.getSelfStatus().accessToken);
        loginParams.put("roomId", roomId);
        com.xuan.xuanhttplibrary.okhttp.HttpUtils.get().url(coreManager.getConfig().roomDetailUrl).params(loginParams).build().execute(
                new com.xuan.xuanhttplibrary.okhttp.callback.BaseCallback<MucRoom>(MucRoom.class) {
                    @Override
                    public void onResponse(ObjectResult<MucRoom> objectResult) {
                        if (objectResult.getResultCode() == 1 && objectResult.getData() != null) {
                            MucRoom mucRoom = objectResult.getData();
                            dismissState = mucRoom.getDismiss();
                            silenceState = mucRoom.getSilence();
                            creatorId = mucRoom.getUserId();
                            roomName = mucRoom.getCfName();
                            roomTopic= mucRoom.getTopic();
                            organizerName = mucRoom.getTxtOrganizer();
                            hostUserId = mucRoom.getTxtHost();
                            chroniclerName = mucRoom.getTxtChronicler();
                            createTimeText = formatDateTime(mucRoom.getCreateTime() * 1000L);
                            if(hostUserId.equals(coreManager.getSelf().getUserId())){
                                isHost = true;
                                back_host.setBackgroundResource(R.drawable.zf_text_yuanjiao_click);
                            }else{
                                isHost = false;
                                back_host.setBackground(null);
                            }
                            hostId = hostUserId;
                            callNumber = mucRoom.getCall();
                            roomDesc = mucRoom.getDesc();
                            roomTitle = mucRoom.getName();

                            if(mucRoom.getS() == -1) {
                                //这个群被后台锁定了，直接退出
                                showTip("该音频会议已被后台锁定");
                            }else {
                                // No member record for the current user means it is no longer in
                                // the room. The room is dropped from the core manager and the
                                // Friend row is marked 1 before the tip appears.
                                if (mucRoom.getMember() == null) {
                                    coreManager.removeRoom(mucRoom.getJid());
                                    FriendDao.getInstance().updateGroupStatus(
                                            myUserId, mucRoom.getJid(), 1);

                                    showTip("我已被踢出音频会议");
                                } else {
                                    syncRoomMembers(mucRoom, false);
                                    // The stored group status follows the dismiss flag: 1 when
                                    // dismissed, 0 otherwise. The in-memory Friend is updated
                                    // alongside the DAO.
                                    if (dismissState == 1) {
                                        friend.setGroupStatus(1);
                                        FriendDao.getInstance().updateGroupStatus(
                                                myUserId,
                                                mucRoom.getJid(),
                                                1);
                                    } else {
                                        friend.setGroupStatus(0);
                                        FriendDao.getInstance().updateGroupStatus(
                                                myUserId,
                                                mucRoom.getJid(),
                                                0);
                                    }
                                    // Talk time and role come from the current user's member
                                    // record, which is non-null on this branch.
                                    FriendDao.getInstance().updateTalkTime(myUserId, mucRoom.getJid(),
                                            mucRoom.getMember().getTalkTime());

                                    RoomMemberDao.getInstance().updateRole(mucRoom.getId(), myUserId,
                                            mucRoom.getMember().getRole());
                                }
                            }
                        } else {
                            FriendDao.getInstance().updateGroupStatus(
                                    myUserId,
                                    friend.getUserId(),
                                    2);

                            // Uses the server's message when there is one, and the default
                            // dissolved-meeting text otherwise.
                            showTip(TextUtils.isEmpty(objectResult.getResultMsg())? "音频会议已被解散": objectResult.getResultMsg());
                        }
                    }

                    @Override
                    public void onError(Call call, Exception e) {

                    }
                });
    }

    /**
     * Starts the call at once if the microphone permission is already held. Otherwise the call
     * starts from onRequestPermissionsResult, or the meeting ends if the user denies it.
     */
    public final void requestAudioAndStartCall() {
        if (!requestPermission(Manifest.permission.RECORD_AUDIO, audioPermissionCode)) {
            return;
        } else {
            startVoiceCall();
        }
    }

    /**
     * Host-side handling of a RoomMembersEvent. It fetches the room again and adds each id from
     * the event that appears in the member list as a new entry: status 3, unmuted, stamped now.
     * stateTask prunes those entries after 20 s unless a later status event replaces them. Ids not
     * in the room are skipped, and a failed request changes nothing.
     */
    private void refreshMembers(final RoomMembersEvent event){
        //去网络查找群
        Map<String, String> loginParams = new HashMap<>();

        loginParams.put("access_token", coreManager.getSelfStatus().accessToken);
        loginParams.put("roomId", roomId);
        loginParams.put("pageSize", Constants.MUC_MEMBER_PAGE_SIZE);

        com.xuan.xuanhttplibrary.okhttp.HttpUtils.get().url(coreManager.getConfig().ROOM_GET).params(loginParams).build().execute(
                new com.xuan.xuanhttplibrary.okhttp.callback.BaseCallback<MucRoom>(MucRoom.class) {
                    @Override
                    public void onResponse(ObjectResult<MucRoom> objectResult) {
                        if (objectResult.getResultCode() == 1 && objectResult.getData() != null) {
                            MucRoom mucRoom = objectResult.getData();

                            for(int i = 0; i < event.userIds.size(); i++) {
                                String userNickName = "";
                                boolean isOK = false;
                                for (int j = 0; j< mucRoom.getMembers().size(); j++) {
                                    if (event.userIds.get(i).equals(mucRoom.getMembers().get(j).getUserId())) {
                                        userNickName = mucRoom.getMembers().get(j).getNickName();
                                        isOK = true;
                                        break;
                                    }
                                }

                                if(isOK == true) {
                                    // put replaces any existing entry for the id, even one already
                                    // in the meeting, with a status 3 entry.
                                    participants.put(Integer.valueOf(event.userIds.get(i)),
                                            new Participant(event.userIds.get(i), 0,
                                                    3,
                                                    false,
                                                    userNickName,
                                                    System.currentTimeMillis()));
                                }
                                // The grid is refreshed once per id inside the loop, including ids
                                // that were skipped.
                                voice_group.setParticipants(participants, uidInt);
                            }
                        }
                    }

                    @Override
                    public void onError(Call call, Exception e) {

                    }
                });
    }


    @Subscribe(threadMode = ThreadMode.MainThread)
    public void onCallConnected(CallConnectedEvent event) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Restarts the elapsed counter when the call connects; clockTask counts on from 0.
                elapsedSeconds = 0;
                startTime = System.currentTimeMillis();
                //开始计时
                noAnswerTask.cancel();
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MainThread)
    public void onCallAnswered(CallAnsweredEvent event) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Same counter restart as onCallConnected, here for an answered call.
                elapsedSeconds = 0;
                startTime = System.currentTimeMillis();
                //开始计时
                noAnswerTask.cancel();
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MainThread)
    public void onCallDeclined(CallCancelEvent event) {
        //结束通话
        if (event.message.getFromUserId().equals(myUid)
                || event.message.getFromUserId().equals(friendUid)) {

            finishMeeting();
        }
    }

    /**
     * 成员加入或者被邀请时，通知主持人刷新列表
     */
    @Subscribe(threadMode = ThreadMode.MainThread)
    public void onMembersChanged(RoomMembersEvent event) {
        //需要手动同步群成员
        if(isHost && event.roomId.equals(roomId)) {
            // Only the host syncs, and only for this room; the fetch result is applied later in
            // refreshMembers' callback.
            refreshMembers(event);
        }
    }

    /**
     * 成员邀请后加入了，有人主动离开了，或者被踢下线了，执行这里的处理逻辑
     */
    @Subscribe(threadMode = ThreadMode.MainThread)
    public void onMemberStatusChanged(MessageItem event) {
        // Handles type 952 member status messages, the same type sendUserStateMessage sends.
        // States 5 and 6 remove a member; when that member is the current user, a toast appears
        // and 3 s later the channel is left and the meeting finished. Any other state stores or
        // replaces the entry, unmuted and stamped now, and states 2, 4 and 7 are removed again
        // after 3 s. The in-meeting count is recomputed at the end, except on the self-exit path,
        // which returns early.
        if(event.message.getType() == 952){
            //会议室成员状态改变  0:邀请 1:正在会议 2:拒绝 3:等待 4:取消  5:退出会议  6:踢出出会议  7:无响应
            String userId = event.userId;
            if(event.state == 5 || event.state == 6){
                //同步本地会议室成员列表
                if(coreManager.getSelf().getUserId().equals(userId)){
                    //被踢或者退出会议的是自己

                    //退出会议
                    if(event.state == 6){
                        showToast("您已被主持人从会议室删除");
                    }else {
                        showToast("退出会议");
                    }

                    // A daemon timer, so it does not keep the process alive. Its task cancels the
                    // timer on the first run, so the 3000 ms period never repeats.
                    Timer timer = new Timer(true);

                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    timer.cancel();

                                    if (rtcEngine != null) {
                                        rtcEngine.leaveChannel();
                                    }
                                    finishMeeting();
                                }
                            });
                        }
                    }, 3000, 3000);
                    return;
                }else{
                    // Integer.valueOf turns the id into the map key; removing a key that is absent
                    // does nothing.
                    participants.remove(Integer.valueOf(userId));
                }

                voice_group.setParticipants(participants, uidInt);
            }else{
                // The new entry always has muteState 0, which replaces any earlier mute state for
                // this user.
                participants.put(Integer.valueOf(userId),
                        new Participant(userId,
                                0,
                                event.state, false, event.userName, System.currentTimeMillis()));
                voice_group.setParticipants(participants, uidInt);

                if (event.state == 2
                     || event.state == 4
                     || event.state == 7){
                    // Created on the main thread, so the delayed removal runs there too. After 3 s
                    // it removes whatever entry holds this key, even if a newer state arrived in
                    // the meantime.
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            participants.remove(Integer.valueOf(userId));
                            voice_group.setParticipants(participants, uidInt);
                        }
                    }, 3000);
                }
            }

            // Counts members with status 1 for the header, by the same rule refreshUi uses.
            int nums = 0;
            for (Map.Entry<Integer, Participant> entry : participants.entrySet()) {
                if (entry.getValue().voiceStatus == 1) {
                    nums++;
                }
            }
            counts_txt.setText("参会人数：" + String.valueOf(nums));
        }
    }

    /**
     * 主持人静音成员或者成员静音自己，执行这里的处理逻辑
     */
    @Subscribe(threadMode = ThreadMode.MainThread)
    public void onMicStatusChanged(MicStatusEvent event) {
        // Applies a mute change for one member of this room. The entry is re-created with the new
        // muteState, keeping status, name and joinTime; an unknown user gets status 3 and an empty
        // name. A change by the host updates the host row icon and anyone else's updates the grid
        // tile. When the member is the current user, the local stream and the mute button follow
        // as well.
        if(!event.roomId.equals(roomId))
            return;

        if(coreManager.getSelf().getUserId().equals(event.userId)){
            if(!event.userId.equals(hostUserId)) {
                if (participants.containsKey(Integer.valueOf(event.userId))) {
                    long joinTime = participants.get(Integer.valueOf(event.userId)).joinTime;
                    participants.put(Integer.valueOf(event.userId),
                            new Participant(event.userId,
                                    event.muteState,
                                    participants.get(Integer.valueOf(event.userId)).voiceStatus,
                                    false,
                                    participants.get(Integer.valueOf(event.userId)).nickName,
                                    joinTime));
                } else {
                    // Not known yet: the defaults onJoinChannelSuccess gives an unknown member.
                    participants.put(Integer.valueOf(event.userId),
                            new Participant(event.userId,
                                    event.muteState,
                                    3,
                                    false,
                                    "",
                                    System.currentTimeMillis()));
                }

                // Finds the grid tile for this user. Without a tile, only the map changes until
                // the next setParticipants.
                int index = -1;
                for (int i = 0; i < voice_group.getItemCount(); i++) {
                    if (voice_group.getItem(i).uid == Integer.valueOf(event.userId)) {
                        index = i;
                        break;
                    }
                }

                if (index >= 0) {
                    VoiceItemHolder holder = GridVoiceViewContainer.getHolder(voice_group, index);
                    if (holder != null) {
                        if (event.muteState == 1) {
                            holder.muteIcon.setImageResource(R.drawable.cf_canhui_no_audio);
                        } else {
                            holder.muteIcon.setImageResource(R.drawable.cf_canhui_audio);
                        }
                    }
                }

            }else{
                if (event.muteState == 1) {
                    zcr_mic.setImageResource(R.drawable.cf_zhuchiren_no_audio);
                }else{
                    zcr_mic.setImageResource(R.drawable.cf_zhuchiren_audio);
                }
                if (participants.containsKey(Integer.valueOf(event.userId))) {
                    long joinTime = participants.get(Integer.valueOf(event.userId)).joinTime;
                    participants.put(Integer.valueOf(event.userId),
                            new Participant(event.userId,
                                    event.muteState,
                                    participants.get(Integer.valueOf(event.userId)).voiceStatus,
                                    false,
                                    participants.get(Integer.valueOf(event.userId)).nickName,
                                    joinTime));
                } else {
                    // Not known yet: the defaults onJoinChannelSuccess gives an unknown member.
                    participants.put(Integer.valueOf(event.userId),
                            new Participant(event.userId,
                                    event.muteState,
                                    3,
                                    false,
                                    "",
                                    System.currentTimeMillis()));
                }
            }

            // These local side effects run whether the current user is the host or not.
            if (event.muteState == 1) {
                if (rtcEngine != null)
                    rtcEngine.muteLocalAudioStream(true);

                btn_mute.setSelected(true);
                btn_mute.setImageResource(R.drawable.meetjy);
                ((TextView) findViewCached(R.id.jy_txt)).setText("取消静音");
            } else {
                if (rtcEngine != null)
                    rtcEngine.muteLocalAudioStream(false);
                btn_mute.setSelected(false);
                btn_mute.setImageResource(R.drawable.meetwjy);
                ((TextView) findViewCached(R.id.jy_txt)).setText("静音");
            }
        }else{
            // A change for another member touches only the map and icons; the local stream is left
            // alone.
            if(!event.userId.equals(hostUserId)) {
                if (participants.containsKey(Integer.valueOf(event.userId))) {
                    long joinTime = participants.get(Integer.valueOf(event.userId)).joinTime;
                    participants.put(Integer.valueOf(event.userId),
                            new Participant(event.userId,
                                    event.muteState,
                                    participants.get(Integer.valueOf(event.userId)).voiceStatus,
                                    false,
                                    participants.get(Integer.valueOf(event.userId)).nickName,
                                    joinTime));
                } else {
                    // Not known yet: the defaults onJoinChannelSuccess gives an unknown member.
                    participants.put(Integer.valueOf(event.userId),
                            new Participant(event.userId,
                                    event.muteState,
                                    3,
                                    false,
                                    "",
                                    System.currentTimeMillis()));
                }

                int index = -1;
                for (int i = 0; i < voice_group.getItemCount(); i++) {
                    if (voice_group.getItem(i).uid == Integer.valueOf(event.userId)) {
                        index = i;
                        break;
                    }
                }

                if (index >= 0) {
                    VoiceItemHolder holder = GridVoiceViewContainer.getHolder(voice_group, index);
                    if (holder != null) {
                        if (event.muteState == 1) {
                            holder.muteIcon.setImageResource(R.drawable.cf_canhui_no_audio);
                        } else {
                            holder.muteIcon.setImageResource(R.drawable.cf_canhui_audio);
                        }
                    }
                }
            }else {
                if (event.muteState == 1) {
                    zcr_mic.setImageResource(R.drawable.cf_zhuchiren_no_audio);
                }else{
                    zcr_mic.setImageResource(R.drawable.cf_zhuchiren_audio);
                }

                if (participants.containsKey(Integer.valueOf(event.userId))) {
                    long joinTime = participants.get(Integer.valueOf(event.userId)).joinTime;
                    participants.put(Integer.valueOf(event.userId),
                            new Participant(event.userId,
                                    event.muteState,
                                    participants.get(Integer.valueOf(event.userId)).voiceStatus,
                                    false,
                                    participants.get(Integer.valueOf(event.userId)).nickName,
                                    joinTime));
                } else {
                    // Not known yet: the defaults onJoinChannelSuccess gives an unknown member.
                    participants.put(Integer.valueOf(event.userId),
                            new Participant(event.userId,
                                    event.muteState,
                                    3,
                                    false,
                                    "",
                                    System.currentTimeMillis()));
                }
            }
        }
    }

    /**
     * 主持人邀请，执行这里的处理逻辑 0：拒绝，1：接受
     */
    @Subscribe(threadMode = ThreadMode.MainThread)
    public void onHostInviteReceived(final MeetingTextMessage event) {
        String userId = event.userId;

        // Only the invited user sees the dialog, and only while resumed is true.
        if(coreManager.getSelf().getUserId().equals(userId)){
            if(!resumed)
                return;
            final Dialog dialog_ok = new Dialog(this, R.style.BottomMeettingDialog);
            View contentView = LayoutInflater.from(this).inflate(R.layout.dialog_select_dialog_ok, null);
            dialog_ok.setContentView(contentView);
            ViewGroup.LayoutParams layoutParams = contentView.getLayoutParams();
            // Setting the content view to the screen width makes the dialog span the full width;
            // the other dialogs in this class repeat the same setup.
            layoutParams.width = getResources().getDisplayMetrics().widthPixels;
            contentView.setLayoutParams(layoutParams);
            dialog_ok.getWindow().setGravity(Gravity.CENTER);
            dialog_ok.getWindow().setWindowAnimations(R.style.jc_popup_toast_anim);
            dialog_ok.show();
            TextView refuseText = (TextView) contentView
                    .findViewById(R.id.dialog_select_tx);
            refuseText.setText("拒绝");
            TextView agreeText = (TextView) contentView
                    .findViewById(R.id.dialog_select_xfjl);
            agreeText.setText("同意");
            TextView dialog_title = (TextView) contentView.findViewById(R.id.dialog_title);
            // hostName holds whatever refreshUi or onHostChanged last stored.
            dialog_title.setText("主持人"+hostName+"邀请您担任主持人");

            contentView.findViewById(R.id.dialog_select_tx).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog_ok.dismiss();

                    // Refuse sends type 0 and agree sends type 1 for the current user;
                    // updateRoomUserRole announces the answer to the group on success.
                    updateRoomUserRole(roomId, coreManager.getSelf().getUserId(), 0);
                }
            });

            contentView.findViewById(R.id.dialog_select_xfjl).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog_ok.dismiss();

                    updateRoomUserRole(roomId, coreManager.getSelf().getUserId(), 1);
                }
            });
        }
    }

    /**
     * 接受或者拒绝主持人，执行这里的处理逻辑
     */
    @Subscribe(threadMode = ThreadMode.MainThread)
    public void onHostChanged(final HostChangedEvent event) {
        // Applies a host accept or refuse result for this room. The current host reacts to result
        // 0 with a toast and applies any other result. A non-host ignores everything but 1, with a
        // toast only when it was the one refused. When the change applies, host id and name come
        // from the event, the name and icon are then refreshed from the matching participant, and
        // isHost and the highlight are recomputed.
        if(!event.roomId.equals(roomId)) {
            return;
        }

        if(isHost){
            if(event.result == 0){
                //主持人接收到其它用户的拒绝通知
                showToast("主持人请求已被拒绝");
                return;
            }
        }else {
            if (event.result != 1) {
                //说明申请被拒绝了，直接提示就行了
                if(event.userId.equals(coreManager.getSelf().getUserId())){
                    showToast("请求已被拒绝");
                }
                return;
            } else {
                if (event.userId.equals(coreManager.getSelf().getUserId())) {
                    showToast(event.userName + "为本会议主持人");
                } else {
                    showToast(event.userName + "为本会议主持人");
                }
            }
        }

        // hostId mirrors hostUserId in the static field.
        hostUserId = event.userId;
        hostName = event.userName;
        hostId = hostUserId;

        Iterator<Map.Entry<Integer, Participant>> iter1 = participants.entrySet().iterator();
        while (iter1.hasNext()) {
            Map.Entry<Integer, Participant> entry1 = iter1.next();
            if(entry1.getValue().userId.equals(hostUserId)){
                hostName = entry1.getValue().nickName;
                zcr_name.setText(entry1.getValue().nickName);
                if(entry1.getValue().muteState == 1){
                    zcr_mic.setImageResource(R.drawable.cf_zhuchiren_no_audio);
                }else{
                    zcr_mic.setImageResource(R.drawable.cf_zhuchiren_audio);
                }

                AvatarLoader.getInstance().displayAvatar(hostUserId, hostAvatar, true);
                break;
            }
        }

        // A host that handed the role away becomes a non-host here. That turns off pruning in
        // stateTask and changes what the quit and more menus offer.
        if(hostUserId.equals(coreManager.getSelf().getUserId())){
            isHost = true;
            back_host.setBackgroundResource(R.drawable.zf_text_yuanjiao_click);
        }else{
            isHost = false;
            back_host.setBackground(null);
        }

        // The grid is redrawn after the host changes.
        voice_group.setParticipants(participants, uidInt);

    }

    /**
     * 主持人接收到成员申请担任主持人的消息后，执行这里的处理逻辑
     */
    @Subscribe(threadMode = ThreadMode.MainThread)
    public void onHostRequested(final HostRequestEvent event) {

        // Shown only on the current host's screen, for this room, while resumed is true.
        if(!event.roomId.equals(roomId) || !isHost)
            return;

        if(!resumed)
            return;

        final Dialog dialog_ok = new Dialog(this, R.style.BottomMeettingDialog);
        View contentView = LayoutInflater.from(this).inflate(R.layout.dialog_select_dialog_ok, null);
        dialog_ok.setContentView(contentView);
        ViewGroup.LayoutParams layoutParams = contentView.getLayoutParams();
        layoutParams.width = getResources().getDisplayMetrics().widthPixels;
        contentView.setLayoutParams(layoutParams);
        dialog_ok.getWindow().setGravity(Gravity.CENTER);
        dialog_ok.getWindow().setWindowAnimations(R.style.jc_popup_toast_anim);
        dialog_ok.show();
        TextView refuseText = (TextView) contentView
                .findViewById(R.id.dialog_select_tx);
        refuseText.setText("拒绝");
        TextView agreeText = (TextView) contentView
                .findViewById(R.id.dialog_select_xfjl);
        agreeText.setText("同意");
        TextView dialog_title = (TextView) contentView.findViewById(R.id.dialog_title);
        dialog_title.setText(event.userName+"请求担任主持人");

        contentView.findViewById(R.id.dialog_select_tx).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog_ok.dismiss();

                // Refuse passes type 0 and agree type 1 for the requesting user, not for the
                // current user.
                updateRoomUserRole(roomId, event.userId, 0);

            }
        });

        contentView.findViewById(R.id.dialog_select_xfjl).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog_ok.dismiss();

                updateRoomUserRole(roomId, event.userId, 1);
            }
        });

    }

    /**
     * 会议已结束，执行这里的处理逻辑
     */
    @Subscribe(threadMode = ThreadMode.MainThread)
    public void onMeetingEnded(final MeetingInviteMessage event) {
        String roomId = event.roomId;
        // The local field is compared with the room id carried in the event.
        if(this.roomId.equals(roomId)) {
            //会议已结束，关闭界面，做会议后续操作
            showToast("会议已结束");

            // Marks the group as ended in the in-memory Friend and in the DAO before the delayed
            // exit.
            friend.setGroupStatus(1);
            FriendDao.getInstance().updateGroupStatus(coreManager.getSelf().getUserId(), targetUserId, 1);

            Timer timer = new Timer(true);

            // Same self-cancelling daemon timer as in onMemberStatusChanged: after 3 s it leaves
            // the channel and finishes.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            timer.cancel();

                            if (rtcEngine != null) {
                                rtcEngine.leaveChannel();
                            }
                            finishMeeting();
                        }
                    });
                }
            }, 3000, 3000);
        }
    }

    /**
     * 全员静音状态变化，执行这里的处理逻辑
     */
    @Subscribe(threadMode = ThreadMode.MainThread)
    public void onMuteAllChanged(TimedMeetingMessage event) {

        // Only events for this room apply. Both branches rewrite every entry's muteState in place
        // rather than creating new Participant objects, update the host icon and own mute button,
        // and then refresh the grid.
        if(roomId.equals(event.roomId)){
            // State 1 means mute all. Every entry is marked muted and the local stream is
            // muted too, whatever the role.
            if(event.state == 1){
                zcr_mic.setImageResource(R.drawable.cf_zhuchiren_no_audio);

                if (rtcEngine != null)
                    rtcEngine.muteLocalAudioStream(true);

                // silenceState records the mute-all state alongside the value the room loads copy
                // from the server.
                silenceState = 1;

                ((ImageView) findViewCached(R.id.img_mute)).setSelected(true);
                ((ImageView) findViewCached(R.id.img_mute))
                        .setImageResource(R.drawable.meetjy);
                ((TextView) findViewCached(R.id.jy_txt)).setText("取消静音");

                Iterator<Map.Entry<Integer, Participant>> iter = participants.entrySet().iterator();
                while (iter.hasNext()) {
                    Map.Entry<Integer, Participant> entry = iter.next();
                    entry.getValue().muteState = 1;
                }
            }else {

                // Any state other than 1 lifts the mute for everyone, including the local stream.
                silenceState = 0;
                zcr_mic.setImageResource(R.drawable.cf_zhuchiren_audio);

                if (rtcEngine != null)
                    rtcEngine.muteLocalAudioStream(false);

                ((ImageView) findViewCached(R.id.img_mute)).setSelected(false);
                ((ImageView) findViewCached(R.id.img_mute))
                        .setImageResource(R.drawable.meetwjy);
                ((TextView) findViewCached(R.id.jy_txt)).setText("静音");
                Iterator<Map.Entry<Integer, Participant>> iter = participants.entrySet().iterator();
                while (iter.hasNext()) {
                    Map.Entry<Integer, Participant> entry = iter.next();
                    entry.getValue().muteState = 0;
                }
            }

            voice_group.setParticipants(participants, uidInt);
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    /**
     * Caches findViewById results by id in viewCache, which is created on first use. A null result
     * is stored too, but because null reads as a miss, the lookup is retried on the next call.
     */
    public View findViewCached(int resId) {
        if (viewCache == null) {
            viewCache = new HashMap<>();
        }

        View view = viewCache.get(resId);
        if (view == null) {
            view = findViewById(resId);
            viewCache.put(resId, view);
        }

        return view;
    }


    /**
     * Formats a millisecond count as minutes and seconds by treating it as a Date in the device's
     * time zone. Example: 75 000 ms gives 01:15 where the zone offset is a whole number of hours.
     * Only the minute field shows, so 3 661 000 ms also gives 01:01.
     */
    public String formatDuration(long duration) {
        SimpleDateFormat formatter = new SimpleDateFormat("mm:ss");
        return formatter.format(new Date(duration));
    }

    /**
     * Expects epoch milliseconds and formats them in the device's time zone.
     */
    public String formatDateTime(long dateTime) {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return formatter.format(new Date(dateTime));
    }


    @Override
    public void onDestroy() {
        // RtcEngine.destroy is called only when an appId was present, which is the only case in
        // which startVoiceCall can create the engine.
        if(!TextUtils.isEmpty(appId)) {
            RtcEngine.destroy();
            noAnswerTask.cancel();
        }

        // Cancelling the timers stops the pruning task and the clock, so neither can touch views
        // after destruction.
        stateTimer.cancel();
        clockTimer.cancel();

        // Cleared here as well, for exits that called finish directly rather than finishMeeting.
        MeettingState.inMeeting = false;

        // Both buses and the receiver are released before super.onDestroy, so no handler runs
        // against a destroyed activity.
        EventBus.getDefault().unregister(this);
        MeetingEventBus.getInstance().unregister(this);
        unregisterReceiver(actionReceiver);

        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * One row of the participants map, and what the grid draws. muteState 1 means muted, and
     * voiceStatus 1 means in the meeting; other statuses fall under the time limits in stateTask
     * and syncRoomMembers. joinTime is in epoch milliseconds, and the 0 left by the five-argument
     * constructor exempts an entry from pruning. speaking is set by onAudioVolumeIndication.
     */
    public class Participant {
        public int muteState;

        public long joinTime = 0;
        public int voiceStatus;
        public String userId;
        public String nickName;
        public boolean speaking;

        /**
         * Leaves joinTime at 0, so entries built this way are never pruned by stateTask.
         */
        Participant(String userId,
                    int muteState,
                    int voiceStatus,
                    boolean speaking,
                    String nickName) {
            this.userId = userId;
            this.muteState = muteState;
            this.voiceStatus = voiceStatus;
            this.speaking = speaking;
            this.nickName = nickName;
        }

        Participant(String userId,
                    int muteState,
                    int voiceStatus,
                    boolean speaking,
                    String nickName,
                    long joinTime) {
            this.userId = userId;
            this.muteState = muteState;
            this.voiceStatus = voiceStatus;
            this.speaking = speaking;
            this.nickName = nickName;
            this.joinTime = joinTime;
        }
    }

    /**
     * Created lazily by findViewCached; it maps view ids to the looked-up views.
     */
    private Map<Integer, View> viewCache = null;

    @Override
    public void onClick(View view) {
        // Debounced through BadgeUtil.isFastClick: when it returns false, the click is dropped.
        if (!BadgeUtil.isFastClick()) {
            return;
        }

        switch (view.getId()) {
            case R.id.img_mute:
            // The button's selected state is the source of truth. It flips first, then the engine
            // mute and the server report follow it. Without an engine the button still flips, but
            // nothing is muted or reported.
            if(this.btn_mute.isSelected()){
                this.btn_mute.setSelected(false);
                this.btn_mute.setImageResource(R.drawable.meetwjy);
                ((TextView) findViewCached(R.id.jy_txt)).setText("静音");
            }else{
                this.btn_mute.setSelected(true);
                this.btn_mute.setImageResource(R.drawable.meetjy);
                ((TextView) findViewCached(R.id.jy_txt)).setText("取消静音");
            }

            if(rtcEngine != null) {
                ImageView iv = (ImageView) findViewCached(R.id.img_mute);
                rtcEngine.muteLocalAudioStream(iv.isSelected());
                if(iv.isSelected()) {
                    //没有取消静音就是静音，否则就是取消静音

                    reportMuteState(1);
                }else{
                    reportMuteState(0);
                }
            }

            break;

            case R.id.img_tt:   //关闭/打开 扬声器
                // The selected state mirrors the speakerphone; initRtcEngine set it to selected
                // when the engine turned the speaker on.
                if(btn_speaker.isSelected()){
                    btn_speaker.setSelected(false);
                    btn_speaker.setImageResource(R.drawable.cf_close_sy);
                }else{
                    btn_speaker.setSelected(true);
                    btn_speaker.setImageResource(R.drawable.cf_open_sy);
                }

                if(rtcEngine != null) {
                    ImageView iv = (ImageView) findViewCached(R.id.img_tt);
                    rtcEngine.setEnableSpeakerphone(iv.isSelected());
                }
            break;

            case R.id.img_tjcy: //加成员
                // Only ids with status 1 go into exist_ids, which is serialized as a JSON array of
                // strings.
                List<String> exists = new ArrayList<>();
                Iterator<Map.Entry<Integer, Participant>> iter = participants.entrySet().iterator();
                while (iter.hasNext()) {
                    Map.Entry<Integer, Participant> entry = iter.next();

                    if(entry.getValue().voiceStatus == 1){
                        exists.add(entry.getValue().userId);
                    }
                }

                Intent intent = new Intent(this, AddMeettingContactsActivity.class);
                intent.putExtra("roomId", friend.getRoomId());
                intent.putExtra("roomJid", roomJid);
                intent.putExtra("roomName", roomTitle);
                intent.putExtra("roomDes", roomDesc);
                intent.putExtra("exist_ids", JSON.toJSONString(exists));
                intent.putExtra("roomCreator", creatorId);
                intent.putExtra("channelID", channelName);
                startActivityForResult(intent, addMemberRequestCode);
                // Clearing resumed blocks the host dialogs until onResume runs again after the
                // picker closes.
                resumed = false;
                break;

            case R.id.img_glcy: //成员管理界面
                Intent manageIntent = new Intent(this, MeettingManageActivity.class);
                manageIntent.putExtra("userId", roomJid);
                startActivityForResult(manageIntent, manageRequestCode);
                resumed = false;
                break;
            case R.id.img_gd:
                // The more menu is a bottom dialog, and its single action depends on the role.
                final Dialog add_bottom_dialog = new Dialog(this, R.style.BottomMeettingDialogNotYuan);
                View contentView = LayoutInflater.from(this).inflate(R.layout.dialog_select_zr_zc, null);

                add_bottom_dialog.setContentView(contentView);
                ViewGroup.LayoutParams layoutParams = contentView.getLayoutParams();
                layoutParams.width = getResources().getDisplayMetrics().widthPixels;
                contentView.setLayoutParams(layoutParams);
                add_bottom_dialog.getWindow().setGravity(Gravity.BOTTOM);
                add_bottom_dialog.getWindow().setWindowAnimations(R.style.BottomDialog_Animation);
                add_bottom_dialog.show();

                // The same dialog button means transfer for the host and request-host for others.
                if(isHost){
                    ((TextView) contentView.findViewById(R.id.txt_zcr)).setText("转让主持人");
                }else{
                    ((TextView) contentView.findViewById(R.id.txt_zcr)).setText("我要做主持人");
                }

                contentView.findViewById(R.id.cf_bt_jy).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                add_bottom_dialog.dismiss();

                                if(isHost){
                                    //转让主持人身份，仅在只有主持人一个人的时候才不允许转让主持人身份
                                    Iterator<Map.Entry<Integer, Participant>> iter = participants.entrySet().iterator();
                                    // Counts the host entry whatever its status, plus other
                                    // members with status 1. Example: the host and two active
                                    // members give 3, and the transfer screen opens; the host
                                    // alone gives 1, and the transfer is refused with a toast. A
                                    // non-host instead calls applyHostRole with the meeting
                                    // number.
                                    int count = 0;
                                    while (iter.hasNext()) {
                                        Map.Entry<Integer, Participant> entry = iter.next();

                                        if(entry.getValue().userId.equals(hostUserId)){
                                            count++;
                                        }else if(entry.getValue().voiceStatus == 1){
                                            count++;
                                        }
                                    }

                                    if (count == 1) {
                                        //只有主持人自己
                                        showToast("当前无其他人在会议中，无法转让");
                                        return;
                                    }

                                    // The transfer screen gets the room JID, with formmain set to
                                    // true.
                                    Intent hostIntent = new Intent(MeettingVoiceActivity.this, MeettingTransferHostActivity.class);
                                    hostIntent.putExtra("userId", roomJid);
                                    hostIntent.putExtra("formmain", true);
                                    startActivity(hostIntent);
                                }else{
                                    //主动请求成为主持人
                                    applyHostRole(roomId, callNumber);
                                }
                            }
                        });
                break;

            case R.id.iv_float: //缩小会话窗口
                // On API 23 and later, drawing over other apps needs the overlay permission.
                // Without it, a dialog offers the settings screen and this screen stays in front.
                if (Build.VERSION.SDK_INT >= 23) {
                    if (!AppInstallChecker.canDrawOverlays(this)) {
                        final ConfirmDialog confirmDialog = new ConfirmDialog(this);
                        confirmDialog.setContent("悬浮窗权限", "您的手机没有授予悬浮窗权限，请开启后再试", "暂不开启", "现在去开启", new ConfirmDialog.ConfirmListener() {
                            @Override
                            public void onConfirm() {
                                OverlaySettings.openOverlaySettings(MeettingVoiceActivity.this, 1);
                            }

                            @Override
                            public void onCancel() {
                            }
                        });
                        confirmDialog.show();
                        return;
                    }
                }

                // This instance stops receiving MeetingEventBus events while in the background;
                // onStart registers again when the screen returns. EventBus stays registered.
                MeetingEventBus.getInstance().unregister(this);
                moveTaskToBack(true);

                // The float service is told that this is an audio meeting through the isaudio
                // extra.
                Intent intentStart = new Intent(getApplicationContext(), MeettingFloatService.class);
                intentStart.putExtra("isaudio", true);
                startService(intentStart);

                break;
            case R.id.img_end_call: //结束会议
                // Opens the role-dependent quit dialog instead of leaving at once.
                showQuitDialog();
                break;
        }
    }

    /**
     * Ends the meeting for everyone; reached from the host's quit dialog or the last-member
     * dialog. On success it marks the group as status 1, sends the room-close group message, and 1
     * s later leaves the channel and finishes. A failed result or a network error leaves the
     * meeting open.
     */
    private void endMeetingRequest(){
        Map<String, String> loginParams = new HashMap<>();
        loginParams.put("access_token", coreManager.getSelfStatus().accessToken);
        loginParams.put("roomId", roomId);
        // The loading dialog stays up until either callback dismisses it.
        LoadingDialog.show(this);
        com.xuan.xuanhttplibrary.okhttp.HttpUtils.get().url(coreManager.getConfig().endRoomUrl).params(loginParams).build().execute(
            new com.xuan.xuanhttplibrary.okhttp.callback.BaseCallback<Void>(Void.class) {
                @Override
                public void onResponse(ObjectResult<Void> result) {
                    LoadingDialog.dismiss();
                    if (Result.checkSuccess(MeettingVoiceActivity.this, result)) {
                        // 将群标记为解散状态
                        friend.setGroupStatus(1);
                        FriendDao.getInstance().updateGroupStatus(coreManager.getSelf().getUserId(), targetUserId, 1);

                        // 发送会议结束消息
                        sendRoomCloseMessage(roomId);
                        // Leaving and finishing happen 1 s after the close message has been
                        // queued.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                noAnswerTask.cancel();
                                if (rtcEngine != null) {
                                    rtcEngine.leaveChannel();
                                }
                                finishMeeting();
                            }
                        }, 1000);
                    }
                }
                @Override
                public void onError(Call call, Exception e) {
                    LoadingDialog.dismiss();
                    ToastUtil.showNetError(context);
                }
            }
        );
    }

    /**
     * The host gets two choices: leave, which needs a transfer unless the host is alone, or end
     * the meeting for everyone. Others get a single leave button that reports state 5 for
     * themselves.
     */
    private  void showQuitDialog(){
        if(isHost){
            final Dialog quit_bottom_dialog = new Dialog(this, R.style.BottomMeettingDialogNot);
            View contentView = LayoutInflater.from(this).inflate(R.layout.dialog_select_quit, null);
            quit_bottom_dialog.setContentView(contentView);
            ViewGroup.LayoutParams layoutParams = contentView.getLayoutParams();
            layoutParams.width = getResources().getDisplayMetrics().widthPixels;
            contentView.setLayoutParams(layoutParams);
            quit_bottom_dialog.getWindow().setGravity(Gravity.CENTER);
            quit_bottom_dialog.getWindow().setWindowAnimations(R.style.jc_popup_toast_anim);
            quit_bottom_dialog.show();

            contentView.findViewById(R.id.dialog_select_tx).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    quit_bottom_dialog.dismiss();

                    // Counts entries with status 1, including the host's own when it has that
                    // status. A count of exactly 1 leads to the last-member dialog; any other
                    // count, including 0, leads to the transfer dialog.
                    int count = 0;
                    Iterator<Map.Entry<Integer, Participant>> iter = participants.entrySet().iterator();
                    while (iter.hasNext()) {
                        Map.Entry<Integer, Participant> entry = iter.next();
                        if(entry.getValue().voiceStatus == 1){
                            count++;
                        }
                    }
                    if(count == 1){
                        //只有主持人自己
                        showLastMemberDialog();
                    }else {
                        //执行主持人转让
                        showTransferDialog();

                    }
                }
            });
            // The right-hand button ends the meeting for everyone without any member count.
            contentView.findViewById(R.id.dialog_select_xfjl).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    quit_bottom_dialog.dismiss();

                    //结束会议
                    endMeetingRequest();
                }
            });
        }else{
            final Dialog quit_bottom_dialog = new Dialog(this, R.style.BottomMeettingDialogNot);
            View contentView = LayoutInflater.from(this).inflate(R.layout.dialog_select_quit, null);
            quit_bottom_dialog.setContentView(contentView);
            ViewGroup.LayoutParams layoutParams = contentView.getLayoutParams();
            layoutParams.width = getResources().getDisplayMetrics().widthPixels;
            contentView.setLayoutParams(layoutParams);
            quit_bottom_dialog.getWindow().setGravity(Gravity.CENTER);
            quit_bottom_dialog.getWindow().setWindowAnimations(R.style.jc_popup_toast_anim);
            quit_bottom_dialog.show();
            TextView quit_text = (TextView) contentView.findViewById(R.id.dialog_select_xfjl);
            quit_text.setText("退出会议");
            // Hiding the left button and its separator leaves only the leave action.
            contentView.findViewById(R.id.dialog_select_tx).setVisibility(View.GONE);
            contentView.findViewById(R.id.view_line).setVisibility(View.GONE);

            contentView.findViewById(R.id.dialog_select_xfjl).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // setMemberState with state 5 finishes the meeting 1 s after the server
                    // accepts it; if the request fails, the user stays in.
                    quit_bottom_dialog.dismiss();

                    //退出会议
                    setMemberState(roomId, Integer.valueOf(coreManager.getSelf().getUserId()), 5);
                }
            });
        }
    }

    /**
     * Confirms that leaving as the only member ends the meeting. Continuing calls
     * endMeetingRequest; cancel just closes the dialog.
     */
    private void showLastMemberDialog(){
        final Dialog quit_bottom_dialog = new Dialog(this, R.style.BottomMeettingDialog);
        View contentView = LayoutInflater.from(this).inflate(R.layout.dialog_select_dialog_ok, null);
        quit_bottom_dialog.setContentView(contentView);
        ViewGroup.LayoutParams layoutParams = contentView.getLayoutParams();
        layoutParams.width = getResources().getDisplayMetrics().widthPixels;
        contentView.setLayoutParams(layoutParams);
        quit_bottom_dialog.getWindow().setGravity(Gravity.CENTER);
        quit_bottom_dialog.getWindow().setWindowAnimations(R.style.jc_popup_toast_anim);
        quit_bottom_dialog.show();

        TextView dialog_title = (TextView) contentView.findViewById(R.id.dialog_title);
        dialog_title.setText("当前仅你一人在会议中，退出后该会议将自动结束");

        TextView cancelText = (TextView) contentView
                .findViewById(R.id.dialog_select_tx);
        cancelText.setText("取消");
        TextView quitText = (TextView) contentView
                .findViewById(R.id.dialog_select_xfjl);
        quitText.setText("继续退出");

        contentView.findViewById(R.id.dialog_select_tx).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                quit_bottom_dialog.dismiss();
            }
        });

        contentView.findViewById(R.id.dialog_select_xfjl).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                quit_bottom_dialog.dismiss();

                //退出会议
                endMeetingRequest();
            }
        });
    }

    /**
     * A host leaving while others are present must pick a new host first. The transfer screen
     * opens with the room JID, and this screen stays open.
     */
    private void showTransferDialog(){
        final Dialog quit_bottom_dialog = new Dialog(this, R.style.BottomMeettingDialog);
        View contentView = LayoutInflater.from(this).inflate(R.layout.dialog_select_dialog_ok, null);
        quit_bottom_dialog.setContentView(contentView);
        ViewGroup.LayoutParams layoutParams = contentView.getLayoutParams();
        layoutParams.width = getResources().getDisplayMetrics().widthPixels;
        contentView.setLayoutParams(layoutParams);
        quit_bottom_dialog.getWindow().setGravity(Gravity.CENTER);
        quit_bottom_dialog.getWindow().setWindowAnimations(R.style.jc_popup_toast_anim);
        quit_bottom_dialog.show();

        TextView dialog_title = (TextView) contentView.findViewById(R.id.dialog_title);
        dialog_title.setText("退出会议前，请将主持人身份转让给其它参会人");
        TextView cancelText = (TextView) contentView
                .findViewById(R.id.dialog_select_tx);
        cancelText.setText("取消");
        TextView transferText = (TextView) contentView
                .findViewById(R.id.dialog_select_xfjl);
        transferText.setText("转让主持人");

        contentView.findViewById(R.id.dialog_select_tx).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                quit_bottom_dialog.dismiss();
            }
        });

        contentView.findViewById(R.id.dialog_select_xfjl).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                quit_bottom_dialog.dismiss();

                //选择主持人
                Intent intent = new Intent(MeettingVoiceActivity.this, MeettingTransferHostActivity.class);
                intent.putExtra("userId", roomJid);
                intent.putExtra("formmain", true);
                startActivity(intent);

            }
        });
    }

    /**
     * 网络请求 结束会议，踢人，人员退出会议或者结束会议操作后的网络接口请求
     */
    private void setMemberState(final String roomId, final int userId, final int state) {

        // Posts currentState for userId to MEETING_MEMBER_STATE. On success the same state goes to
        // the group as a type 952 message, the type onMemberStatusChanged handles, and state 5
        // also leaves and finishes 1 s later. A failure only closes the loading dialog.
        Map<String, String> loginParams = new HashMap<String, String>();
        loginParams.put("access_token", coreManager.getSelfStatus().accessToken);
        loginParams.put("roomId", roomId);
        loginParams.put("userId", String.valueOf(userId));
        loginParams.put("currentState", String.valueOf(state));

        LoadingDialog.show(this);
        com.xuan.xuanhttplibrary.okhttp.HttpUtils.get().url(coreManager.getConfig().MEETING_MEMBER_STATE).params(loginParams).build().execute(
            new com.xuan.xuanhttplibrary.okhttp.callback.BaseCallback<Void>(Void.class) {
            @Override
            public void onResponse(ObjectResult<Void> result) {
                LoadingDialog.dismiss();
                if (Result.checkSuccess(MeettingVoiceActivity.this, result)) {
                    MeettingVoiceActivity.this.sendUserStateMessage(String.valueOf(userId), state);

                    // Only state 5, the own-leave case from showQuitDialog, ends this screen.
                    if(state == 5) {
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                noAnswerTask.cancel();
                                if (rtcEngine != null) {
                                    rtcEngine.leaveChannel();
                                }
                                finishMeeting();
                            }
                        }, 1000);
                    }
                }
            }
            @Override
            public void onError(Call call, Exception e) {
                LoadingDialog.dismiss();
            }
        });
    }

    /**
     * 网络请求 接受或者拒绝担任本会议的主持人
     */
    private void updateRoomUserRole(final String roomId, final String userId, final int type) {
        // Sends the accept (1) or refuse (0) answer for userId to MEETING_SET_HOST. On success the
        // answer goes to the group through sendMemberTypeMessage.
        Map<String, String> loginParams = new HashMap<String, String>();
        loginParams.put("access_token", coreManager.getSelfStatus().accessToken);
        loginParams.put("roomId", roomId);
        loginParams.put("userId", userId);
        loginParams.put("type", String.valueOf(type));

        LoadingDialog.show(this);
        com.xuan.xuanhttplibrary.okhttp.HttpUtils.get().url(coreManager.getConfig().MEETING_SET_HOST).params(loginParams).build().execute(
                new com.xuan.xuanhttplibrary.okhttp.callback.BaseCallback<Void>(Void.class) {
                    @Override
                    public void onResponse(ObjectResult<Void> result) {
                        LoadingDialog.dismiss();
                        if (Result.checkSuccess(MeettingVoiceActivity.this, result)) {
                            //改变成员角色
                            sendMemberTypeMessage(roomId, userId, type);

                        }
                    }

                    @Override
                    public void onError(Call call, Exception e) {
                        LoadingDialog.dismiss();
                    }
                });
    }

    /**
     * 网络请求 申请成为本会议的主持人
     */
    private void applyHostRole(final String roomId, final String conferenceId) {
        // Asks for the host role through conferenceHangUpUrl, with the meeting number as
        // conferenceId. On success it tells the user to wait and sends the host-change message,
        // addressed to the current host.
        Map<String, String> loginParams = new HashMap<String, String>();
        loginParams.put("access_token", coreManager.getSelfStatus().accessToken);
        loginParams.put("roomId", roomId);
        loginParams.put("conferenceId", conferenceId);

        LoadingDialog.show(this);
        com.xuan.xuanhttplibrary.okhttp.HttpUtils.get().url(coreManager.getConfig().conferenceHangUpUrl).params(loginParams).build().execute(
                new com.xuan.xuanhttplibrary.okhttp.callback.BaseCallback<Void>(Void.class) {
                    @Override
                    public void onResponse(ObjectResult<Void> result) {

                        LoadingDialog.dismiss();
                        if (Result.checkSuccess(MeettingVoiceActivity.this, result)) {
                            showToast("请求已发送，等待主持人操作");

                            sendHostChangeMessage(roomId);

                        }
                    }

                    @Override
                    public void onError(Call call, Exception e) {
                        LoadingDialog.dismiss();
                    }
                });
    }

    /**
     * 上报自己的静音状态
     */
    private void reportMuteState(final int state) {
        // Stores the current user's mute state (1 muted, 0 unmuted) at MEETING_MEMBER_VOLUME, then
        // announces it with a type 940 message. onClick has already muted the engine, so a failed
        // report keeps the local mute without telling the group.
        Map<String, String> loginParams = new HashMap<String, String>();
        loginParams.put("access_token", coreManager.getSelfStatus().accessToken);
        loginParams.put("roomId", roomId);
        loginParams.put("userId", coreManager.getSelf().getUserId());
        loginParams.put("currentState", String.valueOf(state));

        LoadingDialog.show(this);
        com.xuan.xuanhttplibrary.okhttp.HttpUtils.get().url(coreManager.getConfig().MEETING_MEMBER_VOLUME).params(loginParams).build().execute(
                new com.xuan.xuanhttplibrary.okhttp.callback.BaseCallback<Void>(Void.class) {
                    @Override
                    public void onResponse(ObjectResult<Void> result) {
                        LoadingDialog.dismiss();
                        if (Result.checkSuccess(MeettingVoiceActivity.this, result)) {
                            sendCurrentStateMessage(state, coreManager.getSelf().getUserId(), coreManager.getSelf().getNickName());
                        }
                    }

                    @Override
                    public void onError(Call call, Exception e) {
                        LoadingDialog.dismiss();
                    }
                });
    }

    /**
     * 设置成员状态
     */
    private void setRoomUserState(final String roomId,  final String userId, final int type) {
        // Same request as setMemberState, without the leave-and-finish step for state 5.
        Map<String, String> loginParams = new HashMap<String, String>();
        loginParams.put("access_token", coreManager.getSelfStatus().accessToken);
        loginParams.put("roomId", roomId);
        loginParams.put("userId", userId);
        loginParams.put("currentState", String.valueOf(type));

        LoadingDialog.show(this);
        com.xuan.xuanhttplibrary.okhttp.HttpUtils.get().url(coreManager.getConfig().MEETING_MEMBER_STATE).params(loginParams).build().execute(
                new com.xuan.xuanhttplibrary.okhttp.callback.BaseCallback<Void>(Void.class) {
                    @Override
                    public void onResponse(ObjectResult<Void> result) {
                        LoadingDialog.dismiss();
                        if (Result.checkSuccess(MeettingVoiceActivity.this, result)) {
                            sendUserStateMessage(userId, type);
                        }
                    }

                    @Override
                    public void onError(Call call, Exception e) {
                        LoadingDialog.dismiss();
                    }
                });
    }

    /**
     * 发送前检查登录状态
     */
    public boolean ensureLogin() {
        //确保账户已经登录了
        if(!coreManager.isLogin()){
            // Starts a reconnect when the core is not logged in, without waiting for it. The
            // method returns false in every case, so the senders' early-return checks never stop a
            // send.
            coreManager.autoReconnect(this);
        }

        return false;
    }

    /**
     * 发送消息
     */
    private void sendMessage(ChatMessage chatMessage) {
        if (ensureLogin()) {
            return;
        }
        // Sends to the room JID held in targetUserId through the core manager.
        coreManager.sendMucChatMessage(targetUserId, chatMessage);
    }

    /**
     * Fills the fields every meeting message needs before it is sent: recipient, a delete time of
     * -1, the encryption flag from config, and the resend count for its type. It also sets a fresh
     * timestamp, which replaces the one the sender set. The packet id is a random UUID with its
     * four hyphens removed, 36 characters down to 32.
     */
    private void prepareAndSend(ChatMessage chatMessage) {
        chatMessage.setToUserId(targetUserId);
        chatMessage.setDeleteTime(-1);
        if (ConfigManager.getConfig(this).getIsEncrypt() == 1) {
            chatMessage.setIsEncrypt(1);
        } else {
            chatMessage.setIsEncrypt(0);
        }
        chatMessage.setReSendCount(ChatMessageDao.fillReCount(chatMessage.getType()));
        chatMessage.setDoubleTimeSend(TimeUtil.currentTimeDouble());
        chatMessage.setPacketId(UUID.randomUUID().toString().replaceAll("-", ""));

        // Marks the message as a group message.
        chatMessage.setGroup(true);

        sendMessage(chatMessage);
    }

    /**
     *将用户的状态发送过去
     */
    public void sendUserStateMessage(final String userId, final int type) {

        if (ensureLogin()) {
            return;
        }
        // Builds a type 952 message carrying a member's new state.
        ChatMessage chatMessage = new ChatMessage();
        chatMessage.setType(952);
        chatMessage.setFromUserId(coreManager.getSelf().getUserId());
        chatMessage.setFromUserName(coreManager.getSelf().getNickName());
        chatMessage.setDoubleTimeSend(TimeUtil.currentTimeDouble());

        // The content is built by hand: JSON.toJSONString quotes and escapes the string values,
        // while the state stays a bare number. Example: user 123 in room 45 with state 5 gives
        // {"toUserID":"123","toUserName":" ","roomID":"45","currentState":5}.
        chatMessage.setContent("{\"toUserID\":" + JSON.toJSONString(userId) + ",\"toUserName\":\" \",\"roomID\":" + JSON.toJSONString(roomId) + ",\"currentState\":" +
                String.valueOf(type) + "}");

        prepareAndSend(chatMessage);
    }


    public void sendCurrentStateMessage(final int state, final String userId, final String nickName) {
        if (ensureLogin()) {
            return;
        }
        // Builds a type 940 message with the sender's mute state.
        ChatMessage chatMessage = new ChatMessage();
        chatMessage.setType(940);
        chatMessage.setFromUserId(coreManager.getSelf().getUserId());
        chatMessage.setFromUserName(coreManager.getSelf().getNickName());
        chatMessage.setDoubleTimeSend(TimeUtil.currentTimeDouble());

        // Uses the roomId field; userId and nickName go into the toUserID and toUserName keys.
        chatMessage.setContent("{\"toUserID\":" + JSON.toJSONString(userId) + ",\"toUserName\":" + JSON.toJSONString(nickName) + ",\"roomID\":" + JSON.toJSONString(roomId) + ",\"currentState\":" +
                String.valueOf(state) + "}");

        prepareAndSend(chatMessage);
    }


    public void sendRoomUserMessage(final String roomId, final String userId) {
        if (ensureLogin()) {
            return;
        }
        ChatMessage chatMessage = new ChatMessage();
        chatMessage.setType(941);
        chatMessage.setFromUserId(coreManager.getSelf().getUserId());
        chatMessage.setFromUserName(coreManager.getSelf().getNickName());
        chatMessage.setDoubleTimeSend(TimeUtil.currentTimeDouble());

        // The roomId parameter shadows the field, so the caller's room id is the one sent.
        chatMessage.setContent("{\"toUserID\":" + JSON.toJSONString(userId) + ",\"roomID\":" + JSON.toJSONString(roomId) + "}");

        prepareAndSend(chatMessage);
    }

    public void sendHostChangeMessage(final String roomId) {
        if (ensureLogin()) {
            return;
        }
        ChatMessage chatMessage = new ChatMessage();
        chatMessage.setType(957);
        chatMessage.setFromUserId(coreManager.getSelf().getUserId());
        chatMessage.setFromUserName(coreManager.getSelf().getNickName());
        chatMessage.setDoubleTimeSend(TimeUtil.currentTimeDouble());

        // Reads hostUserId and hostName at send time, so the request goes to whoever is host when
        // it is sent.
        chatMessage.setContent("{\"roomID\":" + JSON.toJSONString(roomId) + ",\"toUserID\":" + JSON.toJSONString(hostUserId) + ",\"toUserName\":" + JSON.toJSONString(hostName) + "}");

        prepareAndSend(chatMessage);
    }

    public void sendMemberTypeMessage(final String roomId, final String userId, final int type) {
        if (ensureLogin()) {
            return;
        }

        // Falls back to a single space when userId is not in participants.
        String nickName = " ";
        Iterator<Map.Entry<Integer, Participant>> iter = participants.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<Integer, Participant> entry = iter.next();

            if(String.valueOf(entry.getValue().userId).equals(userId)){
                nickName = entry.getValue().nickName;
                break;
            }
        }

        ChatMessage chatMessage = new ChatMessage();
        chatMessage.setType(942);
        chatMessage.setFromUserId(coreManager.getSelf().getUserId());
        chatMessage.setFromUserName(coreManager.getSelf().getNickName());
        chatMessage.setDoubleTimeSend(TimeUtil.currentTimeDouble());

        // type carries the 0 or 1 answer from updateRoomUserRole unchanged.
        chatMessage.setContent("{\"toUserID\":" + JSON.toJSONString(userId) + ",\"toUserName\":" + JSON.toJSONString(nickName) + ",\"roomID\":"
                + JSON.toJSONString(roomId) + ",\"type\":" + String.valueOf(type) + "}");

        prepareAndSend(chatMessage);
    }

    public void sendRoomCloseMessage(final String roomId) {
        if (ensureLogin()) {
            return;
        }

        ChatMessage chatMessage = new ChatMessage();
        chatMessage.setType(958);
        chatMessage.setFromUserId(coreManager.getSelf().getUserId());
        chatMessage.setFromUserName(coreManager.getSelf().getNickName());
        chatMessage.setDoubleTimeSend(TimeUtil.currentTimeDouble());

        // Carries only the room id; endMeetingRequest sends it after the server has ended the
        // room.
        chatMessage.setContent("{\"roomID\":" + JSON.toJSONString(roomId) + "}");

        prepareAndSend(chatMessage);
    }

}
