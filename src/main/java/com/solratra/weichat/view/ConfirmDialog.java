package com.solratra.weichat.view;

import android.app.AlertDialog;
import android.content.Context;

/** A dialog that asks to confirm: a title, a text, and cancel and confirm buttons. */
public class ConfirmDialog {

    public interface ConfirmListener {
        void onConfirm();

        void onCancel();
    }

    private final AlertDialog.Builder builder;

    public ConfirmDialog(Context context) {
        builder = new AlertDialog.Builder(context);
    }

    /** Sets what it says; a null button text is the usual cancel or OK. */
    public void setContent(String title, String content, String cancel, String confirm, ConfirmListener listener) {
        // The listener must not be null when a button is tapped. Closing the dialog with back
        // calls neither method.
        builder.setTitle(title).setMessage(content)
                .setNegativeButton(cancel != null ? cancel : builder.getContext().getString(android.R.string.cancel),
                        (d, which) -> listener.onCancel())
                .setPositiveButton(confirm != null ? confirm : builder.getContext().getString(android.R.string.ok),
                        (d, which) -> listener.onConfirm());
    }

    public void show() {
        // Each call builds and shows a new dialog from the builder's current settings, so
        // setContent must come first.
        builder.show();
    }
}
