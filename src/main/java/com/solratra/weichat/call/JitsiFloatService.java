/*
 * Keeps a small always-on-top text view on screen while a call is minimised. onCreate adds the
 * view and listens for "Refresh_Floating" broadcasts, showing each one's "time" extra.
 * onStartCommand records which call screen a tap should reopen. onDestroy undoes both steps and
 * clears CallState.showFloating.
 */
package com.solratra.weichat.call;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.os.IBinder;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.WindowManager;
import android.widget.TextView;

import com.solratra.weichat.R;

/** The floating window of a minimised call: it shows the call's time, and a tap brings the call screen (voice when "isaudio") back. */
public class JitsiFloatService extends Service {
    private WindowManager windowManager;
    private TextView floatView;
    private boolean isAudio;

    /**
     * Registered in onCreate and unregistered in onDestroy, so it updates the view only while the
     * window exists.
     */
    private final BroadcastReceiver timeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            floatView.setText(intent.getStringExtra("time"));
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        CallState.showFloating = true;
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        floatView = (TextView) LayoutInflater.from(this).inflate(R.layout.call_float_view, null);
        floatView.setOnClickListener(v -> {
            // NEW_TASK is required to start an activity from a service, and REORDER_TO_FRONT
            // brings a running call screen forward instead of stacking a new one; the window then
            // removes itself.
            startActivity(new Intent(this, isAudio ? ImVoiceCallActivity.class : ImVideoCallActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
            stopSelf();
        });
        // An overlay window needs the draw-over-other-apps permission. FLAG_NOT_FOCUSABLE leaves
        // key input to the windows behind it, and the view sits in the top-right corner.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.END | Gravity.TOP;
        windowManager.addView(floatView, params);
        registerReceiver(timeReceiver, new IntentFilter("Refresh_Floating"));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or a missing extra means a tap reopens the video screen.
        isAudio = intent != null && intent.getBooleanExtra("isaudio", false);
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(timeReceiver);
        windowManager.removeView(floatView);
        CallState.showFloating = false;
        super.onDestroy();
    }
}
