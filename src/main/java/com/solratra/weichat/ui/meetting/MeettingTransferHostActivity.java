/*
 * Lets a meeting member hand the host role to another member who is in the meeting. onCreate reads
 * the room jid from the userId extra and looks up the stored room Friend; if either is missing it
 * finishes at once. loadRoom fetches the room from ROOM_GET, caches its settings and members, and
 * keeps it in the room field, which the transfer and send steps later read. onRoomLoaded lists
 * members with voice status 1, leaving out the current host and, unless
 * MeettingVoiceActivity.isHost is set, anyone this user did not invite. Tapping a row reveals a
 * transfer button. That button checks through USER_GET_URL that the member is online, calls
 * ROOM_TRANSFER_HOST, sends a type 941 group notice and closes one second later.
 */
package com.solratra.weichat.ui.meetting;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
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
import com.solratra.weichat.util.Constants;
import com.solratra.weichat.util.PreferenceUtil;
import com.solratra.weichat.util.ThreadUtil;
import com.solratra.weichat.util.TimeUtil;
import com.solratra.weichat.util.ToastUtil;
import com.solratra.weichat.util.ViewHolderUtil;
import com.xuan.xuanhttplibrary.okhttp.HttpUtils;
import com.xuan.xuanhttplibrary.okhttp.callback.BaseCallback;
import com.xuan.xuanhttplibrary.okhttp.result.ObjectResult;
import com.xuan.xuanhttplibrary.okhttp.result.Result;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import okhttp3.Call;

/**
 * 转让主持人
 */
