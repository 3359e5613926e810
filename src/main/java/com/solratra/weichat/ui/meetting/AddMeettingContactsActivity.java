/*
 * Lets the user pick friends from an A–Z sorted contact list and invite them to a meeting room,
 * then announces the invitation in the room's group chat. Room details and the ids already in the
 * room arrive as intent extras, loadContacts fills sections on a background thread, and
 * ContactListAdapter shows either sections or filteredSections depending on isSearching. A
 * selection lives in two places at once: the Friend's status field (100 when picked, 101 when
 * cleared) and selectedIds, which feeds the avatar strip and the OK button count. Pressing OK
 * calls the invite endpoint; on success the room chat is rejoined and, one second later, a type
 * 1002 group message listing the invitees is sent. EventBus events can close the screen or offer a
 * two-choice role dialog that ends in a type 942 message.
 */
package com.solratra.weichat.ui.meetting;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;
import com.solratra.weichat.Logger;
import com.solratra.weichat.R;
import com.solratra.weichat.bean.Friend;
import com.solratra.weichat.bean.message.ChatMessage;
import com.solratra.weichat.db.LocalizedStrings;
import com.solratra.weichat.db.dao.ChatMessageDao;
import com.solratra.weichat.db.dao.FriendDao;
import com.solratra.weichat.helper.AvatarLoader;
import com.solratra.weichat.helper.ConfigManager;
import com.solratra.weichat.helper.LoadingDialog;
import com.solratra.weichat.sortlist.SideBar;
import com.solratra.weichat.sortlist.SortHelper;
import com.solratra.weichat.sortlist.SortModel;
import com.solratra.weichat.sortlist.SortUtil;
import com.solratra.weichat.ui.base.BaseActivity;
import com.solratra.weichat.util.DensityUtil;
import com.solratra.weichat.util.ThreadUtil;
import com.solratra.weichat.util.TimeUtil;
import com.solratra.weichat.util.ToastUtil;
import com.solratra.weichat.util.ViewHolderUtil;
import com.solratra.weichat.view.CircleImageView;
import com.solratra.weichat.view.HorizontalListView;
import com.solratra.weichat.view.InputDialog;
import com.solratra.weichat.view.SkinImageView;
import com.xuan.xuanhttplibrary.okhttp.result.ObjectResult;
import com.xuan.xuanhttplibrary.okhttp.result.Result;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.Subscribe;
import de.greenrobot.event.ThreadMode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import okhttp3.Call;

/**
 * 选择联系人邀请入会
 */
public class AddMeettingContactsActivity extends BaseActivity {

    private ContactListAdapter contactAdapter;
    private List<SortModel<Friend>> sections;  // 原始所有Friend数据，A-Z排序
    private List<SortModel<Friend>> filteredSections; // 过滤后的数据，A-Z排序
    private SortHelper<Friend> sortedFriends;
    private ListView listView;
    private SideBar sideBar;
    private TextView dialogText;
    private EditText searchEdit;
    private LinearLayout searchLayout;
    /**
     * True while the search box holds non-empty text; it decides whether list positions index into
     * filteredSections or sections, so click handling and adapter refreshes must agree on it.
     */
    private boolean isSearching;

    private SelectedAvatarAdapter selectedAdapter;
    private HorizontalListView selectedListView;
    /**
     * Kept in pick order and without duplicates only because callers check the Friend's status
     * before adding.
     */
    private List<String> selectedIds;   // 保存UserId
    private List<Friend> friends;
    private Button okButton;
    private String roomId;
    private String roomJid;
    private String roomDes;
    private String roomName;
    private String channelId;
    private Set<String> existIds;   // 群组中已经存在的成员（不能再邀请他们）
    private String userId;
    private String roomCreator;

    /**
     * Set in onResume and cleared in onPause so the host dialog is shown only while this screen is
     * in the foreground.
     */
    private boolean isResumed = false;

