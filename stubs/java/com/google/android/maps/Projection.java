package com.google.android.maps;

import android.graphics.Point;

/**
 * Stand-in for Google Maps v1's Projection: geo points to screen pixels and back at the map's
 * zoom and centre when it was taken (Web Mercator, 256 px tiles). fromPixels then toPixels gives
 * the same pixel back; pixels may lie outside the view.
 */
public interface Projection {

	/** Fills out, or a new Point when out is null, and returns it. */
	Point toPixels(GeoPoint in, Point out);

	GeoPoint fromPixels(int x, int y);

	float metersToEquatorPixels(float meters);
}
