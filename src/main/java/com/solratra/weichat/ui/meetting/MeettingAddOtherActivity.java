/*
 * Lets the user join an existing conference by typing its ID, then registers them in the room and
 * opens the voice call. The join button calls fetchRoomById, which stores the room in currentRoom
 * and joins its group chat. It then calls sendRoomText, whose success starts both setMemberState
 * (toggle value, then a type 940 notice) and onRoomReady (state 1, then after 500 ms a type 952
 * message). When a type 952 EventBus event for this user with state 1 arrives, fetchAgoraInfo asks
 * the server for voice credentials and starts MeettingVoiceActivity. createRoom is a second path
 * that registers a new room through ROOM_ADD and goes straight to the voice credentials. Every
 * step after the lookup reads currentRoom, so that lookup must succeed first.
 */
package com.solratra.weichat.ui.meetting;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.ImageViewCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.solratra.weichat.MyApplication;
import com.solratra.weichat.R;
import com.solratra.weichat.db.dao.ChatMessageDao;
import com.solratra.weichat.bean.AgoraInfo;
import com.solratra.weichat.bean.Area;
import com.solratra.weichat.bean.message.ChatMessage;
import com.solratra.weichat.bean.message.MucRoom;
import com.solratra.weichat.helper.ConfigManager;
import com.solratra.weichat.helper.LoadingDialog;
import com.solratra.weichat.ui.base.BaseActivity;
import com.solratra.weichat.ui.base.CoreManager;
import com.solratra.weichat.util.PreferenceUtil;
import com.solratra.weichat.util.TimeUtil;
import com.solratra.weichat.util.ToastUtil;
import com.solratra.weichat.view.SkinImageView;
import com.xuan.xuanhttplibrary.okhttp.HttpUtils;
import com.xuan.xuanhttplibrary.okhttp.callback.BaseCallback;
import com.xuan.xuanhttplibrary.okhttp.result.ObjectResult;
import com.xuan.xuanhttplibrary.okhttp.result.Result;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.Subscribe;
import de.greenrobot.event.ThreadMode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import okhttp3.Call;

public class MeettingAddOtherActivity extends BaseActivity {

    /**
     * Holds the typed conference ID; read only when the join button is tapped.
     */
    private EditText conferenceIdInput;
    /**
     * Its selected flag is the on/off value sent as currentState by setMemberState: selected gives
     * 1, unselected gives 0.
     */
    private ImageView openToggle;
    /**
     * Set by a successful fetchRoomById and read by every later request, message and event
     * handler; it stays null until then.
     */
    private MucRoom currentRoom;
    /**
     * Starts the screen with a plain intent, so no extras are passed in.
     */
    public static void start(Context ctx) {
        ctx.startActivity(new Intent(ctx, MeettingAddOtherActivity.class));
    }

