/*
 * Draws the device's location on a Google map as a marker inside a translucent accuracy circle,
 * with the marker turned to the compass heading. Accelerometer and magnetic-field events update
 * curDegrees and invalidate the map view. Each draw reads service.myLocation, and on a moved fix
 * inside the zone (per MapTool.isInZone) stores the fix and an edge point one accuracy radius away
 * as GeoPoints. Later draws reproject those stored points, so circle and marker follow panning and
 * zooming. A fix outside the zone hides the mark until an in-zone fix arrives.
 */
package net.torverex.android.singlezone.library.map;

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

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;

import net.torverex.android.library.service.service;
import net.torverex.android.singlezone.library.R;
import net.torverex.android.singlezone.library.tas.map.TasMapUtil;

public class MyLocationOverlay extends Overlay implements SensorEventListener {

	private Context context = null;

	/**
	 * Last accepted heading in whole degrees, from 0 to 359, used to rotate the GPS marker.
	 */
	private int curDegrees = 0;
	/**
	 * Both arrays start as zeros; each sensor event replaces only one of them, and the heading is
	 * computed from the latest of both.
	 */
	private float[] accelerometerValues = new float[3];
	private float[] magneticFieldValues = new float[3];

	private boolean hasMagnetic = true;
 
	private Bitmap rotatedBitmap = null;

	// 初始化画笔
	protected Paint mPaint = new Paint();
	protected Paint mCirclePaint = new Paint();

	private boolean showLocationMark = false;

	private MapView mapView = null;
	private int preLevel = 0;
	
	private Bitmap centerBitmap;
	private int width, height;
	private Bitmap gpsBitmap;
	private float gps_marker_CENTER_X;
	private float gps_marker_CENTER_Y;

	/**
	 * Accuracy radius in screen pixels, recomputed from the fix radius and the map scale whenever
	 * the zoom level differs from preLevel.
	 */
	private float tradius = 0;
	/**
	 * The stored fix and a point tradius pixels to its right, kept as GeoPoints so they can be
	 * reprojected on every draw.
	 */
	private GeoPoint drawPoint = null;
	private GeoPoint endPoint = null;
	private double lat,lon;

	public MyLocationOverlay(Context context, MapView mapView) {
		this.context = context;
		this.mapView = mapView;
		
		//中心位置标记
		centerBitmap = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.map_center_icon);
		width = centerBitmap.getWidth();
		height = centerBitmap.getHeight();
		
