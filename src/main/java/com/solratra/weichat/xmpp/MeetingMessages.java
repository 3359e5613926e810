package com.solratra.weichat.xmpp;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.solratra.weichat.bean.Friend;
import com.solratra.weichat.bean.message.ChatMessage;
import com.solratra.weichat.db.dao.FriendDao;
import com.solratra.weichat.ui.meetting.HostChangedEvent;
import com.solratra.weichat.ui.meetting.HostRequestEvent;
import com.solratra.weichat.ui.meetting.MeetingInviteMessage;
import com.solratra.weichat.ui.meetting.MeetingTextMessage;
import com.solratra.weichat.ui.meetting.MeettingEvent;
import com.solratra.weichat.ui.meetting.MessageItem;
import com.solratra.weichat.ui.meetting.MicStatusEvent;
import com.solratra.weichat.ui.meetting.RoomMembersEvent;
import com.solratra.weichat.ui.meetting.TimedMeetingMessage;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import de.greenrobot.event.EventBus;

/**
 * The meeting signals, room messages whose content is JSON: each becomes the event the meeting
 * screens wait for, on the meeting bus (the app's EventBus), the sender's own echo included.
 */
final class MeetingMessages {
    static final int MIC = 940;             // {toUserID, toUserName, roomID, currentState}: mute 1 / unmute 0
    static final int HOST_OFFER = 941;      // {toUserID, roomID}: the host offers toUserID the role
    static final int HOST_ANSWER = 942;     // {toUserID, toUserName, roomID, type}: toUserID host (1) or not (0)
    static final int MUTE_ALL = 943;        // {roomID, currentState}
    static final int MEMBER_STATE = 952;    // {toUserID, toUserName, roomID, currentState}: the member's voice status
    static final int HOST_REQUEST = 957;    // {roomID, toUserID, toUserName}: the sender asks the host toUserID for the role
    static final int ENDED = 958;           // {roomID}
    static final int INVITE = 1002;         // {toUserID: "a,b", roomName, roomID, channel, roomJid}

    private MeetingMessages() {
    }

    /**
     * Content that is not JSON gives null, so the message is ignored instead of throwing.
     */
    private static JSONObject content(ChatMessage message) {
        try {
            return JSON.parseObject(message.getContent());
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * Comma-separated ids, e.g. "a,b" gives [a, b] and "a,,b" gives [a, "", b]. A missing or empty
     * field gives an empty list. The list is fixed-size.
     */
    private static List<String> userIds(JSONObject content) {
        String ids = content.getString("toUserID");
        return ids == null || ids.isEmpty() ? Collections.emptyList() : Arrays.asList(ids.split(","));
    }

    /**
     * Posts the events of a message in the room roomJid that is a meeting signal; the user's
     * conversation in the room learns the room's id from it.
     */
    static void post(String ownerId, String roomJid, ChatMessage message) {
        int type = message.getType();
        // Only types from MIC through INVITE are parsed, so a new signal must lie in 940 to 1002.
        // Other types in that range still update the room id, then post nothing.
        JSONObject c = type >= MIC && type <= INVITE ? content(message) : null;
        if (c == null) {
            return;
        }
        String roomId = c.getString("roomID");
        Friend conversation = FriendDao.getInstance().getFriend(ownerId, roomJid);
        // Only a missing room id is filled in; an id already stored is never overwritten.
        if (conversation != null && conversation.getRoomId() == null && roomId != null) {
            conversation.setRoomId(roomId);
            FriendDao.getInstance().createOrUpdateFriend(conversation);
        }
        // For INVITE this is the raw comma list; that case uses userIds instead.
        String userId = c.getString("toUserID");
        EventBus bus = EventBus.getDefault();
        switch (type) {
            case MIC:
                bus.post(new MicStatusEvent(roomId, userId, c.getIntValue("currentState")));
                break;
            case HOST_OFFER:
                bus.post(new MeetingTextMessage(message, userId));
                break;
            case HOST_ANSWER:
                bus.post(new HostChangedEvent(roomId, userId, c.getString("toUserName"), c.getIntValue("type")));
                break;
            case MUTE_ALL:
                bus.post(new TimedMeetingMessage(message, roomId, c.getIntValue("currentState")));
                break;
            case MEMBER_STATE:
                bus.post(new MessageItem(message, c.getIntValue("currentState"), userId, c.getString("toUserName")));
                break;
            case HOST_REQUEST:
                // The requester is the sender; toUserID names the host being asked.
                bus.post(new HostRequestEvent(roomId, message.getFromUserId(), message.getFromUserName()));
                break;
            case ENDED:
                bus.post(new MeetingInviteMessage(message, roomId));
                break;
            case INVITE:
                List<String> invited = userIds(c);
                // Both events carry the same invited list.
                bus.post(new RoomMembersEvent(roomId, invited));
                bus.post(new MeettingEvent(message, invited, c.getString("roomName"), roomId,
                        c.getString("channel"), c.getString("roomJid")));
                break;
            default:
                break;
        }
    }

    /**
     * An invitation reaches users who are not in the room yet: the room passes it on to each of
     * them as the room's invitation, the message (body) as its reason.
     */
    static void invite(XMPPConnection connection, String roomAddress, ChatMessage message, String body, String domain)
            throws SmackException.NotConnectedException {
        // Only INVITE messages with readable content are passed on; anything else does nothing.
        JSONObject c = message.getType() == INVITE ? content(message) : null;
        if (c == null) {
            return;
        }
        MultiUserChat room = MultiUserChatManager.getInstanceFor(connection).getMultiUserChat(roomAddress);
        for (String userId : userIds(c)) {
            // Each id gets the domain, e.g. "a" with domain "d" becomes "a@d". Losing the
            // connection stops the remaining invitations.
            room.invite(userId + "@" + domain, body);
        }
    }
}