    /**
     * Views are built before the EventBus registration, so every view field is set before any
     * event handler can run.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_cf_add_other);
        initTitleBar();
        initViews();
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStart() {
        super.onStart();

    }

    @Override
    public void onDestroy() {
        // Unregisters before the base teardown, pairing the register in onCreate, so the bus drops
        // its reference to this destroyed activity.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Replaces the action bar with the layout's own title bar: back finishes the activity, the
     * right icon is hidden and the title and back icon are drawn white.
     */
    private void initTitleBar() {
        getSupportActionBar().hide();
        findViewById(R.id.iv_title_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        TextView titleTv = (TextView) findViewById(R.id.tv_title_center);
        titleTv.setText("加入会议");
        ImageView rightImg = (ImageView) findViewById(R.id.iv_title_right);
        rightImg.setVisibility(View.GONE);
        titleTv.setTextColor(getResources().getColor(R.color.white));
        // The cast requires the back button in this layout to be a SkinImageView, or a
        // ClassCastException is thrown here.
        ImageViewCompat.setImageTintList(((SkinImageView) findViewById(R.id.iv_title_left)), getResources().getColorStateList(R.color.white));
        findViewById(R.id.mergerStatus).setBackgroundResource(R.drawable.cf_ding_jb);
    }

    /**
     * Only callId is used, as the Agora channel ID; roomId, roomJid and roomName are passed on to
     * the voice screen, and roomDesc goes no further.
     */
    private void joinVoiceChannel(String roomId, String roomJid, String roomName, String roomDesc, String callId) {
        fetchAgoraInfo(this, coreManager, callId, roomJid, roomName, roomId);
    }

    private static void startVoiceActivity(Context ctx, String uid, String channel, String appId, String ownToken, String myUid, String friendUid, String myName, String friendName, int callOrReceive, String roomJid, String roomName, String roomId) {
        // The parameters are handed on in a different order than they are declared; MeettingVoiceActivity.start defines
        // the order, so both lists must be changed together.
        MeettingVoiceActivity.start(ctx, uid, myUid, friendUid, myName, friendName, channel, appId, ownToken, callOrReceive, myName, roomJid, roomName, roomId);
    }

    /**
     * Sends a GET to agoraInfoUrl with the access token and channel ID, and on success hands the
     * returned uid, channel, app ID and token to startVoiceActivity.
     */
    public static void fetchAgoraInfo(final Context context, final CoreManager coreManager, String channelId, final String roomJid, final String roomName, final String roomId) {
        Map<String, String> hashMap = new HashMap();
        hashMap.put("access_token", coreManager.getSelfStatus().accessToken);
        hashMap.put("channelID", channelId);
        HttpUtils.get().url(CoreManager.requireConfig(MyApplication.getInstance()).agoraInfoUrl).params(hashMap).build().execute(new BaseCallback<AgoraInfo>(AgoraInfo.class) {
            @Override
            public void onResponse(ObjectResult<AgoraInfo> objectResult) {
                // A result code of 1 alone is not enough: a response without data also takes the
                // error branch and shows the server message instead of opening the call.
                if (objectResult.getResultCode() == 1 && objectResult.getData() != null) {
                    AgoraInfo responseInfo = objectResult.getData();
                    String channel = responseInfo.getChannel();
                    // The argument order here is what startVoiceActivity expects. The friend's
                    // uid and name are passed empty, and callOrReceive is
                    // always 1.
                    MeettingAddOtherActivity.startVoiceActivity(context, responseInfo.getUid(), channel, responseInfo.getAppId(), responseInfo.getOwnToken(), coreManager.getSelf().getUserId(), "", coreManager.getSelf().getNickName(), "", 1, roomJid, roomName, roomId);
                } else {
                    Toast.makeText(context, objectResult.getResultMsg(), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onError(Call call, Exception exception) {
                // A transport failure gets the generic network toast, not a server message.
                ToastUtil.showNetError(context);
            }
        });
    }

    /**
     * Creates the chat room first and only then registers it on the server. If createMucRoom
     * returns an empty jid, the method stops with a toast before any request is sent.
     */
    private void createRoom(final String roomName, final String roomDesc, final int showRead, final int isLook, final int needVerify, final int showMember, final int allowSendCard) {
        final String currentRoomJid = this.coreManager.createMucRoom(roomName);
        if (TextUtils.isEmpty(currentRoomJid)) {
            ToastUtil.showToast(this.context, getString(R.string.create_room_failed));
            return;
        }
        // Set before the request and reset to "compatible" when the server rejects it or the
        // request fails, so it keeps the new jid only after success.
        MyApplication.lastCreatedRoomJid = currentRoomJid;
        Map<String, String> params = new HashMap();
        params.put("access_token", this.coreManager.getSelfStatus().accessToken);
        params.put("jid", currentRoomJid);
        params.put("name", roomName);
        params.put("desc", roomDesc);
        // The flag ints are sent as strings, for example showRead 1 becomes "1".
        params.put("countryId", String.valueOf(Area.getDefaultCountyId()));
        params.put("showRead", showRead + "");
        // Stores the flag locally under a key that ends with the jid, so jid "abc" gives
        // "is_show_readabc". That lets each room keep its own value.
        PreferenceUtil.putBoolean(this.context, "is_show_read" + currentRoomJid, showRead == 1);
        params.put("isLook", isLook + "");
        params.put("isNeedVerify", needVerify + "");
        params.put("showMember", showMember + "");
        params.put("allowSendCard", allowSendCard + "");
        // These four permissions are always sent as "1", whatever the caller passes.
        params.put("allowInviteFriend", "1");
        params.put("allowUploadFile", "1");
        params.put("allowConference", "1");
        params.put("allowSpeakCourse", "1");
        PreferenceUtil.putBoolean(this.context, "is_send_card" + currentRoomJid, allowSendCard == 1);
        // Location IDs are optional: each is added only when a default exists, and the district is
        // looked up only when a default city exists.
        Area province = Area.getDefaultProvince();
        if (province != null) {
            params.put("provinceId", String.valueOf(province.getId()));
        }
        Area city = Area.getDefaultCity();
        if (city != null) {
            params.put("cityId", String.valueOf(city.getId()));
            Area district = Area.getDefaultDistrict(city.getId());
            if (district != null) {
                params.put("areaId", String.valueOf(district.getId()));
            }
        }
        double latitude = MyApplication.getInstance().getLocationHelper().getLatitude();
        double longitude = MyApplication.getInstance().getLocationHelper().getLongitude();
        // A coordinate of exactly 0.0 is treated as unknown and left out, so a real zero latitude
        // or longitude is also never sent.
        if (latitude != 0.0d) {
            params.put("latitude", String.valueOf(latitude));
        }
        if (longitude != 0.0d) {
            params.put("longitude", String.valueOf(longitude));
        }
        params.put("category", String.valueOf(1005));
        // The current user is sent as organizer, host and chronicler of the new room.
        params.put("txtOrganizer", this.coreManager.getSelf().getUserId());
        params.put("txtHost", this.coreManager.getSelf().getUserId());
        params.put("txtChronicler", this.coreManager.getSelf().getUserId());
        params.put("cfName", roomName);
        params.put("topic", roomDesc);

        LoadingDialog.show(this);
        // The loading dialog shown just above is dismissed in both callbacks, so it closes
        // whatever the outcome.
        HttpUtils.get().url(this.coreManager.getConfig().ROOM_ADD).params(params).build().execute(new BaseCallback<MucRoom>(MucRoom.class) {
            @Override
            public void onResponse(ObjectResult<MucRoom> result) {
                LoadingDialog.dismiss();
                // On success the server's room id, desc and call value go on to joinVoiceChannel,
                // together with the locally created jid.
                if (result.getResultCode() == 1) {
                    MeettingAddOtherActivity.this.joinVoiceChannel(result.getData().getId(), currentRoomJid, roomName, result.getData().getDesc(), result.getData().getCall());
                } else {
                    MyApplication.lastCreatedRoomJid = "compatible";
                    if (!TextUtils.isEmpty(result.getResultMsg())) {
                        ToastUtil.showToast(MeettingAddOtherActivity.this.context, result.getResultMsg());
                    } else {
                        // Used only when the server gives no message of its own.
                        ToastUtil.showToast(MeettingAddOtherActivity.this.context, "网络异常，请退出重新登录");
                    }
                }
            }

            @Override
            public void onError(Call call, Exception e) {
                LoadingDialog.dismiss();
                MyApplication.lastCreatedRoomJid = "compatible";
                ToastUtil.showNetError(MeettingAddOtherActivity.this.context);
            }
        });
    }

    /**
     * The toggle starts selected with the "on" image. Each tap flips the selected flag and the
     * image together, so the two always match.
     */
    private void initViews() {
        conferenceIdInput = (EditText) findViewById(R.id.edit_cf_edit);
        openToggle = (ImageView) findViewById(R.id.cf_jy_kg);
        openToggle.setSelected(true);
        openToggle.setImageResource(R.drawable.cf_kg_kai);
        
        openToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (openToggle.isSelected()) {
                    openToggle.setSelected(false);
                    openToggle.setImageResource(R.drawable.cf_kg_guan);
                } else {
                    openToggle.setSelected(true);
                    openToggle.setImageResource(R.drawable.cf_kg_kai);
                }
            }
        });
        
        ((TextView)findViewById(R.id.cf_add_cf)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text is sent exactly as typed; only an empty field is rejected, so an input
                // of spaces still goes to the server.
                String input = conferenceIdInput.getText().toString();
                
                if (TextUtils.isEmpty(input)) {
                    showToast("请选择或输入会议ID");
                    return;
                }
                
                fetchRoomById(input);
            }
        });
    }

    /**
     * Shows a loading dialog that this method's success path leaves open; it is closed later by
     * sendRoomText on failure or by setMemberState and setRoomUserState.
     */
    private void fetchRoomById(String id) {
        Map<String, String> params = new HashMap();
        params.put("access_token", this.coreManager.getSelfStatus().accessToken);
        params.put("conferenceId", id);

        LoadingDialog.show(this);
        HttpUtils.get().url(this.coreManager.getConfig().conferenceGetUrl).params(params).build().execute(new BaseCallback<MucRoom>(MucRoom.class) {
            @Override
            public void onResponse(ObjectResult<MucRoom> result) {
                if (result.getResultCode() == 1 && result.getData() != null) {
                    currentRoom = result.getData();
                    // A room whose dismiss value is 1 counts as ended. It gets the same toast as a
                    // missing room, and no join happens.
                    if (currentRoom.getDismiss() == 1) {
                        LoadingDialog.dismiss();
                        showToast("抱歉，该会议已结束或不存在");
                        return;
                    }
                    // The invite text is a JSON array with only the user's own id, for example
                    // user "10001" gives ["10001"].
                    List<String> userList = new ArrayList<>();
                    userList.add(coreManager.getSelf().getUserId());
                    // The group chat is joined before the invite request is sent; setRoomUserState
                    // joins the same jid again later.
                    coreManager.joinMucChat(currentRoom.getJid(), 0);
                    sendRoomText(JSON.toJSONString(userList), currentRoom.getId());
                } else {
                    LoadingDialog.dismiss();
                    showToast("抱歉，该会议已结束或不存在");
                }
            }

            @Override
            public void onError(Call call, Exception e) {
                LoadingDialog.dismiss();
                ToastUtil.showNetError(MeettingAddOtherActivity.this.context);
            }
        });
    }

    /**
     * Posts the microphone toggle value to MEETING_MEMBER_VOLUME. Only after the server accepts it
     * does sendStateNotice tell the room the same value.
     */
    private void setMemberState(String conferenceId, String memberId, final int state) {
        Map<String, String> params = new HashMap();
        params.put("access_token", this.coreManager.getSelfStatus().accessToken);
        params.put("roomId", conferenceId);
        params.put("userId", memberId);
        params.put("currentState", String.valueOf(state));
        LoadingDialog.show(this);
        HttpUtils.get().url(this.coreManager.getConfig().MEETING_MEMBER_VOLUME).params(params).build().execute(new BaseCallback<Void>(Void.class) {
            @Override
            public void onResponse(ObjectResult<Void> result) {
                LoadingDialog.dismiss();
                if (Result.checkSuccess(MeettingAddOtherActivity.this, result)) {
                    MeettingAddOtherActivity.this.sendStateNotice(state);
                }
            }

            @Override
            public void onError(Call call, Exception e) {
                LoadingDialog.dismiss();
                ToastUtil.showNetError(MeettingAddOtherActivity.this.context);
            }
        });
    }

    /**
     * Sends the text to meetingInviteUrl for the given room. On success it starts the state
     * updates, which read currentRoom rather than the roomId argument.
     */
    private void sendRoomText(final String text, String roomId) {
        Map<String, String> params = new HashMap();
        params.put("access_token", this.coreManager.getSelfStatus().accessToken);
        params.put("roomId", roomId);
        params.put("text",text);
        
        HttpUtils.get().url(this.coreManager.getConfig().meetingInviteUrl).params(params).build().execute(new BaseCallback<Void>(Void.class) {
            @Override
            public void onResponse(ObjectResult<Void> result) {
                if (Result.checkSuccess(MeettingAddOtherActivity.this, result)) {
                    // The toggle is read now, when the invite succeeds, not when the join button
                    // was tapped, so a tap in between still counts.
                    int state = openToggle.isSelected() ? 1 : 0;
                    // These two calls each start their own request and do not wait for each other,
                    // so the 940 and 952 messages may arrive in either order.
                    MeettingAddOtherActivity.this.setMemberState(currentRoom.getId(), coreManager.getSelf().getUserId(), state);
                    MeettingAddOtherActivity.this.onRoomReady(currentRoom.getName(), currentRoom.getId(), currentRoom.getCall(), currentRoom.getJid());
                } else {
                    // On a rejected invite this is where the dialog from fetchRoomById is closed,
                    // and no state is sent.
                    LoadingDialog.dismiss();
                }
            }

            @Override
            public void onError(Call call, Exception e) {
                LoadingDialog.dismiss();
                ToastUtil.showNetError(MeettingAddOtherActivity.this.context);
            }
        });
    }
    
    /**
     * Only roomId is used. The user id is parsed with Integer.valueOf, so an id that is not a
     * whole number within int range throws NumberFormatException here.
     */
    public void onRoomReady(final String roomName, final String roomId, final String callId, final String roomJid) {
        setRoomUserState(roomId, Integer.valueOf(coreManager.getSelf().getUserId()), 1);
    }
    
    /**
     * Marks the member present with MEETING_MEMBER_STATE. On success it waits 500 ms, then joins
     * the room chat again and announces the join with a type 952 message.
     */
    private void setRoomUserState(String conferenceId, int memberId, int state) {
        Map<String, String> params = new HashMap();
        params.put("access_token", this.coreManager.getSelfStatus().accessToken);
        params.put("roomId", conferenceId);
        params.put("userId", String.valueOf(memberId));
        params.put("currentState", String.valueOf(state));
        LoadingDialog.show(this);
        HttpUtils.get().url(this.coreManager.getConfig().MEETING_MEMBER_STATE).params(params).build().execute(new BaseCallback<Void>(Void.class) {
            @Override
            public void onResponse(ObjectResult<Void> result) {
                LoadingDialog.dismiss();
                if (Result.checkSuccess(MeettingAddOtherActivity.this, result)) {
                    // new Handler() binds to the looper of the thread running this callback. The
                    // runnable still runs after 500 ms even if the activity has already finished,
                    // and it reads currentRoom.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            coreManager.joinMucChat(currentRoom.getJid(), 0);
                            sendJoinedMessage();
                        }
                    }, 500L);
                }
            }

            @Override
            public void onError(Call call, Exception e) {
                LoadingDialog.dismiss();
                ToastUtil.showNetError(MeettingAddOtherActivity.this.context);
            }
        });
    }
    
    /**
     * Reacts only to type 952 events whose userId is this user's id and whose state is 1; any other
     * event is ignored. It reads currentRoom, so it relies on fetchRoomById having stored a room
     * first.
     */
    @Subscribe(threadMode = ThreadMode.MainThread)
    public void onInviteReceived(MessageItem event){
        if (event.message.getType() == 952) {
            if (event.userId.equals(coreManager.getSelf().getUserId()) && event.state==1) {
                // The room's call value is the Agora channel ID, the same value the createRoom
                // path hands to joinVoiceChannel.
                fetchAgoraInfo(MeettingAddOtherActivity.this, coreManager, currentRoom.getCall(), currentRoom.getJid(), currentRoom.getName(), currentRoom.getId());
            }
        }
    }

    // Reconnects when the chat connection is down; always lets the caller go on.
    public boolean reconnectIfLoggedOut() {
        if (!coreManager.isLogin()) {
            coreManager.autoReconnect(this);
        }
        return false;
    }
    
    /**
     * Every room message goes to currentRoom's jid through the core manager; the login check can
     * reconnect but never stops the send.
     */
    private void sendMessage(ChatMessage message) {
        if (reconnectIfLoggedOut()) {
            return;
        }
        coreManager.sendMucChatMessage(currentRoom.getJid(), message);
    }
    
    /**
     * Fills in the fields every group message here needs, then sends it. Callers only set type,
     * sender and content.
     */
    private void fillAndSendMessage(ChatMessage message) {
        message.setToUserId(currentRoom.getJid());
        // Encryption follows the app config each time: a config value of 1 marks the message
        // encrypted, any other value marks it plain.
        if (ConfigManager.getConfig(this).getIsEncrypt() == 1) {
            message.setIsEncrypt(1);
        } else {
            message.setIsEncrypt(0);
        }
        message.setDeleteTime(-1);
        // The resend count depends on the message type, so 940 and 952 may get different counts.
        message.setReSendCount(ChatMessageDao.fillReCount(message.getType()));
        // This overwrites the time the caller set, so the time sent is the moment of filling.
        message.setDoubleTimeSend(TimeUtil.currentTimeDouble());
        // A random UUID with its four hyphens removed gives a 32 character packet id, unique per
        // message.
        message.setPacketId(UUID.randomUUID().toString().replaceAll("-", ""));
        message.setGroup(true);
        sendMessage(message);
    }
    
    /**
     * Announces this user's arrival to the room. Its type 952 and the user's own id in toUserID
     * are what onInviteReceived checks for.
     */
    public void sendJoinedMessage() {
        if (reconnectIfLoggedOut()) {
            return;
        }
        ChatMessage message = new ChatMessage();
        // Type 952 is the same value onInviteReceived filters on, so when this user's own message
        // comes back as an event with state 1, the voice call starts.
        message.setType(952);
        message.setFromUserId(coreManager.getSelf().getUserId());
        message.setFromUserName(coreManager.getSelf().getNickName());
        message.setDoubleTimeSend(TimeUtil.currentTimeDouble());
        // The content is built by fastjson, and currentState is always 1 in this
        // message.
        message.setContent(new JSONObject().fluentPut("toUserID", coreManager.getSelf().getUserId()).fluentPut("toUserName", coreManager.getSelf().getNickName()).fluentPut("roomID", currentRoom.getId()).fluentPut("currentState", 1).toJSONString());
        fillAndSendMessage(message);
    }
    
    /**
     * Builds the same content as sendJoinedMessage, with keys toUserID, toUserName, roomID and
     * currentState, but with type 940. Here currentState carries the toggle value, so a muted
     * toggle sends "currentState":0.
     */
    public void sendStateNotice(int state) {
        if (reconnectIfLoggedOut()) {
            return;
        }
        ChatMessage message = new ChatMessage();
        message.setType(940);
        message.setFromUserId(coreManager.getSelf().getUserId());
        message.setFromUserName(coreManager.getSelf().getNickName());
        message.setDoubleTimeSend(TimeUtil.currentTimeDouble());
        message.setContent(new JSONObject().fluentPut("toUserID", coreManager.getSelf().getUserId()).fluentPut("toUserName", coreManager.getSelf().getNickName()).fluentPut("roomID", currentRoom.getId()).fluentPut("currentState", state).toJSONString());
        fillAndSendMessage(message);
    }
}
