/*
 * Runs one-to-one video calls and multi-party video meetings on an RtcEngine, from dialing or
 * ringing through the timed call to hang-up. The static launch packs the call's identifiers into
 * Intent extras. onCreate reads them, asks for microphone and camera permission, and startCallFlow
 * then creates the engine and either joins the channel at once or waits for the answer button.
 * Engine callbacks, EventBus call events and click handlers all do their UI work on the main
 * thread, sharing the remoteViews and remoteUserIds maps, the layout mode, the call timer and the
 * static CallState flags. In meetings every participant's SurfaceView sits in remoteViews, and the
 * grid or the one-big-tile-plus-strip layout is rebuilt from that map whenever it changes.
 * onDestroy leaves the channel, destroys the engine and stops ringing and the floating-window
 * service.
 */
package com.solratra.weichat.call;

import android.Manifest.permission;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solratra.weichat.MyApplication;
import com.solratra.weichat.R;
import com.solratra.weichat.bean.message.ChatMessage;
import com.solratra.weichat.broadcast.BroadcastSender;
import com.solratra.weichat.call.openvcall.model.VideoProfiles;
import com.solratra.weichat.call.openvcall.ui.layout.GridVideoViewContainer;
import com.solratra.weichat.call.openvcall.ui.layout.LayoutAdapter;
import com.solratra.weichat.call.openvcall.ui.layout.SpacingDecoration;
import com.solratra.weichat.call.propeller.VideoStreamItem;
import com.solratra.weichat.call.propeller.ui.RtlLinearLayoutManager;
import com.solratra.weichat.db.LocalizedStrings;
import com.solratra.weichat.db.dao.ChatMessageDao;
import com.solratra.weichat.db.dao.FriendDao;
import com.solratra.weichat.helper.AvatarLoader;
import com.solratra.weichat.helper.StatusBarHelper;
import com.solratra.weichat.ui.base.BaseActivity;
import com.solratra.weichat.ui.groupchat.SelectContactsActivity;
import com.solratra.weichat.ui.meetting.ViewContainer.adapter.listener.RecyclerTouchListener;
import com.solratra.weichat.util.AppInstallChecker;
import com.solratra.weichat.util.BadgeUtil;
import com.solratra.weichat.util.OverlaySettings;
import com.solratra.weichat.util.TimeUtil;
import com.solratra.weichat.util.ToastUtil;
import com.solratra.weichat.view.ConfirmDialog;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.Subscribe;
import de.greenrobot.event.ThreadMode;

import io.agora.rtc.IAudioEffectManager;
import io.agora.rtc.IRtcEngineEventHandler;
import io.agora.rtc.RtcEngine;
import io.agora.rtc.video.VideoCanvas;
import io.agora.rtc.video.VideoEncoderConfiguration;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * Every button goes through the single onClick below. The RtcEngine event handler near the end of
 * the class drives most state changes once a channel is joined.
 */
