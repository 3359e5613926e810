/*
 * A focusable popup that inflates the message menu layout and sends every direct child's click to
 * the given listener, so the caller tells the items apart by view id.
 */
package com.solratra.weichat.view;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.solratra.weichat.R;
import com.solratra.weichat.ui.base.CoreManager;

/** The "+" menu of the conversation list; its items' clicks go to the listener. */
public class PopupMenu extends PopupWindow {

    public PopupMenu(Activity activity, View.OnClickListener listener, CoreManager coreManager) {
        super(LayoutInflater.from(activity).inflate(R.layout.popu_message, null),
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        // A transparent background drawable lets touches outside close the popup together with
        // setOutsideTouchable.
        setBackgroundDrawable(new ColorDrawable(0));
        setOutsideTouchable(true);
        // The layout's root must be a ViewGroup whose direct children are the items; only those
        // children get the listener.
        ViewGroup items = (ViewGroup) getContentView();
        for (int i = 0; i < items.getChildCount(); i++) {
            items.getChildAt(i).setOnClickListener(listener);
        }
    }
}
