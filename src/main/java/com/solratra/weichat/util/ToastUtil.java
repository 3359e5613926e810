package com.solratra.weichat.util;

import android.content.Context;
import android.widget.Toast;

import com.solratra.weichat.R;

public class ToastUtil {

    public static void showToast(Context ctx, String text) {
        // Short duration.
        Toast.makeText(ctx, text, Toast.LENGTH_SHORT).show();
    }

    public static void showToast(Context ctx, int resId) {
        // resId must name a string resource.
        showToast(ctx, ctx.getString(resId));
    }

    /** A request that could not reach the server. */
    public static void showNetError(Context ctx) {
        showToast(ctx, R.string.net_exception);
    }

    /** A reply that could not be read. */
    public static void showDataError(Context ctx) {
        showToast(ctx, R.string.data_exception);
    }
}
