package com.amap.mapapi.core;

import android.graphics.drawable.Drawable;

/**
 * Stand-in for the old AMap SDK's (com.amap.mapapi) OverlayItem: a point with a title, a snippet
 * and an optional marker of its own (without one, the ItemizedOverlay's default marker is drawn).
 */
public class OverlayItem {

	private final GeoPoint point;
	private final String title;
	private final String snippet;
	private Drawable marker;

	public OverlayItem(GeoPoint point, String title, String snippet) {
		this.point = point;
		this.title = title;
		this.snippet = snippet;
	}

	public GeoPoint getPoint() {
		return point;
	}

	public String getTitle() {
		return title;
	}

	public String getSnippet() {
		return snippet;
	}

	public void setMarker(Drawable marker) {
		this.marker = marker;
	}

	/** The item's own marker, or null; there are no focus or press states here. */
	public Drawable getMarker(int stateBitset) {
		return marker;
	}
}
