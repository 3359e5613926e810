/*
 * A RecyclerView that lays out a group call's video tiles as a grid. setup builds a new
 * LayoutAdapter over the call's video holders and picks the column count from its tile count.
 * Later updates go to that same adapter.
 */
package com.solratra.weichat.call.openvcall.ui.layout;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

import com.solratra.weichat.call.ImVideoCallActivity.VideoHolder;
import com.solratra.weichat.call.propeller.VideoStreamItem;
import com.solratra.weichat.ui.meetting.ViewContainer.adapter.listener.RecyclerTouchListener;

import java.util.HashMap;

/** A group call's video tiles in a grid that fills the screen, the local user's first. */
public class GridVideoViewContainer extends RecyclerView {
    private LayoutAdapter adapter;

    public GridVideoViewContainer(Context context) {
        super(context);
    }

    public GridVideoViewContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GridVideoViewContainer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setItemEventHandler(RecyclerTouchListener.ItemClickListener handler) {
        // Each call adds another touch listener, and earlier ones stay attached.
        addOnItemTouchListener(new RecyclerTouchListener(getContext(), handler));
    }

    /** Shows a tile for each of views, afresh. */
    public void setup(Activity activity, int localUid, HashMap<Integer, VideoHolder> views, HashMap<Integer, String> userIds,
                      boolean broadcastMode) {
        // The adapter starts with 0 as the uid shown big; only single row mode changes it.
        adapter = new LayoutAdapter(activity, localUid, 0, views, userIds);
        // The column count comes from the tiles present at setup, so 3 tiles give 2 columns;
        // updateLayout does not change the count.
        setLayoutManager(new GridLayoutManager(activity, LayoutAdapter.columns(adapter.getItemCount())));
        setAdapter(adapter);
    }

    public void updateLayout(HashMap<Integer, VideoHolder> views, HashMap<Integer, String> userIds, int uid,
                             HashMap<Integer, Integer> flags, HashMap<Integer, Integer> volumes) {
        // setup must run first, because adapter is null until then.
        adapter.updateLayout(views, userIds, uid, flags, volumes);
    }

    public VideoStreamItem getItem(int position) {
        return adapter.getItem(position);
    }
}
