package com.mapstub;

/**
 * The zoom half of the stand-in MapControllers of Google Maps v1 and the old AMap SDK: every call
 * takes effect at once (no animation), zoom is clamped to the map's range, and the map is redrawn.
 */
public class ZoomControl {

	protected final MercatorMapView<?> mapView;

	protected ZoomControl(MercatorMapView<?> mapView) {
		this.mapView = mapView;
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
