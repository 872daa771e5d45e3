/*
 * Overlays one stitched map image, built from downloaded map pieces, on the map view. Every step
 * goes through MyHandler messages. A zoom change schedules GetNewMaps after one second, and
 * GetNewMaps starts MapsTask to fetch the piece list in the background and queues a RefreshMaps.
 * Each finished piece download posts bmpLoaded, which also leads to RefreshMaps. refreshMaps
 * copies the shared datas map under its lock, stitches the pieces off the UI thread, then swaps in
 * the new Maps and invalidates the view. draw stretches that image over its projected corners.
 */
package net.torverex.android.singlezone.library.map.amap;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.amap.mapapi.core.GeoPoint;
import com.amap.mapapi.map.MapView;
import com.amap.mapapi.map.Overlay;
import com.amap.mapapi.map.Projection;
import com.fenmeto.jni.vsapi;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.torverex.android.library.entity.MapPieceInfo;
import net.torverex.android.library.logic.SpotManager;
import net.torverex.android.singlezone.library.map.MapTool;
import net.torverex.android.singlezone.library.map.Tool;

/**
 * 地图控制
 * 
 */
@SuppressLint("UseSparseArrays")
public class OnlineMapOverlay extends Overlay
{
	public static final String TAG = "OnlineMapOverlay";
	/**
	 * Message codes for the handler. MapTool.bmpLoaded also leads to a RefreshMaps.
	 */
	public static final int GetNewMaps = 0x01;
	public static final int RefreshMaps = 0x04;
	public static final int DelayMillis = 1000;
	private MapView mapView;
	Maps maps;			//大地图对象

	/**
	 * 当前缩放级别
	 */
	private int currentZoom = 0;
	/**
	 * Difference between Tool's best zoom and the level of the first piece received. It stays null
	 * until then, and while it is null refreshMaps does nothing.
	 */
	private Integer zoom2Level;	//缩放级别差
	Rect rect;
	AsyncTask<Projection, Void, Maps> task;
	/**
	 * Pieces keyed by path. MapsTask.onPostExecute writes to it and the stitching task copies it,
	 * both under a lock on this map.
	 */
	private Map<String, MapPieceInfo> datas;	//地图碎片，用于拼接实际地图
	/**
	 * Set while a MapsTask runs, so repeated GetNewMaps messages do not start another fetch.
	 */
	private boolean isGetNewMaps = false;
	private Tool tool;					//地图配置
	private final MyHandler handler;

	public OnlineMapOverlay(Tool tool, Context mContext)
	{
		this.tool = tool;
		this.datas = new HashMap<String, MapPieceInfo>();
		this.handler = new MyHandler(this);
	}

	/**
	 * Queues an immediate fetch of the piece list for the current zoom.
	 */
	public void refresh(int type)
	{
		handler.sendEmptyMessage(GetNewMaps);
	}

	@Override
	public void draw(android.graphics.Canvas canvas, MapView mapView, boolean shadow)
	{
		super.draw(canvas, mapView, shadow);
		// mapView is taken from the first draw call; drawMaps and refreshMaps use it for
		// projections.
		if (this.mapView == null)
		{
			this.mapView = mapView;
		}
		// 缩放级别变化时延迟获取新图
		if (currentZoom != mapView.getZoomLevel())
		{
			currentZoom = mapView.getZoomLevel();
			// Removing the pending message first debounces zoom steps, so only the last change
			// within one second triggers a fetch.
			handler.removeMessages(GetNewMaps);
			handler.sendEmptyMessageDelayed(GetNewMaps, DelayMillis);
		}
		//绘制当前拼接的大图
		drawMaps(canvas);
		
	}

	private void drawMaps(Canvas canvas)
	{
		if (maps != null)
		{
			Point leftTop = new Point();
			Point rightBottom = new Point();
			Projection projection = mapView.getProjection();
			projection.toPixels(maps.geoLeftTop, leftTop);
			projection.toPixels(maps.geoRightBottom, rightBottom);

			// The bitmap is stretched into the rectangle between its projected corners, so it
			// scales with zoom until a new stitch arrives.
			rect = new Rect(leftTop.x, leftTop.y, rightBottom.x, rightBottom.y);
			canvas.drawBitmap(maps.bitmap, null, rect, null);
		}
	}

