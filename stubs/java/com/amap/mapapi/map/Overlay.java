package com.amap.mapapi.map;

import android.graphics.Canvas;
import android.view.MotionEvent;

import com.amap.mapapi.core.GeoPoint;

/**
 * Stand-in for the old AMap SDK's (com.amap.mapapi) Overlay: a layer the MapView draws in list
 * order (one pass, with shadow false) and offers touches and taps to from the top layer down.
 */
public abstract class Overlay {

	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}

	/** True when this layer took the tap; lower layers then do not see it. */
	public boolean onTap(GeoPoint p, MapView mapView) {
		return false;
	}

	/** True when this layer took the event; the map then neither pans nor taps. */
	public boolean onTouchEvent(MotionEvent e, MapView mapView) {
		return false;
	}
}
