/*
 * Reports whether the app was built debuggable by testing FLAG_DEBUGGABLE in the application's
 * flags.
 */
package com.solratra.weichat;

import android.content.pm.ApplicationInfo;

public class DebugUtil {

    /** A debuggable build. */
    public static boolean isDebug() {
        return (MyApplication.getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }
}
