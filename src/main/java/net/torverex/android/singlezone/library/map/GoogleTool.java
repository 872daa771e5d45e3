/*
 * Drives one zone's Google map. The constructor reads the zone id from the intent extra "id",
 * centers the map on MapTool.center_cPoint, applies the cached best zoom and schedules capture of
 * the zone bounds. initOverlay then adds the maps overlay and starts a background task that loads
 * route and POI data. Back on the UI thread, that task adds the POI overlay if data arrived and,
 * in every case, adds the my-location overlay last. onResume and onPause register and unregister
 * that overlay as an accelerometer and magnetic sensor listener, so they must be called in pairs.
 */
package net.torverex.android.singlezone.library.map;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Projection;

import java.util.List;

import net.torverex.android.library.maputils.CPoint;
import net.torverex.android.library.widget.CustomProgressDialog2;
import net.torverex.android.singlezone.library.GoogleActivity;
import net.torverex.android.singlezone.library.R;
import net.torverex.android.singlezone.library.tas.MapRoute;
import net.torverex.android.singlezone.library.util.ArTool;

public class GoogleTool implements Tool {

	private static final String TAG = "GoogleTool";

	private int zoneId;

	/**
	 * Cached result of getBestZoom; 0 means it has not been computed yet.
	 */
	private int bestZoom;

	public MapView mapView;
	
	private MapControlView mapControlView;

	private GeoPoint zoneCenter;

	private Projection projection;

	private PoiOverlay poiOverlay;

	private Activity activity;

	private MapsOverlay mapsOverlay;

	private MyLocationOverlay myLocationOverlay;

	/**
	 * Shared by the POI task: shown before loading and dismissed after it.
	 */
	private CustomProgressDialog2 dialog;
	
	/**
	 * Same layout as the getFullExtent result: [maxPointY, maxPointX, minPointY, minPointX].
	 */
	public double[] zoneBounds;

	@Override
	public Context getContext() {
		return activity;
	}

	@Override
	public View getMapView() {
		return this.mapView;
	}

	public int getZoneId() {
		return zoneId;
	}

	/**
	 * 根据地图用到的控件来实例化当前类
	 *
	 * @param activity
	 *            当前activity
	 * @param mapView
	 *            地图View
	 */
	public GoogleTool(GoogleActivity activity, MapView mapView) {
		this.activity = activity;
		this.mapView = activity.mapView;
		this.mapControlView = activity.mapControlView;
		// The zone id defaults to 0 when the intent carries no "id" extra.
		zoneId   = activity.getIntent().getIntExtra("id", 0);
		// 加载地图默认样式及地图层。
		mapView.getController().setCenter(getZoneCenter());//设置地图中心点
		// getBestZoom reads this.mapView, so that field must be assigned first. Its first call
		// also leaves the map at maximum zoom until this setZoom applies the result.
		mapView.getController().setZoom(getBestZoom());//设置地图缩放级别
		// Bounds fill in on the UI thread about 500 ms later; zoneBounds is null until then.
		initZoneBounds();

		myLocationOverlay = new MyLocationOverlay(activity,mapView);
	}


	public void onResume() {

		SensorManager sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
		Sensor aSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		Sensor mSensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
		// A heading needs both sensors. If either is missing, neither is registered and the
		// overlay is told it has no magnetic data.
		if (aSensor != null && mSensor != null) {
			sensorManager.registerListener(myLocationOverlay,
					aSensor, SensorManager.SENSOR_DELAY_NORMAL);
			sensorManager.registerListener(myLocationOverlay,
					mSensor, SensorManager.SENSOR_DELAY_NORMAL);
			myLocationOverlay.setHasMagnetic(true);
		}
		else
			myLocationOverlay.setHasMagnetic(false);

	}

	public void onPause() {
		SensorManager sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
		// Removes the overlay from every sensor it was registered for, pairing with onResume.
		sensorManager.unregisterListener(myLocationOverlay);
	}

	/**
	 * 获取景区中心坐标
	 *
	 * @return GeoPoint
	 */
	public GeoPoint getZoneCenter() {
		if (zoneCenter == null) {
			// GeoPoint takes microdegrees and the cast truncates, e.g. 39.9123456 gives 39912345;
			// the point is computed once and cached.
			zoneCenter = new GeoPoint((int)(MapTool.center_cPoint.getLatitude() * 1e6),
					(int)(MapTool.center_cPoint.getLongitude() * 1e6));
			Log.i(TAG, "景区中心坐标(" + zoneCenter.getLatitudeE6()/1e6 + "," + zoneCenter.getLongitudeE6()/1e6 +")");
		}
		return zoneCenter;
	}

