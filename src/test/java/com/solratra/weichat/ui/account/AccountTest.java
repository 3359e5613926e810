/*
 * Drives the login and registration screens against the API server that ServerRule starts, typing
 * and tapping as a person would and waiting for replies through the main looper. The tests cover
 * SMS code login (with and without an image code), password login, quick relogin, country codes,
 * changing the server address, invite codes, privacy consent and refusal of empty input. SMS and
 * image codes are read from the server object, not from replies. Outcomes are checked through
 * toasts, started intents and the login that CoreManager has stored.
 */
package com.solratra.weichat.ui.account;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.solratra.weichat.MyApplication;
import com.solratra.weichat.R;
import com.solratra.weichat.ServerRule;
import com.solratra.weichat.ui.MainActivity;
import com.solratra.weichat.ui.base.CoreManager;
import com.solratra.weichat.ui.me.SetConfigActivity;
import com.solratra.weichat.view.CheckableImageView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Collections;

import apiserver.ApiServer;

import static com.solratra.weichat.ServerRule.click;
import static com.solratra.weichat.ServerRule.next;
import static com.solratra.weichat.ServerRule.text;
import static com.solratra.weichat.ServerRule.type;
import static com.solratra.weichat.ServerRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    @Rule
    public ServerRule rule = new ServerRule();

    private LoginNewActivity openLogin() {
        LoginNewActivity login = Robolectric.buildActivity(LoginNewActivity.class).setup().get();
        // The box is tapped only when it is not yet checked, so every login flow starts with
        // consent given whatever its initial state.
        if (!((CheckableImageView) login.findViewById(R.id.civPrivacy)).isChecked()) {
            click(login, R.id.civPrivacy);
        }
        return login;
    }

    /** Asks for an SMS code and waits until its reply is in. */
    private String requestSmsCode(LoginNewActivity login, String phone) throws Exception {
        type(login, R.id.phone_numer_edit, phone);
        // Typing the phone must leave the code button enabled, or the click below would do
        // nothing.
        assertTrue(login.findViewById(R.id.tv_yzm).isEnabled());
        click(login, R.id.tv_yzm);
        // Waits until the server holds a code for 86 plus the phone and the latest dialog is
        // hidden, so the reply has been handled before the code is read.
        waitFor(() -> rule.server.lastSmsCode("86" + phone) != null && !ShadowDialog.getLatestDialog().isShowing());
        return rule.server.lastSmsCode("86" + phone);
    }

    private Activity passwordLogin(String phone, String password) {
        LoginNewActivity login = openLogin();
        click(login, R.id.register_account_btn);
        type(login, R.id.phone_numer_edit, phone);
        type(login, R.id.password_edit, password);
        click(login, R.id.login_btn);
        return login;
    }

    @Test
    public void registerNewPhoneThenLoggedInOnMain() throws Exception {
        LoginNewActivity login = openLogin();
        String code = requestSmsCode(login, "13800000001");
        // the code goes to the phone alone (no reply holds it), and the server checks the one typed
        assertNull(rule.post("basic/randcode/sendSms", "areaCode=86&telephone=13800000009").getJSONObject("data").get("code"));
        // Types a code that surely differs from the real one: 111111 if the code is 000000, else
        // 000000.
        type(login, R.id.auth_code_edit, "000000".equals(code) ? "111111" : "000000");
        click(login, R.id.login_btn);
        waitFor(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(login).getNextStartedActivity());
        type(login, R.id.auth_code_edit, code);
        click(login, R.id.login_btn);
        // peek leaves the intent queued, so next can still take and open it.
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        Activity register = next(login);
        assertEquals(RegisterNewActivity.class, register.getClass());
        type(register, R.id.password_edit, "secret1");
        click(register, R.id.next_step_btn);
        Activity basicInfo = next(register);
        type(basicInfo, R.id.nick_name_edit, "小明");
        click(basicInfo, R.id.next_step_btn);
        waitFor(() -> shadowOf(basicInfo).peekNextStartedActivity() != null);
        // basicInfo starts one screen, which then starts MainActivity; hence next is called twice.
        assertEquals(MainActivity.class, next(next(basicInfo)).getClass());
        // A fresh CoreManager reads the stored login, which shows that the session was saved, with
        // the telephone kept with its 86 prefix.
        CoreManager core = new CoreManager(login);
        assertTrue(core.isLoggedIn());
        assertEquals("小明", core.getSelf().getNickName());
        assertEquals("8613800000001", core.getSelf().getTelephone());
    }

    @Test
    public void passwordLoginAndWrongPasswordRefused() throws Exception {
        rule.register("13800000002", "secret2", "阿强");
        Activity refused = passwordLogin("13800000002", "wrong12");
        waitFor(() -> "帐号或密码错误".equals(ShadowToast.getTextOfLatestToast()));
        // A refused login starts nothing and leaves the screen open; a successful one finishes it.
        assertNull(shadowOf(refused).getNextStartedActivity());
        assertFalse(refused.isFinishing());

        Activity login = passwordLogin("13800000002", "secret2");
        waitFor(login::isFinishing);
        assertEquals(MainActivity.class, next(next(login)).getClass());
        assertEquals("阿强", new CoreManager(login).getSelf().getNickName());
    }

    @Test
    public void smsLoginAsksImageCodeOnRepeatRequestTheSameDay() throws Exception {
        rule.register("13800000003", "secret3", "小红");
        LoginNewActivity login = openLogin();
        requestSmsCode(login, "13800000003");
        // Advances the main looper 62 seconds before the second request, which the test name says
        // comes the same day.
        shadowOf(login.getMainLooper()).idleFor(Duration.ofSeconds(62));
        click(login, R.id.tv_yzm);
        Dialog dialog = login.imageCodeDialog;
        assertTrue(dialog.isShowing());
        // The dialog asks the server for a captcha; the test reads the expected text from the
        // server rather than from the image.
        waitFor(() -> rule.server.lastCaptcha("8613800000003") != null);
        TextView imageCode = dialog.findViewById(R.id.image_tv);
        imageCode.setText("XXXX");
        dialog.findViewById(R.id.dialog_select_tx).performClick();
        waitFor(() -> "图形验证码错误".equals(ShadowToast.getTextOfLatestToast()));
        waitFor(() -> rule.server.lastCaptcha("8613800000003") != null);

        // The SMS code is read before and after the right image code is sent. It must have
        // changed, which shows a new code was issued.
        String first = rule.server.lastSmsCode("8613800000003");
        imageCode.setText(rule.server.lastCaptcha("8613800000003"));
        dialog.findViewById(R.id.dialog_select_tx).performClick();
        waitFor(() -> !dialog.isShowing());
        String code = rule.server.lastSmsCode("8613800000003");
        assertFalse(code.equals(first));

        type(login, R.id.auth_code_edit, "000000".equals(code) ? "111111" : "000000");
        click(login, R.id.login_btn);
        waitFor(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
        type(login, R.id.auth_code_edit, code);
        click(login, R.id.login_btn);
        waitFor(login::isFinishing);
        assertEquals("小红", new CoreManager(login).getSelf().getNickName());
    }

    @Test
    public void lastUserOffersQuickReloginAndSwitchAccount() throws Exception {
        rule.register("13800000004", "secret4", "老王");
        Activity login = passwordLogin("13800000004", "secret4");
        waitFor(login::isFinishing);

        // With that login stored, the history screen shows the user's nickname and asks only for
        // the password.
        LoginHistoryActivity history = Robolectric.buildActivity(LoginHistoryActivity.class).setup().get();
        assertEquals("老王", text(history, R.id.nick_name_tv));
        type(history, R.id.password_edit, "secret4");
        click(history, R.id.login_btn);
        waitFor(history::isFinishing);
        // A relogin from history goes on to DataDownloadActivity.
        assertEquals(DataDownloadActivity.class, next(history).getClass());

        LoginHistoryActivity again = Robolectric.buildActivity(LoginHistoryActivity.class).setup().get();
        // The title's right button opens a new login screen with the last phone already filled in.
        click(again, R.id.tv_title_right);
        Activity switched = next(again);
        assertEquals(LoginNewActivity.class, switched.getClass());
        assertEquals("13800000004", text(switched, R.id.phone_numer_edit));
    }

    @Test
    public void countryCodeIsUsedAndKept() throws Exception {
        rule.register("13800000005", "secret5", "小李");
        LoginNewActivity login = openLogin();
        click(login, R.id.tv_prefix);
        Activity prefix = next(login);
        ListView list = prefix.findViewById(R.id.prefix_list);
        // Picks item 1, the list's second entry, which the check below expects to be +852.
        list.performItemClick(list.getChildAt(1), 1, 1);
        assertTrue(prefix.isFinishing());
        // Robolectric does not deliver a result by itself, so the prefix screen's result code and
        // intent are handed back to the login screen here.
        shadowOf(login).receiveResult(shadowOf(login).getNextStartedActivityForResult().intent,
                shadowOf(prefix).getResultCode(), shadowOf(prefix).getResultIntent());
        assertEquals("+852", text(login, R.id.tv_prefix));

        click(login, R.id.register_account_btn);
        type(login, R.id.phone_numer_edit, "13800000005");
        type(login, R.id.password_edit, "secret5");
        click(login, R.id.login_btn);
        // The user was registered under 86, so a login under +852 is refused with this toast; this
        // shows the chosen code is sent with the phone.
        waitFor(() -> "帐号不存在".equals(ShadowToast.getTextOfLatestToast()));
        // A newly opened login screen still shows +852, so the choice was saved.
        assertEquals("+852", text(openLogin(), R.id.tv_prefix));
    }

    @Test
    public void serverAddressSetIsUsedByTheNextRequest() throws Exception {
        // A second API server with its own port, stopped in finally so that it does not outlive
        // the test.
        ApiServer other = new ApiServer(0, 0, Collections.emptySet()).start();
        try {
            SetConfigActivity config = Robolectric.buildActivity(SetConfigActivity.class).setup().get();
            type(config, R.id.server_address_edit, "http://127.0.0.1:" + other.port() + "/");
            click(config, R.id.save_btn);
            waitFor(config::isFinishing);
            LoginNewActivity login = (LoginNewActivity) next(config);
            login.findViewById(R.id.civPrivacy).performClick();
            type(login, R.id.phone_numer_edit, "13800000006");
            click(login, R.id.tv_yzm);
            // The code must reach only the newly set server and never the one the rule started.
            waitFor(() -> other.lastSmsCode("8613800000006") != null);
            assertNull(rule.server.lastSmsCode("8613800000006"));
        } finally {
            other.stop();
        }
    }

    @Test
    public void inviteCodeModeAsksForAValidCode() throws Exception {
        ApiServer invite = new ApiServer(0, 1, Collections.singleton("INVITE1")).start();
        try {
            // useServer waits until this server's config is loaded, so the register screen built
            // afterwards shows the invitation code row.
            ServerRule.useServer("http://127.0.0.1:" + invite.port() + "/");
            Intent intent = new Intent(MyApplication.getContext(), RegisterNewActivity.class).putExtra("phone", "13800000008");
            Activity register = Robolectric.buildActivity(RegisterNewActivity.class, intent).setup().get();
            assertEquals(View.VISIBLE, register.findViewById(R.id.llInvitationCode).getVisibility());
            type(register, R.id.password_edit, "secret8");
            click(register, R.id.next_step_btn);
            // An empty code is refused at once, without a request, because the toast is checked
            // right after the click. A wrong code needs the server's reply, hence waitFor below.
            assertEquals(register.getString(R.string.tip_invite_code_empty), ShadowToast.getTextOfLatestToast());
            type(register, R.id.etInvitationCode, "NOPE");
            click(register, R.id.next_step_btn);
            waitFor(() -> "邀请码错误，请重新输入".equals(ShadowToast.getTextOfLatestToast()));
            type(register, R.id.etInvitationCode, "INVITE1");
            click(register, R.id.next_step_btn);
            waitFor(() -> shadowOf(register).peekNextStartedActivity() != null);
            assertEquals(RegisterUserBasicInfoNewActivity.class, next(register).getClass());
        } finally {
            invite.stop();
        }
    }

    @Test
    public void registerScreenTakesAHandedPasswordAndAsksPrivacyConsent() throws Exception {
        LoginNewActivity login = openLogin();
        // The password handed in fills the form, so the next button is enabled without typing one.
        RegisterNewActivity.start(login, 86, "13800000009", "secret9", null);
        Activity register = next(login);
        assertTrue(register.findViewById(R.id.next_step_btn).isEnabled());
        // The privacy box starts checked here. The first tap unchecks it and the next step is
        // refused; the second tap checks it again and the next step proceeds.
        click(register, R.id.cbPrivacy);
        click(register, R.id.next_step_btn);
        assertEquals("请先勾选同意《隐私条例和服务条例》", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(register).getNextStartedActivity());
        click(register, R.id.cbPrivacy);
        click(register, R.id.next_step_btn);
        assertEquals(RegisterUserBasicInfoNewActivity.class, next(register).getClass());
    }

    @Test
    public void emptyPhoneOrPasswordIsRefusedWithNoRequest() {
        LoginNewActivity login = openLogin();
        click(login, R.id.register_account_btn);
        // With no phone typed the button reports disabled, yet the tap still yields the account
        // prompt. No dialog having been shown is taken to mean no request was made.
        assertFalse(login.findViewById(R.id.login_btn).isEnabled());
        type(login, R.id.password_edit, "secret7");
        click(login, R.id.login_btn);
        assertEquals(login.getString(R.string.please_input_account), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
    }
}
