/*
 * Lets the user change the stored API server address, even before anyone has logged in. On save,
 * the trimmed address is written to preferences and the server's config flags are fetched from
 * that new address. Only after that request ends, whether it succeeds or fails, is the change
 * broadcast; the login screen then opens and this one closes.
 */
package com.solratra.weichat.ui.me;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.TextView;

import com.solratra.weichat.R;
import com.solratra.weichat.ui.account.LoginNewActivity;
import com.solratra.weichat.ui.base.BaseActivity;
import com.solratra.weichat.ui.base.CoreManager;
import com.solratra.weichat.util.ToastUtil;

/** Edits the API server's address; the login screen opens again on the new server. */
public class SetConfigActivity extends BaseActivity {

    public SetConfigActivity() {
        noLoginRequired();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_config);
        getSupportActionBar().hide();
        ((TextView) findViewById(R.id.tv_title_center)).setText(R.string.settings_server_address);
        findViewById(R.id.iv_title_left).setOnClickListener(v -> finish());
        EditText addressEdit = findViewById(R.id.server_address_edit);
        addressEdit.setText(CoreManager.getServerAddress(this));
        findViewById(R.id.save_btn).setOnClickListener(v -> {
            String address = addressEdit.getText().toString().trim();
            // An empty or all-blank entry saves nothing and keeps the old address.
            if (TextUtils.isEmpty(address)) {
                return;
            }
            // Written before loadServerConfig because that call builds its URL from the stored
            // address through requireConfig.
            CoreManager.setServerAddress(this, address);
            ToastUtil.showToast(this, R.string.config_saved);
            CoreManager.loadServerConfig(this, () -> {
                // setPackage limits the broadcast to this app's own receivers.
                sendBroadcast(new Intent("CHANGE_CONFIG").setPackage(getPackageName()));
                startActivity(new Intent(this, LoginNewActivity.class));
                finish();
            });
        });
    }
}
