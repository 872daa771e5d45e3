/*
 * Holds a bitmap with the geographic top-left and bottom-right corners it covers.
 */
package net.torverex.android.singlezone.library.map.amap;

import android.graphics.Bitmap;

import com.amap.mapapi.core.GeoPoint;

public class Maps {
    
    public Bitmap bitmap;
    
    public GeoPoint geoLeftTop;
    public GeoPoint geoRightBottom;
    
}