	@Override
	public boolean onTap(GeoPoint geoPoint, MapView mapView) {
		return super.onTap(geoPoint, mapView);
	}
	/**
	 * 请求Map<String, MapPieceInfo>的数据源-放到线程中执行
	 */
	private void getNewMaps()
	{
		if (!isGetNewMaps)
		{
			new MapsTask().execute(currentZoom, tool.getFullExtent());
		}
		// A refresh is queued even when a fetch is already running, so pieces already held are
		// restitched for the current zoom.
		handler.sendEmptyMessage(RefreshMaps);
	}

	private class MapsTask extends AsyncTask<Object, Integer, List<MapPieceInfo>>
	{

		@Override
		protected List<MapPieceInfo> doInBackground(Object... params)
		{
			isGetNewMaps = true;
			// Blocks the worker, polling once a second, until vsapi.sHomeDir is set.
			while (TextUtils.isEmpty(vsapi.sHomeDir)) {
				Log.e(TAG, "vsapi.sHomeDir is null ");
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			// params[0] is the zoom and params[1] the full extent, in the order getNewMaps passes
			// them.
			List<MapPieceInfo> data = SpotManager.getMaps(tool.getScreenPixels()[0], tool.getScreenPixels()[1],
					(double[]) params[1], tool.getZoneId(), (Integer) params[0]);
			return data;
		}

		@Override
		protected void onPostExecute(List<MapPieceInfo> result)
		{
			if (result != null && result.size()>0)
			{
				for(int i=0;i<result.size();i++){
					MapPieceInfo info = result.get(i);
					String key = result.get(i).path;
					// Only pieces with a new path are stored and downloaded; duplicates from later
					// fetches are skipped.
					if(datas.get(key)==null){
						synchronized (datas) {
							datas.put(key, info);
						}
						if (zoom2Level == null)
						{
							// For example, best zoom 17 and piece level 3 give 14. refreshMaps
							// then passes 3 as the best level and, at map zoom 16, 2 as the
							// current one.
							zoom2Level = tool.getBestZoom() - info.aMap.iLevel;
							Log.i(TAG,	"zoom2Level= " + String.valueOf(zoom2Level));
						}
						// The download reports back through handler with bmpLoaded.
						MapTool.downloadBitmap(info, handler);
					}
				}
				result.clear();
			}
			isGetNewMaps = false;
			super.onPostExecute(result);
		}

	}

	// 主线程更新UI
	private static class MyHandler extends Handler
	{
		private OnlineMapOverlay overlay;

		public MyHandler(OnlineMapOverlay overlay)
		{
			this.overlay = overlay;
		}

		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{

			case GetNewMaps:
				overlay.getNewMaps();
				break;
			case RefreshMaps:
				overlay.refreshMaps();
				break;

			case MapTool.bmpLoaded:
			{
			
				Log.i(TAG, "bmpLoaded 1");
				overlay.handler.sendEmptyMessage(RefreshMaps);
				break;
			}

			default:
				break;
			}
		}
	}

	/**
	 * Does nothing until datas holds pieces from at least one fetch.
	 */
	private void refreshMaps()
	{
		if (datas == null || zoom2Level == null)
			return;
		task = new AsyncTask<Projection, Void, Maps>()
		{
			@Override
			protected Maps doInBackground(Projection... params)
			{
				Maps maps=null;
				try
				{
					// Stitching works on a copy, so MapsTask can keep adding pieces while this
					// runs.
					Map<String, MapPieceInfo> tempDatas = new HashMap<String, MapPieceInfo>();
					synchronized (datas) {
						tempDatas.putAll(datas);
					}
					 maps = MapTool.pieceBitmaps(tempDatas,
							tool.getScreenPixels()[0],tool.getScreenPixels()[1], params[0],
							tool.getBestZoom() - zoom2Level, currentZoom - zoom2Level);
					tempDatas.clear();
				} catch (Exception e)
				{
				} catch (OutOfMemoryError e)
				{
				}
				// Any exception or out-of-memory error leaves maps null, and onPostExecute then
				// keeps the previous image.
				return maps;
			}

			@Override
			protected void onPostExecute(Maps result)
			{
				if (result != null)
				{
					OnlineMapOverlay.this.maps=null;
					OnlineMapOverlay.this.maps = result;
					mapView.invalidate();
				}
				
				super.onPostExecute(result);
			}

		};
		task.execute(mapView.getProjection());
	}

}
