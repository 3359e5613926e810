/*
 * Shows a one-to-one conversation with the user from the "friend" extra and sends typed text to
 * that user over the chat connection. The message list is reloaded in full from ChatMessageDao for
 * the logged-in user and friendId. This happens on opening, after each send, and whenever the chat
 * manager reports a message from that friend. The activity listens to the chat manager from
 * onCreate until onDestroy. Subclasses can change the title and target through open, the sending
 * through send, and the rows through rowView.
 */
package com.solratra.weichat.ui.message;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.solratra.weichat.R;
import com.solratra.weichat.bean.Friend;
import com.solratra.weichat.bean.message.ChatMessage;
import com.solratra.weichat.db.dao.ChatMessageDao;
import com.solratra.weichat.ui.base.BaseActivity;
import com.solratra.weichat.xmpp.XmppManager;
import com.solratra.weichat.xmpp.listener.MessageListener;

import java.util.ArrayList;
import java.util.List;

/** A conversation with another user (extra "friend"): its messages, and a text to send. */
public class ChatActivity extends BaseActivity implements MessageListener {
    /**
     * Backs the adapter directly; reload clears and refills this same list rather than replacing
     * it.
     */
    protected final List<ChatMessage> messages = new ArrayList<>();
    private BaseAdapter adapter;
    protected String friendId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isFinishing()) {
            return;
        }
        setContentView(R.layout.activity_chat);
        getSupportActionBar().hide();
        findViewById(R.id.iv_title_left).setOnClickListener(v -> finish());
        ((TextView) findViewById(R.id.tv_title_center)).setText(open());
        adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return messages.size();
            }

            @Override
            public Object getItem(int position) {
                return messages.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                return rowView(messages.get(position), position, parent);
            }
        };
        ((ListView) findViewById(R.id.chat_list)).setAdapter(adapter);
        EditText edit = findViewById(R.id.chat_edit);
        findViewById(R.id.send_btn).setOnClickListener(v -> {
            String text = edit.getText().toString().trim();
            // Blank input sends nothing and leaves the field as it is.
            if (TextUtils.isEmpty(text)) {
                return;
            }
            ChatMessage message = new ChatMessage();
            message.setType(ChatMessage.TYPE_TEXT);
            message.setContent(text);
            message.setFromUserName(coreManager.getSelf().getNickName());
            // The list is read back from ChatMessageDao afterwards, so the sent message appears
            // only once it is stored there.
            send(message);
            edit.setText("");
            reload();
        });
        // Added after the adapter exists, since a received message calls reload, which notifies
        // it; onDestroy removes the listener again.
        XmppManager.getInstance().addListener(this);
        reload();
    }

    /** Reads what the screen was handed; returns its title. */
    protected String open() {
        Friend friend = (Friend) getIntent().getSerializableExtra("friend");
        friendId = friend.getUserId();
        // An empty or null nickname falls back to the friend's user id as the title.
        return TextUtils.isEmpty(friend.getNickName()) ? friendId : friend.getNickName();
    }

    protected void send(ChatMessage message) {
        coreManager.sendChatMessage(friendId, message);
    }

    /** A message's row: "sender: text". */
    protected View rowView(ChatMessage message, int position, ViewGroup parent) {
        TextView row = (TextView) LayoutInflater.from(this).inflate(android.R.layout.simple_list_item_1, parent, false);
        // Own messages use the current user's nickname; a missing name falls back to the sender's
        // id, giving a row such as "u42: hi".
        String name = message.isMySend() ? coreManager.getSelf().getNickName() : message.getFromUserName();
        row.setText((TextUtils.isEmpty(name) ? message.getFromUserId() : name) + ": " + message.getContent());
        return row;
    }

    protected void reload() {
        messages.clear();
        messages.addAll(ChatMessageDao.getInstance().getMessages(coreManager.getSelf().getUserId(), friendId));
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onDestroy() {
        XmppManager.getInstance().removeListener(this);
        super.onDestroy();
    }

    @Override
    public void onMessageUpdated(int messageState, String packetId) {
    }

    @Override
    public boolean onMessageReceived(String from, ChatMessage message, boolean isGroupMessage) {
        // Only a message whose sender equals friendId triggers a reload; the isGroupMessage flag
        // is not consulted.
        if (friendId.equals(from)) {
            reload();
        }
        return false;
    }
}
