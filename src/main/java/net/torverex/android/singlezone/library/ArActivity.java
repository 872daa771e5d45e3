/*
 * Shows a live camera preview overlaid with labels for nearby sites, placed by compass heading,
 * plus a radar and compass that turn with the phone. On creation a background location lookup
 * runs; only on success does refreshSites fetch sites off the main thread, add one hidden label
 * per site to labelLayout and open the camera through the surface callback. From then on the
 * sensor listener works out the heading from the stored accelerometer and magnetic readings and
 * calls resetView and resetRadar. A separate tilt listener switches to MenuActivity when the phone
 * is held near flat and steady. Location broadcasts rebuild the label positions from the stored
 * sites.
 */
package net.torverex.android.singlezone.library;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.fenmeto.jni.vsapi;

import java.util.ArrayList;
import java.util.List;

import net.torverex.android.library.listener.AccelerometerManager;
import net.torverex.android.library.service.service;
import net.torverex.android.library.util.ProjectConfig;
import net.torverex.android.library.widget.CustomProgressDialog2;
import net.torverex.android.singlezone.library.entity.Site;
import net.torverex.android.singlezone.library.logic.SiteManager;
import net.torverex.android.singlezone.library.map.MapControlView;
import net.torverex.android.singlezone.library.map.MapTool;
import net.torverex.android.singlezone.library.service.AutoCommentaryServices;
import net.torverex.android.singlezone.library.util.ArTool;
import net.torverex.android.singlezone.library.widget.ArView;
import net.torverex.android.singlezone.library.widget.CompassView;
import net.torverex.android.singlezone.library.widget.Radar;

@SuppressLint("NewApi")
public class ArActivity extends Activity {

	private SensorManager sensorManager;
	private ImageView close, scan;
	private AbsoluteLayout labelLayout;
	private Radar radar;
	private SurfaceView surfaceView;
	private SurfaceHolder cameraHolder;
	private Camera camera;
	private LocationReceiver receiver;
	private MyCallback myCallback;
	private Camera.Parameters parameters;
	private int mMode = AR_MODE_LIVE;
	private CustomProgressDialog2 progressDialog;
	public final static String KEY_AR_MODE = "mode";
	public final static int AR_MODE_LIVE = 1;
	public final static int AR_MODE_VIRTUAL = 2;
	private static final String TAG = "ArActivity";
	/**
	 * Labels from the latest site fetch; null until then, and while it is null the sensor listener
	 * only stores readings.
	 */
	private List<ArView> arViews = null;
	/**
	 * Two entries from ArTool.getDeviceResolution: index 0 goes to the visibility test in
	 * resetView, index 1 to label heights and the label builders.
	 */
	private int[] screenPixels;
	private CompassView compassView;
	/**
	 * Set in init and while refreshSites is fetching, cleared when a lookup or fetch ends;
	 * onResume shows the progress dialog only while it is set.
	 */
	private boolean mbRunning = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		mMode = intent.getIntExtra(KEY_AR_MODE, AR_MODE_LIVE);
		this.setContentView(R.layout.activity_ar);
		init();
		labelLayout = (AbsoluteLayout) findViewById(R.id.view);
		sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		receiver = new LocationReceiver();
		
