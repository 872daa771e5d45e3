/*
 * Static helpers for a single scenic-zone map: they pick POI icons, draw labels, test positions
 * against the zone, load POI data, and download and stitch map tile pieces. The zone bounds come
 * from ProjectConfig as south, north, west and east strings. They are rectified once through
 * MapUtil when the class loads and then feed getZoneRadius, isInZone and getPoiData. Icon lookups
 * share the lazily loaded type and icon arrays, which are parallel by index, and mSiteTypes, which
 * getPoiData loads and isSheshi requires. Tile work has two steps: downloadBitmap fetches each
 * piece on a shared pool and posts bmpLoaded to a Handler, then pieceBitmaps decodes the
 * downloaded pieces of the current zoom into one bitmap padded by half a screen on every side.
 */
package net.torverex.android.singlezone.library.map;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.Layout;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.PopupWindow;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.OverlayItem;
import com.google.android.maps.Projection;
import com.fenmeto.jni.vsapi;
import com.fenmeto.jni.vsapiPoi;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.torverex.android.library.SceneryInformation;
import net.torverex.android.library.entity.MapPieceInfo;
import net.torverex.android.library.logic.SpotManager;
import net.torverex.android.library.maputils.CPoint;
import net.torverex.android.library.maputils.MapUtil;
import net.torverex.android.library.service.service;
import net.torverex.android.library.util.ArTool;
import net.torverex.android.library.util.ProjectConfig;
import net.torverex.android.singlezone.library.MyApplication;
import net.torverex.android.singlezone.library.R;

public class MapTool {

    public static String[] ss_types = {"1007","1008","1009","1010", "1013", "1014"};
	/**
	 * Parallel to icon: the drawable name for type[i] is icon[i]. Both arrays are loaded from
	 * resources on the first icon lookup and then kept for the life of the process.
	 */
	public static String type[] = null;
	public static String icon[] = null;
	/**
	 * Caches drawables by resource id for getDrawable. Entries are never removed, so each id maps
	 * to one Drawable instance that every caller shares.
	 */
	private static SparseArray<Drawable> drawableBuf = new SparseArray<Drawable>();
	private static int[] screenPixels;
	/**
	 * Zero means the radius has not been computed yet; see getZoneRadius.
	 */
	private static double zoneRadius;//缓存的景区半径
	
	/****景点开放查询范围:0-1000米***/
	public static final int poisOpenLength = 1000;
	
	public static final int DefaultZoom = 14;//最常用的perferZoom
	
	public static final int serviceType_1 = 1;
	public static final int serviceType_2 = 2;
	
	/**
	 * Created by downloadBitmap on first use as a fixed pool of 100 threads, then reused for every
	 * later download.
	 */
	public static ExecutorService pool;
	
	/**
	 * Counts retries after the first failed attempt, so one piece gets at most four httpGet calls.
	 */
	private final static int MAX_DOWNLOAD_REPEAT_TIMES = 3;
	/**
	 * 景区四个地理点坐标(南，北，西，东)
	 */
	private static double[] points = {Double.parseDouble(ProjectConfig.single_s),Double.parseDouble(ProjectConfig.single_n),
										Double.parseDouble(ProjectConfig.single_w),Double.parseDouble(ProjectConfig.single_e)};
	
	/**
	 * 景区修正后的坐标点
	 */
	private static CPoint cPoint1 = MapUtil.getRectifyPoint(points[0],points[2]);//(s,w)
	/**
	 * cPoint1 and cPoint2 are the south-west and north-east corners after MapUtil rectification.
	 * cpoints keeps the same south, north, west, east order as points.
	 */
	private static CPoint cPoint2 = MapUtil.getRectifyPoint(points[1],points[3]);//(n,e)
	public static double[] cpoints = new double[]{cPoint1.getLatitude(),cPoint2.getLatitude(),cPoint1.getLongitude(),cPoint2.getLongitude()};
	
	/**
	 * 景区中心点的坐标
	 */
	public static CPoint center_cPoint = MapUtil.getRectifyPoint((points[1]+points[0])/2,(points[3]+points[2])/2);
	
	/**
	 * Message what-code sent to the download Handler when a piece has been fetched successfully.
	 */
	public static final int bmpLoaded = 2;
	public static final int oom = 3;
	
	/**
	 * 过滤的设施分类
	 */
	public static String[] mSiteTypes = null;
	
	/**
	 * 获取景点的分类
	 */
	public static String[] getPoiTypes(vsapiPoi poi) {
		// Splits the comma-separated sTypeIDs. A null POI or a null id string gives null, which
		// isSheshi treats as false.
		String[] types = null;
		if (poi!=null&&poi.sTypeIDs!=null) {
			types = poi.sTypeIDs.split(",");
		}
		return types;
	}

