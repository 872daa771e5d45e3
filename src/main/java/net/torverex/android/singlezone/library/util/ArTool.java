/*
 * Turns nearby sites into AR label views and radar dots. Sites come from SiteManager or from the
 * caller, are sorted nearest first with ComparatorSite, and are cut into three distance bands;
 * each band gets a third of the screen height, a vertical position from distance and a bearing
 * from getAngle. isBetween then decides, for a compass heading, which views fall in the field and
 * where they sit horizontally, and drawRadar projects the same views onto a bitmap by distance and
 * bearing. The band methods cast the Context to Activity.
 */
package net.torverex.android.singlezone.library.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;

import com.google.android.maps.GeoPoint;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.torverex.android.library.util.ProjectConfig;
import net.torverex.android.singlezone.library.ArActivity;
import net.torverex.android.singlezone.library.R;
import net.torverex.android.singlezone.library.entity.ScreenPoi;
import net.torverex.android.singlezone.library.entity.Site;
import net.torverex.android.singlezone.library.logic.SiteManager;
import net.torverex.android.singlezone.library.map.MapTool;
import net.torverex.android.singlezone.library.widget.ArView;
import net.torverex.android.singlezone.library.widget.Radar;

public class ArTool{
	private static final String TAG = "ArTool";

	public static int[] getDeviceResolution(Activity activity){
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
			
		return new int [] { dm.widthPixels,dm.heightPixels};		
	}	
	/**
	 * Returns views for every site SiteManager finds within validDistance, or null when it finds
	 * none; it does not compute distances, so it relies on the distance already stored on each
	 * Site.
	 */
	public static List<ArView> getArViews(Context context,int zoneId,double latGCJ02,double lonGCJ02,int screenHeight,
			int validDistance) throws Exception{
		
		List<Site> allLstPoi=SiteManager.getNearbySites(context,zoneId,latGCJ02,lonGCJ02,validDistance);
		List<ArView>lstMapPoi = null;
		
		if (allLstPoi != null && allLstPoi.size() > 0) {
			Collections.sort(allLstPoi, new ComparatorSite());

			// 景点未接近景区中心时,修正中心点经纬度,和实景视图中心点
			if (!MapTool.isInZone(latGCJ02, lonGCJ02)) {
				// Only the local copies move; index 0 is the nearest site because the list was
				// just sorted.
				latGCJ02 = allLstPoi.get(0).latitude;
				lonGCJ02 = allLstPoi.get(0).longitude;
			}

			 lstMapPoi = new ArrayList<ArView>();
			// Cut points scale the site count by each level's share of zone_length, rounded half
			// up by sswr; subList below throws IndexOutOfBoundsException unless 0 <= l1Pos <=
			// l2Pos <= size.
			int l1Pos = sswr((double) allLstPoi.size()
					* ProjectConfig.ar_level1_length
					/ ProjectConfig.zone_length);
			int l2Pos = sswr((double) allLstPoi.size()
					* ProjectConfig.ar_level2_length
					/ ProjectConfig.zone_length);
			List<Site> lstPoi1 = allLstPoi.subList(0, l1Pos);
			List<Site> lstPoi2 = allLstPoi.subList(l1Pos, l2Pos);
			List<Site> lstPoi3 = allLstPoi.subList(l2Pos, allLstPoi.size());

			List<ArView> lstMapPoi1 = mapPoi2screenPoi((Activity)context, lstPoi1,
					screenHeight / 3, 1, latGCJ02, lonGCJ02);
			List<ArView> lstMapPoi2 = mapPoi2screenPoi((Activity)context, lstPoi2,
					screenHeight / 3, 2, latGCJ02, lonGCJ02);
			List<ArView> lstMapPoi3 = mapPoi2screenPoi((Activity)context, lstPoi3,
					screenHeight / 3, 3, latGCJ02, lonGCJ02);
			lstMapPoi.addAll(lstMapPoi1);
			lstMapPoi.addAll(lstMapPoi2);
			lstMapPoi.addAll(lstMapPoi3);
			
			allLstPoi.clear();
		}
		return lstMapPoi;
	}
	
