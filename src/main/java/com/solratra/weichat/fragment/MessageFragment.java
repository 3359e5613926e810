package com.solratra.weichat.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.solratra.weichat.Logger;
import com.solratra.weichat.MyApplication;
import com.solratra.weichat.R;
import com.solratra.weichat.bean.Friend;
import com.solratra.weichat.bean.RoomMember;
import com.solratra.weichat.bean.message.ChatMessage;
import com.solratra.weichat.broadcast.BroadcastSender;
import com.solratra.weichat.db.LocalizedStrings;
import com.solratra.weichat.db.dao.ChatMessageDao;
import com.solratra.weichat.db.dao.FriendDao;
import com.solratra.weichat.db.dao.RoomMemberDao;
import com.solratra.weichat.helper.AvatarLoader;
import com.solratra.weichat.helper.ConfigManager;
import com.solratra.weichat.helper.LoadingDialog;
import com.solratra.weichat.pay.PaymentActivity;
import com.solratra.weichat.pay.sk.SKPayActivity;
import com.solratra.weichat.ui.MainActivity;
import com.solratra.weichat.ui.base.EasyFragment;
import com.solratra.weichat.ui.base.CoreManager;
import com.solratra.weichat.ui.groupchat.FaceToFaceGroup;
import com.solratra.weichat.ui.groupchat.SelectContactsActivity;
import com.solratra.weichat.ui.me.NearPersonActivity;
import com.solratra.weichat.ui.message.ChatActivity;
import com.solratra.weichat.ui.message.MucChatActivity;
import com.solratra.weichat.ui.nearby.PublicNumberSearchActivity;
import com.solratra.weichat.ui.nearby.UserSearchActivity;
import com.solratra.weichat.ui.search.OrgSearchResultActivity;
import com.solratra.weichat.util.BadgeUtil;
import com.solratra.weichat.util.DensityUtil;
import com.solratra.weichat.util.EmojiParser;
import com.solratra.weichat.util.HighlightUtil;
import com.solratra.weichat.util.PreferenceUtil;
import com.solratra.weichat.util.TimeUtil;
import com.solratra.weichat.util.ToastUtil;
import com.solratra.weichat.view.ClearEditText;
import com.solratra.weichat.view.HeadView;
import com.solratra.weichat.view.InputDialog;
import com.solratra.weichat.view.PopupMenu;
import com.solratra.weichat.xmpp.XmppConnectionState;
import com.solratra.weichat.xmpp.XmppManager;
import com.solratra.weichat.xmpp.listener.MessageListener;
import com.solratra.weichat.xmpp.listener.XmppStatusListener;
import com.xuan.xuanhttplibrary.okhttp.HttpUtils;
import com.xuan.xuanhttplibrary.okhttp.callback.BaseCallback;
import com.xuan.xuanhttplibrary.okhttp.result.ObjectResult;
import com.xuan.xuanhttplibrary.okhttp.result.Result;
import com.yanzhenjie.recyclerview.OnItemMenuClickListener;
import com.yanzhenjie.recyclerview.SwipeMenuCreator;
import com.yanzhenjie.recyclerview.SwipeMenuItem;
import com.yanzhenjie.recyclerview.SwipeRecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;

public class MessageFragment extends EasyFragment implements XmppStatusListener, MessageListener {

    private static int unreadScrollIndex = 0; // 记录未读的消息下标
    private SmartRefreshLayout refreshLayout;
    private TextView titleCenterText;
    private ImageView addButton;
    private TextView leftTitleText;
    private TextView rightTitleText;
    private SwipeRecyclerView recyclerView;
    private List<Friend> friends;
    private FriendAdapter adapter;
    private LinearLayout netErrorLayout;
    private PopupMenu popupMenu;
    private ClearEditText searchEdit;
    private boolean isSearching;
    private String userId;
    private View headView;
    public static boolean isShowing;

    private boolean isEditMode = false;
    private int unreadCount = 0;

    public static class TopSmoothScroller extends LinearSmoothScroller {

        TopSmoothScroller(Context context) {
            super(context);
        }

        @Override
        protected int getVerticalSnapPreference() {
            return SNAP_TO_START;
        }

        @Override
        protected int getHorizontalSnapPreference() {
            return SNAP_TO_START;
        }
    }

    class FriendViewHolder extends RecyclerView.ViewHolder {
        Context context;
        RelativeLayout warpLayout;
        HeadView avatarView;
        TextView nickNameText;
        TextView tipText;
        ImageView deleteIcon;
        TextView contentText;
        TextView timeText;
        TextView unreadText;
        View replyIcon;
        View notPushIcon;

        FriendViewHolder(@NonNull View itemView) {
            super(itemView);
            context = requireContext();
            warpLayout = itemView.findViewById(R.id.item_friend_warp);
            deleteIcon = itemView.findViewById(R.id.iv_delete);
            avatarView = itemView.findViewById(R.id.avatar_imgS);
            nickNameText = itemView.findViewById(R.id.nick_name_tv);
            tipText = itemView.findViewById(R.id.item_message_tip);
            contentText = itemView.findViewById(R.id.content_tv);
            timeText = itemView.findViewById(R.id.time_tv);
            unreadText = itemView.findViewById(R.id.num_tv);
            replyIcon = itemView.findViewById(R.id.replay_iv);
            notPushIcon = itemView.findViewById(R.id.not_push_iv);
        }

