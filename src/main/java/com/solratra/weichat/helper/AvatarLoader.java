package com.solratra.weichat.helper;

import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.solratra.weichat.R;
import com.solratra.weichat.bean.Friend;

/** Shows a user's avatar; users have no uploaded picture, so each gets the default one. */
public class AvatarLoader {
    private static final AvatarLoader instance = new AvatarLoader();

    public static AvatarLoader getInstance() {
        return instance;
    }

    /** A user's avatar, named by nickName. */
    public void displayAvatar(String nickName, String userId, ImageView view, boolean thumb) {
        // Only the default picture is shown, whatever userId and thumb are. The nickname becomes
        // the view's content description for accessibility.
        displayAvatar(userId, view, thumb);
        view.setContentDescription(nickName);
    }

    /** Shows the picture at url: placeholder while it loads, error where it can't be had. */
    public void load(String url, ImageView view, int placeholder, int error) {
        // The only method here that loads a remote picture.
        Glide.with(view.getContext()).load(url).placeholder(placeholder).error(error).into(view);
    }

    /** A user's avatar. */
    public void displayAvatar(String userId, ImageView view, boolean thumb) {
        // Every user gets the same picture, so userId and thumb do not change the result.
        view.setImageResource(R.drawable.avatar_normal);
    }

    /** The avatar of ownerId's conversation friend (a user or a room; null shows the default). */
    public void displayAvatar(String ownerId, Friend friend, ImageView view) {
        view.setImageResource(R.drawable.avatar_normal);
        // A null friend clears any description the view had from an earlier use.
        view.setContentDescription(friend == null ? null : friend.getNickName());
    }
}
