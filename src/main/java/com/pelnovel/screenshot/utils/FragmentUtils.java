/*
 * Returns the last entry of the private mActive list of an activity's fragment manager, read
 * through reflection. It prefers the support-library manager when the activity exposes one, and
 * any reflection failure yields null.
 */
package com.pelnovel.screenshot.utils;

import android.app.Activity;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;

public class FragmentUtils {
	@SuppressWarnings({ "unchecked" })
	static public Object findTopFragment(final Activity activity) {
		Object fragmentManager;
		try {
			final Method getSupportFragmentManager = activity.getClass().getMethod("getSupportFragmentManager");
			fragmentManager = getSupportFragmentManager.invoke(activity);
		} catch (Exception e) {
			fragmentManager = activity.getFragmentManager();
		}

		if (fragmentManager == null) {
			return null;
		}
		try {
			final Class<?> fragmentManagerImplClass = fragmentManager.getClass();

			// getDeclaredField looks only at the manager's exact runtime class, and the cast fails
			// unless mActive is an ArrayList; either failure lands in the empty catch.
			final Field mActiveField = fragmentManagerImplClass.getDeclaredField("mActive");
			if (mActiveField != null) {
				mActiveField.setAccessible(true);

				final ArrayList<Object> fragments = (ArrayList<Object>) mActiveField.get(fragmentManager);
				if (fragments != null && fragments.size() > 0) {
					return fragments.get(fragments.size() - 1);
				}
			}
		} catch (Exception e) { }

		return null;
	}
}
