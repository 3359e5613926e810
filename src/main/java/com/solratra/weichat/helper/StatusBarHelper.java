package com.solratra.weichat.helper;

import android.graphics.Color;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

/** The status bar of a screen that draws under it. */
public class StatusBarHelper {

    /** A transparent status bar over the screen's own content. */
    public static void setTransparentStatusBar(Window window) {
        // Without this flag the window ignores setStatusBarColor.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.TRANSPARENT);
        // The content is laid out under the status bar. LAYOUT_STABLE keeps the insets the same
        // when the bars change.
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
    }
}
