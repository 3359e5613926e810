package com.solratra.weichat.helper;

import android.text.InputType;
import android.widget.EditText;
import android.widget.ToggleButton;

/** The eye toggle beside a password field shows or hides the password. */
public class PasswordEyeBinder {

    public static void bind(EditText passwordEdit, ToggleButton eye) {
        eye.setOnCheckedChangeListener((button, visible) -> {
            // TYPE_CLASS_TEXT is needed alongside the variation, because a variation alone sets no
            // input class.
            passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT
                    | (visible ? InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD : InputType.TYPE_TEXT_VARIATION_PASSWORD));
            // Changing the input type moves the cursor to the start, so it is put back at the end.
            passwordEdit.setSelection(passwordEdit.getText().length());
        });
    }
}
