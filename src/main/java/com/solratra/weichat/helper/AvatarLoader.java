package com.solratra.weichat.helper;

import android.widget.ImageView;

import com.solratra.weichat.R;
import com.solratra.weichat.bean.Friend;

/** Shows a user's avatar; users have no uploaded picture, so each gets the default one. */
public class AvatarLoader {
    private static final AvatarLoader instance = new AvatarLoader();

    public static AvatarLoader getInstance() {
        return instance;
    }

    public void load(String nickName, String userId, ImageView view, boolean thumb) {
        view.setImageResource(R.drawable.avatar_normal);
        view.setContentDescription(nickName);
    }

    /** A user's avatar. */
    public void displayAvatar(String userId, ImageView view, boolean thumb) {
        view.setImageResource(R.drawable.avatar_normal);
    }

    /** The avatar of ownerId's conversation friend (a user or a room; null shows the default). */
    public void displayAvatar(String ownerId, Friend friend, ImageView view) {
        view.setImageResource(R.drawable.avatar_normal);
        view.setContentDescription(friend == null ? null : friend.getNickName());
    }
}
