package com.solratra.weichat.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.solratra.weichat.bean.message.ChatMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * One row of the chat-record search: a single message that matched ("TYPE_MESSAGE"), or a
 * conversation with several matches ("TYPE_VIEW_MORE", the messages in moreContact).
 */
public class ContactFilter implements Parcelable {
    public static final String TYPE_MESSAGE = "TYPE_MESSAGE";
    public static final String TYPE_VIEW_MORE = "TYPE_VIEW_MORE";

    /** The conversation: a user id, or a room's jid. */
    public String userId;
    /** The message's packet id ("" for a TYPE_VIEW_MORE row). */
    public String msgId;
    public String type;
    /** The conversation's name. */
    public String name;
    public String searchText;
    /** The message's text, or "N条相关聊天记录". */
    public String subName;
    /** 0 a single chat, 1 a room, 3 the command (alarm) conversation. */
    public int roomFlag;
    /** When the message was sent, in seconds (0 for a TYPE_VIEW_MORE row). */
    public double timeSend;
    public ArrayList<ContactFilter> moreContact;

    public ContactFilter() {
    }

    /** A row for one message of friend's conversation (friend may be null: then the message names it). */
    public static ContactFilter chatMessageToContactFilter(Friend friend, String searchText, ChatMessage message) {
        ContactFilter filter = new ContactFilter();
        if (friend != null) {
            filter.userId = friend.getUserId();
            filter.roomFlag = friend.getRoomFlag();
            filter.name = friend.getNickName();
        } else {
            // In a room, or when the user sent the message, the conversation is the recipient;
            // otherwise it is the sender.
            filter.userId = message.isGroup() || message.isMySend() ? message.getToUserId() : message.getFromUserId();
            // Without a friend, only rooms (1) and single chats (0) can be told apart, never the
            // command conversation (3).
            filter.roomFlag = message.isGroup() ? 1 : 0;
            // A room or own message has no other name at hand, so the id stands in as the name.
            filter.name = message.isGroup() || message.isMySend() ? filter.userId : message.getFromUserName();
        }
        filter.msgId = message.getPacketId();
        filter.type = TYPE_MESSAGE;
        filter.searchText = searchText;
        filter.subName = message.getContent();
        filter.timeSend = message.getTimeSend();
        return filter;
    }

    /** One TYPE_MESSAGE row per message. */
    public static ArrayList<ContactFilter> chatMessageListToContactFilterList(Friend friend, String searchText,
                                                                             List<ChatMessage> messages) {
        ArrayList<ContactFilter> filters = new ArrayList<>();
        // A null list gives an empty list, not null.
        if (messages != null) {
            for (ChatMessage message : messages) {
                filters.add(chatMessageToContactFilter(friend, searchText, message));
            }
        }
        return filters;
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them. Keep both methods in step.
     */
    protected ContactFilter(Parcel in) {
        userId = in.readString();
        msgId = in.readString();
        type = in.readString();
        name = in.readString();
        searchText = in.readString();
        subName = in.readString();
        roomFlag = in.readInt();
        timeSend = in.readDouble();
        // Nested rows use the same CREATOR, so a view-more row carries its messages with it.
        moreContact = in.createTypedArrayList(CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(userId);
        dest.writeString(msgId);
        dest.writeString(type);
        dest.writeString(name);
        dest.writeString(searchText);
        dest.writeString(subName);
        dest.writeInt(roomFlag);
        dest.writeDouble(timeSend);
        dest.writeTypedList(moreContact);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ContactFilter> CREATOR = new Creator<ContactFilter>() {
        @Override
        public ContactFilter createFromParcel(Parcel in) {
            return new ContactFilter(in);
        }

        @Override
        public ContactFilter[] newArray(int size) {
            return new ContactFilter[size];
        }
    };
}
