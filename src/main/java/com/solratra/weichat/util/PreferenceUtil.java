/*
 * Reads and writes typed values in one private preferences file named "settings"; every method
 * goes through prefs, so all keys share that file. Writes use apply, which updates the in-memory
 * values at once and saves to disk in the background, so a read right after a put already sees the
 * new value.
 */
package com.solratra.weichat.util;

import android.content.Context;
import android.content.SharedPreferences;

/** The app's plain settings. */
public class PreferenceUtil {

    /**
     * The platform caches SharedPreferences per file name, so looking it up on each call returns
     * the same instance.
     */
    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    public static boolean getBoolean(Context ctx, String key, boolean def) {
        return prefs(ctx).getBoolean(key, def);
    }

    public static void putBoolean(Context ctx, String key, boolean value) {
        prefs(ctx).edit().putBoolean(key, value).apply();
    }

    /**
     * A missing key reads as 0.
     */
    public static int getInt(Context ctx, String key) {
        return getInt(ctx, key, 0);
    }

    public static int getInt(Context ctx, String key, int def) {
        // A key stored under a different type throws ClassCastException rather than returning def.
        return prefs(ctx).getInt(key, def);
    }

    public static void putInt(Context ctx, String key, int value) {
        prefs(ctx).edit().putInt(key, value).apply();
    }

    /**
     * A missing key reads as null; DeviceInfo.getSerial relies on that to know when to create its
     * id.
     */
    public static String getString(Context ctx, String key) {
        return getString(ctx, key, null);
    }

    public static String getString(Context ctx, String key, String def) {
        return prefs(ctx).getString(key, def);
    }

    public static void putString(Context ctx, String key, String value) {
        prefs(ctx).edit().putString(key, value).apply();
    }
}
