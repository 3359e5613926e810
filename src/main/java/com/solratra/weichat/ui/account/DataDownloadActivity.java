/*
 * A screen that does no work of its own: it closes the login and registration screens, opens
 * MainActivity and finishes.
 */
package com.solratra.weichat.ui.account;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.solratra.weichat.helper.LoginResultHandler;
import com.solratra.weichat.ui.MainActivity;
import com.solratra.weichat.ui.base.BaseActivity;

/** After a login: the user's data is on the server, so this goes straight on to MainActivity. */
public class DataDownloadActivity extends BaseActivity {

    public static void start(Context ctx, int isupdate) {
        Intent intent = new Intent(ctx, DataDownloadActivity.class);
        intent.putExtra("isupdate", isupdate);
        ctx.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // BaseActivity.onCreate finishes this screen when no user is logged in, and then nothing
        // else here runs.
        if (isFinishing()) {
            return;
        }
        LoginResultHandler.onLoginSuccess(this);
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }
}
