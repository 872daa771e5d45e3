/*
 * Keeps the tour routes of one scenic zone in static state, read through the vsapi route and site
 * cursors, and supplies the map with markers for route sites. init loads the routes when the zone
 * changes; loadRoute fills routeList and sizes drawTableList, a lazily built cache of numbered
 * label bitmaps. filterRoutePoint can then narrow and reorder the first route's sites against the
 * points shown on the map. Every lookup method reads only routeList entry 0 and returns nothing
 * until drawTableList exists; most also return nothing while bShow is false, which setShow
 * toggles.
 */
package net.torverex.android.singlezone.library.tas;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.fenmeto.jni.vsapi;
import com.fenmeto.jni.vsapiPoi;
import com.fenmeto.jni.vsapiRoute;
import com.fenmeto.jni.vsapiSite;

import java.util.ArrayList;
import java.util.List;

import net.torverex.android.library.maputils.CPoint;
import net.torverex.android.singlezone.library.R;

public class MapRoute {

	@SuppressWarnings("unused")
	static class RoutePoint { // 路线中的景点
		public vsapiRoute vRoute = new vsapiRoute(); // 线路
		public ArrayList<vsapiSite> sites = new ArrayList<vsapiSite>(); // 沿途景点
	}

	private static ArrayList<RoutePoint> routeList = new ArrayList<MapRoute.RoutePoint>();
	/**
	 * Label bitmaps indexed by site position and sized in loadRoute to the longest route;
	 * getRouteDrawable builds an entry on first request and release recycles the entries, but the
	 * array itself stays so labels can be built again.
	 */
	private static BitmapDrawable[] drawTableList = null;
	private static BitmapDrawable dot = null;
	
	/**
	 * Returns the stored list itself, so callers that change it change the route; a routeId at or
	 * past the route count yields null.
	 */
	public static  ArrayList<vsapiSite> getRouteSites(int routeId){
		if(routeList.size()>routeId){
			return routeList.get(routeId).sites;
		}else{
			return null;
		}
	}
	
	public static void release() {
		if (drawTableList != null) {
			for (int i = 0; i < drawTableList.length; i++) {
				if (drawTableList[i] != null) {
					drawTableList[i].getBitmap().recycle();
				}
				drawTableList[i] = null;
			}
		}
	}
	
	public static boolean bShow = false;
	public static boolean bLoaded = false;

	/**
	 * Toggles route display: turning it off also recycles the cached labels; turning it on is
	 * refused with a toast when no route is loaded, and bShow stays false.
	 */
	public static void setShow(Context context) {
		if (bShow) {
			bShow = false;
			release();
		} else {
			if (routeList.size() == 0) {
				Toast.makeText(context, "没有合适的路线", Toast.LENGTH_SHORT).show();
			}else{			
				bShow = true;
			}
		}
	}

	public static boolean hasRoute() {
		return routeList.size() > 0;
	}

	/**
	 * Zone whose routes are loaded, with 0 meaning none, so init with zoneId 0 never loads
	 * anything.
	 */
	private static int preZoneId = 0;
	
