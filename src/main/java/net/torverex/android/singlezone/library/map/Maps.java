/*
 * Pairs a bitmap with geo points for its top-left and bottom-right corners.
 */
package net.torverex.android.singlezone.library.map;

import android.graphics.Bitmap;

import com.google.android.maps.GeoPoint;

public class Maps {

	public GeoPoint geoLeftTop;
	public GeoPoint geoRightBottom;
	public Bitmap bitmap;
}
