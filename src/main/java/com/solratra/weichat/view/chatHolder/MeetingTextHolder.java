package com.solratra.weichat.view.chatHolder;

import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.solratra.weichat.R;
import com.solratra.weichat.bean.message.ChatMessage;
import com.solratra.weichat.util.EmojiParser;
import com.solratra.weichat.util.PreferenceUtil;
import com.solratra.weichat.util.HighlightUtil;
import com.solratra.weichat.util.link.HttpTextView;

/**
 * Chat row for meeting text messages: the avatar is always hidden and the sender name is shown as
 * a label ahead of the text.
 */
public class MeetingTextHolder extends BaseChatHolder {
    public HttpTextView messageText;
    public TextView fireTimeView;
    public TextView markView;

    @Override
    public void initViews(View convertView) {
        messageText = convertView.findViewById(R.id.chat_text);
        warpView = convertView.findViewById(R.id.chat_warp_view);
        markView = convertView.findViewById(R.id.tv_mark);
        // Only received messages look up the fire-time view; for sent messages fireTimeView stays
        // null, which setFireTimeVisible checks for.
        if (!isMine) {
            fireTimeView = convertView.findViewById(R.id.tv_fire_time);
        }
        avatarView.setVisibility(View.GONE);
    }

    @Override
    public void bindMessage(ChatMessage message) {
        // message_text
        int fontSize = PreferenceUtil.getInt(mContext, "font_size") + 14;
        messageText.setTextSize(fontSize);
        messageText.setTextColor(mContext.getResources().getColor(R.color.black));
        CharSequence text = EmojiParser.parse(HighlightUtil.highlight(message.getContent()), true);
        // A received burn-after-read message in a one-to-one chat that has not yet been marked
        // read shows a red tap-to-read tip instead of its content.
        if (message.getIsReadDel() && !isMine) {// 阅读后焚
            if (!message.isGroup() && !message.isSendRead()) {// 未读的单聊消息
                messageText.setText(R.string.tip_click_to_read);
                messageText.setTextColor(mContext.getResources().getColor(R.color.redpacket_bg));
            } else {
                messageText.setText(text);
            }
        } else {
            messageText.setText(text);
        }
        // Links are taken from whatever text ended up shown, so the tap-to-read tip carries no
        // links from the hidden content.
        messageText.setUrlText(messageText.getText());
        messageText.setOnClickListener(view -> {
            itemActions.onItemClick(warpView, this, position);
        });
        messageText.setOnLongClickListener(view -> {
            itemActions.onItemLongClick(view, this, position);
            return true;
        });
        nameView.setText(message.getFromUserName() +":");
        nameView.setVisibility(View.VISIBLE);
        readStatusView.setVisibility(View.GONE);
        tipView.setVisibility(View.GONE);
    }

    @Override
    public boolean shouldShowBubble() {

        return true;
    }

    @Override
    public int getLayoutId(boolean isSend) {
        return R.layout.chat_item_meeting_text;
    }

    @Override
    public boolean isFireTimeEnabled() {
        return true;
    }

    @Override
    protected  void onBindExtra(View convertView) {
    }

    public void updateRoleMark(String role_name) {
        // Only the role name "主持人" gets the mark and the orange name colour; null, empty or any
        // other role gets the grey name colour and an INVISIBLE mark that keeps its space.
        if(!TextUtils.isEmpty(role_name) && "主持人".equals(role_name)) {
            markView.setVisibility(View.VISIBLE);
            nameView.setTextColor( Color.parseColor("#FFEA5A11"));
        } else {
            markView.setVisibility(View.INVISIBLE);
            nameView.setTextColor( Color.parseColor("#FF999999"));
        }
    }

    public void setFireTimeVisible(boolean visible) {
        if (fireTimeView != null) {
            fireTimeView.setVisibility(visible ? View.VISIBLE: View.GONE);
        }
    }
}
