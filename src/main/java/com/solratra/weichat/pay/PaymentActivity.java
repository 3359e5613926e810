/*
 * A SimpleTextActivity screen whose only own part is its title, the receipt-payment string.
 */
package com.solratra.weichat.pay;

import com.solratra.weichat.R;
import com.solratra.weichat.ui.base.SimpleTextActivity;

public class PaymentActivity extends SimpleTextActivity {

    @Override
    protected int titleId() {
        return R.string.receipt_payment;
    }
}
