/*
 * Looks up, once per inflated cell, the avatar, name, status text, three icons and control mask by
 * id, so each bind reuses them. `micIcon` shows the call state, `muteIcon` the mute state and
 * `speakingIcon` the talking animation, as set by `VoiceViewRenderer.bindView`. A cast fails if
 * the layout's view under an id has another type.
 */
package com.solratra.weichat.ui.meetting.ViewContainer.openvcall.ui.layout;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solratra.weichat.R;
import com.solratra.weichat.view.CircleImageView;

public class VoiceItemHolder extends RecyclerView.ViewHolder {
    public final CircleImageView avatar;
    public final RelativeLayout controlMask;
    public final TextView nickName;
    public final TextView statusText;
    public final ImageView micIcon;
    public final ImageView muteIcon;
    public final ImageView speakingIcon;

    public VoiceItemHolder(View view) {
        super(view);
        avatar = (CircleImageView) view.findViewById(R.id.default_avatar);
        nickName = (TextView) view.findViewById(R.id.nick_name);
        statusText = (TextView) view.findViewById(R.id.zhuangtai);
        micIcon = (ImageView) view.findViewById(R.id.img_shengyin);
        muteIcon = (ImageView) view.findViewById(R.id.img_shengyin2);
        speakingIcon = (ImageView) view.findViewById(R.id.img_shengyin3);
        controlMask = (RelativeLayout) view.findViewById(R.id.user_control_mask);

    }
}
