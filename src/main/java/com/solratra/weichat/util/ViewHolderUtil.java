package com.solratra.weichat.util;

import android.util.SparseArray;
import android.view.View;

/** Finds a list row's child views once, keeping them in the row's tag. */
public class ViewHolderUtil {

    @SuppressWarnings("unchecked")
    public static <T extends View> T get(View row, int id) {
        // The row's tag must be unset or hold this map. Any other tag makes the cast fail.
        SparseArray<View> views = (SparseArray<View>) row.getTag();
        if (views == null) {
            views = new SparseArray<>();
            row.setTag(views);
        }
        View child = views.get(id);
        // A missing id stores null, so it is looked up again on the next call.
        if (child == null) {
            child = row.findViewById(id);
            views.put(id, child);
        }
        return (T) child;
    }
}
