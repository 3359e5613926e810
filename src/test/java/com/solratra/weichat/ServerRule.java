package com.solratra.weichat;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.solratra.weichat.bean.LoginRegisterResult;
import com.solratra.weichat.bean.message.ChatMessage;
import com.solratra.weichat.helper.LoginResultHandler;
import com.solratra.weichat.ui.base.CoreManager;
import com.solratra.weichat.util.BadgeUtil;
import com.solratra.weichat.util.EncryptUtil;
import com.solratra.weichat.xmpp.XmppConnectionState;
import com.solratra.weichat.xmpp.XmppManager;
import com.xuan.xuanhttplibrary.okhttp.result.ObjectResult;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import apiserver.ApiServer;

/** Starts the API server stand-in for a test, points the app at it, and drives screens. */
public class ServerRule extends ExternalResource {
    public ApiServer server;
    private final XmppRule xmpp;

    public ServerRule() {
        this(null);
    }

    /** With the chat server that xmpp runs, which must start first. */
    public ServerRule(XmppRule xmpp) {
        this.xmpp = xmpp;
    }

    @Override
    protected void before() throws Exception {
        ReflectionHelpers.setStaticField(BadgeUtil.class, "lastClick", 0L);   // a new start of the app: no tap yet
        server = new ApiServer(0, 0, Collections.singleton("INVITE1"));
        if (xmpp != null) {
            server.xmpp(xmpp.port);
        }
        // Any XmppRule port is set before start. address() reads server.port(), so useServer must
        // come after start.
        server.start();
        useServer(address());
    }

    /** Points the app at the API server there, as the server setting does, and waits for its config. */
    public static void useServer(String address) throws Exception {
        CoreManager.setServerAddress(MyApplication.getContext(), address);
        boolean[] loaded = {false};
        // waitFor idles the main looper between checks, so a callback posted there can set loaded.
        CoreManager.loadServerConfig(MyApplication.getContext(), () -> loaded[0] = true);
        waitFor(() -> loaded[0]);
    }

    @Override
    protected void after() {
        // Logs the app out of chat before stopping the API server. Any XmppRule stops its own
        // server.
        XmppManager.getInstance().logout();
        server.stop();
    }

    public String address() {
        return "http://127.0.0.1:" + server.port() + "/";
    }

    /** Registers a user straight at the server, as another device would; returns its data. */
    public JSONObject register(String phone, String password, String nickName) throws Exception {
        // The phone and the encrypted password are sent as they are. Only the nickname is
        // URL-encoded.
        return post("user/register", "areaCode=86&telephone=" + phone + "&password=" + EncryptUtil.encrypt(password)
                + "&nickname=" + URLEncoder.encode(nickName, "UTF-8")).getJSONObject("data");
    }

    /** Registers a user and logs it in on this device as the login screens do (no chat server); returns its data. */
    public JSONObject logIn(String phone, String password, String nickName) throws Exception {
        JSONObject user = register(phone, password, nickName);
        ObjectResult<LoginRegisterResult> result = new ObjectResult<>();
        // The register reply's data goes through the same handler a login reply does, so the
        // device keeps this user as logged in.
        result.setData(user.toJavaObject(LoginRegisterResult.class));
        CoreManager coreManager = new CoreManager(MyApplication.getContext());
        if (!LoginResultHandler.saveLoginResult(MyApplication.getContext(), coreManager, phone, EncryptUtil.encrypt(password), result)) {
            throw new AssertionError("not logged in");
        }
        return user;
    }

    /** Registers a user and logs it in on the app, as a login reply does; returns it once it is on the chat server. */
    public JSONObject loginApp(String phone, String nickName) throws Exception {
        // Every user logged in this way has the password secret1.
        JSONObject user = logIn(phone, "secret1", nickName);
        MyApplication.getInstance().initAfterLogin();
        // Returns only once the app's chat connection is AUTHENTICATED, within waitFor's limit.
        waitFor(() -> XmppConnectionState.state == XmppConnectionState.AUTHENTICATED);
        return user;
    }

