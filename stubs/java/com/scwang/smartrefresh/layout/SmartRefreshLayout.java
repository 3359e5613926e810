// Stand-in for SmartRefreshLayout (the library is not served): a layout around one scrolling child
// that, pulled down while the child is at its top, shows a refreshing bar and calls the listener
// set with setOnRefreshListener(..); finishRefresh() ends the refresh.
package com.scwang.smartrefresh.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

public class SmartRefreshLayout extends FrameLayout {
    private final int pullDistance;
    private final ProgressBar refreshingBar;
    private OnRefreshListener listener;
    private float downY;
    private boolean refreshing;

    public SmartRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        pullDistance = ViewConfiguration.get(context).getScaledTouchSlop() * 4;
        refreshingBar = new ProgressBar(context);
        refreshingBar.setVisibility(GONE);
        addView(refreshingBar, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.CENTER_HORIZONTAL | Gravity.TOP));
    }

    /** Sets what a pull to refresh calls. */
    public void setOnRefreshListener(OnRefreshListener listener) {
        this.listener = listener;
    }

    /** Ends the refresh. */
    public void finishRefresh() {
        refreshing = false;
        refreshingBar.setVisibility(GONE);
    }

    private boolean contentAtTop() {
        View content = getChildCount() > 1 ? getChildAt(1) : null;
        return content == null || !content.canScrollVertically(-1);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downY = event.getY();
        } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            return !refreshing && contentAtTop() && event.getY() - downY > pullDistance;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_UP && !refreshing && event.getY() - downY > pullDistance) {
            refreshing = true;
            refreshingBar.setVisibility(VISIBLE);
            refreshingBar.bringToFront();
            if (listener != null) {
                listener.onRefresh(this);
            }
        }
        return true;
    }
}
