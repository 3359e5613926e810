package com.solratra.weichat.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

public class AppInstallChecker {

    public static boolean isAppInstalled(Context ctx, String packageName) {
        try {
            // Flag 0 asks for no extra package details. An absent package throws
            // NameNotFoundException.
            ctx.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** Whether the app may draw over other apps (a floating window); always before Android 6. */
    public static boolean canDrawOverlays(Context ctx) {
        // Before Android 6 the permission came with installation, so no check is made.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(ctx);
    }
}
