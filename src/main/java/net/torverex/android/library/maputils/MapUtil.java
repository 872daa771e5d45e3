/*
 * Map helpers. getMapType reads the configured map kind, getRectifyPoint shifts WGS-84 coordinates
 * into GCJ-02 degrees, and goToTraffic hands a point to any app that handles geo: URIs. The two
 * transform functions give offsets in metres-like units from a reference point of 105°E, 35°N,
 * which getRectifyPoint then scales into degrees at the point's latitude.
 */
package net.torverex.android.library.maputils;

import net.torverex.android.singlezone.library.R;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

public class MapUtil {

	private static final String TAG = "MapUtil";

	/** Which map screen and scale table the app uses, from R.string.MapType. */
	public enum MapType {
		google, amap
	}

	// Krasovsky 1940 ellipsoid, as used by the GCJ-02 transform
	private static final double A = 6378245.0;
	private static final double EE = 0.00669342162296594323;

	public static MapType getMapType(Context context) {
		// Any value other than "google" selects amap.
		if ("google".equals(context.getString(R.string.MapType))) {
			return MapType.google;
		}
		return MapType.amap;
	}

	/**
	 * WGS-84 degrees into the map datum (GCJ-02); points outside China are returned unchanged.
	 */
	public static CPoint getRectifyPoint(double lat, double lon) {
		// For example, lat 48.85 and lon 2.35 give lon < 72.004, so the point is returned
		// unshifted.
		if (outOfChina(lat, lon)) {
			return new CPoint(lat, lon);
		}
		double dLat = transformLat(lon - 105.0, lat - 35.0);
		double dLon = transformLon(lon - 105.0, lat - 35.0);
		double radLat = lat / 180.0 * Math.PI;
		double magic = Math.sin(radLat);
		magic = 1 - EE * magic * magic;
		double sqrtMagic = Math.sqrt(magic);
		// The latitude offset is divided by the meridian radius of curvature
		// a(1−e²)/(1−e²sin²φ)^1.5 and converted to degrees.
		dLat = (dLat * 180.0) / ((A * (1 - EE)) / (magic * sqrtMagic) * Math.PI);
		// The longitude offset is divided by the parallel's radius (a/√(1−e²sin²φ))·cosφ and
		// converted to degrees.
		dLon = (dLon * 180.0) / (A / sqrtMagic * Math.cos(radLat) * Math.PI);
		return new CPoint(lat + dLat, lon + dLon);
	}

	private static boolean outOfChina(double lat, double lon) {
		return lon < 72.004 || lon > 137.8347 || lat < 0.8293 || lat > 55.8271;
	}

	private static double transformLat(double x, double y) {
		double ret = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * Math.sqrt(Math.abs(x));
		ret += (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0;
		ret += (20.0 * Math.sin(y * Math.PI) + 40.0 * Math.sin(y / 3.0 * Math.PI)) * 2.0 / 3.0;
		ret += (160.0 * Math.sin(y / 12.0 * Math.PI) + 320 * Math.sin(y * Math.PI / 30.0)) * 2.0 / 3.0;
		return ret;
	}

	private static double transformLon(double x, double y) {
		double ret = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * Math.sqrt(Math.abs(x));
		ret += (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0;
		ret += (20.0 * Math.sin(x * Math.PI) + 40.0 * Math.sin(x / 3.0 * Math.PI)) * 2.0 / 3.0;
		ret += (150.0 * Math.sin(x / 12.0 * Math.PI) + 300.0 * Math.sin(x / 30.0 * Math.PI)) * 2.0 / 3.0;
		return ret;
	}

	/**
	 * 交通: opens a map or navigation app on the given point (map degrees).
	 */
	public static void goToTraffic(Context context, double lat, double lon) {
		// For example, lat 30.5 and lon 114.3 give "geo:30.5,114.3?q=30.5,114.3"; the q part asks
		// the map app to mark the point.
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:" + lat + "," + lon + "?q=" + lat + "," + lon));
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Log.w(TAG, "no map app for " + intent.getData());
			Toast.makeText(context, "未找到可用的地图应用", Toast.LENGTH_SHORT).show();
		}
	}
}
