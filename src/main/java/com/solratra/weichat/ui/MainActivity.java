package com.solratra.weichat.ui;

import android.os.Bundle;

import com.solratra.weichat.R;
import com.solratra.weichat.ui.base.BaseActivity;

public class MainActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isFinishing()) {
            return;
        }
        setContentView(R.layout.activity_main);
    }
}
