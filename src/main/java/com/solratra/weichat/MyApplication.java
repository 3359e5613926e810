package com.solratra.weichat;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.solratra.weichat.helper.LocationHelper;
import com.solratra.weichat.ui.base.CoreManager;
import com.solratra.weichat.util.PreferenceUtil;

public class MyApplication extends Application {
    private static MyApplication instance;
    /** Whether logins name the server cluster area the user picked. */
    public static boolean openCluster = false;
    /** How the last login went; 0 and 3 make a quick re-login download the user's data again. */
    public int loginMode;
    /** The jid of the meeting room being created, "compatible" when none is. */
    public static String lastCreatedRoomJid = "compatible";
    private LocationHelper locationHelper;

    public static MyApplication getInstance() {
        return instance;
    }

    public static Context getContext() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before anything else runs, since getContext() and DebugUtil read this field.
        instance = this;
        locationHelper = new LocationHelper(this);
        // The login check runs only once the server config has loaded, so the chat connection
        // starts after it.
        CoreManager.loadServerConfig(this, () -> {
            if (new CoreManager(this).isLoggedIn()) {
                initAfterLogin();
            }
        });
    }

    public LocationHelper getLocationHelper() {
        return locationHelper;
    }

    public boolean isNetworkActive() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no connectivity service or no active network, the device counts as offline.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** Remembers whether the user has set a payment password. */
    public void initPayPassword(String userId, boolean payPassword) {
        // One key per user id, so several accounts on one device keep separate flags.
        PreferenceUtil.putBoolean(this, "pay_password_" + userId, payPassword);
    }

    /** Keeps a room's settings as the server last gave them. */
    public void saveRoomSettings(String roomJid, int showRead, int allowSendCard, int allowConference,
                                 int allowSpeakCourse, long talkTime) {
        // Stored as one comma-joined string, e.g. "1,0,1,1,0"; readers must split it in this same
        // order, with talkTime last.
        PreferenceUtil.putString(this, "room_settings" + roomJid, showRead + "," + allowSendCard + ","
                + allowConference + "," + allowSpeakCourse + "," + talkTime);
    }

    /** Runs once a user has logged in: connects to the chat server. */
    public void initAfterLogin() {
        new CoreManager(this).bindCoreService();
    }
}
