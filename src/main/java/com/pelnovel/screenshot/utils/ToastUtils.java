package com.pelnovel.screenshot.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

public class ToastUtils {
	/**
	 * The bitmap, if given, is shown to the left of the message, where the toast has the default
	 * LinearLayout view (a text toast of an app targeting SDK 30 or later has no view).
	 */
	public static void showToast(Context context, Bitmap bitmap, String message, int duration) {
		Toast toast = Toast.makeText(context, message, duration);
		
		if (bitmap != null && toast.getView() instanceof LinearLayout) {
			LinearLayout toastView = (LinearLayout) toast.getView();
			toastView.setOrientation(LinearLayout.HORIZONTAL);
			
			ImageView imageView = new ImageView(context);
			// A 60 dp square, for example 165 px at density 2.75.
			int size = Math.round(60 * context.getResources().getDisplayMetrics().density);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
			imageView.setLayoutParams(params);
			imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			imageView.setImageBitmap(bitmap);
			toastView.addView(imageView, 0);
		}
		
		toast.show();
	}
}
