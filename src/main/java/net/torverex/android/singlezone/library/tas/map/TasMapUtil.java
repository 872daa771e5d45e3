/*
 * Converts screen density to pixels per centimetre and compares it against per-map-type tables to
 * pick a level, or reads a table entry back for a level. MAP_TYPE's nCode indexes mapKmPX, so
 * GOOGLE selects gmapKmPX and AMAP selects amapKmPX.
 */
package net.torverex.android.singlezone.library.tas.map;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

public class TasMapUtil {

	/**
	 * Divides dots per inch by 2.54 centimetres per inch, so a 320 dpi screen gives about 126
	 * pixels per centimetre.
	 */
	public static float getCmPx(Context context) {
		DisplayMetrics metric = new DisplayMetrics();
		WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(metric);
		int densityDpi = metric.densityDpi;
		return densityDpi / 2.54F;
	}
	
	private static final float amapKmPX[] = 
	{
		0.17540789F
		,0.17540789F
		,0.17540789F
		,0.19046804F
		,0.29281554F
		,0.5233451F
		,0.99565077F
		,1.9454465F
		,3.8480232F
		,7.6531487F
		,15.263433F
		,30.495813F
		,61.012314F
		,121.85928F
		,244.38083F
		,491.4325F
		,988.26544F
		,1835.3501F
	};
	
	private static final float gmapKmPX[] =
	{
		  1.0F
		, 1.0F
		, 1.0F
		, 1.0F
		, 1.0F
		, 1.0F
		, 1.0F
		, 1.0F
		, 1.0F
		, 3.0F
		, 6.0F
		, 13.0F
		, 26.0F
		, 52.0F
		, 104.0F
		, 209.0F
		, 418.0F
		, 837.0F
		, 1674.0F
		, 3349.0F
		, 6698.0F
	};

	private static final float[][] mapKmPX = new float[][]{gmapKmPX, amapKmPX};
	
	/**
	 * Walks the table while entry times scale gets closer to, or stays as close to, the pixels per
	 * centimetre, and returns the index before the first step that moves away. With 126 px/cm,
	 * GOOGLE and scale 1, the gap falls to 22 at index 14 and rises to 83 at index 15, so 14 is
	 * returned. If the gap never rises, the table length is returned.
	 */
	public static int getScaleMapLevel(Context context, MAP_TYPE mapType, float scale) {
		int level = -1;
		float cmPX = getCmPx(context);
		final float mapKmScale[] = mapKmPX[mapType.nCode];
		float chkPx = Math.abs(mapKmScale[0] * scale - cmPX);
		float temp = 0F;
		for (int i = 1; i < mapKmScale.length; i++) {
			temp = Math.abs(mapKmScale[i] * scale - cmPX);
			if (temp <= chkPx) {
				chkPx = temp;
			} else {
				level = i - 1;
				break;
			}
		}
		
		if (level == -1) {
			level = mapKmScale.length;
		}
		
		return level;
	}
	
	public static float getCurMapScale(Context context, MAP_TYPE mapType, int level) {
		// Level 0 and any level from the table length up give -1.
		if (level >= 1 && level < mapKmPX[mapType.nCode].length) {
			return mapKmPX[mapType.nCode][level];
		} else {
			return -1;
		}
	}

	public enum MAP_TYPE { 
		GOOGLE(0)
		, AMAP(1)
		;
		private int nCode;
		MAP_TYPE(int _nCode)	{ nCode = _nCode; }
		
		public String toString() {
			return String.valueOf(nCode);
		}
	};
	
}
