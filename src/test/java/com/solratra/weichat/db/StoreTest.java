package com.solratra.weichat.db;

import com.solratra.weichat.bean.message.ChatMessage;
import com.solratra.weichat.db.dao.ChatMessageDao;
import com.solratra.weichat.db.dao.FriendDao;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StoreTest {

    private static ChatMessage message(String packetId, String content, long timeSend) {
        ChatMessage message = new ChatMessage();
        message.setPacketId(packetId);
        message.setType(ChatMessage.TYPE_TEXT);
        message.setContent(content);
        message.setTimeSend(timeSend);
        return message;
    }

    @Test
    public void unreadCountsOnlyOthersMessagesAndEachUserKeepsHisOwn() {
        FriendDao friends = FriendDao.getInstance();
        ChatMessageDao messages = ChatMessageDao.getInstance();
        ChatMessage first = message("p1", "你好", 100);
        assertTrue(messages.saveNewSingleChatMessage("me", "ta", first));
        assertFalse(messages.saveNewSingleChatMessage("me", "ta", first));
        assertTrue(messages.saveNewSingleChatMessage("other", "ta", first));
        friends.updateLastMessage("me", "ta", "乙", 0, first, true);
        friends.updateLastMessage("me", "ta", "乙", 0, message("p2", "在吗", 101), true);
        friends.updateLastMessage("me", "ta", "乙", 0, message("p3", "我在", 102), false);

        assertEquals(2, friends.getFriend("me", "ta").getUnReadNum());
        assertEquals("我在", friends.getFriend("me", "ta").getContent());
        assertNull(friends.getFriend("other", "ta"));
        assertEquals(1, messages.getMessages("me", "ta").size());
        assertEquals(0, messages.getMessages("me", "someone").size());
    }
}
