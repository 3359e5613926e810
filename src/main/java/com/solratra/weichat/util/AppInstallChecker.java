package com.solratra.weichat.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.provider.Settings;

public class AppInstallChecker {

    public static boolean isAppInstalled(Context ctx, String packageName) {
        try {
            ctx.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** The app may show windows over other apps (a floating call window). */
    public static boolean canDrawOverlays(Context ctx) {
        return Settings.canDrawOverlays(ctx);
    }
}
