package com.solratra.weichat.pay;

import android.os.Bundle;
import android.widget.TextView;

import com.solratra.weichat.R;
import com.solratra.weichat.ui.base.BaseActivity;

public class PaymentActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isFinishing()) {
            return;
        }
        setContentView(R.layout.activity_simple_text);
        getSupportActionBar().hide();
        ((TextView) findViewById(R.id.tv_title_center)).setText(R.string.receipt_payment);
        findViewById(R.id.iv_title_left).setOnClickListener(v -> finish());
    }
}
