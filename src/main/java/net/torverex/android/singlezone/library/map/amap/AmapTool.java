/*
 * Implements the map tool interface on an AMap MapView for a single zone. The constructor reads
 * the zone id from the launching intent, centres and zooms the map, schedules capture of the
 * visible extent and builds the location overlay. initOverlay adds the maps overlay and starts a
 * background load of route and POI data. When that load finishes it adds the POI overlay, then the
 * location overlay on top. onResume and onPause register and unregister the location overlay as a
 * sensor listener, so they belong in pairs; coordinates go to the map as integer micro-degrees.
 */
package net.torverex.android.singlezone.library.map.amap;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.amap.mapapi.core.GeoPoint;
import com.amap.mapapi.map.MapView;
import com.amap.mapapi.map.Projection;

import java.util.List;

import net.torverex.android.library.maputils.CPoint;
import net.torverex.android.library.widget.CustomProgressDialog2;
import net.torverex.android.singlezone.library.AmapActivity;
import net.torverex.android.singlezone.library.R;
import net.torverex.android.singlezone.library.map.MapControlView;
import net.torverex.android.singlezone.library.map.MapTool;
import net.torverex.android.singlezone.library.map.Tool;
import net.torverex.android.singlezone.library.tas.MapRoute;
import net.torverex.android.singlezone.library.util.ArTool;

public class AmapTool implements Tool {

    public MapView mapView;
    private MyLocationOverlay myLocationOverlay;
    private MapsOverlay mapsOverlay;
    private PoiOverlay poiOverlay;
    
    private Activity activity;
    /**
     * Visible extent as {top-left latitude, top-left longitude, bottom-right latitude,
     * bottom-right longitude} in degrees, written by initZoneBounds.
     */
    public double[] zoneBounds;
    private int zoneId;
    /**
     * Cached result of getBestZoom; 0 means not yet computed.
     */
    private int bestZoom;
    
    /**
     * Built lazily by getZoneCenter and reused afterwards.
     */
    private GeoPoint zoneCenter;
    
    private MapControlView mapControlView;
    private Projection projection;
    
    private static final String TAG = "GoogleTool";
    private CustomProgressDialog2 dialog;
    
    public AmapTool(AmapActivity activity, MapView mapView) {
        this.activity = activity;
        this.mapView = activity.mapView;
        this.mapControlView = activity.mapControlView;
        
        // Falls back to 0 when the intent has no "id" extra.
        zoneId = activity.getIntent().getIntExtra("id", 0);
        
        mapView.getController().setCenter(getZoneCenter());
        mapView.getController().setZoom(getBestZoom());
        
        initZoneBounds();
        
        myLocationOverlay = new MyLocationOverlay(activity, mapView);
    }
    
    @Override
    public Context getContext() {
        return activity;
    }
    
    @Override
    public int getZoneId() {
        return zoneId;
    }
    
    @Override
    public void onResume() {
        SensorManager sm = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        
        Sensor aSensor = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        Sensor mSensor = sm.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        
        // Heading needs both sensors; if either is missing, no listener is registered and the
        // overlay is told it has no magnetic data.
        if (aSensor != null && mSensor != null) {
            sm.registerListener(myLocationOverlay, aSensor, SensorManager.SENSOR_DELAY_NORMAL);
            sm.registerListener(myLocationOverlay, mSensor, SensorManager.SENSOR_DELAY_NORMAL);
            myLocationOverlay.setHasMagnetic(true);
        } else {
            myLocationOverlay.setHasMagnetic(false);
        }
    }
    
    @Override
    public void onPause() {
        SensorManager sm = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        sm.unregisterListener(myLocationOverlay);
    }
    
    /** 
     * 获取景区中心点坐标(经纬度单位*1E6) 
     */
    @Override
    public GeoPoint getZoneCenter() {
        if (zoneCenter == null) {
            // Converts the degree centre to micro-degrees, e.g. latitude 30.25 becomes 30250000;
            // the int cast truncates finer fractions.
            zoneCenter = new GeoPoint(
                    (int) (MapTool.center_cPoint.getLatitude() * 1E6), (int) (MapTool.center_cPoint.getLongitude() * 1E6));
            Log.i(TAG, "景区中心坐标("+zoneCenter.getLatitudeE6()/1E6 + "," +zoneCenter.getLongitudeE6()/1E6+")");
        }
        return zoneCenter;
    }

