/*
 * A SimpleTextActivity screen whose only own part is its title, the sk_pay string.
 */
package com.solratra.weichat.pay.sk;

import com.solratra.weichat.R;
import com.solratra.weichat.ui.base.SimpleTextActivity;

public class SKPayActivity extends SimpleTextActivity {

    @Override
    protected int titleId() {
        return R.string.sk_pay;
    }
}
