/*
 * Draws map pieces fetched from a server as a bitmap overlay on an AMap view, grouped by level
 * under keys of the form level_row_col. A zoom change seen in draw, or a call to refresh, posts a
 * delayed GetNewMaps message. MapsTask then fetches the piece list off the main thread, merges new
 * pieces into the shared datas and maps caches, records the row and column range, and posts
 * UpdateMapView. refreshMaps shifts that range by how far the map has panned and fills the showing
 * set, starting bitmap loads on a thread pool and putting coarser parent pieces in place of
 * missing ones. Redraw messages then drop off-screen and covered pieces, recycling their bitmaps,
 * and invalidate the view so draw paints what remains.
 */
package net.torverex.android.singlezone.library.map.amap;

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

import com.amap.mapapi.core.GeoPoint;
import com.amap.mapapi.map.MapView;
import com.amap.mapapi.map.Overlay;
import com.amap.mapapi.map.Projection;
import com.android.util.thread.EasyRunnable;
import com.android.util.thread.EasyThreadPool;
import com.fenmeto.jni.vsapi;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.torverex.android.library.entity.MapPieceInfo;
import net.torverex.android.library.logic.SpotManager;
import net.torverex.android.library.maputils.MapUtil;
import net.torverex.android.singlezone.library.R;
import net.torverex.android.singlezone.library.entity.DrawPiece;
import net.torverex.android.singlezone.library.map.Tool;
import net.torverex.android.singlezone.library.tas.map.TasMapUtil;
import net.torverex.android.singlezone.library.util.MapsOverlayUtil;

@SuppressLint("UseSparseArrays")
public class MapsOverlay extends Overlay {
    /**
     * The no-argument Handler binds to the Looper of the thread that builds the overlay, so every
     * case below, and the cache changes it makes, runs on that thread in message order.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // GetNewMaps fetches the piece list, UpdateMapView rebuilds showing, bmpLoad_failed
            // forgets one piece, and bmpLoad_success and ReDrawMapView prune hidden or covered pieces
            // and redraw.
            switch (msg.what) {
                // cancel(true) interrupts a task still sleeping in doInBackground, which then
                // returns null; a cancelled AsyncTask gets onCancelled instead of onPostExecute,
                // so its result never reaches the caches.
                case MapsOverlayUtil.GetNewMaps: {
                    if (mapsTask != null && mapsTask.getStatus() == AsyncTask.Status.RUNNING) {
                        mapsTask.cancel(true);
                    }
                    mapsTask = new MapsTask();
                    // The zoom is read when the message fires, not when it was posted, so the
                    // request uses the latest zoom.
                    mapsTask.execute(currentZoom, tool.getFullExtent());
                    Log.d("operate", "GetNewMaps");
                    break;
                }
                case MapsOverlayUtil.UpdateMapView: {
                    refreshMaps();
                    Log.d("operate", "UpdateMapView");
                    break;
                }
                case MapsOverlayUtil.bmpLoad_failed: {
                    // Removes the piece from datas and maps, which must stay in step, and from
                    // showing, so a later refreshMaps covers it with a parent.
                    MapPieceInfo info2Del = (MapPieceInfo) msg.obj;
                    String tempKey = getKey(info2Del);
                    showing.remove(tempKey);
                    if (datas.containsKey(info2Del.aMap.iLevel)) {
                        Map<String, MapPieceInfo> tempMaps = datas.get(info2Del.aMap.iLevel);
                        if (tempMaps.containsKey(tempKey)) {
                            tempMaps.remove(tempKey);
                        }
                    }
                    if (maps.containsKey(tempKey)) {
                        maps.remove(tempKey);
                    }
                    break;
                }
                case MapsOverlayUtil.bmpLoad_success:
                case MapsOverlayUtil.ReDrawMapView: {
                    // zoom2Level is map zoom minus piece level from the last fetch; e.g. zoom 15
                    // with pieces at level 3 gives 12, so zoom 16 maps to level 4.
                    int level = currentZoom - zoom2Level;
                    RemoveInVisiblePiece(level);// 回收不在屏幕视图内的格子
                    RemovePrevLevelPiece(level);// 移除已被子层覆盖的父层格子
                    mapView.invalidate();
                    System.gc();
                    Log.d("operate", "ReDrawMapView current level:" + level);
                    break;
                }
                default:
                    break;
            }
        }
    };
    public static final String TAG = "MapsOverlay";
    // 按层级分组的地图块：level -> (key -> MapPieceInfo)
    private Map<Integer, Map<String, MapPieceInfo>> datas;

    private MapPieceInfo minPieceInfo;// 最左上角的格子
    /**
     * Inclusive bounds from the last fetch; onPostExecute resets them to -1 before scanning, so -1
     * means that fetch returned no pieces.
     */
    private int minRow = 0;
    private int maxRow = 0;
    private int minCol = 0;
    private int maxCol = 0;// 保存行列范围，地图移动时用于加载新格子
    /**
     * Taken right after each fetch; refreshMaps compares it with the current getMinPoint to count
     * how many cells the map has panned since.
     */
    private Point minPoint = null;// 保存最左顶点

