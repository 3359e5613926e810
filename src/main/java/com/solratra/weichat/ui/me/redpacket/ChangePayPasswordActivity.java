/*
 * A plain text screen titled change_pay_password; it keeps the inherited null text().
 */
package com.solratra.weichat.ui.me.redpacket;

import com.solratra.weichat.R;
import com.solratra.weichat.ui.base.SimpleTextActivity;

public class ChangePayPasswordActivity extends SimpleTextActivity {

    @Override
    protected int titleId() {
        return R.string.change_pay_password;
    }
}
