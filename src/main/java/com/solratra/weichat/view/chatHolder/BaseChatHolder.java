package com.solratra.weichat.view.chatHolder;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solratra.weichat.R;
import com.solratra.weichat.bean.message.ChatMessage;

/**
 * One row of a chat: made from its layout with the views all rows share (avatar, name, read
 * status, tip) found first, then the kind's own views (initViews); bind shows a message in it.
 */
public abstract class BaseChatHolder {

    /** What a tap and a long press on a row's message do. */
    public interface ItemActions {
        void onItemClick(View view, BaseChatHolder holder, int position);

        void onItemLongClick(View view, BaseChatHolder holder, int position);
    }

    public Context mContext;
    public boolean isMine;
    public int position;
    public View warpView;
    public View avatarView;
    public TextView nameView;
    public View readStatusView;
    public View tipView;
    public ItemActions itemActions;

    public abstract void initViews(View convertView);

    public abstract void bindMessage(ChatMessage message);

    public abstract boolean shouldShowBubble();

    public abstract int getLayoutId(boolean isSend);

    /** Whether the row shows a burn-after-reading countdown. */
    public abstract boolean isFireTimeEnabled();

    protected abstract void onBindExtra(View convertView);

    /** Makes the row's view, for a message the user sent (isMine) or received. */
    public View create(Context context, ViewGroup parent, boolean isMine, ItemActions itemActions) {
        this.mContext = context;
        this.isMine = isMine;
        this.itemActions = itemActions;
        // The layout depends on the direction, so a holder serves only one. The shared views are
        // found before initViews so subclasses can use them. Each is null where the layout lacks
        // its id.
        View convertView = LayoutInflater.from(context).inflate(getLayoutId(isMine), parent, false);
        avatarView = convertView.findViewById(R.id.chat_head_iv);
        nameView = convertView.findViewById(R.id.nick_name);
        readStatusView = convertView.findViewById(R.id.tv_read);
        tipView = convertView.findViewById(R.id.tv_tip);
        initViews(convertView);
        // The holder is the view's tag, so a row view leads back to its holder.
        convertView.setTag(this);
        return convertView;
    }

    /** Shows the message at position in the row. */
    public void bind(ChatMessage message, int position) {
        // Set before bindMessage so the subclass and itemActions see the row's current index.
        this.position = position;
        bindMessage(message);
        // warpView is never set here; onBindExtra gets what a subclass assigned, or null.
        onBindExtra(warpView);
    }
}
