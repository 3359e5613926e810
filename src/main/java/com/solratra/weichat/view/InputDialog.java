package com.solratra.weichat.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.EditText;

/** A dialog that asks for one line of text. */
public class InputDialog {

    public interface InputListener {
        void onInput(String content);

        void onCancel();
    }

    /** Shows it with the title and a text above the field; returns it. */
    public static AlertDialog show(Activity activity, String title, String text, InputListener listener) {
        // A new field per call. OK passes its text trimmed, so spaces alone give an empty string;
        // Cancel passes no text.
        EditText edit = new EditText(activity);
        return new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(text)
                .setView(edit)
                .setPositiveButton(android.R.string.ok, (d, which) -> listener.onInput(edit.getText().toString().trim()))
                .setNegativeButton(android.R.string.cancel, (d, which) -> listener.onCancel())
                .show();
    }
}
