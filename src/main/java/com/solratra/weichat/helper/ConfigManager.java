package com.solratra.weichat.helper;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.solratra.weichat.bean.LoginRegisterResult;
import com.solratra.weichat.util.PreferenceUtil;

/** The logged-in user's settings, as the server gave them at login. */
public class ConfigManager {

    /** The settings saved at the last login (defaults before one). */
    public static LoginRegisterResult.Settings getConfig(Context ctx) {
        // Before the first login nothing is stored, so defaults are returned instead of parsing
        // null.
        String json = PreferenceUtil.getString(ctx, "user_settings");
        return json == null ? new LoginRegisterResult.Settings() : JSON.parseObject(json, LoginRegisterResult.Settings.class);
    }

    public static void saveSettings(Context ctx, LoginRegisterResult.Settings settings) {
        // A reply without settings keeps the ones saved before.
        if (settings != null) {
            PreferenceUtil.putString(ctx, "user_settings", JSON.toJSONString(settings));
        }
    }
}
