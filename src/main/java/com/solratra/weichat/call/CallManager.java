/*
 * Turns EventBus call events into chat records and call screens. A CallEventMessage becomes a
 * ChatMessage that is stored, shown in the UI and sent through CoreManager. An incoming invite on
 * a CallConnectedEvent or CallStartEvent posts to the configured agoraInfoUrl, and a good reply
 * opens the voice or video call screen and saves the call to CallHistory. Cancel and hang-up
 * signals are passed on as CallCancelEvent. The constructor subscribes the instance, so
 * unregister() must be called before it is dropped.
 */
package com.solratra.weichat.call;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.solratra.weichat.MyApplication;
import com.solratra.weichat.bean.AgoraInfo;
import com.solratra.weichat.bean.message.ChatMessage;
import com.solratra.weichat.broadcast.BroadcastSender;
import com.solratra.weichat.db.dao.ChatMessageDao;
import com.solratra.weichat.db.dao.FriendDao;
import com.solratra.weichat.ui.base.CoreManager;
import com.solratra.weichat.util.TimeUtil;
import com.solratra.weichat.util.ToastUtil;
import com.xuan.xuanhttplibrary.okhttp.HttpUtils;
import com.xuan.xuanhttplibrary.okhttp.callback.BaseCallback;
import com.xuan.xuanhttplibrary.okhttp.result.ObjectResult;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.Subscribe;
import de.greenrobot.event.ThreadMode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import okhttp3.Call;

import org.json.JSONObject;

public class CallManager {

    /**
     * Used for broadcasts, toasts, opening the call activities and saving call history, so it must
     * stay valid while the instance is registered.
     */
    private Context context;
    private CoreManager coreManager;

    /**
     * Registering here means every constructed instance receives events until unregister(); two
     * live instances would each handle, save and send the same event.
     */
    public CallManager(Context context, CoreManager coreManager) {
        this.context = context;
        this.coreManager = coreManager;
        EventBus.getDefault().register(this);
    }

    @Subscribe(threadMode = ThreadMode.MainThread)
    public void onSendMessageEvent(CallEventMessage event) {
        String loginUserId = coreManager.getSelf().getUserId();
        ChatMessage chatMessage = new ChatMessage();

        // Only 103, 104, 113 and 114 are copied into the message; any other event type leaves the
        // ChatMessage type unset, but the message is still saved and sent below.
        if (event.type == 103) {
            chatMessage.setType(103);
        } else if (event.type == 104) {
            chatMessage.setType(104);
        } else if (event.type == 113) {
            chatMessage.setType(113);
        } else if (event.type == 114) {
            chatMessage.setType(114);
        }

        chatMessage.setMySend(true);
        chatMessage.setFromUserId(loginUserId);
        chatMessage.setFromUserName(coreManager.getSelf().getNickName());
        chatMessage.setToUserId(event.toUserId);
        chatMessage.setContent(event.content);
        chatMessage.setTimeLen(event.timeLen);
        chatMessage.setTimeSend(TimeUtil.currentTimeSeconds());
        // A random UUID string is 36 characters with four hyphens, so removing them gives a
        // 32-character hex packet id for this message.
        String packet = UUID.randomUUID().toString().replaceAll("-", "");
        chatMessage.setPacketId(packet);
        // The per-chat UI refresh and the friend's last-message update happen only when the DAO
        // reports the message was saved.
        if (ChatMessageDao.getInstance().saveNewSingleChatMessage(loginUserId, event.toUserId, chatMessage)) {
            BroadcastSender.broadcastMsgUiUpdateSingle(context, event.toUserId);
            FriendDao.getInstance().updateLastMessage(loginUserId, event.toUserId, null, 0, chatMessage, false);
        }
        // Sending and the general UI broadcast happen whatever the save returned, so a message can
        // go out even when it was not stored locally.
        coreManager.sendChatMessage(event.toUserId, chatMessage);
        BroadcastSender.broadcastMsgUiUpdate(context);
    }