	public static void init(Context context, int zoneId) {
		if(dot == null){
			dot =  (BitmapDrawable)context.getResources().getDrawable(R.drawable.map_route_poi_d3);
		}
		if (preZoneId != zoneId) { // 景区变了
			routeList.clear();
			try {
				// On failure loadRoute has already cleared routeList; returning before preZoneId
				// is updated lets the next init for the same zone try again.
				if(!loadRoute(zoneId)){
					return;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (routeList.size() > 0) {
				preZoneId = zoneId;
			} else {
				// The zone has no routes, so display is turned off and the zone reset, which makes
				// the next init for this zone load again.
				bShow = false;
				preZoneId = 0;
			}
		}
	}

	/**
	 * Renders the route tip layout with the given title into an ARGB bitmap; EXACTLY measure specs
	 * force the layout to the bitmap's width and height before its drawing cache is copied onto
	 * the bitmap.
	 */
	private static BitmapDrawable drawBitmap(Context context, int bmpWidth,
			int bmpHeight, String title) {
		Bitmap bmp = Bitmap.createBitmap(bmpWidth, bmpHeight,
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bmp);
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.map_route_tip, null);
		TextView textView = (TextView) layout.findViewById(R.id.textView1);
		textView.setText(title);
		layout.setDrawingCacheEnabled(true);
		int w = View.MeasureSpec.makeMeasureSpec(canvas.getWidth(),
				View.MeasureSpec.EXACTLY);
		int h = View.MeasureSpec.makeMeasureSpec(canvas.getHeight(),
				View.MeasureSpec.EXACTLY);
		layout.measure(w, h);
		layout.layout(0, 0, layout.getMeasuredWidth(),
				layout.getMeasuredHeight());

		Paint tempPaint = new Paint();
		canvas.drawBitmap(layout.getDrawingCache(), 0f, 0f, tempPaint);
		return new BitmapDrawable(context.getResources(), bmp);
	}

	/**
	 * Rebuilds route 0's sites from the map points, in the points' order, keeping points that
	 * match a route site and are not facilities. Example: points P3 then P1, both matching, make
	 * the sites [P3's site, P1's site], so P3 now gets label 1. If no point matches, every route
	 * is dropped and hasRoute returns false.
	 */
	public static void filterRoutePoint( List<CPoint> FollowHotList ) {
		if (routeList.size() == 0) {	//	无路线
			return;
		}
		ArrayList<vsapiSite> temp = new ArrayList<vsapiSite>();
		int pl = FollowHotList.size();
		for (int i = 0; i < pl; i++) {
			CPoint point = FollowHotList.get(i);
			Log.d("TAS",
					"AddRoutePoint check=" + point.getPoi().uSiteID + ":"
							+ point.isSheshi +":"+point.getPoi().sName);
			vsapiSite site = MapRoute.getRoutePointSite(point.getPoi());
			if (site != null && !point.isSheshi) {	//过滤设施点
				Log.d("TAS", "AddRoutePoint id=" + site.id);
				temp.add(site);
			}
		}
		Log.d("TAS", "AddRoutePoint total=" + temp.size());
		if(temp.size()>0){
			RoutePoint rp = MapRoute.routeList.get(0);
			rp.sites.clear();
			rp.sites.addAll(temp);
		}else{
			MapRoute.routeList.clear();
		}
		temp.clear();
	}
	
	/**
	 * A POI matches a site only when both id and name are equal; unlike isRoutePoint this does not
	 * depend on bShow.
	 */
	public static vsapiSite getRoutePointSite(vsapiPoi poi) {
		if (drawTableList == null || routeList.size() == 0) {
			return null;
		}
		RoutePoint rp = MapRoute.routeList.get(0);
		int len = rp.sites.size();
		for (int i = 0; i < len; i++) {
			vsapiSite site = rp.sites.get(i);
			Log.d("TAS", poi.uSiteID +"=="+site.id+ " && "+poi.sName +"=="+site.sName);
			if(poi.uSiteID == site.id && poi.sName.equals(site.sName)){
				return site;
			}
		}
		return null;
	}
	
	public static boolean isRoutePoint(vsapiPoi poi) {
		if (drawTableList == null || routeList.size() == 0) {
			return false;
		}
		if(!bShow){
			return false;
		}
		RoutePoint rp = MapRoute.routeList.get(0);
		int len = rp.sites.size();
		for (int i = 0; i < len; i++) {
			vsapiSite site = rp.sites.get(i);
			if(poi.uSiteID == site.id && poi.sName.equals(site.sName)){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Matches by site id only and returns the one shared dot drawable for every matching site.
	 */
	public static Drawable getRouteDotDrawable(Context context, int routeId, int siteId) {
		if (drawTableList == null || routeList.size() == 0) {
			return null;
		}
		if(!bShow){
			return null;
		}

		RoutePoint rp = MapRoute.routeList.get(0);
		int len = rp.sites.size();
		for (int i = 0; i < len; i++) {
			vsapiSite site = rp.sites.get(i);
			if(site.id == siteId){
				return dot;
			}
		}
		return null;
	}
	
	public static Drawable getRouteDrawable(Context context, int routeId, int siteId, Drawable preDrawable) {
		if (drawTableList == null || routeList.size() == 0) {
			return null;
		}

		RoutePoint rp = MapRoute.routeList.get(0);
		int len = rp.sites.size();
		for (int i = 0; i < len; i++) {
			vsapiSite site = rp.sites.get(i);
			if(site.id == siteId){
				// The label text is the site's position plus one, so the third site shows "3", and
				// the bitmap takes the size of the poi_xl drawable; the label is built and cached
				// even while hidden but returned only while shown.
				if (drawTableList[i] == null) {
					BitmapDrawable d = (BitmapDrawable) context.getResources()
							.getDrawable(R.drawable.poi_xl);
					Bitmap bitmap = d.getBitmap();
					try {
						drawTableList[i] = drawBitmap(context, bitmap.getWidth(),
								bitmap.getHeight(), String.valueOf(i+1));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				if(bShow){
					return drawTableList[i];
				}else{
					return null;
				}
			}
		}
		
		return null;
	}

	/**
	 * Reads every route of the zone and, for each, its sites. Any failed read stops the load,
	 * clears all routes, leaves drawTableList as it was and returns false. On success
	 * drawTableList gets one slot per site of the longest route: routes of 3 and 5 sites give 5
	 * slots. A route count of zero or less loads nothing yet still returns true.
	 */
	public static boolean loadRoute(int zoneId) {
		boolean bOk = true;
		int routeCount = vsapi.routesOpen(zoneId);
		Log.d("TAS", "routeCount:" + routeCount);
		int maxCount = 0;
		if (routeCount > 0) {
			for (int i = 0; i < routeCount; i++) {
				RoutePoint routePoint = new RoutePoint();
				if (0 == vsapi.routesRead(i, routePoint.vRoute)) {
					Log.d("TAS", "RouteId:" + routePoint.vRoute.id);
					int siteCount = vsapi.sitesOpen(zoneId, 0, 0,
							routePoint.vRoute.id, null, 0, 0, 0, 0, 0, 0, 100,
							2);
					if (maxCount < siteCount) {
						maxCount = siteCount;
					}
					if (siteCount > 0) {
						for (int j = 0; j < siteCount; j++) {
							vsapiSite aSite = new vsapiSite();
							if (0 == vsapi.sitesRead(j, aSite)) {
								routePoint.sites.add(aSite);
								Log.d("TAS", "RouteSiteId=" + aSite.id + ":"
										+ aSite.sName);
							} else {
								bOk = false;
								break;
							}
						}
					}
					// The site cursor is closed for each route before the next route's sites are
					// opened; the route is added even after a failed site read because the whole
					// list is cleared below.
					vsapi.sitesClose();
					routeList.add(routePoint);
				} else {
					bOk = false;
					break;
				}
				if(!bOk){
					break;
				}
			}
		}
		if(!bOk){
			routeList.clear();
		}else{
			drawTableList = new BitmapDrawable[maxCount];
		}
		// Reached on success and failure alike, so the route cursor is always closed.
		vsapi.routesClose();
		return bOk;
	}
}
