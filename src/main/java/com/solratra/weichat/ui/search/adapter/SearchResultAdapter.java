/*
 * Builds every row from one layout and chooses its content by the flag given at construction,
 * which is also each row's view type. Flags 0 to 2 bind entries of the caller's data list and hand
 * taps to the listener with the position found at tap time. Flag 3 binds the contactFilters list
 * and handles taps itself by starting a chat or a further result screen. The search text set by
 * the caller colours matches in names and record text, and changes to it, the lists or the filters
 * show after refresh.
 */
package com.solratra.weichat.ui.search.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solratra.weichat.R;
import com.solratra.weichat.bean.ContactFilter;
import com.solratra.weichat.bean.Friend;
import com.solratra.weichat.bean.SearchInfoBean;
import com.solratra.weichat.bean.User;
import com.solratra.weichat.db.dao.FriendDao;
import com.solratra.weichat.helper.AvatarLoader;
import com.solratra.weichat.ui.base.CoreManager;
import com.solratra.weichat.ui.message.ChatActivity;
import com.solratra.weichat.ui.message.MucChatActivity;
import com.solratra.weichat.ui.search.OrgSearchResultInfoActivity;
import com.solratra.weichat.util.HighlightUtil;
import com.solratra.weichat.util.TimeUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * The rows of the search detail screen. Flag 0 (contacts), 1 (groups) and 2 (external contacts)
 * show the server's results and report taps to the listener; flag 3 shows chat records and opens
 * them itself: a message opens its chat at the message, a conversation with several hits opens the
 * list of its records.
 */
public class SearchResultAdapter extends RecyclerView.Adapter<SearchResultAdapter.ViewHolder> {
    /**
     * Opaque ARGB colour for matches in contact and group names; RECORD_HIGHLIGHT colours matches
     * in chat records.
     */
    public static final int HIGHLIGHT = 0xFF1D6FF5;
    public static final int RECORD_HIGHLIGHT = 0xFF7396FD;

    public interface OnResultClickListener {
        /** viewType: 0 a contact, 1 a group, 2 a user or group told apart by its roomId ("0": a user). */
        void onResultClick(int position, int viewType, SearchInfoBean bean);
    }

    private final Context context;
    /**
     * Held as given and read on every bind, so changes the caller makes show after refresh.
     */
    private final List<SearchInfoBean> data;
    private final int flag;
    private ArrayList<ContactFilter> contactFilters;
    private String searchText;
    private OnResultClickListener listener;

    public SearchResultAdapter(Context context, List<SearchInfoBean> data, int flag, ArrayList<ContactFilter> filters) {
        this.context = context;
        this.data = data;
        this.flag = flag;
        this.contactFilters = filters;
    }

    public void setSearchText(String searchText) {
        this.searchText = searchText;
    }

    public void setContactFilters(ArrayList<ContactFilter> contactFilters) {
        this.contactFilters = contactFilters;
    }

    public void setOnResultClickListener(OnResultClickListener listener) {
        this.listener = listener;
    }

    public void refresh() {
        notifyDataSetChanged();
    }

    /** text with each occurrence of the search text in color. */
    private CharSequence highlight(String text, int color) {
        return text == null ? "" : HighlightUtil.highlight(color, text, searchText);
    }

    @Override
    public int getItemViewType(int position) {
        return flag;
    }

    @Override
    public int getItemCount() {
        // Flag 3 counts records, other flags count data entries; a null list gives no rows.
        if (flag == 3) {
            return contactFilters == null ? 0 : contactFilters.size();
        }
        return data == null ? 0 : data.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_item_search_info, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Holders are reused, so fields that only record rows fill are reset for every row before
        // binding.
        holder.msg.setVisibility(View.GONE);
        holder.time.setVisibility(View.GONE);
        holder.phone.setText("");
        // The divider is hidden on the last row only.
        holder.underLine.setVisibility(position == getItemCount() - 1 ? View.GONE : View.VISIBLE);
        if (flag == 3) {
            bindRecord(holder, contactFilters.get(position));
            return;
        }
        SearchInfoBean bean = data.get(position);
        // && binds tighter than ||: flag 0 is always a user, flag 2 is a user only when roomId is
        // "0", and flag 1 is always a group; e.g. flag 2 with roomId "abc" takes the group branch.
        boolean user = flag == 0 || flag == 2 && "0".equals(bean.getRoomId());
        if (user) {
            holder.name.setText(highlight(bean.getUserName(), HIGHLIGHT));
            AvatarLoader.getInstance().displayAvatar(bean.getUserName(), bean.getUserId(), holder.head, true);
        } else {
            holder.name.setText(highlight(bean.getName(), HIGHLIGHT));
            // The group's avatar comes from its locally stored record, looked up by jid for the
            // signed-in user.
            Friend room = FriendDao.getInstance().getFriend(selfId(), bean.getJid());
            AvatarLoader.getInstance().displayAvatar(selfId(), room, holder.head);
        }
        holder.item.setOnClickListener(v -> {
            // The position is read at tap time because rows can move after binding; a row already
            // removed reports NO_POSITION and the tap is dropped.
            int at = holder.getAdapterPosition();
            if (listener != null && at != RecyclerView.NO_POSITION) {
                listener.onResultClick(at, flag, data.get(at));
            }
        });
    }

