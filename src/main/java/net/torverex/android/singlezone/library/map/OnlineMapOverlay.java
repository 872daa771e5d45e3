/*
 * Shows one stitched map image stretched over a geographic rectangle. A zoom change queues a
 * delayed GetNewMaps. getNewMaps starts a MapsTask unless one is running, and it also asks for a
 * restitch. The task fetches the piece list from SpotManager, stores new pieces in datas by path
 * and starts a download for each. bmpLoaded messages from those downloads become RefreshMaps.
 * refreshMaps copies datas under its lock, stitches the copy off the UI thread through
 * MapTool.pieceBitmaps, swaps in the result and invalidates the map view.
 */
package net.torverex.android.singlezone.library.map;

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

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;
import com.fenmeto.jni.vsapi;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.torverex.android.library.entity.MapPieceInfo;
import net.torverex.android.library.logic.SpotManager;

@SuppressLint("UseSparseArrays")
public class OnlineMapOverlay extends Overlay {
	public static final String TAG = "OnlineMapOverlay";
    public static final int GetNewMaps=1;
    public static final int RefreshMaps=4;
    
	/**
	 * MyHandler uses the looper of the thread that constructs the overlay, so getNewMaps and
	 * refreshMaps run there rather than on the task workers.
	 */
	private static class MyHandler extends Handler {

