package com.solratra.weichat.ui.groupchat;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.solratra.weichat.bean.message.ChatMessage;
import com.solratra.weichat.bean.message.MucRoom;
import com.solratra.weichat.ui.meetting.AddMeettingContactsActivity;
import com.solratra.weichat.ui.message.MucChatActivity;
import com.solratra.weichat.util.ToastUtil;
import com.xuan.xuanhttplibrary.okhttp.HttpUtils;
import com.xuan.xuanhttplibrary.okhttp.callback.BaseCallback;
import com.xuan.xuanhttplibrary.okhttp.result.ObjectResult;
import com.xuan.xuanhttplibrary.okhttp.result.Result;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;

/**
 * Choosing contacts, on the meeting's contact list. From a video call (its channel, and the ids already
 * in it, who can't be chosen) the chosen get the call's group invite (115) and the call hears of them;
 * from the conversation list's "+" menu the chosen and the user get a new group chat, which opens.
 */
public class SelectContactsActivity extends AddMeettingContactsActivity {

    /** Opens the screen from a video call on channel, which already has existingIds. */
    public static void launch(Context context, boolean single, boolean video, String channel, List<String> existingIds) {
        // channelID is what marks a video-call opening; existing ids travel as a JSON array
        // string.
        Intent intent = new Intent(context, SelectContactsActivity.class);
        intent.putExtra("channelID", channel);
        intent.putExtra("exist_ids", JSON.toJSONString(existingIds));
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate, so exist_ids is a JSON array from the start; "[]" when opened
        // without a call.
        if (getIntent().getStringExtra("exist_ids") == null) {
            getIntent().putExtra("exist_ids", "[]");
        }
        super.onCreate(savedInstanceState);
    }

    /** There is no meeting room to join. */
    @Override
    public void onCoreReady() {
    }

    @Override
    protected void inviteMembers(String userIdsJson, List<String> uIds) {
        String channel = getIntent().getStringExtra("channelID");
        // Only launch sets channelID, so its absence means the "+" menu path.
        if (channel != null) {
            inviteToCall(channel, uIds);
        } else {
            createGroupChat(userIdsJson, uIds);
        }
    }

    private void inviteToCall(String channel, List<String> uIds) {
        // Existing ids plus the chosen ones, so each invite lists the whole call. Example:
        // existing [a, b] and chosen [c] give members [a, b, c], and only c is sent a message.
        List<String> members = JSON.parseArray(getIntent().getStringExtra("exist_ids"), String.class);
        members.addAll(uIds);
        // Carried as JSON in the message's file path: {"members": [...], "channel": ...}.
        String meeting = new JSONObject().fluentPut("members", members).fluentPut("channel", channel).toJSONString();
        for (String userId : uIds) {
            ChatMessage message = new ChatMessage();
            message.setType(115);
            message.setContent("邀请您视频会议");
            message.setFromUserId(coreManager.getSelf().getUserId());
            message.setFromUserName(coreManager.getSelf().getNickName());
            message.setFilePath(meeting);
            coreManager.sendChatMessage(userId, message);
        }
        // Lists only the newly chosen ids, not those already in the call.
        sendBroadcast(new Intent("SelectContactsActivityVideo").putStringArrayListExtra("datalist", new ArrayList<>(uIds)));
        finish();
    }

    /** The chat room first, then the server's room with the chosen; then its chat opens. */
    private void createGroupChat(String userIdsJson, List<String> uIds) {
        String name = coreManager.getSelf().getNickName() + "发起的群聊";
        // The jid comes from the chat room, so the room is created before the server request that
        // records it.
        String jid = coreManager.createMucRoom(name, uIds.toArray(new String[0]));
        Map<String, String> params = new HashMap<>();
        params.put("access_token", coreManager.getSelfStatus().accessToken);
        params.put("jid", jid);
        params.put("name", name);
        params.put("text", userIdsJson);
        HttpUtils.get().url(coreManager.getConfig().ROOM_ADD).params(params).build()
                .execute(new BaseCallback<MucRoom>(MucRoom.class) {
                    @Override
                    public void onResponse(ObjectResult<MucRoom> result) {
                        if (Result.checkSuccess(SelectContactsActivity.this, result)) {
                            // The group chat is opened with the room's jid as its userId.
                            startActivity(new Intent(SelectContactsActivity.this, MucChatActivity.class)
                                    .putExtra("userId", jid).putExtra("nickName", name));
                            finish();
                        }
                    }

                    @Override
                    public void onError(Call call, Exception e) {
                        // On a network error the screen stays open, so the user can try again.
                        ToastUtil.showNetError(SelectContactsActivity.this);
                    }
                });
    }
}
