/*
 * Runs the member-management screen of a voice meeting room. It loads the room from the server,
 * splits the members into an in-meeting list (voiceStatus 1, host first) and an out-of-meeting
 * list, and lets the user mute members, remove them, hang up or place calls, and hand over the
 * host role. Each action is an HTTP request, and only a success response updates the two lists and
 * sends a group chat notice of a matching message type to the room jid. EventBus handlers,
 * registered in onCreate and removed in onDestroy, apply notices from other members to the same
 * lists and to the shared audio engine. The host flag and the audio engine are static fields of
 * MeettingVoiceActivity, so that screen and this one read and write the same values.
 */
package com.solratra.weichat.ui.meetting;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.solratra.weichat.Logger;
import com.solratra.weichat.MyApplication;
import com.solratra.weichat.R;
import com.solratra.weichat.db.dao.ChatMessageDao;
import com.solratra.weichat.db.dao.FriendDao;
import com.solratra.weichat.db.dao.RoomMemberDao;
import com.solratra.weichat.bean.Friend;
import com.solratra.weichat.bean.RoomMember;
import com.solratra.weichat.bean.User;
import com.solratra.weichat.bean.message.ChatMessage;
import com.solratra.weichat.bean.message.MucRoom;
import com.solratra.weichat.bean.message.MucRoomMember;
import com.solratra.weichat.broadcast.BroadcastSender;
import com.solratra.weichat.helper.AvatarLoader;
import com.solratra.weichat.helper.ConfigManager;
import com.solratra.weichat.helper.LoadingDialog;
import com.solratra.weichat.ui.base.BaseActivity;
import com.solratra.weichat.ui.meetting.View.MyMeettingListView;
import com.solratra.weichat.util.Constants;
import com.solratra.weichat.util.PreferenceUtil;
import com.solratra.weichat.util.TimeUtil;
import com.solratra.weichat.util.ToastUtil;
import com.solratra.weichat.util.ThreadUtil;
import com.solratra.weichat.util.ViewHolderUtil;
import com.xuan.xuanhttplibrary.okhttp.result.ObjectResult;
import com.xuan.xuanhttplibrary.okhttp.result.Result;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.Subscribe;
import de.greenrobot.event.ThreadMode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import okhttp3.Call;

public class MeettingManageActivity extends BaseActivity {

    /**
     * Copy of the room's member list with the host moved to index 0; refreshMembers rebuilds it on
     * every call, and it is null when the room carries no member list.
     */
    private List<MucRoomMember> members;
    private TextView inMeetingCountTv;
    private TextView outMeetingCountTv;
    private MyMeettingListView inMeetingListView;
    private MyMeettingListView outMeetingListView;
    /**
     * Null until loadRoom's first successful response. Every event handler checks it before use,
     * and the adapters only receive rows after it is set, so row clicks can read it directly.
     */
    MucRoom room;
    private String loginUserId;
    private String roomJid;
    private Friend roomFriend;
    /**
     * Member whose userId equals the room's txtHost, set inside refreshMembers and used there to
     * put the host at the top of the list.
     */
    private MucRoomMember hostMember;
    /**
     * The current user's own entry taken from room.getMember(); refreshMembers closes the screen
     * when it is null.
     */
    private MucRoomMember selfMember;
    /**
     * These two lists are passed by reference to adapter and adapter2 through setData, so any
     * change made here shows in the list views after the next notify.
     */
    private List<MucRoomMember> inMeetingMembers = new ArrayList<>();
    private List<MucRoomMember> outMeetingMembers = new ArrayList<>();
    /**
     * Mute-all state: 1 means everyone is muted and the button offers to cancel it; any other
     * value means not muted. It is set from room.getSilence(), from a successful toggleMuteAll, or
     * from a mute-all event.
     */
    private int muteState = 0;
    /**
     * True between onResume and onPause; the host request and host invite dialogs are shown only
     * while it is true.
     */
    private boolean resumed = false;

    private ImageView muteAllImage;
    private TextView muteAllTv;

    /**
     * Reads the room jid from the "userId" extra and looks up the matching Friend row for the
     * logged-in user. An empty jid, or a row without a roomId, logs the intent, shows a toast and
     * finishes before any view, adapter or EventBus setup.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_meet_manage);

        if (getIntent() != null) {
            roomJid = getIntent().getStringExtra("userId");
        }
        if (TextUtils.isEmpty(roomJid)) {
            Logger.logIntent(getIntent());
            Logger.report("传入的RoomJid为空，");
            Toast.makeText(this, R.string.tip_group_message_failed, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        loginUserId = coreManager.getSelf().getUserId();
        roomFriend = FriendDao.getInstance().getFriend(loginUserId, roomJid);
        if (roomFriend == null || TextUtils.isEmpty(roomFriend.getRoomId())) {
            Logger.logIntent(getIntent());
            Logger.log("mLoginUserId = " + loginUserId);
            Logger.log("mRoomJid = " + roomJid);
            Logger.log("mRoom = " + JSON.toJSONString(roomFriend));
            Logger.report("传入的RoomJid找不到Room，");
            Toast.makeText(this, R.string.tip_group_message_failed, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        // The adapters are built before initViews because initViews attaches them to the list
        // views. loadRoom comes after initViews because its response writes to the mute-all views
        // and the counters that initViews looks up.
        adapter = new MeetingMemberAdapter();
        adapter2 = new MeetingMemberAdapter();
        initTitleBar();
        initViews();
        loadRoom();
        // Registered last; each handler still ignores events until room has loaded.
        EventBus.getDefault().register(this);
    }

    /**
     * Fills in the jid from the intent if onCreate has not set it yet. When the logged-in user has
     * a Friend row for the room, it joins the room's MUC chat, passing that row's timeSend; with
     * no row it does nothing.
     */
    @Override
    public void onCoreReady() {
        super.onCoreReady();
        if (TextUtils.isEmpty(roomJid) && getIntent() != null) {
            roomJid = getIntent().getStringExtra("userId");
        }
        Friend mucRoom = FriendDao.getInstance().getFriend(coreManager.getSelf().getUserId(), roomJid);
        if (mucRoom != null) {
            coreManager.joinMucChat(roomJid, mucRoom.getTimeSend());
        }
    }

    @Override
    protected void onPause() {
        resumed = false;
        super.onPause();
    }

