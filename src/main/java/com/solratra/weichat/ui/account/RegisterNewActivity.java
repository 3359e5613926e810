/*
 * Collects the password and an optional invite code for a phone-number sign-up. It then passes
 * them, with the phone number, country prefix and third-party token, to
 * RegisterUserBasicInfoNewActivity. onCreate reads the launch extras, builds the views, then wires
 * the listeners. A text watcher keeps the next-step button enabled only while the password field
 * holds at least six characters. A tap on that button runs validateInput and, if it passes,
 * submitInviteCode, which either checks a non-empty invite code with the server first or moves on
 * at once; the password is encrypted with EncryptUtil only when it is forwarded.
 */
package com.solratra.weichat.ui.account;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.solratra.weichat.R;
import com.solratra.weichat.adapter.CloseRegisterEvent;
import com.solratra.weichat.helper.AccountValidator;
import com.solratra.weichat.helper.LoadingDialog;
import com.solratra.weichat.helper.PasswordEyeBinder;
import com.solratra.weichat.Logger;
import com.solratra.weichat.ui.base.BaseActivity;
import com.solratra.weichat.util.ActivityStackHelper;
import com.solratra.weichat.util.EncryptUtil;
import com.solratra.weichat.util.PreferenceUtil;
import com.solratra.weichat.util.ToastUtil;
import com.solratra.weichat.util.Constants;
import com.xuan.xuanhttplibrary.okhttp.result.ObjectResult;
import com.xuan.xuanhttplibrary.okhttp.result.Result;

import de.greenrobot.event.Subscribe;
import de.greenrobot.event.ThreadMode;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import okhttp3.Call;

public class RegisterNewActivity extends BaseActivity {

    public RegisterNewActivity() {
        noLoginRequired();
    }

    /**
     * Country calling code. 86 is used when the launch intent has no "mobilePrefix" extra, and it
     * is forwarded as a string, so 86 becomes "86".
     */
    private int mobilePrefix = 86;
    /**
     * Replaced in onCreate by the "phone" extra, which is null rather than "" when that extra is
     * absent.
     */
    private String phoneNumber = "";

    private EditText passwordEdit;
    private EditText inviteCodeEdit;
    private Button nextStepButton;
    private CheckBox privacyCheckBox;
    private TextView privacyLink;
    /**
     * Starts true and changes only when the privacy checkbox is toggled; validateInput blocks the
     * next step while it is false.
     */
    private boolean agreePrivacy = true;
    /**
     * Read from the launch intent and only carried through to the next sign-up screen, null
     * included.
     */
    private String thirdToken;

    public static final String EXTRA_PHONE_NUMBER = "phone_number";
    public static final String EXTRA_PASSWORD = "password";
    public static final String EXTRA_AUTH_CODE = "auth_code";
    public static final String EXTRA_INVITE_CODE = "invite_code";

    /**
     * Extras are read back in onCreate under the same literal keys. "password" matches
     * EXTRA_PASSWORD, which initViews uses to prefill the field.
     */
    public static void start(Context ctx, int mobilePrefix, String phoneNumber, String password, String thirdToken) {
        Intent intent = new Intent(ctx, RegisterNewActivity.class);
        intent.putExtra("mobilePrefix", mobilePrefix);
        intent.putExtra("phone", phoneNumber);
        intent.putExtra("password", password);
        intent.putExtra("thirdToken", thirdToken);
        ctx.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_register);

        mobilePrefix = getIntent().getIntExtra("mobilePrefix", 86);
        thirdToken = getIntent().getStringExtra("thirdToken");
        phoneNumber = getIntent().getStringExtra("phone");

