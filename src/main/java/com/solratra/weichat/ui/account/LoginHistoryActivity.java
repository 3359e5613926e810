/*
 * Shows a sign-in screen for the most recently used account, letting the user log back in with
 * either a password or an SMS code. onCreate looks up the stored record of the last account and
 * sends the user to LoginNewActivity when that record is not valid; otherwise initViews fills the
 * avatar and nickname and wires the buttons to onClick. An SMS code request goes through
 * submitCaptcha, which first calls the phone-verification endpoint and starts a 60-second
 * countdown on the get-code button, then asks for the code; from the second request on, an
 * image-captcha dialog comes first. login builds one request from the shared areaCode, the stored
 * telephone and the chosen mode, saves the result through LoginResultHandler, and moves on to
 * MainActivity or DataDownloadActivity.
 */
package com.solratra.weichat.ui.account;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.solratra.weichat.MyApplication;
import com.solratra.weichat.R;
import com.solratra.weichat.adapter.CloseRegisterEvent;
import com.solratra.weichat.db.dao.UserDao;
import com.solratra.weichat.bean.Code;
import com.solratra.weichat.bean.LoginRegisterResult;
import com.solratra.weichat.bean.User;
import com.solratra.weichat.helper.AvatarLoader;
import com.solratra.weichat.helper.ConfigManager;
import com.solratra.weichat.helper.LoadingDialog;
import com.solratra.weichat.helper.LoginResultHandler;
import com.solratra.weichat.helper.PasswordEyeBinder;
import com.solratra.weichat.store.SessionStore;
import com.solratra.weichat.ui.MainActivity;
import com.solratra.weichat.ui.base.AppManager;
import com.solratra.weichat.ui.base.BaseActivity;
import com.solratra.weichat.util.ActivityStackHelper;
import com.solratra.weichat.util.DeviceInfo;
import com.solratra.weichat.util.EncryptUtil;
import com.solratra.weichat.util.PreferenceUtil;
import com.solratra.weichat.util.ToastUtil;
import com.solratra.weichat.view.CircleImageView;
import com.xuan.xuanhttplibrary.okhttp.HttpUtils;
import com.xuan.xuanhttplibrary.okhttp.callback.BaseCallback;
import com.xuan.xuanhttplibrary.okhttp.callback.StringCallback;
import com.xuan.xuanhttplibrary.okhttp.result.ObjectResult;
import com.xuan.xuanhttplibrary.okhttp.result.Result;

import de.greenrobot.event.Subscribe;
import de.greenrobot.event.ThreadMode;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import okhttp3.Call;

/**
 * Implements OnClickListener so the login, mode-switch, forgot-password and get-code buttons all
 * route through the single onClick switch by view id.
 */
public class LoginHistoryActivity extends BaseActivity implements View.OnClickListener {

    public Button forgetPasswordButton;
    private CircleImageView avatarImage;
    private TextView nickNameText;
    private EditText passwordEdit;
    /**
     * Stored record of the last account, loaded in onCreate; its telephone and nickname drive
     * every request and the header, so it must be valid before initViews runs.
     */
    private User user;
    public Button loginButton;
    public Button switchModeButton;// 切换验证码登录
    private Button getCodeButton;// 获取验证码
    /**
     * Copied from the application at creation; a successful login goes straight to MainActivity
     * only when this is neither 0 nor 3.
     */
    private int loginMode;
    /**
     * Defaults to 86 and is replaced in initViews by the saved "areCode" preference; it is sent as
     * its own parameter and is also stripped from the front of the stored telephone.
     */
    private int areaCode = 86;
    /**
     * Number without its area-code prefix, set when the get-code button is tapped; loadCaptcha and
     * the captcha dialog read it, so it only holds a value after that tap.
     */
    private String telephone;
    /**
     * Filled from the code the server returns after a successful SMS request; login reads the
     * user's typed code from authCodeEdit instead.
     */
    private String authCode;
    private EditText captchaEdit; //图形校验码
    public LinearLayout passwordLayout;
    public LinearLayout authCodeLayout;
    /**
     * true -> 验证码登录
     * false -> 非验证码登录
     */
    private boolean isAuthCodeLogin = false;
    private EditText authCodeEdit;
    private ImageView captchaImage;
    /**
     * Counts calls to verifyPhoneThen; while it is zero a code request skips the captcha dialog.
     * initViews resets it to 0.
     */
    private int sendCount = 0;

