package com.amap.mapapi.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.amap.mapapi.core.GeoPoint;
import com.mapstub.MercatorMapView;

/**
 * Stand-in for the old AMap SDK's (com.amap.mapapi) MapView, inflated from XML: the shared map
 * engine (com.mapstub.MercatorMapView) with AMap's overlay, projection and controller types. Zoom
 * levels 3 to 19; no base-map imagery.
 */
public class MapView extends MercatorMapView<Overlay> {

	private final MapController controller = new MapController(this);

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs, 3, 19);
	}

	public int getMinZoomLevel() {
		return getMinZoom();
	}

	public MapController getController() {
		return controller;
	}

	/** A fixed projection of the map as it is now; safe to use on other threads. */
	public Projection getProjection() {
		final Mercator m = snapshot();
		return new Projection() {
			public Point toPixels(GeoPoint in, Point out) {
				return m.toPixels(in.getLatitudeE6(), in.getLongitudeE6(), out);
			}

			public GeoPoint fromPixels(int x, int y) {
				return new GeoPoint(m.latE6(y), m.lonE6(x));
			}

			public float metersToEquatorPixels(float meters) {
				return m.metersToEquatorPixels(meters);
			}
		};
	}

	@Override
	protected void drawOverlay(Canvas canvas, Overlay overlay) {
		overlay.draw(canvas, this, false);
	}

	@Override
	protected boolean tapOverlay(Overlay overlay, int latE6, int lonE6) {
		return overlay.onTap(new GeoPoint(latE6, lonE6), this);
	}

	@Override
	protected boolean touchOverlay(Overlay overlay, MotionEvent event) {
		return overlay.onTouchEvent(event, this);
	}
}
