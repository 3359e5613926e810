package com.solratra.weichat.ui.message;

import com.solratra.weichat.bean.message.ChatMessage;

/** A room's conversation (extras "userId", the room's jid, and "nickName", its name). */
public class MucChatActivity extends ChatActivity {

    @Override
    protected String open() {
        friendId = getIntent().getStringExtra("userId");
        coreManager.joinMucChat(friendId, 0);
        String name = getIntent().getStringExtra("nickName");
        return name == null ? friendId : name;
    }

    @Override
    protected void send(ChatMessage message) {
        coreManager.sendMucChatMessage(friendId, message);
    }
}