    /** Posts the form to the server (as another client would) and returns the reply. */
    public JSONObject post(String path, String form) throws Exception {
        return send(address() + path, form);
    }

    /** Calls an endpoint with the user's token and these parameters, as a client does; returns the reply. */
    public static JSONObject call(String url, String token, String... namesAndValues) throws Exception {
        StringBuilder form = new StringBuilder("access_token=" + token);
        // namesAndValues alternate name and value: ("text", "hi") adds &text=hi. Values are
        // URL-encoded but names are not. An odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < namesAndValues.length; i += 2) {
            form.append('&').append(namesAndValues[i]).append('=').append(URLEncoder.encode(namesAndValues[i + 1], "UTF-8"));
        }
        return send(url, form.toString());
    }

    private static JSONObject send(String url, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // setDoOutput makes this a POST. getInputStream throws IOException on an HTTP error
        // status, so a failing endpoint fails the test.
        c.setDoOutput(true);
        c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        try (InputStream in = c.getInputStream()) {
            return JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** A text message as the app keeps it. */
    public static ChatMessage textMessage(String packetId, String content, long timeSend) {
        ChatMessage message = new ChatMessage();
        message.setPacketId(packetId);
        message.setType(ChatMessage.TYPE_TEXT);
        message.setContent(content);
        message.setTimeSend(timeSend);
        return message;
    }

    /** Lets the main looper run until the condition holds (replies arrive on other threads). */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // Up to 1500 rounds with a 20 ms sleep each, about 30 seconds plus looper time. Replies
        // posted to the main looper run only when it is idled.
        for (int i = 0; i < 1500 && !condition.call(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        // One last idle and check, so a condition met during the final sleep still passes.
        ShadowLooper.idleMainLooper();
        if (!condition.call()) {
            throw new AssertionError("timed out; last toast: " + ShadowToast.getTextOfLatestToast());
        }
    }

    /** The intent of the screen that the given one started last. */
    public static Intent started(Activity from) {
        Intent intent = Shadows.shadowOf(from).getNextStartedActivity();
        if (intent == null) {
            throw new AssertionError(from.getClass().getSimpleName() + " started no screen");
        }
        return intent;
    }

    /** Opens the screen that the given one started last, as Android would. */
    public static Activity next(Activity from) throws Exception {
        return open(started(from));
    }

    /** Opens the screen by its intent, as another screen would start it. */
    public static Activity open(Class<? extends Activity> screen) throws Exception {
        return open(new Intent(MyApplication.getContext(), screen));
    }

    /** Creates the activity that the intent names, and lets it start. */
    public static Activity open(Intent intent) throws Exception {
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // setup() runs create, start, resume and visible. The idle then runs what those steps
        // posted.
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /**
     * Sets the text directly, with no key events.
     */
    public static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /** The text that the view with that id under root shows. */
    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    public static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    public static String text(Dialog dialog, int id) {
        return text(dialog.getWindow().getDecorView(), id);
    }

    /** A pull down the screen, as a person refreshes a list. */
    public static void pullDown(View refreshLayout) {
        long t = SystemClock.uptimeMillis();
        // Down at y 10, then move and up at y 400, all at x 100 and at the same time: a 390-pixel
        // drag.
        for (int[] e : new int[][]{{MotionEvent.ACTION_DOWN, 10}, {MotionEvent.ACTION_MOVE, 400}, {MotionEvent.ACTION_UP, 400}}) {
            refreshLayout.dispatchTouchEvent(MotionEvent.obtain(t, t, e[0], 100, e[1], 0));
        }
    }

    /** A person's tap: a second after whatever came before (quicker taps are dropped). */
    public static void click(Activity activity, int id) {
        // Moving the looper clock a second forward keeps two calls in a row from counting as one
        // quick double tap.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        View view = activity.findViewById(id);
        view.performClick();
        ShadowLooper.idleMainLooper();
    }
}
