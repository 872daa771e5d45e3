/*
 * Overlays tiles supplied by the server on a Google MapView for one zone. A zoom change seen in
 * draw, or a call to refresh, posts a delayed GetNewMaps message. The handler then runs MapsTask,
 * which fetches tile descriptions, indexes new ones by level and by a level_row_col key, records
 * the grid bounds and a pixel baseline, and posts UpdateMapView. refreshMaps picks the tiles
 * covering the view, falling back to coarser ancestors, and starts bitmap loads on a thread pool.
 * Load results and refreshMaps both lead to pruning of showing and an invalidate, after which draw
 * paints each live bitmap in showing.
 */
package net.torverex.android.singlezone.library.map;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.android.util.thread.EasyRunnable;
import com.android.util.thread.EasyThreadPool;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;
import com.fenmeto.jni.vsapi;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.torverex.android.library.entity.MapPieceInfo;
import net.torverex.android.library.logic.SpotManager;
import net.torverex.android.library.maputils.MapUtil;
import net.torverex.android.singlezone.library.R;
import net.torverex.android.singlezone.library.entity.DrawPiece;
import net.torverex.android.singlezone.library.tas.map.TasMapUtil;
import net.torverex.android.singlezone.library.util.MapsOverlayUtil;

@SuppressLint("UseSparseArrays")
public class MapsOverlay extends Overlay {

	public static final String TAG = "MapsOverlay";

	private Tool tool;
	
	private MapView mapView;
	private MapsTask mapsTask;
	
	/**
	 * Tile whose row*10+col sum is smallest in the last fetch; getMinPoint projects from it to
	 * find the grid's top-left corner.
	 */
	private MapPieceInfo minPieceInfo;
	
	/**
	 * Keyed by tile level, then by level_row_col key; a level counts as valid only once some fetch
	 * returned tiles for it.
	 */
	private Map<Integer, Map<String, MapPieceInfo>> datas; // 当前可获见区域涉及到的地图块信息

	/**
	 * Tiles chosen for display, keyed like maps; draw paints only these, and both prune methods
	 * remove from it.
	 */
	private Map<String, MapPieceInfo> showing;
	/**
	 * Rebuilt on every draw: for each level, the first tile drawn and its screen rect, used as an
	 * anchor for the others.
	 */
	private Map<Integer, DrawPiece> drawing;

	/**
	 * Every tile ever fetched, across all levels, keyed by getKey; new fetches only add keys, so
	 * existing entries keep their bitmaps.
	 */
	private Map<String, MapPieceInfo> maps; // 当前可获见区域涉及到的地图块信息
	
	/**
	 * Equals the view zoom minus the tile level, taken from the first tile of a fetch; for
	 * example, zoom 17 with tile level 15 gives 2.
	 */
	private int zoom2Level; // 地级缩放和影像级别的偏差
	private int currentZoom;

	/**
	 * Pixel size of one tile at the current projection, refreshed by each getMinPoint call.
	 */
	private int width;
	private int height;
	
	private GeoPoint geoLeftTop;
	private Rect baseRect;
	
	/**
	 * Grid bounds of the last fetch; onPostExecute resets them to -1, which its min/max checks
	 * treat as unset.
	 */
	private int minRow = 0;
	private int maxRow = 0;
	private int minCol = 0;
	private int maxCol = 0;
	
	/**
	 * Screen position of the grid corner when the last fetch finished; refreshMaps compares the
	 * current position with it to detect panning.
	 */
	private Point minPoint = null;
	
	private boolean isRunning = false;

	private EasyThreadPool threadPool = new EasyThreadPool();
	
	boolean bErrShowed = false;
	
	public MapsOverlay(Tool tool) {
		this.tool = tool;
		datas = new HashMap<Integer, Map<String,MapPieceInfo>>();
		showing = new HashMap<String, MapPieceInfo>();
		drawing = new HashMap<Integer, DrawPiece>();
		maps = new HashMap<String, MapPieceInfo>();
	}
	
