package net.torverex.android.library.util;

import android.app.Activity;
import android.util.DisplayMetrics;

public class Util {

	/**
	 * 屏幕宽度(像素),与MotionEvent.getRawX()比较
	 */
	public static int getViewWidthInPix(Activity activity) {
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		return dm.widthPixels;
	}

	/**
	 * 应用是否已被杀死: the activity, or an activity that embeds it (the MenuActivity group of the
	 * map pages), is finishing or already destroyed. A running app answers false.
	 */
	public static boolean isAppDead(Activity activity) {
		if (activity == null) {
			return true;
		}
		for (Activity a = activity; a != null; a = a.getParent()) {
			if (a.isFinishing() || a.isDestroyed()) {
				return true;
			}
		}
		return false;
	}
}
