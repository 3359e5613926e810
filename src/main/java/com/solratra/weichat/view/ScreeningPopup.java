/*
 * Builds everything in its constructor: inflates the filter layout, pins the window to the top at
 * full width, and wires the four options, so the caller only creates and shows it.
 */
package com.solratra.weichat.view;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.solratra.weichat.R;

/**
 * The people-nearby filter, dropping from the top of the screen: all, men only ("1"), women only
 * ("0"), or close. A choice tells the listener and closes the popup.
 */
public class ScreeningPopup extends Dialog {

    /**
     * Each option's click fires exactly one of these methods.
     */
    public interface ScreeningListener {
        void onSelectAll();

        void onSelectMale();

        void onSelectFemale();

        void onClose();
    }

    public ScreeningPopup(Context context, ScreeningListener listener) {
        super(context, R.style.BottomMeettingDialog);
        View view = View.inflate(context, R.layout.near_screening_popup, null);
        setContentView(view);
        Window window = getWindow();
        // Window sizing is skipped when the dialog has no window.
        if (window != null) {
            window.setGravity(Gravity.TOP);
            // Full width, with height wrapping the options.
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        }
        view.findViewById(R.id.screening_all).setOnClickListener(v -> {
            // The listener runs before dismiss, while the popup is still showing.
            listener.onSelectAll();
            dismiss();
        });
        view.findViewById(R.id.screening_male).setOnClickListener(v -> {
            listener.onSelectMale();
            dismiss();
        });
        view.findViewById(R.id.screening_female).setOnClickListener(v -> {
            listener.onSelectFemale();
            dismiss();
        });
        // Close only tells the listener and does not dismiss, so closing the popup is left to
        // onClose.
        view.findViewById(R.id.screening_close).setOnClickListener(v -> listener.onClose());
    }
}