		//加速计传感器
		mAManager = new AccelerometerManager(this);
		// Tilt switch: while |degree| stays under 45 it counts readings and sums the change
		// between consecutive ones; once 500 ms have passed since the first, a mean change under
		// 10 opens MenuActivity. Example: 20, 22, then 21 after 500 ms gives sum 2, n 2, mean 1,
		// so it switches.
		mAngleListener = new AccelerometerManager.PhoneAngleListener() {
			
			private long startTime = 0;
			private int n = 0;
			private double sum = 0;
			private double lastDegree = 0;
			
			@Override
			public void onGetPhoneAngle(double degree, double degreeValueInDegree) {
				if (Math.abs(degree) < 45 && !mReturnedToMap && !MenuActivity.mbLockAutoSwitch) {
					// The first reading of a window only starts the clock and sets lastDegree, so
					// no change is added against the reset value 0.
					if (startTime == 0) {
						startTime = System.currentTimeMillis();
					} else {
						if (System.currentTimeMillis()-startTime >= 500) {
							if (degree < 45 && sum/n < 10) {
								synchronized (this) {
									// Blocks further switches until onResume clears the flag, and
									// turns auto commentary off both in the static field and
									// through vsapi.
									mReturnedToMap = true;
									AutoCommentaryServices.autoCommentary = false;
									vsapi.setString(null, MapControlView.AUTO_COMMENTARY, "false");
									Intent intent = new Intent(ArActivity.this, MenuActivity.class);
									ArActivity.this.startActivity(intent);
								}
							}
							// The window restarts after each 500 ms check, whether or not it
							// switched.
							startTime = 0;
							n = 0;
							sum = 0;
							lastDegree = 0;
							return;
						}
						sum += Math.abs(lastDegree - degree);
					}
					n ++;
					lastDegree = degree;
				} else if (Math.abs(degree) > 60) {
					MenuActivity.mbLockAutoSwitch = false;
				}
				// Any reading past 45 discards the current window, so the 500 ms must be spent
				// continuously near flat.
				if (Math.abs(degree) > 45) {
					startTime = 0;
					n = 0;
					sum = 0;
					lastDegree = 0;
				}
			}
			
			@Override
			public void onFailRegistering() {
			}
			
			
		};
	}

	
	/**
	 * True while paused or after a switch, false from onResume on, so the tilt switch fires at
	 * most once per resume.
	 */
	private boolean mReturnedToMap = false;
	private AccelerometerManager mAManager = null;
	private AccelerometerManager.PhoneAngleListener mAngleListener = null;
	
	
	
	private MySensorEventListener sensorEventListener;
	private static final int sensitivity = 3;
	/**
	 * Only ever set to false, so one failed registration marks sensors unsupported for the rest of
	 * the activity's life.
	 */
	private Boolean isSensor = true;
	private List<Site> sites = null;
	/**
	 * Shown labels, index-matched to arViews; resetView works only while both lists have the same
	 * size.
	 */
	private List<ArView> allShowArView = new ArrayList<ArView>();


	private boolean isPreview = false;
	/**
	 * Must run after setContentView because findView looks up views. The location task delivers
	 * its result on the main thread after onCreate returns, so labelLayout, assigned after init,
	 * is set by then.
	 */
	private void init() {
		findView();
		screenPixels = ArTool.getDeviceResolution(this);
		Log.i("devlog1", screenPixels[0] + "," + screenPixels[1]);
		sensorEventListener = new MySensorEventListener();
		SiteManager.initEnv(this);
		mbRunning = true;
		new ConnectServer().execute(false);
		
	}
	
	private void findView() {
		scan = (ImageView) findViewById(R.id.scan);
		scan.startAnimation(ArTool.getRadarAnimation());
		radar = (Radar) findViewById(R.id.radar);
		surfaceView = (SurfaceView)findViewById(R.id.surfaceView);
		surfaceView.setVisibility(View.GONE);
		compassView = (CompassView) findViewById(R.id.compassView);
		compassView.setImageResource(R.drawable.north);
	}
	
	/**
	 * Adds the surface callback once, guarded by myCallback; the camera itself opens in
	 * surfaceCreated when the now visible surface is created.
	 */
	private void openCamera(){
		if(myCallback == null ){
			surfaceView.setVisibility(View.VISIBLE);
			cameraHolder = surfaceView.getHolder();
			myCallback = new MyCallback();
			cameraHolder.addCallback(myCallback);
			cameraHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		}
		
	}

	@Override
	protected void onResume() {
		super.onResume();		
		// A new dialog on every resume; the other methods dismiss whichever instance this field
		// holds.
		progressDialog = new CustomProgressDialog2(this, R.style.CustomProgressDialog);
		if (mbRunning){
			progressDialog.show();
		}
		Sensor magneticfieldSensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
		Sensor accelerometerSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		boolean accelerometerRegistered = sensorManager.registerListener(sensorEventListener, accelerometerSensor, SensorManager.SENSOR_DELAY_FASTEST);
		boolean magneticRegistered = sensorManager.registerListener(sensorEventListener, magneticfieldSensor, SensorManager.SENSOR_DELAY_FASTEST);
		if(!accelerometerRegistered || !magneticRegistered ){
			isSensor = false;
		}
		// True exactly when isSensor is false, whatever arViews holds.
		if ((!isSensor || arViews != null) && !isSensor) {
			progressDialog.dismiss();
			Toast.makeText(this, "您的设备不支持方向传感器", Toast.LENGTH_LONG)
					.show();
		}
		
		//重新开启加速传感器
		mAManager.registerListener(sensitivity, mAngleListener);
		mReturnedToMap = false;
	}

	@Override
	protected void onPause() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		super.onPause();
		if (sensorManager != null) {
			sensorManager.unregisterListener(sensorEventListener);
		}
		// Stops the tilt switch from firing while the activity is not in front.
		mReturnedToMap = true;
		mAManager.unregisterListener();
	}


	/**
	 * Copies position fields from arViews[i] into allShowArView[i], shows and places the labels
	 * ArTool.isBetween accepts for this heading, hides the rest, then redraws the radar. When both
	 * lists hold the same objects, as refreshSites leaves them, the copy changes nothing; after
	 * onStop empties allShowArView the size check makes this return without moving anything.
	 */
	private void resetView(int degree) {

		if(allShowArView == null || arViews == null || allShowArView.size() != arViews.size())
				return;
		for (int i = 0; i < arViews.size(); i++) {
			ArView arView = arViews.get(i);
			ArView v = allShowArView.get(i);
			if(v != null && arView != null){
				v.x = arView.x;
				v.y = arView.y;
				v.y2 = arView.y2;
				v.height = arView.height;
				v.angle = arView.angle;
				v.level = arView.level;
				v.width = arView.width;
				v.zone = arView.zone; 
			}
			
			// Views outside the current heading window are hidden rather than removed, so they
			// keep their place in labelLayout.
			if(ArTool.isBetween(v, degree, screenPixels[0])){
				if(v.getVisibility() == View.GONE)
					v.setVisibility(View.VISIBLE);
				v.setLayoutParams(getLayoutParams(v));
			}else{
				v.setVisibility(View.GONE);
			}

		}
		// The radar is drawn only once it has been measured.
		if(radar != null && radar.getWidth() != 0 && radar.getHeight() != 0){
			ArTool.drawRadar(this, arViews,
					radar);	
		}


	}

	/**
	 * Turns radar and compass by the negative heading: 90 gives 360 - 90 = 270 and 270 gives -270,
	 * both equal to -heading modulo 360.
	 */
	private void resetRadar(int degree) {
		if (degree >= 0 && degree <= 180) {
			radar.setRound(360 - degree);
			compassView.updateDirection(360 - degree);
			radar.postInvalidate();
		} else {
			radar.setRound(-degree);
			compassView.updateDirection(-degree);
			radar.postInvalidate();
		}

	}


	/**
	 * Works out the label's top once, while y2 is 0 and the view is measured: y2 = y - height,
	 * raised to at least (screenHeight/3)*(3-level) - height/5. Example: screen height 1200, level
	 * 1, height 100, y 300 gives y2 200 and a minimum 780, so y2 is 780. A nonzero y2 is then
	 * kept, and x centres the view on v.x.
	 */
	private AbsoluteLayout.LayoutParams getLayoutParams(ArView v) {

		AbsoluteLayout.LayoutParams m = (AbsoluteLayout.LayoutParams) v
				.getLayoutParams();
		if (m != null && v != null) {
			if (v.y2 == 0 && v.getHeight() > 0) {
				if (v.y > v.getHeight()) {
					v.y2 = v.y - v.getHeight();
					int minHeight = (screenPixels[1]/3)*(3-v.level)-v.getHeight()/5;
					if(v.y2 < minHeight){
						v.y2 = minHeight;
						Log.i(TAG, v.toString());
					}
				} else {
					v.y2 = v.y;
				}
			}
			m.y = v.y2 > 0 ? v.y2 : v.y;
			m.x = v.x - (v.getWidth()/2);
		}
		return m;
	}

	private void refreshData() {
		if (service.myLocation.getLatitude() ==0 ||
				service.myLocation.getLongitude() ==0	) {
			return ;
		}
		new AsyncTask<Integer, Integer, List<ArView>>() {

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				progressDialog.show();
			}

			@Override
			protected List<ArView> doInBackground(Integer... params) {
				List<ArView> arViews = null;
				try {
					arViews = ArTool.getArViews(ArActivity.this,
							ProjectConfig.iTicketListZoneId,
							service.myLocation.getLatitude(),
							service.myLocation.getLongitude(),
							screenPixels[1], params[0]);
				} catch (Exception e) {
					e.printStackTrace();
				}
				return arViews;
			}

			@Override
			protected void onPostExecute(List<ArView> result) {
				if (result != null) {
					openCamera();
					Log.i(TAG, "获取到"+result.size()+"个arView");
					arViews = null;
					arViews = result;
					labelLayout.removeAllViews();
					for (int i = arViews.size(); i > 0; i--) {
						ArView v = arViews.get(i - 1);
						v.setVisibility(View.GONE);
						labelLayout.addView(v);
					}
					progressDialog.dismiss();
					double tempValue = getDegree();
					int degree = (int) tempValue;

					resetView(degree); 
					resetRadar(degree);
					lastHeading = (float) tempValue;
				} else {
					progressDialog.dismiss();
					Toast.makeText(ArActivity.this, "没有获取到附近景区，请检查网络", Toast.LENGTH_SHORT).show();
				}
				
				super.onPostExecute(result);
			}
			
			

		}.execute(10000);
	}
	
	/**
	 * Heading at which labels were last placed or a jump was accepted; 0 means none yet and forces
	 * a redraw.
	 */
	private double lastHeading ;
	/**
	 * Returns at once if either coordinate is exactly 0. Otherwise fetches sites with
	 * ArTool.getSites in the background, with 10000 as the parameter, then builds the nearest
	 * labels on the main thread and places them for the current heading.
	 */
	private void refreshSites() {
		if (service.myLocation.getLatitude() ==0 ||	
				service.myLocation.getLongitude() ==0) {
			return ;
		}
		new AsyncTask<Integer, Integer, List<Site>>() {

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				// A resume during the fetch then shows the progress dialog.
				mbRunning = true;
			}

			@Override
			protected List<Site> doInBackground(Integer... params) {
				List<Site> sites = null;
				try {
					sites = ArTool.getSites(ArActivity.this,
							ProjectConfig.iTicketListZoneId,
							service.myLocation.getLatitude(),
							service.myLocation.getLongitude(), params[0]);
				} catch (Exception e) {
					e.printStackTrace();
				}
				return sites;
			}

			@Override
			protected void onPostExecute(List<Site> result) {
				mbRunning = false;
				if (progressDialog != null && progressDialog.isShowing()){
					progressDialog.dismiss();
				}
				// A non-empty result for which getNearstArViews returns null leaves the screen
				// with no labels and no message.
				if (result != null && result.size() != 0) {					
					openCamera();
					Log.i(TAG, "获取到"+result.size()+"个arView");
					sites = result;
					arViews = null;
					arViews = ArTool.getNearstArViews(ArActivity.this, result, service.myLocation.getLatitude(),
							service.myLocation.getLongitude(), screenPixels[1], ProjectConfig.zone_length);
					Log.i(TAG, "result = "+result+",arViews="+String.valueOf(arViews));
					if(arViews != null){
						for (int i = 0; i < arViews.size(); i++) {
							ArView v = arViews.get(i);
							v.setVisibility(View.GONE);
							labelLayout.addView(v);
							// The same objects go into both lists, so their sizes match and
							// resetView proceeds; onStop empties both the list and the layout
							// before a restart fetches again.
							allShowArView.add(v);
						}
						if(radar != null && radar.getWidth() != 0 && radar.getHeight() != 0){
							ArTool.drawRadar(ArActivity.this, arViews,
									radar);	
						}
						double tempValue = getDegree();
						
						
						int degree = (int) tempValue;
						resetView(degree); 
						resetRadar(degree);
						lastHeading = (float) tempValue;
						return;
					}
				} else{
					Toast.makeText(ArActivity.this, "没有获取到附近景区，请检查网络", Toast.LENGTH_SHORT).show();
				}
				
				
			}
			
		}.execute(10000);
	}
	
	/**
	 * Heading from the stored readings: the azimuth comes in radians from -pi to pi and is turned
	 * into degrees. Example: -90 in portrait gives (-90 + 360) % 360 = 270; in landscape -90 + 90
	 * gives 0.
	 */
	private double getDegree() {
		float R[] = new float[9];
		float arStartValues[] = new float[3];
		// The heading of the latest sensor readings, as the sensor listener works it out.
		SensorManager.getRotationMatrix(R, null, accelerometerValues, magneticFieldValues);
		SensorManager
				.getOrientation(R, arStartValues);
		double tempValue = Math
				.toDegrees(arStartValues[0]);
		// In landscape the reading is shifted by 90 degrees; the
		// heading is then wrapped into 0..360.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			tempValue += 90;
			if (tempValue > 360) {
				tempValue -= 360;
			}
		}
		return (tempValue + 360) % 360;
	}
	
	private final int rate = 10;
	private double []averages = new double[rate];
	private int index = 0;
	private boolean firstTime = true;
	/**
	 * Writes into a ten-slot ring. The call that fills the last slot returns the mean of all ten;
	 * other calls return Double.MIN_VALUE while firstTime is set.
	 */
	private double getSample(double tempValue) {
		averages[index] = tempValue;
		index++;
		if(rate == index){
			index = 0;
		}
		else if(firstTime){
			return Double.MIN_VALUE;
		}
			

		return getAverage(averages);
	}
	
	private double getAverage(double[] values) {
		double sum = 0;
		for (int i = 0; i < values.length; i++) {
			sum += values[i];
			
		}
		return sum/values.length;
	}
	
	//以下是传感器监听器实现方法
	float accelerometerValues[] =new float[3];
	/**
	 * Latest readings, replaced by copies on each event and read by getDegree and the listener;
	 * both start as zeros.
	 */
	float magneticFieldValues[] =new float[3];;
	
	/**
	 * The camera's horizontal view angle, cut to an int. Compared with the float angle, a
	 * fractional value such as 54.8 never equals 54, so the assignment and log then run on every
	 * event.
	 */
	public static int ANGLE;
	
	class MySensorEventListener implements SensorEventListener {

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {

		}

		@Override
		public void onSensorChanged(SensorEvent event) {
			
			if(parameters != null && ANGLE != parameters.getHorizontalViewAngle()){
				ANGLE = (int) parameters.getHorizontalViewAngle();
				Log.i(TAG, "焦距="+parameters.getFocalLength()
						+",水平视角="+parameters.getHorizontalViewAngle()
						+",垂直视角="+parameters.getVerticalViewAngle());
			}

			if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {  
				// Copied so the stored reading does not depend on the event's values array.
				magneticFieldValues = event.values.clone();
            }
            
            if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {  
            	accelerometerValues = event.values.clone();
            	if(arViews == null )
            		return;
        		
        		final int  ROUND = 360;
        		float r[] = new float[9];
        		float arValues[] = new float[3];
            	SensorManager.getRotationMatrix(r, null, accelerometerValues, magneticFieldValues);	
            	SensorManager.getOrientation(r, arValues);	
            	
            	double tempValue = Math
            			.toDegrees(arValues[0]);
            	// Landscape shifts by 90 before wrapping: azimuth 170 gives 260, -170 gives -80
            	// and then 280.
            	if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            		tempValue += 90;
            	}
            	
            	tempValue = (tempValue + ROUND)%ROUND;
            	double sample = getSample(tempValue);
			
            	if(Double.MIN_VALUE == sample && lastHeading == Double.MIN_VALUE){
            	}
			
            	// Redraw only for a heading change between 3 and 10 degrees, or while lastHeading is
            	// still 0 on the first reading. Smaller changes are treated as jitter. Across
            	// north the raw difference is large (359 to 2 gives 357), so that counts as a
            	// jump.
            	if(Math.abs(lastHeading-tempValue)>3 && Math.abs(lastHeading-tempValue)<10 || lastHeading == 0){
            		if (progressDialog!= null && progressDialog.isShowing()) {
            			progressDialog.dismiss();
            		}
            		int degree = (int) tempValue;
            		resetView(degree);
            		resetRadar(degree);
            		lastHeading = tempValue;					
            	}
            	// A jump of 10 or more is adopted without a redraw, so the next small move from it
            	// redraws: from 100, a reading of 150 sets 150 and a following 155 redraws.
            	// Changes of 3 or less leave lastHeading alone, so slow drift adds up: 101, 102,
            	// 103 do nothing, 104 redraws.
            	if((Math.abs(lastHeading-tempValue)>=10) || lastHeading == 0){
            		lastHeading = tempValue;		
            	}			 
            }
		}
	}

	/**
	 * Runs service.Location() off the main thread; the Boolean argument is not read.
	 */
	class ConnectServer extends AsyncTask<Boolean, Integer, Integer>{
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		@Override
		protected Integer doInBackground(Boolean... params) {
			return service.Location();
		}
		
		@Override
		protected	void onPostExecute(Integer result) {
			Log.i("devlog2", "result="+result);
			// Location result codes: 0 means failure, 1 means success, -1 means no data. Any other
			// value is ignored. Only success goes on to fetch sites; otherwise the lookup ends here.
			if (result != 1) {
				mbRunning = false;
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			}
			switch(result){
			case 0: //定位失败
				Toast.makeText(ArActivity.this, getResources().getString(R.string.locate_failed), Toast.LENGTH_SHORT).show();
				break;
			case 1:	//成功
				refreshSites();
				break;
			case -1:
				Toast.makeText(ArActivity.this, "暂无数据", Toast.LENGTH_SHORT).show();
				break;
			}
			
		}
	}
	
	/**
	 * Registered in onStart and removed in onStop, so broadcasts arrive only while the activity is
	 * visible. Inside the zone it rebuilds arViews from the stored sites without adding views, so
	 * resetView moves the existing labels only if the new list has the same count.
	 */
	class LocationReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if(MapTool.isInZone(service.myLocation.getLatitude(), service.myLocation.getLongitude())){
				arViews = null;
				arViews = ArTool.getNearstArViews(ArActivity.this,
						sites, 
						service.myLocation.getLatitude(),
						service.myLocation.getLongitude(), 
						screenPixels[1], 
						ProjectConfig.zone_length);
				if(arViews == null || arViews.size() == 0)
					return;
				int degree  = (int)getDegree();
				resetView(degree);
			}
		}
	}

	class MyCallback implements SurfaceHolder.Callback {

		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			// Opens the camera once; an exception leaves it null, which leads to the message and
			// finish below.
			if(camera == null){
				try {
					camera = Camera.open();
					parameters = camera.getParameters();
				} catch (Exception e) {
					camera = null;
				}
			}
			if(camera == null){
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				Toast.makeText(ArActivity.this, "打开摄像头失败", Toast.LENGTH_LONG)
						.show();
				finish();
			}	
		}



		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width,
				int height) {
			// No camera: surfaceCreated is already finishing the activity.
			if (camera == null) {
				return;
			}
			// Picks the supported preview size with the largest width, keeping the earlier one on
			// ties: widths 640, 1280, 1920 give 1920.
			List<Camera.Size> size = parameters.getSupportedPreviewSizes();
			Camera.Size better = null;
			for (int i = 0; i < size.size(); i++) {
				if(i == 0){
					better = size.get(i);
				}else{
					if(better.width < size.get(i).width )
						better = size.get(i);
				}
			}
			parameters.setPreviewFrameRate(15);
			parameters.setPictureFormat(ImageFormat.JPEG);
			Log.i(TAG, "better.width="+better.width+"  better.height"+better.height);
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				parameters.setPreviewSize(better.width, better.height);
			}else{
				parameters.setPreviewSize(better.width, better.height);
				// setDisplayOrientation exists from API 8, so portrait rotation is applied only
				// above 7.
				if(Integer.valueOf(Build.VERSION.SDK).intValue() > 7){
					camera.setDisplayOrientation(90);
				}
			}
			camera.setParameters(parameters);
			
			try {
				camera.setPreviewDisplay(cameraHolder);
			} catch (Exception e) {
				e.printStackTrace();
			}
			camera.startPreview();
			
			// Tells surfaceDestroyed that a preview was started and the camera needs releasing.
			isPreview = true;
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			// After release the camera is null, so the next surfaceCreated opens it again.
			if(camera == null || !isPreview)
				return;
			isPreview = false;
			camera.stopPreview();
			camera.release();
			camera = null;
		
		}

	}

	/**
	 * Back also clears MapControlView.arAutoState, and the key still goes on to the superclass.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			finish();
			MapControlView.arAutoState = false;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onStart() {
		super.onStart();
		IntentFilter mFilter = new IntentFilter();
		mFilter.addAction(service.ACTION_NAME);
		registerReceiver(receiver, mFilter);
	}

	@Override
	protected void onStop() {
		super.onStop();
		unregisterReceiver(receiver);
		if (sites != null) {
			sites.clear();
		}
		// The labels go with their list; onRestart fetches the sites again.
		allShowArView.clear();
		labelLayout.removeAllViews();
	}

	/**
	 * Fetches sites again from the current service.myLocation without a new location lookup.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		refreshSites();
	}
	

}
