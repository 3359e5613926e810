package com.solratra.weichat.helper;

import android.widget.ImageView;

import com.solratra.weichat.R;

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
}