    @Subscribe(threadMode = ThreadMode.MainThread)
    public void onCallSignalEvent(CallConnectedEvent event) {
        // 100 语音, 110 视频
        if (event.type == 100 || event.type == 110) {
            // An invite that arrives while CallState.inCall is set is dropped without a reply.
            if (!CallState.inCall) {

                if (event.type == 100) {
                    // Mode 0 asks fetchChannelInfo for a voice screen. attendMan 1 makes it send
                    // the message's file path as the channelID, so both sides join the channel
                    // named there.
                    fetchChannelInfo(0, coreManager.getSelf().getUserId(), event.userId, coreManager.getSelf().getNickName(),
                            event.message.getFromUserName(), 1, event.message.getFilePath());
                } else {
                    fetchChannelInfo(1, coreManager.getSelf().getUserId(), event.userId, coreManager.getSelf().getNickName(),
                            event.message.getFromUserName(), 1, event.message.getFilePath());
                }
            }
        } else if (event.type == 103 || event.type == 113) {
            Log.e("AVI", "收到对方取消协议");
            // A cancel counts only while the message's time length is 0; with any other length the
            // signal is just logged.
            if (event.message.getTimeLen() == 0) {
                EventBus.getDefault().post(new CallCancelEvent(event.message));
            }

        } else if ((event.type == 104 || event.type == 114) && !CallState.inGroupCall) {
            // The peer hung up a one-to-one voice or video call that was under way: it ends here
            // too. A group call goes on for the others.
            EventBus.getDefault().post(new CallCancelEvent(event.message));
        }
    }

    @Subscribe(threadMode = ThreadMode.MainThread)
    public void onCallStartEvent(CallStartEvent event) {
        // A group start while already in a call is ignored, like a one-to-one invite.
        if (!CallState.inCall) {
            // Type 3 selects voice (mode 0) and any other type selects video; the message's file
            // path is passed on as the JSON that holds the channel and members.
            if (event.type == 3) {
                fetchChannelInfoWithMembers(0, coreManager.getSelf().getUserId(), event.message.getFromUserId(), coreManager.getSelf().getNickName(), event.message.getFromUserName(),
                        1, event.message.getFilePath(), event);
            } else {
                fetchChannelInfoWithMembers(1, coreManager.getSelf().getUserId(), event.message.getFromUserId(), coreManager.getSelf().getNickName(), event.message.getFromUserName(),
                        1, event.message.getFilePath(), event);

            }
        }
    }

    /**
     * Must be paired with the constructor, otherwise EventBus keeps this instance and goes on
     * delivering events to it.
     */
    public void unregister() {
        EventBus.getDefault().unregister(this);
    }


    private void launchVoiceCall(String uid, String channel, String mAppId, String mToken, String userId, String toUserId,
                                 String userName, String toUserName, int attendMan) {
        // One-to-one launches pass 0 and a null member list, whereas the members variants pass 2
        // and the parsed list.
        ImVoiceCallActivity.launch(context, uid, userId, toUserId, userName, toUserName, channel, mAppId, mToken, attendMan, 0, "", "", "", "", "", "", null);

        // History is saved right after the screen is started, with the same channel, app id and
        // token, so it records the call just launched.
        CallHistory.store.save(context, userId, toUserId, userName, toUserName, channel, mAppId, mToken, attendMan,
                "", null, false);
    }

    private void launchVideoCall(String uid, String channel, String mAppId, String mToken, String userId, String toUserId,
                                 String userName, String toUserName, int attendMan) {

        ImVideoCallActivity.launch(context, uid, userId, toUserId, userName, toUserName, channel, mAppId, mToken, attendMan, 0, "", "", "", "", "", "", null);

        CallHistory.store.save(context, userId, toUserId, userName, toUserName, channel, mAppId, mToken, attendMan,
                "", null, false);
    }

    private void launchVoiceCallWithMembers(String uid, String channel, String mAppId, String mToken, String userId, String toUserId,
                                            String userName, String toUserName, int attendMan, CallStartEvent message, ArrayList<String> memberIds) {
        ImVoiceCallActivity.launch(context, uid, userId, toUserId, userName, toUserName, channel, mAppId, mToken, attendMan, 2, "", "", "", "", "", "", memberIds);

        CallHistory.store.save(context, userId, toUserId, userName, toUserName, channel, mAppId, mToken, attendMan,
                "", null, false);
    }

    private void launchVideoCallWithMembers(String uid, String channel, String mAppId, String mToken, String userId, String toUserId,
                                            String userName, String toUserName, int attendMan, CallStartEvent message, ArrayList<String> memberIds) {

        ImVideoCallActivity.launch(context, uid, userId, toUserId, userName, toUserName, channel, mAppId, mToken, attendMan, 2, "", "", "", "", "", "", memberIds);

        CallHistory.store.save(context, userId, toUserId, userName, toUserName, channel, mAppId, mToken, attendMan,
                "", null, false);
    }