	/**
	 * Uses the control view's size, so the result is the map point under that view's middle pixel.
	 */
	public GeoPoint getMapCenter(){
		// 取控件中心像素对应的经纬度
		return mapView.getProjection().fromPixels(
				mapControlView.getWidth() / 2,
				mapControlView.getHeight() / 2);

	}

	/**
	 * 初始化图层，添加地图图层、景点图层及当前位置图层。
	 * */
	public void initOverlay() {
		// 添加景区及景点图层
		this.getBestZoom();
		// Added before the POI and location overlays, which come later in the overlay list.
		mapsOverlay = new MapsOverlay(this);
		// 地图覆盖物的位置信息
		mapView.getOverlays().add(mapsOverlay);
		// 地图覆盖物中景点图标
		showPoiOverlay(mapControlView, this);

	}

	/**
	 * @return the poiOverlay
	 */
	public PoiOverlay getPoiOverlay() {
		return poiOverlay;
	}


	/**
	 * 添加景点地图覆盖物层，数据在后台线程中加载。
	 *
	 */
	private void showPoiOverlay(MapControlView mapControlView, Tool tool) {

		// 基于AsyncTask加载绘制POI图层数据
		class PoiTask extends AsyncTask<Integer, Integer, List<CPoint>> {

			@Override
			protected void onPreExecute() {
				dialog = new CustomProgressDialog2(activity, R.style.CustomProgressDialog);
				dialog.show();
				super.onPreExecute();
			}

			@Override
			protected List<CPoint> doInBackground(Integer... params) {
				// Runs off the UI thread. The route list is initialized here so that onPostExecute
				// can filter it with the POI points.
				MapRoute.init(activity, zoneId);//初始化routelist
				Log.d("TAS", "Load ROUTE");
				return MapTool.getPoiData(activity, zoneId);
			}

			@Override
			protected void onPostExecute(List<CPoint> result) {
				super.onPostExecute(result);
				// A null or empty result skips route setup and the POI overlay and only shows a
				// failure toast; the dialog and the location overlay are handled either way.
				if (result != null && result.size() > 0) {
					MapRoute.filterRoutePoint(result);
					MapRoute.bLoaded = true;
					mapControlView.setMapRoute();
					Drawable drawable = activity.getResources().getDrawable(
							R.drawable.poi_bh);

					// 加载地图覆盖物中景点图标
					poiOverlay = new PoiOverlay(drawable, activity,
							mapControlView, result, tool);
					mapView.getOverlays().add(poiOverlay);
					//必须要刷新，不然按钮不会出现
					mapView.invalidate();

				}else {
					Toast.makeText(activity, "获取景点数据失败", Toast.LENGTH_SHORT).show();
				}
				if(dialog.isShowing()){
					dialog.dismiss();
				}
				// Added after the POI overlay, so it sits later in the overlay list.
				mapView.getOverlays().add(myLocationOverlay);
				mapView.invalidate();
			}
		}


		// 执行任务
		new PoiTask().execute();

	}

	public int getBestZoom() {
		// Computed once. Starting at maximum zoom, the zone's size in metres is converted to
		// pixels and halved for each zoom step down until both sides fit the screen, stopping at
		// 1. E.g. at max zoom 19, a 4000 px width on a 1080 px screen becomes 2000 and then 1000,
		// giving 17.
		if (this . bestZoom == 0) {
			mapView.getController().setZoom(mapView.getMaxZoomLevel());
			this.bestZoom = mapView.getMaxZoomLevel();
			// Zone height in metres runs from cpoints[0] to cpoints[1] at cpoints[2]; zone width
			// runs from cpoints[2] to cpoints[3] at cpoints[0].
			float fHeight = (float) ArTool.getDistance(MapTool.cpoints[0], MapTool.cpoints[2], MapTool.cpoints[1], MapTool.cpoints[2]);
			float fWidth = (float) ArTool.getDistance(MapTool.cpoints[0], MapTool.cpoints[2], MapTool.cpoints[0], MapTool.cpoints[3]);
			int[] wh = MapTool.getScreenPixels(activity);
			projection = mapView.getProjection();
			// metersToEquatorPixels uses the equator scale at the current zoom, which is the
			// maximum set above.
			int screenWidth = (int)projection.metersToEquatorPixels(fWidth);
			int screenHeight = (int)projection.metersToEquatorPixels(fHeight);
			// 逐级缩小，直到景区范围能完整显示在屏幕内
			while ((screenWidth > wh[0] || screenHeight > wh[1]) && bestZoom > 1){
				screenHeight /= 2;
				screenWidth /= 2;
				bestZoom--;
			}
		}
		Log.i(TAG, "bestZoom=" + bestZoom);
		return bestZoom;
	}



