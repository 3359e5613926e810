package com.solratra.weichat.util;

import android.view.View;
import android.widget.TextView;

public class BadgeUtil {
    /** Shows the count on the badge (99+ above 99), or hides the badge at 0. */
    public static void updateNum(TextView badge, int count) {
        if (count > 0) {
            badge.setText(count > 99 ? "99+" : String.valueOf(count));
            badge.setVisibility(View.VISIBLE);
        } else {
            badge.setVisibility(View.GONE);
        }
    }

    private static final long CLICK_INTERVAL = 500;
    private static long lastClickTime = -CLICK_INTERVAL;

    /** True when a click may go ahead: the last one was at least CLICK_INTERVAL ms ago (a quick second tap is dropped). */
    public static boolean isFastClick() {
        long now = System.currentTimeMillis();
        boolean allowed = now - lastClickTime >= CLICK_INTERVAL;
        lastClickTime = now;
        return allowed;
    }
}
