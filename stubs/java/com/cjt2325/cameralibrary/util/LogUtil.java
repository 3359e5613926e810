// Stand-in for the camera library's log helper (the library is not served): i(text) writes a log line.
package com.cjt2325.cameralibrary.util;

import android.util.Log;

public class LogUtil {

    public static void i(String text) {
        Log.i("CJT", text);
    }
}
