package com.solratra.weichat;

import android.util.Log;

public class Logger {

    /** Notes where the caller is. */
    public static void log() {
        StackTraceElement caller = new Throwable().getStackTrace()[1];
        Log.d("weichat", caller.toString());
    }

    public static void error(Throwable e) {
        Log.e("weichat", e.getMessage(), e);
    }
}
