package com.solratra.weichat.ui.groupchat;

import com.solratra.weichat.R;
import com.solratra.weichat.ui.base.SimpleTextActivity;

public class SelectContactsActivity extends SimpleTextActivity {

    @Override
    protected int titleId() {
        return R.string.create_group;
    }
}
