/*
 * Keeps a draggable overlay button on screen while at least one client is bound. onCreate adds it
 * hidden as a toast-type window, and onBind and onUnbind track the bound intents to show or hide
 * it. Releasing a drag snaps the button to the nearer side edge through resetButtonPosition, and a
 * tap without a drag broadcasts CAPTURE_ACTION.
 */
package com.pelnovel.screenshot;

import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Build;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.List;

public class ScreenshotButtonService extends Service {
	public final static String CAPTURE_ACTION = "com.pelnovel.screenshot.ScreenshotButtonService.CAPTURE_ACTION";

	private WindowManager mWindowManager;

	private ScreenshotButton mScreenshotButton;

	private List<Intent> mBindedIntents = new ArrayList<Intent>();

	public ScreenshotButtonService() {
	}

	/**
	 * True when an explicit intent for this class resolves, that is, when the manifest declares
	 * the service.
	 */
	public static boolean isAvailable(Context context) {
		Intent intent = new Intent(context, ScreenshotButtonService.class);
		return context.getPackageManager().queryIntentServices(intent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0;
	}

	private void resetButtonPosition(int startX, int startY) {
		Display display = mWindowManager.getDefaultDisplay();
		Point size = new Point();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			display.getSize(size);
		} else {
			size.set(display.getWidth(), display.getHeight());
		}
		// The cast applies to density alone, so density 2.625 gives 2 * -5 = -10 and the button
		// overhangs each side edge by 10 px.
		final int offset = (int) getResources().getDisplayMetrics().density * -5;
		final int left = offset;
		final int right = size.x - mScreenshotButton.getMeasuredWidth() - offset;
		// On a 1080 px wide screen, startX 600 gives 480 <= 540 and snaps right, while startX 500
		// snaps left.
		int targetX = (size.x - startX <= (int) (size.x / 2f)) ? right : left;
		int margin = (int) (24 * getResources().getDisplayMetrics().density);
		final int bottom = size.y - mScreenshotButton.getMeasuredHeight() - margin;
		// Clamps y between margin (72 px at density 3) and the lowest spot still margin above the
		// screen bottom; on a screen too short for both, bottom wins.
		int targetY = Math.min(Math.max(startY, margin), bottom);
		ValueAnimator animator = ValueAnimator.ofPropertyValuesHolder(
				PropertyValuesHolder.ofInt("x", startX, targetX),
				PropertyValuesHolder.ofInt("y", startY, targetY));
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator valueAnimator) {
				WindowManager.LayoutParams layoutParams = (WindowManager.LayoutParams) mScreenshotButton.getLayoutParams();
				layoutParams.x = (Integer) valueAnimator.getAnimatedValue("x");
				layoutParams.y = (Integer) valueAnimator.getAnimatedValue("y");
				mWindowManager.updateViewLayout(mScreenshotButton, layoutParams);
			}
		});
		// Duration scales with horizontal travel: 540 px on a 1080 px screen takes 200 ms, and no
		// horizontal travel takes 0 ms.
		animator.setDuration((long) (400 * ((float) Math.abs(targetX - startX) / size.x)));
		animator.start();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind shows the button; it is hidden again only when no recorded intent remains.
		mBindedIntents.add(intent);
		mScreenshotButton.setVisibility(View.VISIBLE);
		return null;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		WindowManager.LayoutParams layoutParams = (WindowManager.LayoutParams) mScreenshotButton.getLayoutParams();
		// The display size may have changed, as on rotation, so the button is snapped again from
		// where it is.
		resetButtonPosition(layoutParams.x, layoutParams.y);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

		mScreenshotButton = new ScreenshotButton(this);
		// Not focusable, so key input still reaches the app below; no layout limits, so the
		// negative edge offset can push the button partly off screen.
		final WindowManager.LayoutParams params = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.TYPE_TOAST,
				WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
				PixelFormat.TRANSLUCENT);

		params.gravity = Gravity.TOP | Gravity.LEFT;
		params.x = 0;
		params.y = 100;
		mWindowManager.addView(mScreenshotButton, params);

		mScreenshotButton.setOnTouchListener(new View.OnTouchListener() {
			// Becomes true once the finger strays over 10 dp from where it went down and then
			// stays true, so a drag never ends in a click.
			boolean touchConsumedByMove = false;
			private int initialX;
			private int initialY;
			private float touchStartRawX;
			private float touchStartRawY;

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				WindowManager.LayoutParams layoutParams = (WindowManager.LayoutParams) mScreenshotButton.getLayoutParams();

				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						initialX = layoutParams.x;
						initialY = layoutParams.y;
						touchStartRawX = event.getRawX();
						touchStartRawY = event.getRawY();
						touchConsumedByMove = false;
						return true;
					case MotionEvent.ACTION_MOVE:
						layoutParams.x = initialX + (int) (event.getRawX() - touchStartRawX);
						layoutParams.y = initialY + (int) (event.getRawY() - touchStartRawY);
						float rawX = event.getRawX();
						float rawY = event.getRawY();
						DisplayMetrics metrics = new DisplayMetrics();
						mWindowManager.getDefaultDisplay().getMetrics(metrics);
						float threshold = 10 * metrics.density;
						touchConsumedByMove = touchConsumedByMove || Math.abs(rawX - touchStartRawX) > threshold || Math.abs(rawY - touchStartRawY) > threshold;
						mWindowManager.updateViewLayout(mScreenshotButton, layoutParams);
						return true;
					// There is no break here: a finished gesture falls through, so it snaps to an
					// edge just like a cancelled one.
					case MotionEvent.ACTION_UP:
						if (!touchConsumedByMove) {
							v.performClick();
						}
					case MotionEvent.ACTION_CANCEL:
						resetButtonPosition(layoutParams.x, layoutParams.y);
						return true;
				}
				return false;
			}
		});

		mScreenshotButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(CAPTURE_ACTION);
				sendBroadcast(broadcastIntent);
			}
		});
		mScreenshotButton.setVisibility(View.GONE);

		// From (0,0) the button snaps to the left edge at the top margin.
		resetButtonPosition(0, 0);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		if (mScreenshotButton != null) {
			mWindowManager.removeView(mScreenshotButton);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Intent has no equals of its own: the recorded intent that filter-equals this one goes.
		for (Intent bindedIntent : mBindedIntents) {
			// Only the first match is removed, so two equal binds need two unbinds; the break also
			// stops iteration right after the removal, which would otherwise throw
			// ConcurrentModificationException.
			if (bindedIntent.filterEquals(intent)) {
				mBindedIntents.remove(bindedIntent);
				break;
			}
		}
		if (mBindedIntents.size() == 0) {
			mScreenshotButton.setVisibility(View.GONE);
		}
		return super.onUnbind(intent);
	}
}
