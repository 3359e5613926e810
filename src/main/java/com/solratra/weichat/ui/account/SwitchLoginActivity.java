/*
 * A title-only screen for the other-login title.
 */
package com.solratra.weichat.ui.account;

import com.solratra.weichat.R;
import com.solratra.weichat.ui.base.SimpleTextActivity;

public class SwitchLoginActivity extends SimpleTextActivity {

    public SwitchLoginActivity() {
        // Set in the constructor, before onCreate checks it, so no login is needed.
        noLoginRequired();
    }

    @Override
    protected int titleId() {
        return R.string.other_login;
    }
}
