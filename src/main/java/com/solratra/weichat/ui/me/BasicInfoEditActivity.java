package com.solratra.weichat.ui.me;

import android.text.TextUtils;

import com.solratra.weichat.R;
import com.solratra.weichat.bean.User;
import com.solratra.weichat.ui.base.SimpleTextActivity;

/**
 * A user's basic information: the user named by the extras "userId" and "nickName", or, without
 * them, the logged-in user (the search opens it so for the user's own entry).
 */
public class BasicInfoEditActivity extends SimpleTextActivity {

    @Override
    protected int titleId() {
        return R.string.search_basic_info;
    }

    @Override
    protected CharSequence text() {
        // Login is required here, so self is set.
        User self = coreManager.getSelf();
        String userId = getIntent().getStringExtra("userId");
        String nickName = getIntent().getStringExtra("nickName");
        String phone = null;
        // With no id, or the user's own id, the screen shows the logged-in user's own data. Only
        // in that case is a phone number shown.
        if (TextUtils.isEmpty(userId) || userId.equals(self.getUserId())) {
            userId = self.getUserId();
            nickName = self.getNickName();
            phone = self.getTelephone();
        }
        StringBuilder text = new StringBuilder();
        // A missing nickname is shown as empty, not as "null".
        text.append(getString(R.string.search_info_nick_name, nickName == null ? "" : nickName));
        text.append('\n').append(getString(R.string.search_info_user_id, userId));
        if (!TextUtils.isEmpty(phone)) {
            text.append('\n').append(getString(R.string.search_info_phone, phone));
        }
        return text;
    }
}
