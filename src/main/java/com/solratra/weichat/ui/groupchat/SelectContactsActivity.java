package com.solratra.weichat.ui.groupchat;

import android.os.Bundle;
import android.widget.TextView;

import com.solratra.weichat.R;
import com.solratra.weichat.ui.base.BaseActivity;

public class SelectContactsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isFinishing()) {
            return;
        }
        setContentView(R.layout.activity_simple_text);
        getSupportActionBar().hide();
        ((TextView) findViewById(R.id.tv_title_center)).setText(R.string.create_group);
        findViewById(R.id.iv_title_left).setOnClickListener(v -> finish());
    }
}
