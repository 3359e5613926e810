package com.solratra.weichat.helper;

import android.app.ProgressDialog;
import android.content.Context;

/** The one "please wait" dialog shown while a request runs. */
public class LoadingDialog {
    private static ProgressDialog dialog;

    public static void show(Context ctx) {
        show(ctx, false);
    }

    public static void show(Context ctx, boolean cancelable) {
        dismiss();
        dialog = new ProgressDialog(ctx);
        dialog.setMessage("请稍候...");
        dialog.setCancelable(cancelable);
        dialog.show();
    }

    public static void dismiss() {
        if (dialog != null) {
            try {
                dialog.dismiss();
            } catch (IllegalArgumentException e) {
                // its screen is already gone
            }
            dialog = null;
        }
    }
}
