package com.solratra.weichat.helper;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;

import com.solratra.weichat.view.InputDialog;

/** The one "please wait" dialog shown while a request runs. */
public class LoadingDialog {
    /**
     * Static, so only one dialog can be up at a time, whichever screen opened it.
     */
    private static ProgressDialog dialog;

    public static void show(Context ctx) {
        show(ctx, false);
    }

    public static void show(Context ctx, boolean cancelable) {
        // Closes any earlier dialog first, so it is never left showing without a reference.
        dismiss();
        dialog = new ProgressDialog(ctx);
        dialog.setMessage("请稍候...");
        dialog.setCancelable(cancelable);
        dialog.show();
    }

    /** Asks for a line of text (see InputDialog). */
    public static void showInputDialog(Activity activity, String title, String text, InputDialog.InputListener listener) {
        InputDialog.show(activity, title, text, listener);
    }

    public static void dismiss() {
        if (dialog != null) {
            try {
                // Throws IllegalArgumentException when the dialog's window has already gone with
                // its screen.
                dialog.dismiss();
            } catch (IllegalArgumentException e) {
                // its screen is already gone
            }
            // Cleared even after a failure, so a later dismiss() does nothing.
            dialog = null;
        }
    }
}
