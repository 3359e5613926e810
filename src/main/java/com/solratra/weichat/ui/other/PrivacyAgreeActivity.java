/*
 * Shows the privacy agreement as a simple-text screen; the constructor calls noLoginRequired
 * before any lifecycle method runs, and start opens it from any context.
 */
package com.solratra.weichat.ui.other;

import android.content.Context;
import android.content.Intent;

import com.solratra.weichat.R;
import com.solratra.weichat.ui.base.SimpleTextActivity;

public class PrivacyAgreeActivity extends SimpleTextActivity {

    public PrivacyAgreeActivity() {
        noLoginRequired();
    }

    public static void start(Context ctx) {
        ctx.startActivity(new Intent(ctx, PrivacyAgreeActivity.class));
    }

    @Override
    protected CharSequence text() {
        return getText(R.string.privacy_agreement);
    }

    @Override
    protected int titleId() {
        return R.string.privacy_title;
    }
}
