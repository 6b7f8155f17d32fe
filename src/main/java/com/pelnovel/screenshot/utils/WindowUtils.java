/*
 * Collects the root view of each window this process has attached. It does so by calling the
 * hidden WindowManagerGlobal singleton's getViewRootNames and getRootView methods through
 * reflection.
 */
package com.pelnovel.screenshot.utils;

import android.view.View;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class WindowUtils {
	public static List<View> getRootViews() {
		try {
			List<View> rootViews = new ArrayList<View>();
			Class<?> windowManagerGlobal = Class.forName("android.view.WindowManagerGlobal");
			Object windowManager = windowManagerGlobal.getMethod("getInstance").invoke(null);
			Method getViewRootNamesMethod = windowManagerGlobal.getMethod("getViewRootNames");
			Method getRootView = windowManagerGlobal.getMethod("getRootView", String.class);
			for (String rootName : (String[]) getViewRootNamesMethod.invoke(windowManager)) {
				View rootView = (View) getRootView.invoke(windowManager, rootName);
				rootViews.add(rootView);
			}
			return rootViews;
		} catch (Exception ex) {
			return null;
		}
	}
}
