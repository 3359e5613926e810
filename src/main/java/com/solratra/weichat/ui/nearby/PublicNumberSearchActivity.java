/*
 * A plain-text screen titled with the public-number search string; start opens it from any context
 * with an intent naming only this class.
 */
package com.solratra.weichat.ui.nearby;

import android.content.Context;
import android.content.Intent;

import com.solratra.weichat.R;
import com.solratra.weichat.ui.base.SimpleTextActivity;

public class PublicNumberSearchActivity extends SimpleTextActivity {

    public static void start(Context ctx) {
        ctx.startActivity(new Intent(ctx, PublicNumberSearchActivity.class));
    }

    @Override
    protected int titleId() {
        return R.string.search_public_number;
    }
}
