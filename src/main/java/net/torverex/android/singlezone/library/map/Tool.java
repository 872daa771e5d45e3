/*
 * Map operations the overlay and screens share: zone id, extent and centre, zoom control,
 * centring, refreshing, and pause/resume handling.
 */
package net.torverex.android.singlezone.library.map;

import android.content.Context;
import android.view.View;

public interface Tool {
	
	/**
	 * Passed to `refreshMaps` to say whether zoom or panning triggered the refresh.
	 */
	public final int refreshMaps_zoom = 0;
	public final int refreshMaps_translation = 1;
	
	public int getZoneId();

	public View getMapView();
	
	public Object getMapCenter();

	public int getZoom();
	
	public int getBestZoom();

	public int[] getScreenPixels();
	
	public void refreshMaps(int type);

	public void initOverlay();
	
	public double[] getFullExtent();
	
	public Object getZoneCenter();
	
	public void move2center();
	
	public void move2center(double x, double y);
	
	public boolean isFarAwayFromZoneCenter();
	
	public void onPause();
	
	public void onResume();
	
	public void serviceChange(String networkAlias, boolean enabled);
	
	/**
	 * Returns an extent as an array of doubles, like `getFullExtent`.
	 */
	public void initZoneBounds();
	
	public Context getContext();
	
	public void setZoom(int z);

	public void zoomIn(int x, int y);
	
	public void zoomIn();
	
	public void zoomOut();
	
	public void routeChange();
}
