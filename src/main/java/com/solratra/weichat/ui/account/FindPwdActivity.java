/*
 * A title-only screen for the forgotten-password title.
 */
package com.solratra.weichat.ui.account;

import com.solratra.weichat.R;
import com.solratra.weichat.ui.base.SimpleTextActivity;

public class FindPwdActivity extends SimpleTextActivity {

    public FindPwdActivity() {
        // Set in the constructor, before onCreate checks it, so no login is needed.
        noLoginRequired();
    }

    @Override
    protected int titleId() {
        return R.string.JX_ForgetPassWord;
    }
}
