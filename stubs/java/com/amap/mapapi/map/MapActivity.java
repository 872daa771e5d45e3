package com.amap.mapapi.map;

import android.app.Activity;

/**
 * Stand-in for the old AMap SDK's (com.amap.mapapi) MapActivity: a plain Activity that hosts a
 * MapView. No API key or map service is needed.
 */
public class MapActivity extends Activity {
}
