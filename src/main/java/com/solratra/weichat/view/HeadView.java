package com.solratra.weichat.view;

import android.content.Context;
import android.util.AttributeSet;

/** A user's or a room's avatar in a list row. */
public class HeadView extends CircleImageView {

    /**
     * Made only by layout inflation; there is no code-only constructor.
     */
    public HeadView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
