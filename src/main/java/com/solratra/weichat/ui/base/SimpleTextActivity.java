package com.solratra.weichat.ui.base;

import android.os.Bundle;
import android.widget.TextView;

import com.solratra.weichat.R;

/** A screen in its plainest form: a title, a back arrow and a text. */
public abstract class SimpleTextActivity extends BaseActivity {

    protected abstract int titleId();

    /** The screen's text, none by default. */
    protected CharSequence text() {
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Redirected to login by BaseActivity: no layout is set.
        if (isFinishing()) {
            return;
        }
        setContentView(R.layout.activity_simple_text);
        getSupportActionBar().hide();
        ((TextView) findViewById(R.id.tv_title_center)).setText(titleId());
        ((TextView) findViewById(R.id.content_tv)).setText(text());
        findViewById(R.id.iv_title_left).setOnClickListener(v -> finish());
    }
}