		//定位标记
		gpsBitmap = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.marker_gpsvalid);
		// Center offsets of the unrotated marker; myDraw recomputes them for the bitmap it
		// actually draws.
		gps_marker_CENTER_X = gpsBitmap.getWidth() / 2 - 0.5f;
		gps_marker_CENTER_Y = gpsBitmap.getHeight() / 2 - 0.5f;
	}
	
	public void setHasMagnetic(boolean mhasMagnetic) {
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
			magneticFieldValues = event.values.clone();
		}
		if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
			accelerometerValues = event.values.clone();
		}

		float[] values = new float[3];
		float[] R = new float[9];

		// Uses the latest stored reading of each sensor, so an event from either sensor refreshes
		// the heading.
		SensorManager.getRotationMatrix(R, null, accelerometerValues,
				magneticFieldValues);
		SensorManager.getOrientation(R, values);
		// values[0] is the azimuth in radians; in landscape the screen is a quarter turn off, so
		// 90 degrees is added.
		double degress = Math.toDegrees(values[0]);
		if(context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
			degress+=90;
		}
		// Brings the heading into 0 to 360, e.g. -30 becomes 330 and 400 becomes 40.
		degress = (degress + 360.0) % 360.0;
		// Changes under 5 degrees keep the old heading so the marker does not jitter; the view is
		// still invalidated on every event.
		if (Math.abs(degress - this.curDegrees) >= 5) {
			this.curDegrees = (int) degress;
		}

		// redraw the map view.
		mapView.invalidate();
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int i) {
	}

	public void myDraw(Canvas canvas, Point mMapCoords,
			Point ep) {
		Bitmap curBmp = null;
		// The previous rotated copy is recycled before a new one is made, so at most one rotated
		// bitmap is held at a time.
		if (rotatedBitmap != null) {
			rotatedBitmap.recycle();
			rotatedBitmap = null;
		}

		rotatedBitmap = rotate(gpsBitmap, this.curDegrees);
		// rotate returns null for 0 degrees or when memory runs out, and the unrotated marker is
		// drawn instead.
		if (rotatedBitmap == null) {
			curBmp = gpsBitmap;
		} else {
			curBmp = rotatedBitmap;
		}
		// The radius is the horizontal pixel distance to ep, which comes from a projected
		// GeoPoint, so it follows the zoom.
		float radius = ep.x - mMapCoords.x;

		// A rotated bitmap has larger bounds than the original, so the center is taken from the
		// bitmap being drawn.
		gps_marker_CENTER_X = curBmp.getWidth() / 2;
		gps_marker_CENTER_Y = curBmp.getHeight() / 2;

		// 绘制移动精度区域圈(goolge地图)
		mCirclePaint.setAntiAlias(true);
		// 设置画笔的颜色
		mCirclePaint.setARGB(35, 131, 182, 222);
		// setAlpha overrides the alpha given to setARGB, so the fill is drawn at alpha 50 and the
		// outline below at 150.
		mCirclePaint.setAlpha(50);
		// 设置画笔样式
		mCirclePaint.setStyle(Paint.Style.FILL);
		// 绘制精度圆圈
		canvas.drawCircle(mMapCoords.x, mMapCoords.y, radius, mCirclePaint);

		mCirclePaint.setARGB(225, 131, 182, 222);
		mCirclePaint.setAlpha(150);
		mCirclePaint.setStyle(Paint.Style.STROKE);
		canvas.drawCircle(mMapCoords.x, mMapCoords.y, radius, mCirclePaint);

		canvas.drawBitmap(curBmp, mMapCoords.x - gps_marker_CENTER_X,
				mMapCoords.y - gps_marker_CENTER_Y, null);
	}

	/**
	 * Returns a copy of b turned by degrees around its center, or null when degrees is 0, b is
	 * null or the copy runs out of memory.
	 */
	public Bitmap rotate(Bitmap b, int degrees) {
		Bitmap b2 = null;
		if (degrees != 0 && b != null) {
			Matrix m = new Matrix();
			m.setRotate(degrees, (float) b.getWidth() / 2,
					(float) b.getHeight() / 2);
			try {
				b2 = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(),
						m, true);
			} catch (OutOfMemoryError ex) {
				ex.printStackTrace();
			}
		}
		return b2;
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		 
		Projection projection = mapView.getProjection();
		Point sp=null;
		Point ep=null;
		if (service.myLocation != null) {
			
			// The scale comes from TasMapUtil for the current zoom; e.g. a radius of 500 and a
			// scale of 20 give 500 / 1000 * 20 = 10 pixels.
			if (preLevel != mapView.getZoomLevel()) {
				float scale = TasMapUtil.getCurMapScale(context,TasMapUtil.MAP_TYPE.GOOGLE, mapView.getZoomLevel());
				tradius = service.myLocation.getRadius() / 1000.0F * scale;
			}

			double lat = service.myLocation.getLatitude();
			double lon = service.myLocation.getLongitude();
			
			// Projection and the zone check run only when the fix has moved; otherwise sp and ep
			// stay null and are rebuilt below from the stored points.
			if (lat != this.lat || lon != this.lon) {
				this.lat = lat;
				this.lon = lon;
				
				if(MapTool.isInZone(lat,lon)){//是否在景区内
				Log.i("MAP", String.format("myLocation=%f,%f,showLocationMark=",lat, lon)+showLocationMark);
				showLocationMark = true;
				
				// drawPoint follows each new in-zone fix. GeoPoint takes microdegrees, so 39.9
				// becomes 39900000.
				drawPoint = new GeoPoint((int) (lat * 1E6),
						(int) (lon * 1E6));
				sp = new Point();
				projection.toPixels(drawPoint, sp);
				ep = new Point();
				// The edge point lies tradius pixels to the right on the same row and is turned
				// back into a GeoPoint so later frames can reproject it.
				ep.x = sp.x + (int) tradius;
				ep.y = sp.y;
				endPoint = projection.fromPixels(ep.x, ep.y);
				}else{
					showLocationMark = false;
				}
			}
			
		}

		// drawPoint stays null until the first in-zone fix, so nothing is drawn before then.
		if (showLocationMark) {
			if (drawPoint != null) {
				if (sp == null) {
					sp = new Point();
					projection.toPixels(drawPoint, sp);
				}
				if (ep == null) {
					ep = new Point();
					projection.toPixels(endPoint, ep);
				}
				if(hasMagnetic){ 
					myDraw(canvas, sp, ep);
				}else{
					drawMylocation(canvas,sp);
				}
			}
		}

		super.draw(canvas, mapView, shadow);
	}
	
	/**
	 * Draws the center icon without rotation, with its middle at point.
	 */
	private void drawMylocation(Canvas canvas, Point point){
		canvas.drawBitmap(centerBitmap, point.x-width/2, point.y-height/2, null);
	}
}
