package com.solratra.weichat.call.openvcall.ui.layout;

import android.app.Activity;
import android.util.DisplayMetrics;

import com.solratra.weichat.call.ImVideoCallActivity.VideoHolder;
import com.solratra.weichat.call.propeller.VideoStreamItem;

import java.util.HashMap;
import java.util.Iterator;

/**
 * The tiles of a call's members over their video holders, the local user's first: a grid that
 * shares the screen, or (single row mode) a row of small tiles without the member shown big.
 */
public class LayoutAdapter extends VideoGridAdapter {
    private int firstUid;
    private boolean singleRowMode;

    public LayoutAdapter(Activity activity, int localUid, int firstUid, HashMap<Integer, VideoHolder> views,
                         HashMap<Integer, String> userIds) {
        super(activity, localUid, views, userIds);
        this.firstUid = firstUid;
    }

    /** The columns of a grid of count tiles: one up to two tiles, two up to four, then three. */
    static int columns(int count) {
        // 1 to 2 tiles give 1 column, 3 to 4 give 2, and 5 or more give 3.
        return count <= 2 ? 1 : count <= 4 ? 2 : 3;
    }

    public void setSingleRowMode(boolean singleRowMode) {
        this.singleRowMode = singleRowMode;
        // Drops before resizing, so the sizes are worked out without the member shown big. Turning
        // the mode off restores no tile until the next update.
        dropFirst();
        resize();
    }

    /** The member shown big, whom the row leaves out. */
    public int getCurrentUid() {
        return firstUid;
    }

    public VideoStreamItem getItem(int position) {
        return items.get(position);
    }

    @Override
    protected void rebuildItems(HashMap<Integer, VideoHolder> views, HashMap<Integer, String> userIds, boolean noFatalThenAdd) {
        VideoLayoutUtils.layoutSurfaceViews(items, views, userIds, localUid);
        resize();
    }

    /** Brings the tiles up to views; in single row mode uid becomes the member shown big. */
    @Override
    public void updateLayout(HashMap<Integer, VideoHolder> views, HashMap<Integer, String> userIds, int uid,
                             HashMap<Integer, Integer> flags, HashMap<Integer, Integer> volumes) {
        if (singleRowMode) {
            // Only the row follows uid; the grid keeps firstUid.
            firstUid = uid;
        }
        VideoLayoutUtils.layoutSurfaceViewsExcept(items, views, userIds, localUid, flags, volumes, null, singleRowMode ? uid : 0);
        dropFirst();
        resize();
        notifyDataSetChanged();
    }

    private void dropFirst() {
        // The condition holds singleRowMode, so outside the row nothing is removed.
        for (Iterator<VideoStreamItem> iterator = items.iterator(); singleRowMode && iterator.hasNext(); ) {
            if (iterator.next().uid == firstUid) {
                iterator.remove();
            }
        }
    }

    private void resize() {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        if (singleRowMode) {
            // Four tiles across at 3:4: 1080 px wide gives 270 by 360.
            itemWidth = metrics.widthPixels / 4;
            itemHeight = itemWidth * 4 / 3;
        } else {
            int columns = columns(items.size());
            itemWidth = metrics.widthPixels / columns;
            // Rows are the tile count divided by columns, rounded up: 5 tiles in 3 columns make 2
            // rows, 960 px each on a 1920 px screen. max avoids dividing by zero with no tiles.
            itemHeight = metrics.heightPixels / Math.max(1, (items.size() + columns - 1) / columns);
        }
    }
}
