package com.solratra.weichat.ui.base;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;

import com.solratra.weichat.store.SessionStore;
import com.solratra.weichat.ui.account.LoginHistoryActivity;
import com.solratra.weichat.ui.account.LoginNewActivity;
import com.solratra.weichat.util.ToastUtil;

import java.lang.reflect.Method;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.Subscribe;

/**
 * The app's screens: each has the core manager, and one that needs a logged-in user sends a user
 * who is not logged in to the login screens. A screen with @Subscribe methods gets EventBus events.
 */
public class BaseActivity extends AppCompatActivity {
    /**
     * The subclass's name, not BaseActivity's.
     */
    protected final String TAG = getClass().getSimpleName();
    protected CoreManager coreManager;
    protected Context context;
    /**
     * True unless a subclass constructor calls noLoginRequired, which must happen before onCreate.
     */
    private boolean loginRequired = true;

    /** Called from a screen's constructor: it opens without a logged-in user. */
    protected void noLoginRequired() {
        loginRequired = false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        coreManager = new CoreManager(this);
        // After finish the subclass's onCreate still runs; subclasses check isFinishing and
        // return.
        if (loginRequired && !coreManager.isLoggedIn()) {
            // With an account remembered from an earlier login, the history screen opens;
            // otherwise the new-login screen does.
            boolean remembered = !TextUtils.isEmpty(SessionStore.getInstance(this).getLastAccount(""));
            startActivity(new Intent(this, remembered ? LoginHistoryActivity.class : LoginNewActivity.class));
            finish();
        }
    }

    /** Registers for events unless the screen did so itself in onCreate; a logged-in screen hears of the chat service. */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The check matters because EventBus refuses to register the same subscriber twice.
        if (hasSubscriber() && !EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        // A login-free screen gets onCoreReady too when a user happens to be logged in.
        if (!isFinishing() && coreManager.isLoggedIn()) {
            onCoreReady();
        }
    }

    /** The chat service is there for the logged-in user: a screen joins the rooms it shows. */
    public void onCoreReady() {
    }

    @Override
    protected void onDestroy() {
        // Runs for every screen, including one that never registered.
        EventBus.getDefault().unregister(this);
        AppManager.getInstance().removeActivity(this);
        super.onDestroy();
    }

    /** Screens here have no swipe-back gesture, so there is none to turn on or off. */
    public void setSwipeBackEnable(boolean enable) {
    }

    public void showToast(String text) {
        ToastUtil.showToast(this, text);
    }

    private boolean hasSubscriber() {
        // getMethods lists only public methods, inherited ones included, so a @Subscribe method
        // must be public to be seen.
        for (Method method : getClass().getMethods()) {
            if (method.isAnnotationPresent(Subscribe.class)) {
                return true;
            }
        }
        return false;
    }
}
