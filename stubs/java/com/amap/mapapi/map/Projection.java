package com.amap.mapapi.map;

import android.graphics.Point;

import com.amap.mapapi.core.GeoPoint;

/**
 * Stand-in for the old AMap SDK's (com.amap.mapapi) Projection: geo points to screen pixels and
 * back at the map's zoom and centre when it was taken (Web Mercator, 256 px tiles). fromPixels then
 * toPixels gives the same pixel back; pixels may lie outside the view.
 */
public interface Projection {

	/** Fills out, or a new Point when out is null, and returns it. */
	Point toPixels(GeoPoint in, Point out);

	GeoPoint fromPixels(int x, int y);

	float metersToEquatorPixels(float meters);
}
