/*
 * Shows a list of CPoint places on an AMap map as markers with labels and small dots, and moves
 * markers so their boxes do not overlap. The constructor tags each point's types and facility
 * flag. Whenever refresh is set, draw rebuilds the marker list: at the top zoom each point sits at
 * its own spot, and below it the layout comes from shiftPoint, which tries spots on a growing ring
 * until a box fits. Layouts are cached in buf, and addItem and addRouteItem fill items and
 * showing_points in step so that a tap index finds its point. A zoom change to 14 or more sets
 * refresh through handler after 300 ms, and setSSVisibility sets it directly.
 */
package net.torverex.android.singlezone.library.map.amap;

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

import com.amap.mapapi.core.GeoPoint;
import com.amap.mapapi.core.OverlayItem;
import com.amap.mapapi.map.ItemizedOverlay;
import com.amap.mapapi.map.MapView;
import com.amap.mapapi.map.Projection;
import com.fenmeto.jni.vsapi;
import com.fenmeto.jni.vsapiPoi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import net.torverex.android.library.maputils.CPoint;
import net.torverex.android.singlezone.library.R;
import net.torverex.android.singlezone.library.map.MapControlView;
import net.torverex.android.singlezone.library.map.MapTool;
import net.torverex.android.singlezone.library.map.Tool;
import net.torverex.android.singlezone.library.tas.MapRoute;
import net.torverex.android.singlezone.library.tas.TasDialog;
import net.torverex.android.singlezone.library.util.CommentaryUtils;

public class PoiOverlay extends ItemizedOverlay<OverlayItem> {

	/**
	 * Read once from the settings key SHOW_SERVICE with "true" as the fallback; Boolean.valueOf
	 * gives true only for "true" in any letter case.
	 */
	private boolean sSvisibility = Boolean
			.valueOf(vsapi.getString(null, MapControlView.SHOW_SERVICE, "true"));// 设施的可见性
	private Tool tool;

	private Context context;
	/**
	 * Backing list for createItem and size, which populate reads.
	 */
	private List<OverlayItem> items = new ArrayList<OverlayItem>();
	private List<CPoint> points;
	/**
	 * Point behind each item built in the last refresh, in the same order as items.
	 */
	private List<CPoint> showing_points;
	private MapControlView mapControlView;
	private Projection projection;
	/**
	 * The three search constants are added to coordinates in E6 units (millionths of a degree),
	 * not pixels: radii 0, 10 and so on up to 60, turning a quarter pi per step.
	 */
	public static final double POI_TEMP_RADIUS = 10.0;// 点探测时的步长
	public static final double POI_MAX_DISTANCE = 60.0;// 点探测的最大半径
	public static final double POI_TEMP_RADIAN = Math.PI * 0.25;// 探测时的弧度步长
	public PopupWindow popupWindow;
	private Bitmap myLocationBmp = null;
	/**
	 * Message 1 only raises refresh and does not redraw, so the new layout is built on the next
	 * draw call.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				refresh = true;
				break;
			}
			super.handleMessage(msg);
		}
	};
	/**
	 * When true, the next draw rebuilds items and showing_points; draw clears it afterwards.
	 */
	public boolean refresh = true;
	/**
	 * Last zoom level drawn at 14 or above, also the zoom part of the layout cache key; it stays 0
	 * until such a zoom is drawn.
	 */
	public int contentZoom = 0;