	public int getScale() {
		float curScale = 0f;
		float dpi = 1000;
		Context context = tool.getContext();
		int zoomLevel = tool.getZoom();
		if (MapUtil.MapType.google == MapUtil.getMapType(context)) {
			curScale = TasMapUtil.getCurMapScale(context,
					TasMapUtil.MAP_TYPE.GOOGLE, zoomLevel);
			if (curScale > (float) 0.1) {
				TasMapUtil.getScaleMapLevel(context,
						TasMapUtil.MAP_TYPE.GOOGLE, (float) 0.1);
			}
		} else if (MapUtil.MapType.amap == MapUtil.getMapType(context)) {
			curScale = TasMapUtil.getCurMapScale(context,
					TasMapUtil.MAP_TYPE.AMAP, zoomLevel);
			if (curScale > (float) 0.05) {
				TasMapUtil.getScaleMapLevel(context, TasMapUtil.MAP_TYPE.AMAP,
						(float) 0.05);
			}
		}
		// If the map type is neither google nor amap, curScale stays 0, the float division yields
		// infinity, and the int cast turns that into Integer.MAX_VALUE.
		int s = (int) (TasMapUtil.getCmPx(context) * dpi / curScale);
		return s;
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		// The first draw captures the view and its bounds; baseRect is later the visibility test
		// for RemoveInVisiblePiece.
		if(this.mapView == null){
			this.mapView = mapView;
			
			int viewWidth = mapView.getWidth();
			int viewHeight = mapView.getHeight();
			
			baseRect = new Rect(0, 0, viewWidth, viewHeight);
		}
		
		if(this.mapView != null && currentZoom != mapView.getZoomLevel()){
			currentZoom = mapView.getZoomLevel();

			// Removing the pending message first debounces fetches, so several zoom steps within
			// 300 ms cause one GetNewMaps.
			handler.removeMessages(MapsOverlayUtil.GetNewMaps);
			handler.sendEmptyMessageDelayed(MapsOverlayUtil.GetNewMaps, 300);
			
			Log.d("operate", "send GetNewMaps by draw");
		}
		
		// Clearing per frame makes each level's anchor rect come from the current projection.
		drawing.clear();
		Iterator<String> iter1 = showing.keySet().iterator();
		while (iter1.hasNext()) {
			String key = iter1.next();
			MapPieceInfo tempMaps = showing.get(key);
			if (tempMaps.bmp != null && !tempMaps.bmp.isRecycled()) {
				Rect tempRect = getLevelRect(tempMaps);
				
				canvas.drawBitmap(tempMaps.bmp, null, tempRect, null);
			}
		}

		super.draw(canvas, mapView, shadow);
	}
	
	/**
	 * Only the first tile of a level is projected; later tiles are offset by whole tile sizes from
	 * it. For example, with an anchor at column 5 spanning 100..356, a tile at column 7 starts at
	 * 100 + 2*256 = 612.
	 */
	private Rect getLevelRect(MapPieceInfo tempMaps) {
		Rect tempRect = null;
		if (!drawing.containsKey(tempMaps.aMap.iLevel)) {
			tempRect = createRect(mapView.getProjection(), tempMaps);
			if (tempRect != null) {
				DrawPiece dp = new DrawPiece();
				dp.setMapPieceInfo(tempMaps);
				dp.setRect(tempRect);
				drawing.put(tempMaps.aMap.iLevel, dp);
			}
		} else {
			DrawPiece first = drawing.get(tempMaps.aMap.iLevel);
			MapPieceInfo firstMap = first.getMapPieceInfo();
			Rect firstRect = first.getRect();

			int currentWidth = firstRect.right - firstRect.left;
			int currentHeight = firstRect.bottom - firstRect.top;
			tempRect = new Rect(
					firstRect.left + (tempMaps.aMap.iCol - firstMap.aMap.iCol)
							* currentWidth, firstRect.top
							+ (tempMaps.aMap.iRow - firstMap.aMap.iRow)
							* currentHeight, firstRect.right
							+ (tempMaps.aMap.iCol - firstMap.aMap.iCol)
							* currentWidth, firstRect.bottom
							+ (tempMaps.aMap.iRow - firstMap.aMap.iRow)
							* currentHeight);
		}
		return tempRect;
	}
	
