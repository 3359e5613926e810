package com.solratra.weichat.helper;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.solratra.weichat.bean.LoginRegisterResult;
import com.solratra.weichat.util.PreferenceUtil;

/** The logged-in user's settings, as the server gave them at login. */
public class ConfigManager {

    public static void saveSettings(Context ctx, LoginRegisterResult.Settings settings) {
        if (settings != null) {
            PreferenceUtil.putString(ctx, "user_settings", JSON.toJSONString(settings));
        }
    }
}
