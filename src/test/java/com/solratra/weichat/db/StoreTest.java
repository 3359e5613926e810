/*
 * Checks the chat message and friend stores on a fresh Robolectric database. A message is kept
 * once per owner, peer and packet id. The unread count grows only for calls flagged true, the
 * latest message becomes the shown content, and each owner has separate rows.
 */
package com.solratra.weichat.db;

import com.solratra.weichat.bean.message.ChatMessage;
import com.solratra.weichat.db.dao.ChatMessageDao;
import com.solratra.weichat.db.dao.FriendDao;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.solratra.weichat.ServerRule.textMessage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StoreTest {

    @Test
    public void unreadCountsOnlyOthersMessagesAndEachUserKeepsHisOwn() {
        FriendDao friends = FriendDao.getInstance();
        ChatMessageDao messages = ChatMessageDao.getInstance();
        ChatMessage first = textMessage("p1", "你好", 100);
        assertTrue(messages.saveNewSingleChatMessage("me", "ta", first));
        // Saving the same packet again for the same owner and peer returns false; a different
        // owner, other, may still save it.
        assertFalse(messages.saveNewSingleChatMessage("me", "ta", first));
        assertTrue(messages.saveNewSingleChatMessage("other", "ta", first));
        // Two calls flagged true and one flagged false end with an unread count of 2. The last
        // message, though flagged false, still becomes the friend's shown content.
        friends.updateLastMessage("me", "ta", "乙", 0, first, true);
        friends.updateLastMessage("me", "ta", "乙", 0, textMessage("p2", "在吗", 101), true);
        friends.updateLastMessage("me", "ta", "乙", 0, textMessage("p3", "我在", 102), false);

        assertEquals(2, friends.getFriend("me", "ta").getUnReadNum());
        assertEquals("我在", friends.getFriend("me", "ta").getContent());
        // The friend rows exist only for owner me. The duplicate save left a single message for me
        // and ta, and an unknown peer gives an empty list rather than null.
        assertNull(friends.getFriend("other", "ta"));
        assertEquals(1, messages.getMessages("me", "ta").size());
        assertEquals(0, messages.getMessages("me", "someone").size());
    }
}
