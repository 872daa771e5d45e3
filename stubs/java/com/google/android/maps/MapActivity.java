package com.google.android.maps;

import android.app.Activity;

/**
 * Stand-in for Google Maps v1's MapActivity: a plain Activity that hosts a MapView. No API key
 * or map service is needed.
 */
public abstract class MapActivity extends Activity {

	protected abstract boolean isRouteDisplayed();
}
