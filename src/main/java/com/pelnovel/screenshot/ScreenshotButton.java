package com.pelnovel.screenshot;

import android.content.Context;
import android.graphics.Color;
import android.widget.Button;

/**
 * The floating button that ScreenshotButtonService adds to the window manager; a click asks for a
 * capture.
 */
public class ScreenshotButton extends Button {

	public ScreenshotButton(Context context) {
		super(context);
		setText("Capture");
		setTextColor(Color.WHITE);
		setBackgroundColor(Color.parseColor("#D32F2F"));
	}
}
