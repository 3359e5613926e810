/*
 * Inflates the nearby title layout and keeps its two tabs' look in step with the selection: the
 * chosen tab is selected, bold and in the highlight color, the other plain. The listener is
 * optional and set separately; a selectTab before it is set only changes the look.
 */
package com.solratra.weichat.view;

import android.app.Activity;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.solratra.weichat.R;

/** Two tabs side by side; selecting one (by a tap or by selectTab) highlights it and tells the listener. */
public class TitleBar {

    public interface OnTabChangeListener {
        void onTabChange(int position);
    }

    private final View view;
    /**
     * The index in this array is the position used by selectTab and onTabChange: 0 first, 1
     * second.
     */
    private final TextView[] tabs;
    private OnTabChangeListener listener;

    public TitleBar(Activity activity) {
        // Inflated with no parent, so the root's XML layout params are dropped until a caller adds
        // the view.
        view = LayoutInflater.from(activity).inflate(R.layout.near_title_bar, null);
        tabs = new TextView[]{view.findViewById(R.id.title_bar_tab_first), view.findViewById(R.id.title_bar_tab_second)};
        for (int i = 0; i < tabs.length; i++) {
            // Copied per tab so each click selects its own index.
            int position = i;
            tabs[i].setOnClickListener(v -> selectTab(position));
        }
    }

    public View getView() {
        return view;
    }

    public TextView getFirstTab() {
        return tabs[0];
    }

    public TextView getSecondTab() {
        return tabs[1];
    }

    public void setOnTabChangeListener(OnTabChangeListener listener) {
        this.listener = listener;
    }

    /**
     * A position that matches no tab clears both tabs' selection but is still passed to the
     * listener.
     */
    public void selectTab(int position) {
        for (int i = 0; i < tabs.length; i++) {
            boolean selected = i == position;
            tabs[i].setSelected(selected);
            tabs[i].setTextColor(ContextCompat.getColor(view.getContext(),
                    selected ? R.color.nearby_tab_selected : R.color.text_main));
            tabs[i].setTypeface(null, selected ? Typeface.BOLD : Typeface.NORMAL);
        }
        // Fires even when the tab was already selected.
        if (listener != null) {
            listener.onTabChange(position);
        }
    }
}