	/**
	 * 获取地图左上角与右下角经纬度
	 * @return [maxPointY, maxPointX, minPointY, minPointX]
	 */
	public double[] getFullExtent() {

		double[] d = null;
		Projection projection = mapView.getProjection();
		// 左上角与右下角
		GeoPoint upLeft = projection.fromPixels(-100, -100);
		// The screen size in pixels stands for the bottom-right corner.
		GeoPoint downRight = projection.fromPixels(getScreenPixels()[0], getScreenPixels()[1]);
		double minPointX = downRight.getLongitudeE6() / 1e6;
		double minPointY = downRight.getLatitudeE6() / 1e6;
		double maxPointX = upLeft.getLongitudeE6() / 1e6;
		double maxPointY = upLeft.getLatitudeE6() / 1e6;
		d = new double[]{maxPointY, maxPointX, minPointY, minPointX};
		Log.i(TAG, "左上角("+ d[0] + "," + d[1] + ") 右下角(" + d[2] + "," + d[3] + ")");

		return d;
	}



	@Override
	public int[] getScreenPixels() {
		return MapTool.getScreenPixels(activity);
	}

	/**
	 * 将四个边界点的经纬度缓存，仅供判断经纬度越界时使用
	 */
	public void initZoneBounds() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {Thread.sleep(500);} catch (InterruptedException e) {e.printStackTrace();}
				// The map's projection is read on the UI thread, which moves the map.
				activity.runOnUiThread(new Runnable() {
					public void run() {
						zoneBounds = getFullExtent();
					}
				});

			}
		}).start();
	}

	public void move2center() {
		this.mapView.getController().animateTo(getZoneCenter());
	}

	public void move2center(double latitude, double longitude) {
		// Degrees become truncated microdegrees; postInvalidate can be called from any thread.
		GeoPoint p = new GeoPoint((int) (latitude * 1e6), (int) (longitude * 1e6));
		mapView.getController().animateTo(p);
		mapView.postInvalidate();
	}

	public void zoomIn() {
		mapView.getController().zoomIn();
	}

	public void zoomOut() {
		mapView.getController().zoomOut();
	}

	public int getZoom() {
		return mapView.getZoomLevel();
	}

	public void setZoom(int zoom) {
		mapView.getController().setZoom(zoom);
	}

	public void zoomIn(int x, int y) {
		// The point under (x, y) is read before zooming and then animated to, so it ends up at the
		// map center.
		GeoPoint p = mapView.getProjection().fromPixels(x, y);
		mapView.getController().zoomInFixing(x, y);
		mapView.getController().animateTo(p);
	}

	public void refreshMaps(int type) {
		mapsOverlay.refresh(type);
	}

	public boolean isFarAwayFromZoneCenter() {
		boolean isFarAway = false;
		// True when the current map center lies outside the zone as MapTool.isInZone judges it.
		if (!MapTool.isInZone(this.getMapCenter().getLatitudeE6()/1e6, this.getMapCenter().getLongitudeE6()/1e6)) {
			Log.i("js672", "偏离景区范围，应归位");
			isFarAway = true;
		}
		return isFarAway;
	}

	/**
	 * 图层功能控制
	 */
	public void serviceChange(String type, boolean isOpen){
		if (MapControlView . SHOW_SERVICE . equals(type)){
			// poiOverlay stays null until the POI task loads data, so before that the toggle has
			// no effect.
			if (this . getPoiOverlay() != null)
				this . getPoiOverlay() . setSSVisibility(isOpen);
		} else if (MapControlView . AUTO_COMMENTARY . equals(type)){
		}
	}


	//路线规划改动地图标识
	@Override
	public void routeChange() {
		getPoiOverlay().refresh = true;
	}
}
