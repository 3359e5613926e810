/*
 * Implements a slide-to-accept control: the user presses the first heart image and drags right,
 * and an arrow bitmap is drawn at the finger position. Releasing beyond half the display width
 * posts WHAT_ACCEPT to the handler given by setMainHandler; releasing earlier starts a runnable
 * that moves the arrow back left. slideOffset, written by touch handling and by that runnable, is
 * the value onDraw uses to place the arrow. setMainHandler must run before the first touch, and
 * the inflated layout must contain the three views found in onFinishInflate, or touch handling and
 * drawing throw NullPointerException.
 */
package com.solratra.weichat.ui.meetting.View;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solratra.weichat.R;
import com.solratra.weichat.ui.meetting.MeettingInvitedActivity;

/**
 * 滑动控件的Layout，为了收滑动事件进行重绘
 */
public class SliderRelativeLayout extends RelativeLayout {
	private static final String LOG_TAG = "SliderRelativeLayout";

	private Context context = null;
	
	/**
	 * SLIDE_STEP sets both the delay in ms between slide-back frames and, multiplied by
	 * SLIDE_FACTOR, the pixels moved per frame: (int)(0.9 * 10) = 9 px every 10 ms.
	 */
	private static int SLIDE_STEP = 10;
	private static float SLIDE_FACTOR = 0.9f;
	
	/* 滑行标志图片 */
	private Bitmap arrowBitmap = null;
	/* 滑行的位移 */
	private int slideOffset = 0;
	/* 第一个心形的view */
	private ImageView loveView = null;
	/* 第二个心形的view */
	private ImageView loveViewSecond = null;
	/* 用户提醒标签 */
	private TextView hintText = null;
	/* 主消息通道 */
	private Handler mainHandler = null;
		
	private Runnable slideRunnable = new Runnable() {
		@Override
		public void run() {
			// Example: an offset of 30 becomes 21, 12, 3, then -6, where rescheduling stops.
			slideOffset = slideOffset - (int) (SLIDE_FACTOR * SLIDE_STEP);
			if(slideOffset >= 0) {
				mainHandler.postDelayed(slideRunnable, SLIDE_STEP);
				invalidate();
			}
		}
	};

	public SliderRelativeLayout(Context context) {
		super(context);
		this.context = context;
		loadArrowBitmap();
	}
	
	public SliderRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs, 0);
		this.context = context;
		loadArrowBitmap();
	}
	
	public SliderRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		loadArrowBitmap();
	}
	
	private void loadArrowBitmap() {
		if(arrowBitmap == null) {
			arrowBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.cf_jt);
		}
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		loveView = (ImageView) this.findViewById(R.id.loveView);
		hintText = (TextView) this.findViewById(R.id.huadonghuiyi);
		loveViewSecond = (ImageView) this.findViewById(R.id.loveView2);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int x = (int) event.getX();

		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:{
				mainHandler.removeCallbacks(slideRunnable);	// a slide-back still running stops
				slideOffset = (int) event.getX();
				Log.i(LOG_TAG, "是否点击到位=" + hitLoveView(event));
				// Returning false when the press misses the heart means the rest of the gesture is
				// not delivered here, so a drag can only start on the heart. A hit also hides the
				// heart and the hint.
				return hitLoveView(event);
			}

			case MotionEvent.ACTION_MOVE: {
				slideOffset = x;
				invalidate();
				return true;
			}

			case MotionEvent.ACTION_UP: {
				// Accepting takes priority over sliding back, and on accept the arrow stays where
				// it was released.
				if (!triggerMainAction()) {
					finishSlide(event);
				}

				return true;
			}

			default: {
				break;
			}

		}
		// Other actions, such as cancel, get RelativeLayout's default handling.
		return super.onTouchEvent(event);
	}

	private void finishSlide(MotionEvent event) {
		// The slide-back starts at the release x minus the heart's width, e.g. 300 - 100 = 200. A
		// release closer to the left edge than the heart's width starts nothing.
		slideOffset = (int) event.getX() - loveView.getWidth();
		if(slideOffset >= 0) {
			mainHandler.postDelayed(slideRunnable, SLIDE_STEP);
		}
	}

	private boolean hitLoveView(MotionEvent event) {
		Rect rect = new Rect();
		loveView.getHitRect(rect);
		if(rect.contains((int)event.getX(), (int)event.getY())) {
			loveView.setVisibility(View.INVISIBLE);
			hintText.setVisibility(View.GONE);
			return true;
		}
		
		return false;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		drawArrow(canvas);
	}

	private void drawArrow(Canvas canvas) {
		//根据滑行位移绘制滑行标志
		int x = slideOffset - arrowBitmap.getWidth();
		int y = loveView.getTop();

		// The arrow's left edge is the offset minus the bitmap width. While that is left of the
		// heart's width, the idle look is restored and no arrow is drawn; otherwise the arrow is
		// clamped so it never passes the second heart's left edge.
		if(x < loveView.getWidth()) {
			// 恢复原来的样子..
			loveView.setVisibility(View.VISIBLE);
			hintText.setVisibility(View.VISIBLE);
		} else {
			//隐藏提示并绘制滑行标志，不超过第二个view的左边
			loveView.setVisibility(View.INVISIBLE);
			hintText.setVisibility(View.GONE);
			if(x > loveViewSecond.getLeft()) {
				x = loveViewSecond.getLeft();
			}
			canvas.drawBitmap(arrowBitmap, x < 0 ? 5 : x, y, null);
		}
	}

	private boolean triggerMainAction() {
		// Needs more than half the display width, e.g. over 540 on a 1080 px display. The message
		// goes to the handler's target, which must handle WHAT_ACCEPT.
		if(slideOffset > getScreenWidth() / 2) {
			this.mainHandler.obtainMessage(MeettingInvitedActivity.WHAT_ACCEPT).sendToTarget();
			return true;
		}
		
		return false;
	}
	
	private int getScreenWidth() {
		return ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getWidth();
	}

	public void setMainHandler(Handler mainHandler) {
		this.mainHandler = mainHandler;
	}
}
