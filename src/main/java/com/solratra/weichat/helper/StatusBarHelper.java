package com.solratra.weichat.helper;

import android.view.Window;
import android.view.WindowManager;

/** The status bar over a screen. */
public class StatusBarHelper {

    /** The screen draws under a see-through status bar. */
    public static void setTranslucent(Window window) {
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
    }
}