	public void refresh(int type) {
		// Posts an immediate refresh of the tile selection and a debounced fetch of new tile data.
		handler.removeMessages(MapsOverlayUtil.UpdateMapView);
		handler.sendEmptyMessage(MapsOverlayUtil.UpdateMapView);
		
		handler.removeMessages(MapsOverlayUtil.GetNewMaps);
		handler.sendEmptyMessageDelayed(MapsOverlayUtil.GetNewMaps, 300);
		
		Log.d("operate", "send GetNewMaps by refresh");
	}
	
	/**
	 * Returns the current screen position of the grid's top-left cell, or null before any tile is
	 * known. minPieceInfo need not sit at minCol and minRow, since row*10+col can favour a later
	 * row, so its projected corner is moved back by whole tile widths and heights. Also sets the
	 * width and height fields.
	 */
	private Point getMinPoint() {
		Point minPoint = null;
		if (this.minPieceInfo != null) {
			geoLeftTop = new GeoPoint(
					(int) (this.minPieceInfo.pointToLeftTop.getLatitude() * 1E6),
					(int) (this.minPieceInfo.pointToLeftTop.getLongitude() * 1E6));
			Rect rect = createRect(mapView.getProjection(), this.minPieceInfo);
			
			width = rect.right - rect.left;
			height = rect.bottom - rect.top;
			
			minPoint = new Point();
			mapView.getProjection().toPixels(geoLeftTop, minPoint);
			
			if (minPieceInfo.aMap.iCol > minCol) {
				minPoint.x -= (minPieceInfo.aMap.iCol - minCol) * width;
			}

			if (minPieceInfo.aMap.iRow > minRow) {
				minPoint.y -= (minPieceInfo.aMap.iRow - minRow) * height;
			}
		}
		return minPoint;
	}

	/**
	 * 偏移请求到的地图块位置，显示最匹配的图片
	 */
	private void refreshMaps() {
		// needLevel is the tile level for the current zoom; minLevel, from the best zoom, is the
		// coarsest level used for parent fallback.
		int needLevel = currentZoom - zoom2Level;
		int minLevel = tool.getBestZoom() - zoom2Level;
		if (CheckIfVaildLevel(needLevel)) {
			Log.d("refreshMaps", "start refresh");
			if (baseRect != null) {
				Point endPoint = getMinPoint();
				if(endPoint == null){
					return;
				}
				// Whole tiles panned since the fetch, truncated toward zero; for example, a shift
				// of -600 px with width 256 gives -2, so columns minCol+2..maxCol+2 are scanned.
				int startX = (endPoint.x - minPoint.x) / width;
				int startY = (endPoint.y - minPoint.y) / height;
	
				for (int cCol = this.minCol - startX; cCol <= this.maxCol
						- startX; cCol++) { //经度
					for (int cRow = this.minRow - startY; cRow <= maxRow
							- startY; cRow++) { //纬度
						String searchStr = needLevel + "_" + cRow + "_"
								+ cCol;
						Log.d("get key size", "需要的:" + searchStr);
	
						if (!showing.containsKey(searchStr)) {
							Log.d("get key size", "当前不存在：" + searchStr);
	
							// A parent is sought when the tile is unknown, or known but not yet
							// downloaded, so a coarser image can cover the gap.
							boolean searchDad = false;
							if (maps.containsKey(searchStr)) {
								MapPieceInfo tempMaps = maps
										.get(searchStr);
								if (!tempMaps.isDownloaded) {
									searchDad = true;
								}
								showing.put(searchStr, tempMaps);
								if (tempMaps.bmp == null) {
									Log.d("get key size", "需要下载：" + searchStr);
									loadMapPiece(tempMaps);
								}
							} else {
								searchDad = true;
							}
							
							if (searchDad) {
								int father = 1;
								Log.d("get key size", "需要寻找父层：" + searchStr);
								// Each step up halves row and column; for example, level 15, row
								// 13, column 6 becomes 14_6_3, then 13_3_1. The search stops at
								// the first ancestor present in maps, even one that is not
								// downloaded and so is not shown.
								while (needLevel - father >= minLevel) {
									int divisor = (int) Math.pow(2, father);
									String fatherkeyStr = (needLevel - father)
											+ "_" + (cRow / divisor) + "_"
											+ (cCol / divisor);
	
									if (maps.containsKey(fatherkeyStr)) {
										MapPieceInfo tempMaps = maps
												.get(fatherkeyStr);
										if (tempMaps.isDownloaded) {
											if (!showing
													.containsKey(fatherkeyStr)) {
												showing.put(fatherkeyStr,
														tempMaps);
	
												if (tempMaps.bmp == null) {
													loadMapPiece(tempMaps);
												}
											}
										}
										break;
									}
									father++;
								}
							}
	
						}
					}
				}
			}
			Log.d("refreshMaps", "end refresh");
			// Triggers pruning and a redraw through ReDrawMapView.
			handler.removeMessages(MapsOverlayUtil.ReDrawMapView);
			handler.sendEmptyMessage(MapsOverlayUtil.ReDrawMapView);
		}
	}

