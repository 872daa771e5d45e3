package com.mapstub;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Engine shared by the stand-ins for Google Maps v1 (com.google.android.maps.MapView) and the old
 * AMap SDK (com.amap.mapapi.map.MapView): a map with no base-map imagery, only a plain
 * background, in Web Mercator with 256 px tiles and integer zoom levels. Overlays are drawn in
 * list order; touches go to the overlays from the top one down, then a drag pans the map and a
 * tap is offered to the overlays' onTap from the top one down until one takes it.
 */
public abstract class MercatorMapView<O> extends ViewGroup {

	private static final double MAX_LAT = 85.05112878;
	private static final double EQUATOR_M = 40075016.686;

	/**
	 * One fixed view of the map: zoom, centre as a fraction (0..1) of the world in x and y, and
	 * the size in pixels. Safe to hand to other threads.
	 */
	public static final class Mercator {
		public final int zoom;
		final double cx, cy;
		final int width, height;

		Mercator(int zoom, double cx, double cy, int width, int height) {
			this.zoom = zoom;
			this.cx = cx;
			this.cy = cy;
			this.width = width;
			this.height = height;
		}

		double worldPx() {
			return 256.0 * (1 << zoom);
		}

		static double fx(int lonE6) {
			return (lonE6 / 1e6 + 180) / 360;
		}

		static double fy(int latE6) {
			double s = Math.sin(Math.toRadians(Math.max(-MAX_LAT, Math.min(MAX_LAT, latE6 / 1e6))));
			return 0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI);
		}

		public Point toPixels(int latE6, int lonE6, Point out) {
			if (out == null)
				out = new Point();
			out.x = (int) Math.round((fx(lonE6) - cx) * worldPx()) + width / 2;
			out.y = (int) Math.round((fy(latE6) - cy) * worldPx()) + height / 2;
			return out;
		}

		public int latE6(int y) {
			double f = cy + (y - height / 2) / worldPx();
			return (int) Math.round(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * f)))) * 1e6);
		}

		public int lonE6(int x) {
			double f = cx + (x - width / 2) / worldPx();
			return (int) Math.round((f * 360 - 180) * 1e6);
		}

		public float metersToEquatorPixels(float meters) {
			return (float) (meters * worldPx() / EQUATOR_M);
		}
	}

	private final int minZoom, maxZoom;
	private final List<O> overlays = new ArrayList<O>();
	private final int touchSlop;
	private volatile Mercator state;
	private float downX, downY, lastX, lastY;
	private boolean tap;

	protected MercatorMapView(Context context, AttributeSet attrs, int minZoom, int maxZoom) {
		super(context, attrs);
		this.minZoom = minZoom;
		this.maxZoom = maxZoom;
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		state = new Mercator(minZoom, 0.5, 0.5, 0, 0);
		if (getBackground() == null)
			setBackgroundColor(0xFFF2EFE9);
	}

	protected abstract void drawOverlay(Canvas canvas, O overlay);

	protected abstract boolean tapOverlay(O overlay, int latE6, int lonE6);

	protected abstract boolean touchOverlay(O overlay, MotionEvent event);

	/** The map as it is now, sized to the view (0 x 0 before layout: pixels then count from the centre). */
	protected Mercator snapshot() {
		Mercator s = state;
		return new Mercator(s.zoom, s.cx, s.cy, getWidth(), getHeight());
	}

	public List<O> getOverlays() {
		return overlays;
	}

	public int getZoomLevel() {
		return state.zoom;
	}

	protected int getMinZoom() {
		return minZoom;
	}

	public int getMaxZoomLevel() {
		return maxZoom;
	}

	/** Sets the zoom at once, clamped to the range; true when it changed. */
	public boolean zoomTo(int level) {
		Mercator s = state;
		int z = Math.max(minZoom, Math.min(maxZoom, level));
		if (z == s.zoom)
			return false;
		state = new Mercator(z, s.cx, s.cy, 0, 0);
		postInvalidate();
		return true;
	}

	/** Zooms in one level keeping the point under (x, y) where it is; true when it changed. */
	public boolean zoomInFixing(int x, int y) {
		Mercator s = snapshot();
		if (s.zoom >= maxZoom)
			return false;
		double dx = x - s.width / 2, dy = y - s.height / 2;
		double w = s.worldPx();
		state = new Mercator(s.zoom + 1, s.cx + dx / w - dx / (2 * w), s.cy + dy / w - dy / (2 * w), 0, 0);
		postInvalidate();
		return true;
	}

	public void centreOn(int latE6, int lonE6) {
		state = new Mercator(state.zoom, Mercator.fx(lonE6), Mercator.fy(latE6), 0, 0);
		postInvalidate();
	}

	private void panBy(float dx, float dy) {
		Mercator s = state;
		double w = s.worldPx();
		state = new Mercator(s.zoom, s.cx + dx / w, Math.max(0, Math.min(1, s.cy + dy / w)), 0, 0);
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		measureChildren(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.layout(0, 0, child.getMeasuredWidth(), child.getMeasuredHeight());
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		for (O overlay : new ArrayList<O>(overlays))
			drawOverlay(canvas, overlay);
		super.dispatchDraw(canvas);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		List<O> list = new ArrayList<O>(overlays);
		for (int i = list.size() - 1; i >= 0; i--)
			if (touchOverlay(list.get(i), event))
				return true;
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = lastX = event.getX();
			downY = lastY = event.getY();
			tap = true;
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			tap = false;
			break;
		case MotionEvent.ACTION_POINTER_UP:
			// The drag goes on with the finger that stays down.
			int k = event.getActionIndex() == 0 ? 1 : 0;
			lastX = event.getX(k);
			lastY = event.getY(k);
			break;
		case MotionEvent.ACTION_MOVE:
			if (Math.abs(event.getX() - downX) > touchSlop || Math.abs(event.getY() - downY) > touchSlop)
				tap = false;
			if (event.getPointerCount() == 1)
				panBy(lastX - event.getX(), lastY - event.getY());
			lastX = event.getX();
			lastY = event.getY();
			break;
		case MotionEvent.ACTION_UP:
			if (tap) {
				Mercator s = snapshot();
				int latE6 = s.latE6((int) event.getY()), lonE6 = s.lonE6((int) event.getX());
				for (int i = list.size() - 1; i >= 0; i--)
					if (tapOverlay(list.get(i), latE6, lonE6))
						break;
			}
			break;
		}
		return true;
	}
}
