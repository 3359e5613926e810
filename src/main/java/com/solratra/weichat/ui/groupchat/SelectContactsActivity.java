package com.solratra.weichat.ui.groupchat;

import android.content.Context;
import android.content.Intent;

import com.solratra.weichat.R;
import com.solratra.weichat.ui.base.SimpleTextActivity;

import java.util.List;

public class SelectContactsActivity extends SimpleTextActivity {

    /** Opens the screen from a video call on channel, which already has existingIds. */
    public static void launch(Context context, boolean single, boolean video, String channel, List<String> existingIds) {
        context.startActivity(new Intent(context, SelectContactsActivity.class));
    }

    @Override
    protected int titleId() {
        return R.string.create_group;
    }
}
