/*
 * An EditText subclass with no behavior of its own; layouts create it through the two-argument
 * constructor.
 */
package com.solratra.weichat.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/** The search field. */
public class ClearEditText extends EditText {

    public ClearEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
