/*
 * Runs the login screen: phone login by SMS code or by password, plus entry points for a WeChat
 * token login, registration, password recovery and area-code selection. A tap on the send-code
 * button checks the number and, if a code was already sent today, shows an image captcha first; it
 * then calls the telephone check, which always goes on to request the SMS code. The codeRequested
 * flag set along that path decides whether the login button signs in directly or first verifies
 * the code and opens registration. login() builds one parameter map for every mode, picks the URL
 * from the mode and the third-party token, and on success saves the session, starts the data
 * download and closes this screen. Fields such as lastPhone, smsCode, countdown and the captcha
 * views are shared across these callbacks, which all run on the main thread.
 */
package com.solratra.weichat.ui.account;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.solratra.weichat.DebugUtil;
import com.solratra.weichat.MyApplication;
import com.solratra.weichat.R;
import com.solratra.weichat.adapter.CloseRegisterEvent;
import com.solratra.weichat.bean.Code;
import com.solratra.weichat.bean.LoginRegisterResult;
import com.solratra.weichat.bean.WXUploadResult;
import com.solratra.weichat.helper.AccountValidator;
import com.solratra.weichat.helper.ConfigManager;
import com.solratra.weichat.helper.LoadingDialog;
import com.solratra.weichat.helper.LoginResultHandler;
import com.solratra.weichat.helper.PasswordEyeBinder;
import com.solratra.weichat.db.LocalizedStrings;
import com.solratra.weichat.ui.base.BaseActivity;
import com.solratra.weichat.ui.me.SetConfigActivity;
import com.solratra.weichat.ui.other.PrivacyAgreeActivity;
import com.solratra.weichat.util.ActivityStackHelper;
import com.solratra.weichat.util.AppInstallChecker;
import com.solratra.weichat.util.Constants;
import com.solratra.weichat.util.DeviceInfo;
import com.solratra.weichat.util.EncryptUtil;
import com.solratra.weichat.util.HighlightUtil;
import com.solratra.weichat.util.PreferenceUtil;
import com.solratra.weichat.util.ToastUtil;
import com.solratra.weichat.view.CheckableImageView;
import com.solratra.weichat.wxapi.WXEntryActivity;
import com.solratra.weichat.wxapi.WXUserInfoFetcher;
import com.xuan.xuanhttplibrary.okhttp.HttpUtils;
import com.xuan.xuanhttplibrary.okhttp.callback.BaseCallback;
import com.xuan.xuanhttplibrary.okhttp.result.ObjectResult;
import com.xuan.xuanhttplibrary.okhttp.result.Result;

import de.greenrobot.event.Subscribe;
import de.greenrobot.event.ThreadMode;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import okhttp3.Call;

/**
 * Also acts as the click listener for every main button, so all taps go through onClick's switch
 * on view id.
 */
