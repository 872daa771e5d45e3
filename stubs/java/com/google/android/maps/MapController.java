package com.google.android.maps;

import com.mapstub.ZoomControl;

/**
 * Stand-in for Google Maps v1's MapController: the shared ZoomControl, and centring that takes
 * effect at once (no animation).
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
