/*
 * Shows points of interest as markers, dots and labels on a Google map. Each draw with `refresh`
 * set rebuilds the overlay items. At the top zoom every point goes at its own spot. Below it,
 * `shiftPoint` and `isCanShow` lay out non-overlapping labels, and the layout is cached in `buf`.
 * Route points are then added by `showRoute`, and dots and labels are drawn. `items` and
 * `showing_points` grow together, so `onTap` maps an item index back to its `CPoint`. Zoom changes
 * at 14 or above schedule a refresh 300 ms later through `handler`.
 */
package net.torverex.android.singlezone.library.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.text.Layout;
import android.text.TextPaint;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;
import com.google.android.maps.Projection;
import com.fenmeto.jni.vsapi;
import com.fenmeto.jni.vsapiPoi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import net.torverex.android.library.maputils.CPoint;
import net.torverex.android.library.maputils.MapUtil;
import net.torverex.android.library.service.service;
import net.torverex.android.singlezone.library.R;
import net.torverex.android.singlezone.library.tas.MapRoute;
import net.torverex.android.singlezone.library.tas.TasDialog;
import net.torverex.android.singlezone.library.util.CommentaryUtils;

/**
 *	兴趣点标注层
 *	该类继承ItemizedOverlay<OverlayItem>
 */
@SuppressWarnings({ "unchecked", "rawtypes" })
public class PoiOverlay extends ItemizedOverlay<OverlayItem> {
	// Backing list for the overlay: `size` and `createItem` read it, so each change needs a
	// following `populate()` before the map sees it.
	private List<OverlayItem> items = new ArrayList<OverlayItem>();

	private CommentaryUtils commentaryUtils = null;

	/**
	 * 标注点的集合
	 */
	private List<CPoint> points;
	
	/**
	 * 经点位图
	 */
	private Bitmap jdBitmap;
	/**
	 * 设施点位图
	 */
	private Bitmap ssBitmap;
	
	// Upper bound on the search radius in `shiftPoint`; offsets are added to E6 coordinates, so
	// the unit is microdegrees.
	public static final double POI_MAX_DISTANCE = 60;
	
	// Radii run 0, 10, ... 60, giving seven rings; with `PI/4` steps that is eight angles each, so
	// at most 56 tries per point.
	public static final double POI_TEMP_RADIUS = 10;
	public static final double POI_TEMP_RADIAN = Math.PI / 4;
	
	private Context context;
	private Tool tool;
	private Projection projection;
	private MapView mapView;
	
	// Created on first use in `shiftPoint` and used only to measure label widths: size 16 for
	// facilities, 20 for other points.
	TextPaint textPaint1;
	TextPaint textPaint2;
	
	// Message 1 only sets `refresh`; the rebuild happens on the next `draw`.
	Handler handler = new Handler() {
	    @Override
		public void handleMessage(Message msg) {
	        switch (msg.what) {
	        case 1: 
	        	refresh = true;
	        	break;
	        }
	        super.handleMessage(msg);
	    };
	};
	// Divisor for sizes and screen coordinates while `checkIfOutOfMemory` is true.
	private int DEFAULT = 2;
	
	private MapControlView mapControlView; 
	
	public PopupWindow popupWindow;
	private Bitmap dotBitmap;
	private Bitmap ssDotBitmap;
	
	// Any stored string other than "true" (in any case) turns facilities off.
	private boolean sSvisibility=Boolean.valueOf(vsapi.getString(null, MapControlView.SHOW_SERVICE,"true"));
	public boolean refresh = true;
	private Bitmap myLocationBmp=null;
	
