/*
 * Seeds the local database with two group text messages in one room, logs a self user in, opens
 * the room chat screen and checks the rows its list builds. The first message is checked for its
 * sender label, hidden avatar and plain text. The second is marked read-and-delete and is checked
 * for its fire timer and for long-press copying to the clipboard.
 */
package com.solratra.weichat.ui.message;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.solratra.weichat.MyApplication;
import com.solratra.weichat.R;
import com.solratra.weichat.ServerRule;
import com.solratra.weichat.bean.User;
import com.solratra.weichat.bean.message.ChatMessage;
import com.solratra.weichat.db.dao.ChatMessageDao;
import com.solratra.weichat.db.dao.FriendDao;
import com.solratra.weichat.ui.base.CoreManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class MeetingChatTest {

    /**
     * Builds a group text message through ServerRule.textMessage with send time 0. Sender id "200"
     * gets one nickname and any other id gets the other, so the label asserted for row 0 follows
     * from id "200". readDel 1 makes the message read-and-delete, and 0 leaves it plain.
     */
    private static ChatMessage text(String packetId, String from, String content, int readDel) {
        ChatMessage message = ServerRule.textMessage(packetId, content, 0);
        message.setFromUserId(from);
        message.setFromUserName(from.equals("200") ? "老王" : "小李");
        message.setIsReadDel(readDel);
        message.setGroup(true);
        return message;
    }

    @Test
    public void meetingRoomTextsShowTheSenderAsALabelAndCopyOnLongPress() {
        User me = new User();
        me.setUserId("100");
        me.setNickName("我");
        me.setTelephone("8613600000000");
        // Makes "100" the logged-in user, which is the same owner id the DAO calls below save
        // under.
        new CoreManager(MyApplication.getContext()).setSelf(me, "token", "");
        ChatMessage first = text("p1", "200", "九点开会 http://example.org/a", 0);
        ChatMessage secret = text("p2", "300", "密码是1234", 1);
        ChatMessageDao.getInstance().saveNewSingleChatMessage("100", "room1", first);
        ChatMessageDao.getInstance().saveNewSingleChatMessage("100", "room1", secret);
        // Records the room conversation for owner "100" with the read-and-delete message as its
        // last message.
        FriendDao.getInstance().updateLastMessage("100", "room1", "周会", 1005, secret, true);

        Intent intent = new Intent(MyApplication.getContext(), MucChatActivity.class).putExtra("userId", "room1");
        // setup() runs the activity through create, start and resume, so the chat list is filled
        // from the saved messages before it is read.
        MucChatActivity chat = Robolectric.buildActivity(MucChatActivity.class, intent).setup().get();
        ListView list = chat.findViewById(R.id.chat_list);
        // A null convertView makes the adapter inflate a fresh row, and position 0 is expected to
        // be the message saved first.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("老王:", ((TextView) row.findViewById(R.id.nick_name)).getText().toString());
        assertEquals(View.GONE, row.findViewById(R.id.chat_head_iv).getVisibility());
        assertEquals("九点开会 http://example.org/a", ((TextView) row.findViewById(R.id.chat_text)).getText().toString());

        // The read-and-delete message still shows its text in full and also shows the fire timer
        // view.
        View burning = list.getAdapter().getView(1, null, list);
        TextView burningText = burning.findViewById(R.id.chat_text);
        assertEquals("密码是1234", burningText.getText().toString());
        assertEquals(View.VISIBLE, burning.findViewById(R.id.tv_fire_time).getVisibility());
        // The long click copies the text, and the copy is read back from the activity's clipboard
        // service.
        burningText.performLongClick();
        ClipboardManager clipboard = (ClipboardManager) chat.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("密码是1234", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }
}
