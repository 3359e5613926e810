package com.solratra.weichat.ui.account;

import android.os.Bundle;
import android.widget.TextView;

import com.solratra.weichat.R;
import com.solratra.weichat.ui.base.BaseActivity;

public class FindPwdActivity extends BaseActivity {

    public FindPwdActivity() {
        noLoginRequired();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_simple_text);
        getSupportActionBar().hide();
        ((TextView) findViewById(R.id.tv_title_center)).setText(R.string.forget_password);
        findViewById(R.id.iv_title_left).setOnClickListener(v -> finish());
    }
}
