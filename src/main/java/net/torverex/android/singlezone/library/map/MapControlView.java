/*
 * Overlays map controls: zoom, location and route buttons, service and auto-commentary toggles
 * edited in a shared popup, and a switch to ArActivity when the phone is tilted and held steady.
 * The Tool passed to setMapInterface does the map work and must be set before clicks or touches
 * arrive. Its touch listener detects double taps and drags, and after every event it keeps zoom at
 * least tool.getBestZoom and recentres when far from the zone. Both toggles persist as strings
 * through vsapi and are mirrored into AutoCommentaryServices.autoCommentary and the button
 * backgrounds. Tilt detection runs only between registerPhoneAngleListener and
 * unregisterPhoneAngleListener.
 */
package net.torverex.android.singlezone.library.map;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fenmeto.jni.vsapi;
import com.fenmeto.jni.vsapiSite;

import java.util.ArrayList;

import net.torverex.android.library.entity.MyLocation;
import net.torverex.android.library.listener.AccelerometerManager;
import net.torverex.android.library.maputils.CPoint;
import net.torverex.android.library.maputils.MapUtil;
import net.torverex.android.library.service.service;
import net.torverex.android.singlezone.library.ArActivity;
import net.torverex.android.singlezone.library.MenuActivity;
import net.torverex.android.singlezone.library.R;
import net.torverex.android.singlezone.library.service.AutoCommentaryServices;
import net.torverex.android.singlezone.library.tas.MapRoute;
import net.torverex.android.singlezone.library.tas.map.TasMapUtil;

/**
 * Handles clicks for the zoom, AR, location and route buttons; the service and commentary buttons
 * use ControlCheckListener instead.
 */
public class MapControlView extends FrameLayout implements View.OnClickListener {

	/**
	 * Tolerance in pixels on each axis. An ACTION_UP within it of the press point counts as a tap
	 * and triggers no map refresh.
	 */
	private static final int Slipping_width = 10;
	
	private static final int distance = 50000000;

	private static final int Handler_TOUCH = 5;

	private static final int Handler_zoomin = 4;

	private static final int Handler_move2center = 3;

	/**
	 * Sent by the touch listener after a drag; handler answers it with tool.refreshMaps using the
	 * translation mode.
	 */
	private static final int Handler_refreshMaps = 2;
	
	private static final int dissmiss_popup = 20;

	/**
	 * Static and created lazily by ControlCheckListener, so one popup is shared by the service and
	 * commentary buttons; a new instance drops the one built for an earlier instance.
	 */
	public static PopupWindow action_popup;
	
	private static final int Handler_delayMillis = 500;
	
	private static final int show_nearest_commentary = 30;
	
	/**
	 * Set false whenever a touch event has more than one pointer or is a pointer-up, and set true
	 * again on the next single-finger ACTION_DOWN.
	 */
	public static boolean isCanShowPopwindow = true;
	
	/**
	 * Keys under which the two toggles are stored as "true" or "false" strings through vsapi.
	 * Every read here defaults SHOW_SERVICE to true and AUTO_COMMENTARY to false.
	 */
	public static String AUTO_COMMENTARY = "auto_commentary";
	public static String SHOW_SERVICE = "show_service";
	
	/**
	 * Must be true for the tilt listener to open ArActivity; it is set true again when the
	 * reported angle is exactly 0.
	 */
	public static boolean arAutoState = true;
	private AccelerometerManager mAManager = null;
	private AccelerometerManager.PhoneAngleListener mAngleListener = null;
	/**
	 * Blocks automatic AR launches. It is set when the tilt listener starts ArActivity or the
	 * listener is unregistered, and cleared on register.
	 */
	private boolean mStartedAR = false;
	/**
	 * True only if both an accelerometer and a magnetic field sensor exist; otherwise registration
	 * is skipped.
	 */
	private boolean hasAr = false;
	
	private Context context;
	/**
	 * Timestamp in ms of the first press of a possible double tap; 0 means none is pending.
	 */
	private long firstClick;

	private long lastClick;

	private int count;

	private RelativeLayout parent;

    private ImageButton zoomIn;

    private ImageButton zoomOut;

    private ImageButton ar;

	private RadioButton route;

	private RadioButton service_2;

	private RadioGroup control;

	private RadioButton commentary;

