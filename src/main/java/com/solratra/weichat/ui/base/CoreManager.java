package com.solratra.weichat.ui.base;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.solratra.weichat.bean.ConfigBean;
import com.solratra.weichat.bean.User;
import com.solratra.weichat.bean.UserStatus;
import com.solratra.weichat.bean.message.ChatMessage;
import com.solratra.weichat.db.dao.UserDao;
import com.solratra.weichat.xmpp.XmppManager;
import com.xuan.xuanhttplibrary.okhttp.HttpUtils;
import com.xuan.xuanhttplibrary.okhttp.callback.StringCallback;

import okhttp3.Call;

/**
 * The core manager: the server address and config, the logged-in user and its session, kept
 * across a restart in the app's preferences. One instance per screen, over state kept for the app.
 */
public class CoreManager {
    /**
     * Used until setServerAddress stores another address.
     */
    public static final String DEFAULT_SERVER = "http://127.0.0.1:8092/";
    private static final String PREFS = "core";
    private static final String KEY_SERVER = "server_address";
    private static final String KEY_SERVER_CONFIG = "server_config";
    private static final String KEY_SELF = "self_user_id";
    private static final String KEY_TOKEN = "access_token";
    private static final String KEY_XMPP_PASSWORD = "xmpp_password";

    private final Context context;
    /**
     * Static, so every instance shares it. selfContext is the application context it was read
     * with.
     */
    private static User self;               // the logged-in user as last read, for the app that read it
    private static Context selfContext;

    public CoreManager(Context context) {
        // The application context, so a manager never holds on to a screen.
        this.context = context.getApplicationContext();
    }

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static String getServerAddress(Context ctx) {
        return prefs(ctx).getString(KEY_SERVER, DEFAULT_SERVER);
    }

    public static void setServerAddress(Context ctx, String address) {
        prefs(ctx).edit().putString(KEY_SERVER, address).apply();
    }

    /** The config: the flags last read from the server, with the URLs of the current server address. */
    public static ConfigBean requireConfig(Context ctx) {
        String flags = prefs(ctx).getString(KEY_SERVER_CONFIG, null);
        // With no flags stored yet, a default ConfigBean is used. The URLs always come from the
        // current server address.
        ConfigBean config = flags == null ? new ConfigBean() : JSON.parseObject(flags, ConfigBean.class);
        return config.withServer(getServerAddress(ctx));
    }

    /** Reads the server's config flags and keeps them; then runs done (may be null). */
    public static void loadServerConfig(Context ctx, Runnable done) {
        // The application context, because the callback may outlive the screen.
        Context app = ctx.getApplicationContext();
        HttpUtils.get().url(requireConfig(app).configUrl).build().execute(new StringCallback() {
            @Override
            public void onResponse(String body) {
                // Only the "data" object is kept. A response without it leaves the previous flags
                // in place.
                JSONObject data = JSON.parseObject(body).getJSONObject("data");
                if (data != null) {
                    prefs(app).edit().putString(KEY_SERVER_CONFIG, data.toJSONString()).apply();
                }
                if (done != null) {
                    done.run();
                }
            }

            @Override
            public void onError(Call call, Exception e) {
                // done runs on error as well, so the caller always goes on.
                if (done != null) {
                    done.run();
                }
            }
        });
    }

    /** The logged-in user, or null. */
    public static User getSelf(Context ctx) {
        // A fresh manager for each call; the cached user is static, so it is not read again
        // needlessly.
        return new CoreManager(ctx).getSelf();
    }

    public static UserStatus getSelfStatus(Context ctx) {
        return new CoreManager(ctx).getSelfStatus();
    }

    public ConfigBean getConfig() {
        return requireConfig(context);
    }

    /** The logged-in user, or null. */
    public User getSelf() {
        String userId = prefs(context).getString(KEY_SELF, null);
        // Reloaded from UserDao when nothing is cached, when the context differs, or when the
        // stored id no longer matches the cached user.
        if (userId != null && (self == null || selfContext != context || !userId.equals(self.getUserId()))) {
            self = UserDao.getInstance().queryUser(userId);
            selfContext = context;
        }
        // With no stored id, the result is null even if a user is still cached.
        return userId == null ? null : self;
    }

    public UserStatus getSelfStatus() {
        UserStatus status = new UserStatus();
        // Null when no token is stored.
        status.accessToken = prefs(context).getString(KEY_TOKEN, null);
        return status;
    }

    public boolean isLoggedIn() {
        // Needs both a user and a non-empty token.
        return getSelf() != null && !TextUtils.isEmpty(getSelfStatus().accessToken);
    }

    /** Keeps the user who just logged in, with its session token and its chat account's password. */
    public void setSelf(User user, String accessToken, String xmppPassword) {
        UserDao.getInstance().saveUser(user);
        // Clears the cache so the next getSelf reads the user just saved. apply updates the
        // in-memory preferences at once, so the new id is visible straight away.
        self = null;
        prefs(context).edit().putString(KEY_SELF, user.getUserId()).putString(KEY_TOKEN, accessToken)
                .putString(KEY_XMPP_PASSWORD, xmppPassword).apply();
    }

    /** The chat connection has been started. */
    public boolean isServiceReady() {
        // True once XmppManager holds a user id, whether or not it is connected.
        return XmppManager.getInstance().getUserId() != null;
    }

    /** Starts the chat connection: logs the user in to the chat server. */
    public void bindCoreService() {
        // Requires a logged-in user; with none, getSelf is null and this throws. The password is
        // "" when none is stored.
        User self = getSelf();
        ConfigBean config = getConfig();
        XmppManager.getInstance().login(context, self.getUserId(), prefs(context).getString(KEY_XMPP_PASSWORD, ""),
                config.xmppHost, config.xmppPort, config.xmppDomain);
    }

    /** Connected and logged in to the chat server. */
    public boolean isLogin() {
        return XmppManager.getInstance().isAuthenticated();
    }

    /** Logs in to the chat server again when the connection is down. */
    public void autoReconnect(Activity activity) {
        // Logs in again only when the chat server has not authenticated the user but the app has a
        // session.
        if (!isLogin() && isLoggedIn()) {
            bindCoreService();
        }
    }

    public void sendChatMessage(String toUserId, ChatMessage message) {
        XmppManager.getInstance().sendChatMessage(toUserId, message);
    }

    public void sendMucChatMessage(String roomJid, ChatMessage message) {
        XmppManager.getInstance().sendRoomMessage(roomJid, message);
    }

    /** Creates a room named name, invites the users members to it and returns its jid. */
    public String createMucRoom(String name, String... members) {
        return XmppManager.getInstance().createRoom(name, members);
    }

    /** Joins a room, getting the messages sent after lastTimeSend (seconds). */
    public void joinMucChat(String roomJid, long lastTimeSend) {
        XmppManager.getInstance().joinRoom(roomJid, lastTimeSend);
    }

    /** Leaves a room. */
    public void removeRoom(String roomJid) {
        XmppManager.getInstance().leaveRoom(roomJid);
    }
}