public class LoginNewActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Number field; its PhoneWatcher enables the send-code button and its text is read again by
     * login() and loadCaptcha().
     */
    private EditText phoneEdit;
    /**
     * Number captured when send-code is tapped; SMS login, code verification and registration use
     * it rather than the live field, so the login button rejects a field that no longer matches
     * it.
     */
    private String lastPhone;

    //动态密码登录控件
    private EditText authCodeEdit;


    //密码登录控件
    private EditText passwordEdit;
    private Button forgetPasswordButton;

    //密码登录和动态密码切换
    private LinearLayout passwordLayout,smsLayout;
    private Button switchModeButton;
    private Button loginButton;
    private TextView prefixText;
    /**
     * Starts at 86, is replaced in initViews by the value saved under "areCode", and is saved back
     * on every login() call, so a prefix picked in onActivityResult persists only after a login
     * attempt.
     */
    private int areaCode = 86;  //区号
    private Button sendCodeButton;

    //微信三方token
    private String thirdPartyToken;
    /**
     * Tapping this text opens the policy page; agreement itself is the separate privacyCheck
     * toggle.
     */
    private TextView privacyText;
    private CheckableImageView privacyCheck;
    /**
     * Null until a code request succeeds (then "") or until the login button copies the typed code
     * into it; the login button refuses SMS login while it is still null.
     */
    private String smsCode;

    //关闭结束页面接收器
    private BroadcastReceiver finishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Registered in onCreate for the "CHANGE_CONFIG" action, so a config change broadcast
            // closes this screen.
            finish();
        }
    };


    /**
     * Seconds left on the resend countdown; the value 60 also means no countdown is running, which
     * PhoneWatcher relies on.
     */
    private int countdown = 60;
    /**
     * Set from the "fromLoginHistory" extra; when true, initViews fills the number field with the
     * last number saved after a successful login.
     */
    private boolean fromLoginHistory = false;
    /**
     * Controls which layout is shown, which fields login() validates and whether login() sends a
     * password or a verification code.
     */
    private boolean smsLoginMode=true;//true 为动态登录，false为密码登录
    /**
     * Reset in onCreate and incremented on each telephone check.
     */
    private int requestCount = 0;
    /**
     * Set true whenever a code is requested and cleared when the telephone check returns a
     * non-success result; while false the login button verifies the SMS code and opens
     * registration instead of logging in.
     */
    private boolean codeRequested = false;
    private TextView captchaConfirmButton;//验证按钮
    private EditText captchaEdit;//验证码输入框
    private TextView captchaErrorTip;
    private ImageView captchaImage;
    private ImageView captchaLoading;
    /**
     * Recreated each time the captcha is needed and not reset to null after dismissal, so once it
     * exists requestSmsCode no longer starts the countdown itself and waits for the server's
     * success reply.
     */
    Dialog imageCodeDialog;


    /**
     * Drives the resend countdown: message 1 shows the current value, decrements and reschedules
     * itself a second later; message 2 restores the enabled blue button and resets the counter to
     * 60.
     */
    private Handler countdownHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            // Starting from 60 the label shows 60, 59 ... 0; after showing 0 the counter becomes
            // -1, so message 2 fires with no further delay, 61 ticks in all.
            if (msg.what == 1) {
                sendCodeButton.setText("重新发送"+"("+countdown+")");
                countdown--;
                if (countdown < 0) {
                    countdownHandler.sendEmptyMessage(2);
                } else {
                    countdownHandler.sendEmptyMessageDelayed(1, 1000);
                }
            } else if (msg.what == 2) {
                sendCodeButton.setText("获取验证码");
                sendCodeButton.setTextColor(Color.WHITE);
                sendCodeButton.setBackgroundResource(R.drawable.login_hqyzm_blue);
                sendCodeButton.setEnabled(true);
                // Resetting to 60 here is what lets PhoneWatcher enable the send-code button
                // again.
                countdown = 60;
            }
        }
    };

    /**
     * Posts a delayed captcha reload after a failed image load, spacing retries by the delay given
     * in onLoadFailed.
     */
    private Handler reloadCodeHandler = new Handler(){
        public void handleMessage(android.os.Message msg) {
            if(msg.what == 1){
                Log.d("", "mReloadCodeHandler");
                loadCaptcha();
            }
        };
    };
    /**
     * Failed loads since the last success or manual refresh; onLoadFailed retries while it is at
     * most 3.
     */
    private int captchaRetryCount = 0;
    /**
     * True while an automatic retry is pending, so manual taps on the captcha image are ignored
     * until it settles.
     */
    private boolean captchaRetrying = false;

    /**
     * Marks this screen as usable without a logged-in session.
     */
    public LoginNewActivity() {
        noLoginRequired();
    }

    /**
     * The upload result is stored as JSON under "thirdToken"; onCreate reads it back as
     * thirdPartyToken, and a non-empty value switches this screen to third-party login.
     */
    public static void start(Context context, WXUploadResult wxUploadResult) {
        Intent intent = new Intent(context, LoginNewActivity.class);
        intent.putExtra("thirdToken", JSON.toJSONString(wxUploadResult));
        context.startActivity(intent);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_login);

        thirdPartyToken = getIntent().getStringExtra("thirdToken");
        // Only the exact string "1" turns on history mode; any other value or a missing extra
        // leaves it false.
        String fromLoginHistoryParam = getIntent().getStringExtra("fromLoginHistory");
        if (fromLoginHistoryParam != null && fromLoginHistoryParam.equals("1")) {
            fromLoginHistory = true;
        }
        // Views must be built before the token login below, because login() reads the number and
        // password fields.
        initTitleBar();
        initViews();
        this.requestCount = 0;
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("CHANGE_CONFIG");
        // Paired with the unregister call in onDestroy.
        registerReceiver(finishReceiver, intentFilter);
        if (!TextUtils.isEmpty(thirdPartyToken)) {
            //微信第三方登录
            phoneEdit.setText("");
            // Third-party mode logs in at once with the register-capable URL; the number field is
            // cleared first, so no typed number is sent with it.
            login(true);

        }

        // Adds this screen to the shared activity stack helper.
        ActivityStackHelper.add(this);
    }

    /**
     * Closes this screen when a CloseRegisterEvent is posted, delivered on the main thread so
     * finish() runs there.
     */
    @Subscribe(threadMode = ThreadMode.MainThread)
    public void onFinishEvent(CloseRegisterEvent event) {
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Requests a location fix if none has been recorded, so login() can send latitude and
        // longitude; it skips each of them while it is zero.
        if (!MyApplication.getInstance().getLocationHelper().isLocationUpdated()) {
           MyApplication.getInstance().getLocationHelper().requestLocation();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops pending countdown ticks so the handler does not update buttons after the screen is
        // gone.
        countdownHandler.removeCallbacksAndMessages(null);
        unregisterReceiver(finishReceiver);
    }

    private void initTitleBar() {

        // Hides the action bar; the layout supplies its own title row, whose left button is
        // hidden.
        getSupportActionBar().hide();

        findViewById(R.id.iv_title_left).setVisibility(View.GONE);
        TextView mRight = findViewById(R.id.tv_title_right);
        // The server-address shortcut stays visible only in debug builds or when DEBUG logging is
        // enabled for the checked log tag; its click opens SetConfigActivity.
        if (!DebugUtil.isDebug() && !Log.isLoggable("ShikuServer", Log.DEBUG)) {
            mRight.setVisibility(View.GONE);
        }
        mRight.setText(R.string.settings_server_address);
        mRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(LoginNewActivity.this, SetConfigActivity.class);
                startActivity(intent);
            }
        });

    }



    /**
     * Binds every view and applies the config flags: account-only login hides the area prefix,
     * password recovery and SMS-screen entry, while the WeChat flag hides the WeChat button. The
     * screen starts in SMS mode with both action buttons disabled until the watchers enable them.
     */
    private void initViews() {
        privacyText = findViewById(R.id.tvPrivacy);
        privacyText.setText(Html.fromHtml("已阅读并同意<font color='#1CBEFF'>《隐私条例和服务条例》</font>"));
        privacyText.setOnClickListener((v) -> {
            PrivacyAgreeActivity.start(this);
        });

        privacyCheck = findViewById(R.id.civPrivacy);
        // The agreement tick is persisted under "privacy_check" and restored here; the login
        // button refuses to proceed while it is unticked.
        boolean privacyChecked = PreferenceUtil.getBoolean(this, "privacy_check", false);
        privacyCheck.setChecked(privacyChecked);
        privacyCheck.setOnClickListener(v -> {
            privacyCheck.setChecked(!privacyCheck.isChecked());
            PreferenceUtil.putBoolean(this, "privacy_check", privacyCheck.isChecked());
        });

        //手机号验证码
        authCodeEdit = findViewById(R.id.auth_code_edit);

        // Each watcher is an inner class that updates the shared buttons on every keystroke.
        CodeWatcher codeWatcher = new CodeWatcher(authCodeEdit);
        authCodeEdit.addTextChangedListener(codeWatcher);

        //手机号
        phoneEdit = findViewById(R.id.phone_numer_edit);
        PhoneWatcher phoneWatcher = new PhoneWatcher(phoneEdit);
        phoneEdit.addTextChangedListener(phoneWatcher);

        //密码
        passwordEdit = findViewById(R.id.password_edit);
        PasswordWatcher passwordWatcher = new PasswordWatcher(passwordEdit);
        passwordEdit.addTextChangedListener(passwordWatcher);

        // Pairs the password field with the tbEye toggle through PasswordEyeBinder.
        PasswordEyeBinder.bind(passwordEdit, findViewById(R.id.tbEye));

        prefixText = findViewById(R.id.tv_prefix);
        if (coreManager.getConfig().accountLoginOnly) {
            prefixText.setVisibility(View.GONE);
        } else {
            prefixText.setOnClickListener(this);
        }
        // The key is spelled "areCode" here and in login(); both places must use the same key or
        // the saved prefix is lost.
        areaCode = PreferenceUtil.getInt(this, "areCode", areaCode);
        prefixText.setText("+" + areaCode);

        loginButton = findViewById(R.id.login_btn);
        loginButton.setOnClickListener(this);
        // Starts disabled and grey; CodeWatcher or PasswordWatcher enables it once a field reaches
        // six characters.
        loginButton.setEnabled(false);
        loginButton.setTextColor(Color.WHITE);
        loginButton.setBackgroundResource(R.drawable.login_tj_hui);


        switchModeButton = findViewById(R.id.register_account_btn);
        // Despite its id, this button toggles between SMS and password mode; its listener is
        // attached only without a third-party token.
        if (TextUtils.isEmpty(thirdPartyToken)) {
            switchModeButton.setOnClickListener(this);
        } else {
            switchModeButton.setVisibility(View.GONE);
        }
        // This visibility check overrides the one above, so the toggle shows only when
        // registration is enabled and no third-party token is present.
        if (coreManager.getConfig().registerEnabled && TextUtils.isEmpty(thirdPartyToken)) {
            switchModeButton.setVisibility(View.VISIBLE);
        } else {
            switchModeButton.setVisibility(View.GONE);
        }

        forgetPasswordButton = findViewById(R.id.forget_password_btn);
        // The button is hidden in account-only mode but still gets its click listener below.
        if (coreManager.getConfig().accountLoginOnly) {
            forgetPasswordButton.setVisibility(View.GONE);
        }
        forgetPasswordButton.setOnClickListener(this);

        passwordLayout = findViewById(R.id.mm_bg);
        smsLayout = findViewById(R.id.yzm_bg);
        // SMS layout shown first, matching smsLoginMode set just below.
        passwordLayout.setVisibility(View.GONE);
        smsLayout.setVisibility(View.VISIBLE);

        smsLoginMode = true;
        switchModeButton.setText("用密码登录>");
        //发送验证码
        sendCodeButton = findViewById(R.id.tv_yzm);
        sendCodeButton.setOnClickListener(this);
        // Disabled until PhoneWatcher sees exactly 11 characters with no countdown running.
        sendCodeButton.setEnabled(false);
        sendCodeButton.setTextColor(getResources().getColor(R.color.money_color));
        sendCodeButton.setBackgroundResource(R.drawable.login_hqyzm_hui);


        // AccountValidator configures the number field for phone or account input according to the
        // account-only flag.
        AccountValidator.setupAccountInput(phoneEdit, coreManager.getConfig().accountLoginOnly);
        forgetPasswordButton.setText(LocalizedStrings.getString("JX_ForgetPassWord"));


        findViewById(R.id.sms_login_btn).setOnClickListener(this);

        if (TextUtils.isEmpty(thirdPartyToken)) {
            findViewById(R.id.wx_login_btn).setOnClickListener(this);
        } else {
            findViewById(R.id.wx_login_fl).setVisibility(View.GONE);

        }
        // Tapping the background hides the soft keyboard (see onClick).
        findViewById(R.id.main_content).setOnClickListener(this);
        if(!coreManager.getConfig().wechatLoginEnabled){
            findViewById(R.id.wx_login_fl).setVisibility(View.GONE);
        }
        if(coreManager.getConfig().accountLoginOnly){
            findViewById(R.id.sms_login_fl).setVisibility(View.GONE);
        }

        /**************** 隐私弹窗 ****************/
        if (!TextUtils.isEmpty(coreManager.getConfig().privacyPolicyUrl)
                && !PreferenceUtil.getBoolean(this, Constants.PRIVACY_DIALOG_ACCEPTED, false)) {
            // Shown only when a policy URL is configured and the accepted flag is not yet stored;
            // the dialog spans the full screen width.
            final Dialog dialog = new Dialog(this, R.style.BottomMeettingDialog);
            View view = LayoutInflater.from(this).inflate(R.layout.dialog_select_dialog_yingsi, null);
            dialog.setContentView(view);
            //调整dialog背景大小
            ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
            layoutParams.width = getResources().getDisplayMetrics().widthPixels;
            view.setLayoutParams(layoutParams);
            dialog.getWindow().setGravity(Gravity.CENTER);
            dialog.getWindow().setWindowAnimations(R.style.jc_popup_toast_anim);
            dialog.show();
            TextView policyLink = view.findViewById(R.id.dialog_ys);
            policyLink.setText(Html.fromHtml("<font color='#1CBEFF'>《隐私条例和服务条例》</font>了解我们申请的权限。"));
            policyLink.setOnClickListener(v -> {
                PrivacyAgreeActivity.start(this);
            });
            // Declining dismisses the dialog and ends the process with System.exit, so the app
            // cannot be used without accepting.
            view.findViewById(R.id.dialog_select_tx).setOnClickListener(v -> {
                dialog.dismiss();
                System.exit(0);
            });
            // Accepting stores the flag, so the dialog is not shown on later launches.
            view.findViewById(R.id.dialog_select_xfjl).setOnClickListener(v -> {
                dialog.dismiss();

                PreferenceUtil.putBoolean(context, Constants.PRIVACY_DIALOG_ACCEPTED, true);
            });
        }

        // Restores the number saved under "LAST_MOBILE_NUMBER" by a successful login(); an empty
        // default leaves the field blank.
        if(fromLoginHistory){
            String mobile = PreferenceUtil.getString(this, "LAST_MOBILE_NUMBER", "");
            phoneEdit.setText(mobile);
        }
    }

    @Override
    public void onClick(View v) {
        // Dispatches every click handled by this screen by view id; ids without a case do nothing.
        switch (v.getId()) {
            case R.id.forget_password_btn:
                //忘记密码
                startActivity(new Intent(context, FindPwdActivity.class));

                break;
            case R.id.login_btn:
                //登录按钮
                if(!privacyCheck.isChecked()){
                    Toast.makeText(this,"请先勾选同意《隐私条例和服务条例》",Toast.LENGTH_SHORT).show();
                    return;
                }else{
                    // SMS mode runs checks in order: a code was requested, the number is
                    // non-empty, it equals the number the code was sent to, it passes the
                    // mobile-number check when the prefix is 86, and the code field is not empty.
                    if(smsLoginMode==true) {
                        // smsCode stays null until a send request succeeds, so this blocks login
                        // before any code was requested.
                        if(smsCode==null){
                            Toast.makeText(this, "请重新获取验证码", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        String phoneNumer = phoneEdit.getText().toString().trim();
                        if (TextUtils.isEmpty(phoneNumer)) {
                            //手机号为空提示
                            Toast.makeText(context, "手机号不能为空", Toast.LENGTH_SHORT).show();
                            return;
                        }

                        // lastPhone was set when send-code was tapped, so editing the number after
                        // requesting a code is rejected here.
                        if (!lastPhone.equals(phoneNumer)) {
                            //判断验证码发送的号码与当前输入的号码是否一致
                            Toast.makeText(context, "手机号码错误", Toast.LENGTH_SHORT).show();
                            return;
                        }

                        // The format check applies only to area code 86; other prefixes skip it.
                        if (areaCode==86&&!HighlightUtil.isMobileNumber(phoneNumer)) {
                            //手机号规则验证
                            Toast.makeText(context, "手机号码错误", Toast.LENGTH_SHORT).show();
                            return;
                        }

                        if ((smsCode==null || TextUtils.isEmpty(smsCode))&& TextUtils.isEmpty(authCodeEdit.getText().toString().trim())){
                            //验证码为空提示
                            Toast.makeText(context, "验证码不能为空", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        if(TextUtils.isEmpty(authCodeEdit.getText().toString().trim())){
                            //验证码为空提示
                            Toast.makeText(context, "验证码不能为空", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // 验证码由服务端校验：未注册的号码先校验再注册，已注册的号码随登录校验
                        smsCode = authCodeEdit.getText().toString().trim();
                        Log.e("zx", "onClick: login_btn");
                        // codeRequested false means the telephone check returned non-success, so
                        // the code is verified server-side and the user goes to registration;
                        // otherwise login() sends the code with the login request.
                        if (!codeRequested) {
                            verifySmsCode(lastPhone, smsCode);
                        } else  {
                            login(false);
                        }

                    }else{
                        login(false);
                    }
                }

                break;
            case R.id.main_content:
                //隐藏软键盘
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm!=null){
                    imm.hideSoftInputFromWindow(findViewById(R.id.main_content).getWindowToken(), 0);
                }
                break;
            case R.id.register_account_btn:
                // Toggles mode by the SMS layout's current visibility, swaps the layouts and the
                // button label, and flips smsLoginMode to match.
                if(smsLayout.getVisibility()==View.VISIBLE) {
                    passwordLayout.setVisibility(View.VISIBLE);
                    smsLayout.setVisibility(View.GONE);
                    smsLoginMode = false;
                    switchModeButton.setText("用验证码登录/注册>");
                }
                else
                {
                    passwordLayout.setVisibility(View.GONE);
                    smsLayout.setVisibility(View.VISIBLE);
                    smsLoginMode = true;
                    switchModeButton.setText("用密码登录>");
                }

                // With an 11-character number already entered, focus jumps to the field the new
                // mode needs next.
                if(phoneEdit.getText().length() == 11){
                    if(smsLayout.getVisibility()==View.VISIBLE){
                        authCodeEdit.setFocusable(true);
                        authCodeEdit.setFocusableInTouchMode(true);
                        authCodeEdit.requestFocus();
                    }else{
                        passwordEdit.setFocusable(true);
                        passwordEdit.setFocusableInTouchMode(true);
                        passwordEdit.requestFocus();
                    }
                }
                // The login button is greyed on every switch because the newly shown field has not
                // yet been checked by its watcher.
                loginButton.setEnabled(false);
                loginButton.setTextColor(Color.WHITE);
                loginButton.setBackgroundResource(R.drawable.login_tj_hui);

                break;
            case R.id.sms_login_btn:
                //验证码登录
                Intent intent = new Intent(this,SwitchLoginActivity.class);
                // Passes the third-party token on under "thirdTokenLogin", which may be null.
                intent.putExtra("thirdTokenLogin",thirdPartyToken);
                startActivity(intent);
                break;
            case R.id.tv_prefix:
                // The chosen prefix comes back through onActivityResult, which checks only the
                // result code.
                startActivityForResult(new Intent(this, SelectPrefixActivity.class), 11123);
                break;
            case R.id.tv_yzm:
                // The number is captured here and the code field cleared, so any code typed for a
                // previous number is discarded.
                lastPhone = phoneEdit.getText().toString().trim();
                authCodeEdit.setText("");

                // Same area-code-86-only format check as at login.
                if (areaCode==86&&!HighlightUtil.isMobileNumber(lastPhone)) {
                    //手机号规则验证
                    Toast.makeText(context, "手机号码错误", Toast.LENGTH_SHORT).show();
                    return;
                }
                //获取年月日
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日");
                // Only the first request on a calendar day is sent directly; the date of that
                // request is stored under "messageddaattee", and a later request with the same
                // date needs the image captcha.
                String today = sdf.format( new Date(System.currentTimeMillis()));
                String lastSmsDate = PreferenceUtil.getString(this, "messageddaattee", "0000年00月00日");
                // The stored default cannot equal a formatted current date, so the very first
                // request never shows the captcha.
                if(today.equals(lastSmsDate)) {
                    // 同一天再次获取时需先通过图形验证码

                    if (imageCodeDialog != null) {
                        imageCodeDialog.dismiss();
                    }
                    // Any earlier captcha dialog is dismissed above and a new one built each time,
                    // so the captcha view fields always point at the visible dialog.
                    imageCodeDialog = new Dialog(this, R.style.BottomMeettingDialogNot);
                    View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_select_dialog_txyzm, null);
                    imageCodeDialog.setContentView(dialogView);
                    // 调整dialog背景大小
                    ViewGroup.LayoutParams layoutParams = dialogView.getLayoutParams();
                    layoutParams.width = getResources().getDisplayMetrics().widthPixels;
                    dialogView.setLayoutParams(layoutParams);
                    imageCodeDialog.getWindow().setGravity(Gravity.CENTER);
                    imageCodeDialog.getWindow().setWindowAnimations(R.style.jc_popup_toast_anim);
                    imageCodeDialog.show();

                    // 输入验证码
                    captchaEdit = dialogView.findViewById(R.id.image_tv);
                    ImageCodeWatcher captchaMonitor = new ImageCodeWatcher(captchaEdit);
                    captchaEdit.addTextChangedListener(captchaMonitor);
                    // The loading animation starts at once; setCaptchaLoading swaps it with the
                    // image when loading ends.
                    captchaLoading = dialogView.findViewById(R.id.image_anim_loading);
                    AnimationDrawable mAnimationDrawable = (AnimationDrawable) captchaLoading
                            .getBackground();
                    mAnimationDrawable.start();
                    captchaErrorTip = dialogView.findViewById(R.id.error_tip);
                    captchaImage = dialogView.findViewById(R.id.image_iv);
                    // 二次验证按钮
                    captchaConfirmButton = dialogView.findViewById(R.id.dialog_select_tx);
                    captchaConfirmButton.setText("确定");
                    captchaConfirmButton.setEnabled(false);
                    captchaConfirmButton.setTextColor(Color.WHITE);
                    captchaConfirmButton.setBackgroundResource(R.drawable.login_tj_hui);
                    // A tap on the image fetches a fresh captcha, clearing the retry count and the
                    // typed text, but is ignored while an automatic retry is pending.
                    captchaImage.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            if(captchaRetrying){
                                return;
                            }

                            captchaRetryCount = 0;
                            if(captchaEdit != null){
                                captchaEdit.setText("");
                            }
                            loadCaptcha();
                        }
                    });
                    TextView dialogTitle = dialogView.findViewById(R.id.dialog_title);

                    dialogTitle.setText("请输入图片中的字符");
                    // The confirm button stays disabled until ImageCodeWatcher sees exactly four
                    // characters.
                    captchaConfirmButton.setOnClickListener(ve->{
                        // 校验验证码值的合法性
                        String authCode = captchaEdit.getText().toString().trim();
                        if (TextUtils.isEmpty(authCode)) {
                            ToastUtil.showToast(context, getString(R.string.tip_verification_code_empty));
                            return;
                        }
                        // The typed captcha travels with the SMS request as imgCode; the server
                        // judges it, and a rejection reloads the captcha in
                        // requestSmsCodeFromServer.
                        requestSmsCode(lastPhone,authCode);
                        // Disabled to block repeat taps; both request callbacks enable it again.
                        captchaConfirmButton.setEnabled(false);
                    });
                    // A new dialog starts with a clean retry state before the first image load.
                    captchaRetryCount = 0;
                    captchaRetrying = false;
                    loadCaptcha();
                } else {
                    // Direct path: the date is stored before the request is sent, so even a failed
                    // request makes the next tap today go through the captcha.
                    PreferenceUtil.putString(this, "messageddaattee", today);
                    requestSmsCode(lastPhone,"");
                    //请求短信
                }
                break;
            case R.id.wx_login_btn:
                //微信登录
                if (!AppInstallChecker.isAppInstalled(context, "com.tencent.mm")) {
                    Toast.makeText(context, getString(R.string.tip_no_wx_chat), Toast.LENGTH_SHORT).show();
                    return;
                }
                // The installed-app check runs first so the login intent is not sent when the
                // WeChat client is absent.
                WXEntryActivity.startLogin(this);
                break;
        }
    }
    /**
     * Requests an SMS code for the number after the telephone check. Before any captcha dialog
     * exists the countdown starts at once; after that it starts only when the server reports
     * success.
     */
    private void requestSmsCode(String phone, String imgCode){
        if (imageCodeDialog == null) {
            sendCodeButton.setEnabled(false);
            sendCodeButton.setTextColor(getResources().getColor(R.color.money_color));
            sendCodeButton.setBackgroundResource(R.drawable.login_hqyzm_hui);
            // 开始倒计时
           countdownHandler.sendEmptyMessage(1);
        }
        // Set optimistically; verifyPhoneThen clears it again when the telephone check is not a
        // success.
        codeRequested = true;
        // The send runs inside the telephone check's callback, so the code is requested only after
        // that reply arrives.
        verifyPhoneThen(phone, new Runnable() {

            @Override
            public void run() {
                requestSmsCodeFromServer(phone, imgCode);
            }
        });

    }
    /**
     * 验证验证码是否有效
     * **/
    private void verifySmsCode(String phone, String smsCode){
        // 构造请求参数
        Map<String, String> params = new HashMap<String, String>();
        params.put("areaCode", String.valueOf(areaCode));
        params.put("telephone", phone);
        params.put("code", smsCode);
        LoadingDialog.show(this);
        HttpUtils.post().url(coreManager.getConfig().verifySmsCodeUrl).params(params).build()
                .execute(new BaseCallback<Code>(Code.class) {

                    @Override
                    public void onResponse(ObjectResult<Code> result) {
                        LoadingDialog.dismiss();
                        // A valid code goes straight to registration with lastPhone and the
                        // current area code; any other result only shows a toast.
                        if (result.getResultCode() == Result.CODE_SUCCESS) {
                            gotoRegister();
                        } else {
                            Toast.makeText(LoginNewActivity.this, "验证码错误", Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onError(Call arg0, Exception e) {
                        LoadingDialog.dismiss();
                        ToastUtil.showNetError(context);
                    }
                });

    }

    /**
     * 根据图片验证码，重新发送短信验证码
     * **/
    private void requestSmsCodeFromServer(String phone, String imgCode){
        // 构造请求参数
        Map<String, String> params = new HashMap<String, String>();
        // The device language is sent with the request; isRegister is fixed at 0.
        params.put("language", Locale.getDefault().getLanguage());
        params.put("areaCode", String.valueOf(areaCode));
        params.put("telephone", phone);
        Log.e("zx", "requestAuthCode: " + phone);
        params.put("imgCode", imgCode);
        params.put("isRegister", String.valueOf(0));
        params.put("version", "1");
        LoadingDialog.show(this);
        Log.e("zx", "requestAuthCode: "+imgCode );
        // On success smsCode becomes "", which lets the login button's null check pass; on failure
        // the countdown or captcha is reset so the user can try again.
        HttpUtils.post().url(coreManager.getConfig().sendSmsCodeUrl).params(params).build()
                .execute(new BaseCallback<Code>(Code.class) {

                    @Override
                    public void onResponse(ObjectResult<Code> result) {

                        // Non-null only after a captcha dialog has been built, so the direct path
                        // skips this.
                        if(captchaConfirmButton!=null) {//查看是否开启了图形验证
                            captchaConfirmButton.setEnabled(true);
                        }
                        LoadingDialog.dismiss();
                        if(result.getResultCode() == Result.CODE_SUCCESS){
                            Log.e("zx", "onResponse: code sent");
                            // The code itself never reaches the client; login sends whatever the
                            // user typed.
                            smsCode = "";// 验证码只发到手机，不下发给客户端
                            if(imageCodeDialog!=null) {
                                imageCodeDialog.dismiss();
                                sendCodeButton.setEnabled(false);
                                sendCodeButton.setTextColor(getResources().getColor(R.color.money_color));
                                sendCodeButton.setBackgroundResource(R.drawable.login_hqyzm_hui);
                                // 开始倒计时
                                countdownHandler.sendEmptyMessage(1);
                            }
                        }else{
                            // An empty imgCode means the direct path, whose countdown already
                            // started in requestSmsCode, so it is stopped and the button restored;
                            // the captcha path gets a fresh image instead.
                            if (TextUtils.isEmpty(imgCode)) {// 直接请求（无图形验证）失败：停止倒计时
                                countdownHandler.removeMessages(1);
                                countdownHandler.sendEmptyMessage(2);
                            } else {
                                loadCaptcha();
                            }
                            // The captcha text is cleared in both cases so a stale value cannot be
                            // resubmitted.
                            if(captchaEdit != null){
                                captchaEdit.setText("");
                            }
                            if(!TextUtils.isEmpty(result.getResultMsg())){
                                ToastUtil.showToast(LoginNewActivity.this, result.getResultMsg());
                            }else{
                                ToastUtil.showToast(LoginNewActivity.this, getString(R.string.tip_server_error));
                            }
                        }
                    }

                    @Override
                    public void onError(Call arg0, Exception e) {
                        if(captchaConfirmButton!=null) {//查看是否开启了图形验证
                            captchaConfirmButton.setEnabled(true);
                        }
                        LoadingDialog.dismiss();
                        ToastUtil.showNetError(context);
                    }
                });
    }


    /**
     * 显示网络错误
     */
    private void showNetworkErrorDialog() {
        final Dialog dialog = new Dialog(this, R.style.BottomMeettingDialog);
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_select_dialog_select, null);
        dialog.setContentView(view);
        //调整dialog背景大小
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        layoutParams.width = getResources().getDisplayMetrics().widthPixels;
        view.setLayoutParams(layoutParams);
        dialog.getWindow().setGravity(Gravity.CENTER);
        dialog.getWindow().setWindowAnimations(R.style.jc_popup_toast_anim);
        dialog.show();
        TextView txTv = view.findViewById(R.id.dialog_select_tx);
        txTv.setText("退出");
        TextView xfjlTv = view.findViewById(R.id.dialog_select_xfjl);
        xfjlTv.setText("重连");
        TextView dialogTitle = view.findViewById(R.id.dialog_title);
        dialogTitle.setText("网络无法连接，请确认网络是否连接上");
        view.findViewById(R.id.dialog_select_tx).setOnClickListener(v -> {
            dialog.dismiss();
        });
        view.findViewById(R.id.dialog_select_xfjl).setOnClickListener(v -> {
            if(!MyApplication.getInstance().isNetworkActive()){
                ToastUtil.showToast(LoginNewActivity.this, "网络无法连接，请稍后再试");
            } else {
                dialog.dismiss();
            }
        });

    }

    /**
     * Posts the number to the telephone check URL with verifyType 1 and then runs the given
     * callback; a null result shows a data error and a network error shows a toast, and neither
     * runs the callback.
     */
    private void verifyPhoneThen(String phoneNumer,Runnable runAfterSend) {
        LoadingDialog.show(this);
        requestCount++;
        Map params = new HashMap();
        params.put("telephone", phoneNumer);
        params.put("areaCode", areaCode + "");
        params.put("verifyType", "1");

        HttpUtils.post().url(coreManager.getConfig().verifyTelephoneUrl).params(params).build()
                .execute(new BaseCallback<Void>(Void.class) {

                    @Override
                    public void onResponse(ObjectResult<Void> result) {

                        LoadingDialog.dismiss();
                        // A null result stops here without running the callback, so no code is
                        // requested.
                        if (result == null) {
                            ToastUtil.showToast(LoginNewActivity.this, R.string.data_exception);
                            return;
                        }
                        // Both branches run the callback, so a code is requested either way; the
                        // result only decides codeRequested.
                        if (result.getResultCode() == Result.CODE_SUCCESS) {
                            runAfterSend.run();
                        } else {
                            runAfterSend.run();
                            // Cleared after the callback has run, which routes the next login tap
                            // to code verification and registration.
                            codeRequested = false;
                        }
                    }

                    @Override
                    public void onError(Call arg0, Exception arg1) {
                        LoadingDialog.dismiss();
                        ToastUtil.showNetError(LoginNewActivity.this);
                    }
                });
    }
    /**
     * 图形验证码是否有效
     * */
    private void verifyImageCode(String phone, String imageCode){
        // 构造请求参数
        Map<String, String> params = new HashMap<String, String>();
        params.put("areaCode", String.valueOf(areaCode));
        params.put("telephone", phone);
        params.put("imgCode", imageCode);
        LoadingDialog.show(LoginNewActivity.this);
        Log.e("zx", "requestAuthCode: "+imageCode );
        HttpUtils.post().url(coreManager.getConfig().checkImageCodeUrl).params(params).build()
                .execute(new BaseCallback<Code>(Code.class) {

                    @Override
                    public void onResponse(ObjectResult<Code> result) {
                        LoadingDialog.dismiss();
                        if(result.getResultCode() == Result.CODE_SUCCESS){
                            requestSmsCode(lastPhone,imageCode);

                            imageCodeDialog.dismiss();
                        }else{
                            loadCaptcha();
                            if(captchaEdit != null){
                                captchaEdit.setText("");
                            }
                            ToastUtil.showToast(LoginNewActivity.this, "验证码输入错误");
                        }
                    }

                    @Override
                    public void onError(Call arg0, Exception e) {
                        LoadingDialog.dismiss();
                        ToastUtil.showNetError(context);
                    }
                });

    }
    /**
     * Swaps the loading animation and the captcha image; both are null-checked because they exist
     * only once a captcha dialog has been built.
     */
    private void setCaptchaLoading(boolean loading){
        if(loading){
            if(captchaLoading != null){
                captchaLoading.setVisibility(View.VISIBLE);
            }
            if(captchaImage != null){
                captchaImage.setVisibility(View.GONE);
            }
        }else{
            if(captchaLoading != null){
                captchaLoading.setVisibility(View.GONE);
            }
            if(captchaImage != null){
                captchaImage.setVisibility(View.VISIBLE);
            }
        }
    }
    /**
     * Fetches a new captcha bitmap with Glide, retrying a failed load after a short delay. On
     * success the retry state is reset.
     */
    private void loadCaptcha(){
        setCaptchaLoading(true);

        // The telephone query is the area code joined directly to the trimmed number, e.g. 86 and
        // 13800000000 give telephone=8613800000000.
        String url = coreManager.getConfig().imageCodeUrl+"?telephone="+areaCode+ phoneEdit.getText().toString().trim();
        // 发送请求
        Glide.with(context)
                .load(url).asBitmap()
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .skipMemoryCache(true)
                .into(new com.bumptech.glide.request.target.SimpleTarget<Bitmap>(){

                    @Override
                    public void onResourceReady(Bitmap bitmap,com.bumptech.glide.request.animation.GlideAnimation<? super Bitmap> glideAnimation) {
                        setCaptchaLoading(false);
                        if(captchaImage != null){
                            captchaImage.setImageBitmap(bitmap);
                        }
                        // A successful load resets the retry state, which re-enables manual
                        // refresh.
                        captchaRetryCount = 0 ;
                        captchaRetrying = false;
                    }

                    @Override
                    public void onLoadFailed(Exception e, Drawable errorDrawable) {
                        // Retries while the count is at most 3: failures 1 to 4 each schedule a
                        // reload 300 ms later, and the fifth failure stops with a toast, so at
                        // most five loads per attempt.
                        if(captchaRetryCount <= 3){
                            captchaRetryCount ++;
                            captchaRetrying = true;
                            reloadCodeHandler.sendEmptyMessageDelayed(1, 300);
                        }else {
                            captchaRetrying = false;
                            setCaptchaLoading(false);
                            Toast.makeText(LoginNewActivity.this, R.string.tip_verification_code_load_failed, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }
    private void gotoRegister() {
        // Registration receives the area code, lastPhone and the third-party token, which may be
        // null.
        RegisterNewActivity.start(this, areaCode, lastPhone,null, thirdPartyToken);

    }

    /**
     * Sends the login request for the current mode. The flag matters only with a third-party
     * token: true uses the register-capable URL, false the bind URL with a telephone number. Field
     * checks apply only in password mode without a token.
     */
    private void login(boolean thirdPartyGotoRegister) {
        // The area code is saved here, before validation, so even a rejected attempt keeps the
        // selected prefix.
        PreferenceUtil.putInt(this, "areCode", areaCode);
        final String phone = phoneEdit.getText().toString().trim();
        final String password = passwordEdit.getText().toString().trim();
        // SMS mode skips these checks because onClick already validated the number and code; token
        // login skips them because no typed credentials are needed.
        if (TextUtils.isEmpty(thirdPartyToken) && (!smsLoginMode)) {
            if (TextUtils.isEmpty(phone) && TextUtils.isEmpty(password)) {
                Toast.makeText(context, getString(R.string.please_input_account_and_password), Toast.LENGTH_SHORT)
                        .show();
                return;
            } else if (TextUtils.isEmpty(phone)) {
                Toast.makeText(context, getString(R.string.please_input_account), Toast.LENGTH_SHORT).show();
                return;
            } else if (TextUtils.isEmpty(password)) {
                Toast.makeText(context, LocalizedStrings.getString("JX_InputPassWord"),
                        Toast.LENGTH_SHORT).show();
                return;
            }
        }

        // Both values pass through EncryptUtil; the encrypted password is also handed to
        // LoginResultHandler on success.
        String encryptedPhone = EncryptUtil.encrypt(phone);
        String encryptedPassword = EncryptUtil.encrypt(password);
        LoadingDialog.show(this, true);
        // Construct request parameters
        Map params = new HashMap();
        params.put("areaCode", String.valueOf(areaCode));
        // Password mode sends the encrypted number and password; SMS mode sends lastPhone, the
        // number the code was requested for.
        if(!smsLoginMode) {
            params.put("telephone", encryptedPhone);
            params.put("password", encryptedPassword);
        }else{
            params.put("telephone", lastPhone);
        }
        params.put("xmppVersion", "1");
        params.put("model", DeviceInfo.getModel());// 设备型号
        params.put("osVersion", DeviceInfo.getOsVersion());// 系统版本
        params.put("serial", DeviceInfo.getSerial(context));// 设备唯一标志
        // 经纬度
        double latitude = MyApplication.getInstance().getLocationHelper().getLatitude();
        double longitude = MyApplication.getInstance().getLocationHelper().getLongitude();
        // A zero coordinate is treated as no fix and left out of the request.
        if (latitude != 0) {
            params.put("latitude", String.valueOf(latitude));
        }
        if (longitude != 0) {
            params.put("longitude", String.valueOf(longitude));
        }

        // With clustering on, a stored "cluster_area" value is added when present.
        if (MyApplication.openCluster) {
            String area = PreferenceUtil.getString(this, "cluster_area");
            if (!TextUtils.isEmpty(area)) {
                params.put("area", area);
            }
        }

        // The URL depends on the token and the flag: no token uses loginUrl (plus loginType 1 and
        // the code in SMS mode); a token uses thirdLoginUrl when the flag is true, otherwise
        // thirdBindLoginUrl.
        String url;
        if (TextUtils.isEmpty(thirdPartyToken)) {
            // 手机号登录
            url = coreManager.getConfig().loginUrl;
            if(smsLoginMode){
                params.put("loginType","1");//1 为验证码登录
                params.put("verificationCode",smsCode);
            }
        } else {
            // 微信第三方登录
            params.put("type", "2");
            // loginInfo carries the open id taken from the stored token JSON by WXUserInfoFetcher.
            params.put("loginInfo", WXUserInfoFetcher.getOpenId(thirdPartyToken));
            if (thirdPartyGotoRegister) {
                url = coreManager.getConfig().thirdLoginUrl;
            } else {
                //绑定微信已有的手机号
                url = coreManager.getConfig().thirdBindLoginUrl;
                // The bind request's telephone is the area code joined to the typed number, e.g.
                // 86 and 13800000000 give 8613800000000, replacing any earlier telephone entry.
                params.put("telephone", areaCode + phone);
            }
        }
        // Network state is checked after the map is built; when offline, the loading dialog shown
        // above is dismissed and no request is sent.
        if(!MyApplication.getInstance().isNetworkActive()){
            LoadingDialog.dismiss();
            ToastUtil.showToast(LoginNewActivity.this, "网络不稳定，请稍后重试");
            return;
        }
        try {
            HttpUtils.post().url(url).params(params).build()
                    .execute(new BaseCallback<LoginRegisterResult>(LoginRegisterResult.class) {

                        @Override
                        public void onResponse(ObjectResult<LoginRegisterResult> result) {
                            LoadingDialog.dismiss();
                            // checkSuccess handles failed results itself; the one error code
                            // checked here sends the user to registration.
                            if (!Result.checkSuccess(getApplicationContext(), result)) {
                                if (Result.checkError(result, 1040306)) {
                                    //该手机号第三方未注册
                                    gotoRegister();
                                }
                                return;
                            }
                            // saveLoginResult decides whether the returned data is complete enough
                            // to keep; only then are the pay password, settings and post-login
                            // setup applied.
                            if (LoginResultHandler.saveLoginResult(context, coreManager, phone, encryptedPassword,
                                    result)) {
                                // 保存用户参数
                                LoginRegisterResult.Settings settings = result.getData().getSettings();
                                MyApplication.getInstance().initPayPassword(result.getData().getUserId(),
                                        result.getData().getPayPassword());
                                ConfigManager.saveSettings(LoginNewActivity.this, settings);
                                MyApplication.getInstance().initAfterLogin();
                                // 下载数据
                                DataDownloadActivity.start(context, result.getData().getIsupdate());
                                // Saved so a later history-mode launch can prefill the number.
                                PreferenceUtil.putString(LoginNewActivity.this, "LAST_MOBILE_NUMBER", phone);
                                finish();
                            } else {
                                // Falls back to a generic incomplete-information message when the
                                // server sends no text.
                                String resultMsg = TextUtils.isEmpty(result.getResultMsg())
                                        ? getString(R.string.tip_incomplete_information)
                                        : result.getResultMsg();
                                ToastUtil.showToast(context, resultMsg);
                            }
                        }

                        @Override
                        public void onError(Call arg0, Exception arg1) {
                            LoadingDialog.dismiss();
                            ToastUtil.showNetError(context);
                        }
                    });
        }catch (Exception e){

        }

    }
    /* 区号的修改 */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only result code 110 is handled, whatever the request code; the prefix falls back to 86
        // when the extra is missing.
        switch (resultCode) {
            case 110:// 切换区号成功
                // The new prefix is shown right away but saved to preferences only by the next
                // login() call.
                areaCode = data.getIntExtra("MOBILE_PREFIX", 86);
                prefixText.setText("+" + areaCode);
                break;

            default:
                break;
        }
    }

    /**
     * Enables the login button once the SMS code field holds at least six characters; it shares
     * that button with PasswordWatcher, so whichever field changed last sets its state.
     */
    public class CodeWatcher implements TextWatcher {
        private EditText editText;

        public CodeWatcher(EditText et) {
            editText = et;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            int lenth = s.length();
            // Six or more characters enable and colour the button blue; fewer disable it and turn
            // it grey.
            if (lenth >= 6) {
                loginButton.setEnabled(true);
                loginButton.setTextColor(Color.WHITE);
                loginButton.setBackgroundResource(R.drawable.login_tj_blue);

            } else {
                loginButton.setEnabled(false);
                loginButton.setTextColor(Color.WHITE);
                loginButton.setBackgroundResource(R.drawable.login_tj_hui);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    }

    /**
     * Same six-character rule as CodeWatcher, applied to the password field for password mode.
     */
    public class PasswordWatcher implements TextWatcher {

        private EditText editText;

        public PasswordWatcher(EditText et) {
            editText = et;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            int lenth = s.length();
            // Five characters leave the button grey; the sixth enables it.
            if (lenth >= 6) {
                loginButton.setEnabled(true);
                loginButton.setTextColor(Color.WHITE);
                loginButton.setBackgroundResource(R.drawable.login_tj_blue);

            } else {
                loginButton.setEnabled(false);
                loginButton.setTextColor(Color.WHITE);
                loginButton.setBackgroundResource(R.drawable.login_tj_hui);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    }

    /**
     * Enables the send-code button only for exactly 11 characters while no countdown is running
     * (countdown still 60).
     */
    public class PhoneWatcher implements TextWatcher {

        private EditText editText;

        public PhoneWatcher(EditText et) {
            editText = et;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            int lenth = s.length();
            // Checking countdown keeps typing from re-enabling the button mid-countdown; message 2
            // of countdownHandler re-enables it when the countdown ends.
            if (lenth == 11&&countdown==60) {
                sendCodeButton.setEnabled(true);
                sendCodeButton.setTextColor(Color.WHITE);
                sendCodeButton.setBackgroundResource(R.drawable.login_hqyzm_blue);

            } else {
                sendCodeButton.setEnabled(false);
                sendCodeButton.setTextColor(getResources().getColor(R.color.money_color));
                sendCodeButton.setBackgroundResource(R.drawable.login_hqyzm_hui);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    }
    /**
     * Enables the captcha confirm button only when the captcha field holds exactly four
     * characters.
     */
    public class ImageCodeWatcher implements TextWatcher {
        private EditText editText;

        public ImageCodeWatcher(EditText et) {
            editText = et;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            int lenth = s.length();
            // Any length other than four, shorter or longer, disables the confirm button.
            if (lenth == 4) {
                captchaConfirmButton.setEnabled(true);
                captchaConfirmButton.setTextColor(Color.WHITE);
                captchaConfirmButton.setBackgroundResource(R.drawable.login_tj_blue);
            } else {
                captchaConfirmButton.setEnabled(false);
                captchaConfirmButton.setTextColor(Color.WHITE);
                captchaConfirmButton.setBackgroundResource(R.drawable.login_tj_hui);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }



    }

}