public class MeettingTransferHostActivity extends BaseActivity {
    private ListView listView;
    private String myUserId;
    private String roomJid;
    /**
     * Set only by a successful loadRoom; checkUserOnline, sendMessage and prepareAndSend read it,
     * so they depend on that load.
     */
    MucRoom room;
    /**
     * Local Friend row for the room; its roomId is the key sent to ROOM_GET.
     */
    private Friend roomFriend;
    private TextView countText;
    /**
     * Copy of the room's members with the host removed; the adapter shows inMeetingMembers, not
     * this list.
     */
    private List<MucRoomMember> members;
    /**
     * The member whose userId equals the room's txtHost; stays null if no member matches.
     */
    private MucRoomMember hostMember;
    /**
     * This user's own member entry from room.getMember(); null means the user is no longer in the
     * room.
     */
    private MucRoomMember myMember;
    /**
     * The list the adapter holds; cleared and refilled in place on each onRoomLoaded.
     */
    private List<MucRoomMember> inMeetingMembers = new ArrayList<>();
    private MemberAdapter adapter;
    /**
     * Read from the formmain extra, defaulting to true.
     */
    private boolean fromMain = true;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_meet_transfer_host);

        if (getIntent() != null) {
            // The room jid arrives under the userId extra key.
            roomJid = getIntent().getStringExtra("userId");
            fromMain = getIntent().getBooleanExtra("formmain",true);
        }
        // Nothing can load without a jid, so the intent is logged and reported and the screen
        // closes.
        if (TextUtils.isEmpty(roomJid)) {
            Logger.logIntent(getIntent());
            Logger.report("传入的RoomJid为空，");
            Toast.makeText(this, R.string.tip_group_message_failed, Toast.LENGTH_SHORT).show();
            if (fromMain) {
            }
            finish();
            return;
        }
        myUserId = coreManager.getSelf().getUserId();

        // Looked up by owner and jid, the pair under which MeettingSyActivity.saveRoomFriend
        // stores a created room.
        roomFriend = FriendDao.getInstance().getFriend(myUserId, roomJid);
        if (roomFriend == null || TextUtils.isEmpty(roomFriend.getRoomId())) {
            Logger.logIntent(getIntent());
            Logger.log("mLoginUserId = " + myUserId);
            Logger.log("mRoomJid = " + roomJid);
            Logger.log("mRoom = " + JSON.toJSONString(roomFriend));
            Logger.report("传入的RoomJid找不到Room，");
            Toast.makeText(this, R.string.tip_group_message_failed, Toast.LENGTH_SHORT).show();
            if (fromMain) {
            }
            finish();
            return;
        }
        // The adapter must exist before setupListView attaches it and before loadRoom's callback
        // fills it.
        adapter = new MemberAdapter();

        setupTitleBar();
        setupListView();
        loadRoom();
    }

    private void loadRoom() {
        Map<String, String> params = new HashMap<>();
        params.put("access_token", coreManager.getSelfStatus().accessToken);
        params.put("roomId", roomFriend.getRoomId());
        params.put("pageSize", Constants.MUC_MEMBER_PAGE_SIZE);
        HttpUtils.get().url(coreManager.getConfig().ROOM_GET)
                .params(params)
                .build()
                .execute(new BaseCallback<MucRoom>(MucRoom.class) {
                    @Override
                    public void onResponse(ObjectResult<MucRoom> result) {
                        // Requires code 1 and non-null data; otherwise a data-error toast is shown
                        // and the list stays empty.
                        if (result.getResultCode() == 1 && result.getData() != null) {
                            room = result.getData();
                            // Room settings, the creator id and the invite-verify and upload flags
                            // are cached by jid before the list is built.
                            MyApplication.getInstance().saveRoomSettings(room.getJid(), room.getShowRead(), room.getAllowSendCard(), room.getAllowConference(), room.getAllowSpeakCourse(), room.getTalkTime());
                            FriendDao.getInstance().updateRoomCreateUserId(myUserId, roomFriend.getUserId(), room.getUserId());
                            PreferenceUtil.putBoolean(MyApplication.getContext(), "is_need_owner_allow_normal_invite_friend" + room.getJid(), room.getIsNeedVerify() == 1);
                            PreferenceUtil.putBoolean(MyApplication.getContext(), "is_allow_normal_send_upload" + room.getJid(), room.getAllowUploadFile() == 1);

                            // Each member is saved as a RoomMember on a background thread; its
                            // card name is the remark name, or the nickname when the remark is
                            // empty.
                            ThreadUtil.runInBackground(this, o -> {
                                RoomMember roomMember;
                                for (int i = 0; i < room.getMembers().size(); i++) {
                                    roomMember = new RoomMember();
                                    roomMember.setRoomId(room.getId());
                                    roomMember.setUserId(room.getMembers().get(i).getUserId());
                                    roomMember.setUserName(room.getMembers().get(i).getNickName());
                                    if (TextUtils.isEmpty(room.getMembers().get(i).getRemarkName())) {
                                        roomMember.setCardName(room.getMembers().get(i).getNickName());
                                    } else {
                                        roomMember.setCardName(room.getMembers().get(i).getRemarkName());
                                    }
                                    roomMember.setRole(room.getMembers().get(i).getRole());
                                    roomMember.setCreateTime(room.getMembers().get(i).getCreateTime());
                                    RoomMemberDao.getInstance().saveSingleRoomMember(room.getId(), roomMember);
                                }
                            });
                            // These broadcasts go out right after the background save is queued,
                            // without waiting for it to finish.
                            BroadcastSender.broadcastRoomUpdate(MeettingTransferHostActivity.this);
                            BroadcastSender.broadcastMsgUiUpdate(MeettingTransferHostActivity.this);
                            // Passes the same object that was just stored in room.
                            onRoomLoaded(result.getData());
                        } else {
                            ToastUtil.showDataError(MeettingTransferHostActivity.this);
                        }
                    }

                    @Override
                    public void onError(Call call, Exception e) {
                        ToastUtil.showNetError(MeettingTransferHostActivity.this);
                    }
                });
    }

    /**
     * Builds the list in two passes: first find and drop the host, then keep members with voice
     * status 1 that pass the invitator filter. Example: members A (the host), B (invited by me,
     * status 1) and C (invited by someone else, status 1), with isHost false. A is removed, C is
     * skipped by the invitator check, and the list shows B with the count at 1. room.getTxtHost()
     * must be non-null, and so must each member's txtInvitator when isHost is false.
     */
    private void onRoomLoaded(MucRoom room) {
        // A copy: the background save reads room.getMembers() while the host is removed here.
        members = room.getMembers() == null ? null : new ArrayList<>(room.getMembers());
        // Cleared first so that a second load does not append to the previous list.
        inMeetingMembers.clear();
        if (members != null) {
            String uid;
            for (int i = 0; i < members.size(); i++) {
                uid = members.get(i).getUserId();
                // Stops at the first match, so at most one host entry is removed.
                if (room.getTxtHost().equals(uid)) {
                    hostMember = members.get(i);
                    break;
                }
            }
            if (hostMember != null) {
                // Removes by object, which drops exactly the entry found above.
                members.remove(hostMember);
            }
        }

        if (members != null) {
            for (int i = 0; i < members.size(); i++) {
                // 只展示确认参加的成员
                if (MeettingVoiceActivity.isHost || members.get(i).getTxtInvitator().equals(coreManager.getSelf().getUserId())) {

                } else {
                    continue;
                }
                // Only voice status 1 counts as in the meeting; any other value is left out.
                if (members.get(i).getVoiceStatus() == 1) {
                    inMeetingMembers.add(members.get(i));
                }
            }
        }
        // 显示参与人数
        adapter.setData(inMeetingMembers, true);
        // The count shows the filtered list, not every member of the room.
        countText.setText("已在会议中-" + inMeetingMembers.size());
        // 获取自己
        myMember = room.getMember();
        // Checked after the list and count are shown, so a removed user sees them only briefly
        // before the screen closes.
        if (myMember == null) {// 被踢出群
            ToastUtil.showToast(context, R.string.tip_kick_room);
            if (fromMain) {
            }
            finish();
            return;
        }
    }


    private void setupTitleBar() {
        getSupportActionBar().hide();
        findViewById(R.id.iv_title_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (fromMain) {
                }
                finish();
            }
        });
        TextView textView = findViewById(R.id.tv_title_center);
        textView.setText("转让主持人");
    }

    private void setupListView() {
        listView = findViewById(R.id.list_view);
        listView.setAdapter(adapter);
        // countText has to be found here, before loadRoom's callback writes to it.
        countText = findViewById(R.id.cf_yijing_number);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // For a visible row this is the real child view; for any other position the
                // adapter builds a new view that is not attached to the list.
                View child = getChildOrView(position, listView);
                CheckBox checkBox = child.findViewById(R.id.check_box);
                ImageView moreImageView = child.findViewById(R.id.cf_more);
                // The check box and the transfer button change together, so the button is visible
                // exactly when the row is checked.
                if (checkBox.isChecked()) {
                    checkBox.setChecked(false);
                    moreImageView.setVisibility(View.GONE);
                } else {
                    checkBox.setChecked(true);
                    moreImageView.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Maps an adapter position to a child index. With the first visible position at 5 and 4
     * children, positions 5 to 8 map to children 0 to 3, and any other position gets a new view
     * from the adapter.
     */
    private View getChildOrView(int position, ListView listView) {
        int firstItem = listView.getFirstVisiblePosition();
        int lastItem = listView.getChildCount() + firstItem - 1;
        if (position < firstItem || position > lastItem) {
            return listView.getAdapter().getView(position, null, listView);
        } else {
            return listView.getChildAt(position - firstItem);
        }
    }

    /**
     * Every bind resets the check box and hides the transfer button, so the checked state lives
     * only in the row views and is lost when a row is rebound.
     */
    class MemberAdapter extends BaseAdapter {
        List<MucRoomMember> members = new ArrayList<>();
        boolean checked = false;

        public void setData(List<MucRoomMember> members, boolean checked) {
            // Keeps the caller's list object itself; onRoomLoaded passes inMeetingMembers, which
            // it clears and refills in place before each call.
            this.members = members;
            this.checked = checked;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return members.size();
        }

        @Override
        public Object getItem(int position) {
            return members.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the item id, so ids are not stable across reloads.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses convertView when the list supplies one; ViewHolderUtil.get finds the children
            // on it.
            if (convertView == null) {
                convertView = LayoutInflater.from(MeettingTransferHostActivity.this.context).inflate(R.layout.row_meetting_transfer_host, parent, false);
            }
            ImageView avatarImg = ViewHolderUtil.get(convertView, R.id.avatar_img);
            TextView nickNameTv = ViewHolderUtil.get(convertView, R.id.user_name_tv);
            CheckBox checkBox = ViewHolderUtil.get(convertView, R.id.check_box);
            // Reset on every bind so a recycled row does not carry another row's check.
            checkBox.setChecked(false);
            TextView hostTag = ViewHolderUtil.get(convertView, R.id.user_name_zc);
            hostTag.setVisibility(View.GONE);
            ImageView statusImageView = ViewHolderUtil.get(convertView, R.id.cf_audio_icon);
            final MucRoomMember member = members.get(position);
            if (member != null) {
                AvatarLoader.getInstance().displayAvatar(member.getUserId(), avatarImg, true);
                // The remark name wins when present; otherwise the nickname is shown.
                String name = member.getRemarkName();
                if (TextUtils.isEmpty(name)) {
                    name = member.getNickName();
                }
                nickNameTv.setText(name);
                // Volume 1 selects one status icon and any other value selects the other.
                if (member.getVolume() == 1) {
                    statusImageView.setImageResource(R.drawable.meetjyzt);
                } else {
                    statusImageView.setImageResource(R.drawable.meetwsh);
                }
                ImageView moreImageView = ViewHolderUtil.get(convertView, R.id.cf_more);
                // A recycled row starts unchecked, its transfer button hidden, as a new row does.
                moreImageView.setVisibility(View.GONE);
                // The listener captures this position's member and is replaced on every bind, so a
                // recycled row transfers to its current member.
                moreImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        checkUserOnline(member.getUserId());
                    }
                });
            }

            return convertView;
        }
    }

    private void checkUserOnline(String userId) {
        Map<String, String> params = new HashMap<>();
        params.put("access_token", coreManager.getSelfStatus().accessToken);
        params.put("userId", userId);

        HttpUtils.get().url(coreManager.getConfig().USER_GET_URL)
                .params(params)
                .build()
                .execute(new BaseCallback<User>(User.class) {
                    @Override
                    public void onResponse(ObjectResult<User> result) {
                        if (Result.checkSuccess(MeettingTransferHostActivity.this, result) && result.getData() != null) {
                            User user = result.getData();
                            // With online status turned off in the config, the tap ends here
                            // silently with no toast.
                            if (!coreManager.getConfig().isOpenOnlineStatus) {
                                return;
                            }
                            // Only states 0 and 1 are handled; any other value does nothing.
                            switch (user.getOnlinestate()) {
                                case 0:
                                    showToast("该人不在会议中，转让失败");
                                    break;
                                case 1:
                                    // The room's call value is sent as the conference id, the same
                                    // value MeettingSyActivity passes as channelID.
                                    transferHost(room.getId(), userId, room.getCall());
                                    break;
                            }
                        }
                    }

                    @Override
                    public void onError(Call call, Exception e) {
                        ToastUtil.showNetError(MeettingTransferHostActivity.this.context);
                    }
                });
    }

    /**
     * 转让主持人
     */
    private void transferHost(String roomId, String userId, String channelName) {
        Map<String, String> params = new HashMap<>();
        params.put("access_token", coreManager.getSelfStatus().accessToken);
        params.put("roomId", roomId);
        params.put("userId", userId);
        // Carries the room's call value passed in from checkUserOnline.
        params.put("conferenceId", channelName);
        LoadingDialog.show(this);
        HttpUtils.get().url(coreManager.getConfig().ROOM_TRANSFER_HOST)
                .params(params)
                .build()
                .execute(new BaseCallback<Void>(Void.class) {
                    @Override
                    public void onResponse(ObjectResult<Void> result) {
                        LoadingDialog.dismiss();
                        if (Result.checkSuccess(MeettingTransferHostActivity.this, result)) {
                            // The notice goes out before the delayed finish; if the server call
                            // fails, nothing is sent and the screen stays open.
                            sendTransferNotice(roomId, userId);// 通知相关人员已被转让主持人
                            // The screen closes 1000 ms after the notice is handed off.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (fromMain) {
                                    }
                                    finish();
                                }
                            }, 1000);
                        }
                    }

                    @Override
                    public void onError(Call call, Exception e) {
                        LoadingDialog.dismiss();
                        ToastUtil.showNetError(MeettingTransferHostActivity.this.context);
                    }
                });
    }


    /**
     * Returns false in every case, so the callers that return on true always go on to send, even
     * while the reconnect started here is still in progress.
     */
    public boolean reconnectIfLoggedOut() {
        // 未登录时尝试重连
        if (!coreManager.isLogin()) {
            coreManager.autoReconnect(MeettingTransferHostActivity.this);
        }
        return false;
    }

    /**
     * 转让主持人通知其他人
     */
    private void sendMessage(ChatMessage message) {
        if (reconnectIfLoggedOut()) {
            return;
        }
        // Sends to room.getJid(), so the room must already be loaded.
        coreManager.sendMucChatMessage(room.getJid(), message);
    }

    public void sendTransferNotice(String roomId, String toUserId) {
        if (reconnectIfLoggedOut()) {
            return;
        }
        ChatMessage message = new ChatMessage();
        // Type 941 carries a JSON body that names the new host and the room.
        message.setType(941);
        message.setFromUserId(coreManager.getSelf().getUserId());
        message.setFromUserName(coreManager.getSelf().getNickName());

        // This timestamp is overwritten in prepareAndSend.
        message.setDoubleTimeSend(TimeUtil.currentTimeDouble());
        StringBuilder content = new StringBuilder();
        // Built by hand with the ids inserted as they are; for example, toUserId 10001 and roomId
        // abc give {"toUserID":"10001","roomID":"abc"}.
        content.append("{\"toUserID\":\"").append(toUserId);
        content.append("\",\"roomID\":\"").append(roomId);
        content.append("\"}");
        message.setContent(content.toString());
        prepareAndSend(message);
    }

    private void prepareAndSend(ChatMessage chatMessage) {
        // The recipient is the room jid, so the notice goes to the whole group.
        chatMessage.setToUserId(room.getJid());
        chatMessage.setDeleteTime(-1);
        // The encryption flag follows the app config: 1 when its isEncrypt is 1, otherwise 0.
        boolean isEncrypt = ConfigManager.getConfig(this).getIsEncrypt() == 1;
        if (isEncrypt) {
            chatMessage.setIsEncrypt(1);
        } else {
            chatMessage.setIsEncrypt(0);
        }
        // The resend count is taken from the message type through ChatMessageDao.
        chatMessage.setReSendCount(ChatMessageDao.fillReCount(chatMessage.getType()));
        chatMessage.setDoubleTimeSend(TimeUtil.currentTimeDouble());
        // The packet id is a random UUID with its hyphens removed, which leaves 32 hex characters.
        chatMessage.setPacketId(UUID.randomUUID().toString().replaceAll("-", ""));
        // Marked as a group message to match the room-jid recipient set above.
        chatMessage.setGroup(true);
        sendMessage(chatMessage);
    }
}
