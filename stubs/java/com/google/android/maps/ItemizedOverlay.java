package com.google.android.maps;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google Maps v1's ItemizedOverlay: populate() takes the items from createItem,
 * draw puts each item's marker (or the default one) at its point, and a tap inside a marker's
 * bounds goes to onTap(index) with the createItem index. Focus is not modelled.
 */
public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {

	private final Drawable defaultMarker;
	private List<Item> populated = new ArrayList<Item>();

	public ItemizedOverlay(Drawable defaultMarker) {
		this.defaultMarker = defaultMarker;
	}

	/** Bounds the marker so that its centre-bottom sits on the item's point. */
	protected static Drawable boundCenterBottom(Drawable balloon) {
		int w = balloon.getIntrinsicWidth(), h = balloon.getIntrinsicHeight();
		balloon.setBounds(-w / 2, -h, w - w / 2, 0);
		return balloon;
	}

	protected abstract Item createItem(int i);

	public abstract int size();

	protected final void populate() {
		int n = size();
		List<Item> list = new ArrayList<Item>(n);
		for (int i = 0; i < n; i++)
			list.add(createItem(i));
		populated = list;
	}

	public final Item getItem(int position) {
		return populated.get(position);
	}

	protected void setLastFocusedIndex(int lastFocusedIndex) {
		// No item is ever focused in this stand-in, so there is nothing to reset.
	}

	protected int getIndexToDraw(int drawingOrder) {
		return drawingOrder;
	}

	protected boolean onTap(int index) {
		return false;
	}

	private Drawable markerOf(Item item) {
		Drawable marker = item.getMarker(0);
		return marker != null ? marker : defaultMarker;
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		if (shadow)
			return;
		Projection projection = mapView.getProjection();
		List<Item> list = populated;
		Point at = new Point();
		for (int i = 0; i < list.size(); i++) {
			Item item = list.get(getIndexToDraw(i));
			projection.toPixels(item.getPoint(), at);
			canvas.save();
			canvas.translate(at.x, at.y);
			markerOf(item).draw(canvas);
			canvas.restore();
		}
	}

	/** Hit-tests the markers from the one drawn last down to the first. */
	@Override
	public boolean onTap(GeoPoint p, MapView mapView) {
		Projection projection = mapView.getProjection();
		Point tap = projection.toPixels(p, null);
		List<Item> list = populated;
		Point at = new Point();
		for (int i = list.size() - 1; i >= 0; i--) {
			int index = getIndexToDraw(i);
			Item item = list.get(index);
			projection.toPixels(item.getPoint(), at);
			if (markerOf(item).getBounds().contains(tap.x - at.x, tap.y - at.y))
				return onTap(index);
		}
		return false;
	}
}