    private Rect baseRect;// 屏幕当前视图
    private MapsTask mapsTask;
    private MapView mapView;
    private Tool tool;
    private EasyThreadPool threadPool = new EasyThreadPool();
    /**
     * Last zoom seen in draw; it starts at 0, so the first draw at any nonzero zoom schedules a
     * fetch.
     */
    private int currentZoom;
    private GeoPoint geoLeftTop;
    /**
     * Pixel size of one cell under the current projection, set as a side effect of getMinPoint and
     * used by refreshMaps as the divisor for pan offsets.
     */
    private int width;
    private int height;
    /**
     * Set from the first piece of each non-empty fetch and 0 until then.
     */
    private int zoom2Level;
    private Map<String, MapPieceInfo> showing;// 正显示在屏幕上的
    private Map<Integer, DrawPiece> drawing;// 每层第一个正在draw的格子，作为定位基准
    /**
     * Flat cache keyed by level_row_col holding the same MapPieceInfo objects as datas; entries
     * are added only by fetches and removed only on bmpLoad_failed.
     */
    private Map<String, MapPieceInfo> maps;

    public MapsOverlay(Tool tool) {
        this.tool = tool;
        datas = new HashMap<Integer, Map<String, MapPieceInfo>>();
        showing = new HashMap<String, MapPieceInfo>();
        drawing = new HashMap<Integer, DrawPiece>();
        maps = new HashMap<String, MapPieceInfo>();
    }

