/*
 * Turns touches on a RecyclerView's items into click, long-press and double-tap callbacks by
 * feeding them to a GestureDetector. onInterceptTouchEvent stores the RecyclerView and passes
 * events to the detector. The detector callbacks then use that stored view to find the item under
 * the touch and its adapter position. It never intercepts, so scrolling and the items' own touch
 * handling continue unchanged.
 */
package com.solratra.weichat.ui.meetting.ViewContainer.adapter.listener;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class RecyclerTouchListener implements RecyclerView.OnItemTouchListener {

    private ItemClickListener listener;
    private RecyclerView recyclerView;
    /**
     * Created once and reused for every gesture, so it keeps the down-to-up state that tap,
     * long-press and double-tap detection need.
     */
    private GestureDetector gestureDetector;

    public interface ItemClickListener {
        void onItemClick(View child, int position);

        void onItemLongClick(View child, int position);

        void onItemDoubleTap(View child, int position);
    }

    public RecyclerTouchListener(Context context,
                                 ItemClickListener l) {
        listener = l;
        gestureDetector = new GestureDetector(context,
                new GestureDetector.SimpleOnGestureListener() {

                    @Override
                    public boolean onSingleTapConfirmed(MotionEvent e) {
                        if (recyclerView == null) {
                            return false;
                        }
                        View child = recyclerView.findChildViewUnder(
                                e.getX(), e.getY());
                        if (child != null && listener != null) {
                            // getChildAdapterPosition returns RecyclerView.NO_POSITION (-1) for a
                            // child no longer bound to the adapter, so listeners must check the
                            // position.
                            listener.onItemClick(child,
                                    recyclerView.getChildAdapterPosition(child));
                        }
                        return true;
                    }

                    @Override
                    public void onLongPress(MotionEvent e) {
                        if (recyclerView == null) {
                            return;
                        }
                        View child = recyclerView.findChildViewUnder(
                                e.getX(), e.getY());
                        if (child != null && listener != null) {
                            listener.onItemLongClick(child,
                                    recyclerView.getChildAdapterPosition(child));
                        }
                    }

                    @Override
                    public boolean onDoubleTap(MotionEvent e) {
                        if (recyclerView == null) {
                            return false;
                        }
                        View child = recyclerView.findChildViewUnder(
                                e.getX(), e.getY());
                        if (child != null && listener != null) {
                            listener.onItemDoubleTap(child,
                                    recyclerView.getChildAdapterPosition(child));
                        }
                        return true;
                    }
                });
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        View child = rv.findChildViewUnder(e.getX(), e.getY());
        this.recyclerView = rv;
        // Only events over an item reach the detector, so a move or up that lands between items is
        // never seen by it.
        if (child != null && listener != null) {
            gestureDetector.onTouchEvent(e);
        }
        // Returning false leaves the gesture with the RecyclerView, so onTouchEvent below is never
        // called.
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {

    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

    }

}
