package com.solratra.weichat.ui.me;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

import com.solratra.weichat.R;
import com.solratra.weichat.bean.User;
import com.solratra.weichat.ui.base.BaseActivity;

/**
 * A user's basic information: the user named by the extras "userId" and "nickName", or, without
 * them, the logged-in user (the search opens it so for the user's own entry).
 */
public class BasicInfoEditActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isFinishing()) {
            return;
        }
        setContentView(R.layout.activity_simple_text);
        getSupportActionBar().hide();
        ((TextView) findViewById(R.id.tv_title_center)).setText(R.string.search_basic_info);
        findViewById(R.id.iv_title_left).setOnClickListener(v -> finish());

        User self = coreManager.getSelf();
        String userId = getIntent().getStringExtra("userId");
        String nickName = getIntent().getStringExtra("nickName");
        String phone = null;
        if (TextUtils.isEmpty(userId) || userId.equals(self.getUserId())) {
            userId = self.getUserId();
            nickName = self.getNickName();
            phone = self.getTelephone();
        }
        StringBuilder text = new StringBuilder();
        text.append(getString(R.string.search_info_nick_name, nickName == null ? "" : nickName));
        text.append('\n').append(getString(R.string.search_info_user_id, userId));
        if (!TextUtils.isEmpty(phone)) {
            text.append('\n').append(getString(R.string.search_info_phone, phone));
        }
        ((TextView) findViewById(R.id.content_tv)).setText(text);
    }
}
