package com.solratra.weichat.ui.mucfile;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateFormatter {

    /** The time (ms since 1970) in the pattern, e.g. "MM-dd HH:mm". */
    public static String format(long millis, String pattern) {
        // A new SimpleDateFormat on every call, since one is not thread-safe; it uses the default
        // locale and time zone.
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(millis));
    }
}
