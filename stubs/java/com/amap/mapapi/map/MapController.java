package com.amap.mapapi.map;

import com.amap.mapapi.core.GeoPoint;
import com.mapstub.ZoomControl;

/**
 * Stand-in for the old AMap SDK's (com.amap.mapapi) MapController: the shared ZoomControl, and
 * centring that takes effect at once (no animation).
 */
public final class MapController extends ZoomControl {

	MapController(MapView mapView) {
		super(mapView);
	}

	public void setCenter(GeoPoint point) {
		mapView.centreOn(point.getLatitudeE6(), point.getLongitudeE6());
	}

	public void animateTo(GeoPoint point) {
		setCenter(point);
	}
}