    /**
     * Launcher with no extras, because the screen reads the last account from SessionStore itself.
     */
    public static void start(Context ctx) {
        Intent intent = new Intent(ctx, LoginHistoryActivity.class);
        ctx.startActivity(intent);
    }

    /**
     * Marks the screen as reachable without a session, which it must be because it exists to
     * create one.
     */
    public LoginHistoryActivity() {
        noLoginRequired();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_history);
        // Resets the login_conflict preference to false each time this screen is created.
        PreferenceUtil.putBoolean(this, "login_conflict", false);

        // When no last account is stored, the lookup falls back to the given default, and
        // isUserValid below decides whether the screen can show.
        String account = SessionStore.getInstance(this).getLastAccount("");
        user = UserDao.getInstance().queryUser(account);
        loginMode = MyApplication.getInstance().loginMode;
        // Guard before any view setup: initViews dereferences user, so an invalid record must
        // redirect to LoginNewActivity and return here rather than continue.
        if (!LoginResultHandler.isUserValid(user)) {
            startActivity(new Intent(LoginHistoryActivity.this, LoginNewActivity.class));
            finish();
            return;
        }

        getSupportActionBar().hide();
        findViewById(R.id.iv_title_left).setVisibility(View.GONE);
        TextView leftView = findViewById(R.id.tv_title_left);
        TextView rightView = findViewById(R.id.tv_title_right);
        leftView.setText(R.string.app_name);
        rightView.setText(R.string.switch_account);
        // Switch account opens LoginNewActivity with fromLoginHistory set to "1" but does not
        // finish this screen, so backing out of it returns here.
        rightView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LoginHistoryActivity.this, LoginNewActivity.class);
                intent.putExtra("fromLoginHistory", "1");
                startActivity(intent);
            }
        });

        initViews();
        ActivityStackHelper.add(this);
    }

    /**
     * Closes this screen on the main thread whenever a CloseRegisterEvent is delivered.
     */
    @Subscribe(threadMode = ThreadMode.MainThread)
    public void onCloseEvent(CloseRegisterEvent event) {
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.forget_password_btn:
                startActivity(new Intent(LoginHistoryActivity.this, FindPwdActivity.class));
                break;
            case R.id.login_btn:
                login();
                break;
            case R.id.register_account_btn:
                // Toggles between the two modes. Only the flag and the visibility change, so text
                // already typed in either field stays, and login reads whichever mode is current.
                if (!isAuthCodeLogin) {
                    isAuthCodeLogin = true;
                    switchModeButton.setText("用密码登录>");
                    passwordLayout.setVisibility(View.GONE);
                    authCodeLayout.setVisibility(View.VISIBLE);
                    forgetPasswordButton.setVisibility(View.GONE);
                } else {
                    isAuthCodeLogin = false;
                    switchModeButton.setText("用验证码登录>");
                    passwordLayout.setVisibility(View.VISIBLE);
                    authCodeLayout.setVisibility(View.GONE);
                    // Returning to password mode shows the forgot-password button again only when
                    // the config does not hide it, matching initViews.
                    forgetPasswordButton.setVisibility(coreManager.getConfig().hideForgetPassword ? View.GONE : View.VISIBLE);
                }

                break;
            // 获取验证码，第二次起需先输入图形验证码
            case R.id.tv_yzm:
                // Example: with areaCode 86 and a stored telephone of 8613800000000, the leading
                // "86" is removed and 13800000000 is kept; a number that does not start with the
                // area code is used unchanged.
                String telephone = user.getTelephone();
                String areaCodeStr = String.valueOf(areaCode);
                if (telephone.startsWith(areaCodeStr)) {
                    // 去除区号
                    telephone = telephone.substring(areaCodeStr.length());
                }
                this.telephone = telephone;
                // The first request goes straight out with an empty captcha. Every later one first
                // shows a dialog with an image captcha that must be filled in before submitCaptcha
                // runs.
                if (sendCount <= 0) {
                    submitCaptcha(telephone, "");
                } else {
                    Dialog dialog = new Dialog(this, R.style.BottomMeettingDialog);
                    View view = LayoutInflater.from(this).inflate(R.layout.dialog_select_dialog_txyzm, null);
                    dialog.setContentView(view);
                    ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
                    // Stretches the dialog content to the full screen width.
                    layoutParams.width = getResources().getDisplayMetrics().widthPixels;
                    view.setLayoutParams(layoutParams);
                    dialog.getWindow().setGravity(Gravity.CENTER);
                    dialog.getWindow().setWindowAnimations(R.style.jc_popup_toast_anim);
                    dialog.show();
                    captchaEdit = view.findViewById(R.id.image_tv);
                    captchaImage = view.findViewById(R.id.image_iv);
                    ((TextView) view.findViewById(R.id.dialog_select_tx)).setText("确定");
                    // Tapping the image fetches a new captcha.
                    captchaImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            loadCaptcha();
                        }
                    });
                    ((TextView) view.findViewById(R.id.dialog_title)).setText("请输入图片中的字符");
                    // Confirm refuses an empty entry with a toast and keeps the dialog open;
                    // otherwise it submits with the stored telephone and closes the dialog.
                    view.findViewById(R.id.dialog_select_tx).setOnClickListener(v1 -> {
                        String captcha = captchaEdit.getText().toString().trim();
                        if (TextUtils.isEmpty(captcha)) {
                            ToastUtil.showToast(context, getString(R.string.tip_verification_code_empty));
                            return;
                        }
                        submitCaptcha(this.telephone, captcha);
                        dialog.dismiss();
                    });
                    // Loads the first image right after the dialog appears; captchaImage has just
                    // been assigned, so the Glide callback can draw into it.
                    loadCaptcha();
                }
                break;
            default:
                break;
        }
    }


    /**
     * Makes a GET to imageCodeUrl with the full number (area code plus telephone); once that
     * answers, it loads the same URL as a bitmap through Glide and ignores the response body. Disk
     * and memory caching are both off, so each load fetches the image from the server rather than
     * reusing a cached one.
     */
    private void loadCaptcha() {
        Map<String, String> params = new HashMap<>();
        params.put("telephone", areaCode + telephone);
        HttpUtils.get()
                .url(coreManager.getConfig().imageCodeUrl)
                .params(params)
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onResponse(String response) {
                        String captchaUrl = coreManager.getConfig().imageCodeUrl + "?telephone=" +
                                areaCode + telephone;
                        Glide.with(context).load(captchaUrl)
                                .asBitmap()
                                .diskCacheStrategy(DiskCacheStrategy.NONE)
                                .skipMemoryCache(true)
                                .into(new SimpleTarget<Bitmap>() {

                                    @Override
                                    public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> glideAnimation) {
                                        // Guards against the image view not having been assigned
                                        // by the dialog yet.
                                        if (captchaImage != null) {
                                            captchaImage.setImageBitmap(bitmap);
                                        }
                                    }

                                    @Override
                                    public void onLoadFailed(Exception e, Drawable errorDrawable) {
                                        // A failed image load only shows a toast; the old image,
                                        // if any, stays in place.
                                        Toast.makeText(LoginHistoryActivity.this, R.string.tip_verification_code_load_failed, Toast
                                                .LENGTH_SHORT).show();
                                    }
                                });
                    }

                    @Override
                    public void onError(Call call, Exception e) {
                        ToastUtil.showNetError(context);
                    }
                });

    }


    /**
     * Asks sendSmsCodeUrl to send a login SMS code (isRegister 0) using the current area code, the
     * bare telephone and the captcha, which is empty on the first request. A loading dialog stays
     * up until either callback dismisses it. On success the returned code is kept in authCode; on
     * failure the server message is toasted, or a generic server-error text when that message is
     * empty.
     */
    private void requestAuthCode(String telephone, String captcha) {
        Map<String, String> params = new HashMap<>();
        params.put("language", Locale.getDefault().getLanguage());
        params.put("areaCode", String.valueOf(areaCode));
        params.put("telephone", telephone);
        Log.e("zx","requestAuthCode: " + telephone);
        params.put("imgCode", captcha);
        params.put("isRegister", String.valueOf(0));
        params.put("version", "1");
        LoadingDialog.show(this);
        Log.e("zx","requestAuthCode: " + captcha);
        HttpUtils.get()
                .url(coreManager.getConfig().sendSmsCodeUrl)
                .params(params)
                .build()
                .execute(new BaseCallback<Code>(Code.class) {

                    @Override
                    public void onResponse(ObjectResult<Code> result) {
                        LoadingDialog.dismiss();
                        if (result.getResultCode() == Result.CODE_SUCCESS) {
                            authCode = result.getData().getCode();
                        } else {
                            if (!TextUtils.isEmpty(result.getResultMsg())) {
                                ToastUtil.showToast(LoginHistoryActivity.this, result.getResultMsg());
                            } else {
                                ToastUtil.showToast(LoginHistoryActivity.this, getString(R.string.tip_server_error));
                            }
                        }
                    }

                    @Override
                    public void onError(Call call, Exception e) {
                        LoadingDialog.dismiss();
                        ToastUtil.showNetError(context);
                    }
                });
    }

    /**
     * Seconds left on the get-code button; it counts down from 60 and is set back to 60 when the
     * countdown ends.
     */
    private int countdown = 60;
    /**
     * Message 1 shows the remaining seconds and reposts itself every second; once countdown drops
     * below 0, it posts message 2, which restores the button text, colour, background and enabled
     * state. Example: starting at 60, the button shows 60, 59, down to 0, which is 61 ticks,
     * before message 2 re-enables it.
     */
    private Handler countdownHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                getCodeButton.setText("重新发送(" + countdown + ")");
                countdown--;
                if (countdown < 0) {
                    countdownHandler.sendEmptyMessage(2);
                } else {
                    countdownHandler.sendEmptyMessageDelayed(1, 1000);
                }
            } else if (msg.what == 2) {
                getCodeButton.setText("获取验证码");
                getCodeButton.setTextColor(Color.WHITE);
                getCodeButton.setBackgroundResource(R.drawable.login_hqyzm_blue);
                getCodeButton.setEnabled(true);
                countdown = 60;
            }
        }
    };

    /**
     * Disables the get-code button and starts the countdown before the network call, so repeat
     * taps stay blocked for the whole countdown even if the request fails. It increments
     * sendCount, which makes the next tap require a captcha, then calls verifyTelephoneUrl with
     * verifyType 1. It runs the given action for any non-null result, whatever its result code; a
     * null result or a network error only shows a toast and skips the action.
     */
    private void verifyPhoneThen(String telephone, Runnable runnable) {
        getCodeButton.setEnabled(false);
        getCodeButton.setTextColor(Color.BLACK);
        getCodeButton.setBackgroundResource(R.drawable.login_hqyzm_hui);
        countdownHandler.sendEmptyMessage(1);
        sendCount++;
        Map<String, String> params = new HashMap<>();
        params.put("telephone", telephone);
        params.put("areaCode", "" + areaCode);
        params.put("verifyType", "1");// 短信验证类型
        HttpUtils.get()
                .url(coreManager.getConfig().verifyTelephoneUrl)
                .params(params)
                .build()
                .execute(new BaseCallback<Void>(Void.class) {

                    @Override
                    public void onResponse(ObjectResult<Void> result) {
                        LoadingDialog.dismiss();
                        if (result == null) {
                            ToastUtil.showToast(LoginHistoryActivity.this, R.string.data_exception);
                            return;
                        }
                        if (result.getResultCode() == Result.CODE_SUCCESS) {
                            runnable.run();
                        } else {
                            runnable.run();
                        }
                    }

                    @Override
                    public void onError(Call call, Exception e) {
                        LoadingDialog.dismiss();
                        ToastUtil.showNetError(LoginHistoryActivity.this);
                    }
                });
    }

    /**
     * Chains the phone check and the SMS request, so requestAuthCode runs only after
     * verifyTelephoneUrl has answered with a non-null result.
     */
    private void submitCaptcha(String telephone, String code) {
        verifyPhoneThen(telephone,
                new Runnable() {
                    @Override
                    public void run() {
                        requestAuthCode(telephone, code);
                    }
                });
    }

    /**
     * Must run after user has been validated, since it reads the nickname and user id for the
     * header.
     */
    private void initViews() {
        avatarImage = findViewById(R.id.avatar_img);
        nickNameText = findViewById(R.id.nick_name_tv);
        passwordEdit = findViewById(R.id.password_edit);
        authCodeEdit = findViewById(R.id.auth_code_edit);
        PasswordEyeBinder.bind(passwordEdit, findViewById(R.id.tbEye));

        // The saved "areCode" preference overrides the default of 86; login writes the value back
        // on every attempt.
        this.areaCode = PreferenceUtil.getInt(this, "areCode", areaCode);

        loginButton = findViewById(R.id.login_btn);
        loginButton.setOnClickListener(this);

        switchModeButton = findViewById(R.id.register_account_btn);
        switchModeButton.setOnClickListener(this);
        // Always starts in password mode, with the code panel hidden and sendCount at 0, so the
        // first code request on this screen never needs a captcha.
        isAuthCodeLogin = false;
        switchModeButton.setText("用验证码登录>");

        // 获取验证码
        getCodeButton = findViewById(R.id.tv_yzm);
        getCodeButton.setOnClickListener(this);
        sendCount = 0;
        passwordLayout = findViewById(R.id.mm_bg);
        authCodeLayout = findViewById(R.id.yzm_bg);
        passwordLayout.setVisibility(View.VISIBLE);
        authCodeLayout.setVisibility(View.GONE);

        forgetPasswordButton = findViewById(R.id.forget_password_btn);
        // The forgot-password listener is attached only when the config lets the button show.
        if (coreManager.getConfig().hideForgetPassword) {
            forgetPasswordButton.setVisibility(View.GONE);
        } else {
            forgetPasswordButton.setOnClickListener(this);
        }

        AvatarLoader.getInstance().displayAvatar(user.getNickName(), user.getUserId(), avatarImage, true);
        nickNameText.setText(user.getNickName());

    }

    /**
     * Builds one request for either mode. Password mode sends the encrypted telephone and the
     * encrypted password; code mode sends the plain telephone, loginType 1 and the typed code.
     * Both modes add the device model, OS version, serial, any non-zero coordinates and, when
     * clustering is on, the saved area. On a result that succeeds and is saved, it stores the pay
     * password and settings, initialises the app for the session and opens the next screen.
     */
    private void login() {
        // The area code is saved before any validation, so it is kept even when the attempt stops
        // early.
        PreferenceUtil.putInt(this, "areCode", areaCode);
        String password = passwordEdit.getText().toString().trim();
        // An empty password in password mode returns silently, before the loading dialog appears
        // and without a toast.
        if (!isAuthCodeLogin && TextUtils.isEmpty(password)) {
            return;
        }

        // The password is encrypted in both modes; in code mode this is whatever the hidden field
        // holds, and this value is what saveLoginResult receives.
        final String encrypt_pwd = new String(EncryptUtil.encrypt(password));
        LoadingDialog.show(this);
        HashMap<String, String> params = new HashMap<>();
        String telephone = user.getTelephone();

        String areaCodeStr = String.valueOf(areaCode);
        if (telephone.startsWith(areaCodeStr)) {
            // 去除区号
            telephone = telephone.substring(areaCodeStr.length());
        }

        params.put("areaCode", String.valueOf(areaCode));
        if (!isAuthCodeLogin) {
            params.put("telephone", EncryptUtil.encrypt(telephone));
            params.put("password", encrypt_pwd);
        } else {
            params.put("telephone", telephone);
            params.put("loginType", "1");// 登录类型：短信登录
            String captchaCode = authCodeEdit.getText().toString().trim();
            // An empty code aborts after the loading dialog has been shown, so the dialog has to
            // be dismissed here.
            if (TextUtils.isEmpty(captchaCode)) {
                //验证码为空
                LoadingDialog.dismiss();
                ToastUtil.showToast(context, getString(R.string.please_input_auth_code));
                return;
            }
            params.put("verificationCode", captchaCode);
        }
        params.put("xmppVersion", "1");
        params.put("model", DeviceInfo.getModel());
        params.put("osVersion", DeviceInfo.getOsVersion());
        params.put("serial", DeviceInfo.getSerial(context));

        double la = MyApplication.getInstance().getLocationHelper().getLatitude();
        double lg = MyApplication.getInstance().getLocationHelper().getLongitude();
        // A coordinate of exactly 0 is treated as unknown and left out; latitude and longitude are
        // checked separately.
        if (la != 0) {
            params.put("latitude", String.valueOf(la));
        }
        if (lg != 0) {
            params.put("longitude", String.valueOf(lg));
        }
        if (MyApplication.openCluster) {
            String clusterArea = PreferenceUtil.getString(this, "cluster_area");
            if (!TextUtils.isEmpty(clusterArea)) {
                params.put("area", clusterArea);
            }
        }

        // The network check comes after all parameters are built; when the network is not active,
        // it dismisses the dialog and stops without sending.
        if (!MyApplication.getInstance().isNetworkActive()) {
            LoadingDialog.dismiss();
            ToastUtil.showToast(this, "网络不稳定，请稍后重试");
            return;
        }

        HttpUtils.get()
                .url(coreManager.getConfig().loginUrl)
                .params(params)
                .build()
                .execute(new BaseCallback<LoginRegisterResult>(LoginRegisterResult.class) {

                    @Override
                    public void onResponse(ObjectResult<LoginRegisterResult> result) {
                        if (result == null) {
                            LoadingDialog.dismiss();
                            ToastUtil.showDataError(context);
                            return;
                        }

                        boolean success = false;
                        String errorMsg = null;

                        // success stays false unless the result code is success and
                        // saveLoginResult also reports the result as stored; either failure falls
                        // through to the error toast.
                        if (result.getResultCode() == Result.CODE_SUCCESS) {
                            success = LoginResultHandler.saveLoginResult(context, coreManager, user.getTelephone(), encrypt_pwd, result);
                        }

                        if (success) {
                            LoginRegisterResult.Settings settings = result.getData().getSettings();
                            MyApplication.getInstance().initPayPassword(result.getData().getUserId(),
                                    result.getData().getPayPassword());
                            ConfigManager.saveSettings(LoginHistoryActivity.this, settings);
                            MyApplication.getInstance().initAfterLogin();

                            LoginRegisterResult.Login login = result.getData().getLogin();
                            // Goes straight to MainActivity only when the server's last-login
                            // serial matches this device and loginMode is neither 3 nor 0. Every
                            // other case, including a missing login record or serial, goes through
                            // DataDownloadActivity with the server's isupdate value.
                            if (login != null && login.getSerial() != null
                                    && login.getSerial().equals(DeviceInfo.getSerial(context))
                                    && loginMode != 3
                                    && loginMode != 0) {
                                LoginResultHandler.onLoginSuccess(LoginHistoryActivity.this);
                                // 同一设备登录，直接进入主界面
                                Intent intent = new Intent(LoginHistoryActivity.this, MainActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                            } else {
                                DataDownloadActivity.start(context, result.getData().getIsupdate());
                            }
                            // Closes this screen after either target has been started.
                            finish();
                        } else {
                            errorMsg = TextUtils.isEmpty(result.getResultMsg()) ?
                                    getString(R.string.login_failed) : result.getResultMsg();
                            ToastUtil.showToast(context, errorMsg);
                        }
                        // Dismissed on every non-null path, including after finish() on success.
                        LoadingDialog.dismiss();
                    }

                    @Override
                    public void onError(Call call, Exception e) {
                        LoadingDialog.dismiss();
                        ToastUtil.showNetError(context);
                    }
                });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops pending countdown messages so the handler stops updating the button once the
        // screen is gone.
        countdownHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onBackPressed() {
        // Back finishes every activity tracked by AppManager rather than just this screen.
        AppManager.getInstance().finishAll();
    }
}