	// Needs `draw` to have run once, since `mapView` is only set there.
	public void setSSVisibility(boolean v){
		if(sSvisibility!=v){
			sSvisibility=v;
			refresh = true;
			mapView.invalidate();
		}
	}
	// After a refresh, entry i is the `CPoint` behind item i; `onTap` indexes it with the tapped
	// item index.
	private List<CPoint> showing_points;
	/**
	 * 构造标注层：生成图标位图，计算兴趣点类型，并在触屏时关闭弹出窗口
	 */
	public PoiOverlay(Drawable drawable, Context context,
			MapControlView mapControlView, List<CPoint> points,
			Tool tool) {
		// `drawable` and the `i_sp` resource must be `BitmapDrawable`s, or the casts below fail.
		super(boundCenterBottom(drawable));			
		this.context = context;
		this.tool = tool;
		commentaryUtils = CommentaryUtils.getInstance();
		ssDrawable = context.getResources().getDrawable(R.drawable.i_sp);
		/**
		 * 生成位图
		 */
		BitmapDrawable bd1 = (BitmapDrawable) drawable;
		jdBitmap = bd1.getBitmap();
		bd1 = (BitmapDrawable) ssDrawable;
		ssBitmap = bd1.getBitmap();
		dotBitmap = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.poit2);
		ssDotBitmap = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.poit);
		myLocationBmp=BitmapFactory.decodeResource(context.getResources(),R.drawable.marker_gpsvalid);

		//地图类
		this.mapControlView = mapControlView;
		// Point types and the facility flag are computed once here; later drawing and layout read
		// `types` and `isSheshi` instead of recomputing.
		if (points != null) {
			for (int i = 0; i < points.size(); ++i) {
				points.get(i).types = MapTool.getPoiTypes(points.get(i)
						.getPoi());
				points.get(i).isSheshi = MapTool.isSheshi(points.get(i).types);
			}
			MapRoute.filterRoutePoint(points);
			MapRoute.bLoaded = true;
		}
		this.points = points;
		showing_points = new ArrayList<CPoint>();
		/**
		 * 地图触屏事件
		 */
		mapControlView.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View view,
					MotionEvent event) {
				/**
				 * 弹出窗口显示时将其关闭
				 */
				if (popupWindow != null && popupWindow.isShowing()) {
					popupWindow.dismiss();
				}
				// Returning false lets the map still handle the touch after the popup closes.
				return false;
			}
			;
		});
		
		// Placeholder item so the overlay has something populated before the first refresh, which
		// clears `items`.
		items.add(new OverlayItem(new GeoPoint(0, 0), "", ""));
		populate();
	}
	
	// Keeps list order, so items added later (route points from `showRoute`) draw over earlier
	// ones.
	protected int getIndexToDraw(int drawingOrder) {
		return drawingOrder;
	}
	private Drawable ssDrawable ;
	
	/**
	 * 底图框架调用
	 */
	int testCount = 0;
	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		if(this.mapView==null)this.mapView = mapView;
		
		if (points != null) {
			projection = mapView.getProjection();
			// Below zoom 14 `contentZoom` keeps its last value, so the cache key stays at the last
			// zoom of 14 or more.
			if(contentZoom != mapView.getZoomLevel()){
				if(mapView.getZoomLevel() >= 14){
					contentZoom = mapView.getZoomLevel();
					handler.sendEmptyMessageDelayed(1, 300);
				}
			}
			
			if (refresh) {
				items.clear();
				showing_points.clear();
				// Only the layout in use hides dots: none at the top zoom, a cached one those it left out.
				for (CPoint point : points)
					point.state = 0;
				
				if(mapView.getZoomLevel() == mapView.getMaxZoomLevel()){
					
					for (int i = 0; i < points.size(); i++) {
						if (!points.get(i).isSheshi) {
							GeoPoint tmpgp = new GeoPoint(
									(int) (points.get(i).getLatitude() * 1E6),
									(int) (points.get(i).getLongitude() * 1E6));
							// Route points are left out here while the route is shown, since
							// `showRoute` adds them with route markers.
							if(!MapRoute.bShow || !MapRoute.isRoutePoint(points.get(i).getPoi()))
								addItem(tmpgp, points.get(i));
						}
					}

					/**
					 * 显示设施点
					 */
					if (sSvisibility) {
						
						for (int i = 0; i < points.size(); i++) {
							if (points.get(i).isSheshi) {
								GeoPoint tmpgp = new GeoPoint(
										(int) (points.get(i).getLatitude() * 1E6),
										(int) (points.get(i).getLongitude() * 1E6));
								addItem(tmpgp, points.get(i));
							}
						}
					
					}
				}else{
								
					//处理兴趣点防遮挡效应
					
					init();
					
					HashMap<CPoint, GeoPoint> result;
					// Layouts are cached per zoom, facility visibility and route display under keys
					// such as "16_true_false"; the cache is never cleared here. A point outside a
					// layout's area is kept in it without a place.
					result = buf.get(contentZoom + "_" + sSvisibility + "_" + MapRoute.bShow);
					if (result == null) {
						ArrayList<Rect> showBuf = new ArrayList<Rect>();
						result = new HashMap<CPoint, GeoPoint>();
						for (int i = 0; i < points.size(); i++) {
							if( (!points.get(i).isSheshi || sSvisibility) && (!MapRoute.bShow || !MapRoute.isRoutePoint(points.get(i).getPoi()))){
									shiftPoint((points.get(i)), result, showBuf);
							}
						}
						showBuf.clear();
						buf.put(contentZoom + "_" + sSvisibility + "_" + MapRoute.bShow, result);
					}
	
					Set<CPoint> keys = result.keySet();
					Log.d("TAS", "result:="+result.size());
					// The map is a `HashMap`, so item order follows hash order, not the order of
					// `points`.
					for (CPoint key : keys) {
						// A null value means the point fell outside the extent; a point with no
						// free spot is absent from the map, gets no item, and keeps state 0, so
						// its dot is still drawn.
						if (result.get(key) == null)
							key.state = 2;
						else
							addItem(result.get(key), key);
					}
				}
				
				//加显示路线中的点
				showRoute();
				
				refresh = false;
			}
			
			// Dots are drawn for every visible point, not only those given an item, so crowded
			// points still show a mark.
			for (int i = 0; i < points.size(); i++) {
				if (!points.get(i).isSheshi || sSvisibility)
					drawDot(canvas, points.get(i));
			}
			
			// `testCount` is 0, so this walks exactly the items added in the refresh.
			for (int i = 0, len = showing_points.size() + testCount; i < len; i++) {
				OverlayItem overLayItem = this.getItem(i);
				MapTool.drawText_Google(overLayItem, projection, canvas);
			}
			
		}
		
		if(service.myLocation!=null&&service.myLocation.getLatitude()!=0&&service.myLocation.getLongitude()!=0){
			double _latitude=service.myLocation.getLatitude();
			double _longitude=service.myLocation.getLongitude();
			
			// 纠偏后的当前位置
			CPoint cPoint=MapUtil.getRectifyPoint(_latitude, _longitude);
			GeoPoint location = new GeoPoint((int) (cPoint.getLatitude()*1E6), (int) (cPoint.getLongitude()*1E6));
			mapView.getProjection().toPixels(location, null);
		}

		// Markers are drawn with `shadow` false.
		super.draw(canvas, mapView, false);
	}
	
	public void showRoute(){
		if(MapRoute.bShow){
			// Walks backwards, adding only non-facility route points.
			for (int i = points.size() - 1; i >= 0 ; i--) {
				CPoint point = points.get(i);
				if(MapRoute.isRoutePoint(point.getPoi()) && !point.isSheshi){
					GeoPoint tmpgp = new GeoPoint(
							(int) (point.getLatitude() * 1E6),
							(int) (point.getLongitude() * 1E6));
					addRouteItem(tmpgp, point);
				}
			}
		}
	}
	// 绘画自定义点方法
	public void drawDot(Canvas canvas, CPoint mPoint) {
		// State 2 is set by shiftPoint, or by a cached layout, when the point lies outside the
		// extent; such points get no dot.
		if(mPoint.state == 2)return;
		Point screenPts = new Point();
		GeoPoint point = new GeoPoint(
				(int) (mPoint.getLatitude() * 1E6),
				(int) (mPoint.getLongitude() * 1E6));
		projection.toPixels(point, screenPts);
		// Facility and plain dots are centred horizontally with their top at the point; route dots
		// put their top-left corner there.
		if(mPoint.isSheshi){
			canvas.drawBitmap(ssDotBitmap, screenPts.x
					- ssDotBitmap.getWidth() / 2, screenPts.y, null);
			return;
		}else if(MapRoute.isRoutePoint(mPoint.getPoi())){
			BitmapDrawable temp = (BitmapDrawable) MapRoute.getRouteDotDrawable(context, mPoint.getPoi().uZoneID, mPoint.getPoi().uSiteID);
			canvas.drawBitmap(temp.getBitmap(), screenPts.x, screenPts.y , null);
			return;
		}else{
			// 画点经点位图
			canvas.drawBitmap(dotBitmap, screenPts.x
					- dotBitmap.getWidth() / 2, screenPts.y, null);
		}
		
		
	}

	/**
	 * 移除所有兴趣点
	 */
	public void removeAll() {
		items.clear();
	}

	@Override
	protected boolean onTap(int index) {
		if (showing_points != null) {
			CPoint point = showing_points.get(index);
			if(point.isSheshi)return true;
			if(MapControlView.isCanShowPopwindow == false)return true;
			
			// The shared lock keeps dismissing the old `TasDialog` and showing the new one from
			// interleaving with other holders.
			TasDialog.lock.lock();
			try {
				TasDialog.dismissInstance();
				TasDialog dialog = TasDialog.newInstance(context);
				// Closing it hands narration back to auto commentary, as a dialog of CommentaryUtils does.
				dialog.setOnDismissListener(commentaryUtils.new MusicDismissListener());
				dialog.setAutoState(true);
				dialog.showPoi(point.getPoi(), 0, false);
				dialog.show();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				TasDialog.lock.unlock();
			}
			
		}
		
		return true;
	}

	public int size() {
		return items.size();
	}

	// Called by `populate()` for each index below `size()`.
	protected OverlayItem createItem(int i) {
		return items.get(i);
	}

	

	int deltaX = 0;
	int mapWidth = 0;
	int deltaY = 0;
	int mapHeight = 0;
	boolean checkIfOutOfMemory = false; // 为true时坐标按DEFAULT缩放计算

	// Extent is {minlon, minlat, maxlon, maxlat}, so the top-left is (maxlat, minlon). Example: a
	// left edge at x 120 gives `deltaX` -120, and a screen x of 150 becomes 30 inside the extent.
	// Always returns true.
	public boolean init() {
		double[] poiExtent = getExtent();
		/****************************** 计算画布相应区域行列数 **********************************/
		Point pointLeftTop = new Point();

		GeoPoint geoPointLeftTop = new GeoPoint((int) (poiExtent[3] * 1E6),
				(int) (poiExtent[0] * 1E6));// 4,1
		projection.toPixels(geoPointLeftTop, pointLeftTop);

		Point pointRightBottom = new Point();

		GeoPoint geoRightBottom = new GeoPoint((int) (poiExtent[1] * 1E6),
				(int) (poiExtent[2] * 1E6));// 1,4

		projection.toPixels(geoRightBottom, pointRightBottom);

		deltaX = pointLeftTop.x != 0 ? (0 - pointLeftTop.x) : 0;

		mapWidth = Math.abs(pointRightBottom.x - pointLeftTop.x);

		deltaY = pointLeftTop.y != 0 ? (0 - pointLeftTop.y) : 0;

		mapHeight = Math.abs(pointRightBottom.y - pointLeftTop.y);

		/********************************************************************************************/

		return true;
	}

	// Layout cache from key to point positions; filled in `draw`.
	HashMap<String, HashMap<CPoint, GeoPoint>> buf = new HashMap<String, HashMap<CPoint, GeoPoint>>();

	public int contentZoom = 0;
	/**
	 * 在点周围按不同半径和角度查找不与已显示范围重叠的位置，找到则记入result
	 */
	public void shiftPoint(CPoint mPoint, HashMap<CPoint, GeoPoint> result, ArrayList<Rect> showBuf) {
		double width;
		double iconHeight;
		double fontHeight;

		if(textPaint1 == null || textPaint2 == null){
			textPaint1 = new TextPaint();
			textPaint1.setTextSize(16);
			textPaint2 = new TextPaint();
			textPaint2.setTextSize(20);
		}
		
		// The label box is as wide as the wider of icon and text, with a fixed text height of 20.
		if(mPoint.isSheshi){
			int iconWidth = ssBitmap.getWidth();
			int textWidth = (int) Layout.getDesiredWidth(mPoint.getPoi().sName, textPaint1);
			width = iconWidth > textWidth ? iconWidth : textWidth;
			iconHeight = ssBitmap.getHeight();
			fontHeight = 20;
		}else{
			int iconWidth = jdBitmap.getWidth();
			int textWidth = (int) Layout.getDesiredWidth(mPoint.getPoi().sName, textPaint2);
			width = iconWidth > textWidth ? iconWidth : textWidth;
			iconHeight = jdBitmap.getHeight();
			fontHeight = 20;
		}
		if (checkIfOutOfMemory) {
			width /= DEFAULT;
			iconHeight /= DEFAULT;
			fontHeight /= DEFAULT;
		}
		
		
		
		// Cleared first, so a point left unplaced keeps no stale shifted position.
		mPoint.setEnvlatitude(0);
		mPoint.setEnvlongitude(0);

		vsapiPoi mPoiInfo = mPoint.getPoi();
		if (mPoiInfo != null) {
			GeoPoint point = new GeoPoint((int) (mPoint.getLatitude() * 1E6),
					(int) (mPoint.getLongitude() * 1E6));// 测试点
			Point screenPts = new Point();
			projection.toPixels(point, screenPts);
			// Example box: width 60 and icon height 30 at (100, 200) give x 68 to 132 and y 167 to
			// 223 before clipping.
			if (iconHeight + fontHeight > 0 && width > 0) {
				// 象素点(x,y)
				int x = screenPts.x;
				int y = screenPts.y;
				double temp_r = 0;
				int status = 0; // 0:未定；1：成功；2：超出范围

				// 由于画图采用相对坐标系，所以需要计算移动的相对距离
				/**
				 * 注意：测点所在的位置应该在文字的去掉图标水平的中间
				 */
				/**
				 * 包含文字和图片的矩形的坐标系左上角位置应该在测点位置的去掉是字一半的左边标和去掉图片的上边下
				 */
				Rect drawRect;
				/**
				 * 尝试在不同的半径内不断旋转查找是否可放置点，若达到最大半径还找不到，则该点不绘制
				 */
				
				
				while (temp_r <= POI_MAX_DISTANCE && status == 0) {
					double theta = 0;
					while (theta < Math.PI * 2 && status == 0) {
						// 放置方案计算方案：依次从0-360度为探测点放置，原则在距离当前范围内寻找合适放置位置

						double dw = Math.sin(theta) * temp_r;
						double dh = Math.cos(theta) * temp_r;
						GeoPoint tempGeoPoint = new GeoPoint((int) (mPoint.getLatitude() * 1E6 + dw*1), (int)(mPoint.getLongitude()*1E6 + dh *1));
						Point tempScreenPts = new Point();
						projection.toPixels(tempGeoPoint, tempScreenPts);
						int moveX = tempScreenPts.x, moveY = tempScreenPts.y;
						
						if (checkIfOutOfMemory) {
							moveX /= DEFAULT;
							moveY /= DEFAULT;
						}
						
						// 依据text的宽度和图片宽度计算左边的坐标
						// 避免图片越界，nowX为X的最小值
						int nowX = (int) Math.ceil( moveX - ( width + 4) / 2 );
						// Each edge is clipped to the extent; coordinates plus delta are relative
						// to the extent's top-left.
						if (nowX + deltaX < 0) {// 若越界，则用0代换越界的值
							nowX = 0 - deltaX;
						}
						// 避免文字越界，nowY为Y的最小值
						int nowY = (int) Math.ceil( moveY - iconHeight - 3 );// 3为矫正值
						if (nowY + deltaY < 0) {
							// 若越界，则用0代换越界的值
							nowY = 0 - deltaY;
						}
						
						// 避免图片越界，nowX1为X的最大值
						int nowX1 = (int) Math.ceil( moveX + ( width + 4) / 2 );
						if (nowX1 + deltaX > mapWidth) {
							// 若越界，则用边界值代换越界的值
							nowX1 = mapWidth - deltaX;
						}
						// 避免文字越界，nowY1为Y的最大值
						int nowY1 = (int) Math.ceil( moveY + fontHeight + 3);// 3为矫正值
						if (nowY1 + deltaY > mapHeight) {
							// 若越界，则用边界值代换越界的值
							nowY1 = mapHeight - deltaY;
						}
						// If the left or top edge is still past the extent, the point is outside
						// it: `break` ends the angle loop and status 2 ends the radius loop.
						if(nowX + deltaX > mapWidth || nowY + deltaY > mapHeight){
							status = 2;
							mPoint.state = 2;
							result.put(mPoint, null); // kept with the layout, without a place
							break;
						}
						int tmpX1 = nowX + deltaX, tmpX2 = nowX1 + deltaX, tmpY1 = nowY + deltaY, tmpY2 = nowY1 + deltaY;
						drawRect = new Rect(tmpX1, tmpY1, tmpX2, tmpY2);
						
						// `isCanShow` records the box on success, so later points avoid it.
						if (isCanShow(showBuf, drawRect)) {
							status = 1;
							GeoPoint tmpgp;
							if (checkIfOutOfMemory) {
				        		tmpgp = projection.fromPixels(DEFAULT * moveX, DEFAULT * moveY);
				        	} else {
				        		tmpgp = projection.fromPixels(moveX, moveY);
				        	}
			        		mPoint.setEnvlatitude(tmpgp.getLatitudeE6() / 1E6);
			        		mPoint.setEnvlongitude(tmpgp.getLongitudeE6() / 1E6);
							mPoint.setFontHeight(fontHeight);
							mPoint.setIconHeight(iconHeight);
							mPoint.setPointWidth(width);
							if (result.get(mPoint) == null) {
								result.put(mPoint, tmpgp);
							}
						}
						
						theta += POI_TEMP_RADIAN;
					}
					temp_r += POI_TEMP_RADIUS;
				} // end cPoint while
			}
		}
	}
	
	// Hidden facilities are skipped. `maxlat` still being 0.0 marks that no point has been seen
	// yet; with no points every bound is 0.
	public double[] getExtent(){
		double maxlon = 0, minlon = 0, maxlat = 0, minlat = 0;
		// 获取扩展
		for (int i = 0; i < points.size(); i++) {
			CPoint cPoint = points.get(i);
			if(cPoint.isSheshi && !sSvisibility)continue;
			if (0.0 == maxlat) {
				maxlon = cPoint.getLongitude();
				minlon = cPoint.getLongitude();
				maxlat = cPoint.getLatitude();
				minlat = cPoint.getLatitude();
			} else {
				if (cPoint.getLongitude() >= maxlon)
					maxlon = cPoint.getLongitude();
				if (cPoint.getLongitude() <= minlon)
					minlon = cPoint.getLongitude();
				if (cPoint.getLatitude() >= maxlat)
					maxlat = cPoint.getLatitude();
				if (cPoint.getLatitude() <= minlat)
					minlat = cPoint.getLatitude();
			}
		}
		return new double[] { minlon, minlat, maxlon, maxlat };
	}
	
	byte[][] map = null;
	
	/**
	 * 判断绘制范围是否与已显示的范围重叠
	 * 若无重叠，则将其加入showBuf
	 */
	public boolean isCanShow(ArrayList<Rect> showBuf, Rect drawRect) {
		boolean can = true;
		// 取出最新点，判断在可显示内容中是否已包含此点
		int size = showBuf.size();
		for (int i = 0; i < size; ++i) {
			if(Rect.intersects(showBuf.get(i), drawRect)){
				can = false;
				break;
			}
		}
		if (can)
			showBuf.add(drawRect);
		return can;
	}
	
	private Point checkCanPaint2(int nowX, int nowX1, int nowY, int nowY1) {
		Point unFixPoint;
		for (int j = nowY; j <= nowY1; ++j) 
			try {
				if (map[nowX][j] != 0) {
					unFixPoint = new Point();
					unFixPoint.x = nowX;
					unFixPoint.y = j;
					return unFixPoint;
				}
			} catch (Exception e) {
				return null;
			}
		for (int j = nowY; j <= nowY1; ++j) 
			try {
				if (map[nowX1][j] != 0) {
					unFixPoint = new Point();
					unFixPoint.x = nowX1;
					unFixPoint.y = j;
					return unFixPoint;
				}
			} catch (Exception e) {
				return null;
			}
		for (int i = nowX; i <= nowX1; ++i)
			try {
				if (map[i][nowY] != 0) {
					unFixPoint = new Point();
					unFixPoint.x = i;
					unFixPoint.y = nowY;
					return unFixPoint;
				}
			} catch (Exception e) {
				return null;
			}
		for (int i = nowX; i <= nowX1; ++i)
			try {
				if (map[i][nowY1] != 0) {
					unFixPoint = new Point();
					unFixPoint.x = i;
					unFixPoint.y = nowY1;
					return unFixPoint;
				}
			} catch (Exception e) {
				return null;
			}
		// 运行到此，说明可以染图，所以标记为图已经染好
		for (int i = nowX; i <= nowX1; ++i)
			for (int j = nowY; j <= nowY1; ++j)
				try {
					map[i][j] = 1;
				} catch (Exception e) {
					return null;
				}
		return null;
	}
	
	/**
	 * 添加路线中的兴趣点标注
	 */
	private void addRouteItem(GeoPoint tmpgp, CPoint mPoint) {
		{
			OverlayItem item = new OverlayItem(tmpgp, mPoint.getPoi().sName
					+ "", "0");// 0 : 经点
			// The point's current drawable is passed in and replaced; the jd drawable is the
			// fallback when the route gives none.
			mPoint.drawable = MapRoute.getRouteDrawable(context,
					 mPoint.getPoi().uZoneID,
					 mPoint.getPoi().uSiteID,
					 mPoint.drawable);
			if(mPoint.drawable == null)
				mPoint.drawable = MapTool.getJdDrawable(context,
					mPoint.types);
			item.setMarker(boundCenterBottom(mPoint.drawable));
			items.add(item);
		}
		
		// Clears the focused index before `populate` rebuilds the items, so focus does not refer
		// to an old index.
		this.setLastFocusedIndex(-1);
		try {
			this.populate();
		} catch (Exception e) {

		}
		// Added after the item so `showing_points` index i matches item i.
		showing_points.add(mPoint);
	}
	
	/**
	 * 添加单个兴趣点标注，按经点或设施点设置名称和图片
	 */
	private void addItem(GeoPoint tmpgp, CPoint mPoint) {
		OverlayItem item;
		if (mPoint.isSheshi) {
			item = new OverlayItem(tmpgp, mPoint.getPoi().sName + "", "1");
			// A facility keeps its cached drawable; a non-facility is always reassigned, which
			// replaces any route drawable left by `addRouteItem`.
			if (mPoint.drawable == null)
				mPoint.drawable = MapTool.getSsDrawable(context,
						mPoint.types);
			item.setMarker(boundCenterBottom(mPoint.drawable));
		} else {
			item = new OverlayItem(tmpgp, mPoint.getPoi().sName + "", "0");// 0 : 经点
			mPoint.drawable = MapTool.getJdDrawable(context,
					mPoint.types);
			item.setMarker(boundCenterBottom(mPoint.drawable));
		}

		items.add(item);

		this.setLastFocusedIndex(-1);
		try {
			this.populate();
		} catch (Exception e) {

		}
		showing_points.add(mPoint);
	}
}