	public static List<Site> getSites(Context context,int zoneId,double latGCJ02,double lonGCJ02,
			int validDistance) throws Exception{
		
		return SiteManager.getNearbySites(context,zoneId,latGCJ02,lonGCJ02,validDistance);
	}
	
	/**
	 * Computes each site's distance from the given point itself, writing it into the caller's Site
	 * objects and sorting the caller's list in place, then keeps at most size nearest sites.
	 * Returns null for a null or empty list, and an empty list when size is zero or less.
	 */
	public static List<ArView> getNearstArViews(Context context,List<Site> allLstPoi,double latGCJ02,double lonGCJ02,int screenHeight,int size){
		List<ArView> lstMapPoi = new ArrayList<ArView>();
		
		if (allLstPoi != null && allLstPoi.size() > 0) {
			for (int i = 0; i < allLstPoi.size(); i++) {
				Site poi = allLstPoi.get(i);
				double d = getDistance(latGCJ02, lonGCJ02, poi.latitude, poi.longitude);

				int distance = (int) d;
				poi.distance = distance;
			}
			Collections.sort(allLstPoi, new ComparatorSite());
			List<Site> lstPoi=new ArrayList<Site>();
			
			int count=allLstPoi.size();
			Log.d("AR","get site size="+count+",count="+size);
			if(count>size)count=size;
			for(int i=0;i<count;i++){
				lstPoi.add(allLstPoi.get(i));
			}
			
			if(lstPoi.size()==0){
				Log.d("AR","No any site to show!");
				lstPoi.clear();
				return lstMapPoi;
			}
			
			// 景点未接近景区中心时,修正中心点经纬度,和实景视图中心点
			if (!MapTool.isInZone(latGCJ02, lonGCJ02)) {
				latGCJ02 = lstPoi.get(0).latitude;
				lonGCJ02 = lstPoi.get(0).longitude;
			}

			
			int l1Pos = sswr((double) lstPoi.size()
					* ProjectConfig.ar_level1_length
					/ ProjectConfig.zone_length);
			int l2Pos = sswr((double) lstPoi.size()
					* ProjectConfig.ar_level2_length
					/ ProjectConfig.zone_length);
			List<Site> lstPoi1 = lstPoi.subList(0, l1Pos);
			List<Site> lstPoi2 = lstPoi.subList(l1Pos, l2Pos);
			List<Site> lstPoi3 = lstPoi.subList(l2Pos, lstPoi.size());

			List<ArView> lstMapPoi1 = mapPoi2screenPoi((Activity)context, lstPoi1,
					screenHeight / 3, 1, latGCJ02, lonGCJ02);
			List<ArView> lstMapPoi2 = mapPoi2screenPoi((Activity)context, lstPoi2,
					screenHeight / 3, 2, latGCJ02, lonGCJ02);
			List<ArView> lstMapPoi3 = mapPoi2screenPoi((Activity)context, lstPoi3,
					screenHeight / 3, 3, latGCJ02, lonGCJ02);
			lstMapPoi.addAll(lstMapPoi1);
			lstMapPoi.addAll(lstMapPoi2);
			lstMapPoi.addAll(lstMapPoi3);
			
			lstPoi.clear();
		}else {
			Log.d("AR","get sites is null?0:null==>"+allLstPoi);
			return null;
		}
		
		
		return lstMapPoi;
	}
	