    /**
     * 检查POI的分类是否命中过滤分类(mSiteTypes)：命中时返回false，否则返回true；types为null时返回false
     */
    public static boolean isSheshi(String[] types) {
        // Requires mSiteTypes to be loaded, as getPoiData does first. Matching is by substring: a
        // filter entry is hit when it occurs anywhere inside a type id, and the first hit returns
        // false.
        if (types != null) {
            for (int group = 0; group < mSiteTypes.length; group++) {
                for (int item = 0; item < types.length; item++) {
                    if (types[item].indexOf(mSiteTypes[group])!=-1) {
                        return false;
                    }
                }
            }
            return true;
        } else {
            return false;
        }
    }
	
	/** 根据POI分类id获取设施对应的drawable **/
	public static Drawable getSsDrawable(Context context, String[] types){
		
		// The type and icon arrays are loaded once and shared with getJdDrawable.
		if (type == null) {
			type = context.getResources().getStringArray(R.array.poi_type);
		}
		
		if (icon == null) {
			icon = context.getResources().getStringArray(R.array.poi_icon);
		}
		//只有一个设施分类的时候
		if(types.length == 1){
			// With one type, the matching index in type selects an icon name, which is resolved to
			// a drawable id by name. No match falls back to i_yk. These drawables are not cached
			// in drawableBuf.
			for (int i = 0; i < type.length; i++) {
				if(types[0].equals(type[i])){
					return context.getResources().getDrawable((context.getResources().getIdentifier(icon[i],"drawable",context.getPackageName())));
				}
			}
			
			return context.getResources().getDrawable(R.drawable.i_yk);
		}else{//与多功能有关
			Log.i("js672", "组合多功能设施点");
			
			View view = getMultifunctionView(context,types);
			view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
			view.layout(0, 0, view.getMeasuredWidth()*2, view.getMeasuredHeight()*2);
			view.buildDrawingCache();
			view.getDrawingCache();
				
			// The drawable returned for several types is the composed grid bitmap built in
			// getMultifunctionDrawable.
			return getMultifunctionDrawable(context,types);
		}
		
	}
	
	/**
	 * Composes one bitmap that holds each type's icon in a grid three icons wide. Each icon comes
	 * through the single-type path of getSsDrawable and must be a BitmapDrawable for the casts to
	 * work. The grid size is taken from the first icon, while each later icon is placed using its
	 * own width and height.
	 */
	private static Drawable getMultifunctionDrawable(Context context, String[] types) {
		
		
		int id = context.getResources().getIdentifier(icon[0],"drawable",context.getPackageName());
		BitmapDrawable dw = (BitmapDrawable) getSsDrawable(context, new String[]{types[0]});
		
		Bitmap bd = dw.getBitmap();//用于构件bitmap的大小
		
		// Worked example for five 40x40 icons: width is 40*3 = 120 and height is 40*((5+2)/3) =
		// 80, which gives two rows.
		int length = types.length;//需要绘制的图片数量
		int w = bd.getWidth();
		int h = bd.getHeight();
		
		//每行最多3个图片
		if(length>3){
			w = bd.getWidth()*3;
		}else{
			w = bd.getWidth()*length;
		}
		//每多3个图片多一行
		h = bd.getHeight()*((length+2)/3);

		Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bmp);
		Paint paint = new Paint();
		
		canvas.drawBitmap(bd, 0, 0, paint);
		
		for(int i=1; i<length; i++){
			BitmapDrawable dw1 = (BitmapDrawable) getSsDrawable(context, new String[]{types[i]});
			bd = dw1.getBitmap();
			// Icon i goes to column i%3 and row i/3. With 40x40 icons, i = 4 lands at (40, 40),
			// the second cell of the second row.
			canvas.drawBitmap(bd, bd.getWidth()*(i%3), bd.getHeight()*(i/3), paint);
		}
		
