package com.solratra.weichat.call.propeller.ui;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;

/** A list laid out from the right end, whatever the locale's direction. */
public class RtlLinearLayoutManager extends LinearLayoutManager {

    public RtlLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    @Override
    protected boolean isLayoutRTL() {
        // Always right-to-left, so in a horizontal list the first item sits at the right end.
        return true;
    }
}
