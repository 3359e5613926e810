/*
 * Opens a room conversation on top of the shared chat screen. open looks up the room's stored
 * record for the signed-in user, joins the room and picks the title, and send routes every
 * outgoing message to the room's jid. Rows come from the inherited builder, except meeting-room
 * texts, which get their own holder with an owner mark looked up per sender. The activity is that
 * holder's action target, so taps on those rows come back to its two item callbacks.
 */
package com.solratra.weichat.ui.message;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.solratra.weichat.R;
import com.solratra.weichat.bean.Friend;
import com.solratra.weichat.bean.RoomMember;
import com.solratra.weichat.bean.message.ChatMessage;
import com.solratra.weichat.db.dao.FriendDao;
import com.solratra.weichat.db.dao.RoomMemberDao;
import com.solratra.weichat.util.ToastUtil;
import com.solratra.weichat.view.chatHolder.BaseChatHolder;
import com.solratra.weichat.view.chatHolder.MeetingTextHolder;

/**
 * A room's conversation (extras "userId", the room's jid, and "nickName", its name). A meeting
 * room (roomFlag 1005) shows its texts as meeting rows: the sender's name as a label, the host marked.
 */
public class MucChatActivity extends ChatActivity implements BaseChatHolder.ItemActions {
    private static final int ROOM_FLAG_MEETING = 1005;
    /**
     * Member role that gets the host label; any other role, or no stored member, gets no mark.
     */
    private static final int ROLE_OWNER = 1;
    /**
     * Null when the local store has no record for this jid; then every row uses the inherited
     * builder.
     */
    private Friend room;

    @Override
    protected String open() {
        friendId = getIntent().getStringExtra("userId");
        room = FriendDao.getInstance().getFriend(coreManager.getSelf().getUserId(), friendId);
        coreManager.joinMucChat(friendId, 0);
        String name = getIntent().getStringExtra("nickName");
        // With no "nickName" extra the title falls back to the jid itself.
        return name == null ? friendId : name;
    }

    @Override
    protected void send(ChatMessage message) {
        coreManager.sendMucChatMessage(friendId, message);
    }

    @Override
    protected View rowView(ChatMessage message, int position, ViewGroup parent) {
        if (room == null || room.getRoomFlag() != ROOM_FLAG_MEETING || message.getType() != ChatMessage.TYPE_TEXT) {
            return super.rowView(message, position, parent);
        }
        MeetingTextHolder holder = new MeetingTextHolder();
        // Passing this activity as the actions target makes the holder's taps land in onItemClick
        // and onItemLongClick below.
        View view = holder.create(this, parent, message.isMySend(), this);
        holder.bind(message, position);
        // Looked up by the room's id and the sender's id, not by the jid; a sender not stored
        // locally yields null.
        RoomMember member = RoomMemberDao.getInstance().getSingleRoomMember(room.getRoomId(), message.getFromUserId());
        holder.updateRoleMark(member != null && member.getRole() == ROLE_OWNER ? getString(R.string.meeting_host) : null);
        holder.setFireTimeVisible(message.getIsReadDel());
        return view;
    }

    /** A room's texts are shown whole (burn-after-reading hides only one-to-one ones): nothing to open. */
    @Override
    public void onItemClick(View view, BaseChatHolder holder, int position) {
    }

    /** A long press copies the text. */
    @Override
    public void onItemLongClick(View view, BaseChatHolder holder, int position) {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText(null, messages.get(position).getContent()));
        ToastUtil.showToast(this, R.string.copied);
    }
}
