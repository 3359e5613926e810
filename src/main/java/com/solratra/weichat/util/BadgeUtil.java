package com.solratra.weichat.util;

import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

public class BadgeUtil {
    /**
     * Shared by every caller, so a click on one button also blocks a quick click on another.
     */
    private static long lastClick;

    /** Shows the count on the badge (99+ above 99), or hides the badge at 0. */
    public static void updateNum(TextView badge, int count) {
        if (count > 0) {
            badge.setText(count > 99 ? "99+" : String.valueOf(count));
            badge.setVisibility(View.VISIBLE);
        } else {
            badge.setVisibility(View.GONE);
        }
    }

    /** True when a click may go ahead: not within a second of the last one that did. */
    public static boolean isFastClick() {
        long now = SystemClock.elapsedRealtime();
        // 0 means no click has gone ahead yet. For clicks at 5000 and 5600 ms the second is
        // refused and lastClick stays 5000, so a click at 6000 goes ahead.
        if (lastClick != 0 && now - lastClick < 1000) {
            return false;
        }
        lastClick = now;
        return true;
    }
}