    @Override
    public GeoPoint getMapCenter() {
    	// Projects the middle pixel of the control view, e.g. (240, 400) for a 480x800 view, back
    	// to a geographic point.
    	return mapView.getProjection().fromPixels(mapControlView.getWidth()/2, mapControlView.getHeight()/2);
    }
    
    /**
     * 初始化覆盖层
     */
    @Override
    public void initOverlay() {
        // The constructor has already cached bestZoom, so here this only logs and returns it.
        getBestZoom();
        mapsOverlay = new MapsOverlay(this);
        mapView.getOverlays().add(mapsOverlay);
        
        showPoiOverlay(mapControlView, this);
    }
    
    public PoiOverlay getPoiOverlay() {
        return this.poiOverlay;
    }
    
    private void showPoiOverlay(final MapControlView controlView, final Tool tool) {
        AsyncTask<Integer, Integer, List<CPoint>> task = new AsyncTask<Integer, Integer, List<CPoint>>() {

            @Override
            protected void onPreExecute() {
                // Kept in a field so onPostExecute can dismiss it.
                dialog = new CustomProgressDialog2(activity, R.style.CustomProgressDialog);
                dialog.show();
                super.onPreExecute();
            }

            @Override
            protected List<CPoint> doInBackground(Integer... params) {
                // Runs off the UI thread: route setup first, then the POI list for this zone.
                MapRoute.init(activity, zoneId);
                return MapTool.getPoiData(activity, zoneId);
            }
            
            @Override
            protected void onPostExecute(List<CPoint> result) {
                super.onPostExecute(result);
                
                // A null or empty result leaves poiOverlay null, which later callers check for;
                // the dialog is still dismissed and the location overlay still added.
                if (result != null && result.size() > 0) {
                    // The route is filtered and marked loaded before the control view is told to
                    // pick it up.
                    MapRoute.filterRoutePoint(result);
                    MapRoute.bLoaded = true;
                    controlView.setMapRoute();
                    
                    Drawable drawable1 = activity.getResources().getDrawable(R.drawable.poi_bh);
                    poiOverlay = new PoiOverlay(drawable1, activity, controlView, result, tool);
                    mapView.getOverlays().add(poiOverlay);
                    
                    mapView.invalidate();
                } else {
                    Toast.makeText(activity, "获取景点数据失败", Toast.LENGTH_SHORT).show();
                }

                if (dialog.isShowing())
                    dialog.dismiss();
                
                // 定位层覆盖在各景点覆盖层之上
                mapView.getOverlays().add(myLocationOverlay);
                mapView.invalidate();
            }
        };
        
        task.execute();
    }

    @Override
    public int getBestZoom() {
        if (bestZoom == 0) {
            // Zooms to the maximum first so the projection below measures pixels at that level.
            mapView.getController().setZoom(mapView.getMaxZoomLevel());
            bestZoom = mapView.getMaxZoomLevel();
            
            // Zone height and width in metres, taken from the values in MapTool.cpoints.
            float hMeters = (float) ArTool.getDistance(MapTool.cpoints[0], MapTool.cpoints[2], 
                    MapTool.cpoints[1], MapTool.cpoints[2]);
            
            float wMeters = (float) ArTool.getDistance(MapTool.cpoints[0], MapTool.cpoints[2], 
                    MapTool.cpoints[0], MapTool.cpoints[3]);
            
            int[] screenPixels = MapTool.getScreenPixels(activity);
            projection = mapView.getProjection();
            int h = (int) projection.metersToEquatorPixels(hMeters);
            int w = (int) projection.metersToEquatorPixels(wMeters);
            
            // Each level down halves the pixel size. If the maximum were 19, with w=2000 on a
            // 480-wide screen: 2000, 1000, 500 are too wide, 250 fits, giving 16. The loop stops
            // at level 1 even if the zone still does not fit.
            while ((w > screenPixels[0] || h > screenPixels[1]) && bestZoom > 1) {
                bestZoom--;
                w /= 2; h /= 2;
            }
        }
        
        Log.i(TAG, "bestZoom=" + bestZoom);
        return bestZoom;
    }
    
