/*
 * Reacts to meeting events that EventBus delivers on the main thread. If the user is already in a
 * meeting, it reports a busy state; otherwise it opens the invitation screen. Each event first
 * overwrites the four public fields, and later sends read those values: roomCode goes into the
 * state message, and inviteeId becomes the group the message is sent to. Reporting happens in two
 * steps in order: an HTTP GET to the member-state endpoint, then, only after a response, a type
 * 952 group chat message.
 */
package com.solratra.weichat.ui.meetting;

import android.app.Activity;
import android.content.Context;

import com.solratra.weichat.bean.message.ChatMessage;
import com.solratra.weichat.db.dao.ChatMessageDao;
import com.solratra.weichat.helper.ConfigManager;
import com.solratra.weichat.helper.LoadingDialog;
import com.solratra.weichat.ui.base.CoreManager;
import com.solratra.weichat.util.TimeUtil;
import com.solratra.weichat.util.ToastUtil;
import com.xuan.xuanhttplibrary.okhttp.callback.BaseCallback;
import com.xuan.xuanhttplibrary.okhttp.result.ObjectResult;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.Subscribe;
import de.greenrobot.event.ThreadMode;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import okhttp3.Call;

public class MeettingPresenter {
    /**
     * Used for the loading dialog, toasts, config lookup and starting the invited screen.
     * reconnectIfLoggedOut casts it to Activity, so a context that is not an Activity throws
     * ClassCastException there when the user is logged out.
     */
    private Context context;


    /**
     * Registers with EventBus at once, so every presenter must be paired with a call to
     * unregister or it stays reachable and keeps receiving events.
     */
    public MeettingPresenter(Context context, CoreManager coreManager) {
        this.context = context;
        this.coreManager = coreManager;
        EventBus.getDefault().register(this);
    }

    /**
     * Supplies the own user, the session token, the server config and the chat connection used for
     * sending.
     */
    private CoreManager coreManager;
    @Subscribe(threadMode = ThreadMode.MainThread)
    public void onInviteMessage(MeettingEvent meettingEvent) {
        // The fields are overwritten before any check, so even an event that ends up ignored
        // replaces the room code and invitee that a later sendStateChange or prepareAndSend will
        // use.
        this.inviterName = meettingEvent.inviterName;
        this.roomCode = meettingEvent.roomCode;
        this.roomId = meettingEvent.roomId;
        this.inviteeId = meettingEvent.inviteeId;

        // While the user is in a meeting, an event naming this user only reports state 4 and never
        // opens the invited screen.
        if (MeettingState.inMeeting) {
            // 若正在会议中，则为自己上报当前状态
            for (int i = 0; i < meettingEvent.userIds.size(); i++)
                if (meettingEvent.userIds.get(i).equals(coreManager.getSelf().getUserId())) {
                        // The room code, not roomId, is sent as the server's roomId parameter.
                        // Integer.valueOf needs the own user id to be a decimal int, or it throws
                        // NumberFormatException.
                        postCurrentState(meettingEvent.roomCode,Integer.valueOf(coreManager.getSelf().getUserId()),4);
                    return;
                }
            // Reached when the own id is not among userIds, so nothing is reported.
            return;
        }

        // Only type 1002 can open the screen; other types, and lists that do not name this user,
        // end with no effect. Elements of userIds are compared with equals, so a null element
        // throws.
        if (meettingEvent.message.getType() == 1002) {
            //邀请
            for (int i = 0; i < meettingEvent.userIds.size(); i++)
                if (meettingEvent.userIds.get(i).equals(coreManager.getSelf().getUserId())) {
                    openInvitedMeeting(
                            meettingEvent.message,meettingEvent.inviterName,meettingEvent.roomCode,
                            meettingEvent.roomId,meettingEvent.inviteeId,meettingEvent.userIds.get(i));
                    return;
                }
            return;
        }
    }

    public void unregister(){
        EventBus.getDefault().unregister(this);

    }
    /**
     * Public and replaced by every event, so they hold the latest event's values, not necessarily
     * those of the invite being shown.
     */
    public  String inviterName;
    public  String roomCode;
    public  String roomId;
    public  String inviteeId;


