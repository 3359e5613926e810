/*
 * Shows a small draggable overlay window while a meeting is minimised, and opens
 * MeettingVoiceActivity when the window is tapped. onCreate sizes the window from the screen
 * width. It then attaches the inflated view with its frame animation running, and registers a
 * receiver so that a MeettingClose_Floating broadcast shuts the service down. The touch listener
 * moves the window during a drag and swallows the release when the finger travelled too far, which
 * leaves short presses to the click listener. MeettingState.floating is raised on creation and
 * lowered when the view is removed.
 */
package com.solratra.weichat.ui.meetting;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.solratra.weichat.R;

/**
 * Floating overlay shown while a meeting is minimised; it can be dragged, and a tap opens the voice
 * screen and ends the service.
 */
public class MeettingFloatService extends Service {

    /**
     * Registered for both meeting actions in registerReceivers; closeService and onDestroy each
     * unregister it only while it is non-null.
     */
    FloatingReceiver receiver = new FloatingReceiver();
    private WindowManager windowManager;
    private View floatView;
    private ImageView animationImage;
    //启动时传入的 isaudio 参数
    private boolean isAudio;
    /**
     * Built once in initWindowParams and then changed in place by the drag handler, which pushes
     * each new x and y with updateViewLayout.
     */
    private WindowManager.LayoutParams layoutParams;
    /**
     * Raw screen position of the previous touch event, so each ACTION_MOVE applies only the
     * distance moved since the last event.
     */
    private int lastRawX;
    private int lastRawY;
    //悬浮窗View的宽高
    private int width;
    private int height;
    //判断悬浮窗出现点击事件的标志
    private int startRawX;
    private int startRawY;


    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public class FloatingReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Any action other than the refresh one closes the service. With the filter from
            // registerReceivers that means MeettingClose_Floating, while MeettingRefresh_Floating
            // is received and ignored.
            if (!intent.getAction().equals("MeettingRefresh_Floating")) {
                closeService();
            }
        }
    }
    @Override
    public void onCreate() {
        super.onCreate();
        // Raised before the view exists; only removeFloatView lowers it again.
        MeettingState.floating = true;
        // Must run before showFloatView, which passes windowManager and layoutParams to addView.
        initWindowParams();
        showFloatView();
        registerReceivers();

    }

    private void registerReceivers() {
        // 动态注册广播
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("MeettingRefresh_Floating");

        intentFilter.addAction("MeettingClose_Floating");
        registerReceiver(receiver, intentFilter);

    }

    private void initWindowParams() {
        windowManager = (WindowManager) getApplicationContext().getSystemService(WINDOW_SERVICE);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);
        //初始化悬浮窗的宽高
        //悬浮窗的宽为屏幕宽度的1/5，高为宽的4/3
        //悬浮窗口window的宽高等于view的宽高
        width = (int) (displayMetrics.widthPixels * 0.8 / 4);
        height = width * 4 / 3;
        //初始化layoutparams
        layoutParams = new WindowManager.LayoutParams();
        // TYPE_PHONE cannot be used as an overlay type from Android O (API 26) on.
        if(Build.VERSION.SDK_INT>= Build.VERSION_CODES.O){
            layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        }else{
            layoutParams.type = WindowManager.LayoutParams.TYPE_PHONE;
        }
        layoutParams.format = PixelFormat.RGBA_8888;
        //不获取焦点，窗口外的触摸事件传给下层窗口
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        //设置View的位置
        layoutParams.gravity = Gravity.END | Gravity.TOP;
        // With END gravity x is the gap from the right edge, and with TOP gravity y is the gap
        // from the top, so the window starts 10 pixels in from the top-right corner.
        layoutParams.x = 10;
        layoutParams.y = 10;
        //设置window的宽高
        layoutParams.width = width;
        layoutParams.height = height;

    }
    private void showFloatView() {
        floatView = LayoutInflater.from(this).inflate(R.layout.activity_main_meetting_03, null);
        animationImage = floatView.findViewById(R.id.shijain);
        // The image's background has to be an AnimationDrawable for this cast to succeed; the
        // animation starts before the view is attached.
        AnimationDrawable animationDrawable = (AnimationDrawable) animationImage.getBackground();
        animationDrawable.start();
        windowManager.addView(floatView, layoutParams);
        // The touch listener returns false except for a dragged release, so the click listener set
        // below still receives taps.
        setTouchListener();
        floatView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // isAudio is read in onStartCommand from the isaudio extra. Either branch opens
                // MeettingVoiceActivity with NEW_TASK, which is required when starting an activity
                // from a Service context.
                if (isAudio){
                    Intent intent = new Intent(getBaseContext(), MeettingVoiceActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }else {
                    Intent intent2 = new Intent(getBaseContext(), MeettingVoiceActivity.class);
                    intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent2);
                }
                // closeService only asks the service to stop, so the view is removed here
                // directly; onDestroy calls removeFloatView again later.
                closeService();
                removeFloatView();
            }
        });
    }

    private void closeService() {
        // The receiver is set to null once unregistered, so onDestroy does not unregister it twice.
        if (receiver != null) {
            unregisterReceiver(receiver);
            receiver = null;
        }
       stopSelf();
    }
    private void setTouchListener() {
        floatView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                if (action == MotionEvent.ACTION_DOWN) {
                    startRawX = lastRawX = (int) event.getRawX();   //get RawX
                    startRawY = lastRawY = (int) event.getRawY();   //get RawY
                } else if (MotionEvent.ACTION_UP == action) {
                    int moveX = (int) event.getRawX() - startRawX;   //get the move value of X
                    int moveY = (int) event.getRawY() - startRawY;  //get the move value of Y
                    //we think the user clicked the floatWindow if he only moved less than 5 both in Horizontal and Vertical
                    if (Math.abs(moveX) > 5 || Math.abs(moveY) > 5) {
                        return true;
                    }
                } else if (MotionEvent.ACTION_MOVE == action) {
                    int deltaX = (int) event.getRawX() - lastRawX;//get the move value of X and set the margin between viewRightBound and windowRightBound
                    int deltaY = (int) event.getRawY() - lastRawY;//get the move value of Y and set the margin between viewBottomBound and windowBottomBound
                    // The window is anchored at the right edge, so moving the finger right has to
                    // shrink x. A drag from rawX 500 to 530 gives deltaX 30 and takes x from 10 to
                    // -20, while y simply grows with downward movement.
                    layoutParams.x = layoutParams.x - deltaX;
                    layoutParams.y = layoutParams.y + deltaY;
                    windowManager.updateViewLayout(floatView, layoutParams);
                    // Stored after the layout update so that the next ACTION_MOVE measures from
                    // this point.
                    lastRawX = (int) event.getRawX();
                    lastRawY = (int) event.getRawY();
                }
                // False lets the view's own touch handling run, and that handling is what turns a
                // short press into a click.
                return false;
            }
        });
    }

    private void removeFloatView() {
        if (windowManager != null && floatView != null) {
            MeettingState.floating = false;
            // The tap handler and onDestroy both call this, so it can run after the view is
            // already detached; any exception from removeView is swallowed.
            try {
                windowManager.removeView(floatView);
            } catch (Exception e) {

            }
        }
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, as on a sticky restart of the service, leaves isAudio false.
        isAudio = intent != null && intent.getBooleanExtra("isaudio",false);
        return super.onStartCommand(intent, flags, startId);
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        removeFloatView();
        // Still non-null only when the service was stopped without going through closeService.
        if (receiver != null) {
            unregisterReceiver(receiver);
        }

    }
}