		private OnlineMapOverlay overlay;
		public MyHandler(OnlineMapOverlay overlay) {
			this.overlay=overlay;
		}

		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case GetNewMaps:
				overlay.getNewMaps();
				break;
			// MapTool.downloadBitmap's bmpLoaded is forwarded as a RefreshMaps request.
			case MapTool.bmpLoaded:
				Log.i(TAG, "bmpLoaded 1");
				overlay.handler.sendEmptyMessage(RefreshMaps);
				break;
			case RefreshMaps:
				overlay.refreshMaps();
				break;
			default:
				break;
			} 

		}
	}

 
	public static final int DelayMillis=1000;
	private MapView mapView;
	private int currentZoom = 0;
	/**
	 * Pieces received so far, keyed by path; they are shared with the stitching worker, so writes
	 * and copies lock on the map itself.
	 */
	private Map<String, MapPieceInfo> datas=null;
    Maps maps;
    /**
     * Offset between tool.getBestZoom() and the level of the first piece received; it stays null
     * until then, which keeps refreshMaps from stitching.
     */
    private Integer zoom2Level;
	Rect rect;
	/**
	 * Set while a MapsTask runs, so getNewMaps does not start a second fetch.
	 */
	private boolean isGetNewMaps=false;
	private Tool tool;
	 public OnlineMapOverlay(Tool tool,Context mContext) {
		 this.tool=tool;
		   datas=new HashMap<String, MapPieceInfo>();
		 handler=new MyHandler(this);
	 }
	 
	 public void refresh(int type){
		 handler.sendEmptyMessage(GetNewMaps);
	 }

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		super.draw(canvas, mapView, shadow);

		if (this.mapView == null) {
			this.mapView = mapView;
		}
		// Debounces zoom changes: pending requests are dropped and one is queued for DelayMillis,
		// so three zooms within a second give one fetch a second after the last. currentZoom
		// starts at 0, so the first draw at any other level also fetches.
		if (currentZoom != mapView.getZoomLevel()) {
			currentZoom = mapView.getZoomLevel();
			handler.removeMessages(GetNewMaps);
			handler.sendEmptyMessageDelayed(GetNewMaps, DelayMillis);
		}
		drawMaps(canvas);
	}

	/**
	 * Stretches the stitched bitmap into the screen rectangle of its corner GeoPoints, so it
	 * follows panning and zooming until a new stitch replaces it.
	 */
	private void drawMaps(Canvas canvas) {
		if(maps!=null){
			Point leftTop=new Point();
			Point rightBottom=new Point();
			Projection projection = mapView.getProjection();
			projection.toPixels(maps.geoLeftTop, leftTop);
			projection.toPixels(maps.geoRightBottom, rightBottom);
			rect=new Rect(leftTop.x, leftTop.y, rightBottom.x, rightBottom.y);
			canvas.drawBitmap(maps.bitmap, null, rect, null);
		}
	}
	
	@Override
	public boolean onTap(GeoPoint p, MapView mapView) {
		return super.onTap(p, mapView);
	}

    private final MyHandler handler;
	private void getNewMaps() {
		if(!isGetNewMaps){
			new MapsTask().execute(currentZoom,tool.getFullExtent());
		}
		// Restitches the pieces already held right away, without waiting for the fetch.
		handler.sendEmptyMessage(RefreshMaps);
	}
	
     /**
      * 刷新地图覆盖物
      */
	private void refreshMaps() {
		if(datas!=null&&zoom2Level!=null){
			task=new AsyncTask<Projection, Void, Maps>(){

				@Override
				protected Maps doInBackground(Projection... params) {
					Maps  maps = null;
					 try {
							// A snapshot is taken under the lock, so stitching never iterates
							// datas while MapsTask adds to it.
							Map<String, MapPieceInfo> tempDatas=new HashMap<String, MapPieceInfo>();
						    synchronized (datas) {
						    	tempDatas.putAll(datas);
						    }
						    
						    // Level arguments are relative to zoom2Level; e.g. best zoom 17 and a
						    // first piece at level 2 give zoom2Level 15, so pieceBitmaps gets 2
						    // and, at zoom 16, 1.
						    maps=MapTool.pieceBitmaps(
							    	tempDatas,
									tool.getScreenPixels()[0], tool.getScreenPixels()[1],
									params[0],
									 tool.getBestZoom() - zoom2Level,
									currentZoom-zoom2Level);
						    tempDatas.clear();
						} catch (Exception e) { 
						} catch (OutOfMemoryError e) { 
						} 
					 
						return maps;
				}
				
				@Override
				protected void onPostExecute(Maps result) {
					// A failed stitch returns null and leaves the previous image on screen.
					if(result!=null){
						OnlineMapOverlay.this.maps=null;
						OnlineMapOverlay.this.maps=result;
						mapView.invalidate();
					}
					super.onPostExecute(result);
				}
			};
			task.execute(mapView.getProjection());
		}
	 
	}


	AsyncTask<Projection, Void, Maps> task;
	 
 
	/**
	 * Fetches the piece list in the background for the zoom in params[0] (an Integer) and the
	 * extent in params[1] (a double[]).
	 */
	private class MapsTask extends AsyncTask<Object, Integer, List<MapPieceInfo>> {
		
		@Override
		protected List<MapPieceInfo> doInBackground(Object... params) {
			isGetNewMaps=true;
			 // Polls once a second until vsapi.sHomeDir is set.
			 while (TextUtils.isEmpty(vsapi.sHomeDir))
				{
					Log.e(TAG, "vsapi.sHomeDir is null ");
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			
			List<MapPieceInfo> data = SpotManager.getMaps(tool.getScreenPixels()[0], tool.getScreenPixels()[1], 
					(double[]) params[1], 
					tool.getZoneId(),
					(Integer) params[0]);
			return data;

		}

		@Override
		protected void onPostExecute(List<MapPieceInfo> result) {
			if (result != null && result.size() > 0) {

				 
				for (int i = 0; i < result.size(); i++) {
					MapPieceInfo info = result.get(i);
					String key = result.get(i).path;
					// Only paths not yet held are stored and downloaded, so repeated fetches
					// download each piece once.
					if (datas.get(key) == null) {
						synchronized (datas) {
							datas.put(key, info);
						}
						// Set once, from the first new piece received.
						if (zoom2Level==null) {
							zoom2Level = tool.getBestZoom()
									- info.aMap.iLevel;
							Log.i(TAG, "zoom2Level= "+String.valueOf(zoom2Level));
						}
						MapTool.downloadBitmap(info, handler);
					}
				}
				result.clear();
			}
			// Cleared even when no pieces came back, so the next zoom change can fetch again.
			isGetNewMaps=false;
			super.onPostExecute(result);
		}
	}

 
}