    public int getScale() {
        Context context = tool.getContext();
        tool.getZoom();
        float scale = 0f;
        if (MapUtil.getMapType(context) == MapUtil.MapType.google) {
            scale = TasMapUtil.getCurMapScale(context, TasMapUtil.MAP_TYPE.GOOGLE, tool.getZoom());
            if (scale > 0.1f) {
                TasMapUtil.getScaleMapLevel(context, TasMapUtil.MAP_TYPE.GOOGLE, 0.1f);
            }
        } else if (MapUtil.getMapType(context) == MapUtil.MapType.amap) {

            scale = TasMapUtil.getCurMapScale(context, TasMapUtil.MAP_TYPE.AMAP, tool.getZoom());
            if (scale > 0.05f) {
                TasMapUtil.getScaleMapLevel(context, TasMapUtil.MAP_TYPE.AMAP, 0.05f);
            }
        }
        // E.g. a getCmPx of 40 and a scale of 0.02 give 40 * 1000 / 0.02 = 2,000,000. For any
        // other map type scale stays 0, the float division gives infinity and the int cast yields
        // Integer.MAX_VALUE.
        int mapScale = (int) (TasMapUtil.getCmPx(context) * 1000f / scale);
        return mapScale;
    }

    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) { // 绘制mapView
        // mapView and baseRect are captured only on the first draw, so baseRect keeps the view
        // size of that moment; until then mapView is null for the handler cases and refreshMaps.
        if (this.mapView == null) {
            this.mapView = mapView;
            int viewWidth = mapView.getWidth();
            int viewHeight = mapView.getHeight();
            baseRect = new Rect(0, 0, viewWidth, viewHeight); // 设置当前视图宽高
        }

        if (this.mapView != null && currentZoom != mapView.getZoomLevel()) {
            currentZoom = mapView.getZoomLevel();
            // Removing before re-posting debounces zooming: several zoom changes within 300 ms
            // lead to a single fetch.
            handler.removeMessages(MapsOverlayUtil.GetNewMaps);
            handler.sendEmptyMessageDelayed(MapsOverlayUtil.GetNewMaps, 300);
        }

        // Anchors are rebuilt every frame so they follow the current projection; getLevelRect
        // fills them.
        drawing.clear();

        Iterator<String> iter1 = showing.keySet().iterator();

        while (iter1.hasNext()) {
            String key = iter1.next();
            MapPieceInfo info = showing.get(key);
            // Pieces whose bitmap is missing or recycled are skipped, leaving any coarser piece in
            // showing visible there.
            if (info.bmp != null && !info.bmp.isRecycled()) {
                Rect rect = getLevelRect(info);
                canvas.drawBitmap(info.bmp, null, rect, null);
            }
        }

        super.draw(canvas, mapView, shadow);
    }

    /**
     * Projects only the first piece drawn at each level in a frame and lays every other piece of
     * that level on a grid from it, so neighbours share edges exactly. E.g. an anchor at col 4,
     * row 2 with rect (100,50,356,306) puts col 6, row 3 at (612,306,868,562).
     */
    private Rect getLevelRect(MapPieceInfo info) {
        Rect rect;
        if (!drawing.containsKey(info.aMap.iLevel)) {
            rect = createRect(mapView.getProjection(), info);
            if (rect != null) {
                DrawPiece dp = new DrawPiece();
                dp.setMapPieceInfo(info);
                dp.setRect(rect);
                drawing.put(info.aMap.iLevel, dp);
            }
        } else {
            DrawPiece firstDp = drawing.get(info.aMap.iLevel);
            MapPieceInfo firstInfo = firstDp.getMapPieceInfo();
            Rect firstRect = firstDp.getRect();
            int dpWidth = firstRect.right - firstRect.left;
            int dpHeight = firstRect.bottom - firstRect.top;
            rect = new Rect(firstRect.left + (info.aMap.iCol - firstInfo.aMap.iCol)
                    * dpWidth,
                    firstRect.top
                            + (info.aMap.iRow - firstInfo.aMap.iRow) * dpHeight,
                    firstRect.right + (info.aMap.iCol - firstInfo.aMap.iCol)
                            * dpWidth,
                    firstRect.bottom
                            + (info.aMap.iRow - firstInfo.aMap.iRow) * dpHeight);
        }
        return rect;
    }

    /**
     * 对当前的显示图层进行刷新
     */
    public void refresh(int type) {
        // Rebuilds showing at once from cached pieces, then asks for a fresh piece list 300 ms
        // later, replacing any fetch still pending.
        handler.removeMessages(MapsOverlayUtil.UpdateMapView);
        handler.sendEmptyMessage(MapsOverlayUtil.UpdateMapView);
        handler.removeMessages(MapsOverlayUtil.GetNewMaps);
        handler.sendEmptyMessageDelayed(MapsOverlayUtil.GetNewMaps, 300);
        Log.d("operate", "send GetNewMaps by refresh");
    }

    /**
     * Returns the current screen pixel of the top-left corner of cell (minRow, minCol), or null
     * when the last fetch found no pieces; it also sets geoLeftTop, width and height from
     * minPieceInfo.
     */
    private Point getMinPoint() {
        Point point = null;
        if (minPieceInfo != null) {
            // 最左顶点
            geoLeftTop = new GeoPoint((int) (minPieceInfo.pointToLeftTop
                    .getLatitude() * 1E6),
                    (int) (minPieceInfo.pointToLeftTop.getLongitude() * 1E6));
            // 格子宽
            Rect rect = createRect(mapView.getProjection(), minPieceInfo);
            width = rect.right - rect.left;
            height = rect.bottom - rect.top;
            // 屏幕原点位置
            point = new Point();
            mapView.getProjection().toPixels(geoLeftTop, point);
            // minPieceInfo has the smallest row*10+col, which need not hold both minRow and
            // minCol, so the point moves back by whole cells; e.g. iCol 5, minCol 3, width 256
            // gives x minus 512.
            if (minPieceInfo.aMap.iCol > minCol) {// 获取最顶点在屏幕的location
                point.x -= (minPieceInfo.aMap.iCol - minCol) * width;
            }
            if (minPieceInfo.aMap.iRow > minRow) {
                point.y -= (minPieceInfo.aMap.iRow - minRow) * height;
            }

            Log.d("get key size", "minPieceInfo_level:" + minPieceInfo.aMap.iLevel + ","
                    + "格子宽度：" + width + "," + "格子高度：" + height + "," + "最顶点point。x" + point.x + "," + "最顶点point。y"
                    + point.y);
            return point;
        }
        return null;

    }

    /**
     * Returns early, with no redraw posted, when the current level has no fetched pieces or no
     * top-left point exists; otherwise it ends by posting ReDrawMapView.
     */
    private void refreshMaps() {
        int level = currentZoom - zoom2Level;
        int bestLevel = tool.getBestZoom() - zoom2Level;
        if (!CheckIfVaildLevel(level)) {
            return;
        }
        Log.d("refreshMaps", "start refresh");
        if (baseRect != null) {
            // 当前的最左顶点point
            Point point = getMinPoint();
            if (point == null) {
                return;
            }
            // Integer division counts only whole cells moved since the fetch; e.g. the top-left
            // moving 300 px right with width 256 gives deltaCol 1, so columns minCol-1 to maxCol-1
            // are wanted now.
            int deltaCol = (point.x - minPoint.x) / width;
            int deltaRow = (point.y - minPoint.y) / height;
            // 以上确定当前格子相对取图时的格子，偏移量为delta个格子
            for (int col = minCol - deltaCol; col <= maxCol - deltaCol; col++) {// 按列、行遍历屏幕范围内的格子
                for (int row = minRow - deltaRow; row <= maxRow - deltaRow; row++) {
                    String key = new StringBuilder(String.valueOf(level)).append("_")
                                                                         .append(row)
                                                                         .append("_")
                                                                         .append(col)
                                                                         .toString();// 当前层的格子
                    boolean needParent = false;
                    Log.d("get key size", "需要的:" + key);

                    // Keys already showing are left alone, so repeated refreshes do not restart
                    // loads.
                    if (!showing.containsKey(key)) {// 当前显示中没有该格子
                        Log.d("get key size", "当前不存在：" + key);

                        if (maps.containsKey(key)) {// 已有该格子的数据
                            MapPieceInfo info = maps.get(key);
                            // A piece not yet downloaded still goes into showing and is loaded,
                            // but a parent is also sought to fill its space meanwhile.
                            if (!info.isDownloaded) {// 未下载完成时先用父格子顶替
                                needParent = true;
                            }
                            showing.put(key, info);
                            if (info.bmp == null) {
                                Log.d("get key size", "需要下载：" + key);
                                loadMapPiece(info);
                            }
                        } else {// 没有该格子的数据
                            needParent = true;
                        }

                        if (needParent) {// 逐层向上寻找父格子，找到第一个存在的即退出
                            Log.d("get key size", "需要寻找父层：" + key);

                            // Walks up one level at a time, halving row and column per level, down
                            // to the getBestZoom() level; e.g. 5_13_6 tries 4_6_3, then 3_3_1. It
                            // stops at the first parent found in maps even when that parent is not
                            // downloaded or already showing.
                            for (int a = 1; level - a >= bestLevel; a++) {
                                int b = 1 << a;
                                String tempKey = new StringBuilder(String.valueOf(level - a)).append("_")
                                                                                             .append(row / b)
                                                                                             .append("_")
                                                                                             .append(col / b)
                                                                                             .toString();
                                if (maps.containsKey(tempKey)) {
                                    MapPieceInfo tempKeyInfo = maps.get(tempKey);
                                    if (tempKeyInfo.isDownloaded
                                            && !showing.containsKey(tempKey)) {// 已下载且未显示，将其放到showing集合里
                                        showing.put(tempKey, tempKeyInfo);
                                        // A parent dropped earlier had its bitmap recycled and
                                        // nulled by recycleBmp, so it has to be loaded again.
                                        if (tempKeyInfo.bmp == null) {// bmp已被回收，重新加载
                                            loadMapPiece(tempKeyInfo);
                                        }
                                    }
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }
        Log.d("refreshMaps", "end refresh");

        // Any redraw already queued is replaced by one that runs after this pass.
        handler.removeMessages(MapsOverlayUtil.ReDrawMapView);
        handler.sendEmptyMessage(MapsOverlayUtil.ReDrawMapView);
    }

    /**
     * Runs the bitmap load on a pool thread and passes the handler so the load can post messages
     * back to it; the piece is already in showing, and draw skips it until bmp is set.
     */
    private void loadMapPiece(MapPieceInfo info) {
        EasyRunnable run = new EasyRunnable(info, this) {
            @Override
            protected void runBody(Object... params) {
                MapPieceInfo t_info = (MapPieceInfo) params[0];
                MapsOverlayUtil.loadBitmap(t_info, MapsOverlay.this.handler);
            }
        };
        threadPool.execute(run);
    }

    /**
     * 移除不在屏幕窗口内的地图块
     */
    private void RemoveInVisiblePiece(int level) {
        Log.d("RemoveInVisiblePiece", "start RemoveInVisiblePiece");
        // Steps down to the nearest level that has fetched pieces, stopping at the level of
        // getBestZoom().
        while (level >= tool.getBestZoom() - zoom2Level && !CheckIfVaildLevel(level)) {
            level--;
        }

        Iterator<Map.Entry<String, MapPieceInfo>> it = showing.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, MapPieceInfo> entry = it.next();
            String key = entry.getKey();
            MapPieceInfo info = showing.get(key);

            if (info != null) {
                // Each piece's full projected rect is tested against the screen rect from the
                // first draw; Rect.intersects needs a real overlap, so a piece only touching the
                // screen edge is treated as off-screen and recycled.
                Rect rect = createRect(mapView.getProjection(), info);

                if (!Rect.intersects(rect, baseRect)) {// 移除超出屏幕的格子
                    recycleBmp(info);
                    it.remove();
                    continue;
                }

                // A piece one level finer stays until its parent at the current level is showing
                // with a live bitmap, e.g. 5_13_6 waits for 4_6_3; pieces two or more levels finer
                // go at once.
                if (info.aMap.iLevel > level) {// 移除比当前层更细的格子
                    if (info.aMap.iLevel - level == 1) {
                        int b = 2;
                        String tempKey = new StringBuilder(String.valueOf(level)).append("_")
                                                                                     .append(info.aMap.iRow / b)
                                                                                     .append("_")
                                                                                     .append(info.aMap.iCol / b)
                                                                                     .toString();
                        if (showing.containsKey(tempKey)) {
                            MapPieceInfo prevInfo = showing.get(tempKey);
                            if (prevInfo.bmp != null && !prevInfo.bmp.isRecycled()) {// 对应的当前层格子已可显示时才移除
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

    /**
     * Nulling bmp after recycle is what refreshMaps checks before starting a reload; pieces with
     * no bitmap or an already recycled one are left as they are.
     */
    private void recycleBmp(MapPieceInfo info) {
        if (info.bmp != null && !info.bmp.isRecycled()) {
            info.bmp.recycle();
            info.bmp = null;
        }
    }


    /**
     * 检查当前的地图等级是否有效
     */
    private boolean CheckIfVaildLevel(int level) {
        // A level counts as valid once any fetch stored a piece for it; levels are never removed
        // from datas, only emptied.
        return datas.containsKey(level);
    }

    /**
     * 移除上一个等级的地图块
     */
    private void RemovePrevLevelPiece(int level) {
        Log.d("RemovePrevLevelPiece", "start RemovePrevLevelPiece");
        while (level >= tool.getBestZoom() - zoom2Level && !CheckIfVaildLevel(level)) {
            level--;
        }

        int bestLevel = tool.getBestZoom() - zoom2Level;

        for (int prevLevel = level - 1; prevLevel >= bestLevel; prevLevel--) {
            if (datas.containsKey(prevLevel)) {// 等级是否存在

                for (MapPieceInfo prevInfo : datas.get(prevLevel).values()) {

                    String tempKey = getKey(prevInfo);
                    if (showing.containsKey(tempKey)) {
                        boolean isRemove = true;

                        Rect prevRect = createRect(mapView.getProjection(), prevInfo);

                        for (MapPieceInfo curInfo : datas.get(level).values()) {
                            Rect curRect = createRect(mapView.getProjection(), curInfo);
                            String key = getKey(curInfo);
                            // 与父格子相交的当前层格子尚未加载完成时，保留父格子
                            if (showing.containsKey(key) && (Rect.intersects(curRect, prevRect))) {
                                if (curInfo.bmp == null) {
                                    isRemove = false;
                                    break;
                                }
                            }
                        }

                        if (isRemove) {
                            recycleBmp(prevInfo);
                            showing.remove(tempKey);// 移除父
                        }
                    }
                }
            }
        }
        Log.d("RemovePrevLevelPiece", "end RemovePrevLevelPiece");

    }

    /**
     * Returns false for a null context or when there is no active network, otherwise whether the
     * active network is available.
     */
    public boolean isNetworkConnected(Context context) {
        if (context != null) {
            ConnectivityManager mConnectivityManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo mNetworkInfo = mConnectivityManager
                    .getActiveNetworkInfo();
            if (mNetworkInfo != null) {
                return mNetworkInfo.isAvailable();
            }
        }
        return false;
    }

    /**
     * Converts the corner degrees to microdegree GeoPoints, e.g. 39.9 becomes 39900000 with
     * further digits cut off, then projects both corners to pixels for the current map position
     * and zoom.
     */
    public Rect createRect(Projection projection, MapPieceInfo info) {
        Point leftTop = new Point();
        Point rightBottom = new Point();
        GeoPoint geoLeftTop = new GeoPoint(
                (int) (info.pointToLeftTop.getLatitude() * 1E6), (int) (info.pointToLeftTop
                .getLongitude() * 1E6));
        GeoPoint geoRightBottom = new GeoPoint(
                (int) (info.pointToRightBottom.getLatitude() * 1E6),
                (int) (info.pointToRightBottom.getLongitude() * 1E6));
        projection.toPixels(geoLeftTop, leftTop);
        projection.toPixels(geoRightBottom, rightBottom);
        Rect rect = new Rect(leftTop.x, leftTop.y, rightBottom.x,
                rightBottom.y);
        return rect;
    }

    /**
     * E.g. level 3, row 12, col 7 gives 3_12_7; refreshMaps and RemoveInVisiblePiece build the
     * same format by hand, so they must stay in step with this.
     */
    private String getKey(MapPieceInfo info) {
        return new StringBuilder(String.valueOf(info.aMap.iLevel)).append("_")
                                                                  .append(info.aMap.iRow)
                                                                  .append("_")
                                                                  .append(info.aMap.iCol)
                                                                  .toString();
    }

    /**
     * Never cleared, so the network toast appears at most once for this overlay.
     */
    boolean bErrShowed = false;

    private class MapsTask extends AsyncTask<Object, Integer, List<MapPieceInfo>> {
        /**
         * The zoom this request was made for, so onPostExecute derives zoom2Level from it rather
         * than from currentZoom, which may have changed since.
         */
        int zoom;

        @Override
        protected List<MapPieceInfo> doInBackground(Object... params) {
            zoom = (Integer) params[0];
            // Polls once a second until vsapi.sHomeDir is non-empty or the task is cancelled;
            // getMaps is not called before that.
            while (TextUtils.isEmpty(vsapi.sHomeDir)) {
                Log.e(TAG, "vsapi.sHomeDir is null ");
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e1) {
                    // An interrupt from cancel(true) ends the wait with no result.
                    return null;
                }
            }
            Log.i(TAG, "begin getMaps");
            List<MapPieceInfo> data = null;
            if (mapView != null) {
                // params[0] is the zoom and params[1] the full extent, as passed for GetNewMaps.
                data = SpotManager.getMaps(mapView.getWidth(),
                        mapView.getHeight(), (double[]) params[1],
                        tool.getZoneId(), (Integer) params[0]);
            }
            Log.i(TAG, "getMaps " + (data == null ? 0 : data.size()));
            return data;
        }

        @Override
        protected void onPostExecute(List<MapPieceInfo> result) {
            // The toast depends only on the current connection and does not stop the result from
            // being merged.
            if (!isNetworkConnected(tool.getContext())) {
                if (!bErrShowed) {
                    bErrShowed = true;
                    Toast.makeText(tool.getContext(), R.string.network_error,
                            Toast.LENGTH_SHORT).show();
                }

            }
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
                    // The smallest row*10+col wins; e.g. row 1, col 4 (14) beats row 2, col 0
                    // (20).
                    if (minPieceInfo == null
                            || (minPieceInfo.aMap.iRow * 10 + minPieceInfo.aMap.iCol > info.aMap.iRow * 10
                            + info.aMap.iCol)) {
                        minPieceInfo = info;
                    }

                    if (minRow < 0 || info.aMap.iRow < minRow) {
                        minRow = info.aMap.iRow;
                    }
                    if (maxRow < 0 || info.aMap.iRow > maxRow) {
                        maxRow = info.aMap.iRow;
                    }
                    if (minCol < 0 || info.aMap.iCol < minCol) {
                        minCol = info.aMap.iCol;
                    }
                    if (maxCol < 0 || info.aMap.iCol > maxCol) {
                        maxCol = info.aMap.iCol;
                    }

                    String key = getKey(info);
                    Log.e("get key", "check key from server" + key);
                    // Cached keys keep their existing object, so download state and bitmaps
                    // survive refetches; only new keys go into both datas and maps, keeping the
                    // two in step.
                    if (maps.get(key) == null) {

                        Map<String, MapPieceInfo> tempMaps;
                        if (datas.containsKey(info.aMap.iLevel)) {
                            tempMaps = datas.get(info.aMap.iLevel);
                        } else {
                            tempMaps = new HashMap<String, MapPieceInfo>();
                            datas.put(info.aMap.iLevel, tempMaps);
                        }
                        if (tempMaps.get(key) == null) {
                            tempMaps.put(key, info);
                        }
                        maps.put(key, info);
                        Log.e("get key", "add key from server" + key);
                    }
                }
                // Clears only the returned list; its pieces stay reachable through datas and maps.
                result.clear();
            }
            // Taken right after the ranges are set, so minPoint records where cell (minRow,
            // minCol) sat at fetch time; it is null when no pieces came back.
            minPoint = getMinPoint();
            Message message = new Message();
            message.what = MapsOverlayUtil.UpdateMapView;
            handler.sendMessage(message);
            super.onPostExecute(result);
        }

    }

}