	/**
	 * Rounds half up through a BigDecimal built from the double's string form: 2.5 gives 3, 2.4
	 * gives 2, -2.5 gives -3. NaN, infinity or a result outside the int range throws
	 * NumberFormatException.
	 */
	public static int sswr(double d){
		BigDecimal bd=new BigDecimal(d+"");
		BigDecimal value=bd.setScale(0, BigDecimal.ROUND_HALF_UP);
		return Integer.parseInt(value+"");
	}
	/**
	 * lstPoi must be sorted by ascending distance, because its first and last entries set the
	 * band's range. An empty band, as a short site list gives, has no views.
	 */
	public static List<ArView> mapPoi2screenPoi(Activity context,List<Site> lstPoi,int warpHeight,int level,double clat,double clon) {
		if(lstPoi.isEmpty()){
			return new ArrayList<ArView>();
		}
		double minDistance = lstPoi.get(0).distance;
		double maxDistance = lstPoi.get(lstPoi.size() - 1).distance;
		// Pixels per metre within the band: distances 100 to 400 with warpHeight 300 give 1. If
		// every site in the band has the same distance, the divisor is 0 and scaleH is infinite.
		double scaleH = warpHeight/(maxDistance - minDistance); // 单位像素代表的米
		
		List<ArView> lstMiniMapPoi = new ArrayList<ArView>();
		for (int i = 0; i < lstPoi.size(); i++) {
			// A site with latitude or longitude exactly 0 gets no view, so the result can be
			// shorter than lstPoi.
			if(lstPoi.get(i).latitude!=0&&lstPoi.get(i).longitude!=0){
				
				ArView m=new ArView(context, lstPoi.get(i),level);
				int angle=getAngle(clat, clon, lstPoi.get(i).latitude, lstPoi.get(i).longitude);
				
				m.angle=angle;
				// Nearer sites sit lower in the band, and level 1 takes the lowest third: with the
				// numbers above, level 1 puts 100 m at y 900 and 400 m at y 600, while level 3
				// spans 300 to 0. An infinite scaleH makes the product NaN, the cast gives 0, and
				// y is just the band offset.
				m.y=  (int) -((lstPoi.get(i).distance-minDistance)*scaleH-warpHeight)+(3-level)*warpHeight;
				
				lstMiniMapPoi.add(m);
			}
		}
		return lstMiniMapPoi;
	}
/**
 * Bearing in whole degrees, clockwise from north, treating degree differences as flat distances
 * with latitude growth as north and longitude growth as east. A target 1 degree north and 1 east
 * gives atan(1) = 45; the same offset south-east gives 180 - 45 = 135. The tests are strict, so a
 * target sharing the start's latitude or longitude matches no branch and yields 0.
 */
private static int getAngle(double stLat,double stLon,double edLat,double edLon){
	int jiaodu=0;//角度
	if(stLat<edLat&&stLon<edLon)//第一象限
	{
		
		double a=Math.abs(stLon-edLon);
		double b=Math.abs(stLat-edLat);
		double c=a/b;
		c= (Math.atan(c) * 180 / Math.PI);
		jiaodu=(int)(c);
	}
	
	if(stLat>edLat&&stLon<edLon)//第二象限
	{
		double a=Math.abs(stLon-edLon);
		double b=Math.abs(stLat-edLat);
		double c=a/b;
		c= (Math.atan(c) * 180 / Math.PI);
		jiaodu=(int)(180-c);
	}
	
	if(stLat>edLat&&stLon>edLon)//第三象限
	{
		double a=Math.abs(stLon-edLon);
		double b=Math.abs(stLat-edLat);
		double c=a/b;
		c= (Math.atan(c) * 180 / Math.PI);
		jiaodu=(int)(180+c);
	}
	if(stLat<edLat&&stLon>edLon)//第4象限
	{
		
		double a=Math.abs(stLon-edLon);
		double b=Math.abs(stLat-edLat);
		double c=a/b;
		c= (Math.atan(c) * 180 / Math.PI);
		jiaodu=(int)(360-c);
	}
	
	return jiaodu;
	
}

/**
 * Haversine distance on a sphere of radius 6378.137 km, returned in metres truncated to two
 * decimals: 1234.5678 becomes 123456 hundredths, then 1234.56.
 */
public static double getDistance(double lat1, double lng1, double lat2, double lng2)
{
    double a = rad(lat1) - rad(lat2);
    double b = rad(lng1) - rad(lng2);
    double s = 2 * Math.asin(Math.sqrt
    (
    	Math.pow(Math.sin(a / 2), 2)
    	+ Math.cos(rad(lat1)) * Math.cos(rad(lat2)) * Math.pow(Math.sin(b / 2), 2)
    ));
    s = s * 6378.137;
    s =s*1000;
    //截断保留两位小数
    
    int d = (int) (100 * s);
	double d2 = d;
	d2 = d2 / 100;
	s=d2;
    return s;
}
public static double getDistance(GeoPoint p1,GeoPoint p2){
	double lat1=p1.getLatitudeE6()/1E6;
	double lng1=p1.getLongitudeE6()/1E6;
	double lat2=p2.getLatitudeE6()/1E6;
	double lng2=p2.getLongitudeE6()/1E6;
	return getDistance(lat1, lng1, lat2, lng2);
}

private static double rad(double d)
{
	return d * Math.PI / 180.0;
}
public static Animation getRadarAnimation(){
	 RotateAnimation ra = new RotateAnimation(0,360, Animation.RELATIVE_TO_PARENT, 0.5f, Animation.RELATIVE_TO_PARENT,0.5f);	
		ra.setDuration(3000);
	    ra.setInterpolator(new LinearInterpolator());
		ra.setRepeatCount(Animation.INFINITE);
		return ra;
}


/**
 * Distance is scaled so the farthest site lies at 0.94 of win_height from the point's start row,
 * then rotated about utPoi by the view's bearing. The list must be non-empty because maxDistance
 * starts from element 0; drawRadar checks that.
 */
public synchronized static List<ScreenPoi> mapPoi2screenPoi(List<ArView> allLstPoi,int win_width,int win_height,ScreenPoi utPoi) {
	double maxDistance=allLstPoi.get(0).zone.distance;
	for (int i = 0; i < allLstPoi.size(); i++) {
		if (!(maxDistance > allLstPoi.get(i).zone.distance)) {
			maxDistance = allLstPoi.get(i).zone.distance;
		}
		System.out.println("maxDistance="+maxDistance);
	}
	
	double scaleH =  win_height/maxDistance; // 单位像素代表的米
	
	List<ScreenPoi> lstScreenPoi=new ArrayList<ScreenPoi>();
	for (int i = 0; i < allLstPoi.size(); i++) {
		ScreenPoi screenPoi=new ScreenPoi();
		screenPoi.x=utPoi.x;
		// With drawRadar's arguments utPoi.y equals win_height, so the point starts straight above
		// the centre: with win_height 100 the farthest site is 94 px up and a site at distance 0
		// sits on the centre.
		screenPoi.y = (int) (-(allLstPoi.get(i).zone.distance*0.94*scaleH-win_height));
		screenPoi.level=allLstPoi.get(i).level;
		screenPoi = rotatePoi(utPoi, screenPoi, allLstPoi.get(i).angle);
		lstScreenPoi.add(screenPoi);
		
		System.out.println("X="+screenPoi.x+",Y="+screenPoi.y);
	}
	return lstScreenPoi;
}

/**
 * Rotates loc about myLoc by m degrees, clockwise on screen since y grows downward, and writes the
 * result into loc, which is returned; rx becomes the new y and ry the new x. A point 94 px above
 * centre rotated by 90 moves 94 px to the right, so east shows right of north.
 */
public static ScreenPoi rotatePoi(ScreenPoi myLoc,ScreenPoi loc,float m) {
	double sin = Math.sin(m * Math.PI / 180);
	double cos = Math.cos(m * Math.PI / 180);
	double rx = (loc.y - myLoc.y) * cos + (loc.x - myLoc.x) * sin + myLoc.y;
	double ry = (loc.x - myLoc.x) * cos - (loc.y - myLoc.y) * sin + myLoc.x;
	loc.y = rx;
	loc.x = ry;
	return loc;
}

/**
 * True when the view's bearing lies strictly within ArActivity.ANGLE/2 degrees of the heading;
 * only then m.x is set to the offset c times deviceWidth/ArActivity.ANGLE plus half the width, so
 * negative offsets fall left of centre.
 */
public static boolean isBetween(ArView m, int angle,int deviceWidth) {
	boolean result = false;
	// Heading near 0: the field wraps below 0. For heading 10 and a matching site at 350, c starts
	// at 340, at least half the field, and becomes 350 - 370 = -20, left of centre.
	if (angle < ArActivity.ANGLE / 2) { // 0-x度有问题，做特殊处理0-（360-x）
		if(m.angle>(angle-ArActivity.ANGLE/2+360)||m.angle<(ArActivity.ANGLE/2+angle)){
			result = true;
			
			int c=(m.angle-angle);
			if(Math.abs(c)>=ArActivity.ANGLE/2){
				c=(m.angle-(angle+360));
			}
			m.x=(deviceWidth/ArActivity.ANGLE*c+deviceWidth/2);
		}
	}else if (angle > 360 - ArActivity.ANGLE / 2) {
		// Heading near 360: the field wraps past 360, so a matching site at 5 under heading 350
		// gets c = 5 - (-10) = 15, right of centre.
		if(m.angle>(angle-ArActivity.ANGLE/2)||m.angle<(ArActivity.ANGLE/2+angle-360)){
			result = true;
			
			int c=(m.angle-angle);
			if(Math.abs(c)>=ArActivity.ANGLE/2){
				c=(m.angle-(angle-360));
			}
			m.x=(deviceWidth/ArActivity.ANGLE*c+deviceWidth/2);
		}
	}else{
		if(m.angle>(angle-ArActivity.ANGLE/2)&&m.angle<(ArActivity.ANGLE/2+angle)){
			result = true;
			int c=(m.angle-angle);
			m.x=(deviceWidth/ArActivity.ANGLE*c+deviceWidth/2); 
		}
	}
	return result;
}




// 雷达view填充图片
public static void drawRadar(Context context,List<ArView> allLstPoi, Radar radar) {
	// The radar must already be laid out: Bitmap.createBitmap throws IllegalArgumentException for
	// a zero width or height.
	int win_width = radar.getWidth();
	int win_height = radar.getHeight();
	Log.i(TAG, win_width + "," + win_height);

	ScreenPoi utPoi = new ScreenPoi(1, win_width / 2, win_height / 2);

	List<ScreenPoi> lst = new ArrayList<ScreenPoi>();
	if (allLstPoi.size() > 0) {
		/**
		 * 获取米点对应的像素点距离
		 */
		lst = mapPoi2screenPoi(allLstPoi, win_width, win_height / 2, utPoi);
	}

	Bitmap bitmapAltered = Bitmap.createBitmap(win_width, win_height, Bitmap.Config.ARGB_8888);
	Canvas canvas = new Canvas(bitmapAltered);
	Paint p2 = new Paint();
	p2.setColor(Color.GREEN);
	p2.setAntiAlias(true);

	if (lst.size() > 0) {
		Bitmap d1 = BitmapFactory.decodeResource(context.getResources(), R.drawable.point1);
		Bitmap d2 = BitmapFactory.decodeResource(context.getResources(), R.drawable.point2);
		Bitmap d3 = BitmapFactory.decodeResource(context.getResources(), R.drawable.point3);
		for (ScreenPoi pd : lst) {
			int x = (int) pd.x;
			int y = (int) pd.y;
			if (pd.level == 1) {
				canvas.drawBitmap(d1, x-d1.getWidth()/2, y-d1.getHeight()/2, p2);
			} else if (pd.level == 2) {
				canvas.drawBitmap(d2, x-d2.getWidth()/2, y-d2.getHeight()/2, p2);
			} else if (pd.level == 3) {
				canvas.drawBitmap(d3, x-d3.getWidth()/2, y-d3.getHeight()/2, p2);
			}
		}
	}
	radar.setBgbmp(bitmapAltered);
}
	
	
}
