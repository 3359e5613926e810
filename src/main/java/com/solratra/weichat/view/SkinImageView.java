package com.solratra.weichat.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/** An icon of the title bar. */
public class SkinImageView extends ImageView {

    /**
     * Made only by layout inflation, which supplies the attributes.
     */
    public SkinImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