        void bind(Friend friend, int position) {
            itemView.setOnClickListener(view -> {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(findViewById(R.id.message_fragment).getWindowToken(), 0);
                }

                Intent intent = new Intent();
                if (friend.getRoomFlag() == 0) {
                    if (TextUtils.equals(friend.getUserId(), "1100")) {
                        intent.setClass(getActivity(), SKPayActivity.class);
                    } else {
                        intent.setClass(getActivity(), ChatActivity.class);
                        intent.putExtra("friend", friend);
                    }
                } else {
                    intent.setClass(getActivity(), MucChatActivity.class);
                    intent.putExtra("userId", friend.getUserId());
                    intent.putExtra("nickName", friend.getNickName());
                }

                if (isSearching) {
                    intent.putExtra("isserch", true);
                    intent.putExtra("jilu_id", friend.getChatRecordTimeOut());
                } else {
                    intent.putExtra("new_msg_number", friend.getUnReadNum());
                }
                startActivity(intent);
                markFriendRead(friend);
            });

            AvatarLoader.getInstance().displayAvatar(coreManager.getSelf().getUserId(), friend, avatarView);

            String userName = !TextUtils.isEmpty(friend.getRemarkName()) ? friend.getRemarkName() : friend.getNickName();
            nickNameText.setText(userName);
            if (friend.getRoomFlag() == 0) {
                // 好友显示消息前的@逻辑
                tipText.setVisibility(View.GONE);
            } else {
                // 群组显示消息前的@逻辑
                if (friend.getIsAtMe() == 1) {
                    tipText.setText("[有人@我]");
                    tipText.setVisibility(View.VISIBLE);
                } else if (friend.getIsAtMe() == 2) {
                    tipText.setText("[@全体成员]");
                    tipText.setVisibility(View.VISIBLE);
                } else {
                    tipText.setVisibility(View.GONE);
                }
            }
            if (friend.getType() == ChatMessage.TYPE_TEXT) {
                // 草稿的标识符
                String content = friend.getContent();
                if (content.contains("&8824")) {
                    content = content.replaceFirst("&8824", "");
                    String draft = LocalizedStrings.getString("JX_Draft");
                    tipText.setText(draft);// 草稿
                    tipText.setVisibility(View.VISIBLE);
                }
                CharSequence simpleMessage = ChatMessage.getSimpleContent(requireContext(), friend.getType(), content);
                contentText.setText(EmojiParser.parse(simpleMessage, false));
            } else {
                contentText.setText(EmojiParser.parse(ChatMessage.getSimpleContent(context, friend.getType(), friend.getContent()), false));
            }
            if (isSearching) {
                String content = contentText.getText().toString();
                CharSequence msg = HighlightUtil.highlight(Color.parseColor("#fffa6015"),
                        content, searchEdit.getText().toString());
                contentText.setText(msg);
            }
            timeText.setText(TimeUtil.formatTime(getActivity(), friend.getTimeSend()));
            BadgeUtil.updateNum(unreadText, friend.getUnReadNum());
            if (unreadText.getVisibility() == View.VISIBLE) {
                replyIcon.setVisibility(View.GONE);
            } else {
                replyIcon.setVisibility(View.VISIBLE);
            }
            if (friend.getUserId().equals("1100")) {
                replyIcon.setVisibility(View.GONE);
            }

            if (friend.getOfflineNoPushMsg() == 1) {
                notPushIcon.setVisibility(View.VISIBLE);
            } else {
                notPushIcon.setVisibility(View.GONE);
            }

            if (friend.getTopTime() == 0) {           //未开启置顶
                warpLayout.setBackgroundResource(R.drawable.list_selector_background_ripple);
            } else {
                warpLayout.setBackgroundResource(R.color.Grey_200);
            }

            deleteIcon.setVisibility(isEditMode ? View.VISIBLE : View.GONE);
            deleteIcon.setOnClickListener(v -> {
                removeFromRecent(friend);
                friends.remove(position);
                adapter.setData(friends);
            });