		BitmapDrawable drawable = new BitmapDrawable(context.getResources(),bmp);
		Log.d("TAS", "Multi w:"+bmp.getWidth()+" h:"+bmp.getHeight());
		return drawable;
	}
	
	/**
	 * Inflates poi_multifunction and fills its GridView with one ImageView per type through an
	 * inline adapter.
	 */
	private static View getMultifunctionView(final Context context, final String[] types){
		
		View view = LayoutInflater.from(context).inflate(R.layout.poi_multifunction, null);
		
		GridView gridView = (GridView) view.findViewById(R.id.gv);
		// The adapter's item list never changes, so observer registration does nothing, and every
		// item is disabled.
		gridView.setAdapter(new ListAdapter() {
			
			@Override
			public boolean areAllItemsEnabled() {
				return false;
			}
			
			@Override
			public boolean isEnabled(int position) {
				return false;
			}
			
			@Override
			public int getCount() {
				return types.length;
			}
			
			@Override
			public Object getItem(int position) {
				return position;
			}
			
			@Override
			public long getItemId(int position) {
				return position;
			}
			
			@Override
			public boolean hasStableIds() {
				return false;
			}
			
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Only a fresh view gets an icon, and a recycled convertView is returned
				// unchanged. This stays correct because each position has its own view type.
				if(convertView == null){
					ImageView iv = new ImageView(context);
					Drawable dw = MapTool.getSsDrawable(context, new String[]{types[position]});
					
					iv.setImageDrawable(dw);
					
					convertView = iv;
				}
					
				return convertView;
			}

			@Override
			public int getItemViewType(int position) {
				// One view type per position means a view built for one type is never handed back
				// for another.
				return position;
			}
			
			@Override
			public int getViewTypeCount() {
				return types.length;
			}
			
			@Override
			public boolean isEmpty() {
				return false;
			}

			@Override
			public void registerDataSetObserver(DataSetObserver observer) {
				
			}

			@Override
			public void unregisterDataSetObserver(DataSetObserver observer) {
				
			}
		});
		return view;
	}

	/**
	 * @效果 根据id获取drawable,如果已有取缓存,没有则生成并缓存起来
	 */
	public static Drawable getDrawable(Context context,int id){
		// A null entry means a cache miss. A null result from getDrawable is not stored, so the
		// lookup is repeated on the next call.
		Drawable dw = drawableBuf.get(id);
		if(dw == null){
			dw = context.getResources().getDrawable(id);
			
			if(dw != null){
				drawableBuf.put(id, dw);
			}
			
		}
		return dw;
	}
	
	/**
	 * @描述  获取景点的绘制图标
	 */
	public static Drawable getJdDrawable(Context context,String[] types){
		if(type == null){
			type = context.getResources().getStringArray(R.array.poi_type);
		}
		
		if (icon == null) {
			icon = context.getResources().getStringArray(R.array.poi_icon);
		}
		Drawable dw = null;

		int id = -1;
		
		// The outer loop walks the type array. When a POI has several matching types, the one
		// listed first in poi_type wins, whatever their order in types.
		for (int j = 0; j < type.length; j++) {
			for(int i = 0; i<types.length;i++){
				if (types[i].equals(type[j])) {
					// Only a type that hits the site filter (isSheshi returns false) yields an
					// icon here, and other matches are skipped. mSiteTypes must already be loaded.
					if (!isSheshi(new String[]{types[i]})) {
						id = context.getResources().getIdentifier(icon[j],"drawable",context.getPackageName());
						dw = getDrawable(context, id);
						return dw;
					}
				}
			}
		}
		
		// Reached only when no type returned above, so the default poi_qtd icon is used.
		if(id == -1){//没有对应的资源
			id = R.drawable.poi_qtd;//默认
		}
		
		dw = getDrawable(context, id);
		
		return dw;
	}
	
	/**
	 * @效果 获取并缓存屏幕的宽高像素
	 */
	public static int[] getScreenPixels(Activity activity){
		// Measured once, from the first activity passed in. Later calls return the same array even
		// if the display size has changed.
		if(screenPixels == null){
			DisplayMetrics dm = new DisplayMetrics();
			activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
			screenPixels = new int[]{dm.widthPixels,dm.heightPixels};
		}
		return screenPixels;
	}
	
	public static PopupWindow createPopupWindow(final Context context,
			final vsapiPoi poi) {
		// The click listener given to ArTool.poiWindow2 opens SceneryInformation, passing the
		// POI's description and image as the text and image extras.
		PopupWindow pw = ArTool.poiWindow2(context, poi,
				new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Intent it = new Intent(context,SceneryInformation.class);
						it.putExtra("text", poi.sDescription);
						it.putExtra("image", poi.sImage);
						context.startActivity(it);
					}
				});
		pw.setAnimationStyle(R.style.mypopwindow_anim_style);
		return pw;
	}
	
	/**
	 * 谷歌地图画字
	 */
	public static void drawText_Google(final OverlayItem overLayItem, final Projection projection, final Canvas canvas) {
		boolean highlight = false;
		// A snippet of exactly "1" marks the label as highlighted. The title is concatenated with
		// "", so a null title is drawn as the text null.
		if ("1".equals(overLayItem.getSnippet())) {
			highlight = true;
		}
		
		drawText(overLayItem.getTitle()+"", projection.toPixels(overLayItem.getPoint(), null), canvas,highlight);
	}
	
	/**
	 * 高德地图画字
	 */
	public static void drawText_Amap(final com.amap.mapapi.core.OverlayItem overLayItem, final com.amap.mapapi.map.Projection projection, final Canvas canvas) {
		boolean highlight = false;
		// Works the same way as drawText_Google, but with the Amap overlay and projection types.
		if ("1".equals(overLayItem.getSnippet())) {
			highlight = true;
		}
		
		drawText(overLayItem.getTitle()+"", projection.toPixels(overLayItem.getPoint(), null), canvas,highlight);
	}
	
	/**
	 * Converts a value in the given TypedValue unit to pixels using the display metrics. A null
	 * context falls back to the system resources, which is how drawText calls it.
	 */
	public static float getRawSize(Context context,int unit, float value) {
        Resources res;
        if (context == null) {
            res = Resources.getSystem();
        } else {
            res = context.getResources();
        }
        return TypedValue.applyDimension(unit, value, res.getDisplayMetrics());
    }
	
	/**
	 * Draws the title centred horizontally on the point and just below it: a white outline first,
	 * with a dark fill drawn on top.
	 */
	private static void drawText(String title,Point point,Canvas canvas,boolean highlight) {
		int fontSize;
		TextPaint textPaint = new TextPaint();
		
		int fontColor = 0xff3d3b36;
		
		// The fill and outline paints below take their size from fontSize: 12 sp when highlighted,
		// 14 sp otherwise.
		if(highlight){
			textPaint.setColor(0xff3d3b36);
			textPaint.setTextSize(getRawSize(null, TypedValue.COMPLEX_UNIT_SP, 16));
			fontSize = 12;
		}else{
			textPaint.setColor(0xff3d3b36);
			textPaint.setTextSize(getRawSize(null, TypedValue.COMPLEX_UNIT_SP, 20));
			fontSize = 14;
		}
		
		textPaint.setDither(true);
		textPaint.setAntiAlias(true);
		Layout.getDesiredWidth(title, textPaint);
		
		//文字内填充色
		Paint mTextPaint = new Paint();
		mTextPaint.setAntiAlias(true);
		mTextPaint.setTextSize(getRawSize(null, TypedValue.COMPLEX_UNIT_SP, fontSize));
		mTextPaint.setColor(fontColor);
		mTextPaint.setStyle(Paint.Style.FILL);
		//文字描边
		Paint mTextPaintOutline = new Paint();
		mTextPaintOutline.setAntiAlias(true);
		mTextPaintOutline.setTextSize(getRawSize(null, TypedValue.COMPLEX_UNIT_SP, fontSize));
		mTextPaintOutline.setColor(0xffffffff);
		mTextPaintOutline.setStyle(Paint.Style.STROKE);
		// The 4-pixel white stroke is drawn first and the fill second, so the dark text sits
		// inside a white halo.
		mTextPaintOutline.setStrokeWidth(4);
		
		//测量出文字宽
		int fFontWidth = (int)(mTextPaintOutline.measureText(title));
		//测量出文字高
		Paint.FontMetrics fm = mTextPaintOutline.getFontMetrics();
		// Height is descent minus ascent plus 5 pixels, rounded up, and is added to point.y so the
		// text sits under the point. For centring, a 100-pixel-wide title at x = 300 starts at x =
		// 250.
		int fFontHeight = (int)( Math.ceil(fm.descent - fm.ascent + 5));
		
		//绘制居中文字(居中的原理:比如画出标号为20的字,需要居中是左边部分的宽度的一半)
		canvas.drawText(title, point.x-fFontWidth/2, point.y+fFontHeight,mTextPaintOutline);
		canvas.drawText(title, point.x-fFontWidth/2, point.y+fFontHeight,mTextPaint);
		
	}
	
	/**
	 * 获取景区半径
	 */
	public static double getZoneRadius(){
		// The radius is half the distance between the rectified south-west and north-east corners,
		// that is, half the zone's diagonal. Zero doubles as "not computed", so a zone whose
		// corners coincide is recomputed on every call.
		if(zoneRadius == 0){
			zoneRadius = ArTool.getDistance(cpoints[0],cpoints[2],cpoints[1],cpoints[3])/2;
			Log.i("js672", "获取景区半径:"+zoneRadius);
		}
		return zoneRadius;
	}
	
	/**
	 * 判断用户位置是否在景区内
	 * @param my_lat 用户纬度
	 * @param my_lon 用户经度
	 */
	public static boolean isInZone(double my_lat,double my_lon){
		double distence = ArTool.getDistance(my_lat, my_lon, center_cPoint.getLatitude(), center_cPoint.getLongitude());
		
		double r = MapTool.getZoneRadius();
		
		// The 1.3 factor widens the circle. With a 1000 m radius, a user less than 1300 m from the
		// centre counts as inside.
		if(distence < r*1.3){
			return true;
		}else{
			return false;
		}
		
	}
	
	/**
	 * Fetches one piece on the shared pool. The caller's MapPieceInfo is updated in place, and
	 * only a success is signalled to the handler.
	 */
	public static void downloadBitmap(final MapPieceInfo mapPieceInfo,final Handler handler){
		if(pool == null){
			pool = Executors.newFixedThreadPool(100);
		}
		// The Thread object serves only as a Runnable: a pool thread runs it, and it is never
		// started on its own.
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {

				int repeatTimes = 0;
				while (true) {
					int ret = vsapi.httpGet(mapPieceInfo.aMap.sURL, null,mapPieceInfo.path, 3, 7 * 24 * 60 * 60);//使用vsapi下载
					// A ret of 0 means success. Trace: failures at repeatTimes 0, 1 and 2 each
					// retry, and the fourth call, at repeatTimes 3, ends the loop whatever its
					// result.
					if ((ret == 0) || (repeatTimes >= MAX_DOWNLOAD_REPEAT_TIMES)) {
						if(ret != 0){
							// pieceBitmaps checks isDownloaded, so a piece that failed here is
							// skipped when the map is stitched.
							mapPieceInfo.isDownloaded = false;
							Log.e("js671", "vsapi.httpGet下载失败:"+mapPieceInfo.path);
						}else{
							mapPieceInfo.isDownloaded = true;
							handler.sendEmptyMessage(bmpLoaded);
						}
						break;
					}
					repeatTimes++;
				}
			}
		});
		pool.submit(thread);
	}
	
	public static Bitmap creatBitmap(MapPieceInfo mapPieceInfo) throws Exception,OutOfMemoryError{
		Bitmap bitmap = null;
		// BitmapFactory returns null for bytes it cannot decode, so callers can get null back.
		// Exceptions and OutOfMemoryError are declared for the caller to handle.
		byte[] data = SpotManager.decode(mapPieceInfo.path);
        bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
		return bitmap;
	}
	
	
	/**
	 * @描述  把assets中的poi文件复制到sdk的poi缓存目录(已存在则跳过)
	 */
	public static void copyPoiCache(Context context,int id) throws IOException{
				
		// The cache path embeds the zone id. The copy is skipped whenever the target file already
		// exists, so a changed asset is not copied again.
		String path = vsapi.sHomeDir+"/cache/poi/"+id+"_0_0__0_/0_0_0_0_0/";
		String fileName = "0_1000_2.xml";
		
		Log.i("js671", path+fileName);
		
		File file = new File(path+fileName);
		if(!(file.exists())){
				File filePath = new File(path);
				filePath.mkdirs();

				InputStream s1 = context.getAssets().open(fileName);
				InputStreamReader sr1 = new InputStreamReader(s1);
				BufferedReader br = new BufferedReader(sr1);

				FileOutputStream s = null;
				try {
					s = new FileOutputStream(file);
					OutputStreamWriter sw = new OutputStreamWriter(s);
					String temp = "";
					// Copies line by line with the platform default charset and writes a newline
					// after every line. Line endings therefore become \n, and the file always ends
					// with one.
					while ((temp = br.readLine()) != null) {
						sw.write(temp);
						sw.write("\n");
					}
					Log.i("js671", "复制完毕");
					sw.flush();
					sw.close();
				} catch (IOException e) {
					// A partial copy is removed so that the next call copies the asset again.
					file.delete();
					throw e;
				} finally {
					if (s != null) s.close();
					br.close();
				}
		}else{
			Log.i("js671", "文件存在");
		}
			
	}
	
	/**
	 * 获取POI数据
	 */
	public static List<CPoint> getPoiData(Context context,int _iZoneID){
		List<CPoint> list_cPoints = null;
		
		try {
			// A failed copy is only logged; the query below still runs against whatever cache
			// exists.
			copyPoiCache(context, _iZoneID);
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		
		// Loads the site filter once. If the SiteFilter array is missing, mSiteTypes stays null,
		// and isSheshi needs it to be non-null.
		if (mSiteTypes == null) {
			try {
				mSiteTypes = context.getResources().getStringArray(R.array.SiteFilter);
			} catch (Resources.NotFoundException e) {

			}
		}
		
		List<vsapiPoi> lstPois = SpotManager.getPois(_iZoneID,0,0,"","",0,0,0,0,0,0, poisOpenLength, 2);
		
		//过滤掉数组中的设施
		if (lstPois!=null&&lstPois.size()>0) {
			for (int i = 0; i < lstPois.size(); i++) {
				vsapiPoi poi = lstPois.get(i);
				String[] types = getPoiTypes(poi);
				// POIs whose types hit the filter are appended to the shared
				// MyApplication.lstPois. That list is not cleared here, so each call adds to it.
				// The coordinate list below is built from all POIs, filtered or not.
				if (!isSheshi(types)) {
					MyApplication.lstPois.add(poi);
				}
			}
		}
		
		if(lstPois != null){
			list_cPoints = new ArrayList<CPoint>();
			for (int i = 0,size = lstPois.size();i<size;i++) {
				vsapiPoi poi = lstPois.get(i);
				//必须有坐标
				if(poi == null || poi.latitude <= 0 || poi.longitude <=0){
					Log.w("js671", (poi == null ? null : poi.sName)+" 无坐标");
					continue;
				}
				
				double[] p = MapTool.points;
				if(p != null){
					
					// Raw coordinates are degrees times 3,600,000; for example, 108000000 gives
					// 30.0 degrees.
					double temp_longitude_vsPoi = poi.longitude/3600000.0;//得到经纬度
					double temp_latitude_vsPoi = poi.latitude/3600000.0;
					
					CPoint cpoint = null;
					//必须在景区范围内
					if(temp_longitude_vsPoi >= p[2] && temp_longitude_vsPoi <= p[3]
							&& temp_latitude_vsPoi >= p[0] && temp_latitude_vsPoi <= p[1]){
						// The bounds test uses the raw zone corners in points because POI
						// coordinates are still unrectified at that stage. Only POIs that fall
						// inside are rectified to match the map.
						cpoint = MapUtil.getRectifyPoint(temp_latitude_vsPoi, temp_longitude_vsPoi);//景区是被校正的
						cpoint.setPoi(poi);
						// Sort holds the index in lstPois, so POIs that were skipped leave gaps in
						// the sequence.
						cpoint.setSort(i);
						list_cPoints.add(cpoint);
					}else{
						Log.w("js671", poi.sName+" 未在景区内");
					}
				}else{
					Log.w("js671", "未设置或无法获取景区范围");
				}
			}
		}
		
		// Returns null when the query returned null; otherwise a list, which may be empty.
		return list_cPoints;
	}
	
	/**
	 * Metres from a POI (degrees x 3,600,000, WGS-84) to a point in map degrees (GCJ-02), such as
	 * service.myLocation.
	 */
	public static double getPoiDistance(vsapiPoi poi, double latitude, double longitude){
		CPoint p = MapUtil.getRectifyPoint(poi.latitude/3600000.0, poi.longitude/3600000.0);
		return net.torverex.android.singlezone.library.util.ArTool.getDistance(p.getLatitude(), p.getLongitude(), latitude, longitude);
	}
	
	/** 获取距离最近的点 **/
	public static vsapiPoi getNearestPoi(List<vsapiPoi> lstPois){
		// service.myLocation is read before the empty check, so it must be set even when the list
		// is empty.
		double myLatitude = service.myLocation.getLatitude();
		double myLongitude = service.myLocation.getLongitude();
		if(lstPois == null || lstPois.size() == 0){//空错误判断
			return null;
		}
		
		int length = lstPois.size();
		System.out.println("length="+length);
		vsapiPoi nearestPoi = lstPois.get(0);
		double distence = getPoiDistance(nearestPoi, myLatitude, myLongitude);
		for (int i = 1; i < length; i++) {
			double a = getPoiDistance(lstPois.get(i), myLatitude, myLongitude);
			
			// The strict comparison keeps the earlier POI when two are the same distance away.
			if(distence > a){
				distence = a;
				nearestPoi = lstPois.get(i);
			}
		}
		return nearestPoi;
	}
	
	/**
	 * 在比srcPoi离自己更远的点中获取距离自己最近的点
	 */
	public static vsapiPoi getFartherPoi(List<vsapiPoi> lstPois,vsapiPoi srcPoi){
		double myLatitude = service.myLocation.getLatitude();
		double myLongitude = service.myLocation.getLongitude();
		if(lstPois == null || lstPois.size() == 0){//空错误判断
			return null;
		}
		
		int length = lstPois.size();
		vsapiPoi nearestPoi = null;
		double distence = Double.MAX_VALUE;
		// srcPoi must be non-null, and it is measured from the same origin as the candidates.
		double srcDis = getPoiDistance(srcPoi, myLatitude, myLongitude);
		// Example: with srcPoi at 200 m and candidates at 150, 300 and 250 m, the POI at 250 m is
		// returned.
		for (int i = 0; i < length; i++) {
			double a = getPoiDistance(lstPois.get(i), myLatitude, myLongitude);
			
			// Only POIs strictly farther than srcPoi qualify; null is returned when none does.
			if(distence > a && srcDis < a){
				distence = a;
				nearestPoi = lstPois.get(i);
			} 
		}
		return nearestPoi;
	}
	
	
	
	/**
	 * 拼接各个碎片成为一张大图
	 * @param datas  各片信息集合
	 * @param widthPixels 宽
	 * @param heightPixels 高
	 * @param projection google地图上的点与地理坐标的关系
	 * @param bestZoom 最好的层级id
	 * @param currentZoom 当前地图上的层级id
	 */
	public synchronized static Maps pieceBitmaps(Map<String, MapPieceInfo> datas,int widthPixels,int heightPixels,Projection projection, int bestZoom, int currentZoom){
		// The canvas extends half a screen past every edge. For a 720x1280 view the bitmap is
		// 360*2+720 = 1440 by 640*2+1280 = 2560, and geoLeftTop and geoRightBottom are the geo
		// points at pixels (-360, -640) and (1080, 1920). Both overloads are static synchronized,
		// so they share the class lock and never run at the same time.
		double mm = 0.5;
		
		int tempX=-1,tempY=-1;//前一次算的值
		Maps maps = new Maps();
		maps.geoLeftTop = projection.fromPixels(0-(int)(widthPixels*mm), 0-(int)(heightPixels*mm));
		maps.geoRightBottom = projection.fromPixels((int)(widthPixels*mm)+widthPixels, (int)(heightPixels*mm)+heightPixels);
		// tempX and tempY always start at -1, so this block records where geoLeftTop projects now.
		// The check after decoding the first piece compares against these values.
		if(tempX == -1 && tempY == -1){
			Point point = new Point();
			projection.toPixels(maps.geoLeftTop, point);
			tempX = point.x;
			tempY = point.y;
		}
		
		Bitmap bitmap_all = null;
		Canvas canvas_all = null;
		// The loop runs once, for currentZoom only.
		for (int i = currentZoom; i <= currentZoom; i++) {		
			int left = 0,top = 0,right = 0,bottom = 0;//算好的碎片的left和right
			int w = 0,h = 0;//算好的最小碎片的宽和高
			int bC = 0,bR = 0;//最小坐标的碎片的id
			// Map iteration order decides which piece is drawn first, and that piece becomes the
			// reference for all the others.
			Iterator<String> key = datas.keySet().iterator();
			while (key.hasNext()) {
				MapPieceInfo mapPieceInfo = datas.get(key.next());
				if (mapPieceInfo.aMap.iLevel == i && mapPieceInfo.isDownloaded) {// 仅拼当前层级的图
					if(bitmap_all == null){
						// ARGB_4444 uses two bytes per pixel. The bitmap is created only once a
						// matching downloaded piece exists, so when there is none the method
						// returns null.
						bitmap_all = Bitmap.createBitmap(((int)(widthPixels*mm))*2+widthPixels, ((int)(heightPixels*mm))*2+heightPixels,Bitmap.Config.ARGB_4444);
						canvas_all = new Canvas(bitmap_all);
					}
					//找坐标点
					try {
						Bitmap bitmap_piece = creatBitmap(mapPieceInfo);
						
						// left stays 0 until the reference piece has been placed.
						if(left == 0){
							Point point1 = new Point();//算坐标
							Point point2 = new Point();
							GeoPoint lefttop = new GeoPoint((int)(mapPieceInfo.pointToLeftTop.getLatitude()*1e6), (int)(mapPieceInfo.pointToLeftTop.getLongitude()*1e6));
							GeoPoint rightbottom = new GeoPoint((int)(mapPieceInfo.pointToRightBottom.getLatitude()*1e6), (int)(mapPieceInfo.pointToRightBottom.getLongitude()*1e6));
							projection.toPixels(lefttop, point1);
							projection.toPixels(rightbottom, point2);
							
							Point tempPoint = new Point();
							projection.toPixels(maps.geoLeftTop, tempPoint);
							// If geoLeftTop now projects more than one pixel away from where it
							// did at the start, the projection has changed during decoding, and
							// the whole result is dropped as null.
							if(Math.abs(tempPoint.x-tempX)>1||Math.abs(tempPoint.y-tempY)>1){
								Log.i("js673", "projection变态了"+tempX+","+tempY+"  "+tempPoint.x+","+tempPoint.y);
								return null;
							}
							
							// The projected corners are shifted by the half-screen margin into
							// bitmap coordinates. w and h are this piece's size and are assumed
							// for every other piece.
							left = point1.x+(int)(widthPixels*mm);
							top = point1.y+(int)(heightPixels*mm);
							right = point2.x+(int)(widthPixels*mm);
							bottom = point2.y+(int)(heightPixels*mm);
							w = right-left;
							h = bottom-top;
							bC = mapPieceInfo.aMap.iCol ;//最小列id
							bR = mapPieceInfo.aMap.iRow ;//最小行id
							Rect rect = new Rect(left, top, right, bottom);
							canvas_all.drawBitmap(bitmap_piece, null, rect, null);
						}else{
							// Other pieces are offset from the reference by whole tiles. With the
							// reference at column 10, left 100 and w 256, a piece at column 12
							// starts at 2*256+100 = 612, and one at column 9 starts at -156.
							Rect rect = new Rect((mapPieceInfo.aMap.iCol-bC)*w+left, (mapPieceInfo.aMap.iRow-bR)*h+top, (mapPieceInfo.aMap.iCol-bC)*w+right, (mapPieceInfo.aMap.iRow-bR)*h+bottom);
							canvas_all.drawBitmap(bitmap_piece, null, rect, null);
						}
						// Recycled right after drawing, to free its memory before the next decode.
						bitmap_piece.recycle();
					} catch (Exception e) {
						// A piece that fails to decode or runs out of memory is logged and
						// skipped, which leaves its area transparent.
						e.printStackTrace();
						Log.e("js671","Exception");
					}catch (OutOfMemoryError e) {
						e.printStackTrace();
						Log.e("js671","OutOfMemoryError");
					}
					
				}
			}
		}
		if (bitmap_all == null) {
			maps = null;
		}else {
			maps.bitmap = bitmap_all;
		}
		return maps;
	}
	
	
	/**
	 * Uses the same stitching steps as the overload above, but with the Amap projection, GeoPoint
	 * and Maps types. Keep both overloads in step when changing the stitching.
	 */
	public synchronized static net.torverex.android.singlezone.library.map.amap.Maps pieceBitmaps(Map<String, MapPieceInfo> datas,int widthPixels,int heightPixels,com.amap.mapapi.map.Projection projection, int bestZoom, int currentZoom){
		double mm = 0.5;
			
		int tempX=-1,tempY=-1;//前一次算的值
		net.torverex.android.singlezone.library.map.amap.Maps maps = new net.torverex.android.singlezone.library.map.amap.Maps();
		maps.geoLeftTop = projection.fromPixels(0-(int)(widthPixels*mm), 0-(int)(heightPixels*mm));
		maps.geoRightBottom = projection.fromPixels((int)(widthPixels*mm)+widthPixels, (int)(heightPixels*mm)+heightPixels);
		if(tempX == -1 && tempY == -1){
			Point point = new Point();
			projection.toPixels(maps.geoLeftTop, point);
			tempX = point.x;
			tempY = point.y;
		}
		
		Bitmap bitmap_all = null;
		Canvas canvas_all = null;
		for (int i = currentZoom; i <= currentZoom; i++) {		
			int left = 0,top = 0,right = 0,bottom = 0;//算好的碎片的left和right
			int w = 0,h = 0;//算好的最小碎片的宽和高
			int bC = 0,bR = 0;//最小坐标的碎片的id
			Iterator<String> key = datas.keySet().iterator();
			while (key.hasNext()) {
				MapPieceInfo mapPieceInfo = datas.get(key.next());
				if (mapPieceInfo.aMap.iLevel == i && mapPieceInfo.isDownloaded) {// 仅拼当前层级的图
					if(bitmap_all == null){
						bitmap_all = Bitmap.createBitmap(((int)(widthPixels*mm))*2+widthPixels, ((int)(heightPixels*mm))*2+heightPixels,Bitmap.Config.ARGB_4444);
						canvas_all = new Canvas(bitmap_all);
					}
					//找坐标点
					try {
						Bitmap bitmap_piece = creatBitmap(mapPieceInfo);
						
						if(left == 0){
							Point point1 = new Point();//算坐标
							Point point2 = new Point();
							com.amap.mapapi.core.GeoPoint lefttop = new com.amap.mapapi.core.GeoPoint((int)(mapPieceInfo.pointToLeftTop.getLatitude()*1e6), (int)(mapPieceInfo.pointToLeftTop.getLongitude()*1e6));
							com.amap.mapapi.core.GeoPoint rightbottom = new com.amap.mapapi.core.GeoPoint((int)(mapPieceInfo.pointToRightBottom.getLatitude()*1e6), (int)(mapPieceInfo.pointToRightBottom.getLongitude()*1e6));
							projection.toPixels(lefttop, point1);
							projection.toPixels(rightbottom, point2);
							
							Point tempPoint = new Point();
							projection.toPixels(maps.geoLeftTop, tempPoint);
							if(Math.abs(tempPoint.x-tempX)>1||Math.abs(tempPoint.y-tempY)>1){
								Log.i("js673", "projection变态了"+tempX+","+tempY+"  "+tempPoint.x+","+tempPoint.y);
								return null;
							}
							
							left = point1.x+(int)(widthPixels*mm);
							top = point1.y+(int)(heightPixels*mm);
							right = point2.x+(int)(widthPixels*mm);
							bottom = point2.y+(int)(heightPixels*mm);
							w = right-left;
							h = bottom-top;
							bC = mapPieceInfo.aMap.iCol ;//最小列id
							bR = mapPieceInfo.aMap.iRow ;//最小行id
							Rect rect = new Rect(left, top, right, bottom);
							canvas_all.drawBitmap(bitmap_piece, null, rect, null);
						}else{
							Rect rect = new Rect((mapPieceInfo.aMap.iCol-bC)*w+left, (mapPieceInfo.aMap.iRow-bR)*h+top, (mapPieceInfo.aMap.iCol-bC)*w+right, (mapPieceInfo.aMap.iRow-bR)*h+bottom);
							canvas_all.drawBitmap(bitmap_piece, null, rect, null);
						}
						bitmap_piece.recycle();
					} catch (Exception e) {
						e.printStackTrace();
						Log.e("js671","Exception");
					}catch (OutOfMemoryError e) {
						e.printStackTrace();
						Log.e("js671","OutOfMemoryError");
					}
					
				}
			}
		}
		if (bitmap_all == null) {
			maps = null;
		}else {
			maps.bitmap = bitmap_all;
		}
		return maps;
	}

	public static boolean isInScreen(int x, int y,int widthPixels,int heightPixels) {
		// Bounds are exclusive: a point on column 0 or on column widthPixels counts as outside.
		if (x>0&&x<widthPixels&&y>0&&y<heightPixels) {
			return true;
		}
		return false;//判断地图点是否在屏幕内
	}
}
