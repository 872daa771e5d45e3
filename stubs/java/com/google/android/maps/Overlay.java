package com.google.android.maps;

import android.graphics.Canvas;
import android.view.MotionEvent;

/**
 * Stand-in for Google Maps v1's Overlay: a layer the MapView draws in list order (one pass, with
 * shadow false) and offers touches and taps to from the top layer down.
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
