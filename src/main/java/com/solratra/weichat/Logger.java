package com.solratra.weichat;

import android.util.Log;

public class Logger {

    public static void error(Throwable e) {
        Log.e("weichat", e.getMessage(), e);
    }
}