    /**
     * 传递当前状态
     * @param roomId
     * @param userId
     * @param currentState
     */
    private  void postCurrentState(String roomId, final int userId, final int currentState){

        // Query parameters for the member-state request; access_token comes from the current
        // session status.
        Map<String, String> params = new HashMap<String, String>();

        params.put("access_token", coreManager.getSelfStatus().accessToken);
        params.put("roomId", roomId);
        params.put("userId", String.valueOf(userId));
        params.put("currentState", String.valueOf(currentState));

        // 显示进度条
        LoadingDialog.show(context);
        // onResponse does not look at the result: it dismisses the dialog and then broadcasts the
        // state to the group. A network error only dismisses the dialog and shows a toast, and
        // sends no chat message.
        com.xuan.xuanhttplibrary.okhttp.HttpUtils.get().url(coreManager.getConfig().MEETING_MEMBER_STATE)
            .params(params).build()
            .execute(new BaseCallback<Void>(Void.class) {
                @Override
                public void onResponse(ObjectResult<Void> result) {
                    LoadingDialog.dismiss();
                    sendStateChange(currentState);
                }

                @Override
                public void onError(Call call, Exception e) {
                    // 隐藏进度条
                    LoadingDialog.dismiss();
                    ToastUtil.showNetError(context);
                }
            });


    }

    /**
     * Checks again that userId is the own id, so passing another member's id does nothing. The
     * sender name and id handed to the screen come from the message; the inviter name and codes
     * come from the event.
     */
    public void openInvitedMeeting(ChatMessage message,String inviterName,String roomCode,String roomId,String inviteeId,String userId) {
        if (coreManager.getSelf().getUserId().equals(userId)) {
            MeettingInvitedActivity.start(context, roomId, inviteeId,inviterName,roomCode,
                            message.getFromUserName(), message.getFromUserId());
        }
    }

    /**
     * Starts an automatic reconnect with the context cast to Activity when logged out. It returns
     * false in every case, so callers that test it go on to send.
     */
    public  boolean reconnectIfLoggedOut() {
        if (!coreManager.isLogin()) {
            coreManager.autoReconnect((Activity) context);
        }
        return false;
    }
    private void sendMessage(ChatMessage message) {
        if (reconnectIfLoggedOut()) {
            return;
        }
        coreManager.sendMucChatMessage(inviteeId,message);
    }

    /**
     * Completes a group message addressed to the latest inviteeId. It sets deleteTime -1, sets the
     * encrypt flag to 1 when the config's getIsEncrypt is 1 and to 0 otherwise, and sets a resend
     * count by message type. It also gives a fresh timestamp that replaces the caller's, and a 32
     * hex digit packet id from a UUID with its dashes removed.
     */
    private void prepareAndSend(ChatMessage message) {
        message.setToUserId(inviteeId);

        message.setDeleteTime(-1);
        boolean encrypt = ConfigManager.getConfig(context).getIsEncrypt() == 1;
        if (encrypt) {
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
     * Builds the type 952 message that announces this user's state in the room named by the latest
     * roomCode; its content carries currentState 4.
     */
    public void sendStateChange(int state){
        // 连接权限判断
        if(reconnectIfLoggedOut()){
            return;
        }

        ChatMessage message = new ChatMessage();
        message.setType(952);
        message.setFromUserId(coreManager.getSelf().getUserId());
        message.setFromUserName(coreManager.getSelf().getNickName());
        message.setDoubleTimeSend(TimeUtil.currentTimeDouble());
        // JSONObject.quote adds the quotes around the nickname and escapes it. The user id and
        // room code are inserted as they are, so they must contain no quote or backslash for the
        // content to stay valid JSON.
        message.setContent("{\"toUserID\":\""+coreManager.getSelf().getUserId()
                +"\",\"toUserName\":"+JSONObject.quote(coreManager.getSelf().getNickName())+",\"roomID\":\""+roomCode+"\",\"currentState\":4}");
        prepareAndSend(message);
    }



}
