package com.solratra.weichat.helper;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.solratra.weichat.adapter.CloseRegisterEvent;
import com.solratra.weichat.bean.LoginRegisterResult;
import com.solratra.weichat.bean.User;
import com.solratra.weichat.store.SessionStore;
import com.solratra.weichat.ui.base.CoreManager;
import com.xuan.xuanhttplibrary.okhttp.result.ObjectResult;

import de.greenrobot.event.EventBus;

/** Keeps what a successful login or registration returned. */
public class LoginResultHandler {

    /**
     * Saves the logged-in user and its session; false when the reply lacks them.
     * phone is used when the server does not say the user's telephone.
     */
    public static boolean saveLoginResult(Context ctx, CoreManager coreManager, String phone, String encryptedPassword,
                                          ObjectResult<LoginRegisterResult> result) {
        LoginRegisterResult data = result.getData();
        // Without a user id and an access token the session is not usable, so nothing is saved.
        if (data == null || TextUtils.isEmpty(data.getUserId()) || TextUtils.isEmpty(data.getAccessToken())) {
            return false;
        }
        User user = new User();
        user.setUserId(data.getUserId());
        user.setNickName(data.getNickName());
        // For example, an empty telephone in the reply makes the typed phone the user's telephone.
        user.setTelephone(TextUtils.isEmpty(data.getTelephone()) ? phone : data.getTelephone());
        user.setPassword(encryptedPassword);
        coreManager.setSelf(user, data.getAccessToken(), data.getXmppPassword());
        // Recorded so the next start can offer this account for a quick re-login.
        SessionStore.getInstance(ctx).setLastAccount(user.getUserId());
        return true;
    }

    /** A user that can log in again without typing the account. */
    public static boolean isUserValid(User user) {
        // A telephone is required as well as an id, because re-login fills in the account from it.
        return user != null && !TextUtils.isEmpty(user.getUserId()) && !TextUtils.isEmpty(user.getTelephone());
    }

    /** The login is done: the login and registration screens close. */
    public static void onLoginSuccess(Activity activity) {
        // The login and registration screens close on this event.
        EventBus.getDefault().post(new CloseRegisterEvent());
    }
}