    private void bindRecord(ViewHolder holder, ContactFilter record) {
        String self = selfId();
        // Avatar order: roomFlag 3 gets a fixed icon, the signed-in user's own record a fixed
        // drawable, roomFlag 0 a user avatar, and anything else a group avatar from the local
        // store.
        if (record.roomFlag == 3) {
            holder.head.setImageResource(R.mipmap.ic_my_command);
        } else if (record.userId != null && record.userId.equals(self)) {
            holder.head.setImageResource(R.drawable.feb);
        } else if (record.roomFlag == 0) {
            AvatarLoader.getInstance().displayAvatar(record.name, record.userId, holder.head, true);
        } else {
            AvatarLoader.getInstance().displayAvatar(self, FriendDao.getInstance().getFriend(self, record.userId), holder.head);
        }
        holder.name.setText(highlight(record.name, RECORD_HIGHLIGHT));
        holder.msg.setVisibility(View.VISIBLE);
        holder.msg.setText(highlight(record.subName, RECORD_HIGHLIGHT));
        // A timeSend below 1 leaves the time hidden, as reset in onBindViewHolder.
        if (record.timeSend >= 1) {
            holder.time.setVisibility(View.VISIBLE);
            holder.time.setText(TimeUtil.formatTime(context, (long) record.timeSend));
        }
        holder.item.setOnClickListener(v -> open(record));
    }

    /** A record's tap: the conversation's list of records, or the chat at the message. */
    private void open(ContactFilter record) {
        if (ContactFilter.TYPE_VIEW_MORE.equals(record.type)) {
            OrgSearchResultInfoActivity.startWithFilters((Activity) context, searchText, 3, true, record.moreContact);
            return;
        }
        // Only message records of a roomFlag other than 3 open a chat; other types do nothing.
        if (!ContactFilter.TYPE_MESSAGE.equals(record.type) || record.roomFlag == 3) {
            return;
        }
        Intent intent;
        if (record.roomFlag == 0) {
            Friend friend = FriendDao.getInstance().getFriend(selfId(), record.userId);
            // A contact not stored locally is passed as a new Friend holding just the id and the
            // shown name.
            if (friend == null) {
                friend = new Friend();
                friend.setUserId(record.userId);
                friend.setNickName(record.name);
            }
            intent = new Intent(context, ChatActivity.class);
            intent.putExtra("friend", friend);
        } else {
            intent = new Intent(context, MucChatActivity.class);
            intent.putExtra("userId", record.userId);
            intent.putExtra("nickName", record.name);
        }
        // Both chat kinds get the same two extras, a flag and the record's timeSend.
        intent.putExtra("isserch", true);
        intent.putExtra("jilu_id", record.timeSend);
        context.startActivity(intent);
    }

    private String selfId() {
        User self = CoreManager.getSelf(context);
        // With no signed-in user the id is null, so the self check in bindRecord never matches.
        return self == null ? null : self.getUserId();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final LinearLayout item;
        final ImageView head;
        final TextView name;
        final TextView phone;
        final TextView msg;
        final TextView time;
        final View underLine;

        ViewHolder(View view) {
            super(view);
            item = view.findViewById(R.id.lin_item_info);
            head = view.findViewById(R.id.iv_item_head_img);
            name = view.findViewById(R.id.tv_item_name);
            phone = view.findViewById(R.id.tv_item_phone);
            msg = view.findViewById(R.id.tv_search_msg);
            time = view.findViewById(R.id.tv_search_time);
            underLine = view.findViewById(R.id.view_under_line);
        }
    }
}
