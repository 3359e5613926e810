/*
 * Clock helpers in seconds, and the short time label of a conversation row. formatTime gives
 * "HH:mm" for today, the yesterday string for the day before, "MM-dd" for earlier days in the same
 * year, and "yyyy-MM-dd" otherwise.
 */
package com.solratra.weichat.util;

import android.content.Context;

import com.solratra.weichat.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class TimeUtil {

    public static long currentTimeSeconds() {
        // Integer division drops the milliseconds.
        return System.currentTimeMillis() / 1000;
    }

    public static double currentTimeDouble() {
        // Keeps the milliseconds as a fraction: 1500 ms past a whole second adds .5.
        return System.currentTimeMillis() / 1000.0;
    }

    /** A message time (seconds) as a conversation row shows it: the hour today, "yesterday", else the date. */
    public static String formatTime(Context ctx, long timeSend) {
        // A zero or negative time gives an empty label.
        if (timeSend <= 0) {
            return "";
        }
        Calendar time = Calendar.getInstance();
        // timeSend is a long, so the product in milliseconds does not overflow.
        time.setTimeInMillis(timeSend * 1000);
        Calendar today = Calendar.getInstance();
        // Year difference times 366 plus the day-of-year difference; within one year this is
        // exact, e.g. today day 45 and a message on day 44 give 1.
        int days = (today.get(Calendar.YEAR) - time.get(Calendar.YEAR)) * 366
                + today.get(Calendar.DAY_OF_YEAR) - time.get(Calendar.DAY_OF_YEAR);
        String pattern = days == 0 ? "HH:mm" : today.get(Calendar.YEAR) == time.get(Calendar.YEAR) ? "MM-dd" : "yyyy-MM-dd";
        // The yesterday check comes before the pattern, so a one-day gap never shows a time or
        // date.
        return days == 1 ? ctx.getString(R.string.yesterday) : new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(timeSend * 1000));
    }
}
