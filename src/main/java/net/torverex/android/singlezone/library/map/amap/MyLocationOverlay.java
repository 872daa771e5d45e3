/*
 * Draws the device's current position on the map: a translucent accuracy circle with a marker
 * turned to the compass heading, or a plain centre icon when hasMagnetic is false. onSensorChanged
 * keeps curDegrees updated from accelerometer and magnetic-field readings and invalidates the map.
 * Each map redraw calls draw, which reads the fix from service.myLocation, turns it into pixel
 * points through the map projection, and passes them to myDraw or drawMylocation. Position and
 * circle edge are kept as geo points, so later frames can re-project them after panning or
 * zooming.
 */
package net.torverex.android.singlezone.library.map.amap;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;

import com.amap.mapapi.core.GeoPoint;
import com.amap.mapapi.map.MapView;
import com.amap.mapapi.map.Overlay;
import com.amap.mapapi.map.Projection;

import net.torverex.android.library.service.service;
import net.torverex.android.singlezone.library.R;
import net.torverex.android.singlezone.library.map.MapTool;
import net.torverex.android.singlezone.library.tas.map.TasMapUtil;

/**
 * 指南针覆盖物
 * 
 */
public class MyLocationOverlay extends Overlay implements SensorEventListener {
	/**
	 * Heading in whole degrees, 0 to 359, written by onSensorChanged and read by myDraw on each
	 * redraw.
	 */
	private int curDegrees = 0;

	/**
	 * Latest readings of each sensor; each event replaces only its own array, so the rotation
	 * matrix always combines the newest values of both.
	 */
	private float accelerometerValues[] = new float[3];
	private float magneticFieldValues[] = new float[3];
	
	/**
	 * Chooses between the compass marker drawn by myDraw and the plain icon drawn by
	 * drawMylocation.
	 */
	private boolean hasMagnetic = true;
	
	
	/**
	 * Rotated copy of gpsBitmap from the previous frame, recycled before the next one is made.
	 */
	Bitmap rotatedBitmap = null;
	
	protected Paint mPaint = new Paint();
	protected Paint mCirclePaint = new Paint();
	
	private boolean showLocationMark = false;
	private double lat;	//纬度
	private double lon;	//经度
	private MapView mapView = null;
	private Context context = null;
	private int preLevel = 0;
	
	private Bitmap centerBitmap;
	private Bitmap gpsBitmap;
	private float gps_marker_CENTER_X;
	private float gps_marker_CENTER_Y;
	/**
	 * Accuracy radius in pixels, computed in draw from the fix radius and the map scale for the
	 * zoom level.
	 */
	private float tradius = 0;
	private GeoPoint drawPoint = null; //中心点坐标
	private GeoPoint endPoint = null; //终点坐标，为了计算显示半径
	
	public MyLocationOverlay(Context context, MapView mapView) {
		this.context = context;
		this.mapView = mapView;
		centerBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.map_center_icon);
		width = centerBitmap.getWidth();
		height = centerBitmap.getHeight();
		
		gpsBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.marker_gpsvalid);
		gps_marker_CENTER_X = gpsBitmap.getWidth() / 2 - 0.5f;
		gps_marker_CENTER_Y = gpsBitmap.getHeight() / 2 - 0.5f;
	}

	//是否存在指南针
	public void setHasMagnetic(boolean hasMagnetic) {
		this.hasMagnetic = hasMagnetic;
	}

	private int width;
	private int height;
	@Override
	public void onSensorChanged(SensorEvent event) {
		//地磁场传感器
		if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
			magneticFieldValues = event.values.clone();
		}
		//加速度传感器
		if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
			accelerometerValues = event.values.clone();
		}
		// getRotationMatrix fills R from the gravity and field vectors, and getOrientation puts
		// the azimuth in radians into values[0], which becomes the heading.
		float[] R = new float[9];
		//获取旋转矩阵
		float[] values = new float[3];
		SensorManager.getRotationMatrix(R, null, accelerometerValues, magneticFieldValues);
		SensorManager.getOrientation(R, values);
		//计算指南针的旋转的角度
		double degrees;
		degrees = Math.toDegrees(values[0]);
		
		// In landscape the screen is a quarter turn from the sensor frame, so 90 is added.
		if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			//横屏，需偏转90°
			degrees += 90;
		}
		// Adding 360 before the modulo maps the azimuth into 0..360: -30 gives 330, and 200 stays
		// 200.
		degrees = (degrees + 360) % 360;
		//方向变化超过3°时才更新角度
		
		if (Math.abs(degrees - curDegrees) >= 3.0) {
			curDegrees = (int) degrees;
		}
		//重绘指南针
		mapView.invalidate();
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		//do nothing
	}
	
	/**
	 * mMapCoords is the position in pixels and ep a point on the circle edge to its right, so
	 * their x difference is the radius. Each call builds a fresh rotated marker.
	 */
	public void myDraw(Canvas canvas, Point mMapCoords, Point ep) {
		if (null != rotatedBitmap) {
			rotatedBitmap.recycle();
			rotatedBitmap = null;
		}
		// This returns null at 0° or on OutOfMemoryError, so gpsBitmap is drawn unrotated instead.
		rotatedBitmap = rotate(gpsBitmap, curDegrees);
		//如果指南针图片旋转不成功则使用默认指南针图片
		Bitmap curBmp = null == rotatedBitmap ? gpsBitmap : rotatedBitmap;
	
		float radius = ep.x - mMapCoords.x;
		Log.d("MAP", String.format("radius=%f", radius));
		// The centre is taken from the bitmap actually drawn, because a rotated copy has the
		// larger bounding box of the turned image; a square turned 45° grows by about 1.41 times
		// per side.
		gps_marker_CENTER_X = curBmp.getWidth() / 2;
		gps_marker_CENTER_Y = curBmp.getHeight() / 2;
		
		//绘制罗盘背景，根据地图坐标和屏幕缩放比例定位
		mCirclePaint.setAntiAlias(true);//（去除锯齿）
		mCirclePaint.setARGB(35, 131, 182, 222); 
		// setAlpha replaces the alpha given to setARGB, so the fill is drawn at alpha 50 and the
		// outline below at 150.
		mCirclePaint.setAlpha(50);//设置透明度
		mCirclePaint.setStyle(Paint.Style.FILL);
		canvas.drawCircle(mMapCoords.x, mMapCoords.y, radius, mCirclePaint);

		mCirclePaint.setARGB(225, 131, 182, 222); 
		mCirclePaint.setAlpha(150);//设置透明度
		mCirclePaint.setStyle(Paint.Style.STROKE);
		canvas.drawCircle(mMapCoords.x, mMapCoords.y, radius, mCirclePaint);
		//在根据罗盘旋转角度绘制中心点
		canvas.drawBitmap(curBmp, mMapCoords.x - gps_marker_CENTER_X,	mMapCoords.y - gps_marker_CENTER_Y, null);
	}
	
	/**
	 * Returns a copy of b turned by degrees about its centre, or null when degrees is 0, b is null
	 * or memory runs out; callers must fall back to b.
	 */
	public Bitmap rotate(Bitmap b, int degrees) {
		Bitmap result = null;
		if (degrees != 0 && null != b) {
			Matrix m = new Matrix();
			//坐标以旋转后中心为依据
			m.setRotate(degrees, (float) b.getWidth() / 2, (float) b.getHeight() / 2);
			try {
				result = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), m, true);
			} catch (OutOfMemoryError ex) {
				ex.printStackTrace();
			}
		}
		return result;
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		Projection projection = mapView.getProjection();
		Point point = null;
		Point ep = null;
		if (service.myLocation != null) {
			// The radius is recalculated only when the zoom level differs from preLevel: the fix
			// radius is divided by 1000 and multiplied by the scale for the current zoom.
			if (preLevel != mapView.getZoomLevel()) {
				float cur_scale = TasMapUtil
						.getCurMapScale(context, TasMapUtil.MAP_TYPE.GOOGLE,
								mapView.getZoomLevel());
				tradius = (service.myLocation.getRadius()/1000.0f) * cur_scale;
			}
			double lati1 = service.myLocation.getLatitude();
			double longti1 = service.myLocation.getLongitude();
			// Pixel points are built here only when the fix has moved; otherwise the stored
			// drawPoint and endPoint are reused below.
			if (lati1 != lat || longti1 != lon) {
				lat = lati1;
				lon = longti1;
				if (MapTool.isInZone(lat, lon)) {
					showLocationMark = true;
					// Microdegrees: 39.9 becomes 39900000. drawPoint follows each new fix.
					this.drawPoint = new GeoPoint( (int) ( lat*1E6 ) ,(int)( lon*1E6 )  );
					point = new Point();
					projection.toPixels(drawPoint, point);
					
					ep = new Point();
					// The edge point lies tradius pixels to the right on the same row. Storing it
					// as a geo point keeps the circle tied to the map when the view pans or zooms.
					ep.x = point.x + (int) tradius;
					ep.y = point.y;
					endPoint = projection.fromPixels(ep.x, ep.y);
				} else {
					showLocationMark = false;
				}
			}
		}
		
		// Re-projects the stored points on frames where the fix did not change, so the marker and
		// circle follow the current projection.
		if (showLocationMark && null != drawPoint) {
			if(null == point) {
				point = new Point();
				projection.toPixels(drawPoint, point);
			}
			if(null == ep) {
				ep = new Point();
				projection.toPixels(endPoint, ep);
			}

			if (hasMagnetic) {	//指南针
				myDraw(canvas, point, ep);
			} else {
				//使用默认样式
				drawMylocation(canvas, point);
			}
		}
		//最后一步
		super.draw(canvas, mapView, shadow);
	}
	
	/**
	 * Centres centerBitmap on point, using the width and height read from it in the constructor.
	 */
	private void drawMylocation(Canvas canvas, Point point) {
		canvas.drawBitmap(centerBitmap, point.x-width/2, point.y-height/2, null);
	}

}
