/*
 * Holds the overlay views of one video tile. They are found once by id in the item view, so
 * binding code reaches them without repeated lookups.
 */
package com.solratra.weichat.call.openvcall.ui.layout;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solratra.weichat.R;

public class VideoViewHolder extends RecyclerView.ViewHolder {
    public final RelativeLayout controlMaskView;
    public final ImageView avatarView;
    public final ImageView indicatorView;
    public final LinearLayout infoContainer;
    public final TextView infoText;
    public final ImageView audioTipView;
    public final TextView nickNameText;
    public final ImageView waitShowView;

    /**
     * Each lookup is cast to the type the layout is expected to use. A mismatched type makes the
     * cast throw here, and a missing id leaves that field null.
     */
    public VideoViewHolder(View itemView) {
        super(itemView);
        controlMaskView = (RelativeLayout) itemView.findViewById(R.id.user_control_mask);
        avatarView = (ImageView) itemView.findViewById(R.id.default_avatar);
        indicatorView = (ImageView) itemView.findViewById(R.id.indicator);
        infoContainer = (LinearLayout) itemView.findViewById(R.id.video_info_container);
        infoText = (TextView) itemView.findViewById(R.id.video_info_metadata);
        audioTipView = (ImageView) itemView.findViewById(R.id.autio_tip);
        nickNameText = (TextView) itemView.findViewById(R.id.nick_name);
        waitShowView = (ImageView) itemView.findViewById(R.id.wait_show);
    }
}