        // Order matters: initViews assigns nextStepButton, privacyCheckBox and
        // privacyLink, and initListeners dereferences them. Swapping the two calls would throw a
        // NullPointerException.
        initTitleBar();
        initViews();
        initListeners();
        ActivityStackHelper.add(this);
    }

    /**
     * Finishes this screen when a CloseRegisterEvent is delivered, handling it on the main thread.
     */
    @Subscribe(threadMode = ThreadMode.MainThread)
    public void onCloseEvent(CloseRegisterEvent event) {
        finish();
    }

    private void initTitleBar() {
        getSupportActionBar().hide();
        findViewById(R.id.iv_title_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Builds a full-width, centred confirm dialog titled "quit registration?". "再想想"
                // (think again) only dismisses it, while "确定" (confirm) dismisses it and finishes
                // this screen.
                final Dialog actionDialog = new Dialog(RegisterNewActivity.this, R.style.BottomMeettingDialog);
                View dialogView = LayoutInflater.from(RegisterNewActivity.this).inflate(R.layout.dialog_select_dialog_ok, null);
                actionDialog.setContentView(dialogView);
                ViewGroup.LayoutParams para = dialogView.getLayoutParams();
                para.width = getResources().getDisplayMetrics().widthPixels; // 设置窗口宽度为充满全屏
                dialogView.setLayoutParams(para);
                actionDialog.getWindow().setGravity(Gravity.CENTER);//设置窗口出现的位置。
                actionDialog.getWindow().setWindowAnimations(R.style.jc_popup_toast_anim);
                // The labels and click handlers below are set on the inflated view after show();
                // they act on the same view objects, so they still take effect.
                actionDialog.show();
                ((TextView) dialogView.findViewById(R.id.dialog_select_tx)).setText("再想想");
                ((TextView) dialogView.findViewById(R.id.dialog_select_xfjl)).setText("确定");
                ((TextView) dialogView.findViewById(R.id.dialog_title)).setText("确定要退出注册吗？");

                dialogView.findViewById(R.id.dialog_select_tx).setOnClickListener(view -> actionDialog.dismiss());
                dialogView.findViewById(R.id.dialog_select_xfjl).setOnClickListener(view -> {
                    actionDialog.dismiss();
                    RegisterNewActivity.this.finish();
                });
            }
        });
        ((TextView) findViewById(R.id.tv_title_center)).setText("密码及邀请码");
    }

    private void initViews() {
        passwordEdit = findViewById(R.id.password_edit);
        PasswordTextWatcher passwordTextWatcher = new PasswordTextWatcher(passwordEdit);
        // The watcher is attached before the prefill below, so a prefilled password of six or more
        // characters fires it and enables the button.
        passwordEdit.addTextChangedListener(passwordTextWatcher);
        PasswordEyeBinder.bind(passwordEdit, findViewById(R.id.tbEye));

        inviteCodeEdit = findViewById(R.id.etInvitationCode);
        nextStepButton = findViewById(R.id.next_step_btn);
        // Disabled and grey until PasswordTextWatcher sees six characters.
        nextStepButton.setEnabled(false);
        nextStepButton.setTextColor(Color.WHITE);
        nextStepButton.setBackgroundResource(R.drawable.login_tj_hui);
        String password = getIntent().getStringExtra(EXTRA_PASSWORD);
        if(!TextUtils.isEmpty(password)){
            passwordEdit.setText(password);
        }
        privacyCheckBox = findViewById(R.id.cbPrivacy);
        privacyLink = findViewById(R.id.tvPrivacy);

        // 根据配置显示邀请码输入框
        if (coreManager.getConfig().inviteCodeMode > 0) {
            // Any positive inviteCodeMode shows the field, but only mode 1 also makes it mandatory
            // in submitInviteCode. With mode 0 the field stays hidden, yet its text is still read.
            findViewById(R.id.llInvitationCode).setVisibility(View.VISIBLE);
        }
        // Tapping the background hides the soft keyboard; getSystemService may return null, hence
        // the check.
        findViewById(R.id.main_content).setOnClickListener(view -> {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(findViewById(R.id.main_content).getWindowToken(), 0);
            }
        });
    }

    private void submitInviteCode(final String phoneNumber, final String password) {
        // Mode 1 with an empty field stops here with a toast; other modes let an empty code
        // through.
        if (coreManager.getConfig().inviteCodeMode == 1 && TextUtils.isEmpty(inviteCodeEdit.getText())) {
            ToastUtil.showToast(context, getString(R.string.tip_invite_code_empty));
            return;
        }
        // A non-empty code must pass the server check before moving on; for example, "ABC" is sent
        // as inviteCode=ABC in a GET to checkInviteCodeUrl.
        if (!TextUtils.isEmpty(inviteCodeEdit.getText())) {
            Map<String, String> params = new HashMap<>();
            params.put("inviteCode", inviteCodeEdit.getText().toString());
            // The loading dialog is dismissed in both onResponse and onError, so every finished
            // request clears it.
            LoadingDialog.show(this, true);
            com.xuan.xuanhttplibrary.okhttp.HttpUtils.get().url(coreManager.getConfig().checkInviteCodeUrl)
                    .params(params)
                    .build()
                    .execute(new com.xuan.xuanhttplibrary.okhttp.callback.BaseCallback<Void>(Void.class) {
                        @Override
                        public void onResponse(ObjectResult<Void> result) {
                            LoadingDialog.dismiss();
                            if (result.getResultCode() == Result.CODE_SUCCESS) {
                                // Forwards the code the server checked, not the field's text at
                                // response time (an edit made while the request runs is unchecked).
                                RegisterUserBasicInfoNewActivity.start(RegisterNewActivity.this, "" + mobilePrefix, phoneNumber, EncryptUtil.encrypt(password), params.get("inviteCode"), thirdToken);
                            } else {
                                // Any result code other than CODE_SUCCESS is shown as a wrong
                                // invite code ("please re-enter"), and the user stays on this
                                // screen.
                                ToastUtil.showToast(context, "邀请码错误，请重新输入");
                            }
                        }

                        @Override
                        public void onError(Call call, Exception e) {
                            // A failed request causes no navigation, only a network-error toast.
                            LoadingDialog.dismiss();
                            ToastUtil.showNetError(RegisterNewActivity.this);
                        }
                    });
        } else {
            // With an empty code no request is made, and the empty string is forwarded as the
            // invite code.
            RegisterUserBasicInfoNewActivity.start(this, "" + mobilePrefix, phoneNumber, EncryptUtil.encrypt(password), inviteCodeEdit.getText().toString(), thirdToken);
        }
    }

    private void initListeners() {
        nextStepButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onNextStepClick();
            }
        });

        // Keeps agreePrivacy in step with the checkbox, which validateInput reads on each tap.
        privacyCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> agreePrivacy = isChecked);

        // With no privacyPolicyPrefix configured, tapping the link stores PRIVACY_AGREE_STATUS as
        // true and closes this screen instead of opening a page.
        privacyLink.setOnClickListener(view -> {
            String url = coreManager.getConfig().privacyPolicyPrefix;
            if (TextUtils.isEmpty(url)) {
                PreferenceUtil.putBoolean(context, Constants.PRIVACY_AGREE_STATUS, true);
                finish();
            } else {
                String privacyPageUrl = url;
                // The page is the prefix plus a language suffix. A device language starting with
                // "zh" gives prefix + "zh.html"; any other language, for example "fr", gives
                // prefix + "en.html".
                privacyPageUrl += Locale.getDefault().getLanguage().startsWith("zh") ? "zh" : "en";
                privacyPageUrl += ".html";
                // startActivity throws when no app can handle the URL; the exception is logged and
                // the tap does nothing else.
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(privacyPageUrl)));
                } catch (Exception e) {
                    Logger.error(e);
                }
            }
        });
    }

    /**
     * Returns true when the input is rejected, after showing the reason. Returns false when
     * registration may proceed. The password must be non-empty and 6 to 100 characters long, and
     * the privacy terms agreed to.
     */
    private boolean validateInput(String phoneNumber, String password) {
        // The phone rules are picked by the config's phoneCheckMode; a failed check rejects the
        // input without a toast from this method.
        if (!AccountValidator.checkPhoneNumber(this, phoneNumber, coreManager.getConfig().phoneCheckMode)) {
            return true;
        }

        if (TextUtils.isEmpty(password)) {
            ToastUtil.showToast(context, getString(R.string.tip_password_empty));
            return true;
        }

        if (password.length() < 6) {
            ToastUtil.showToast(context, getString(R.string.tip_password_too_short));
            return true;
        }

        // Lengths count the trimmed password, so 6 to 100 characters pass; 101 characters are
        // rejected with a "cannot exceed 100" toast.
        if (password.length() > 100) {
            ToastUtil.showToast(context, "密码长度不能超过100位");
            return true;
        }

        // The privacy check runs last, so a bad phone number or password is reported first.
        if (!agreePrivacy) {
            ToastUtil.showToast(context, "请先勾选同意《隐私条例和服务条例》");
            return true;
        }

        return false;
    }

    private void onNextStepClick() {
        // Trimmed here, but the watcher counts untrimmed text: six spaces enable the button, then
        // trim to "" and fail the empty-password check.
        String password = passwordEdit.getText().toString().trim();

        if (validateInput(phoneNumber, password)) {
            return;
        }

        // The phone number is the one from the launch intent; this screen has no field to edit it.
        submitInviteCode(phoneNumber, password);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != 110) {
            return;
        }
    }

    /**
     * An inner (non-static) class, so it can reach the outer nextStepButton. That button must
     * therefore be assigned before the first text change.
     */
    public class PasswordTextWatcher implements TextWatcher {
        private EditText editText;

        public PasswordTextWatcher(EditText editText) {
            this.editText = editText;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // The threshold counts raw characters, spaces included. The text colour stays white,
            // and only the enabled state and the blue or grey background switch.
            if (s.length() >= 6) {
                nextStepButton.setEnabled(true);
                nextStepButton.setTextColor(Color.WHITE);
                nextStepButton.setBackgroundResource(R.drawable.login_tj_blue);
            } else {
                nextStepButton.setEnabled(false);
                nextStepButton.setTextColor(Color.WHITE);
                nextStepButton.setBackgroundResource(R.drawable.login_tj_hui);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    }
}