    @Override
    public void onResume() {
        resumed = true;
        super.onResume();
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * 恢复会议界面
     */
    private void loadRoom() {
        // Requests the room by its server id with the member page size from Constants. A response
        // with result code 1 and data drives the mute-all button, the cached room settings, the
        // stored members and both lists. Any other result leaves the screen unchanged, and a
        // network error only shows a toast.
        HashMap<String, String> params = new HashMap<>();
        params.put("access_token", coreManager.getSelfStatus().accessToken);
        params.put("roomId", roomFriend.getRoomId());
        params.put("pageSize", Constants.MUC_MEMBER_PAGE_SIZE);

        com.xuan.xuanhttplibrary.okhttp.HttpUtils
                .get()
                .url(coreManager.getConfig().ROOM_GET)
                .params(params)
                .build()
                .execute(new com.xuan.xuanhttplibrary.okhttp.callback.BaseCallback<MucRoom>(MucRoom.class) {
                    @Override
                    public void onResponse(ObjectResult<MucRoom> result) {
                        if (result.getResultCode() == 1 && result.getData() != null) {
                            room = result.getData();
                            // Silence 1 shows the meetjy image, unselected, with the
                            // cancel-mute-all text; any other value shows meetwjy, selected, with
                            // the mute-all text. toggleMuteAll and onMuteAllEvent repeat these
                            // same three steps, so the button looks the same whichever path set
                            // it.
                            muteState = room.getSilence();
                            if(muteState == 1) {
                                muteAllImage.setImageResource(R.drawable.meetjy);
                                muteAllImage.setSelected(false);
                                muteAllTv.setText("取消全员静音");
                            } else {
                                muteAllImage.setImageResource(R.drawable.meetwjy);
                                muteAllImage.setSelected(true);
                                muteAllTv.setText("全员静音");
                            }

                            // Caches the room's options under its jid. The two preference keys end
                            // with the jid, so each room keeps its own flags, and each stored
                            // boolean is true only when the server field is exactly 1.
                            MyApplication.getInstance().saveRoomSettings(room.getJid(), room.getShowRead(),
                                    room.getAllowSendCard(), room.getAllowConference(), room.getAllowSpeakCourse(), room.getTalkTime());
                            // Records the room creator's user id, as returned by the server, on
                            // the local Friend row for this room.
                            FriendDao.getInstance().updateRoomCreateUserId(loginUserId, roomFriend.getUserId(), room.getUserId());
                            PreferenceUtil.putBoolean(MyApplication.getContext(), "is_need_owner_allow_normal_invite_friend" + room.getJid(), room.getIsNeedVerify() == 1);
                            PreferenceUtil.putBoolean(MyApplication.getContext(), "is_allow_normal_send_upload" + room.getJid(), room.getAllowUploadFile() == 1);

                            // Saves each member as a RoomMember row off the main thread, in server
                            // order. The card name falls back to the nickname when the remark name
                            // is empty; for example, remark "" with nick "Li" gives card name
                            // "Li", and remark "Boss" gives "Boss".
                            ThreadUtil.runInBackground(this, ref -> {
                                for (int i = 0; i < room.getMembers().size(); i++) {
                                    RoomMember member = new RoomMember();
                                    member.setRoomId(room.getId());
                                    member.setUserId(room.getMembers().get(i).getUserId());
                                    member.setUserName(room.getMembers().get(i).getNickName());
                                    if (TextUtils.isEmpty(room.getMembers().get(i).getRemarkName())) {
                                        member.setCardName(room.getMembers().get(i).getNickName());
                                    } else {
                                        member.setCardName(room.getMembers().get(i).getRemarkName());
                                    }
                                    member.setRole(room.getMembers().get(i).getRole());
                                    member.setCreateTime(room.getMembers().get(i).getCreateTime());
                                    RoomMemberDao.getInstance().saveSingleRoomMember(room.getId(), member);
                                }
                            });
                            // Tells other screens that the room data and the message list changed.
                            BroadcastSender.broadcastRoomUpdate(MeettingManageActivity.this);
                            BroadcastSender.broadcastMsgUiUpdate(MeettingManageActivity.this);
                            // Splits the freshly loaded members into the in-meeting and
                            // out-of-meeting lists.
                            refreshMembers(result.getData());
                        }
                    }

                    @Override
                    public void onError(Call call, Exception e) {
                        ToastUtil.showNetError(context);
                    }
                });
    }

    MeetingMemberAdapter adapter;
    MeetingMemberAdapter adapter2;
    private LinearLayout outMeetingLayout;
    private RelativeLayout hostLayout;

    /**
     * 刷新成员列表
     */
    private void refreshMembers(MucRoom room) {
        // Rebuilds both lists from scratch. Example: members [A(status 1), H(host, status 1),
        // B(status 3)] are reordered to [H, A, B]; the in list becomes [H, A] and the out list
        // [B], the counters read "已在会议中-2" and "未在会议中-1", and the out section is shown.
        members = room.getMembers() == null ? null : new ArrayList<>(room.getMembers());
        inMeetingMembers.clear();
        outMeetingMembers.clear();
        if (members != null) {
            for (int i = 0; i < members.size(); i++) {
                String userId = members.get(i).getUserId();
                // The host found here is moved to index 0 below, so when its voiceStatus is 1 it
                // heads the in-meeting list. A copy of the room's member list is reordered, so the
                // background save, which reads room.getMembers(), never sees that list change.
                if (room.getTxtHost().equals(userId)) {
                    hostMember = members.get(i);
                }
            }
            if (hostMember != null) {
                members.remove(hostMember);
                members.add(0, hostMember);
            }
        }

        // The second pass keeps the host-first order. voiceStatus 1 goes to the in-meeting list,
        // and every other value, including calling (3) and busy (4), goes to the out list.
        if (members != null) {
            for (int i = 0; i < members.size(); i++) {
                if (members.get(i).getVoiceStatus() == 1) {
                    inMeetingMembers.add(members.get(i));
                } else {
                    outMeetingMembers.add(members.get(i));
                }
            }
        }

        // adapter runs in host mode for the in-meeting rows (mute, remove and transfer menus);
        // adapter2 runs in call-state mode for the out rows (call and hang-up menus).
        adapter.setData(inMeetingMembers, true);
        adapter2.setData(outMeetingMembers, false);
        inMeetingCountTv.setText("已在会议中-" + inMeetingMembers.size());
        outMeetingCountTv.setText("未在会议中-" + outMeetingMembers.size());
        // The whole out-of-meeting section is hidden when its list is empty.
        if (outMeetingMembers.size() > 0) {
            outMeetingLayout.setVisibility(View.VISIBLE);
        } else {
            outMeetingLayout.setVisibility(View.GONE);
        }

        // Runs on every refresh, including the ones started by host-change and voice-status
        // events, so the screen also closes when a later update no longer holds the current user.
        selfMember = room.getMember();
        if (selfMember == null) {
            // 自己已经不在房间了
            ToastUtil.showToast(context, R.string.tip_kick_room);
            finish();
            return;
        }
    }

    /**
     * Hides the action bar in favour of the layout's own title row, whose left icon closes the
     * screen.
     */
    private void initTitleBar() {
        getSupportActionBar().hide();
        findViewById(R.id.iv_title_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        ((TextView) findViewById(R.id.tv_title_center)).setText("管理成员");
    }

    /**
     * Looks up the views and attaches both adapters. The mute-all row is visible only if
     * MeettingVoiceActivity.isHost is true when the screen is built; onHostChanged shows or hides
     * it later.
     */
    private void initViews() {
        inMeetingListView = findViewById(R.id.list_view);
        outMeetingListView = findViewById(R.id.list_view2);
        inMeetingListView.setAdapter(adapter);
        outMeetingListView.setAdapter(adapter2);
        outMeetingLayout = findViewById(R.id.weizai_huiyi);
        inMeetingCountTv = findViewById(R.id.cf_yijing_number);
        outMeetingCountTv = findViewById(R.id.cf_yijing_hujiaozhong);
        hostLayout = findViewById(R.id.added_layout);
        muteAllImage = findViewById(R.id.cf_jy);
        muteAllTv = findViewById(R.id.mute_all_txt);
        if (MeettingVoiceActivity.isHost) {
            hostLayout.setVisibility(View.VISIBLE);
        } else {
            hostLayout.setVisibility(View.GONE);
        }

        hostLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap requests the opposite of the current muteState. The local state changes
                // only after the server reports success. Nothing happens until the room has loaded.
                if (room == null) {
                    return;
                }
                if (muteState == 1) {
                    toggleMuteAll(0);
                } else {
                    toggleMuteAll(1);
                }
            }
        });
    }

    /**
     * Asks the server to set the mute-all state for the room (1 mute, 0 unmute), with a loading
     * dialog until the response or error. Example: with muteState 0 a tap calls toggleMuteAll(1);
     * on success a 943 notice goes out, the button switches to the cancel form, the local stream
     * is muted, muteState becomes 1 and every row shows the muted icon.
     */
    private void toggleMuteAll(int state) {
        Map<String, String> params = new HashMap<>();
        params.put("access_token", coreManager.getSelfStatus().accessToken);
        params.put("roomId", room.getId());
        params.put("currentState", String.valueOf(state));
        LoadingDialog.show(MeettingManageActivity.this);
        com.xuan.xuanhttplibrary.okhttp.HttpUtils
                .get()
                .url(coreManager.getConfig().MEETING_MUTE_ALL)
                .params(params)
                .build()
                .execute(new com.xuan.xuanhttplibrary.okhttp.callback.BaseCallback<Void>(Void.class) {
                    @Override
                    public void onResponse(ObjectResult<Void> result) {
                        LoadingDialog.dismiss();
                        if (Result.checkSuccess(MeettingManageActivity.this, result)) {
                            // The room-state notice is sent before the local views change, using
                            // the requested state.
                            sendRoomStateMessage(state);
                            if(state == 1) {
                                muteAllImage.setImageResource(R.drawable.meetjy);
                                muteAllImage.setSelected(false);
                                muteAllTv.setText("取消全员静音");
                            } else {
                                muteAllImage.setImageResource(R.drawable.meetwjy);
                                muteAllImage.setSelected(true);
                                muteAllTv.setText("全员静音");
                            }
                            // The host's own outgoing audio follows the mute-all state, but only
                            // when an audio engine exists.
                            if (state == 1) {
                                if (MeettingVoiceActivity.rtcEngine != null)
                                    MeettingVoiceActivity.rtcEngine.muteLocalAudioStream(true);
                            } else {
                                if (MeettingVoiceActivity.rtcEngine != null)
                                    MeettingVoiceActivity.rtcEngine.muteLocalAudioStream(false);
                            }
                            muteState = state;
                            // Volume is copied to members in both lists so each row's icon matches
                            // the new room-wide state.
                            for(int i = 0 ; i < inMeetingMembers.size();i++){
                                inMeetingMembers.get(i).setVolume(state);
                            }
                            for(int i = 0 ; i < outMeetingMembers.size();i++){
                                outMeetingMembers.get(i).setVolume(state);
                            }
                            adapter.setData(inMeetingMembers, true);
                            adapter2.setData(outMeetingMembers, false);
                            adapter2.notifyDataSetChanged();
                            adapter.notifyDataSetChanged();
                        }
                    }

                    @Override
                    public void onError(Call call, Exception e) {
                        LoadingDialog.dismiss();
                        ToastUtil.showNetError(context);
                    }
                });
    }

    /**
     * 设置成员会议音量
     */
    private void setMemberVolume(String roomId, String userId, int volume) {
        // Asks the server to set one member's volume state (1 muted, 0 not muted). On success it
        // sends a 940 notice with an empty target name, switches the local stream when the target
        // is the current user, and updates that member's in-meeting row.
        Map<String, String> params = new HashMap<>();
        params.put("access_token", coreManager.getSelfStatus().accessToken);
        params.put("roomId", roomId);
        params.put("userId", userId);
        params.put("currentState", String.valueOf(volume));
        LoadingDialog.show(MeettingManageActivity.this);
        com.xuan.xuanhttplibrary.okhttp.HttpUtils
                .get()
                .url(coreManager.getConfig().MEETING_MEMBER_VOLUME)
                .params(params)
                .build()
                .execute(new com.xuan.xuanhttplibrary.okhttp.callback.BaseCallback<Void>(Void.class) {
                    @Override
                    public void onResponse(ObjectResult<Void> result) {
                        LoadingDialog.dismiss();
                        if (Result.checkSuccess(MeettingManageActivity.this, result)) {
                            sendSilenceMessage(volume, userId, "");

                            // Only the target user's own device changes its audio stream; for
                            // anyone else, only the row icon changes.
                            if (userId.equals(coreManager.getSelf().getUserId())) {
                                if (volume == 1) {
                                    if (MeettingVoiceActivity.rtcEngine != null)
                                        MeettingVoiceActivity.rtcEngine.muteLocalAudioStream(true);
                                } else {
                                    if (MeettingVoiceActivity.rtcEngine != null)
                                        MeettingVoiceActivity.rtcEngine.muteLocalAudioStream(false);
                                }
                            }
                            // Only the in-meeting list is searched, because the mute option
                            // appears only in host-mode dialogs, which belong to in-meeting rows;
                            // the first entry with that id is updated.
                            for (int i = 0; i < inMeetingMembers.size(); i++) {
                                if (inMeetingMembers.get(i).getUserId().equals(userId)) {
                                    inMeetingMembers.get(i).setVolume(volume);
                                    adapter.setData(inMeetingMembers, true);
                                    break;
                                }
                            }
                        }
                    }

                    @Override
                    public void onError(Call call, Exception e) {
                        LoadingDialog.dismiss();
                        ToastUtil.showNetError(context);
                    }
                });
    }

    /**
     * 踢出参会成员
     */
    private void kickSpeakingMember(String roomId, String userId, int state) {
        // Posts the new member state to MEETING_MEMBER_STATE. On success it sends a 952 notice and
        // moves the first matching in-meeting entry, with voiceStatus 6, to the end of the out
        // list. Example: in [H, A, B], out [] and A removed give in [H, B], out [A], counters 2
        // and 1, and the out section shown.
        Map<String, String> params = new HashMap<>();
        params.put("access_token", coreManager.getSelfStatus().accessToken);
        params.put("roomId", roomId);
        params.put("userId", userId);
        params.put("currentState", String.valueOf(state));
        LoadingDialog.show(MeettingManageActivity.this);
        com.xuan.xuanhttplibrary.okhttp.HttpUtils
                .get()
                .url(coreManager.getConfig().MEETING_MEMBER_STATE)
                .params(params)
                .build()
                .execute(new com.xuan.xuanhttplibrary.okhttp.callback.BaseCallback<Void>(Void.class) {
                    @Override
                    public void onResponse(ObjectResult<Void> result) {
                        LoadingDialog.dismiss();
                        if (Result.checkSuccess(MeettingManageActivity.this, result)) {
                            sendMemberStateMessage(userId, state);
                            for (int i = 0; i < inMeetingMembers.size(); i++) {
                                if (inMeetingMembers.get(i).getUserId().equals(userId)) {
                                    inMeetingMembers.get(i).setVoiceStatus(6);
                                    // The entry is added to the out list before remove(i) so it is
                                    // still reachable, and the loop breaks right after because
                                    // index i no longer points at the same member.
                                    outMeetingMembers.add(inMeetingMembers.get(i));
                                    adapter2.setData(outMeetingMembers, false);
                                    inMeetingMembers.remove(i);
                                    adapter.setData(inMeetingMembers, true);
                                    inMeetingCountTv.setText("已在会议中-" + inMeetingMembers.size());
                                    outMeetingCountTv.setText("未在会议中-" + outMeetingMembers.size());
                                    if (outMeetingMembers.size() == 0) {
                                        outMeetingLayout.setVisibility(View.GONE);
                                    } else {
                                        outMeetingLayout.setVisibility(View.VISIBLE);
                                    }

                                    break;
                                }
                            }

                        }
                    }

                    @Override
                    public void onError(Call call, Exception e) {
                        LoadingDialog.dismiss();
                        ToastUtil.showNetError(context);
                    }
                });
    }

    /**
     * 挂断未在会议室中成员
     */
    private void hangUpWaitingMember(String roomId, String userId, int state) {
        // Sends the same state request as kickSpeakingMember, but for a row already in the out
        // list. The member stays in that list with voiceStatus 6, so the counts do not change; on
        // redraw the row loses its calling suffix because its status is no longer 3.
        Map<String, String> params = new HashMap<>();
        params.put("access_token", coreManager.getSelfStatus().accessToken);
        params.put("roomId", roomId);
        params.put("userId", userId);
        params.put("currentState", String.valueOf(state));
        LoadingDialog.show(MeettingManageActivity.this);
        com.xuan.xuanhttplibrary.okhttp.HttpUtils
                .get()
                .url(coreManager.getConfig().MEETING_MEMBER_STATE)
                .params(params)
                .build()
                .execute(new com.xuan.xuanhttplibrary.okhttp.callback.BaseCallback<Void>(Void.class) {
                    @Override
                    public void onResponse(ObjectResult<Void> result) {
                        LoadingDialog.dismiss();
                        if (Result.checkSuccess(MeettingManageActivity.this, result)) {
                            sendMemberStateMessage(userId, state);
                            showToast("已挂断");
                            for (int i = 0; i < outMeetingMembers.size(); i++) {
                                if (outMeetingMembers.get(i).getUserId().equals(userId)) {
                                    outMeetingMembers.get(i).setVoiceStatus(6);
                                    adapter2.setData(outMeetingMembers, false);
                                    inMeetingCountTv.setText("已在会议中-" + inMeetingMembers.size());
                                    outMeetingCountTv.setText("未在会议中-" + outMeetingMembers.size());
                                    if (outMeetingMembers.size() == 0) {
                                        outMeetingLayout.setVisibility(View.GONE);
                                    } else {
                                        outMeetingLayout.setVisibility(View.VISIBLE);
                                    }
                                    break;
                                }
                            }
                        }
                    }

                    @Override
                    public void onError(Call call, Exception e) {
                        LoadingDialog.dismiss();
                        ToastUtil.showNetError(context);
                    }
                });
    }

    /**
     * 转让主持人
     */
    private void transferHost(String roomId, String userId, String conferenceId) {
        // Asks the server to make userId the host of roomId for the given conference id
        // (checkUserOnline passes room.getCall()). On success the 941 notice is sent and the
        // screen closes; on failure the screen stays open.
        Map<String, String> params = new HashMap<>();
        params.put("access_token", coreManager.getSelfStatus().accessToken);
        params.put("roomId", roomId);
        params.put("userId", userId);
        params.put("conferenceId", conferenceId);
        LoadingDialog.show(MeettingManageActivity.this);
        com.xuan.xuanhttplibrary.okhttp.HttpUtils
                .get()
                .url(coreManager.getConfig().ROOM_TRANSFER_HOST)
                .params(params)
                .build()
                .execute(new com.xuan.xuanhttplibrary.okhttp.callback.BaseCallback<Void>(Void.class) {
                    @Override
                    public void onResponse(ObjectResult<Void> result) {
                        LoadingDialog.dismiss();
                        if (Result.checkSuccess(MeettingManageActivity.this, result)) {
                            // The transfer notice is sent before finish, and only after the server
                            // accepts the end request.
                            sendTransferNotice(roomId, userId);
                            finish();
                        }
                    }

                    @Override
                    public void onError(Call call, Exception e) {
                        LoadingDialog.dismiss();
                        ToastUtil.showNetError(context);
                    }
                });
    }

    /**
     * Builds a full-width, centred confirmation dialog titled "确定删除" plus the name. Cancel only
     * dismisses it; confirm dismisses it and calls kickSpeakingMember with the given state, which
     * the host menu passes as 6.
     */
    private void showDeleteDialog(String roomId, String userId, int state, String txtName) {
        Dialog dialog = new Dialog(MeettingManageActivity.this, R.style.BottomDialog);
        View view = LayoutInflater.from(MeettingManageActivity.this).inflate(R.layout.dialog_select_dialog_ok, null);
        dialog.setContentView(view);
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        layoutParams.width = getResources().getDisplayMetrics().widthPixels;
        view.setLayoutParams(layoutParams);
        dialog.getWindow().setGravity(Gravity.CENTER);
        dialog.getWindow().setWindowAnimations(R.style.jc_popup_toast_anim);
        dialog.show();
        ((TextView) view.findViewById(R.id.dialog_title)).setText("确定删除" + txtName + "?");
        ((TextView) view.findViewById(R.id.dialog_select_tx)).setText("取消");
        ((TextView) view.findViewById(R.id.dialog_select_xfjl)).setText("确定");
        view.findViewById(R.id.dialog_select_tx).setOnClickListener((view1) -> {
            dialog.dismiss();
        });
        view.findViewById(R.id.dialog_select_xfjl).setOnClickListener((view1) -> {
            dialog.dismiss();
            kickSpeakingMember(roomId, userId, state);
        });
    }

    /**
     * 邀请成员加入会议
     */
    private void inviteMemberToCall(String userId) {
        // Asks the server to invite one member into the call. On success it sends a 1002 notice to
        // that single user with the room name, id, call channel and jid. The local lists stay
        // unchanged until a later 952 notice or a reload changes that member's status.
        Map<String, String> params = new HashMap<>();
        params.put("access_token", coreManager.getSelfStatus().accessToken);
        params.put("roomId", room.getId());
        params.put("userId", userId);
        LoadingDialog.show(MeettingManageActivity.this);
        com.xuan.xuanhttplibrary.okhttp.HttpUtils
                .get()
                .url(coreManager.getConfig().MEETING_INVITE_MEMBER)
                .params(params)
                .build()
                .execute(new com.xuan.xuanhttplibrary.okhttp.callback.BaseCallback<Void>(Void.class) {
                    @Override
                    public void onResponse(ObjectResult<Void> result) {
                        LoadingDialog.dismiss();
                        if (Result.checkSuccess(MeettingManageActivity.this, result)) {
                            List<String> userIds = new ArrayList<>();
                            userIds.add(userId);
                            sendInviteMessage(room.getName(), room.getId(), room.getCall(), room.getJid(), userIds);
                        }
                    }

                    @Override
                    public void onError(Call call, Exception e) {
                        LoadingDialog.dismiss();
                        ToastUtil.showNetError(context);
                    }
                });
    }

    /**
     * 转让前检查用户是否在线
     */
    private void checkUserOnline(String userId) {
        // Fetches the user before a host transfer. The transfer runs only when the config enables
        // online status and the user's online state is 1; state 0 shows a toast. Any other state,
        // a failed lookup or disabled online status does nothing, and a network error shows a
        // toast.
        Map<String, String> params = new HashMap<>();
        params.put("access_token", coreManager.getSelfStatus().accessToken);
        params.put("userId", userId);
        com.xuan.xuanhttplibrary.okhttp.HttpUtils
                .get()
                .url(coreManager.getConfig().USER_GET_URL)
                .params(params)
                .build()
                .execute(new com.xuan.xuanhttplibrary.okhttp.callback.BaseCallback<User>(User.class) {
                    @Override
                    public void onResponse(ObjectResult<User> result) {
                        if (result.getResultCode() == 1 && result.getData() != null) {
                            User user = result.getData();
                            if (coreManager.getConfig().isOpenOnlineStatus) {
                                switch (user.getOnlinestate()) {
                                    case 1:
                                        // 在线可以转让
                                        transferHost(room.getId(), userId, room.getCall());
                                        break;
                                    case 0:
                                        // 不在线提示
                                        showToast("该人不在会议中，转让失败");
                                        break;
                                }
                            }
                        }
                    }

                    @Override
                    public void onError(Call call, Exception e) {
                        ToastUtil.showNetError(context);
                    }
                });
    }

    /**
     * Backs both member lists, and hostMode decides which menus a row offers. Rows are recycled,
     * so getView resets the host tag, the button visibility and the click listener on every call;
     * otherwise a reused view would keep the previous member's state and act on the previous
     * member.
     */
    class MeetingMemberAdapter extends BaseAdapter {

        /**
         * Starts empty, so getCount is 0 until the first setData.
         */
        List<MucRoomMember> members = new ArrayList<>();
        boolean hostMode = false;

        public MeetingMemberAdapter() {
        }

        /**
         * Keeps the caller's list itself rather than a copy, then redraws.
         */
        public void setData(List<MucRoomMember> members, boolean hostMode) {
            this.members = members;
            this.hostMode = hostMode;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return members.size();
        }

        @Override
        public Object getItem(int index) {
            return members.get(index);
        }

        @Override
        public long getItemId(int index) {
            // The position is the id, so ids are not stable when the list changes.
            return index;
        }

        @Override
        public View getView(int index, View view, ViewGroup parent) {
            if (view == null) {
                view = LayoutInflater.from(context).inflate(R.layout.row_meetting_manage, parent, false);
            }

            ImageView avatarImage = ViewHolderUtil.get(view, R.id.avatar_img);
            TextView nameText = ViewHolderUtil.get(view, R.id.user_name_tv);
            TextView hostTag = ViewHolderUtil.get(view, R.id.user_name_zc);
            // Hidden first, because a recycled view may still show the tag from a host row.
            hostTag.setVisibility(View.GONE);
            ImageView audioIcon = ViewHolderUtil.get(view, R.id.cf_audio_icon);
            ImageView moreButton = ViewHolderUtil.get(view, R.id.cf_more);

            MucRoomMember member = members.get(index);
            if (member != null) {
                AvatarLoader.getInstance().displayAvatar(member.getUserId(), avatarImage, true);
                nameText.setText(TextUtils.isEmpty(member.getRemarkName()) ? member.getNickName() : member.getRemarkName());
                // The host tag follows the activity's room.getTxtHost(), so it moves after
                // onHostChanged updates txtHost and refreshes.
                if (member.getUserId().equals(room.getTxtHost())) {
                    hostTag.setVisibility(View.VISIBLE);
                }
                // Volume 1 shows the muted icon meetjyzt; any other value shows meetwsh.
                if (member.getVolume() == 1) {
                    audioIcon.setImageResource(R.drawable.meetjyzt);
                } else {
                    audioIcon.setImageResource(R.drawable.meetwsh);
                }

                // Out-of-meeting rows hide the audio icon and show the call state in the name. The
                // more button is hidden, then shown again unless the status is 4. Example: status
                // 3 shows the name plus "  (呼叫中)" and a hang-up menu; status 4 shows "(繁忙)" and no
                // button; status 6 shows the plain name and a call menu.
                if (!hostMode) {
                    // 没有主持模式才显示电话状态
                    moreButton.setVisibility(View.GONE);
                    if (member.getVoiceStatus() == 3) {
                        nameText.setText((TextUtils.isEmpty(member.getRemarkName()) ? member.getNickName() : member.getRemarkName()) + "  (呼叫中)");
                    } else if (member.getVoiceStatus() == 4) {
                        nameText.setText((TextUtils.isEmpty(member.getRemarkName()) ? member.getNickName() : member.getRemarkName()) + "  (繁忙)");
                    } else {
                        nameText.setText(TextUtils.isEmpty(member.getRemarkName()) ? member.getNickName() : member.getRemarkName());
                    }
                    audioIcon.setVisibility(View.GONE);
                    if(member.getVoiceStatus()!=4){
                        moreButton.setVisibility(View.VISIBLE);
                    }
                } else {
                    // In host mode the host sees the menu on every row. Anyone else sees it only
                    // on rows of members they invited and on their own row. Example: for non-host
                    // S, member A invited by S shows it, member B invited by someone else hides
                    // it, and S's own row shows it.
                    moreButton.setVisibility(View.VISIBLE);
                    if (!MeettingVoiceActivity.isHost) {
                        // 不是主持人则只允许执行静音操作
                        if (!member.getTxtInvitator().equals(coreManager.getSelf().getUserId())) {
                            moreButton.setVisibility(View.GONE);
                        }
                        if (member.getUserId().equals(coreManager.getSelf().getUserId())) {
                            moreButton.setVisibility(View.VISIBLE);
                        }
                    }
                }

                // A click opens one of four menus: the host on their own row, the host on another
                // member's row, a non-host on an in-meeting row, or an out-of-meeting row. The
                // listener captures this row's member, and because it is set again on each
                // getView, a recycled row acts on its current member.
                moreButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        if (hostMode) {
                            if (MeettingVoiceActivity.isHost) {
                                if (coreManager.getSelf().getUserId().equals(member.getUserId())) {
                                    Dialog dialog = new Dialog(MeettingManageActivity.this, R.style.BottomDialog);
                                    View view = LayoutInflater.from(MeettingManageActivity.this).inflate(R.layout.dialog_select_zcr_opreate, null);
                                    dialog.setContentView(view);
                                    ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
                                    layoutParams.width = getResources().getDisplayMetrics().widthPixels;
                                    view.setLayoutParams(layoutParams);
                                    dialog.getWindow().setGravity(Gravity.CENTER);
                                    dialog.getWindow().setWindowAnimations(R.style.jc_popup_toast_anim);
                                    dialog.show();
                                    // The mute option's label reflects the current volume: 1 shows
                                    // "取消静音" and anything else "静音"; the click then sends the
                                    // opposite value.
                                    if (member.getVolume() == 1) {
                                        ((TextView) view.findViewById(R.id.dialog_select_tx)).setText("取消静音");
                                    } else {
                                        ((TextView) view.findViewById(R.id.dialog_select_tx)).setText("静音");
                                    }

                                    // The host's own menu hides the dialog_select_rtd option,
                                    // which on other rows starts the online check and transfer to
                                    // that member.
                                    view.findViewById(R.id.dialog_select_rtd).setVisibility(View.GONE);

                                    // members here is the adapter's own list, the in-meeting list,
                                    // so handing over is offered only when someone else is in the
                                    // meeting. Example: [H] hides the option and its divider; [H,
                                    // A] shows "转让主持人".
                                    if (members.size() >= 2) {
                                        ((TextView) view.findViewById(R.id.dialog_select_xfjl)).setText("转让主持人");
                                    } else {
                                        view.findViewById(R.id.dialog_select_xfjl).setVisibility(View.GONE);
                                        view.findViewById(R.id.view_line).setVisibility(View.GONE);
                                    }
                                    view.findViewById(R.id.view_line2).setVisibility(View.GONE);
                                    view.findViewById(R.id.dialog_select_tx).setOnClickListener((v) -> {
                                        dialog.dismiss();
                                        if (member.getVolume() == 1) {
                                            setMemberVolume(room.getId(), member.getUserId(), 0);
                                        } else {
                                            setMemberVolume(room.getId(), member.getUserId(), 1);
                                        }
                                    });
                                    // Opens the host transfer screen with the room jid under the
                                    // "userId" extra, the same key onCreate reads, and "formmain"
                                    // set to false.
                                    view.findViewById(R.id.dialog_select_xfjl).setOnClickListener((v) -> {
                                        dialog.dismiss();
                                        Intent intent = new Intent(MeettingManageActivity.this, MeettingTransferHostActivity.class);
                                        intent.putExtra("userId", room.getJid());
                                        intent.putExtra("formmain", false);
                                        startActivity(intent);
                                    });
                                } else {
                                    Dialog dialog = new Dialog(MeettingManageActivity.this, R.style.BottomDialog);
                                    View view = LayoutInflater.from(MeettingManageActivity.this).inflate(R.layout.dialog_select_zcr_opreate, null);
                                    dialog.setContentView(view);
                                    ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
                                    layoutParams.width = getResources().getDisplayMetrics().widthPixels;
                                    view.setLayoutParams(layoutParams);
                                    dialog.getWindow().setGravity(Gravity.CENTER);
                                    dialog.getWindow().setWindowAnimations(R.style.jc_popup_toast_anim);
                                    dialog.show();
                                    if (member.getVolume() == 1) {
                                        ((TextView) view.findViewById(R.id.dialog_select_tx)).setText("取消静音");
                                    } else {
                                        ((TextView) view.findViewById(R.id.dialog_select_tx)).setText("静音");
                                    }
                                    view.findViewById(R.id.dialog_select_tx).setOnClickListener((v) -> {
                                        dialog.dismiss();
                                        if (member.getVolume() == 1) {
                                            setMemberVolume(room.getId(), member.getUserId(), 0);
                                        } else {
                                            setMemberVolume(room.getId(), member.getUserId(), 1);
                                        }
                                    });
                                    // On another member's row this button removes the member,
                                    // going through the confirmation dialog with state 6 and the
                                    // member's nickname.
                                    view.findViewById(R.id.dialog_select_xfjl).setOnClickListener((v) -> {
                                        dialog.dismiss();

                                        showDeleteDialog(room.getId(), member.getUserId(), 6, member.getNickName());
                                    });
                                    // Transfers the host role directly to this member, but only
                                    // after checkUserOnline finds them online.
                                    view.findViewById(R.id.dialog_select_rtd).setOnClickListener((v) -> {
                                        dialog.dismiss();
                                        checkUserOnline(member.getUserId());
                                    });
                                }

                            } else {
                                // A non-host in host mode gets a dialog with only the mute toggle.
                                Dialog dialog = new Dialog(MeettingManageActivity.this, R.style.BottomDialog);
                                View view = LayoutInflater.from(MeettingManageActivity.this).inflate(R.layout.dialog_select_audio, null);
                                dialog.setContentView(view);
                                ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
                                layoutParams.width = getResources().getDisplayMetrics().widthPixels;
                                view.setLayoutParams(layoutParams);
                                dialog.getWindow().setGravity(Gravity.CENTER);
                                dialog.getWindow().setWindowAnimations(R.style.jc_popup_toast_anim);
                                dialog.show();
                                if (member.getVolume() == 1) {
                                    ((TextView) view.findViewById(R.id.dialog_select_tx)).setText("取消静音");
                                } else {
                                    ((TextView) view.findViewById(R.id.dialog_select_tx)).setText("静音");
                                }
                                view.findViewById(R.id.dialog_select_tx).setOnClickListener((v) -> {
                                    dialog.dismiss();
                                    if (member.getVolume() == 1) {
                                        setMemberVolume(room.getId(), member.getUserId(), 0);
                                    } else {
                                        setMemberVolume(room.getId(), member.getUserId(), 1);
                                    }
                                });
                            }
                        } else {
                            // 不是主持模式
                            if (member.getVoiceStatus() == 3) {
                                // 呼叫中
                                Dialog dialog = new Dialog(MeettingManageActivity.this, R.style.BottomDialog);
                                View view = LayoutInflater.from(MeettingManageActivity.this).inflate(R.layout.dialog_select_audio, null);
                                dialog.setContentView(view);
                                ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
                                layoutParams.width = getResources().getDisplayMetrics().widthPixels;
                                view.setLayoutParams(layoutParams);
                                dialog.getWindow().setGravity(Gravity.CENTER);
                                dialog.getWindow().setWindowAnimations(R.style.jc_popup_toast_anim);
                                dialog.show();
                                ((TextView) view.findViewById(R.id.dialog_select_tx)).setText("挂断");
                                view.findViewById(R.id.dialog_select_tx).setOnClickListener((v) -> {
                                    dialog.dismiss();
                                    hangUpWaitingMember(room.getId(), member.getUserId(), 6);
                                });
                            } else {
                                // Any other status on an out row offers to place a call through
                                // inviteMemberToCall.
                                Dialog dialog = new Dialog(MeettingManageActivity.this, R.style.BottomDialog);
                                View view = LayoutInflater.from(MeettingManageActivity.this).inflate(R.layout.dialog_select_audio, null);
                                dialog.setContentView(view);
                                ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
                                layoutParams.width = getResources().getDisplayMetrics().widthPixels;
                                view.setLayoutParams(layoutParams);
                                dialog.getWindow().setGravity(Gravity.CENTER);
                                dialog.getWindow().setWindowAnimations(R.style.jc_popup_toast_anim);
                                dialog.show();
                                ((TextView) view.findViewById(R.id.dialog_select_tx)).setText("呼叫");
                                view.findViewById(R.id.dialog_select_tx).setOnClickListener((v) -> {
                                    dialog.dismiss();
                                    inviteMemberToCall(member.getUserId());
                                });
                            }
                        }
                    }
                });
            }
            return view;
        }
    }

    /**
     * Starts an automatic reconnect when the core is not logged in. The result is false on both
     * paths, so each send method goes on to build and send its message.
     */
    public boolean reconnectIfLoggedOut() {
        if (!coreManager.isLogin()) {
            coreManager.autoReconnect(MeettingManageActivity.this);
        }
        return false;
    }

    /**
     * Hands the finished message to the core manager for the room's jid.
     */
    private void sendMessage(ChatMessage message) {
        if (reconnectIfLoggedOut()) {
            return;
        }
        coreManager.sendMucChatMessage(room.getJid(), message);
    }

    /**
     * Fills the fields shared by every notice: target room jid, deleteTime -1, the encrypt flag (1
     * only when the config says 1, otherwise 0), the resend count for the type, the send time, a
     * 32-character packet id (a 36-character UUID minus its 4 hyphens) and the group flag. Every
     * notice builder here sends through this method.
     */
    private void sendGroupMessage(ChatMessage message) {
        message.setToUserId(room.getJid());
        message.setDeleteTime(-1);
        boolean isEncrypt = ConfigManager.getConfig(MeettingManageActivity.this).getIsEncrypt() == 1;
        if (isEncrypt) {
            message.setIsEncrypt(1);
        } else {
            message.setIsEncrypt(0);
        }
        message.setReSendCount(ChatMessageDao.fillReCount(message.getType()));
        message.setDoubleTimeSend(TimeUtil.currentTimeDouble());
        message.setPacketId(UUID.randomUUID().toString().replaceAll("-", ""));
        message.setGroup(true);
        sendMessage(message);
    }

    /**
     * 成员状态变更通知（挂断/禁言）
     */
    public void sendMemberStateMessage(String uid, int state) {
        // Builds the 952 notice by string concatenation. Example: uid "u1", room id "r1" and state
        // 6 give {"toUserID":"u1","toUserName":" ","roomID":"r1","currentState":6}, with the name
        // always a single space.
        if (reconnectIfLoggedOut()) {
            return;
        }
        ChatMessage message = new ChatMessage();
        message.setType(952 /* 成员状态变更通知（挂断/禁言） */);
        message.setFromUserId(coreManager.getSelf().getUserId());
        message.setFromUserName(coreManager.getSelf().getNickName());
        message.setDoubleTimeSend(TimeUtil.currentTimeDouble());
        message.setContent("{\"toUserID\":\"" + uid + "\"" + "," + "\"toUserName\":\"" + " " + "\"" +
                "," + "\"roomID\":\"" + room.getId() + "\"" + "," + "\"currentState\":" + String.valueOf(state) + "}");
        sendGroupMessage(message);
    }

    /**
     * 会议室状态变更通知
     */
    public void sendRoomStateMessage(int state) {
        // Builds the 943 notice; for example, room id "r1" and state 1 give
        // {"roomID":"r1","currentState":1}.
        if (reconnectIfLoggedOut()) {
            return;
        }
        ChatMessage message = new ChatMessage();
        message.setType(943 /* 会议室状态变更通知 */);
        message.setFromUserId(coreManager.getSelf().getUserId());
        message.setFromUserName(coreManager.getSelf().getNickName());
        message.setDoubleTimeSend(TimeUtil.currentTimeDouble());
        message.setContent("{\"roomID\":\"" + room.getId() + "\"" + "," + "\"currentState\":" + String.valueOf(state) + "}");
        sendGroupMessage(message);
    }

    /**
     * 及时语音静音通知
     */
    public void sendSilenceMessage(int currentState, String toUserID, String toUserName) {
        // Builds the 940 notice; setMemberVolume passes an empty name, so u1 muted in r1 gives
        // {"toUserID":"u1","toUserName":"","roomID":"r1","currentState":1}.
        if (reconnectIfLoggedOut()) {
            return;
        }
        ChatMessage message = new ChatMessage();
        message.setType(940 /* 及时语音静音通知 */);
        message.setFromUserId(coreManager.getSelf().getUserId());
        message.setFromUserName(coreManager.getSelf().getNickName());
        message.setDoubleTimeSend(TimeUtil.currentTimeDouble());
        message.setContent("{\"toUserID\":\"" + toUserID + "\"" + "," + "\"toUserName\":\"" + toUserName + "\"" +
                "," + "\"roomID\":\"" + room.getId() + "\"" + "," + "\"currentState\":" + String.valueOf(currentState) + "}");
        sendGroupMessage(message);
    }

    /**
     * 邀请参会成员
     */
    public void sendInviteMessage(String roomName, String roomID, String channel, String roomJid, List<String> userIds) {
        // Joins the user ids with commas and no trailing comma: ["u1","u2"] gives "u1,u2", ["u1"]
        // gives "u1", and an empty list gives "". JSONObject(true) keeps insertion order, so the
        // fields appear in the order they are put.
        if (reconnectIfLoggedOut()) {
            return;
        }
        ChatMessage message = new ChatMessage();
        message.setType(1002 /* 邀请参会成员 */);
        message.setFromUserId(coreManager.getSelf().getUserId());
        message.setFromUserName(coreManager.getSelf().getNickName());
        message.setDoubleTimeSend(TimeUtil.currentTimeDouble());
        String json = "";
        for (int i = 0; i < userIds.size(); i++) {
            if (i == userIds.size() - 1) {
                json += userIds.get(i);
            } else {
                json += userIds.get(i) + ",";
            }
        }
        // fastjson quotes each value, so a quote in the room name stays inside its field.
        message.setContent(new JSONObject(true).fluentPut("toUserID", json).fluentPut("roomName", roomName)
                .fluentPut("roomID", roomID).fluentPut("channel", channel).fluentPut("roomJid", roomJid).toJSONString());
        sendGroupMessage(message);
    }

    /**
     * 转让主持人通知
     */
    public void sendTransferNotice(String roomId, String userId) {
        // Builds the 941 notice; for example, user "u2" in room "r1" gives
        // {"toUserID":"u2","roomID":"r1"}.
        if (reconnectIfLoggedOut()) {
            return;
        }
        ChatMessage message = new ChatMessage();
        message.setType(941);
        message.setFromUserId(coreManager.getSelf().getUserId());
        message.setFromUserName(coreManager.getSelf().getNickName());
        message.setDoubleTimeSend(TimeUtil.currentTimeDouble());
        message.setContent("{\"toUserID\":\"" + userId + "\"" + "," + "\"roomID\":\"" + roomId + "\"" + "}");
        sendGroupMessage(message);
    }

    /**
     * 主持人变更通知
     */
    public void sendHostAnswerMessage(String roomId, String userId, int type) {
        // Builds the 942 notice. The name is looked up in the in-meeting list only and stays " "
        // when the user is not found there; type carries the answer that answerHost sent.
        if (reconnectIfLoggedOut()) {
            return;
        }
        ChatMessage message = new ChatMessage();
        message.setType(942 /* 主持人变更通知 */);
        message.setFromUserId(coreManager.getSelf().getUserId());
        message.setFromUserName(coreManager.getSelf().getNickName());
        message.setDoubleTimeSend(TimeUtil.currentTimeDouble());
        String nickName = " ";
        for (int i = 0; i < inMeetingMembers.size(); i++) {
            if (inMeetingMembers.get(i).getUserId().equals(userId)) {
                nickName = inMeetingMembers.get(i).getNickName();
                break;
            }
        }
        message.setContent(new JSONObject(true).fluentPut("toUserID", userId).fluentPut("toUserName", nickName)
                .fluentPut("roomID", roomId).fluentPut("type", type).toJSONString());
        sendGroupMessage(message);
    }

    /**
     * 设置主持人状态
     * 0 - 取消    1- 赞成
     */
    private void answerHost(String roomId, String userId, int type) {
        // Sends the host answer for userId and, on success, repeats it to the room as a 942 notice
        // with the same user and type. onHostRequest passes the requesting user's id; onHostInvite
        // passes the current user's own id.
        Map<String, String> params = new HashMap<>();
        params.put("access_token", coreManager.getSelfStatus().accessToken);
        params.put("roomId", roomId);
        params.put("userId", userId);
        params.put("type", String.valueOf(type));
        LoadingDialog.show(MeettingManageActivity.this);
        com.xuan.xuanhttplibrary.okhttp.HttpUtils
                .get()
                .url(coreManager.getConfig().MEETING_SET_HOST)
                .params(params)
                .build()
                .execute(new com.xuan.xuanhttplibrary.okhttp.callback.BaseCallback<Void>(Void.class) {
                    @Override
                    public void onResponse(ObjectResult<Void> result) {
                        LoadingDialog.dismiss();
                        if (Result.checkSuccess(MeettingManageActivity.this, result)) {
                            sendHostAnswerMessage(roomId, userId, type);
                        }
                    }

                    @Override
                    public void onError(Call call, Exception e) {
                        LoadingDialog.dismiss();
                        ToastUtil.showNetError(context);
                    }
                });
    }

    /**
     * 会议结束
     */
    @Subscribe(threadMode = ThreadMode.MainThread)
    public void onMeetingEnd(MeetingInviteMessage event) {
        // Acts only when the event's room id matches this room. After a toast it waits 3 seconds,
        // then leaves the audio channel and closes the screen. The Timer runs as a daemon thread,
        // and its first run posts to the UI thread, which cancels the timer, so the 3-second
        // repeat stops once that cancel runs.
        if (room != null && room.getId().equals(event.roomId)) {
            showToast("会议已结束");
            Timer timer = new Timer(true);
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            timer.cancel();
                            if (MeettingVoiceActivity.rtcEngine != null) {
                                MeettingVoiceActivity.rtcEngine.leaveChannel();
                            }
                            finish();
                        }
                    });
                }
            }, 3000, 3000);
        }
    }

    /**
     * Delivered on the main thread, so the handler can update the views directly.
     */
    @Subscribe(threadMode = ThreadMode.MainThread)
    public void onMuteAllEvent(TimedMeetingMessage event) {
        // Only mute-all events whose roomId matches this room's id change the screen.
        if (room != null && room.getId().equals(event.roomId)) {
            // The event's state is the mute-all state: 1 means everyone is muted,
            // anything else means unmuted. The same value is stored in muteState and copied to
            // every member's volume, so the next tap on the host button sends the opposite state.
            if(event.state == 1) {
                muteAllImage.setImageResource(R.drawable.meetjy);
                muteAllImage.setSelected(false);
                muteAllTv.setText("取消全员静音");
            } else {
                muteAllImage.setImageResource(R.drawable.meetwjy);
                muteAllImage.setSelected(true);
                muteAllTv.setText("全员静音");
            }
            // Every device that receives the event switches its own outgoing audio to match,
            // whether or not it is the host's.
            if (event.state == 1) {
                if (MeettingVoiceActivity.rtcEngine != null)
                    MeettingVoiceActivity.rtcEngine.muteLocalAudioStream(true);
            } else {
                if (MeettingVoiceActivity.rtcEngine != null)
                    MeettingVoiceActivity.rtcEngine.muteLocalAudioStream(false);
            }
            muteState = event.state;
            for(int i = 0 ; i < inMeetingMembers.size();i++){
                inMeetingMembers.get(i).setVolume(event.state);
            }
            for(int i = 0 ; i < outMeetingMembers.size();i++){
                outMeetingMembers.get(i).setVolume(event.state);
            }
            adapter.setData(inMeetingMembers, true);
            adapter2.setData(outMeetingMembers, false);
            adapter2.notifyDataSetChanged();
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * 请求成为主持人
     */
    @Subscribe(threadMode = ThreadMode.MainThread)
    public void onHostRequest(HostRequestEvent event) {
        // Ignored while the screen is not in the foreground, and only the current host gets the
        // dialog. Its dialog_select_tx button answers 0 and its dialog_select_xfjl button answers
        // 1 for the requesting user.
        if (!resumed) {
            return;
        }
        if (room != null && event.roomId.equals(room.getId())) {
            if (MeettingVoiceActivity.isHost) {
                Dialog dialog = new Dialog(MeettingManageActivity.this, R.style.BottomMeettingDialogNot);
                View view = LayoutInflater.from(MeettingManageActivity.this).inflate(R.layout.dialog_select_dialog_ok, null);
                dialog.setContentView(view);
                ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
                layoutParams.width = getResources().getDisplayMetrics().widthPixels;
                view.setLayoutParams(layoutParams);
                dialog.getWindow().setGravity(Gravity.CENTER);
                dialog.getWindow().setWindowAnimations(R.style.jc_popup_toast_anim);
                dialog.show();
                ((TextView) view.findViewById(R.id.dialog_title)).setText(event.userName + "请求担任主持人");
                view.findViewById(R.id.dialog_select_tx).setOnClickListener((v) -> {
                    dialog.dismiss();
                    answerHost(room.getId(), event.userId, 0);
                });

                view.findViewById(R.id.dialog_select_xfjl).setOnClickListener((v) -> {
                    dialog.dismiss();
                    answerHost(room.getId(), event.userId, 1);
                });
            }
        }
    }

    /**
     * 主持人变更改变了
     */
    @Subscribe(threadMode = ThreadMode.MainThread)
    public void onHostChanged(HostChangedEvent event) {
        // Example: the host receiving result 0 sees "主持人请求已被拒绝" and nothing changes. A non-host
        // ignores a result other than 1 unless it names them, in which case they see "请求已被拒绝".
        // Result 1 announces the new host. A host receiving a result other than 0 applies the
        // change with no toast.
        if (room != null && event.roomId.equals(room.getId())) {
            if (MeettingVoiceActivity.isHost) {
                if (event.result == 0) {
                    showToast("主持人请求已被拒绝");
                    return;
                }
            } else {
                if (event.result != 1) {
                    if (!event.userId.equals(coreManager.getSelf().getUserId())) {
                        return;
                    }
                    showToast("请求已被拒绝");
                    return;
                }
                showToast(event.userName + "为本会议主持人");
            }

            String userId = event.userId;
            // txtHost is updated before refreshMembers, so the new host moves to the top of the
            // list and takes the host tag.
            room.setTxtHost(userId);

            // Sets the static isHost flag, which both this screen's menus and
            // MeettingVoiceActivity read, and shows the mute-all row only to the new host.
            if (userId.equals(coreManager.getSelf().getUserId())) {
                MeettingVoiceActivity.isHost = true;
                hostLayout.setVisibility(View.VISIBLE);
            } else {
                MeettingVoiceActivity.isHost = false;
                hostLayout.setVisibility(View.GONE);
            }

            refreshMembers(room);
        }
    }

    /**
     * 成为主持人通知
     */
    @Subscribe(threadMode = ThreadMode.MainThread)
    public void onHostInvite(MeetingTextMessage event) {
        // The userId of this event is the id of the user being invited to host. Only that user sees
        // the dialog, and only while this screen is in the foreground.
        if (room != null && coreManager.getSelf().getUserId().equals(event.userId)) {
            if (!resumed) {
                return;
            }
            // Same dialog layout as the host request dialog; its two buttons answer 0 and 1 for
            // the current user.
            Dialog dialog = new Dialog(MeettingManageActivity.this, R.style.BottomMeettingDialogNot);
            View view = LayoutInflater.from(MeettingManageActivity.this).inflate(R.layout.dialog_select_dialog_ok, null);
            dialog.setContentView(view);
            ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
            layoutParams.width = getResources().getDisplayMetrics().widthPixels;
            view.setLayoutParams(layoutParams);
            dialog.getWindow().setGravity(Gravity.CENTER);
            dialog.getWindow().setWindowAnimations(R.style.jc_popup_toast_anim);
            dialog.show();
            // Finds the current host's nickname among the room's members; it stays "" when no
            // member matches txtHost.
            String nickname = "";
            for (int i = 0; i < room.getMembers().size(); i++) {
                if (room.getTxtHost().equals(room.getMembers().get(i).getUserId())) {
                    nickname = room.getMembers().get(i).getNickName();
                    break;
                }
            }
            ((TextView) view.findViewById(R.id.dialog_title)).setText("主持人" + nickname + "邀请您担任主持人");
            view.findViewById(R.id.dialog_select_tx).setOnClickListener((v) -> {
                dialog.dismiss();
                answerHost(room.getId(), coreManager.getSelf().getUserId(), 0);
            });

            view.findViewById(R.id.dialog_select_xfjl).setOnClickListener((v) -> {
                dialog.dismiss();
                answerHost(room.getId(), coreManager.getSelf().getUserId(), 1);
            });
        }
    }

    /**
     * 某个成员音量状态改变
     */
    @Subscribe(threadMode = ThreadMode.MainThread)
    public void onMemberVolumeChanged(MicStatusEvent event) {
        // Applies one member's mute change. If that member is the current user, the local stream
        // is muted for 1 and unmuted for anything else. Every entry with that id in either list
        // takes the new value, and setData redraws both lists.
        if (room == null || !event.roomId.equals(room.getId())) {
            return;
        }
        if (coreManager.getSelf().getUserId().equals(event.userId)) {
            if (event.muteState == 1) {
                if (MeettingVoiceActivity.rtcEngine != null)
                    MeettingVoiceActivity.rtcEngine.muteLocalAudioStream(true);
            } else {
                if (MeettingVoiceActivity.rtcEngine != null)
                    MeettingVoiceActivity.rtcEngine.muteLocalAudioStream(false);
            }
        }
        for (int i = 0; i < inMeetingMembers.size(); i++) {
            if (event.userId.equals(inMeetingMembers.get(i).getUserId())) {
                inMeetingMembers.get(i).setVolume(event.muteState);
            }
        }
        for (int i = 0; i < outMeetingMembers.size(); i++) {
            if (event.userId.equals(outMeetingMembers.get(i).getUserId())) {
                outMeetingMembers.get(i).setVolume(event.muteState);
            }
        }
        adapter.setData(inMeetingMembers, true);
        adapter2.setData(outMeetingMembers, false);
    }

    /**
     * 其他成员的电话状态
     */
    @Subscribe(threadMode = ThreadMode.MainThread)
    public void onMemberVoiceStatus(MessageItem event) {
        // 952 is the type sent by sendMemberStateMessage. On this event, userId holds the target
        // user id (not a nickname) and state holds the new voice status. Every member with that id
        // is updated, and the lists are rebuilt from the room.
        if (room != null && event.message.getType() == 952) {
            String userId = event.userId;
            for (int i = 0; i < room.getMembers().size(); i++) {
                if (userId.equals(room.getMembers().get(i).getUserId())) {
                    room.getMembers().get(i).setVoiceStatus(event.state);
                }
            }
            // Re-splits the lists from the updated room. For example, a member whose status
            // becomes 1 moves into the in-meeting list, and one set to 3 moves to the out list
            // showing the calling suffix.
            refreshMembers(room);
        }
    }
}
