package com.solratra.weichat.ui.meetting.ViewContainer.openvcall.ui.layout;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

import com.solratra.weichat.ui.meetting.MeettingVoiceActivity.Participant;
import com.solratra.weichat.ui.meetting.ViewContainer.adapter.ViewItemInfo;
import com.solratra.weichat.ui.meetting.ViewContainer.adapter.listener.RecyclerTouchListener;

import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Two-column vertical grid of meeting members. The adapter is built on the first init call
 * and reused on every later call.
 */
public class GridVoiceViewContainer extends RecyclerView {

    private GridVoiceViewContainerAdapter adapter;

    @SuppressWarnings("unused")
    private static final Logger LOG = LoggerFactory.getLogger(GridVoiceViewContainer.class);

    public GridVoiceViewContainer(Context context) {
        super(context);
    }

    public GridVoiceViewContainer(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public GridVoiceViewContainer(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setItemEventHandler(RecyclerTouchListener.ItemClickListener handler) {
        addOnItemTouchListener(new RecyclerTouchListener(getContext(), handler));
    }

    private boolean initAdapter(Activity context, int localUid, HashMap<Integer, Participant> members) {
        if (adapter == null) {
            adapter = new GridVoiceViewContainerAdapter(context, localUid, members);
            adapter.setHasStableIds(true);
            return true;
        } else return false;
    }

    /**
     * The first call builds the adapter from members. Later calls keep it and pass in the new
     * local uid and members with init true, so item sizes are worked out again from the display.
     */
    public void init(Activity context, int localUid, HashMap<Integer, Participant> members) {
        if (!initAdapter(context, localUid, members)) {
            adapter.setLocalUid(localUid);
            adapter.updateMembers(members, true);
        }

        setAdapter(adapter);
        if (getItemDecorationCount() == 0) { // one spacing decoration, however often init runs
            addItemDecoration(new GridSpacingItemDecoration(2, 50, true));
        }
        setLayoutManager(new GridLayoutManager(context.getApplicationContext(), 2, GridLayoutManager.VERTICAL, false));

        adapter.notifyDataSetChanged();
    }

    /**
     * Does nothing until init has created the adapter.
     */
    public void setParticipants(HashMap<Integer, Participant> members, int localUid) {
        if (adapter == null)
            return;

        adapter.refreshMembers(members, localUid);
        requestLayout();
    }

    /**
     * Like refresh, this needs init to have run first, because adapter is null until then;
     * getItemCount is 0 until then.
     */
    public ViewItemInfo getItem(int position) {
        return adapter.getItem(position);
    }

    public int getItemCount() {
        return adapter == null ? 0 : adapter.getItemCount();
    }

    public void refresh() {
        adapter.notifyDataSetChanged();
    }

    /**
     * Returns null for a null grid. The cast assumes the holder came from the voice adapter.
     */
    public static VoiceItemHolder getHolder(RecyclerView grid, int index) {
        if (grid == null)
            return null;
        return (VoiceItemHolder) grid.findViewHolderForAdapterPosition(index);
    }

    public class GridSpacingItemDecoration extends ItemDecoration {

        private int spanCount;
        private int spacing;
        private boolean includeEdge;

        public GridSpacingItemDecoration(int spanCount, int spacing, boolean includeEdge) {
            this.spanCount = spanCount;
            this.spacing = spacing;
            this.includeEdge = includeEdge;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            int position = parent.getChildAdapterPosition(view); // item position
            int column = position % spanCount; // item column

            if (includeEdge) {
                // With spacing 50 and two columns, column 0 gets left 50 and right 25, and column
                // 1 gets left 25 and right 50. Integer division truncates each term.
                outRect.left = spacing - column * spacing / spanCount;
                outRect.right = (column + 1) * spacing / spanCount; // (column + 1) * ((1f / spanCount) * spacing)

                // With spacing 50 and two columns this is 25, and only the first row gets it.
                if (position < spanCount) { // top edge
                    outRect.top = spacing / spanCount;
                }
                outRect.bottom = spacing / spanCount; // item bottom
            } else {
                outRect.left = column * spacing / spanCount; // column * ((1f / spanCount) * spacing)
                outRect.right = spacing - (column + 1) * spacing / spanCount; // spacing - (column + 1) * ((1f /    spanCount) * spacing)
                if (position >= spanCount) {
                    outRect.top = spacing / spanCount; // item top
                }
            }
        }
    }
}
