package com.solratra.weichat.ui.other;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.solratra.weichat.R;
import com.solratra.weichat.ui.base.BaseActivity;

public class PrivacyAgreeActivity extends BaseActivity {

    public PrivacyAgreeActivity() {
        noLoginRequired();
    }

    public static void start(Context ctx) {
        ctx.startActivity(new Intent(ctx, PrivacyAgreeActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_simple_text);
        getSupportActionBar().hide();
        ((TextView) findViewById(R.id.tv_title_center)).setText(R.string.privacy_title);
        ((TextView) findViewById(R.id.content_tv)).setText(R.string.privacy_agreement);
        findViewById(R.id.iv_title_left).setOnClickListener(v -> finish());
    }
}