    private InputDialog pendingView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_meet_select_contacts);
        if (getIntent() != null) {
            roomId = getIntent().getStringExtra("roomId");
            roomJid = getIntent().getStringExtra("roomJid");
            roomDes = getIntent().getStringExtra("roomDes");
            roomName = getIntent().getStringExtra("roomName");
            channelId = getIntent().getStringExtra("channelID");
            existIds = JSON.parseObject(getIntent().getStringExtra("exist_ids"), new TypeReference<Set<String>>() {
            }.getType(), new Feature[0]);
            roomCreator = getIntent().getStringExtra("roomCreator");
        }
        // Own id, used as the owner key for every FriendDao lookup in loadContacts and the OK
        // handler.
        userId = coreManager.getSelf().getUserId();

        sections = new ArrayList<>();
        filteredSections = new ArrayList<>();
        sortedFriends = new SortHelper<>();
        // Both adapters are created here, before initViews attaches them to their list views.
        contactAdapter = new ContactListAdapter();

        selectedIds = new ArrayList<>();
        selectedAdapter = new SelectedAvatarAdapter();
        initActionBar();
        initViews();
        // Registered once the views exist; the matching unregister is in onDestroy.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onCoreReady() {
        super.onCoreReady();
        if (TextUtils.isEmpty(roomJid) && getIntent() != null) {
            roomJid = getIntent().getStringExtra("roomJid");
        }

        Friend friend = FriendDao.getInstance().getFriend(coreManager.getSelf().getUserId(), roomJid);
        if (friend != null) {
            coreManager.joinMucChat(roomJid, friend.getTimeSend());
        }
    }

    @Override
    protected void onPause() {
        isResumed = false;
        super.onPause();
    }

    @Override
    public void onResume() {
        isResumed = true;
        super.onResume();
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Closes the screen only when the event's message was sent from the current user's own id;
     * events from anyone else are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MainThread)
    public void onRoomClosedEvent(MeettingEvent event) {
        if (event.message.getFromUserId().equals(coreManager.getSelf().getUserId())) {
            finish();
        }
    }

    @Subscribe(threadMode = ThreadMode.MainThread)
    public void onInviteHostEvent(MeetingTextMessage event) {
        // Reacts only when the event's userId is the current user's id.
        if (coreManager.getSelf().getUserId().equals(event.userId)) {
            // The event is dropped, not queued, while the screen is paused, so a later resume will
            // not show the dialog.
            if (!isResumed){
                return;
            }
            Dialog bottomDialog = new Dialog(this, R.style.BottomMeettingDialogNot);
            View contentView = LayoutInflater.from(this).inflate(R.layout.dialog_select_dialog_ok, null);
            bottomDialog.setContentView(contentView);
            // The dialog content is stretched to the full screen width before being centred.
            ViewGroup.LayoutParams layoutParams = contentView.getLayoutParams();
            layoutParams.width = getResources().getDisplayMetrics().widthPixels;
            contentView.setLayoutParams(layoutParams);
            bottomDialog.getWindow().setGravity(Gravity.CENTER);
            bottomDialog.getWindow().setWindowAnimations(R.style.jc_popup_toast_anim);
            bottomDialog.show();
            TextView textView = contentView.findViewById(R.id.dialog_title);
            textView.setText("邀请您担任主持人");

            // Both buttons dismiss the dialog and assign a role to the current user; this one
            // sends type 0 and the other sends type 1.
            contentView.findViewById(R.id.dialog_select_tx).setOnClickListener(v -> {
                bottomDialog.dismiss();
                assignRoomRole(roomId, coreManager.getSelf().getUserId(), 0);
            });
            contentView.findViewById(R.id.dialog_select_xfjl).setOnClickListener(v -> {
                bottomDialog.dismiss();
                assignRoomRole(roomId, coreManager.getSelf().getUserId(), 1);
            });
        }
    }

    /**
     * Sends a GET to MEETING_SET_HOST with the token, room, user and type; the loading dialog is
     * closed on both success and error, and only a response accepted by Result.checkSuccess leads
     * on to sendRoleChangeMessage with the same values.
     */
    private void assignRoomRole(String roomId, String toUserId, int type) {
        Map<String, String> params = new HashMap<>();
        params.put("access_token", coreManager.getSelfStatus().accessToken);
        params.put("roomId", roomId);
        params.put("userId", toUserId);
        params.put("type", String.valueOf(type));

        LoadingDialog.show(this);
        com.xuan.xuanhttplibrary.okhttp.HttpUtils.get().url(coreManager.getConfig().MEETING_SET_HOST).params(params).build()
                .execute(new com.xuan.xuanhttplibrary.okhttp.callback.BaseCallback<Void>(Void.class) {
                    @Override
                    public void onResponse(ObjectResult<Void> result) {
                        LoadingDialog.dismiss();
                        if (Result.checkSuccess(AddMeettingContactsActivity.this, result)) {
                            sendRoleChangeMessage(roomId, toUserId, type);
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
     * Hides the system action bar and wires the custom title bar: back closes the screen, the
     * search icon toggles the search row, and the select icon toggles select-all.
     */
    private void initActionBar() {
        getSupportActionBar().hide();
        findViewById(R.id.iv_title_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        ((TextView) findViewById(R.id.tv_title_center)).setText(LocalizedStrings.getString("SELECT_CONTANTS"));
        final SkinImageView sel = findViewById(R.id.tv_select_img);
        sel.setVisibility(View.VISIBLE);
        sel.setSelected(false);
        final SkinImageView sea = findViewById(R.id.tv_people_search_img);
        sea.setVisibility(View.VISIBLE);
        sea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (searchLayout.getVisibility() == View.GONE){
                    searchLayout.setVisibility(View.VISIBLE);
                }else{
                    searchLayout.setVisibility(View.GONE);
                }
            }
        });
        sel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The icon's selected state records whether select-all is on, so a second press
                // runs the reverse path and clears the picks.
                if (sel.isSelected()){
                    sel.setSelected(false);
                    sel.setImageResource(R.drawable.cf_slect_wxz);
                    selectAll(false);
                }else{
                    sel.setSelected(true);
                    sel.setImageResource(R.drawable.cf_slect_qx);
                    selectAll(true);
                }
            }
        });
    }

    /**
     * Status is changed on SortModel beans shared by both lists, because filteredSections holds
     * the same objects as sections, so refreshing whichever list is shown reflects the change in
     * the search view too.
     */
    private void selectAll(boolean isSel){
        if (isSel){
            // Selects across the full list, not just the search results. Friends already at status
            // 100 are skipped, so their ids are not added twice, and so are those in the meeting already.
            for (int index = 0; index < sections.size(); index++) {
                Friend friend = sections.get(index).getBean();
                if (friend.getStatus() != 100 && !isExistingMember(friend)) {
                    friend.setStatus(100);
                    sections.get(index).getBean().setStatus(100);
                    addSelected(friend.getUserId());
                }
                contactAdapter.updateSections(isSearching ? filteredSections : sections);
            }
        }else{
            // Every friend at status 100 is reset to 101, but only ids outside existIds are
            // removed from selectedIds, matching how selectAll(true) skipped them.
            for (int index = 0; index < sections.size(); index++) {
                Friend friend = sections.get(index).getBean();
                if (friend.getStatus() == 100) {
                    friend.setStatus(101);
                    sections.get(index).getBean().setStatus(101);
                    if (!isExistingMember(friend)) {
                        removeSelected(friend.getUserId());
                    }
                }
                contactAdapter.updateSections(isSearching ? filteredSections : sections);
            }
        }
    }

    /**
     * Finds and wires the views, hooks the sidebar, search box, row clicks, avatar-strip clicks
     * and OK button, then starts loadContacts last, once the adapter is attached.
     */
    private void initViews() {
        listView = (ListView) findViewById(R.id.list_view);
        selectedListView = (HorizontalListView) findViewById(R.id.horizontal_list_view);
        listView.setAdapter(contactAdapter);
        selectedListView.setAdapter(selectedAdapter);

        okButton = (Button) findViewById(R.id.ok_btn);
        searchLayout = findViewById(R.id.search_rl);
        searchLayout.setVisibility(View.GONE);

        sideBar = (SideBar) findViewById(R.id.sidebar);
        sideBar.setVisibility(View.VISIBLE);
        dialogText = (TextView) findViewById(R.id.text_dialog);
        sideBar.setTextView(dialogText); // 设置索引字母显示
        sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {

            @Override
            public void onTouchingLetterChanged(String s) {
                // The touched letter's char code is matched against each entry's upper-cased first
                // letter; -1 means no entry uses that letter, so the list is left where it is.
                int position = contactAdapter.getPositionForSection(s.charAt(0));
                if (position != -1) {
                    listView.setSelection(position);
                }
            }
        });

        searchEdit = (EditText) findViewById(R.id.search_et);
        searchEdit.setHint(LocalizedStrings.getString("JX_Seach"));
        searchEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable arg0) {
                // filteredSections is rebuilt from scratch on every edit; an empty key leaves
                // search mode and shows the full list again.
                isSearching = true;
                filteredSections.clear();
                String key = searchEdit.getText().toString();
                if (TextUtils.isEmpty(key)) {
                    isSearching = false;
                    contactAdapter.updateSections(sections);
                    return;
                }
                for (int i = 0; i < sections.size(); i++) {
                    // Matching is a case-sensitive substring test on the remark name, falling back
                    // to the nickname: the key "an" matches "Dan" but not "ANNA".
                    String name = TextUtils.isEmpty(sections.get(i).getBean().getRemarkName()) ? sections.get(i).getBean().getNickName() :
                            sections.get(i).getBean().getRemarkName();
                    if (name.contains(key)) {
                        filteredSections.add(sections.get(i));
                    }
                }
                contactAdapter.updateSections(filteredSections);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }
        });
        // The button label carries the current selection count, starting at 0, and is refreshed
        // after every add or remove.
        okButton.setText(getString(R.string.add_chat_ok_btn, selectedIds.size()));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position refers to whichever list the adapter is showing, so it is read from
                // the same list that was last passed to updateSections.
                Friend friend;
                if (isSearching) {
                    friend = filteredSections.get(position).bean;
                } else {
                    friend = sections.get(position).bean;
                }
                // 群组中已经存在的成员（不能再邀请他们）
                if (isExistingMember(friend)) {
                    return;
                }
                // The friend is located in the full list by user id and toggled: status not 100
                // becomes 100 and is added to selectedIds, while status 100 becomes 101 and is
                // removed.
                for (int i = 0; i < sections.size(); i++) {
                    if (sections.get(i).getBean().getUserId().equals(friend.getUserId())) {
                        if (friend.getStatus() != 100) {
                            friend.setStatus(100);
                            sections.get(i).getBean().setStatus(100);
                            addSelected(friend.getUserId());
                        } else {
                            friend.setStatus(101);
                            sections.get(i).getBean().setStatus(101);
                            removeSelected(friend.getUserId());
                        }
                        if (isSearching) {
                            contactAdapter.updateSections(filteredSections);
                        } else {
                            contactAdapter.updateSections(sections);
                        }
                    }
                }
            }
        });
        // Tapping an avatar in the strip deselects that friend without touching the main list's
        // scroll position.
        selectedListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The matching friend's status is reset before the id is removed below, because
                // removing first would shift selectedIds and make selectedIds.get(position) name
                // the wrong person.
                for (int i = 0; i < sections.size(); i++) {
                    if (sections.get(i).getBean().getUserId().equals(selectedIds.get(position))) {
                        sections.get(i).getBean().setStatus(101);
                        contactAdapter.updateSections(isSearching ? filteredSections : sections);
                    }
                }
                selectedIds.remove(position);
                selectedAdapter.notifyDataSetInvalidated();
                okButton.setText(getString(R.string.add_chat_ok_btn, selectedIds.size()));
            }
        });
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty selection only shows a hint toast and sends nothing.
                if (selectedIds.size() <= 0) {
                    Toast.makeText(AddMeettingContactsActivity.this, R.string.tip_select_at_lease_one_member, Toast.LENGTH_SHORT).show();
                    return;
                }

                List<String> userIds = new ArrayList<>();
                List<String> userNames = new ArrayList<>();
                boolean noneFound = true;
                // Only ids that still have a local friend record are invited. noneFound turns false
                // once at least one of them resolves.
                for (String userId : selectedIds) {
                    Friend friend = FriendDao.getInstance().getFriend(AddMeettingContactsActivity.this.userId, userId);
                    if (friend != null) {
                        userIds.add(userId);
                        userNames.add(friend.getNickName());
                        noneFound = false;
                    }
                }
                if (noneFound) {
                    return;
                }

                // The ids are serialised as a JSON array string, for example ["a","b"], and sent
                // as the invite's text parameter.
                String userIdsJson = JSON.toJSONString(userIds);
                String userNamesJson = JSON.toJSONString(userNames);

                userIdsJson.substring(1, userIdsJson.length() - 1).replace("\"", "");
                userNamesJson.substring(1, userNamesJson.length() - 1).replace("\"", "");


                // The raw id list goes along separately so the follow-up chat message can join the
                // ids with commas.
                inviteMembers(userIdsJson, userIds);
            }
        });
        loadContacts();
    }

    /**
     * The loading dialog opened here is closed on both the error path and the success path.
     */
    private void loadContacts() {
        LoadingDialog.show(this);
        // 在后台线程加载好友列表并排序
        ThreadUtil.doAsync(this, e -> {
            Logger.error("加载数据失败，", e);
            ThreadUtil.runOnUiThread(this, activity -> {
                LoadingDialog.dismiss();
                ToastUtil.showToast(activity, R.string.data_exception);
            });
        }, task -> {
            // Runs off the UI thread: reads every local friend of userId, drops room
            // conversations, then sorts by show name while filling existMap with the letters in
            // use for the sidebar.
            List<Friend> friends = FriendDao.getInstance().getAllFriends(userId);
            friends.removeIf(friend -> friend.getRoomFlag() != 0);     // the conversations in rooms are no contacts
            Map<String, List<Friend>> existMap = new HashMap<>();
            List<SortModel<Friend>> sections = SortUtil.sortList(friends, existMap, friend -> friend.getShowName());

            task.uiThread(activity -> {
                LoadingDialog.dismiss();
                sideBar.setExistMap(existMap);
                // The background result replaces the field as a whole, so any filteredSections
                // built from the previous list keeps the old SortModel objects.
                this.sections = sections;
                // When the local store holds the record with id 10000, it is appended at the end
                // with first letter G instead of going through the sort, so it always follows the
                // sorted entries.
                Friend friend = FriendDao.getInstance().getFriend(coreManager.getSelf().getUserId(), "10000");
                if (friend != null) {
                    SortModel<Friend> section = new SortModel<>();
                    section.setBean(friend);
                    section.setFirstLetter("G");
                    section.setWholeSpell("ggzh");
                    this.sections.add(section);
                }
                contactAdapter.updateSections(sections);
            });
        });
    }

    /**
     * Callers rely on this to keep members already in the room out of selection; existIds must be
     * non-null.
     */
    private boolean isExistingMember(Friend friend) {
        return existIds.contains(friend.getUserId());
    }

    /**
     * Does not check for duplicates; each caller first checks that the friend's status is not 100.
     */
    private void addSelected(String uid) {
        selectedIds.add(uid);
        selectedAdapter.notifyDataSetInvalidated();
        okButton.setText(getString(R.string.add_chat_ok_btn, selectedIds.size()));
    }

    /**
     * Drops matching ids from selectedIds, then refreshes the avatar strip and the count on the OK
     * button.
     */
    private void removeSelected(String uid) {
        for (int i = 0; i < selectedIds.size(); i++) {
            if (selectedIds.get(i).equals(uid)) {
                selectedIds.remove(i);
            }
        }
        selectedAdapter.notifyDataSetInvalidated();
        okButton.setText(getString(R.string.add_chat_ok_btn, selectedIds.size()));
    }

    /**
     * Sends a GET to meetingInviteUrl with the token, roomId and the JSON id array; any failure
     * closes the loading dialog and shows a network-error toast.
     */
    protected void inviteMembers(String userIdsJson, final List<String> uIds) {
        Map<String, String> params = new HashMap<>();
        params.put("access_token", coreManager.getSelfStatus().accessToken);
        params.put("roomId", roomId);
        params.put("text", userIdsJson);

        LoadingDialog.show(this);
        com.xuan.xuanhttplibrary.okhttp.HttpUtils.get().url(coreManager.getConfig().meetingInviteUrl).params(params).build()
                .execute(new com.xuan.xuanhttplibrary.okhttp.callback.BaseCallback<Void>(Void.class) {
                    @Override
                    public void onResponse(ObjectResult<Void> result) {
                        LoadingDialog.dismiss();
                        if (Result.checkSuccess(AddMeettingContactsActivity.this, result)) {
                            // Rejoins the room chat from the local room record before the
                            // announcement is sent through it.
                            Friend friend = FriendDao.getInstance().getFriend(coreManager.getSelf().getUserId(), roomJid);
                            if (friend != null) {
                                coreManager.joinMucChat(roomJid, friend.getTimeSend());
                            }
                            // sendInviteMessage is posted to run 1000 ms after the join call is
                            // issued, not immediately.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    sendInviteMessage(roomName, roomId, channelId, roomJid, uIds);
                                }
                            }, 1000);
                        }
                    }

                    @Override
                    public void onError(Call call, Exception e) {
                        LoadingDialog.dismiss();
                        ToastUtil.showNetError(context);
                    }
                });
    }

    // 未登录时触发重连，始终返回false
    public boolean reconnectIfLoggedOut() {
        if (!coreManager.isLogin()) {
            coreManager.autoReconnect(this);
        }
        return false;
    }

    /**
     * Delivers the message as a group chat message addressed to roomJid; a logged-out state only
     * triggers a reconnect attempt first.
     */
    private void sendMessage(ChatMessage chatMessage) {
        if (reconnectIfLoggedOut()) {
            return;
        }
        coreManager.sendMucChatMessage(roomJid, chatMessage);
    }

    /**
     * Fills the fields both message kinds share: the room as recipient, delete time -1, the
     * encryption flag copied from config (1 means encrypted), a resend count chosen by message
     * type, a fresh timestamp, a 32-character hyphen-free UUID packet id and the group flag.
     */
    private void prepareAndSend(ChatMessage chatMessage) {
        chatMessage.setToUserId(roomJid);
        boolean isEncrypt = ConfigManager.getConfig(this).getIsEncrypt() == 1;
        chatMessage.setDeleteTime(-1);
        chatMessage.setIsEncrypt((isEncrypt) ? 1 : 0);
        chatMessage.setReSendCount(ChatMessageDao.fillReCount(chatMessage.getType()));
        // This timestamp replaces the one the caller set earlier, so the send time reflects the
        // moment of sending.
        chatMessage.setDoubleTimeSend(TimeUtil.currentTimeDouble());
        chatMessage.setPacketId(UUID.randomUUID().toString().replaceAll("-", ""));
        chatMessage.setGroup(true);
        sendMessage(chatMessage);
    }

    /**
     * 发送邀请消息
     *
     * @param roomName   房间名
     * @param roomId     房间号
     * @param channelId  渠道号
     * @param roomJid    房间jid
     * @param uIds       所有成员
     */
    public void sendInviteMessage(String roomName, String roomId, String channelId, String roomJid, List<String> uIds) {
        if (reconnectIfLoggedOut()) {
            return;
        }
        // Builds a type 1002 message from the current user whose content names the invitees and
        // the room.
        ChatMessage chatMessage = new ChatMessage();
        chatMessage.setType(1002);

        chatMessage.setFromUserId(coreManager.getSelf().getUserId());
        chatMessage.setFromUserName(coreManager.getSelf().getNickName());
        chatMessage.setDoubleTimeSend(TimeUtil.currentTimeDouble());

        // {"toUserID":"id1,id2","roomName":"...","roomID":"...","channel":"...","roomJid":"..."}
        String content = "";
        // Joins the ids with commas and no trailing comma: ["a","b","c"] gives "a,b,c", a single
        // id gives "a", and an empty list gives "".
        for (int i = 0; i < uIds.size(); i++) {
            if (i == uIds.size() - 1) {
                content = content + uIds.get(i);
            } else {
                content = content + uIds.get(i) + ",";
            }
        }
        // All values are quoted by fastjson, so names with quotes or backslashes stay valid JSON.
        content = new JSONObject().fluentPut("toUserID", content).fluentPut("roomName", roomName).fluentPut("roomID", roomId).fluentPut("channel", channelId).fluentPut("roomJid",
                roomJid).toJSONString();

        chatMessage.setContent(content);
        prepareAndSend(chatMessage);
    }

    /**
     * Called only after the host-setting request succeeds; it builds a type 942 message naming the
     * user and the chosen type.
     */
    public void sendRoleChangeMessage(String roomId, String toUserId, int type) {
        if (reconnectIfLoggedOut()) {
            return;
        }
        ChatMessage chatMessage = new ChatMessage();
        chatMessage.setType(942);

        chatMessage.setFromUserId(coreManager.getSelf().getUserId());
        chatMessage.setFromUserName(coreManager.getSelf().getNickName());
        chatMessage.setDoubleTimeSend(TimeUtil.currentTimeDouble());

        // {"toUserID":"...","toUserName":"...","roomID":"...","type":1}
        String content = new JSONObject().fluentPut("toUserID", toUserId).fluentPut("toUserName", coreManager.getSelf().getNickName()).fluentPut("roomID", roomId)
                .fluentPut("type", type).toJSONString();
        chatMessage.setContent(content);
        prepareAndSend(chatMessage);
    }

    /**
     * 已选择的联系人头像列表
     */
    class SelectedAvatarAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return selectedIds.size();
        }

        @Override
        public Object getItem(int position) {
            return selectedIds.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are built in code as 37 dp square circular images and reused when convertView
            // is passed back.
            if (convertView == null) {
                convertView = new CircleImageView(context);
                int sideLength = DensityUtil.dp2px(context, 37);
                convertView.setLayoutParams(new AbsListView.LayoutParams(sideLength, sideLength));
            }
            ImageView imageView = (ImageView) convertView;
            String uid = selectedIds.get(position);
            AvatarLoader.getInstance().displayAvatar(uid, imageView, true);
            return convertView;
        }
    }

    // 联系人列表
    class ContactListAdapter extends BaseAdapter implements SectionIndexer {

        List<SortModel<Friend>> mList = new ArrayList<>();

        public ContactListAdapter() {
            super();
        }

        /**
         * Switching between the full and filtered lists happens only through this method, which
         * also triggers the redraw.
         */
        public void updateSections(List<SortModel<Friend>> sections) {
            mList = sections;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mList.size();
        }

        @Override
        public Object getItem(int position) {
            return mList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.row_select_contacts, parent, false);
            }

            TextView catagoryTitle = ViewHolderUtil.get(convertView, R.id.catagory_title);
            CheckBox checkBox = ViewHolderUtil.get(convertView, R.id.check_box);
            ImageView avatarImg = ViewHolderUtil.get(convertView, R.id.avatar_img);
            TextView nameText = ViewHolderUtil.get(convertView, R.id.user_name_tv);

            // A letter header appears only on the first row of its letter: with rows A, A, B the
            // headers show at positions 0 and 2.
            int section = getSectionForPosition(position);
            if (position == getPositionForSection(section)) {
                catagoryTitle.setVisibility(View.VISIBLE);
                catagoryTitle.setText(mList.get(position).getFirstLetter());
            } else {
                catagoryTitle.setVisibility(View.GONE);
            }
            Friend friend = mList.get(position).getBean();
            if (friend != null) {
                AvatarLoader.getInstance().displayAvatar(friend.getUserId(), avatarImg, true);
                String name = TextUtils.isEmpty(friend.getRemarkName()) ? friend.getNickName() : friend.getRemarkName();
                nameText.setText(name);
                // The box is ticked for status 100 and also for existing room members, so members
                // appear ticked even though clicks on them are ignored.
                checkBox.setChecked(false);
                if (friend.getStatus() == 100) {
                    checkBox.setChecked(true);
                } else {
                    checkBox.setChecked(false);
                }
                if(isExistingMember(friend)){
                    checkBox.setChecked(true);
                }
            }
            return convertView;
        }

        // 根据ListView的当前位置获取分类的首字母的Char ASCII值
        @Override
        public int getSectionForPosition(int position) {
            return mList.get(position).getFirstLetter().charAt(0);
        }

        // 根据分类的首字母的Char ASCII值获取其第一次出现该首字母的位置
        @Override
        public int getPositionForSection(int section) {
            // A linear scan from the top, returning the first row whose upper-cased first letter
            // has this char code, or -1 when no row matches.
            for (int i = 0; i < getCount(); i++) {
                String sortStr = mList.get(i).getFirstLetter();
                char firstChar = sortStr.toUpperCase().charAt(0);
                if (firstChar == section) {
                    return i;
                }
            }
            return -1;
        }

        @Override
        public Object[] getSections() {
            return null;
        }
    }
}