public final class ImVideoCallActivity extends BaseActivity
        implements View.OnClickListener {

    public static final int MODE_SINGLE = 0;
    public static final int MODE_GROUP = 1;
    /**
     * Requested all at once by requestPermissions when the one permission it checks is missing.
     */
    private static final String[] REQUIRED_PERMISSIONS = {
            permission.RECORD_AUDIO, permission.CAMERA, permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * PERMISSION_REQUEST_CODE and audioPermissionCode share the value 0x16, so a microphone
     * request's result passes the first test in onRequestPermissionsResult. The camera uses 0x17.
     */
    private static final int PERMISSION_REQUEST_CODE = 0x16;
    private final int audioPermissionCode = 0x16;
    private final int cameraPermissionCode = 0x17;//摄像头权限

    /**
     * 参会人员的视频窗口
     */
    private final HashMap<Integer, VideoHolder> remoteViews = new HashMap<>();
    /**
     * Maps each numeric uid to its string form. In meetings it is seeded from the member list,
     * plus the caller's own uid when dialing. It is handed to the grid and the strip adapter next
     * to remoteViews, and its keys are what iv_add passes to the contact picker.
     */
    private final HashMap<Integer, String> remoteUserIds = new HashMap<>();
    /**
     * Holds MODE_GRID (0, the int default) or MODE_KEEP (1, set by switchToPropellerLayout);
     * engine callbacks read it to know which layout to rebuild.
     */
    public int layoutMode;

    private final int MODE_GRID = 0;
    private final int MODE_KEEP = 1;

    /**
     * 0 for an outgoing call and 1 for an incoming one, read from the "callOrReceive" extra with 0
     * as the default.
     */
    private int callDirection;

    private volatile int focusedUid = -1;
    private boolean broadcastMode = false;


    /**
     * readIntentExtras overwrites each of these with its extra, and the result is null when an
     * extra is absent.
     */
    private String uidText = "0", myUid = "0", friendUid = "0", myName = "", friendName = "";
    private String channel = "", appId = "", token = "";
    private String roomId, callnumber, filename, fromuserid, fromusername, objectId;
    private int conferenceType;
    /**
     * Member uids as strings from the "meetinglist" extra. It must be non-null when conferenceType
     * is 1 or 2, because readIntentExtras and sendMeetingInvite loop over its size.
     */
    private ArrayList<String> memberlist;
    /**
     * In meetings this is the user's own uid. In one-to-one calls onFirstRemoteVideoDecoded
     * overwrites it with the peer's uid, and the small-view tap, the video swap methods and
     * onUserOffline all rely on that value.
     */
    private int localUid = 0;

    private RtcEngine rtcEngine;

    private IAudioEffectManager audioEffectManager;

    private MediaPlayer mediaPlayer;
    private Vibrator vibrator;
    /**
     * Static, so the static playRingtone and stopRingtone share one player and one vibrator across
     * every screen that calls them.
     */
    private static MediaPlayer ringPlayer;
    private static Vibrator ringVibrator;
    private Map<Integer, View> viewCache = null;

    /**
     * One Timer thread runs callTimeTask every second once a call is confirmed. callStartTime is
     * reset at the same moment so that sendHangupMessage measures the talk time.
     */
    Timer callTimer = new Timer();
    private long callStartTime;
    private long callEndTime;
    private int elapsedSeconds;

    private final int NO_ANSWER_TIMEOUT = 30000;
    /**
     * Runs on the timer thread and posts to the UI thread. It counts only while CallState.inCall
     * is true, and because the count is shown before it is incremented, the first tick reads
     * 00:00.
     */
    TimerTask callTimeTask = new TimerTask() {
        @Override
        public void run() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (CallState.inCall == true) {
                        showCallTime(ImVideoCallActivity.this, (TextView) findViewCached(R.id.tv_calling_time), elapsedSeconds);

                        elapsedSeconds++;
                    }
                }
            });
        }
    };
    // 无人应答时离开频道并提示
    TimerTask noAnswerTask = new TimerTask() {
        @Override
        public void run() {
            // 回到主线程处理UI
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (CallState.inCall == false) {
                        if (rtcEngine != null) {
                            rtcEngine.leaveChannel();
                        }
                    }
                    ToastUtil.showToast(ImVideoCallActivity.this, "无人应答");
                }
            });
        }
    };

    private View floatView;
    private WindowManager windowManager;
    private android.view.WindowManager.LayoutParams floatLayoutParams;
    private LinearLayout floatContainer;

    private RelativeLayout rootLayout;

    private final void resumeMeetingActivity() {
        this.runOnUiThread(new EmptyTask());
    }

    /**
     * Reports a call ended before connecting: posts a CallEventMessage of type 113 carrying the
     * friend's uid, a localized text and the whole seconds since callStartTime, then clears the
     * in-call flag.
     */
    private final void sendCancelMessage() {
        callEndTime = System.currentTimeMillis();
        // The difference is in milliseconds, divided down to seconds; for example, a start of
        // 1,000,000 and an end of 1,065,400 give 65. Anything at or below zero is reported as 0.
        int seconds = (int) (callEndTime - callStartTime) / 1000;
        if (seconds <= 0) {
            seconds = 0;
        }
        EventBus bus = EventBus.getDefault();
        bus.post(new CallEventMessage(113,
                friendUid,
                LocalizedStrings.getString("JXSip_Canceled") + " "
                        + LocalizedStrings.getString("JX_VideoChat"),
                seconds));
        CallState.inCall = false;
    }

    /**
     * Identical to sendCancelMessage except for event type 114. img_end_call picks this one when
     * CallState.inCall is true.
     */
    private final void sendHangupMessage() {
        callEndTime = System.currentTimeMillis();
        int seconds = (int) (callEndTime - callStartTime) / 1000;
        if (seconds <= 0) {
            seconds = 0;
        }
        EventBus bus = EventBus.getDefault();
        bus.post(new CallEventMessage(114,
                friendUid,
                LocalizedStrings.getString("JXSip_Canceled") + " "
                        + LocalizedStrings.getString("JX_VideoChat"),
                seconds));
        CallState.inCall = false;
    }

    /**
     * Public entry point for this screen; it forwards every argument to the generic launch with
     * this class as the target.
     */
    public static final void launch(
            Context context,
            String uid,
            String myid,
            String friendid,
            String myname,
            String friendname,
            String channel,
            String appid,
            String token, int callOrReceive, int conferenceType, String roomId, String callnumber, String filename, String fromuserid,
            String fromusername, String objectId, ArrayList<String> memberlist
    ) {
        launch(ImVideoCallActivity.class, context, uid, myid, friendid, myname, friendname, channel, appid, token, callOrReceive,
                conferenceType, roomId, callnumber, filename, fromuserid, fromusername, objectId, memberlist);
    }

    /** Starts the call screen (this one, or the voice call's) on the call's extras. */
    static void launch(Class<? extends Activity> screen, Context context, String uid, String myid, String friendid,
                       String myname, String friendname, String channel, String appid, String token, int callOrReceive,
                       int conferenceType, String roomId, String callnumber, String filename, String fromuserid,
                       String fromusername, String objectId, ArrayList<String> memberlist) {
        // The extra keys written here must match those read in readIntentExtras, including
        // "firendName" for the friend's name and "meetinglist" for the members.
        Intent intent = new Intent(context, screen);
        intent.putExtra("myUid", myid);
        intent.putExtra("friendUid", friendid);
        intent.putExtra("myName", myname);
        intent.putExtra("firendName", friendname);
        intent.putExtra("channel", channel);
        intent.putExtra("appid", appid);
        intent.putExtra("token", token);
        intent.putExtra("callOrReceive", callOrReceive);
        intent.putExtra("uid", uid);
        intent.putExtra("conferenceType", conferenceType);
        intent.putExtra("roomId", roomId);
        intent.putExtra("callnumber", callnumber);
        intent.putExtra("filename", filename);
        intent.putExtra("fromuserid", fromuserid);
        intent.putExtra("fromusername", fromusername);
        intent.putExtra("objectId", objectId);
        intent.putStringArrayListExtra("meetinglist", memberlist);
        // NEW_TASK lets a non-Activity context such as a service or receiver start the screen, and
        // EXCLUDE_FROM_RECENTS keeps the call out of the recent-apps list.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        context.startActivity(intent);
    }

    /**
     * The transparent status bar is applied to the window before super.onCreate. initViews reads
     * the extras and may already start the call before the flags below are set.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // 透明状态栏
        StatusBarHelper.setTransparentStatusBar(getWindow());

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_im_video_call);

        initViews();

        CallState.inCall = true;
        // Any conferenceType other than 0 marks a group call for the rest of the app.
        CallState.inGroupCall = conferenceType != 0;
        registerCallReceiver();
        // Set here so that a call cancelled before anyone answers still reports the seconds the
        // screen was open.
        callStartTime = System.currentTimeMillis();

    }

    /**
     * Copies the launch extras into fields and, for meetings, seeds a placeholder tile for every
     * member.
     */
    private final void readIntentExtras() {

        Intent intent = getIntent();

        myUid = intent.getStringExtra("myUid");
        friendUid = intent.getStringExtra("friendUid");
        myName = intent.getStringExtra("myName");
        friendName = intent.getStringExtra("firendName");
        channel = intent.getStringExtra("channel");
        appId = intent.getStringExtra("appid");
        token = intent.getStringExtra("token");
        callDirection = intent.getIntExtra("callOrReceive", 0x00);
        uidText = intent.getStringExtra("uid");
        if (uidText == null) {
            // Without a "uid" extra the method stops here: localUid and conferenceType stay 0 and
            // memberlist stays null, so the screen takes the one-to-one path.
            return;
        }
        // Integer.valueOf throws NumberFormatException on a non-numeric uid, which ends onCreate.
        localUid = Integer.valueOf(uidText);
        conferenceType = intent.getIntExtra("conferenceType", 0);
        roomId = intent.getStringExtra("roomId");
        callnumber = intent.getStringExtra("callnumber");
        filename = intent.getStringExtra("filename");
        fromuserid = intent.getStringExtra("fromuserid");
        fromusername = intent.getStringExtra("fromusername");
        objectId = intent.getStringExtra("objectId");
        memberlist = intent.getStringArrayListExtra("meetinglist");

        // Types 1 and 2 seed each member with a holder that has no surface yet, so the grid can
        // show a tile before any video arrives; onFirstRemoteVideoDecoded fills it in later.
        if (conferenceType > 0 && conferenceType < 3) {
            // 初始化参加会议人员和人员的渲染窗口
            for (int i = 0; i < memberlist.size(); i++) {
                remoteUserIds.put(Integer.valueOf(memberlist.get(i)), memberlist.get(i));
                remoteViews.put(Integer.valueOf(memberlist.get(i)),
                        new VideoHolder(null, false));
            }
            // Only the caller adds its own uid to remoteUserIds here.
            if (callDirection == 0) {
                remoteUserIds.put(localUid, uidText);
            }
        }

    }

    /**
     * Returns true if the permission is already granted. Otherwise it starts the system prompt for
     * just that permission and returns false, and the answer arrives in onRequestPermissionsResult
     * under requestCode.
     */
    private final boolean checkPermission(String permissions, int requestCode) {
        if (ContextCompat.checkSelfPermission(this, permissions)
                != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(this,
                    new String[]{permissions},
                    requestCode);
            return false;
        }
        return true;
    }

    /**
     * Checks a single permission, but when it is missing it asks for all three in
     * REQUIRED_PERMISSIONS under the given code.
     */
    private boolean requestPermissions(String permissions, int requestCode) {

        if (ContextCompat.checkSelfPermission(this, permissions)
                != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(this, REQUIRED_PERMISSIONS, requestCode);
            return false;
        }

        return true;
    }

    /**
     * Only the first grant result is looked at. A denial ends the call. A grant rechecks the
     * camera, which may raise a second prompt with code 0x17 whose answer returns here. For
     * example, if the microphone is granted and the camera is then granted, the second pass finds
     * both held and starts the call.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            @NonNull String[] permissions,
            @NonNull int[] grantResults
    ) {

        if (requestCode == PERMISSION_REQUEST_CODE || requestCode == cameraPermissionCode) {
            boolean granted =
                    grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;

            if (!granted) {
                finishCall();

            } else if (checkPermission(permission.CAMERA, cameraPermissionCode)) {
                startCallFlow();
            }
        }
    }

    /**
     * Clears the in-call flag before finishing, so other screens stop treating a call as active.
     */
    private final void finishCall() {
        CallState.inCall = false;
        finish();
    }

    public void setFocusedUid(int uid) {
        focusedUid = uid;
    }

    /**
     * Builds a one-entry map from uid to 1 (enabled) or 0, passes it as the disabled argument, and
     * refreshes whichever view shows that uid. In MODE_KEEP the grid holds only the kept user, so
     * any other uid is refreshed through the strip adapter with the kept uid first.
     */
    private void setRemoteVideoEnabled(int uid, boolean enabled) {
        final HashMap<Integer, Integer> disabled = new HashMap<>();
        disabled.put(uid, enabled ? 1 : 0);

        if (layoutMode == MODE_GRID) {
            gridContainer.updateLayout(remoteViews, remoteUserIds, uid, disabled, null);
        } else if (layoutMode == MODE_KEEP) {
            VideoStreamItem keeper = gridContainer.getItem(0);

            if (keeper.uid == uid) {
                gridContainer.updateLayout(remoteViews, remoteUserIds, uid, disabled, null);
            } else {
                layoutAdapter.updateLayout(remoteViews, remoteUserIds, keeper.uid, disabled, null);
            }
        }
    }


    /**
     * With checked true, binds the surface to the local camera for uid and starts the preview;
     * with false, it only stops the preview. It does nothing while the engine is null.
     */
    protected void setupLocalPreview(boolean checked, SurfaceView surfaceV, int uid) {
        if (checked) {
            // Start local video rendering logic
            if (rtcEngine != null) {
                rtcEngine.setupLocalVideo(new VideoCanvas(surfaceV, 1, uid));
                rtcEngine.startPreview();
            }
        } else {
            // Stop local video rendering
            if (rtcEngine != null) {
                rtcEngine.stopPreview();
            }
        }
    }

    /**
     * 初始化，创建RTCEngine //渲染视频到界面
     */
    private final void initRtcEngine() {
        try {
            rtcEngine = RtcEngine.create(this, appId, rtcEventHandler);

            if (conferenceType != 0) {
                // Both indexes come from the preference helpers below, which clamp them to the
                // table lengths, so the array lookups stay in range.
                rtcEngine.setVideoEncoderConfiguration(new VideoEncoderConfiguration(VideoProfiles.DIMENSIONS[getVideoProfileIndex()],
                        VideoProfiles.FRAME_RATES[getFrameRateIndex()],
                        0,
                        VideoEncoderConfiguration.ORIENTATION_MODE.ORIENTATION_MODE_FIXED_PORTRAIT));
                gridContainer = (GridVideoViewContainer) findViewCached(R.id.grid_video_view_container);

                // A tap on a grid tile toggles between the grid and the kept-user layout; long
                // press and double tap do nothing.
                gridContainer.setItemEventHandler(new RecyclerTouchListener.ItemClickListener() {
                    @Override
                    public void onItemLongClick(View view, int position) {
                        ImVideoCallActivity.this.onItemLongClick(view, position);
                    }

                    @Override
                    public void onItemClick(View view, int position) {
                        onGridItemClick(view, position);
                    }

                    @Override
                    public void onItemDoubleTap(View view, int position) {
                    }
                });
            }

            if (rtcEngine != null) {
                if (conferenceType != 0) {
                    rtcEngine.setChannelProfile(0);
                    rtcEngine.enableVideo();
                    rtcEngine.enableAudioVolumeIndication(200, 3, false); // 200ms 3 false
                } else {
                    rtcEngine.enableVideo();
                    rtcEngine.setVideoProfile(30, false);
                }

                // Audio starts on the loudspeaker; img_speaker can change it later.
                rtcEngine.setDefaultAudioRoutetoSpeakerphone(true);
            }

            // The meeting's own camera tile is stored in remoteViews under localUid, so the grid
            // renders the user alongside the others. The grid is cleared before setup so that no
            // stale views remain.
            if (conferenceType != 0) {
                // Set up local video
                SurfaceView localSurface = RtcEngine.CreateRendererView(this);
                setupLocalPreview(true, localSurface, localUid);
                localSurface.setZOrderOnTop(false);
                localSurface.setZOrderMediaOverlay(false);
                remoteViews.put(localUid, new VideoHolder(localSurface, false));
                gridContainer.removeAllViews();
                gridContainer.setup(this, localUid, remoteViews, remoteUserIds, broadcastMode);
            } else {// 一对一呼出时在小窗口显示本地画面
                // Only the caller shows its preview at this point. A callee adds the small local
                // view when it taps answer.
                if (callDirection == 0) {
                    SurfaceView localSurface1 = RtcEngine.CreateRendererView(this);
                    localSurface1.setZOrderMediaOverlay(true);
                    findViewCached(R.id.small_video_view_container).setVisibility(View.VISIBLE);
                    ((FrameLayout) findViewCached(R.id.small_video_view_container)).addView(localSurface1);
                    if (rtcEngine != null) {
                        rtcEngine.setupLocalVideo(new VideoCanvas(localSurface1, 3, 0));
                    }
                }
            }
            if (rtcEngine != null) {
                audioEffectManager = rtcEngine.getAudioEffectManager();
            }
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
            throw new RuntimeException("NEED TO check rtc sdk init fatal error\n" + Log.getStackTraceString(e));
        }
    }

    /**
     * Asks the engine to join under localUid. The outcome arrives later in onJoinChannelSuccess,
     * which starts the timer or sends invitations.
     */
    private final void joinChannel() {

        // Join the specified channel after engine initialized
        if (rtcEngine != null) {
            rtcEngine.joinChannel(token, channel, "Extra Optional Data", localUid);
            // In meetings the volume keys are set to control the voice-call stream.
            if (conferenceType != 0) {
                setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
            }
        }
    }

    /**
     * Stops at once when no app id was passed, since no engine can be created without one.
     * Otherwise it creates the engine and then branches on direction and conferenceType.
     */
    private final void startCallFlow() {
        if (TextUtils.isEmpty(appId)) {
            finishCall();
            return;
        }
        initRtcEngine();
        if (callDirection == 0) {// 主动呼叫出去
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    findViewCached(R.id.lin_receive).setVisibility(View.GONE);
                    findViewCached(R.id.lin_call).setVisibility(View.VISIBLE);
                    findViewCached(R.id.tv_tip).setVisibility(View.VISIBLE);
                    findViewCached(R.id.tv_calling_time).setVisibility(View.GONE);
                    TextView tv_tip = (TextView) findViewCached(R.id.tv_tip);

                    if (conferenceType == 0) {
                        tv_tip.setText("正在呼叫中...");
                    } else {
                        tv_tip.setVisibility(View.GONE);
                    }
                }
            });
            // The invitation itself is sent from onJoinChannelSuccess, so the other side is only
            // invited after the caller is in the channel.
            joinChannel();
        } else if (callDirection == 1) {// 接收到呼叫或会议邀请

            // Incoming types 0 to 2 ring and show the answer controls; the channel is joined only
            // when img_answer is tapped.
            if (conferenceType < 3) {// 会议和视频通话
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        findViewCached(R.id.lin_receive).setVisibility(View.VISIBLE);
                        findViewCached(R.id.lin_call).setVisibility(View.GONE);
                        findViewCached(R.id.tv_tip).setVisibility(View.VISIBLE);
                        findViewCached(R.id.tv_calling_time).setVisibility(View.GONE);
                        TextView tv_tip = (TextView) findViewCached(R.id.tv_tip);
                        if (conferenceType == 0) {
                            tv_tip.setText("邀请您进行视频通话...");
                            playRingtone(ImVideoCallActivity.this);
                        } else {
                            tv_tip.setText("邀请您进行视频会议...");
                            playRingtone(ImVideoCallActivity.this);
                        }
                    }
                });
            } else if (conferenceType == 3) {
                joinChannel();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        findViewCached(R.id.lin_receive).setVisibility(View.GONE);
                        findViewCached(R.id.lin_call).setVisibility(View.VISIBLE);
                        findViewCached(R.id.tv_tip).setVisibility(View.GONE);
                        findViewCached(R.id.tv_calling_time).setVisibility(View.VISIBLE);
                        noAnswerTask.cancel();
                        ImageView iv_float = (ImageView) findViewCached(R.id.iv_float);
                        iv_float.setVisibility(View.VISIBLE);
                    }
                });
            }
        }
    }

    /**
     * Back is swallowed while the screen is open; only the end or refuse buttons, or a remote
     * event, close it.
     */
    @Override
    public void onBackPressed() {
        ToastUtil.showToast(ImVideoCallActivity.this, "正在通话中，请先停止通话");
    }

    /**
     * Every listed view reports to onClick. initViews calls this after startCallFlow.
     */
    public final void bindClickListeners() {
        findViewCached(R.id.img_answer).setOnClickListener(this);
        findViewCached(R.id.img_refuse).setOnClickListener(this);

        findViewCached(R.id.img_mute).setOnClickListener(this);
        findViewCached(R.id.img_end_call).setOnClickListener(this);
        findViewCached(R.id.img_switch_camera).setOnClickListener(this);
        findViewCached(R.id.img_speaker).setOnClickListener(this);

        findViewCached(R.id.iv_float).setOnClickListener(this);
        findViewCached(R.id.small_video_view_container).setOnClickListener(this);
        findViewCached(R.id.iv_add).setOnClickListener(this);
    }

    /**
     * Reads the saved encoder-size index, 2 by default. A stored index above the last entry of
     * DIMENSIONS is replaced by 2 and saved back; for example, with five sizes a stored 7 becomes
     * 2.
     */
    private int getVideoProfileIndex() {
        SharedPreferences pref =
                PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
        int profileIndex = pref.getInt("pref_profile_index", 2);

        if (profileIndex > VideoProfiles.DIMENSIONS.length - 1) {
            profileIndex = 2;

            // save the new value
            SharedPreferences.Editor editor = pref.edit();
            editor.putInt("pref_profile_index", profileIndex);
            editor.apply();
        }

        return profileIndex;
    }

    /**
     * Same rule as the profile index, for the frame-rate table: key "pref_ENC_fps", default 3, and
     * out-of-range values are reset to 3 and saved.
     */
    private int getFrameRateIndex() {
        SharedPreferences pref =
                PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
        String frameRateKey = "pref_ENC_fps";

        int frameRateIndex = pref.getInt(frameRateKey, 3);

        if (frameRateIndex > VideoProfiles.FRAME_RATES.length - 1) {
            frameRateIndex = 3;

            // save the new value
            SharedPreferences.Editor editor = pref.edit();
            editor.putInt(frameRateKey, frameRateIndex);
            editor.apply();
        }

        return frameRateIndex;
    }

    /**
     * The extras must be read first, because every visibility choice below depends on
     * conferenceType.
     */
    public final void initViews() {
        readIntentExtras();
        findViewCached(R.id.img_switch_camera).setSelected(true);
        // One-to-one calls show the friend's avatar and name and hide the add button. Meeting
        // types 1 to 3 hide both and show the add button.
        if (conferenceType == 0) {
            AvatarLoader.getInstance().displayAvatar(friendName, friendUid, (ImageView) findViewCached(R.id.img_portrait), true);
            ((TextView) findViewCached(R.id.tv_name)).setText(friendName);
            findViewCached(R.id.iv_add).setVisibility(View.GONE);
            findViewCached(R.id.small_video_view_container).setVisibility(View.GONE);
        } else if (conferenceType < 3) {
            findViewCached(R.id.img_portrait).setVisibility(View.GONE);
            findViewCached(R.id.tv_name).setVisibility(View.GONE);
            findViewCached(R.id.iv_add).setVisibility(View.VISIBLE);
        } else if (conferenceType == 3) {
            findViewCached(R.id.img_portrait).setVisibility(View.GONE);
            findViewCached(R.id.tv_name).setVisibility(View.GONE);
            findViewCached(R.id.iv_add).setVisibility(View.VISIBLE);
        }

        // One-to-one calls use the big and small frames; meetings use the grid and the strip dock.
        if (conferenceType != 0) {
            findViewCached(R.id.big_video_view_container).setVisibility(View.GONE);
            findViewCached(R.id.small_video_view_container).setVisibility(View.GONE);
        } else {
            findViewCached(R.id.grid_video_view_container).setVisibility(View.GONE);
            findViewCached(R.id.small_video_view_dock).setVisibility(View.GONE);
        }

        // The camera is checked only after the microphone is granted. If either prompt appears,
        // startCallFlow waits for onRequestPermissionsResult.
        if (checkPermission(permission.RECORD_AUDIO, audioPermissionCode)) {
            if (checkPermission(permission.CAMERA, cameraPermissionCode)) {
                startCallFlow();
            }
        }
        EventBus.getDefault().register(this);
        bindClickListeners();
    }

    private void onItemLongClick(View view, int itemPos) {
    }

    /**
     * Does nothing with fewer than two entries or on a tile without a surface. A tile whose uid is
     * 0 stands for the user, and localUid is used for it.
     */
    private void onGridItemClick(View view, int position) {
        if (remoteViews.size() < 2) {
            return; // means only one peer
        }
        VideoStreamItem info = gridContainer.getItem(position);
        if (info.surface == null) {
            return;
        }
        int uid;
        uid = info.uid == 0 ? localUid : info.uid;

        // From the grid, the tapped user becomes the big tile; from the kept layout, any tap
        // returns to the grid.
        if (layoutMode == MODE_GRID && remoteViews.size() != 1) {
            switchToPropellerLayout(uid);
        } else {
            switchToGridLayout();
        }
    }

    /**
     * Any tap on a strip tile returns to the grid.
     */
    private void onSmallItemClick(View view, int position) {
        switchToGridLayout();
    }

    /**
     * Hides the strip dock, rebuilds the grid from every entry in remoteViews, and then sets
     * remote priorities for the first few grid positions.
     */
    private void switchToGridLayout() {
        if (smallVideoDock != null) {
            smallVideoDock.setVisibility(View.GONE);
        }

        gridContainer.removeAllViews(); // we mark grid as default layout
        gridContainer.setup(this, localUid, remoteViews, remoteUserIds, broadcastMode);
        layoutMode = MODE_GRID;
        int cntMax = remoteViews.size();
        // At most five positions get a priority. The first remote uid among them gets 50 and the
        // rest get 100; for example, with positions [own, 201, 202], 201 gets 50 and 202 gets 100.
        // getItem must return an item for each of these positions.
        if (cntMax > 5) {
            cntMax = 5;
        }
        // 第一个远端用户设为高优先级，其余为普通优先级
        boolean firstRemote = true;
        for (int i = 0; i < cntMax; i++) {
            int tmpVid = gridContainer.getItem(i).uid;
            if (localUid != tmpVid) {
                if (firstRemote) {
                    if (rtcEngine != null) {
                        rtcEngine.setRemoteUserPriority(tmpVid, 50);
                    }
                    firstRemote = false;
                } else if (rtcEngine != null) {
                    rtcEngine.setRemoteUserPriority(tmpVid, 100);
                }
            }
        }
    }

    /**
     * Makes keepUid the single big tile and moves everyone into the strip. keepUid must map to a
     * holder with a non-null surface.
     */
    private void switchToPropellerLayout(int keepUid) {
        HashMap<Integer, VideoHolder> toBeConstructView = new HashMap<>(1);
        toBeConstructView.put(keepUid, remoteViews.get(keepUid));
        // Every surface is raised into the overlay layers, so strip tiles draw above the big one.
        // The kept surface is then lowered again, so it stays beneath them.
        for (VideoHolder holder : remoteViews.values()) {
            SurfaceView surface = holder.view;
            if (surface == null) {
                continue;
            }
            surface.setZOrderOnTop(true);
            surface.setZOrderMediaOverlay(true);
        }
        remoteViews.get(keepUid).view.setZOrderOnTop(false);
        remoteViews.get(keepUid).view.setZOrderMediaOverlay(false);
        // The grid is rebuilt with only the kept user, so getItem(0) returns that user in
        // MODE_KEEP.
        gridContainer.setup(this, keepUid, toBeConstructView, remoteUserIds, broadcastMode);
        initSmallVideoList(keepUid);
        layoutMode = MODE_KEEP;
        onMemberCountChanged(remoteViews.size());
    }

    private LayoutAdapter layoutAdapter;
    private RelativeLayout smallVideoDock;

    /**
     * The strip's ViewStub is inflated only on first use, and its RecyclerView is then filled from
     * remoteViews with firstUid at the front.
     */
    private void initSmallVideoList(int firstUid) {
        if (smallVideoDock == null) {
            ViewStub stub = (ViewStub) findViewCached(R.id.small_video_view_dock);
            smallVideoDock = (RelativeLayout) stub.inflate();
        }

        // Exactly two entries (the user and one other) use the right-to-left layout manager.
        boolean isSmallViewRTL = remoteViews.size() == 2;

        RecyclerView recycler = (RecyclerView) findViewCached(R.id.small_video_view_container_new);
        boolean create = false;
        // The adapter is created once with firstUid. On later calls the existing adapter is
        // pointed at the current localUid and re-laid out with the new first user.
        if (layoutAdapter == null) {
            layoutAdapter = new LayoutAdapter(this, localUid, firstUid, remoteViews, remoteUserIds);
            layoutAdapter.setSingleRowMode(true);
            create = true;
        }
        LayoutAdapter adapter = layoutAdapter;

        recycler.setHasFixedSize(true);
        if (isSmallViewRTL) {
            recycler.setLayoutManager(new RtlLinearLayoutManager(getApplicationContext(),
                    LinearLayoutManager.HORIZONTAL,
                    false));
        } else {
            recycler.setLayoutManager(new LinearLayoutManager(getApplicationContext(),
                    LinearLayoutManager.HORIZONTAL,
                    false));
        }
        recycler.addItemDecoration(new SpacingDecoration());
        recycler.setAdapter(adapter);

        recycler.addOnItemTouchListener(new RecyclerTouchListener(getBaseContext(), new RecyclerTouchListener.ItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                onSmallItemClick(view, position);
            }

            @Override
            public void onItemLongClick(View view, int position) {
            }

            @Override
            public void onItemDoubleTap(View view, int position) {
            }
        }));

        recycler.setDrawingCacheEnabled(true);
        recycler.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_AUTO);

        if (!create) {
            adapter.setLocalUid(localUid);
            adapter.updateLayout(remoteViews, remoteUserIds, firstUid, null, null);
        }

        // The user's own stream is skipped. The kept user gets priority 50 and every other remote
        // gets 100.
        for (Integer tmpKey : remoteViews.keySet()) {
            if (localUid != tmpKey) {
                // Ignore local video stream
                if (tmpKey == firstUid) {
                    if (rtcEngine != null) {
                        rtcEngine.setRemoteUserPriority(tmpKey, 50);
                    }
                    continue;
                }
                if (rtcEngine != null) {
                    rtcEngine.setRemoteUserPriority(tmpKey, 100);
                }
            }
        }

        recycler.setVisibility(View.VISIBLE);
        smallVideoDock.setVisibility(View.VISIBLE);
    }

    private void onMemberCountChanged(int memberCount) {
    }

    /**
     * After clearing, findViewCached looks each id up again.
     */
    public void clearViewCache() {
        if (viewCache != null) {
            viewCache.clear();
        }
    }

    /**
     * Acts only on type 112, the type sendConnectMessage sends when the callee joins. It starts
     * the timer, restarts the duration count, swaps in the in-call controls and cancels the
     * no-answer task.
     */
    @Subscribe(threadMode = ThreadMode.MainThread)
    public void onCallAnswered(CallConnectedEvent event) {
        if (event.type == 112) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    elapsedSeconds = 0;
                    callTimer.schedule(callTimeTask, 0, 1000);
                    callStartTime = System.currentTimeMillis();
                    findViewCached(R.id.lin_receive).setVisibility(View.GONE);
                    findViewCached(R.id.lin_call).setVisibility(View.VISIBLE);
                    findViewCached(R.id.tv_tip).setVisibility(View.GONE);
                    findViewCached(R.id.tv_calling_time).setVisibility(View.VISIBLE);
                    noAnswerTask.cancel();
                    ImageView iv_float = (ImageView) findViewCached(R.id.iv_float);
                    iv_float.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    /**
     * Same UI switch as onCallAnswered, for any CallAnsweredEvent, with no type check.
     */
    @Subscribe(threadMode = ThreadMode.MainThread)
    public void onCallConnected(CallAnsweredEvent event) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                elapsedSeconds = 0;
                callTimer.schedule(callTimeTask, 0, 1000);
                callStartTime = System.currentTimeMillis();
                findViewCached(R.id.lin_receive).setVisibility(View.GONE);
                findViewCached(R.id.lin_call).setVisibility(View.VISIBLE);
                findViewCached(R.id.tv_tip).setVisibility(View.GONE);
                findViewCached(R.id.tv_calling_time).setVisibility(View.VISIBLE);
                noAnswerTask.cancel();
                ImageView iv_float = (ImageView) findViewCached(R.id.iv_float);
                iv_float.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Closes the screen only when the cancel message comes from the user's own account or from
     * this call's friend; cancels from anyone else are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MainThread)
    public void onCallEnded(CallCancelEvent event) {
        if (event.message.getFromUserId().equals(myUid)
                || event.message.getFromUserId().equals(friendUid)) {
            finishCall();
        }
    }

    /**
     * Coming back from the floating window clears the flag, so showCallTime stops broadcasting
     * time updates to it.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        CallState.showFloating = false;
    }

    /**
     * Memoises findViewById per id in a lazily created map. A null result is stored too, but since
     * get returns null again, the next call simply looks it up anew.
     */
    public View findViewCached(int id) {
        if (viewCache == null) {
            viewCache = new HashMap<Integer, View>();
        }

        View target = viewCache.get(id);
        if (target == null) {
            target = findViewById(id);
            viewCache.put(id, target);
        }
        return target;
    }

    /**
     * Stops the no-answer task, sends a refusal only for one-to-one calls (meeting invites just
     * close), and finishes.
     */
    private final void cancelCall() {
        noAnswerTask.cancel();

        if (conferenceType == 0) {
            sendRefuseMessage();
        }

        finishCall();
    }

    // 发送 通话开始 消息
    private void sendConnectMessage() {
        ChatMessage message = new ChatMessage();
        message.setType(112);
        message.setContent("");

        message.setFromUserId(myUid);
        message.setToUserId(friendUid);
        message.setPacketId(UUID.randomUUID().toString()
                .replaceAll("-", ""));
        message.setFromUserName(myName);
        message.setTimeSend(TimeUtil.currentTimeSeconds());

        coreManager.sendChatMessage(friendUid, message);
    }

    //发送视频呼叫信息
    private final void sendInviteMessage() {
        if (callDirection == 0) {
            ChatMessage message = new ChatMessage();
            message.setType(110);
            message.setContent(LocalizedStrings.getString("JXSip_invite") + " " + LocalizedStrings.getString("JX_VideoChat"));

            message.setFromUserId(myUid);
            message.setFromUserName(myName);
            if (!TextUtils.isEmpty(channel)) {
                message.setFilePath(channel);
            }

            message.setPacketId(UUID.randomUUID().toString()
                    .replaceAll("-", ""));
            message.setTimeSend(TimeUtil.currentTimeSeconds());

            coreManager.sendChatMessage(friendUid, message);
        }
    }

    /**
     * The refusal (type 113) is saved to local chat history first. The per-chat UI refresh and the
     * friend's last-message update happen only when that save returns true; the send and the
     * general UI broadcast happen either way.
     */
    private void sendRefuseMessage() {
        ChatMessage message = new ChatMessage();

        message.setType(113);
        message.setMySend(true);
        message.setFromUserId(myUid);
        message.setFromUserName(myName);
        message.setToUserId(friendUid);
        message.setContent(LocalizedStrings.getString("JXSip_Canceled") + " " + LocalizedStrings.getString("JX_VideoChat"));
        message.setPacketId(UUID.randomUUID().toString().replaceAll("-", ""));
        message.setTimeSend(TimeUtil.currentTimeSeconds());

        if (ChatMessageDao.getInstance().saveNewSingleChatMessage(myUid, friendUid, message)) {
            BroadcastSender.broadcastMsgUiUpdateSingle(this, friendUid);
            FriendDao.getInstance().updateLastMessage(myUid, friendUid, friendName, 0, message, false);
        }

        coreManager.sendChatMessage(friendUid, message);

        BroadcastSender.broadcastMsgUiUpdate(this);
    }

    //发送会议呼叫信息
    private final void sendMeetingInvite() {
        if (callDirection == 0) {
            ChatMessage message = new ChatMessage();
            message.setType(115);
            message.setContent("邀请您视频会议");

            message.setFromUserId(myUid);
            message.setFromUserName(myName);
            message.setReSendCount(3);

            String meetingpos = "{  \"members\" : [   ";
            for (int i = 0; i < memberlist.size(); i++) {
                meetingpos += "\"" + memberlist.get(i) + "\",";
            }
            meetingpos += "\"" + uidText + "\"]" + ",";
            meetingpos += "\"channel\":" + "\"" + channel + "\"" + "}";
            message.setFilePath(meetingpos);
            message.setObjectId(objectId);

            message.setTimeSend(TimeUtil.currentTimeSeconds());

            // One message object is reused for each member. The recipient and a fresh packet id
            // are set before each send, and the invite is then saved and set as the last message
            // under the user's own id.
            for (int i = 0; i < memberlist.size(); i++) {
                message.setToUserId(memberlist.get(i));
                message.setPacketId(UUID.randomUUID().toString().replaceAll("-", ""));
                coreManager.sendChatMessage(memberlist.get(i), message);
                ChatMessageDao.getInstance().saveNewSingleChatMessage(coreManager.getSelf().getUserId(), memberlist.get(i), message);

                FriendDao.getInstance().updateLastMessage(coreManager.getSelf().getUserId(), memberlist.get(i), null, 0, message, false);
            }
        }
    }

    /** Shows a call's running time on its screen, and on the floating window while the call is minimised. */
    static void showCallTime(Context context, TextView view, int seconds) {
        if (CallState.showFloating) {
            String strtime = formatElapsed(seconds * 1000);
            // 更新悬浮窗的UI
            Intent intent = new Intent("Refresh_Floating");
            intent.putExtra("time", strtime);
            context.sendBroadcast(intent);
        }
        view.setText(formatElapsed(seconds * 1000));
    }

    /**
     * Formats the millisecond count as the minutes and seconds of that instant past the epoch in
     * the default time zone. Only mm:ss is shown, so with a whole-hour offset 65 seconds reads
     * "01:05" and 3,661 seconds reads "01:01".
     */
    public static String formatElapsed(long elapsed) {
        SimpleDateFormat format = new SimpleDateFormat("mm:ss");
        return format.format(new Date(elapsed));
    }

    /**
     * Flipped by a tap on the small view. swapVideoViews and restoreVideoViews use it to choose
     * which new surface goes in which frame.
     */
    private boolean localOnBig = true;

    /**
     * Both frames are emptied and given new surfaces each time. surfaceV1 is always bound to the
     * remote uid held in localUid and surfaceV2 to the camera; localOnBig only decides which frame
     * each one lands in. The small one is placed in the media-overlay layer so it draws above the
     * big one.
     */
    private final void swapVideoViews() {
        FrameLayout big_video_view_container = (FrameLayout) findViewCached(R.id.big_video_view_container);
        FrameLayout small_video_view_container = (FrameLayout) findViewCached(R.id.small_video_view_container);

        big_video_view_container.removeAllViews();
        small_video_view_container.removeAllViews();

        SurfaceView surfaceV1 = RtcEngine.CreateRendererView(this);
        SurfaceView surfaceV2 = RtcEngine.CreateRendererView(this);

        if (localOnBig) {
            // 设置小视图
            surfaceV2.setZOrderMediaOverlay(true);
            small_video_view_container.addView(surfaceV2);
            // 设置大视图
            big_video_view_container.addView(surfaceV1);
        } else {
            // 设置小视图
            surfaceV1.setZOrderMediaOverlay(true);
            small_video_view_container.addView(surfaceV1);
            // 设置大视图
            big_video_view_container.addView(surfaceV2);
        }

        if (rtcEngine != null) {
            rtcEngine.setupRemoteVideo(new VideoCanvas(surfaceV1, 3, localUid));
            rtcEngine.setupLocalVideo(new VideoCanvas(surfaceV2, 3, 0));
        }
    }

    /**
     * Fixed placement: the peer fills the big frame and the user's camera goes in the small one.
     * The camera-off path uses it before hiding the small frame.
     */
    private final void setLocalPreviewSmall() {

        FrameLayout big_video_view_container = (FrameLayout) findViewCached(R.id.big_video_view_container);
        FrameLayout small_video_view_container = (FrameLayout) findViewCached(R.id.small_video_view_container);

        big_video_view_container.removeAllViews();
        small_video_view_container.removeAllViews();

        SurfaceView surfaceV1 = RtcEngine.CreateRendererView(this);
        SurfaceView surfaceV2 = RtcEngine.CreateRendererView(this);
        surfaceV2.setZOrderMediaOverlay(true);
        small_video_view_container.addView(surfaceV2);
        big_video_view_container.addView(surfaceV1);
        if (rtcEngine != null) {
            rtcEngine.setupRemoteVideo(new VideoCanvas(surfaceV1, 3, localUid));
            rtcEngine.setupLocalVideo(new VideoCanvas(surfaceV2, 3, 0));
        }
    }

    /**
     * Puts the user's camera in the big frame and the peer in the small one. It is used when the
     * peer turns its camera off and the small frame is then hidden, leaving only the user's
     * picture full size.
     */
    private final void setRemotePreviewSmall() {
        FrameLayout big_video_view_container = (FrameLayout) findViewCached(R.id.big_video_view_container);
        FrameLayout small_video_view_container = (FrameLayout) findViewCached(R.id.small_video_view_container);

        big_video_view_container.removeAllViews();
        small_video_view_container.removeAllViews();

        SurfaceView surfaceV1 = RtcEngine.CreateRendererView(this);
        SurfaceView surfaceV2 = RtcEngine.CreateRendererView(this);
        surfaceV1.setZOrderMediaOverlay(true);
        small_video_view_container.addView(surfaceV1);
        big_video_view_container.addView(surfaceV2);
        if (rtcEngine != null) {
            rtcEngine.setupRemoteVideo(new VideoCanvas(surfaceV1, 3, localUid));
            rtcEngine.setupLocalVideo(new VideoCanvas(surfaceV2, 3, 0));
        }
    }

    /**
     * Same placement rule as swapVideoViews with the current localOnBig, so turning a camera back
     * on returns to whichever arrangement was chosen last.
     */
    private final void restoreVideoViews() {
        FrameLayout big_video_view_container = (FrameLayout) findViewCached(R.id.big_video_view_container);
        FrameLayout small_video_view_container = (FrameLayout) findViewCached(R.id.small_video_view_container);

        big_video_view_container.removeAllViews();
        small_video_view_container.removeAllViews();

        SurfaceView surfaceV1 = RtcEngine.CreateRendererView(this);
        SurfaceView surfaceV2 = RtcEngine.CreateRendererView(this);

        if (localOnBig) {
            // 设置小视图
            surfaceV2.setZOrderMediaOverlay(true);
            small_video_view_container.addView(surfaceV2);
            // 设置大视图
            big_video_view_container.addView(surfaceV1);
        } else {
            // 设置小视图
            surfaceV1.setZOrderMediaOverlay(true);
            small_video_view_container.addView(surfaceV1);
            // 设置大视图
            big_video_view_container.addView(surfaceV2);
        }

        if (rtcEngine != null) {
            rtcEngine.setupRemoteVideo(new VideoCanvas(surfaceV1, 3, localUid));
            rtcEngine.setupLocalVideo(new VideoCanvas(surfaceV2, 3, 0));
        }
    }

    /**
     * Engine teardown happens only when an app id was given, which matches startCallFlow's early
     * exit where no engine is created.
     */
    @Override
    public void onDestroy() {
        if (!TextUtils.isEmpty(appId)) {
            if (rtcEngine != null) {
                rtcEngine.leaveChannel();
            }
            RtcEngine.destroy();

            noAnswerTask.cancel();

            // Called on the main thread, runOnUiThread runs this at once. Errors while stopping
            // the ring or vibration are caught, so the rest of teardown still runs.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        stopRingtone();

                        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                            mediaPlayer.stop();
                        }
                        if (vibrator != null) {
                            vibrator.cancel();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        CallState.inCall = false;
        stopService(new Intent(this, JitsiFloatService.class));    // a call ended while minimised takes its window along

        // Both registrations made during creation are undone before super.onDestroy.
        EventBus.getDefault().unregister(this);

        unregisterCallReceiver();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * 返回是否有浮窗权限
     *
     * @param context
     * @return
     */
    public boolean hasOverlayPermission(Context context) {
        // 这个权限在api 19以前是默认有的
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return true;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            try {
                Class clz = Class.forName("android.content.Context");
                Field field = clz.getDeclaredField("APP_OPS_SERVICE");
                field.setAccessible(true);
                Object object = field.get(clz);
                if (!(object instanceof String)) {
                    return false;
                }
                String str = (String) object;
                Object obj = clz.getMethod("getSystemService", String.class).invoke(context, str);
                clz = Class.forName("android.app.AppOpsManager");
                field = clz.getDeclaredField("MODE_ALLOWED");
                field.setAccessible(true);
                Method method = clz.getMethod("checkOp", int.class, int.class, String.class);
                // The op is checked against Binder.getCallingUid and this package, and its result
                // is compared with the MODE_ALLOWED value read from AppOpsManager.
                int result = (Integer) method.invoke(obj, 24, Binder.getCallingUid(),
                        context.getPackageName());
                return result == field.getInt(clz);
            } catch (Exception e) {
                return false;
            }
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                AppOpsManager appOpsManager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
                if (appOpsManager == null)
                    return false;
                int result = appOpsManager.checkOpNoThrow(AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW,
                        android.os.Process.myUid(),
                        context.getPackageName());
                return result == AppOpsManager.MODE_ALLOWED || result == AppOpsManager.MODE_IGNORED;
            } else {
                return Settings.canDrawOverlays(context);
            }
        }
    }

    /**
     * 授权回调
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 1) {
            if (hasOverlayPermission(this)) {
                ToastUtil.showToast(this, "悬浮窗权限申请成功");
            } else {
                ToastUtil.showToast(this, "悬浮窗权限申请失败");
            }
        }
    }

    @Override
    public void onClick(View v) {

        // A click is handled only when BadgeUtil.isFastClick returns true; otherwise it is
        // dropped.
        if (!BadgeUtil.isFastClick()) {
            return;
        }
        switch (v.getId()) {
            case R.id.img_answer:
                // Answering needs an active network. It joins the channel and stops the ring, and
                // the timer and UI switch come from onJoinChannelSuccess. A one-to-one callee also
                // shows its own preview in the small frame here.
                boolean isNetConnected = MyApplication.getInstance().isNetworkActive();
                if (isNetConnected) {
                    joinChannel();
                    stopRingtone();

                    if (callDirection == 1) {
                        if (conferenceType == 0) {// 单视
                            FrameLayout view = (FrameLayout) findViewCached(R.id.small_video_view_container);
                            view.setVisibility(View.VISIBLE);
                            SurfaceView localSurface = RtcEngine.CreateRendererView(this);
                            localSurface.setZOrderMediaOverlay(true);
                            view.addView(localSurface);

                            if (rtcEngine != null) {
                                rtcEngine.setupLocalVideo(new VideoCanvas(localSurface, 3, 0));
                            }
                        }
                    }
                } else {
                    // With no network, answering counts as a refusal and closes the screen.
                    ToastUtil.showToast(this, "网络不可用");
                    cancelCall();
                }
                break;
            case R.id.img_refuse:
                stopRingtone();
                cancelCall();
                break;
            // CallState.inCall decides between a hangup (114) and a cancel (113). It is set for
            // the caller by onUserJoined and for the callee by onJoinChannelSuccess.
            case R.id.img_end_call:
                noAnswerTask.cancel();
                callTimeTask.cancel();
                if (CallState.inCall) {
                    sendHangupMessage();
                } else {// 取消呼叫
                    sendCancelMessage();
                }

                if (rtcEngine != null) {
                    rtcEngine.leaveChannel();
                }

                finishCall();
                break;
            // Selected means muted: the selection is toggled with its icon, and the new state is
            // passed straight to muteLocalAudioStream.
            case R.id.img_mute:// 麦克风静音开关
                if (findViewCached(R.id.img_mute).isSelected()) {
                    findViewCached(R.id.img_mute).setSelected(false);
                    ((ImageView) findViewCached(R.id.img_mute))
                            .setImageResource(R.drawable.ic__call_mute);
                } else {
                    findViewCached(R.id.img_mute).setSelected(true);
                    ((ImageView) findViewCached(R.id.img_mute))
                            .setImageResource(R.drawable.ic__call_mute_open);
                }
                if (rtcEngine != null) {
                    rtcEngine.muteLocalAudioStream(findViewCached(R.id.img_mute).isSelected());
                }
                break;
            // Selected means the loudspeaker is on, and the new state is passed to
            // setEnableSpeakerphone.
            case R.id.img_speaker:// 扬声器 开关
                if (findViewCached(R.id.img_speaker).isSelected()) {
                    findViewCached(R.id.img_speaker).setSelected(false);
                    ((ImageView) findViewCached(R.id.img_speaker))
                            .setImageResource(R.drawable.ic_call_speaker);
                } else {
                    findViewCached(R.id.img_speaker).setSelected(true);
                    ((ImageView) findViewCached(R.id.img_speaker))
                            .setImageResource(R.drawable.ic_call_speaker_open);
                }
                if (rtcEngine != null) {
                    rtcEngine.setEnableSpeakerphone(findViewCached(R.id.img_speaker).isSelected());
                }
                break;
            // Selected means the camera is on; initViews starts the button selected. The toggle
            // decides whether local video is turned off or back on below.
            case R.id.img_switch_camera:// 打开或关闭摄像头
                if (findViewCached(R.id.img_switch_camera).isSelected()) {
                    findViewCached(R.id.img_switch_camera).setSelected(false);
                    ((ImageView) findViewCached(R.id.img_switch_camera))
                            .setImageResource(R.drawable.ic__video_mute);
                } else {
                    findViewCached(R.id.img_switch_camera).setSelected(true);
                    ((ImageView) findViewCached(R.id.img_switch_camera))
                            .setImageResource(R.drawable.ic__video_open);
                }

                if (rtcEngine != null) {
                    if (!findViewCached(R.id.img_switch_camera).isSelected()) {
                        // Turning the camera off in a one-to-one call leaves the peer in the big
                        // frame and hides the user's small frame.
                        rtcEngine.enableLocalVideo(false);
                        if (conferenceType == 0) {
                            setLocalPreviewSmall();
                            FrameLayout view = (FrameLayout) findViewCached(R.id.small_video_view_container);
                            view.setVisibility(View.GONE);
                            view.invalidate();
                        } else {
                            // In a meeting, the user's entry is replaced with a surface-less
                            // holder and the grid is rebuilt, so the user's tile loses its
                            // picture.
                            remoteViews.put(localUid, new VideoHolder(null, true));
                            SurfaceView localSurface = RtcEngine.CreateRendererView(this);
                            setupLocalPreview(true, localSurface, localUid);
                            localSurface.setZOrderOnTop(false);
                            localSurface.setZOrderMediaOverlay(false);
                            gridContainer.removeAllViews();
                            gridContainer.setup(this, localUid, remoteViews, remoteUserIds, broadcastMode);
                        }
                    } else {
                        // Turning the camera back on restores the previous arrangement
                        // (one-to-one) or stores a new preview surface under localUid and rebuilds
                        // the grid (meeting).
                        rtcEngine.enableLocalVideo(true);
                        if (conferenceType == 0) {
                            FrameLayout view = (FrameLayout) findViewCached(R.id.small_video_view_container);
                            restoreVideoViews();
                            view.setVisibility(View.VISIBLE);
                            view.invalidate();
                        } else {
                            SurfaceView localSurface = RtcEngine.CreateRendererView(this);
                            setupLocalPreview(true, localSurface, localUid);
                            localSurface.setZOrderOnTop(false);
                            localSurface.setZOrderMediaOverlay(false);
                            remoteViews.put(localUid, new VideoHolder(localSurface, true));
                            gridContainer.removeAllViews();
                            gridContainer.setup(this, localUid, remoteViews, remoteUserIds, broadcastMode);
                        }
                    }
                }
                break;
            // Ignored while localUid is 0. Otherwise the flag flips, and only one-to-one calls
            // swap the frames; meetings just keep the new flag value.
            case R.id.small_video_view_container:
                if (localUid == 0) {
                    return;
                } else {
                    localOnBig = !localOnBig;
                    if (conferenceType == 0) {// 一对一
                        swapVideoViews();
                    }
                }
                break;
            // The uids already present are sent to the contact picker. Any picks come back through
            // MembersAddedReceiver on the "SelectContactsActivityVideo" action.
            case R.id.iv_add:
                if (conferenceType != 0) {
                    List<String> alreadylist = new ArrayList<>();
                    for (Map.Entry<Integer, String> member : remoteUserIds.entrySet()) {
                        alreadylist.add(member.getKey().toString());
                    }
                    SelectContactsActivity.launch(this,false,true,channel,alreadylist);
                }
                break;
            case R.id.iv_float:
                floatCall(this, false);
                break;
        }
    }

    /** Minimises the call to the floating window (isaudio: a voice call), once the app may draw over other apps. */
    static void floatCall(Activity activity, boolean isAudio) {
        // From Android 6 on, floating needs the draw-over-other-apps permission. Without it a
        // dialog offers the settings screen, opened with request code 1, and the method returns
        // without minimising.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {// 6.0及以后版本需要用户允许
            if (!AppInstallChecker.canDrawOverlays(activity)) {
                ConfirmDialog dialog = new ConfirmDialog(activity);
                dialog.setContent("悬浮窗权限", "您的手机没有授予悬浮窗权限，请开启后再试", "暂不开启", "现在去开启", new ConfirmDialog.ConfirmListener() {
                    @Override
                    public void onConfirm() {
                        OverlaySettings.openOverlaySettings(activity, 1);
                    }

                    @Override
                    public void onCancel() {
                    }
                });
                dialog.show();
                return;
            }
        }

        // 隐藏通话界面，切换为悬浮窗
        activity.moveTaskToBack(true);
        Intent floatapp = new Intent(activity.getApplicationContext(), JitsiFloatService.class);
        floatapp.putExtra("isaudio", isAudio);
        activity.startService(floatapp);
    }

    //接收添加视频会议用户的广播接收者
    MembersAddedReceiver contactsreceiver = new MembersAddedReceiver();

    //注册添加会议成员的广播
    private void registerCallReceiver() {
        // Registered from onCreate and unregistered in onDestroy.
        IntentFilter filter = new IntentFilter();
        filter.addAction("SelectContactsActivityVideo");
        this.registerReceiver(contactsreceiver, filter);
    }

    //注销广播
    private void unregisterCallReceiver() {
        if (contactsreceiver != null) {
            this.unregisterReceiver(contactsreceiver);
        }
    }

    /**
     * 选人界面添加会议成员后的广播
     */
    public class MembersAddedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("SelectContactsActivityVideo")) {
                List<String> datalist = intent.getStringArrayListExtra("datalist");

                for (int i = 0; i < datalist.size(); i++) {
                    if (!remoteViews.containsKey(Integer.valueOf(datalist.get(i)))) {
                        remoteViews.put(Integer.valueOf(datalist.get(i)), new VideoHolder(null, false));
                    }
                }

                gridContainer.removeAllViews();
                gridContainer.setup(ImVideoCallActivity.this, localUid, remoteViews, remoteUserIds, broadcastMode);
            }
        }
    }

    /**
     * Static so that both call screens share one ring. Only silent ringer mode is checked; in that
     * mode there is no vibration and no sound.
     */
    static void playRingtone(Context context) {// 播放来电铃声
        /* 检测当前是否开启静音模式 */
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT) {
            return;
        }
        ringVibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        // The timings are milliseconds; a repeat index of 0 loops the whole pattern until
        // stopRingtone cancels it.
        long[] pattern = {0, 180, 80, 120}; // OFF/ON/OFF/ON...
        ringVibrator.vibrate(pattern, 0);

        // Any earlier ring is stopped and released first, so only one player exists at a time.
        if (ringPlayer != null) {
            ringPlayer.stop();
            ringPlayer.release();
            ringPlayer = null;
        }

        ringPlayer = new MediaPlayer();
        try {
            // The ring comes from a bundled asset file and loops until stopped.
            ringtoneFd = context.getAssets().openFd("wangwang.mp3");
            ringPlayer.reset();
            ringPlayer.setDataSource(ringtoneFd.getFileDescriptor(),
                    ringtoneFd.getStartOffset(), ringtoneFd.getLength());
            ringPlayer.setLooping(true);
            ringPlayer.prepare();
        } catch (Exception e) {
            e.printStackTrace();
        }
        ringPlayer.start();
    }

    private static AssetFileDescriptor ringtoneFd;

    /**
     * Stops vibration and sound but keeps the player; the next playRingtone releases it.
     */
    static void stopRingtone() {
        if (ringVibrator != null) {
            ringVibrator.cancel();
        }
        if (ringPlayer != null && ringPlayer.isPlaying()) {
            ringPlayer.stop();
        }
    }

    /**
     * Its run method does nothing; resumeMeetingActivity posts it to the main thread.
     */
    class EmptyTask implements Runnable {
        @Override
        public void run() {
            // do nothing
        }
    }

    /**
     * Assigned only in initRtcEngine's meeting branch, so it is null in one-to-one calls, and the
     * layout methods that use it are meeting-only.
     */
    private GridVideoViewContainer gridContainer;
    /**
     * Engine callbacks arrive off the main thread, so every view change below is wrapped in
     * runOnUiThread.
     */
    private final IRtcEngineEventHandler rtcEventHandler = new IRtcEngineEventHandler() {

        /**
         * 网络连接丢失时回调
         */
        @Override
        public void onConnectionLost() {
            // A lost connection shows a toast and leaves the channel; onLeaveChannel then clears
            // the in-call flag.
            super.onConnectionLost();
            ToastUtil.showToast(ImVideoCallActivity.this, "网络不可用");
            if (rtcEngine != null) {
                rtcEngine.leaveChannel();
            }
        }

        /**
         * 第一帧远程视频解码后会触发本回调。
         */
        @Override
        public void onFirstRemoteVideoDecoded(final int uid, int width, int height, int elapsed) {
            // Skipped once the screen is finishing, since the views may be gone.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (isFinishing()) {
                        return;
                    }
                    ImageView iv_float = (ImageView) findViewCached(R.id.iv_float);
                    iv_float.setVisibility(View.VISIBLE);
                    // In a one-to-one call the big frame gets a fresh surface for the peer.
                    // localUid takes the peer's uid here, and that is what swap, restore and
                    // onUserOffline rely on.
                    if (conferenceType == 0) { // 一对一
                        FrameLayout big_video_view_container = (FrameLayout) findViewCached(R.id.big_video_view_container);
                        big_video_view_container.removeAllViews();
                        SurfaceView surfaceV1 = RtcEngine.CreateRendererView(ImVideoCallActivity.this);
                        big_video_view_container.addView(surfaceV1);
                        if (rtcEngine != null) {
                            rtcEngine.setupRemoteVideo(new VideoCanvas(surfaceV1, 3, uid));
                            localUid = uid;
                        }
                        surfaceV1.setTag(uid);
                    } else {// 会议
                        // A member who already has a surface keeps it, so a second first-frame
                        // event does not add a duplicate tile.
                        if (remoteViews.containsKey(uid)) {
                            if (remoteViews.get(uid).view != null) {
                                return;
                            }
                        }

                        SurfaceView surfaceV1 = RtcEngine.CreateRendererView(ImVideoCallActivity.this);
                        remoteViews.put(uid, new VideoHolder(surfaceV1, true));

                        // The new surface goes into the overlay layers, and the current layout is
                        // rebuilt. In the kept layout, the adapter's current big user stays, or
                        // the new uid is used if no adapter exists yet.
                        boolean inGridLayout = (layoutMode == MODE_GRID);
                        surfaceV1.setZOrderOnTop(true);
                        surfaceV1.setZOrderMediaOverlay(true);

                        if (rtcEngine != null) {
                            rtcEngine.setupRemoteVideo(new VideoCanvas(surfaceV1, 1, uid));
                        }

                        if (inGridLayout) {
                            switchToGridLayout();
                        } else {
                            int activeUid = layoutAdapter == null ? uid : layoutAdapter.getCurrentUid(); // not grid
                            switchToPropellerLayout(activeUid);
                        }
                    }
                }
            });
        }

        /**
         * 本地用户加入频道时会回调此方法 uid:本地用户id
         */
        @Override
        public void onJoinChannelSuccess(String channel, final int uid, int elapsed) {
            // A callee marks the call active, tells the caller it joined (one-to-one only) and
            // starts the timer. A one-to-one caller only sends the invite and waits for an answer
            // event; a meeting caller sends invitations and starts the timer at once.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (callDirection == 1) {// 电话接收
                        CallState.inCall = true;
                        if (conferenceType == 0) {// 一对一接听电话时发一个消息
                            sendConnectMessage();
                        }

                        elapsedSeconds = 0;
                        callTimer.schedule(callTimeTask, 0, 1000);
                        callStartTime = System.currentTimeMillis();
                        findViewCached(R.id.lin_receive).setVisibility(View.GONE);
                        findViewCached(R.id.lin_call).setVisibility(View.VISIBLE);
                        findViewCached(R.id.tv_tip).setVisibility(View.GONE);
                        findViewCached(R.id.tv_calling_time).setVisibility(View.VISIBLE);
                        noAnswerTask.cancel();
                        ImageView iv_float = (ImageView) findViewCached(R.id.iv_float);
                        iv_float.setVisibility(View.VISIBLE);
                    } else {
                        if (conferenceType == 0) {// 呼叫成功
                            sendInviteMessage();
                        } else {
                            sendMeetingInvite();// 邀请人
                            elapsedSeconds = 0;
                            callTimer.schedule(callTimeTask, 0, 1000);
                            callStartTime = System.currentTimeMillis();
                            findViewCached(R.id.lin_receive).setVisibility(View.GONE);
                            findViewCached(R.id.lin_call).setVisibility(View.VISIBLE);
                            findViewCached(R.id.tv_tip).setVisibility(View.GONE);
                            findViewCached(R.id.tv_calling_time).setVisibility(View.VISIBLE);
                            noAnswerTask.cancel();
                            ImageView iv_float = (ImageView) findViewCached(R.id.iv_float);
                            iv_float.setVisibility(View.VISIBLE);
                        }
                    }
                }
            });
        }

        @Override
        public void onLeaveChannel(RtcStats status) {
            // Leaving the channel for any reason clears the in-call flag.
            super.onLeaveChannel(status);
            CallState.inCall = false;
        }

        @Override
        public void onUserJoined(int uid, int elapsed) {
            // For the caller, a peer joining is what marks the call active, so the end button then
            // hangs up instead of cancelling and callTimeTask starts counting.
            super.onUserJoined(uid, elapsed);

            if (callDirection == 0) {
                CallState.inCall = true;
            }
        }

        @Override
        public void onUserEnableLocalVideo(final int uid, final boolean enabled) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (conferenceType == 0) {
                        if (!enabled) {
                            setRemotePreviewSmall();
                            FrameLayout view = (FrameLayout) findViewCached(R.id.small_video_view_container);
                            view.setVisibility(View.GONE);
                            view.invalidate();
                        } else {
                            restoreVideoViews();
                            FrameLayout view = (FrameLayout) findViewCached(R.id.small_video_view_container);
                            view.setVisibility(View.VISIBLE);
                            view.invalidate();
                        }
                    } else {
                        if (enabled) {
                            SurfaceView surfaceV1 = RtcEngine.CreateRendererView(ImVideoCallActivity.this);
                            remoteViews.put(uid, new VideoHolder(surfaceV1, true));
                            surfaceV1.setZOrderOnTop(true);
                            surfaceV1.setZOrderMediaOverlay(true);
                            if (rtcEngine != null) {
                                rtcEngine.setupRemoteVideo(new VideoCanvas(surfaceV1, 1, uid));
                            }
                        } else {
                            remoteViews.put(uid, new VideoHolder(null, true));
                        }

                        boolean inGridLayout = (layoutMode == MODE_GRID);
                        if (inGridLayout) {
                            switchToGridLayout();
                        } else {
                            int activeUid = layoutAdapter == null ? uid : layoutAdapter.getCurrentUid(); // not grid
                            switchToPropellerLayout(activeUid);
                        }
                    }
                }
            });
        }

        @Override
        public void onUserMuteVideo(final int uid, final boolean muted) {
        }

        @Override
        public void onUserMuteAudio(final int uid, final boolean muted) {
        }

        //当会议成员发生离开时会触发该事件
        @Override
        public void onUserOffline(final int uid, int reason) {
            // A one-to-one call ends when the peer goes offline. The timer stops and the duration
            // restarts only when the leaver is the uid stored in localUid and an app id exists.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (isFinishing()) {
                        return;
                    }
                    if (conferenceType == 0) {// 一对一
                        CallState.inCall = false;
                        if (rtcEngine != null) {
                            rtcEngine.leaveChannel();
                        }

                        if (uid == localUid && !TextUtils.isEmpty(appId)) {
                            elapsedSeconds = 0;
                            callStartTime = System.currentTimeMillis();
                            callTimeTask.cancel();
                        }
                    } else {// 多人会议
                        // In a meeting, the leaver's tile is dropped. The grid is rebuilt if the
                        // grid was showing or if the leaver was the big tile; otherwise the kept
                        // layout is rebuilt around the same user.
                        remoteViews.remove(uid);
                        int lastActiveUid = -1;
                        if (layoutAdapter != null) {
                            lastActiveUid = layoutAdapter.getCurrentUid();
                        }

                        if (layoutMode == MODE_GRID || uid == lastActiveUid) {
                            switchToGridLayout();
                        } else { // layoutMode == MODE_KEEP && uid != activeUid
                            switchToPropellerLayout(lastActiveUid);
                        }
                    }
                }
            });

        }
    };

    /**
     * One participant's tile: view is null until a video surface exists or after that user's
     * camera goes off. active is false for members seeded from the invite list and true once video
     * has been set up or its state reported.
     */
    public class VideoHolder {
        public SurfaceView view;
        public boolean active;

        VideoHolder(SurfaceView view, boolean active) {
            this.view = view;
            this.active = active;
        }
    }
}
