/*
 * showMessage sets the text and a single OK button but does not display the dialog, so callers
 * still call show() afterwards.
 */
package com.solratra.weichat.view;

import android.app.AlertDialog;
import android.content.Context;

/** Tells the user one thing; its button closes it and tells the listener. */
public class TipDialog extends AlertDialog {

    public interface ResultDialogListener {
        void onResult();
    }

    public TipDialog(Context context) {
        super(context);
    }

    public void showMessage(String message) {
        showMessage(message, null);
    }

    public void showMessage(String message, ResultDialogListener listener) {
        setMessage(message);
        // With a listener, back and outside taps cannot close it, so the OK button and its
        // callback are the only way out; without one it can be cancelled.
        setCancelable(listener == null);
        // AlertDialog buttons dismiss the dialog after the click handler runs.
        setButton(BUTTON_POSITIVE, getContext().getString(android.R.string.ok), (dialog, which) -> {
            if (listener != null) {
                listener.onResult();
            }
        });
    }
}