	/**
	 * 获取异步加载图片，此版本需防止一个块被多次加载
	 * 
	 * @param info
	 */
	private void loadMapPiece(final MapPieceInfo info) {
		// The piece is handed over as a runnable parameter and read back as params[0] on the pool
		// thread. Passing handler lets the load report back through the bmpLoad_success and
		// bmpLoad_failed cases.
		EasyRunnable run = new EasyRunnable(info, this) {
			@Override
			protected void runBody(Object... params) {
				MapPieceInfo t_info = (MapPieceInfo) params[0];
				MapsOverlayUtil.loadBitmap(t_info, handler);
			}
		};
		threadPool.execute(run);
	}

	private void RemoveInVisiblePiece(int needLevel) {
		Log.d("RemoveInVisiblePiece", "start RemoveInVisiblePiece");

		// Steps needLevel down to the nearest level that has data in datas, but not below the best
		// zoom's level.
		while (needLevel >= tool.getBestZoom() - zoom2Level
				&& !CheckIfVaildLevel(needLevel)) {
			needLevel--; // 缩放级别减1
		}

		// Removal goes through the iterator because showing is modified while it is traversed.
		Iterator<Map.Entry<String, MapPieceInfo>> it = showing.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, MapPieceInfo> entry = it.next();
			String key = entry.getKey();
			
			MapPieceInfo info = showing.get(key);
			if (info != null) {
				Rect rect = createRect(mapView.getProjection(), info);
				// Tiles outside the view bounds captured at the first draw are dropped whatever
				// their level.
				if (!Rect.intersects(rect, baseRect)) {
					recycleBmp(info);
					it.remove();
				} else if (info.aMap.iLevel > needLevel) {
					// A tile one level finer is kept until its parent at needLevel is showing with
					// a live bitmap; tiles two or more levels finer are dropped at once.
					if (info.aMap.iLevel - needLevel == 1) {
						int divisor = 2;
						String str = (needLevel) + "_"
								+ (info.aMap.iRow / divisor) + "_"
								+ (info.aMap.iCol / divisor);
						if (showing.containsKey(str)) {
							MapPieceInfo prev = showing.get(str);
							if (prev.bmp != null && !prev.bmp.isRecycled()) {
								recycleBmp(info);
								it.remove();
							}
						}
					} else {
						recycleBmp(info);
						it.remove();
					}
				}
			}
		}
		Log.d("RemoveInVisiblePiece", "end RemoveInVisiblePiece");
	}

	private void recycleBmp(MapPieceInfo info) {
		// Nulling bmp after recycling makes refreshMaps treat the tile as unloaded and load it
		// again when it is next needed.
		if (info.bmp != null && !info.bmp.isRecycled()) {
			info.bmp.recycle();
			info.bmp = null;
		}
	}
	
	private boolean CheckIfVaildLevel(int needLevel) {
		return datas.containsKey(needLevel);
	}

	/**
	 * Drops coarser tiles from showing once nothing at needLevel overlapping them still lacks a
	 * bitmap, so a parent stays as a placeholder only while its finer tiles load.
	 */
	private void RemovePrevLevelPiece(int needLevel) {
		Log.d("RemovePrevLevelPiece", "start RemovePrevLevelPiece");
		while (needLevel >= tool.getBestZoom() - zoom2Level
				&& !CheckIfVaildLevel(needLevel)) {
			needLevel--; // 缩放级别减1
		}
		
		int minLevel = tool.getBestZoom() - zoom2Level;

		// This loop runs only if needLevel ended at least one above minLevel, which means the
		// step-down stopped at a valid level, so datas.get(needLevel) is not null.
		for (int i = needLevel - 1; i >= minLevel; i--) {
			if (datas.containsKey(i)) {// 先遍历小级别缩放等级
				Map<String, MapPieceInfo> levelMap = datas.get(i);
				Collection<MapPieceInfo> prevMaps = levelMap.values();
				for (MapPieceInfo prev : prevMaps) {
					String prevStr = getKey(prev);
					if (showing.containsKey(prevStr)) {
						boolean isRemove = true;
						Rect prevRect = createRect(
								mapView.getProjection(), prev);
						Map<String, MapPieceInfo> data = datas
								.get(needLevel);
						Collection<MapPieceInfo> values = data
								.values();
						// 当前需求的image
						for (MapPieceInfo value : values) {
							Rect rect = createRect(
									mapView.getProjection(), value);
							String key = getKey(value);
							if (showing.containsKey(key)) {
								if (Rect.intersects(rect, prevRect)
										&& value.bmp == null) {
									isRemove = false;
									break;
								}
							}
						}
						if (isRemove) {
							recycleBmp(prev);
							showing.remove(prevStr);
						}
					}
				}
			}
		}
		Log.d("RemovePrevLevelPiece", "end RemovePrevLevelPiece");
	}

	private class MapsTask extends AsyncTask<Object, Integer, List<MapPieceInfo>> {
		
		int zoom = 0;

		/**
		 * params[0] is the zoom and params[1] is the full extent as a double array, as passed by
		 * the GetNewMaps case.
		 */
		@Override
		protected List<MapPieceInfo> doInBackground(Object... params) {
			zoom = (Integer) params[0];
			
			// Blocks this background thread, polling every second, until vsapi.sHomeDir is set or
			// the task is cancelled.
			while (TextUtils.isEmpty(vsapi.sHomeDir)) {
				Log.e(TAG, "vsapi.sHomeDir is null ");
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					return null;
				}
			}
			
			Log.i(TAG, "begin getMaps");
			List<MapPieceInfo> data = null;
			if(mapView != null){
				data = SpotManager.getMaps(mapView.getWidth(), mapView.getHeight(), (double[]) params[1], tool.getZoneId(), (Integer) params[0]);
			}
			Log.i(TAG, "getMaps " + (data == null? 0 : data.size()));
			return data;
		}

		@Override
		protected void onPostExecute(List<MapPieceInfo> result) {
			if(!isNetworkConnected(tool.getContext()) && !bErrShowed){
				bErrShowed = true;
				Toast.makeText(tool.getContext(), R.string.network_error, Toast.LENGTH_SHORT).show();
			}
			
			// Bounds are reset even when the result is empty; minPieceInfo then stays null, so
			// refreshMaps does nothing until a later fetch brings tiles.
			minPieceInfo = null;
			minRow = -1;
			maxRow = -1;
			minCol = -1;
			maxCol = -1;
			
			if (result != null && result.size() > 0) {
				for (int i = 0; i < result.size(); i++) {
					MapPieceInfo info = result.get(i);
					if (i == 0) {
						zoom2Level = zoom - info.aMap.iLevel;
					}
					if (minPieceInfo == null
							|| minPieceInfo.aMap.iRow * 10
									+ minPieceInfo.aMap.iCol > info.aMap.iRow * 10
									+ info.aMap.iCol) {
						minPieceInfo = info;
					}
					
					if(minRow < 0 || info.aMap.iRow < minRow){
						minRow = info.aMap.iRow;
					}
					if(maxRow < 0 || info.aMap.iRow > maxRow){
						maxRow = info.aMap.iRow;
					}
					if(minCol < 0 || info.aMap.iCol < minCol){
						minCol = info.aMap.iCol;
					}
					if(maxCol < 0 || info.aMap.iCol > maxCol){
						maxCol = info.aMap.iCol;
					}
					
					String key = getKey(info);
					Log.e("get key", "check key from server" + key);

					MapPieceInfo original = maps.get(key);
					
					// Only keys not seen before are stored; repeated tiles from the server are
					// ignored so the stored instances and their bitmaps stay.
					if (original == null) {
						Map<String, MapPieceInfo> temp;
						if (datas.containsKey(info.aMap.iLevel)) {
							temp = datas.get(info.aMap.iLevel);
						} else {
							temp = new HashMap<String, MapPieceInfo>();
							datas.put(info.aMap.iLevel, temp);
						}
						
						if(temp.get(key) == null){
							temp.put(key, info);
						}
						
						maps.put(key, info);
						
						Log.e("get key", "add key from server" + key);
					}

				}
				result.clear();
			}
			
			// Records the baseline corner position that refreshMaps measures panning against.
			minPoint = getMinPoint();
			
			Message m = new Message();
			m.what = MapsOverlayUtil.UpdateMapView;
			handler.sendMessage(m);

			super.onPostExecute(result);
		}
	}

	Handler handler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// A running fetch is cancelled before a new one starts; cancel(true) interrupts the
			// sleep loop in doInBackground, which then returns null.
			case MapsOverlayUtil.GetNewMaps: // download from server
				if (mapsTask != null
						&& mapsTask.getStatus() == AsyncTask.Status.RUNNING) {
					mapsTask.cancel(true);
				}
				mapsTask = new MapsTask();
				mapsTask.execute(currentZoom, tool.getFullExtent());

				Log.d("operate", "GetNewMaps");

				break;
			case MapsOverlayUtil.bmpLoad_failed:
				// msg.obj carries the tile whose bitmap failed to load.
				MapPieceInfo error = (MapPieceInfo) msg.obj;
				String searchStr = getKey(error);
				// Forgets a failed tile in datas, maps and showing, so a later refreshMaps no longer
				// finds it and searches for a parent instead.
				showing.remove(searchStr);
				if (datas.containsKey(error.aMap.iLevel)) {
					Map<String, MapPieceInfo> levelmap = datas
							.get(error.aMap.iLevel);
					if (levelmap.containsKey(searchStr)) {
						levelmap.remove(searchStr);
					}
				}

				if (maps.containsKey(searchStr)) {
					maps.remove(searchStr);
				}
				break;
			case MapsOverlayUtil.UpdateMapView: // draw
				refreshMaps();

				Log.d("operate", "UpdateMapView");
				break;
			case MapsOverlayUtil.bmpLoad_success:
			// A finished load and an explicit redraw share the same work: prune with the current
			// level, then repaint.
			case MapsOverlayUtil.ReDrawMapView: // draw
				int needLevel = currentZoom - zoom2Level;
				RemoveInVisiblePiece(needLevel);
				RemovePrevLevelPiece(needLevel);
				mapView.invalidate();

				Log.d("operate", "ReDrawMapView current level:" + needLevel);
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Returns false for a null context or when there is no active network.
	 */
	public boolean isNetworkConnected(Context context) { 
		if (context != null) { 
			ConnectivityManager mConnectivityManager = (ConnectivityManager) context 
					.getSystemService(Context.CONNECTIVITY_SERVICE); 
			NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo(); 
			if (mNetworkInfo != null) { 
				return mNetworkInfo.isAvailable(); 
			} 
		} 
		return false; 
	}
	
	/**
	 * Key format shared by maps, showing and datas; for example, level 15, row 13, column 6 gives
	 * "15_13_6".
	 */
	private String getKey(MapPieceInfo info) {
		return info.aMap.iLevel + "_" + info.aMap.iRow + "_" + info.aMap.iCol;
	}

	/**
	 * Degrees are scaled to the microdegree integers GeoPoint takes, so 39.9 becomes 39900000 with
	 * the cast truncating the rest. Both corners are then projected to screen pixels.
	 */
	public Rect createRect(Projection projection,
			MapPieceInfo info) {
		Point leftTop = new Point();
		Point rightBottom = new Point();

		GeoPoint geoLeftTop = new GeoPoint(
				(int) (info.pointToLeftTop.getLatitude() * 1E6),
				(int) (info.pointToLeftTop.getLongitude() * 1E6));

		GeoPoint geoRightBottom = new GeoPoint(
				(int) (info.pointToRightBottom.getLatitude() * 1E6),
				(int) (info.pointToRightBottom.getLongitude() * 1E6));

		projection.toPixels(geoLeftTop, leftTop);
		projection.toPixels(geoRightBottom, rightBottom);

		return new Rect(leftTop.x, leftTop.y, rightBottom.x, rightBottom.y);
	}
}