	private Tool tool;

	private ImageButton location;

	/**
	 * Inflates the layout into this view, binds the controls from stored settings, detects the
	 * tilt sensors and builds the angle listener, which stays inactive until
	 * registerPhoneAngleListener.
	 */
	public MapControlView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		LayoutInflater.from(context).inflate(R.layout.map_control_view, this);
		findview();
		// Its listener drives the buttons and map of the instance that built it.
		action_popup = null;
		
		SensorManager sensorMgr = (SensorManager) 
        	context.getSystemService(Context.SENSOR_SERVICE);
        if(sensorMgr.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null 
        		&& sensorMgr.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD) != null) {
        	hasAr = true;
        }
        mAManager = new AccelerometerManager(context);
        mAngleListener = new AccelerometerManager.PhoneAngleListener() {
        	//开始执行方法的时间
        	private long startTime = 0;
        	//执行次数
        	private int n = 0;
        	//角度变化量之和
        	private double sum = 0;
        	//上一次记录夹角的角度值
        	private double lastDegree = 0;
        	private long hTime = 0;
			@Override
			public void onFailRegistering() {
			}
			
			@Override
			public void onGetPhoneAngle(double degree, double acceleration) {
				// A tilt past 45 degrees in either direction counts only when the menu is hidden,
				// no AR launch is pending and auto-switching is not locked.
				if (Math.abs(degree) > 45 && !MenuActivity.isShowMenu && !mStartedAR && !MenuActivity.mbLockAutoSwitch) {
					hTime = 0;
					// The first qualifying reading opens a 500 ms window. Later readings inside it
					// add the absolute change from the previous angle to sum, and every reading
					// increments n.
					if (startTime == 0) {
						startTime = System.currentTimeMillis();
					} else if (System.currentTimeMillis() - startTime >= 500) {
						// Launches AR only for a positive tilt whose average change per reading
						// stayed under 10 degrees. Example: readings 50, 52 and 49 give sum 2+3=5
						// over n=3, a mean of about 1.7, so the first reading after 500 ms starts
						// AR.
						if (degree > 45 && (sum / n) < 10 && arAutoState) {
							synchronized(this) {
								// Set first so that later readings are ignored until
								// registerPhoneAngleListener clears it.
								mStartedAR = true;
								
								//ar广告打开前自动讲解关闭
								AutoCommentaryServices.autoCommentary = false;
								vsapi.setString(null, AUTO_COMMENTARY, "false");
								commentary.setChecked(false);
								commentary.setBackgroundResource(R.drawable.btn_commentary);
								
								Intent intent = new Intent(MapControlView.this.context, ArActivity.class);
				        		MapControlView.this.context.startActivity(intent);
							}
			        	}
			        	// Whether or not AR launched, the window ends and all accumulators reset,
			        	// so the next tilted reading opens a fresh 500 ms window.
			        	startTime = 0;
			        	n = 0;
			        	sum = 0;
			        	lastDegree = 0;
			        	return;
					} else {
						sum += Math.abs(lastDegree - degree);
					}
					n++;
					lastDegree = degree;
				} else if(Math.abs(degree) < 30){
					
					//打开全景界面之后关闭地图界面左右滑动的锁定状态
					MenuActivity.mbLockAutoSwitch = false;
					
					//角度为0时恢复自动切换全景标志
					if(Math.abs(degree) == 0) {
						arAutoState = true;
					}
				} 
		        // Any reading under 45 degrees also discards a window in progress, so the tilt
		        // must stay past 45 degrees for the whole 500 ms.
		        if(Math.abs(degree) < 45){
		        	startTime = 0;
		        	n = 0;
		        	sum = 0;
		        	lastDegree = 0;
		        }
			}
        };
	}

	/**
	 * Shows the route button only while MapRoute reports a route.
	 */
	public void setMapRoute() {
		if(MapRoute.hasRoute()) {
			route.setVisibility(VISIBLE);
		} else {
			route.setVisibility(GONE);
		}
	}
	
	/**
	 * Updates route visibility only once MapRoute is loaded, then attaches the touch listener if
	 * the map view exists.
	 */
	public void setMapInterface(Tool t) {
		this.tool = t;
		if(MapRoute.bLoaded){
			if(MapRoute.hasRoute()) {
				route.setVisibility(VISIBLE);
			} else {
				route.setVisibility(GONE);
			}
		}
		if (null != tool.getMapView()) {
			tool.getMapView().setOnTouchListener(new OnTouchListener() {
				public boolean onTouch(View view, MotionEvent event) {
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:// 屏幕按下
						// The press point, which ACTION_UP measures the drag from.
						x = (int) event.getX();
						y = (int) event.getY();
						// Each press feeds doubleclick; a second press within 300 ms zooms in at
						// the press point.
						if (doubleclick()) {
							//放大
							tool.zoomIn((int) event.getX(), (int) event.getY());
							Log.i("js671", "放大"+(int) event.getX() + ","
									+ (int) event.getY());
							checkZoomBtn();
						}
						break;
					case MotionEvent.ACTION_MOVE:// 移动
						break;
					case MotionEvent.ACTION_UP:// 抬起
						// 判断滑动的距离, 如果超出10个像素点, 则开始读取
						if(Math.abs(x - (int) event.getX()) <= Slipping_width && 
								Math.abs(y - (int) event.getY()) <= Slipping_width) {
							break;
						}
						Log.d("GoogleActivity", "移动了一定距离");
						// The release point replaces the press point. Any pending refresh message
						// is removed first, so a run of drags queues at most one refresh.
						x = (int) event.getX();
						y = (int) event.getY();
						handler.removeMessages(Handler_refreshMaps);
						Message message = new Message();
						Point movingPoint = new Point(x, y);
						message.obj = movingPoint;
						message.what = Handler_refreshMaps;
						MapControlView.this.handler.sendMessage(message);
						break;
					default:
						break;
					}
					// Runs for every event after the switch.
					if (event.getPointerCount() > 1
							|| event.getAction() == MotionEvent.ACTION_POINTER_UP) {// 操作了非单独一个指头
						isCanShowPopwindow = false;
						Log.d("GoogleActivity", "isCanShowPopwindow="
								+ isCanShowPopwindow);
					} else {// 操作了按下一下指头
						if (event.getPointerCount() == 1
								&& event.getAction() == MotionEvent.ACTION_DOWN) {
							isCanShowPopwindow = true;
							Log.d("GoogleActivity", "isCanShowPopwindow="
									+ isCanShowPopwindow);
						}
					}
					
					// For map types other than amap, zoom is raised one zoomIn step at a time,
					// recentring after each step. For amap it jumps straight to the best zoom.
					// Example: at zoom 12 with a best zoom of 14, other map types take two steps
					// and amap makes one setZoom(14).
					MapUtil.MapType _mapType = MapUtil.getMapType(getContext());
					if(MapUtil.MapType.amap != _mapType){
						while (tool.getZoom() < tool.getBestZoom()) {
							tool.zoomIn();
							tool.move2center();
						}
					}else{
						if (tool.getZoom() < tool.getBestZoom()) {
							tool.setZoom(tool.getBestZoom());
							tool.move2center();
						}
					}
					
					if(tool.isFarAwayFromZoneCenter()) {
						tool.move2center();
					}
					checkZoomBtn();
					// Returning false leaves the event unconsumed, so the map view still handles
					// it.
					return false;
				}
			});
		}
	}

	/**
	 * Last press or release position in view pixels, shared between the touch listener's cases.
	 */
	int x, y;
	
	boolean flag = true;
	
	/**
	 * Registers at the normal sensor rate only when hasAr. Clearing mStartedAR allows automatic AR
	 * launches again.
	 */
	public void registerPhoneAngleListener(){
        //检查加速方位传感集合
        if (hasAr)
        {
            mAManager.registerListener(SensorManager.SENSOR_DELAY_NORMAL, mAngleListener);
            mStartedAR = false;
        }
	}
	
	/**
	 * Setting mStartedAR keeps the listener from launching AR until it is registered again.
	 */
	public void unregisterPhoneAngleListener(){
        mStartedAR = true;
        mAManager.unregisterListener();
	}
	
	// 判断是否为双击动作
	private boolean doubleclick() {
		// A press more than 300 ms after the first restarts the count, so that press becomes the
		// first of a new pair. Example: presses at 0 and 200 ms return true on the second, while
		// presses at 0 and 400 ms restart the count at 400 and return false.
		boolean isDoubleClick = false;
		// 双击动作判断
		if (firstClick != 0 && System.currentTimeMillis() - firstClick > 300) {
			count = 0;
		}
		count++;
		if (count == 1) {
			firstClick = System.currentTimeMillis();
		} else if (count == 2) {
			lastClick = System.currentTimeMillis();
			// 两次点击小于300ms 也就是连续快速点击
			if (lastClick - firstClick < 300) {
				isDoubleClick = true;
			}
			// After any second press, all state resets whether or not it was a double click.
			clear();
		}
		return isDoubleClick;
	}

	private void clear() {
		count = 0;
		firstClick = 0;
		lastClick = 0;
	}

	/**
	 * The AR button starts hidden, the service background reflects SHOW_SERVICE, and the stored
	 * auto-commentary value is copied into AutoCommentaryServices.autoCommentary. The commentary
	 * background is changed only when that value is true.
	 */
	private void findview() {
        ar = (ImageButton) findViewById(R.id.ar);
        ar.setVisibility(View.GONE);
        ar.setOnClickListener(this);
        zoomIn = (ImageButton) findViewById(R.id.zoomin);
        zoomIn.setOnClickListener(this);
        zoomOut = (ImageButton) findViewById(R.id.zoomout);
        zoomOut.setOnClickListener(this);
        location = (ImageButton) findViewById(R.id.location);
        location.setOnClickListener(this);
        location.setVisibility(View.VISIBLE);
		parent = (RelativeLayout) findViewById(R.id.parent);
		
		control = (RadioGroup) findViewById(R.id.control);
		service_2 = (RadioButton) findViewById(R.id.service);
		if(Boolean.valueOf(vsapi.getString(null, SHOW_SERVICE, "true"))) {
			service_2.setBackgroundResource(R.drawable.service_bg_p);
		} else {
			service_2.setBackgroundResource(R.drawable.btn_service);
		}
		commentary = (RadioButton)findViewById(R.id.commentary);
		route = (RadioButton)findViewById(R.id.route);
		route.setOnClickListener(this);
		// Service and commentary share one listener class, which fills the shared popup according
		// to the clicked id.
		service_2.setOnClickListener(new ControlCheckListener());
		commentary.setOnClickListener(new ControlCheckListener());
		
		boolean isAutoCommentary = Boolean.valueOf(vsapi.getString(null, AUTO_COMMENTARY, "false"));
		AutoCommentaryServices.autoCommentary = isAutoCommentary;
		if(isAutoCommentary) {
			commentary.setBackgroundResource(R.drawable.commentary_bg_p);
		} 
	}

	/**
	 * 延时关闭操作弹窗
	 */
	public void dismissPopup() {
		// Posts the dismiss with a 1 ms delay on a Handler bound to the calling thread, so it runs
		// after the current callback returns; action_popup is read again when it runs.
		if(action_popup != null) {
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				public void run() {
					action_popup.dismiss();
				}
			}, 1);
		}
	}

	/**
	 * Bound to the looper of the thread that builds this view, so the Tool calls for queued
	 * messages run there.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case Handler_move2center:
				tool.move2center();
				break;
			case Handler_zoomin:
				tool.setZoom(tool.getBestZoom());
				break;
			case Handler_TOUCH:
				checkZoomBtn();
				break;
			case Handler_refreshMaps:
				tool.refreshMaps(Tool.refreshMaps_translation);
				break;
			case dissmiss_popup:
				if(MapControlView.action_popup != null)
					break;
			}
		}
	};
	
	/**
	 * Zoom level recorded by the previous checkZoomBtn call; 0 means none has been recorded yet.
	 */
	int preCureMapLevel = 0;
	/**
	 * 功能描述：检查地图缩放按钮的状态
	 */
	public void checkZoomBtn() {

		// Shows zoom_in_max when the current level is at or below the allowed minimum, and
		// zoom_out_min when it is at or above the map's maximum. The minimum is tool.getBestZoom
		// raised to the map's own floor: 1 for google, getMinZoomLevel for amap. Example: a best
		// zoom of 0 on google gives a minimum of 1, so zoom_in_max shows at level 1.
		View mv = tool.getMapView();

		int minLevel = tool.getBestZoom();
		int mapMinLevel = 1;
		if(preCureMapLevel == 0) {
			//记录最初地图缩放等级
			preCureMapLevel = tool.getZoom();
		}
		int zoomChange = 0;
		zoomChange = tool.getZoom() - preCureMapLevel;
		preCureMapLevel = tool.getZoom();
		
		int curLevel;
		int maxLevel;
		// The map view is cast to the class for the active map type, so getMapType must match the
		// view that tool holds.
		if(MapUtil.getMapType(context) == MapUtil.MapType.google){
			minLevel = tool.getBestZoom();
			curLevel = ((com.google.android.maps.MapView) mv).getZoomLevel();
			maxLevel = ((com.google.android.maps.MapView) mv).getMaxZoomLevel();
			if(minLevel < mapMinLevel){
				minLevel = mapMinLevel;
			}
			if(curLevel <= minLevel){
				findViewById(R.id.zoom_in_max).setVisibility(View.VISIBLE);
			}else{
				findViewById(R.id.zoom_in_max).setVisibility(View.GONE);
			}
			if(curLevel >= maxLevel){
				findViewById(R.id.zoom_out_min).setVisibility(View.VISIBLE);
			}else{
				findViewById(R.id.zoom_out_min).setVisibility(View.GONE);
			}
		}else{
			curLevel = ((com.amap.mapapi.map.MapView) mv).getZoomLevel();
			mapMinLevel = ((com.amap.mapapi.map.MapView) mv).getMinZoomLevel();
			maxLevel = ((com.amap.mapapi.map.MapView) mv).getMaxZoomLevel();
			if(minLevel < mapMinLevel){
				minLevel = mapMinLevel;
			}
			if(curLevel <= minLevel){
				findViewById(R.id.zoom_in_max).setVisibility(View.VISIBLE);
			}else{
				findViewById(R.id.zoom_in_max).setVisibility(View.GONE);
			}
			if(curLevel >= maxLevel){
				findViewById(R.id.zoom_out_min).setVisibility(View.VISIBLE);
			}else{
				findViewById(R.id.zoom_out_min).setVisibility(View.GONE);
			}
		}
		Log.d("TAS", "curLevel="+curLevel+",minLevel="+minLevel+",maxLevel="+maxLevel);
	}

	@Override
	public void onClick(View v) {
		// Both zoom buttons recheck the limit indicators after each step.
		int vid = v.getId();
		if (R.id.zoomin == vid) {
			// zoom in
			tool.zoomIn();
			checkZoomBtn();

		} else if (R.id.zoomout == vid) {
			// zoom out
			tool.zoomOut();
			checkZoomBtn();
		} else if (R.id.ar == vid) {
			//ar广告打开前先关闭自动讲解
			AutoCommentaryServices.autoCommentary = false;
			
			//锁定左右滑动切换到全景界面
			MenuActivity.mbLockAutoSwitch = true;
			
			//ar广告的打开自动关闭自动讲解
			vsapi.setString(null, AUTO_COMMENTARY, "false");
			commentary.setChecked(false);
			commentary.setBackgroundResource(R.drawable.btn_commentary);

			// 全景模式
			Intent intent = new Intent(context, ArActivity.class);
        	context.startActivity(intent);
        } else if (R.id.location == vid) {
        	//定位按钮
        	doLocationClick();
        } else if (R.id.route == vid) {
        	// setShow toggles route display, and the background follows bShow. When it is turned
        	// on with data loaded, the map centres on the rectified position of the first site of
        	// route 0.
        	MapRoute.setShow(context);
        	if(MapRoute.bShow) {
        		route.setBackgroundResource(R.drawable.route_bg_p);
        		if(MapRoute.bLoaded){
        			//以路线第一个站点为中心
        			ArrayList<vsapiSite> list = MapRoute.getRouteSites(0);
        			if((list!=null && list.size()>0)) {
        				vsapiSite site = MapRoute.getRouteSites(0).get(0);
        				if(site != null){
        					CPoint p = MapUtil.getRectifyPoint(site.latitude / 3.6E6, site.longitude / 3.6E6); 
        					tool.move2center(p.getLatitude(), p.getLongitude());
        					tool.routeChange();
        				}
        			}
        		}
        	} else {
        		route.setBackgroundResource(R.drawable.btn_route);
        	}
        	// Runs whether the route was shown or hidden; postInvalidate then schedules a redraw
        	// of the map view.
        	tool.routeChange();
    		tool.getMapView().postInvalidate();
        }
	}

	/**
	 * Centres on service.myLocation when MapTool.isInZone accepts it, zooming in first only if the
	 * current scale exceeds 0.1 for google or 0.05 for amap. Otherwise it resets to the best zoom
	 * and zone centre and shows a toast. Any exception, including one from a null location, is
	 * printed and the redraw still runs.
	 */
	public void doLocationClick() {
    	MyLocation myLocation = service.myLocation;
    	try {
    	if (MapTool.isInZone(myLocation.getLatitude(), myLocation.getLongitude())) {
    			//添加距离调整
    			int level = tool.getZoom();
    			if(MapUtil.getMapType(context) == MapUtil.MapType.google){
    				if(TasMapUtil.getCurMapScale(context, TasMapUtil.MAP_TYPE.GOOGLE, tool.getZoom()) > 0.1f) {
    					level = TasMapUtil.getScaleMapLevel(context, TasMapUtil.MAP_TYPE.GOOGLE, 0.1f);
    				}
    			} else if(MapUtil.getMapType(context) == MapUtil.MapType.amap) {
    				if(TasMapUtil.getCurMapScale(context, TasMapUtil.MAP_TYPE.AMAP, tool.getZoom()) > 0.05f) {
    					level = TasMapUtil.getScaleMapLevel(context, TasMapUtil.MAP_TYPE.AMAP, 0.05f);
    				}
    			}
    			tool.setZoom(level);
    			checkZoomBtn();
    			tool.move2center(myLocation.getLatitude(),
    					myLocation.getLongitude());
		} else {
			tool.setZoom(tool.getBestZoom());
			checkZoomBtn();
			tool.move2center();
			tool.refreshMaps(Tool.refreshMaps_translation);
			Toast.makeText(context, "当前位置不在景区范围内", Toast.LENGTH_SHORT)
					.show();
		}
    	} catch(Exception ex) {
    		ex.printStackTrace();
    	}
		tool.getMapView().postInvalidate();
	}
    
	/**
	 * 获取当前定位点
	 */
	public void getMyLocationInMap() {
    	// Unlike doLocationClick, it always applies the scale-derived level when in zone, even if
    	// that zooms out, and outside the zone it keeps the current zoom.
    	MyLocation myLocation = service.myLocation;
    	try {
	    	if (MapTool.isInZone(myLocation.getLatitude(), myLocation.getLongitude())) {
	    			//添加距离调整
	    			int level = tool.getZoom();
	    			if(MapUtil.getMapType(context) == MapUtil.MapType.google){
	    				level = TasMapUtil.getScaleMapLevel(context, TasMapUtil.MAP_TYPE.GOOGLE, 0.1f);
	    			} else if(MapUtil.getMapType(context) == MapUtil.MapType.amap) {
	    				level = TasMapUtil.getScaleMapLevel(context, TasMapUtil.MAP_TYPE.AMAP, 0.05f);
	    			}
	    			tool.setZoom(level);
	    			checkZoomBtn();
					tool.move2center(myLocation.getLatitude(),
							myLocation.getLongitude());
			} else {
					checkZoomBtn();
					tool.move2center();
					tool.refreshMaps(Tool.refreshMaps_translation);
					Toast.makeText(context, "当前位置不在景区范围内", Toast.LENGTH_SHORT)
							.show();
			}
    	} catch(Exception ex) {
    		ex.printStackTrace();
    	}
		tool.getMapView().postInvalidate();
	}
	
    /**
     * On the first click it builds the static popup, 90% as wide as the space left of the radio
     * group, with one checkbox listener that serves both settings by reading the checkbox tag.
     * Every click then retitles the popup, retags and resets the checkbox, and shows the popup 10%
     * of that space from the left with its top at the group's vertical middle.
     */
    class ControlCheckListener implements OnClickListener {
    	
		@Override
		public void onClick(View v) {

        	int vid = v.getId();
			if (MapControlView.action_popup == null) {
				View popView = View.inflate(context, R.layout.action_window,
						null);
				MapControlView.action_popup = new PopupWindow(popView, (int)(control.getLeft() * 0.9),
						LayoutParams.WRAP_CONTENT, false);
				
				action_popup.setAnimationStyle(R.style.mypopwindow_anim_style);

				// 需要设置一下此参数，点击外边可消失
				action_popup.setFocusable(true);
				// 设置点击窗口外边窗口消失
				action_popup.setOutsideTouchable(true);
				action_popup.update();

				// 如果不设置PopupWindow的背景，无论是点击外部区域还是Back键都无法dismiss弹框
				action_popup.setBackgroundDrawable(new BitmapDrawable());

				CheckBox on_off = (CheckBox) action_popup.getContentView()
						.findViewById(R.id.on_off);
				on_off.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
						
						
						String sTag = (String) buttonView.getTag();
						
						// Acts only when the box differs from the stored value, so setChecked with
						// the stored value changes nothing and leaves the popup open. These
						// defaults must match the ones used in findview.
						if(Boolean.valueOf(vsapi.getString(null, sTag, SHOW_SERVICE.equals(sTag)?"true":"false")) != (isChecked)) {
							dismissPopup();
							// serviceChange receives the tag and the new state before the stored
							// value is written.
							tool.serviceChange((String) buttonView.getTag(), isChecked);
							if (SHOW_SERVICE.equals(buttonView
									.getTag())) {
								if(isChecked){
									service_2.setBackgroundResource(R.drawable.service_bg_p);
								} else {
									service_2.setBackgroundResource(R.drawable.btn_service);
								}
								vsapi.setString(null, (String) buttonView
										.getTag(), isChecked+"");
							}
							// Turning commentary on is stored and mirrored here; turning it off is
							// handled by the next block, which also unchecks the commentary radio
							// button.
							if(AUTO_COMMENTARY.equals(buttonView.getTag())) {
								if(isChecked) {
									commentary.setBackgroundResource(R.drawable.commentary_bg_p);
									vsapi.setString(null, (String) buttonView
											.getTag(), isChecked+"");
								AutoCommentaryServices.autoCommentary = Boolean.valueOf(vsapi.getString(null, AUTO_COMMENTARY, "false"));
								}
							}
							if(AUTO_COMMENTARY.equals(buttonView.getTag()) && !isChecked) {
								commentary.setChecked(isChecked);
								commentary.setBackgroundResource(R.drawable.btn_commentary);
								vsapi.setString(null, (String) buttonView
										.getTag(), isChecked+"");
								AutoCommentaryServices.autoCommentary = Boolean.valueOf(vsapi.getString(null, AUTO_COMMENTARY, "false"));
							}
						}
					}	
				});
			}
			
			if (R.id.service == vid) {
				((TextView) action_popup.getContentView().findViewById(
						R.id.popup_title)).setText(R.string.service_title);
				((TextView) action_popup.getContentView().findViewById(
						R.id.popup_message)).setText(R.string.service_message);
				action_popup.getContentView().setBackgroundResource(
						R.drawable.popup_service_bg);
				CheckBox on_off = (CheckBox) action_popup.getContentView()
						.findViewById(R.id.on_off);
				// The tag must be set before setChecked, because the change listener reads its key
				// from the tag.
				on_off.setTag(SHOW_SERVICE);
				on_off.setChecked(Boolean.valueOf(vsapi.getString(null, SHOW_SERVICE, "true")));

			} else if (R.id.commentary == vid) {
				((TextView) action_popup.getContentView().findViewById(
						R.id.popup_title)).setText(R.string.commentary_title);
				((TextView) action_popup.getContentView().findViewById(
						R.id.popup_message)).setText(R.string.commentary_message);
				action_popup.getContentView().setBackgroundResource(
						R.drawable.popup_commentary_bg);
				CheckBox on_off = (CheckBox) action_popup.getContentView()
						.findViewById(R.id.on_off);
				on_off.setTag(AUTO_COMMENTARY);
				on_off.setChecked(Boolean.valueOf(vsapi.getString(null, AUTO_COMMENTARY, "false")));

			}
			// Shown with its top-left corner at these parent coordinates, so the popup sits to the
			// left of the radio group.
			action_popup.showAtLocation(parent, Gravity.LEFT | Gravity.TOP, (int)(control.getLeft() * 0.1),
					control.getTop() + control.getHeight() / 2);

		}
    	
    }
}
