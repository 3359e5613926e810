package com.solratra.weichat.util;

import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import java.util.Map;
import java.util.WeakHashMap;

public class BadgeUtil {
    private static final long CLICK_INTERVAL_MS = 500;
    private static final Map<View, Long> lastClicks = new WeakHashMap<>();

    /** False for a tap on a view that was tapped less than half a second ago (a double tap). */
    public static boolean canClick(View view) {
        long now = SystemClock.uptimeMillis();
        Long last = lastClicks.get(view);
        if (last != null && now - last < CLICK_INTERVAL_MS) {
            return false;
        }
        lastClicks.put(view, now);
        return true;
    }

    /** Shows the count on the badge (99+ above 99), or hides the badge at 0. */
    public static void updateNum(TextView badge, int count) {
        if (count > 0) {
            badge.setText(count > 99 ? "99+" : String.valueOf(count));
            badge.setVisibility(View.VISIBLE);
        } else {
            badge.setVisibility(View.GONE);
        }
    }
}
