package com.amap.mapapi.map;

import com.amap.mapapi.core.GeoPoint;

/**
 * Stand-in for the old AMap SDK's (com.amap.mapapi) MapController: every call takes effect at once
 * (no animation), zoom is clamped to the map's range, and the map is redrawn.
 */
public final class MapController {

	private final MapView mapView;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	public void setCenter(GeoPoint point) {
		mapView.centreOn(point.getLatitudeE6(), point.getLongitudeE6());
	}

	public void animateTo(GeoPoint point) {
		setCenter(point);
	}

	/** Returns the zoom level now in force. */
	public int setZoom(int zoomLevel) {
		mapView.zoomTo(zoomLevel);
		return mapView.getZoomLevel();
	}

	public boolean zoomIn() {
		return mapView.zoomTo(mapView.getZoomLevel() + 1);
	}

	public boolean zoomOut() {
		return mapView.zoomTo(mapView.getZoomLevel() - 1);
	}

	/** Zooms in one level keeping the point at (xPixel, yPixel) where it is. */
	public boolean zoomInFixing(int xPixel, int yPixel) {
		return mapView.zoomInFixing(xPixel, yPixel);
	}
}
