/*
 * Collects a nickname and registers the account using the phone, password, area code and invite
 * code handed in through start. On a successful reply the login result is saved first. The pay
 * password, settings and post-login setup follow, then DataDownloadActivity opens and this screen
 * closes. A failure leaves the screen open for another try.
 */
package com.solratra.weichat.ui.account;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.TextView;

import com.solratra.weichat.MyApplication;
import com.solratra.weichat.R;
import com.solratra.weichat.bean.LoginRegisterResult;
import com.solratra.weichat.helper.ConfigManager;
import com.solratra.weichat.helper.LoadingDialog;
import com.solratra.weichat.helper.LoginResultHandler;
import com.solratra.weichat.ui.base.BaseActivity;
import com.solratra.weichat.util.DeviceInfo;
import com.solratra.weichat.util.ToastUtil;
import com.xuan.xuanhttplibrary.okhttp.HttpUtils;
import com.xuan.xuanhttplibrary.okhttp.callback.BaseCallback;
import com.xuan.xuanhttplibrary.okhttp.result.ObjectResult;
import com.xuan.xuanhttplibrary.okhttp.result.Result;

import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;

/** The last step of registration: the nickname; then the account is created and logged in. */
public class RegisterUserBasicInfoNewActivity extends BaseActivity {

    public RegisterUserBasicInfoNewActivity() {
        // Registration happens before any login, so this screen must open without one.
        noLoginRequired();
    }

    public static void start(Context ctx, String mobilePrefix, String phone, String password, String inviteCode,
                             String thirdToken) {
        // Each value travels as a string extra that register reads back when the button is
        // pressed.
        Intent intent = new Intent(ctx, RegisterUserBasicInfoNewActivity.class);
        intent.putExtra("mobilePrefix", mobilePrefix);
        intent.putExtra("phone", phone);
        intent.putExtra("password", password);
        intent.putExtra("inviteCode", inviteCode);
        intent.putExtra("thirdToken", thirdToken);
        ctx.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_user_basic_info);
        getSupportActionBar().hide();
        ((TextView) findViewById(R.id.tv_title_center)).setText(R.string.register_basic_info);
        findViewById(R.id.iv_title_left).setOnClickListener(v -> finish());
        EditText nickNameEdit = findViewById(R.id.nick_name_edit);
        findViewById(R.id.next_step_btn).setOnClickListener(v -> {
            String nickName = nickNameEdit.getText().toString().trim();
            // The nickname is trimmed first, so one made only of spaces is refused.
            if (TextUtils.isEmpty(nickName)) {
                ToastUtil.showToast(this, R.string.tip_nick_name_empty);
                return;
            }
            register(nickName);
        });
    }

    private void register(String nickName) {
        Intent intent = getIntent();
        String phone = intent.getStringExtra("phone");
        // The password is sent as it arrived, and it is also what saveLoginResult stores for the
        // user.
        String password = intent.getStringExtra("password");
        Map<String, String> params = new HashMap<>();
        params.put("areaCode", intent.getStringExtra("mobilePrefix"));
        params.put("telephone", phone);
        params.put("password", password);
        params.put("inviteCode", intent.getStringExtra("inviteCode"));
        params.put("nickname", nickName);
        params.put("model", DeviceInfo.getModel());
        params.put("osVersion", DeviceInfo.getOsVersion());
        params.put("serial", DeviceInfo.getSerial(this));
        // show replaces any dialog that is already open.
        LoadingDialog.show(this);
        HttpUtils.post().url(coreManager.getConfig().registerUrl).params(params).build()
                .execute(new BaseCallback<LoginRegisterResult>(LoginRegisterResult.class) {
                    @Override
                    public void onResponse(ObjectResult<LoginRegisterResult> result) {
                        // The dialog is dismissed first on both the success path and the error
                        // path.
                        LoadingDialog.dismiss();
                        // Stops on a failed result, or when the reply lacks a user id or access
                        // token. saveLoginResult must succeed before the steps below, which use
                        // the result data and the saved session.
                        if (!Result.checkSuccess(context, result)
                                || !LoginResultHandler.saveLoginResult(context, coreManager, phone, password, result)) {
                            return;
                        }
                        MyApplication.getInstance().initPayPassword(result.getData().getUserId(),
                                result.getData().getPayPassword());
                        ConfigManager.saveSettings(context, result.getData().getSettings());
                        MyApplication.getInstance().initAfterLogin();
                        // DataDownloadActivity needs a logged-in user, so it starts only after the
                        // session was saved above.
                        DataDownloadActivity.start(context, result.getData().getIsupdate());
                        finish();
                    }

                    @Override
                    public void onError(Call call, Exception e) {
                        LoadingDialog.dismiss();
                        // The screen stays open so the user can press the button again.
                        ToastUtil.showNetError(context);
                    }
                });
    }
}