    @Override
    public double[] getFullExtent() {
        Projection projection = mapView.getProjection();
        
        GeoPoint point1 = projection.fromPixels(0, 0);
        // The bottom-right corner uses the screen size from MapTool, not the map view's own size.
        GeoPoint point2 = projection.fromPixels(
                MapTool.getScreenPixels(activity)[0], MapTool.getScreenPixels(activity)[1]);
        
        double[] d = new double[4];
        d[3] = point2.getLongitudeE6() / 1E6;
        d[2] = point2.getLatitudeE6() / 1E6;
        d[1] = point1.getLongitudeE6() / 1E6;
        d[0] = point1.getLatitudeE6() / 1E6;
        
        Log.i(TAG, "左上角(" + d[0] + "," + d[1] + ") 右下角(" + d[2] + "," + d[3] + ")");
        return d;
    }
    
    @Override
    public int[] getScreenPixels() {
        return MapTool.getScreenPixels(activity);
    }
    
    
    @Override
    public void initZoneBounds() {
        // zoneBounds stays null until roughly 500 ms after construction; the UI thread, which moves
        // the map, reads its projection.
        new Thread(new Runnable() {
            
            @Override
            public void run() {
                try {
                    // After an interruption the extent is still read, only sooner.
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        // getFullExtent queries the map view's projection, hence the hop back to
                        // the UI thread.
                        zoneBounds = getFullExtent();
                    }
                });
            }
          }).start();
    }

    @Override
    public void move2center() {
    	mapView.getController().animateTo(getZoneCenter());
    }

	@Override
	public void move2center(double latitude, double longitude) {
		// The int casts truncate toward zero, as in getZoneCenter.
		GeoPoint geoPoint = new GeoPoint((int) (latitude*1E6), (int) (longitude*1E6));
		mapView.getController().animateTo(geoPoint);
	}

    @Override
    public void zoomIn() {
      mapView.getController().zoomIn();
    }
    
    @Override
    public void zoomOut() {
        mapView.getController().zoomOut();
    }
    
    @Override
    public boolean isFarAwayFromZoneCenter() {
    	boolean isFar = false;
        // The map counts as far away when the current screen centre lies outside MapTool.isInZone.
        if (!MapTool.isInZone(getMapCenter().getLatitudeE6()/1E6, 
        		getMapCenter().getLongitudeE6()/1E6)) {
        	Log.i("js672", "偏离景区范围，应归位");
        	isFar = true;
        	
        }
        return isFar;
    }
    
    @Override
    public int getZoom() {
        return mapView.getZoomLevel();
    }

    @Override
    public void zoomIn(int x, int y) {
    	// The point is taken before zooming so it names the touched spot at the old zoom; the map
    	// then animates to centre on it.
    	GeoPoint point = mapView.getProjection().fromPixels(x, y);
        mapView.getController().zoomInFixing(x, y);
        mapView.getController().animateTo(point);
        mapView.postInvalidate();
    }
    
    @Override
    public void refreshMaps(int type) {
        // mapsOverlay exists only after initOverlay has run.
        mapsOverlay.refresh(type);
    }

    @Override
    public void setZoom(int zoom) {
        mapView.getController().setZoom(zoom);
    }

    @Override
    public void serviceChange(String serviceTpye, boolean isOpen) {
        if (MapControlView.SHOW_SERVICE.equals(serviceTpye)) {
            // The POI overlay is missing until the background load succeeds, so the call is
            // skipped until then.
            if (getPoiOverlay() != null) {
                getPoiOverlay().setSSVisibility(isOpen);
            }
        } else if (MapControlView.AUTO_COMMENTARY.equals(serviceTpye)) {
            
        }
    }
    
    @Override
    public View getMapView() {
        return mapView;
    }

    @Override
    public void routeChange() {
        // 景点数据加载失败时覆盖层不存在
        if (getPoiOverlay() != null) {
            // Marks the POI overlay for refresh after a route change.
            getPoiOverlay().refresh = true;
        }
    }

}
