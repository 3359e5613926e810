/*
 * Thin wrappers over android.util.Log that write every entry under the tag "weichat". Plain notes,
 * caller locations and intents go out at debug level; reports and throwables go out at error
 * level.
 */
package com.solratra.weichat;

import android.content.Intent;
import android.util.Log;

public class Logger {

    /** Notes where the caller is. */
    public static void log() {
        // Index 1 of a fresh Throwable's stack is the method that called log(); index 0 is log()
        // itself.
        StackTraceElement caller = new Throwable().getStackTrace()[1];
        Log.d("weichat", caller.toString());
    }

    public static void error(Throwable e) {
        Log.e("weichat", e.getMessage(), e);
    }

    public static void log(String message) {
        Log.d("weichat", message);
    }

    public static void logIntent(Intent intent) {
        // A null intent logs "null" as its extras instead of throwing.
        Log.d("weichat", "intent " + intent + " extras " + (intent == null ? null : intent.getExtras()));
    }

    /** A fault worth the developers' notice. */
    public static void report(String message) {
        Log.e("weichat", message);
    }

    public static void error(String message, Throwable e) {
        Log.e("weichat", message, e);
    }
}