            replyIcon.setOnClickListener(v -> {
                if (friend.getRoomFlag() != 0) {
                    int status = friend.getGroupStatus();
                    if (1 == status) {
                        ToastUtil.showToast(requireContext(), R.string.tip_been_kick);
                        return;
                    } else if (2 == status) {
                        ToastUtil.showToast(requireContext(), R.string.tip_disbanded);
                        return;
                    } else if (3 == status) {
                        ToastUtil.showToast(requireContext(), R.string.tip_group_disable_by_service);
                        return;
                    }
                }
                if (!coreManager.isLogin()) {
                    ToastUtil.showToast(requireContext(),
                            R.string.tip_xmpp_offline);
                    return;
                }

                LoadingDialog.showInputDialog(requireActivity(), getString(R.string.title_replay_place_holder,
                        nickNameText.getText().toString()), contentText.getText().toString(),
                        new InputDialog.InputListener() {
                            @Override
                            public void onInput(String content) {
                                if (TextUtils.isEmpty(content)) {
                                    ToastUtil.showToast(requireContext(),
                                            R.string.tip_replay_empty);
                                    return;
                                }

                                if (!coreManager.isLogin()) {
                                    Logger.log();
                                    ToastUtil.showToast(requireContext(),
                                            R.string.tip_xmpp_offline);
                                    return;
                                }

                                RoomMember member = RoomMemberDao.getInstance()
                                        .getSingleRoomMember(friend.getRoomId(), userId);
                                if (member != null && member.getRole() == 3) {
                                    if (friend.getRoomTalkTime() > System.currentTimeMillis() / 1000) {
                                        // 已被禁言
                                        ToastUtil.showToast(context, LocalizedStrings.getString("HAS_BEEN_BANNED"));
                                        return;
                                    }
                                } else if (member == null) {
                                    // 成员不存在时按群禁言时间判断
                                    if (friend.getRoomTalkTime() > System.currentTimeMillis() / 1000) {
                                        ToastUtil.showToast(context, LocalizedStrings.getString("HAS_BEEN_BANNED"));
                                        return;
                                    }
                                }

                                ChatMessage message = new ChatMessage();
                                message.setType(ChatMessage.TYPE_TEXT);
                                message.setFromUserId(userId);
                                message.setFromUserName(coreManager.getSelf().getNickName());
                                message.setContent(content);
                                message.setIsReadDel(PreferenceUtil.getInt(context,
                                        "message_read_fire" + friend.getUserId() + userId, 0));

                                boolean isUseMultipleDevices = ConfigManager.getConfig(requireContext()).getMultipleDevices() == 1;
                                if (1 != friend.getRoomFlag()) {
                                    if (isUseMultipleDevices) {
                                        message.setFromId("android");
                                    } else {
                                        message.setFromId("youjob");
                                    }
                                }

                                if (1 == friend.getRoomFlag()) {
                                    message.setToUserId(friend.getUserId());

                                    if (friend.getChatRecordTimeOut() == -1
                                            || friend.getChatRecordTimeOut() == 0) {
                                        // 默认为永久保存
                                        message.setDeleteTime(-1);
                                    } else {
                                        long deleteTime = TimeUtil.currentTimeSeconds();
                                        long timeOut = (long) (friend
                                                .getChatRecordTimeOut() * 24 * 60 * 60);
                                        message.setDeleteTime(deleteTime + timeOut);
                                    }
                                } else {
                                    if (friend.getIsDevice() == 1) {
                                        message.setToUserId(userId);
                                        message.setToId(friend.getUserId());
                                    } else {
                                        message.setToUserId(friend.getUserId());

                                        if (friend.getChatRecordTimeOut() == -1
                                                || friend.getChatRecordTimeOut() == 0) {
                                            // 默认为永久保存
                                            message.setDeleteTime(-1);
                                        } else {
                                            long deleteTime = TimeUtil.currentTimeSeconds();
                                            long timeOut = (long) (friend
                                                    .getChatRecordTimeOut() * 24 * 60 * 60);
                                            message.setDeleteTime(deleteTime + timeOut);
                                        }
                                    }
                                }

                                boolean isUseE2E = ConfigManager.getConfig(requireContext()).getIsEncrypt() == 1;
                                if (isUseE2E) {
                                    message.setIsEncrypt(1);
                                } else {
                                    message.setIsEncrypt(0);
                                }

                                message.setReSendCount(ChatMessageDao.fillReCount(message.getType()));
                                message.setPacketId(UUID.randomUUID().toString().replaceAll("-", ""));
                                message.setDoubleTimeSend(TimeUtil.currentTimeDouble());

                                ChatMessageDao.getInstance().saveNewSingleChatMessage(message.getFromUserId(), message.getToUserId(), message);

                                for (Friend s : friends) {
                                    if (!s.getUserId().equals(friend.getUserId())) {
                                        continue;
                                    }

                                    if (1 == friend.getRoomFlag()) {
                                        coreManager.sendMucChatMessage(message.getToUserId(), message);
                                        s.setContent(message.getFromUserName() + ": " + message.getContent());
                                    } else {
                                        coreManager.sendChatMessage(message.getToUserId(), message);
                                        s.setContent(message.getContent());
                                    }
                                    markFriendRead(friend);
                                    adapter.notifyDataSetChanged();
                                    break;
                                }
                            }

                            @Override
                            public void onCancel() {

                            }
                        });
            });
        }

    }

    class FriendAdapter extends RecyclerView.Adapter {
        private List<Friend> friends = new ArrayList<>();

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            bindHolder((FriendViewHolder) holder, position);
        }

        @Override
        @NonNull
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }

        @NonNull
        public FriendViewHolder createHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_nearly_message, parent, false);
            return new FriendViewHolder(view);
        }

        public void bindHolder(@NonNull FriendViewHolder holder, int position) {
            holder.bind(friends.get(position), position);
        }

        @Override
        public int getItemCount() {
            return friends.size();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        public void setData(List<Friend> friends) {
            this.friends = new ArrayList<>(friends);
            notifyDataSetChanged();
        }

        boolean updateFriend(Friend friend) {
            boolean result = false;
            int find = -1;
            int topIndex = -1;
            for (int i = 0; i < friends.size(); i++) {
                Friend oldFriend = friends.get(i);
                if (topIndex < 0) {
                    if (oldFriend.getTopTime() <= friend.getTopTime() && oldFriend.getTimeSend() <= friend.getTimeSend()) {
                        topIndex = i;
                    }
                }
                if (TextUtils.equals(oldFriend.getUserId(), friend.getUserId())) {
                    friends.set(i, friend);
                    adapter.notifyItemChanged(i);
                    find = i;
                    result = true;
                    break;
                }
            }

            unreadCount = 0;
            for (int i = 0; i < friends.size(); i++) {
                Friend f = friends.get(i);
                unreadCount += f.getUnReadNum();
            }

            if (topIndex >= 0 && find >= 0 && topIndex != find) {
                Friend f = friends.remove(find);
                friends.add(topIndex, f);
                adapter.notifyDataSetChanged();
            }

            MessageFragment.this.friends = new ArrayList<>(friends);
            return result;
        }

        boolean replaceFriend(Friend friend) {
            for (int i = 0; i < friends.size(); i++) {
                Friend oldFriend = friends.get(i);
                if (TextUtils.equals(oldFriend.getUserId(), friend.getUserId())) {
                    friends.set(i, friend);
                    adapter.notifyItemChanged(i);
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * 限频刷新消息页面的计时器
     */
    private UnreadTimer refreshTimer = new UnreadTimer();

    private class UnreadTimer extends CountDownTimer {
        @Nullable
        private String friendId;
        private boolean isPending;
        private long lastUpdateTime;

        UnreadTimer() {
            super(1000, 1000);
        }

        UnreadTimer(@Nullable String friendId) {
            this();
            this.friendId = friendId;
        }

        @Override
        public void onTick(long millisUntilFinished) {

        }

        @Override
        public void onFinish() {
            Log.e("notify", "计时结束，更新消息页面");
            isPending = false;
            lastUpdateTime = System.currentTimeMillis();
            refreshFriend(friendId);
        }
    }

    private Map<String, UnreadTimer> singleTimers = new HashMap<>();

    private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (TextUtils.isEmpty(action)) {
                return;
            }
            if (TextUtils.equals(action, "com.solratra.weichat.action.msg_ui_update")) {
                long lastUpdateTime = refreshTimer.lastUpdateTime;
                if (System.currentTimeMillis() - lastUpdateTime > TimeUnit.SECONDS.toMillis(1)) {
                    // 时间到了1秒，立即刷新
                    refreshTimer.lastUpdateTime = System.currentTimeMillis();
                    resetSearch();
                } else {
                    if (!refreshTimer.isPending) {
                        // 没到1秒，1秒后刷新
                        refreshTimer.isPending = true;
                        refreshTimer.start();
                    }
                }
            } else if (TextUtils.equals(action, "com.solratra.weichat.action.msg_ui_update_single")) {
                String friendId = intent.getStringExtra("fromUserId");
                UnreadTimer singleTimer = singleTimers.get(friendId);
                if (singleTimer == null) {
                    singleTimer = new UnreadTimer(friendId);
                    singleTimers.put(friendId, singleTimer);
                }
                long lastUpdateTime = singleTimer.lastUpdateTime;
                if (System.currentTimeMillis() - lastUpdateTime > TimeUnit.SECONDS.toMillis(1)) {
                    // 时间到了1秒，立即刷新
                    singleTimer.lastUpdateTime = System.currentTimeMillis();
                    refreshFriend(friendId);
                } else {
                    if (!singleTimer.isPending) {
                        // 没到1秒，1秒后刷新
                        singleTimer.isPending = true;
                        singleTimer.start();
                    }
                }
                onConnectionChanged(XmppConnectionState.AUTHENTICATED);
            } else if (TextUtils.equals(action, "com.solratra.weichatnotify_msg_subscript")) {
                Friend friend = (Friend) intent.getSerializableExtra("friend");
                if (friend != null) {
                    markFriendRead(friend);
                }
            } else if (TextUtils.equals(action, ConnectivityManager.CONNECTIVITY_ACTION)) {
                if (!MyApplication.getInstance().isNetworkActive()) {
                    netErrorLayout.setVisibility(View.VISIBLE);
                } else {
                    netErrorLayout.setVisibility(View.GONE);
                }
            } else if (TextUtils.equals(action, "com.solratra.weichatnot_authorized")) {
                titleCenterText.setText(getString(R.string.password_error));
            }
        }
    };

    long lastRefreshTime; // 上次更新群组信息的时间

    /**
     * 请求更新群组信息。
     * 这里做了一个限频操作。
     */
    private void requestRoomUpdate() {
        resetSearch();
        // 限频为5s
        if (System.currentTimeMillis() - lastRefreshTime < TimeUnit.SECONDS.toMillis(5)) {
            return;
        }
        lastRefreshTime = System.currentTimeMillis();
        MyApplication.getContext().sendBroadcast(new Intent("com.solratra.weichatupdate_room"));
    }

    /**
     * 刷新某个会话
     *
     * @param friendId id
     */
    private void refreshFriend(String friendId) {
        if (TextUtils.isEmpty(friendId)) {
            resetSearch();
            return;
        }
        UnreadTimer singleTimer = singleTimers.get(friendId);
        if (singleTimer != null) {
            singleTimer.cancel();
        }
        Friend friend = FriendDao.getInstance().getFriend(userId, friendId);
        refreshAdapter();
        if (!adapter.updateFriend(friend)) {
            resetSearch();
        }
    }

    /**
     * 重置搜索条件，若条件为空，则更新会话列表
     */
    private void resetSearch() {
        if (!TextUtils.isEmpty(searchEdit.getText().toString().trim())) {
            searchEdit.setText("");
        } else {
            loadFriends();
        }
    }

    private SwipeMenuCreator swipeMenuCreator =
            (leftMenu, rightMenu, position) -> {
                int width = DensityUtil.dp2px(requireContext(), 80);
                Friend friend = friends.get(position);

                // 每个Item的菜单要分别创建。
                long topTime = friend.getTopTime();
                SwipeMenuItem topMenu = new SwipeMenuItem(requireContext())
                        .setBackgroundColorResource(R.color.Grey_400)
                        .setText(R.string.top_tv)
                        .setTextColor(Color.WHITE)
                        .setTextSize(15)
                        .setWidth(width)
                        .setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
                if (topTime == 0) {
                    topMenu.setText(LocalizedStrings.getString("JX_Top"));
                } else {
                    topMenu.setText(LocalizedStrings.getString("JX_CancelTop"));
                }
                rightMenu.addMenuItem(topMenu); // 在Item右侧添加一个菜单。

                SwipeMenuItem readMarkMenu = new SwipeMenuItem(requireContext())
                        .setBackgroundColorResource(R.color.color_read_unread_item)
                        .setText(R.string.mark_unread)
                        .setTextColor(Color.WHITE)
                        .setTextSize(15)
                        .setWidth(width)
                        .setHeight(ViewGroup.LayoutParams.MATCH_PARENT);

                if (friend.getUnReadNum() > 0) {
                    readMarkMenu.setText(getString(R.string.mark_read));
                } else {
                    readMarkMenu.setText(getString(R.string.mark_unread));
                }
                rightMenu.addMenuItem(readMarkMenu);

                SwipeMenuItem deleteMenu = new SwipeMenuItem(requireContext())
                        .setBackgroundColorResource(R.color.redpacket_bg)
                        .setText(R.string.delete)
                        .setTextColor(Color.WHITE)
                        .setTextSize(15)
                        .setWidth(width)
                        .setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
                rightMenu.addMenuItem(deleteMenu);
            };

    private OnItemMenuClickListener menuClickListener = (menuBridge, adapterPosition) -> {
        menuBridge.closeMenu(); // 关闭菜单。

        int direction = menuBridge.getDirection();
        int position = menuBridge.getPosition();

        Friend friend = friends.get(adapterPosition);
        if (direction == SwipeRecyclerView.RIGHT_DIRECTION) {
            if (position == 0) { // 置顶或取消置顶
                toggleTop(friend);
            } else if (position == 1) { //切换此会话的已读/未读状态
                if (friend.getUnReadNum() > 0) {
                    markFriendRead(friend);
                } else {
                    FriendDao.getInstance().markUserMessageUnRead(userId, friend.getUserId());
                    BroadcastSender.broadcastMsgNumUpdate(
                            MyApplication.getInstance(), true, 1);
                    BroadcastSender.broadcastMsgUiUpdate(
                            MyApplication.getInstance());
                }
            } else {
                removeFromRecent(friend);
                friends.remove(adapterPosition);
                adapter.setData(friends);
                // 清空聊天记录服务器的数据
                clearChatRecord(friend.getUserId());
            }
        }
    };

    /**
     * 清空和某人的聊天记录
     *
     * @param toUserId 对方id
     */
    private void clearChatRecord(String toUserId) {
        Map<String, String> params = new HashMap<>();
        params.put("access_token", coreManager.getSelfStatus().accessToken);
        params.put("type", String.valueOf(0));
        params.put("toUserId", toUserId);
        HttpUtils.get()
                .url(coreManager.getConfig().clearChatRecordUrl)
                .params(params)
                .build()
                .execute(new BaseCallback<Void>(Void.class) {
                    @Override
                    public void onError(Call call, Exception e) {

                    }

                    @Override
                    public void onResponse(ObjectResult<Void> result) {

                    }
                });
    }

    @Override
    protected int inflateLayoutId() {
        return R.layout.fragment_message;
    }

    @Override
    protected void onActivityCreated(Bundle savedInstanceState, boolean fromBottom) {
        initTitleBar();
        initViews();
        loadFriends();
    }

    @Override
    public void setUserVisibleHint(boolean visible) {
        super.setUserVisibleHint(visible);
        isShowing = visible;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        isShowing = !hidden;
        super.onHiddenChanged(hidden);
    }

    @Override
    public void onPause() {
        isShowing = false;
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        isShowing = true;
        int connectState = XmppConnectionState.state;
        if (connectState == XmppConnectionState.NONE
                || connectState == XmppConnectionState.CONNECTING) {
            findViewById(R.id.pb_title_center).setVisibility(View.VISIBLE);
            titleCenterText.setText("畅聊(连接中)");
        } else {
            if (connectState == XmppConnectionState.AUTHENTICATED) {
                findViewById(R.id.pb_title_center).setVisibility(View.GONE);
                titleCenterText.setText("畅聊");
            } else {
                findViewById(R.id.pb_title_center).setVisibility(View.GONE);
                titleCenterText.setText("畅聊(未连接中)");
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getActivity().unregisterReceiver(messageReceiver);
        XmppManager.getInstance().removeListener((XmppStatusListener) this);
        XmppManager.getInstance().removeListener((MessageListener) this);
    }

    private void initTitleBar() {
        findViewById(R.id.iv_title_left).setVisibility(View.GONE);
        titleCenterText = (TextView) findViewById(R.id.tv_title_center);
        titleCenterText.setText("畅聊(未连接)");
        appendClick(titleCenterText);

        addButton = (ImageView) findViewById(R.id.iv_title_right);
        addButton.setImageResource(R.drawable.ic_app_add);
        appendClick(addButton);

        leftTitleText = (TextView) findViewById(R.id.tv_title_left);
        leftTitleText.setText(getResources().getString(R.string.start_edit));
        appendClick(leftTitleText);
        leftTitleText.setVisibility(View.GONE);
        rightTitleText = (TextView) findViewById(R.id.tv_title_right);
        rightTitleText.setText(getResources().getString(R.string.finish));
        rightTitleText.setVisibility(View.GONE);
        appendClick(rightTitleText);
    }

    public void scrollToUnread() {
        int firstUnreadIndex = 0;   // 第一条未读消息所在消息队列的下标
        int lastUnreadIndex = 0;    // 最后一条未读消息所在消息队列的下标
        boolean isHaveFindFirstUnreadItem = false;  // 是不是已经找到了第一条未读消息
        for (int i = 0; i < friends.size(); i++) {
            Friend f = friends.get(i);
            if (f.getUnReadNum() > 0) {
                if (!isHaveFindFirstUnreadItem) { // 只赋值一次
                    firstUnreadIndex = i;
                    lastUnreadIndex = firstUnreadIndex;
                    isHaveFindFirstUnreadItem = true;
                } else {
                    lastUnreadIndex = i; // 每一条未读消息都循环持续赋值，总会存储队列中最后一条未读消息的下标
                }
            }
        }
        boolean isHaveFindUnread = false;
        for (int i = 0; i < friends.size(); i++) {
            Friend f = friends.get(i);
            if (f.getUnReadNum() > 0) {
                if (unreadScrollIndex < i) { // 从0开始找 找到第一条未处理的未读消息，表示这是需要处理的消息，则将其所在消息队列中的下标赋值给全局变量，退出循环
                    unreadScrollIndex = i;
                    isHaveFindUnread = true;
                    break;
                } else if (unreadScrollIndex < lastUnreadIndex) {
                    isHaveFindUnread = true;
                    // 继续寻找后面的未读消息
                    continue;
                } else {
                    unreadScrollIndex = firstUnreadIndex;
                    isHaveFindUnread = true;
                    break;
                }
            }
        }
        if (isHaveFindUnread) {
            recyclerView.scrollToPosition(unreadScrollIndex + recyclerView.getHeaderCount());
            LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
            TopSmoothScroller smoothScroller = new TopSmoothScroller(getActivity());
            smoothScroller.setTargetPosition(unreadScrollIndex + recyclerView.getHeaderCount());
            layoutManager.startSmoothScroll(smoothScroller);
        }
    }

    public static void resetUnreadPosition() {
        unreadScrollIndex = 0;
    }

    private void initViews() {
        userId = coreManager.getSelf().getUserId();
        friends = new ArrayList<>();
        LayoutInflater inflater = LayoutInflater.from(getContext());
        if (headView != null) {
            recyclerView.removeHeaderView(headView);
        }
        recyclerView = (SwipeRecyclerView) findViewById(R.id.recyclerView);
        recyclerView.setSwipeMenuCreator(swipeMenuCreator);
        recyclerView.setOnItemMenuClickListener(menuClickListener);
        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));

        refreshLayout = (SmartRefreshLayout) findViewById(R.id.refreshLayout);
        headView = inflater.inflate(R.layout.head_for_messagefragment,
                refreshLayout, false);
        searchEdit = headView.findViewById(R.id.search_edit);
        netErrorLayout = headView.findViewById(R.id.net_error_ll);
        netErrorLayout.setOnClickListener(this);
        recyclerView.addHeaderView(headView);
        adapter = new FriendAdapter();
        adapter.setHasStableIds(true);
        recyclerView.setAdapter(adapter);

        refreshLayout.setOnRefreshListener(layout -> {
            resetSearch();
        });
        searchEdit.setCursorVisible(false);
        searchEdit.setFocusable(false);
        searchEdit.setFocusableInTouchMode(false);
        searchEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), OrgSearchResultActivity.class);
                intent.putExtra("selectType", -1);
                startActivity(intent);
            }
        });
        // 此处更换为 聊天搜索
        searchEdit.setHint(LocalizedStrings.getString("JX_SearchChatLog"));
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String search = s.toString().trim();
                if (!TextUtils.isEmpty(search)) {
                    searchFriends(search);
                } else {
                    loadFriends();
                }
            }
        });

        XmppManager.getInstance().addListener((XmppStatusListener) this);
        XmppManager.getInstance().addListener((MessageListener) this);

        // update ui
        IntentFilter uiUpdate = new IntentFilter();
        // msg
        uiUpdate.addAction("com.solratra.weichat.action.msg_ui_update");
        uiUpdate.addAction("com.solratra.weichat.action.msg_ui_update_single");
        uiUpdate.addAction("com.solratra.weichatnotify_msg_subscript");
        uiUpdate.addAction(ConnectivityManager.CONNECTIVITY_ACTION); // 监听网络的变化
        uiUpdate.addAction("com.solratra.weichatnot_authorized");

        getActivity().registerReceiver(messageReceiver, uiUpdate);
    }


    private void loadFriends() {
        if (friends != null) {
            friends.clear();
        }
        Set<Map.Entry<String, UnreadTimer>> entries = singleTimers.entrySet();
        for (Map.Entry<String, UnreadTimer> entry : entries) {
            entry.getValue().cancel();
        }
        singleTimers.clear();

        isSearching = false;
        friends = FriendDao.getInstance().getNearlyFriends(userId);

        List<Friend> removeList = new ArrayList<>();
        unreadCount = 0;

        if (friends.size() > 0) {
            for (int i = 0; i < friends.size(); i++) {
                Friend friend = friends.get(i);
                if (friend != null) {
                    if (friend.getUserId().equals("10001") ||
                            friend.getUserId().equals(userId) ||
                            friend.getRoomFlag() == 1005) {
                        removeList.add(friend);
                    }
                }
                unreadCount += friend.getUnReadNum();
            }
            friends.removeAll(removeList);
        }
        titleCenterText.post(() -> {
            refreshAdapter();
            refreshLayout.finishRefresh();
        });
    }

    public boolean ensureService() {
        if (XmppConnectionState.state == XmppConnectionState.AUTHENTICATED) {
            return false;
        }

        if (!coreManager.isServiceReady()) {
            Log.e("core", "CoreService为空，重新绑定");
            coreManager.bindCoreService();
        } else {
            MainActivity mainActivity = (MainActivity) getActivity();
            if (mainActivity != null) {
                coreManager.autoReconnect(mainActivity);
            } else {
                Log.e("core", "mActivity==null");
            }
        }
        return true;
    }

    /**
     * 将这个会话设为已读
     */
    private void markFriendRead(Friend p) {
        p.setUnReadNum(0);
        FriendDao.getInstance().markUserMessageRead(userId, p.getUserId());
        MainActivity mainActivity = (MainActivity) getActivity();
        if (mainActivity != null) {
            mainActivity.updateNumData();
        }
        adapter.replaceFriend(p);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_title_right:
                popupMenu = new PopupMenu(getActivity(), this, coreManager);
                popupMenu.getContentView().measure(View.MeasureSpec.UNSPECIFIED,
                        View.MeasureSpec.UNSPECIFIED);
                popupMenu.showAsDropDown(view,
                        -(popupMenu.getContentView().getMeasuredWidth() - view.getWidth() / 2 - 40), 0);
                break;
            case R.id.tv_title_left:
                if (isEditMode) {
                    for (int i = 0; i < friends.size(); i++) {
                        removeFromRecent(friends.get(i));
                        if (i == friends.size() - 1) {
                            friends.clear();
                            adapter.setData(friends);
                        }
                    }
                    break;
                }
                isEditMode = true;
                addButton.setVisibility(View.GONE);
                rightTitleText.setVisibility(View.VISIBLE);
                leftTitleText.setText(getResources().getString(R.string.empty));
                adapter.notifyDataSetChanged();
                break;
            case R.id.tv_title_right:
                isEditMode = false;
                rightTitleText.setVisibility(View.GONE);
                leftTitleText.setText(getResources().getString(R.string.start_edit));
                addButton.setVisibility(View.VISIBLE);
                adapter.notifyDataSetChanged();
                break;

            case R.id.add_friends:
                popupMenu.dismiss();
                startActivity(new Intent(getActivity(), UserSearchActivity.class));
                break;
            case R.id.create_group:
                popupMenu.dismiss();
                startActivity(new Intent(getActivity(), SelectContactsActivity.class));
                break;
            case R.id.search_public_number:
                popupMenu.dismiss();
                PublicNumberSearchActivity.start(requireContext());
                break;
            case R.id.scanning:
                popupMenu.dismiss();
                MainActivity.requestQrCodeScan(getActivity());
                break;
            case R.id.face_group:
                popupMenu.dismiss();
                startActivity(new Intent(getActivity(), FaceToFaceGroup.class));
                break;
            case R.id.receipt_payment:
                popupMenu.dismiss();
                startActivity(new Intent(getActivity(), PaymentActivity.class));
                break;
            case R.id.near_person:
                popupMenu.dismiss();
                startActivity(new Intent(getActivity(), NearPersonActivity.class));
                break;
            case R.id.net_error_ll:
                startActivity(new Intent(Settings.ACTION_SETTINGS));
                break;
        }
    }

    private void searchFriends(String s) {
        List<Friend> result = new ArrayList<>();
        friends = FriendDao.getInstance().getNearlyFriends(userId);
        for (int i = 0; i < friends.size(); i++) {
            Friend friend = friends.get(i);
            List<Friend> secondResult = ChatMessageDao.getInstance().searchFriendsByContent(friend, s);
            if (secondResult != null && secondResult.size() > 0) {
                result.addAll(secondResult);
            }
        }

        if (friends != null) {
            friends.clear();
        }
        isSearching = true;
        friends.addAll(result);
        refreshAdapter();
    }

    private void refreshAdapter() {
        adapter.setData(friends);
    }

    @Override
    public void onConnectionChanged(int state) {
        int connectState = XmppConnectionState.state;
        if (titleCenterText == null) {
            return;
        }
        if (connectState == XmppConnectionState.NONE
                || connectState == XmppConnectionState.CONNECTING) {
            findViewById(R.id.pb_title_center).setVisibility(View.VISIBLE);
            titleCenterText.setText("畅聊(连接中)");
        } else {
            if (connectState == XmppConnectionState.AUTHENTICATED) {
                LoadingDialog.dismiss();
                MainActivity.isAuthenticated = true;
                findViewById(R.id.pb_title_center).setVisibility(View.GONE);
                if (unreadCount > 0) {
                    titleCenterText.setText("畅聊(" + unreadCount + ")");
                } else {
                    titleCenterText.setText("畅聊");
                }
                netErrorLayout.setVisibility(View.GONE);
            } else {
                LoadingDialog.dismiss();
                findViewById(R.id.pb_title_center).setVisibility(View.GONE);
                titleCenterText.setText("畅聊(未连接)");
            }
        }
    }

    @Override
    public void onMessageUpdated(int type, String id) {
        refreshAdapter();
    }

    @Override
    public boolean onMessageReceived(String from, ChatMessage message, boolean isGroupMessage) {
        return false;
    }

    /**
     * 切换会话的置顶状态
     *
     * @param friend 会话
     */
    private void toggleTop(Friend friend) {
        LoadingDialog.show(getActivity());
        Map<String, String> params = new HashMap<>();
        params.put("access_token", CoreManager.getSelfStatus(MyApplication.getContext()).accessToken);
        params.put("userId", userId);
        if (friend.getRoomFlag() == 0) {
            params.put("toUserId", friend.getUserId());
        } else {
            params.put("roomId", friend.getRoomId());
        }
        if (friend.getRoomFlag() == 0) {
            params.put("type", String.valueOf(2));
        } else {
            params.put("type", String.valueOf(1));
        }
        params.put("offlineNoPushMsg", String.valueOf(friend.getTopTime() != 0 ? 0 : 1));
        String url;
        if (friend.getRoomFlag() == 0) {
            url = CoreManager.requireConfig(MyApplication.getContext()).friendOfflineNoPushUrl;
        } else {
            url = CoreManager.requireConfig(MyApplication.getContext()).roomOfflineNoPushUrl;
        }

        HttpUtils.get()
                .url(url)
                .params(params)
                .build()
                .execute(new BaseCallback<Void>(Void.class) {
                    @Override
                    public void onResponse(ObjectResult<Void> result) {
                        LoadingDialog.dismiss();
                        if (result.getResultCode() == Result.CODE_SUCCESS) {
                            if (friend.getTopTime() == 0) {
                                FriendDao.getInstance().updateTopFriend(friend.getUserId(), friend.getTimeSend());
                            } else {
                                FriendDao.getInstance().resetTopFriend(friend.getUserId());
                            }
                            loadFriends();
                        }
                    }

                    @Override
                    public void onError(Call call, Exception e) {
                        LoadingDialog.dismiss();
                    }
                });
    }

    /**
     * 从最近列表中移除会话
     *
     * @param friend 会话
     */
    void removeFromRecent(Friend friend) {
        String ownerId = coreManager.getSelf().getUserId();
        if (friend.getRoomFlag() == 0) {
            FriendDao.getInstance().resetFriendMessage(ownerId, friend.getUserId());
            ChatMessageDao.getInstance().deleteMessageTable(ownerId, friend.getUserId());
        } else {
            FriendDao.getInstance().resetFriendMessage(ownerId, friend.getUserId());
        }
        // 更新未读数
        if (friend.getUnReadNum() > 0) {
            BroadcastSender.broadcastMsgNumUpdate(getActivity(), false, friend.getUnReadNum());
        }
    }
}