	public PoiOverlay(Drawable drawable, Context context,
			MapControlView mapControlView, List<CPoint> points, Tool tool) {
		super(boundCenterBottom(drawable));
		this.tool = tool;
		this.context = context;
		ssDrawable = context.getResources().getDrawable(R.drawable.i_sp);
		// drawable must be a BitmapDrawable; its bitmap, jdBitmap, sizes non-facility icons in
		// shiftPoint, and ssBitmap sizes facility icons.
		BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
		jdBitmap = bitmapDrawable.getBitmap();
		bitmapDrawable = (BitmapDrawable) ssDrawable;
		ssBitmap = bitmapDrawable.getBitmap();
		dotBitmap = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.poit2);
		ssDotBitmap = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.poit);
		this.mapControlView = mapControlView;
		// Each point gets its types and facility flag here, before any draw reads isSheshi.
		if (points != null) {
			for (int i = 0; i < points.size(); i++) {
				points.get(i).types = MapTool.getPoiTypes(points.get(i).getPoi());
				points.get(i).isSheshi = MapTool.isSheshi(points.get(i).types);
			}
			MapRoute.filterRoutePoint(points);
			MapRoute.bLoaded = true;
		}
		this.points = points;
		showing_points = new ArrayList<CPoint>();
		this.mapControlView.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if (popupWindow != null && popupWindow.isShowing())
					popupWindow.dismiss();
				return false;
			}
		});
		// A blank item at 0,0 gives the overlay one item before any layout exists; the first
		// refresh in draw clears it.
		items.add(new OverlayItem(new GeoPoint(0, 0), "", ""));
		populate();
	}

	/**
	 * Does nothing if the value is unchanged; otherwise forces a rebuild. mapView is only set in
	 * draw, so this must follow the first draw.
	 */
	public void setSSVisibility(boolean sSVisibility) {
		if (this.sSvisibility != sSVisibility) {
			this.sSvisibility = sSVisibility;
			refresh = true;
			mapView.invalidate();
		}
	}

	@Override
	protected int getIndexToDraw(int drawingOrder) {
		return drawingOrder;
	}

	private MapView mapView;

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		if (this.mapView == null)
			this.mapView = mapView;
		if (points == null) {
			super.draw(canvas, mapView, false);
			return;
		}
		projection = mapView.getProjection();// 坐标工具
		// Only zoom levels of 14 or more start the delayed refresh; below that contentZoom keeps
		// its old value.
		if (contentZoom != mapView.getZoomLevel() && mapView.getZoomLevel() >= 14) {
			contentZoom = mapView.getZoomLevel();
			handler.sendEmptyMessageDelayed(1, 300);
		}
		if (refresh) {
			items.clear();
			showing_points.clear();
			// Only the layout in use hides dots: none at the top zoom, a cached one those it left out.
			for (CPoint point : points)
				point.state = 0;
			// At the maximum zoom no avoidance is done: scenic points are added first, then
			// facilities if shown, each at its own position.
			if (mapView.getZoomLevel() == mapView.getMaxZoomLevel()) {// 最大等级
				for (int j = 0; j < points.size(); j++) {
					if (!points.get(j).isSheshi) {// 剔除设施
						GeoPoint tmpgp = new GeoPoint(
								(int) (points.get(j).getLatitude() * 1E6),
								(int) (points.get(j).getLongitude() * 1E6));
						addItem(tmpgp, points.get(j));// 将点添加入底层
					}
				}
				if (sSvisibility) {
					for (int j = 0; j < points.size(); j++) {
						if (points.get(j).isSheshi) {// 设施
							GeoPoint tmpgp = new GeoPoint(
									(int) (points.get(j).getLatitude() * 1E6),
									(int) (points.get(j).getLongitude() * 1E6));
							addItem(tmpgp, points.get(j));
						}
					}
				}
			} else {
				// Must run before any layout is built, since shiftPoint clamps boxes to the area
				// computed here.
				init();
				// Placements are cached per zoom and facility visibility, with keys such as
				// "15_true". A key is computed once and never removed. A point outside a layout's
				// area is kept in it without a place.
				HashMap<CPoint, GeoPoint> result = buf.get(contentZoom + "_"
						+ sSvisibility);
				if (result == null) {
					ArrayList<Rect> showBuf = new ArrayList<Rect>();
					result = new HashMap<CPoint, GeoPoint>();
					// Placement is greedy in list order: earlier points claim space and later ones
					// move around them, so reordering points changes the layout.
					for (int i = 0; i < points.size(); i++) {// 对所有点进行避让算法
						if (!points.get(i).isSheshi || sSvisibility) {
							shiftPoint(points.get(i), result, showBuf);
						}
					}
					showBuf.clear();
					buf.put(contentZoom + "_" + sSvisibility, result);
				}

				// Points absent from result, such as those for which every candidate spot
				// collided, get no marker but keep state 0, so their dot is still drawn.
				Set<CPoint> keys = result.keySet();
				Log.d("TAS", "result:=" + result.size());
				CPoint key = null;
				for (Iterator<CPoint> it = keys.iterator(); it.hasNext();) {
					key = it.next();
					if (result.get(key) == null)
						key.state = 2;
					else
						addItem(result.get(key), key);
				}
			}
			// Route markers are appended after the layout, so a route point can have both a layout
			// marker and a route marker.
			showRoute();
			refresh = false;
		}
		// Paint order is dots, then labels, then the markers drawn by super.draw, so markers cover
		// the other two.
		for (int i = 0; i < points.size(); i++) {
			if (!points.get(i).isSheshi || sSvisibility)
				drawDot(canvas, points.get(i));
		}

		// testCount stays 0 here, and after a refresh items and showing_points grow together, so
		// this bound gives one label per item.
		int len = testCount + showing_points.size();
		for (int i = 0; i < len; i++) {
			OverlayItem overLayItem = getItem(i);
			MapTool.drawText_Amap(overLayItem, projection, canvas);
		}
		super.draw(canvas, mapView, false);
	}

	/**
	 * Walks points from last to first and adds a route marker for each non-facility point on the
	 * route, at the point's own position, ignoring any shift from the layout.
	 */
	public void showRoute() {
		if (MapRoute.bShow) {
			for (int i = points.size() - 1; i >= 0; i--) {
				CPoint mPoint = points.get(i);
				if (MapRoute.isRoutePoint(mPoint.getPoi())
						&& !mPoint.isSheshi) {
					GeoPoint tmpgp = new GeoPoint(
							(int) (mPoint.getLatitude() * 1E6),
							(int) (mPoint.getLongitude() * 1E6));
					addRouteItem(tmpgp, mPoint);
				}
			}
		}
	}

	/**
	 * Prefers the route drawable, passing in the point's current one, and falls back to the scenic
	 * drawable for its types; the result is kept on the point. showing_points gets the point right
	 * after items so tap indexes line up.
	 */
	private void addRouteItem(GeoPoint tmpgp, CPoint mPoint) {
		OverlayItem item = new OverlayItem(tmpgp, mPoint.getPoi().sName + "",
				"0");
		mPoint.drawable = MapRoute.getRouteDrawable(context,
				mPoint.getPoi().uZoneID, mPoint.getPoi().uSiteID,
				mPoint.drawable);
		if (mPoint.drawable == null)
			mPoint.drawable = MapTool.getJdDrawable(context, mPoint.types);
		item.setMarker(boundCenterBottom(mPoint.drawable));
		items.add(item);
		setLastFocusedIndex(-1);
		try {
			populate();
		} catch (Exception e) {
		}
		showing_points.add(mPoint);
	}

	/**
	 * Points with state 2 are skipped. Facility and plain dots are centred on x with their top at
	 * the point; a route dot is drawn with its left edge there.
	 */
	public void drawDot(Canvas canvas, CPoint mPoint) {
		if (mPoint.state != 2) {
			Point screenPts = new Point();
			GeoPoint point = new GeoPoint(
					(int) (mPoint.getLatitude() * 1E6),
					(int) (mPoint.getLongitude() * 1E6));
			projection.toPixels(point, screenPts);
			if (mPoint.isSheshi) {
				canvas.drawBitmap(ssDotBitmap,
						screenPts.x - ssDotBitmap.getWidth() / 2, screenPts.y, null);
			} else if (MapRoute.isRoutePoint(mPoint.getPoi())) {
				BitmapDrawable temp = (BitmapDrawable) MapRoute.getRouteDotDrawable(
						context, mPoint.getPoi().uZoneID, mPoint.getPoi().uSiteID);
				canvas.drawBitmap(temp.getBitmap(), screenPts.x, screenPts.y, null);
			} else {
				canvas.drawBitmap(dotBitmap,
						screenPts.x - dotBitmap.getWidth() / 2, screenPts.y, null);
			}
		}

	}

	/**
	 * Empties items only; showing_points is kept and populate is not called.
	 */
	public void removeAll() {
		items.clear();
	}

	@Override
	protected boolean onTap(int index) {
		if (showing_points != null) {
			CPoint mPoint = showing_points.get(index);
			if (!mPoint.isSheshi && MapControlView.isCanShowPopwindow) {
				TasDialog dialog = TasDialog.getInstance();
				// Dismissing the old dialog and showing the new one happen while TasDialog.lock is
				// held, so other holders of the lock see them as one step.
				TasDialog.lock.lock();
				try {
					TasDialog.dismissInstance();
					dialog = TasDialog.newInstance(context);
					// Closing it hands narration back to auto commentary, as a dialog of CommentaryUtils does.
					dialog.setOnDismissListener(CommentaryUtils.getInstance().new MusicDismissListener());
					dialog.showPoi(mPoint.getPoi(), 0, false);
					dialog.show();
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					TasDialog.lock.unlock();
				}
			}
		}
		return true;
	}

	@Override
	protected OverlayItem createItem(int index) {
		return items.get(index);
	}

	@Override
	public int size() {
		return items.size();
	}

	int total = 0;
	private int testCount = 0;
	private int DEFAULT = 2;
	private Drawable ssDrawable;
	private Bitmap jdBitmap;
	private Bitmap ssBitmap;
	private Bitmap dotBitmap;
	private Bitmap ssDotBitmap;

	int deltaX = 0;
	int mapWidth = 0;
	int deltaY = 0;
	int mapHeight = 0;
	boolean checkIfOutOfMemory = false;

	/**
	 * Turns the extent of the visible points into pixels. deltaX and deltaY move the extent's
	 * top-left corner to 0,0, and mapWidth and mapHeight bound shiftPoint's boxes. Example:
	 * top-left at pixel (50, 80) and bottom-right at (650, 480) give deltaX -50, deltaY -80 and a
	 * 600 by 400 area.
	 */
	public boolean init() {
		// 得到图幅范围
		double[] poiExtent = getExtent();
		Point pointLeftTop = new Point();
		// getExtent returns west, south, east, north, so indexes 3 and 0 make the north-west
		// corner and 1 and 2 the south-east one.
		GeoPoint geoPointLeftTop = new GeoPoint((int) (poiExtent[3] * 1E6),
				(int) (poiExtent[0] * 1E6));
		projection.toPixels(geoPointLeftTop, pointLeftTop);
		Point pointRightBottom = new Point();
		GeoPoint geoRightBottom = new GeoPoint((int) (poiExtent[1] * 1E6),
				(int) (poiExtent[2] * 1E6));
		projection.toPixels(geoRightBottom, pointRightBottom);
		// 屏幕的宽和高可能要要处理偏移量
		// 判断地图左上角在屏幕的XY,
		deltaX = pointLeftTop.x != 0 ? 0 - pointLeftTop.x : 0;
		mapWidth = Math.abs(pointRightBottom.x - pointLeftTop.x);
		deltaY = pointLeftTop.y != 0 ? 0 - pointLeftTop.y : 0;
		mapHeight = Math.abs(pointRightBottom.y - pointLeftTop.y);
		return true;
	}

	/**
	 * Occupancy grid read by checkCanPaint2, indexed [x][y]; a nonzero cell is taken.
	 */
	byte[][] map = null;

	HashMap<String, HashMap<CPoint, GeoPoint>> buf = new HashMap<String, HashMap<CPoint, GeoPoint>>();
	TextPaint textPaint1;// 设施字
	TextPaint textPaint2;// 景点字

	/**
	 * Finds a spot for one point's box and records it in result. The box is as wide as the larger
	 * of label and icon, with the icon above the anchor and a 20 px text line below. Candidates
	 * circle the point at growing radius; the first box that overlaps nothing in showBuf wins and
	 * is stored as the GeoPoint of that spot. A box leaving the area gives state 2 and a null
	 * place; if no candidate fits, the point is left out of result.
	 */
	public void shiftPoint(CPoint mPoint, HashMap<CPoint, GeoPoint> result,
			ArrayList<Rect> showBuf) {
		if (textPaint1 == null || textPaint2 == null) {
			textPaint1 = new TextPaint();
			textPaint1.setTextSize(16);
			textPaint2 = new TextPaint();
			textPaint2.setTextSize(20);
		}

		double w = 0, fontheight = 20, iconh = 0;
		if (mPoint.isSheshi) {
			int iconWidth = ssBitmap.getWidth();
			int textWidth = (int) Layout.getDesiredWidth(mPoint.getPoi().sName,
					textPaint1);
			w = textWidth > iconWidth ? textWidth : iconWidth;
			iconh = ssBitmap.getHeight();
			fontheight = 20;
		} else {
			int iconWidth = jdBitmap.getWidth();
			int textWidth = (int) Layout.getDesiredWidth(mPoint.getPoi().sName,
					textPaint2);
			w = textWidth > iconWidth ? textWidth : iconWidth;
			iconh = jdBitmap.getHeight();
			fontheight = 20;
		}
		// When checkIfOutOfMemory is set, sizes and pixels are halved by DEFAULT, and the chosen
		// pixel is doubled back before fromPixels.
		if (checkIfOutOfMemory) {
			w = w / DEFAULT;
			iconh = iconh / DEFAULT;
			fontheight = fontheight / DEFAULT;
		}
		// The shifted position is cleared first, so a point that finds no place keeps 0 there.
		mPoint.setEnvlatitude(0);
		mPoint.setEnvlongitude(0);
		vsapiPoi mPoiInfo = mPoint.getPoi();
		if (mPoiInfo != null) {
			GeoPoint point = new GeoPoint(
					(int) (mPoint.getLatitude() * 1E6),
					(int) (mPoint.getLongitude() * 1E6));
			Point screenPts = new Point();
			projection.toPixels(point, screenPts);
			if (iconh + fontheight <= 0 || w <= 0) {
				return;
			}
			int x, y;// 投影模式下

			x = screenPts.x;
			y = screenPts.y;
			int status = 0;

			for (double temp_r = 0; temp_r <= POI_MAX_DISTANCE && status == 0; temp_r += POI_TEMP_RADIUS) {
				// temp_r逐渐加大，拓展搜索范围。
				for (double thita = 0; thita < 2 * Math.PI && status == 0; thita += POI_TEMP_RADIAN) {
					// Latitude gets the sine part and longitude the cosine part: radius 10 at pi/2
					// moves the point 10 E6 units north and about 0 east.
					double dw = temp_r * Math.sin(thita);
					double dh = temp_r * Math.cos(thita);
					GeoPoint tempGeoPoint = new GeoPoint(
							(int) (mPoint.getLatitude() * 1E6 + dw),
							(int) (mPoint.getLongitude() * 1E6 + dh));
					Point tempScreenPts = new Point();
					projection.toPixels(tempGeoPoint, tempScreenPts);
					int moveX = tempScreenPts.x;
					int moveY = tempScreenPts.y;
					if (checkIfOutOfMemory) {
						moveX = moveX / DEFAULT;
						moveY = moveY / DEFAULT;
					}
					// 左上角
					int left = (int) Math.ceil(moveX - (w + 4) / 2);
					left += deltaX;
					if (left < 0)
						left = 0;
					int top = (int) Math.ceil(moveY - iconh - 3);
					top += deltaY;
					if (top < 0)
						top = 0;
					// 右下角
					int right = (int) Math.ceil(moveX + (w + 4) / 2);
					right += deltaX;
					if (right > mapWidth)
						right = mapWidth;
					int bottom = (int) Math.ceil(moveY + fontheight + 3);
					bottom += deltaY;
					if (bottom > mapHeight)
						bottom = mapHeight;

					// Only a left or top edge past the far side ends the search, since clamping
					// has already pulled the other edges inside.
					if (left > mapWidth || top > mapHeight) {
						// 到达边界，范围超出地图extent
						status = 2;
						mPoint.state = 2;
						result.put(mPoint, null); // kept with the layout, without a place
						break;
					}
					Rect drawRect = new Rect(left, top, right, bottom);
					// isCanShow also records the box when it fits, so later points avoid it.
					if (isCanShow(showBuf, drawRect)) {
						status = 1;
						GeoPoint tmpgp = null;
						if (checkIfOutOfMemory)
							tmpgp = projection.fromPixels(moveX * DEFAULT,
									moveY * DEFAULT);
						else
							tmpgp = projection.fromPixels(moveX, moveY);
						mPoint.setEnvlatitude(tmpgp.getLatitudeE6() / 1E6);
						mPoint.setEnvlongitude(tmpgp.getLongitudeE6() / 1E6);
						mPoint.setFontHeight(fontheight);
						mPoint.setIconHeight(iconh);
						mPoint.setPointWidth(w);
						// An existing non-null place is not overwritten.
						if (result.get(mPoint) == null)
							result.put(mPoint, tmpgp);
						break;
					}
				}
			}
		}

	}

	/**
	 * Facility items carry snippet "1" and keep a drawable once it is cached on the point; scenic
	 * items carry "0" and reload their drawable each time. The point goes into showing_points
	 * right after items, keeping both lists index-aligned for onTap and the label loop.
	 */
	private void addItem(GeoPoint tmpgp, CPoint mPoint) {
		OverlayItem item;
		if (mPoint.isSheshi) {
			item = new OverlayItem(tmpgp, mPoint.getPoi().sName + "", "1");
			if (mPoint.drawable == null)
				mPoint.drawable = MapTool.getSsDrawable(context, mPoint.types);
			item.setMarker(boundCenterBottom(mPoint.drawable));
		} else {
			item = new OverlayItem(tmpgp, mPoint.getPoi().sName + "", "0");
			mPoint.drawable = MapTool.getJdDrawable(context, mPoint.types);
			item.setMarker(boundCenterBottom(mPoint.drawable));
		}
		items.add(item);
		setLastFocusedIndex(-1);
		try {
			populate();
		} catch (Exception e) {
		}
		showing_points.add(mPoint);
	}

	/**
	 * Bounds of the points that are visible under the facility setting, as {west, south, east,
	 * north}. While n is 0 a point seeds all four bounds, so with no visible point every bound is
	 * 0.
	 */
	public double[] getExtent() {
		double e = 0, n = 0, w = 0, s = 0;
		CPoint tempPoi = null;
		for (int i = 0; i < points.size(); i++) {
			tempPoi = points.get(i);
			if (!tempPoi.isSheshi || sSvisibility) {
				if (0 == n) {
					n = tempPoi.getLatitude();
					e = tempPoi.getLongitude();
					w = tempPoi.getLongitude();
					s = tempPoi.getLatitude();
				} else {
					if (tempPoi.getLongitude() >= e)
						e = tempPoi.getLongitude();
					if (tempPoi.getLongitude() <= w)
						w = tempPoi.getLongitude();
					if (tempPoi.getLatitude() >= n)
						n = tempPoi.getLatitude();
					if (tempPoi.getLatitude() <= s)
						s = tempPoi.getLatitude();
				}
			}
		}
		return new double[] { w, s, e, n };
	}

	/**
	 * Rect.intersects needs a real overlap, so boxes that only share an edge both fit. A fitting
	 * box is appended to showBuf as a side effect.
	 */
	public boolean isCanShow(ArrayList<Rect> showBuf, Rect drawRect) {
		boolean can = true;
		int size = showBuf.size();
		for (int i = 0; i < size; i++) {
			if (Rect.intersects(showBuf.get(i), drawRect)) {
				can = false;
				break;
			}
		}
		if (can) {
			showBuf.add(drawRect);
		}
		return can;
	}

	/**
	 * Checks the box's edges in map (left column, right column, top row, bottom row) and returns
	 * the first taken cell. If all are free it marks the whole box with 1 and returns null; any
	 * exception also returns null.
	 */
	private Point checkCanPaint2(int left, int right, int top, int bottom) {
		try {
			for (int y = top; y <= bottom; y++) {
				if (map[left][y] != 0) {
					Point unFixPoint = new Point();
					unFixPoint.x = left;
					unFixPoint.y = y;
					return unFixPoint;
				}
			}
			for (int y = top; y <= bottom; y++) {
				if (map[right][y] != 0) {
					Point unFixPoint = new Point();
					unFixPoint.x = right;
					unFixPoint.y = y;
					return unFixPoint;
				}
			}
			for (int x = left; x <= right; x++) {
				if (map[x][top] != 0) {
					Point unFixPoint = new Point();
					unFixPoint.x = x;
					unFixPoint.y = top;
					return unFixPoint;
				}
			}

			for (int x = left; x <= right; x++) {
				if (map[x][bottom] != 0) {
					Point unFixPoint = new Point();
					unFixPoint.x = x;
					unFixPoint.y = bottom;
					return unFixPoint;
				}
			}

			for (int x = left; x <= right; x++) {
				for (int y = top; y <= bottom; y++) {
					map[x][y] = 1;
				}
			}
		} catch (Exception ex) {
			return null;
		}
		return null;
	}

}
