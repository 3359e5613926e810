/*
 * A plain text screen titled expenses_record; it keeps the inherited text() and so shows none.
 */
package com.solratra.weichat.ui.me.redpacket;

import com.solratra.weichat.R;
import com.solratra.weichat.ui.base.SimpleTextActivity;

public class MyConsumeRecord extends SimpleTextActivity {

    @Override
    protected int titleId() {
        return R.string.expenses_record;
    }
}