    /**
     * 向自己的服务器
     * 请求channel和动态Token
     */
    public void fetchChannelInfo(final int mode, final String userId, final String toUserId, final String userName, final String toUserName,
                                 final int attendMan, String channelId) {
        // The access token is always sent; channelID is added only when attendMan is 1, which
        // every caller in this class passes.
        Map<String, String> params = new HashMap<>();
        params.put("access_token", coreManager.getSelfStatus().accessToken);

        if (attendMan == 1) {
            params.put("channelID", channelId);
        }
        HttpUtils.post()
                .url(CoreManager.requireConfig(MyApplication.getInstance()).agoraInfoUrl)
                .params(params).build().execute(new BaseCallback<AgoraInfo>(AgoraInfo.class) {

            @Override
            public void onResponse(ObjectResult<AgoraInfo> result) {
                // A result code of 1 with data opens a screen; any other code, or code 1 with no
                // data, shows the server's message as a toast instead.
                if (result.getResultCode() == 1 && result.getData() != null) {
                    AgoraInfo agoraInfo = result.getData();
                    String channelName = agoraInfo.getChannel();
                    // The uid comes from the server reply rather than the local user id, and it is
                    // what the call screen is given.
                    String uid = agoraInfo.getUid();
                    // 0 语音, 其他为视频
                    if (mode == 0) {
                        launchVoiceCall(uid, channelName, agoraInfo.getAppId(), agoraInfo.getOwnToken(),
                                userId, toUserId, userName, toUserName, attendMan);
                    } else {
                        launchVideoCall(uid, channelName, agoraInfo.getAppId(), agoraInfo.getOwnToken(),
                                userId, toUserId, userName, toUserName, attendMan);
                    }
                } else {
                    Toast.makeText(context, result.getResultMsg(), Toast.LENGTH_SHORT).show();
                }
            }

            // A network error shows the network error toast; no call screen follows.
            @Override
            public void onError(Call call, Exception e) {
                ToastUtil.showNetError(context);
            }
        });
    }

    /**
     * 向自己的服务器
     * 请求channel和动态Token
     */
    public void fetchChannelInfoWithMembers(final int mode, final String userId, final String toUserId, final String userName, final String toUserName,
                                            final int attendMan, String channelJson, final CallStartEvent message) {
        Map<String, String> params = new HashMap<>();
        params.put("access_token", coreManager.getSelfStatus().accessToken);

        String channel = "";
        final ArrayList<String> memberIds = new ArrayList<>();
        try {
            JSONObject jsonObject = new JSONObject(channelJson);
            // For members stored as the array ["a","b"], getString yields its JSON text; stripping
            // brackets and quotes leaves a,b, which splits into a and b. An empty array gives one
            // empty-string id, because "".split(",") returns one element.
            String[] s = jsonObject.getString("members").replace("[", "").replace("]", "").replace("\"", "").split(",");
            // The channel is read after the members, so a missing or bad members field throws
            // first and leaves channel as "".
            channel = jsonObject.getString("channel");
            // memberIds is this call's own list, which the response callback reads later: a second
            // call made before the first response arrives has a list of its own. If parsing
            // throws before the ids are added, the list stays empty.
            for (int i = 0; i < s.length; i++) {
                memberIds.add(s[i]);
            }
        } catch (Exception e) {
            // Parse errors are only logged; the request still goes out, with an empty channelID or
            // member list where parsing stopped.
            Log.e("msg", "解析时抛出异常");
        }

        if (attendMan == 1) {
            // With channel left at "" after a parse failure, an empty channelID is sent.
            params.put("channelID", channel);
        }
        HttpUtils.post()
                .url(CoreManager.requireConfig(MyApplication.getInstance()).agoraInfoUrl)
                .params(params).build().execute(new BaseCallback<AgoraInfo>(AgoraInfo.class) {

            @Override
            public void onResponse(ObjectResult<AgoraInfo> result) {
                if (result.getResultCode() == 1 && result.getData() != null) {
                    AgoraInfo agoraInfo = result.getData();
                    String channelName = agoraInfo.getChannel();
                    String uid = agoraInfo.getUid();
                    // Mode 0 opens the voice screen with the member list; any other mode opens
                    // video.
                    if (mode == 0) {
                        launchVoiceCallWithMembers(uid, channelName, agoraInfo.getAppId(), agoraInfo.getOwnToken(),
                                userId, toUserId, userName, toUserName, attendMan, message, memberIds);
                    } else {
                        launchVideoCallWithMembers(uid, channelName, agoraInfo.getAppId(), agoraInfo.getOwnToken(),
                                userId, toUserId, userName, toUserName, attendMan, message, memberIds);
                    }
                } else {
                    Toast.makeText(context, result.getResultMsg(), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onError(Call call, Exception e) {
                // As in fetchChannelInfo, a network failure only shows a toast, and no screen or
                // history entry follows.
                ToastUtil.showNetError(context);
            }
        });
    }


}
