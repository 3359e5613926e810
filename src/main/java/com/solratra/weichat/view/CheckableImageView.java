/*
 * Adds a checked flag to an ImageView and reports it as state_checked in the drawable state, so a
 * state-list drawable can show a different picture when checked.
 */
package com.solratra.weichat.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/** An image that is checked or not, shown through the drawable's checked state. */
public class CheckableImageView extends ImageView {
    private static final int[] CHECKED = {android.R.attr.state_checked};
    private boolean checked;

    public CheckableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
        // Makes the view rebuild its state through onCreateDrawableState and hand it to the
        // drawable; without it the picture would not change.
        refreshDrawableState();
    }

    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        // One extra slot is reserved so mergeDrawableStates has room for CHECKED.
        int[] state = super.onCreateDrawableState(extraSpace + 1);
        return checked ? mergeDrawableStates(state, CHECKED) : state;
    }
}
