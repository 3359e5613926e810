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
}
