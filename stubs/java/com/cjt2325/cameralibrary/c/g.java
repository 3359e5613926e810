// Stand-in for the camera library's log helper (the library is not served): c(text) writes a debug line.
package com.cjt2325.cameralibrary.c;

import android.util.Log;

public class g {

    public static void c(String text) {
        Log.d("CJT", text);
    }
}
