/*
 * Lays members out two per row. `updateMembers` merges the member map into `items` through
 * `VoiceViewRenderer.updateItems`. On init, or while the size is still zero, it also derives the
 * cell size from the display metrics. `refreshMembers` merges through `updateItemsFor` and then
 * asks for a full redraw half a second later.
 */
package com.solratra.weichat.ui.meetting.ViewContainer.openvcall.ui.layout;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.solratra.weichat.ui.meetting.MeettingVoiceActivity;
import com.solratra.weichat.ui.meetting.MeettingVoiceActivity.Participant;
import com.solratra.weichat.ui.meetting.ViewContainer.adapter.ViewItemInfo;

import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GridVoiceViewContainerAdapter extends BaseVoiceViewAdapter {
    private final static Logger LOG = LoggerFactory.getLogger(GridVoiceViewContainerAdapter.class);

    public GridVoiceViewContainerAdapter(Activity ctx, int localUid, HashMap<Integer, Participant> members) {
        super(ctx, localUid, members);
        // Masking with 0xFFFFFFFFL logs the uid as unsigned; for example, -1 prints as 4294967295.
        LOG.debug("GridVoiceViewContainerAdapter " + (localUid & 0xFFFFFFFFL));
    }

    @Override
    public void updateMembers(HashMap<Integer, Participant> members, boolean init) {
        VoiceViewRenderer.updateItems(items, members, localUid);

        // Example: width 1080, height 1920, density 3 gives pixWidth 980, itemWidth 490 and
        // itemHeight (int)(180 + 5) = 185; either branch yields these values.
        if (init || itemWidth == 0 || itemHeight == 0) {
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            DisplayMetrics metrics = new DisplayMetrics();
            wm.getDefaultDisplay().getMetrics(metrics);

            // 100 pixels are held back from the screen width before it is split between the two
            // cells in a row.
            int pixWidth = metrics.widthPixels - 100;
            int itemsPerRow = 2;

            if (pixWidth > metrics.heightPixels) { // landscape
                itemWidth = pixWidth / itemsPerRow;
                itemHeight = (int) (metrics.density * 60 + 5);
            } else {
                itemWidth = pixWidth / itemsPerRow;
                itemHeight = (int) (metrics.density * 60 + 5);
            }
        }
    }

    @Override
    public void refreshMembers(HashMap<Integer, MeettingVoiceActivity.Participant> members, int localUid) {
        setLocalUid(localUid);
        VoiceViewRenderer.updateItemsFor(items, members, localUid);
        // `new Handler()` binds to the calling thread's Looper, so this must run on a thread that
        // has one, and the notify runs there. `items` already holds the merged data, but the view
        // is only told 500 ms later.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                notifyDataSetChanged();
            }
        }, 500);

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return super.onCreateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Throws IndexOutOfBoundsException for a position outside `items`.
     */
    public ViewItemInfo getItem(int position) {
        return items.get(position);
    }
}
