/*
 * Keeps process-wide cache settings and turns POI records into Site objects. initEnv must run
 * first: it fills the static MAC, package name and cache folder paths that getCacheFolder and
 * getCacheFilePath read. getCacheFolder picks the external storage folder when storage is mounted
 * and the app cache folder otherwise. isValidCache treats files younger than one day as fresh.
 * getNearbySites asks SpotManager for a zone's POIs, scales and rectifies their coordinates with
 * MapUtil, and sets each Site's distance from the given position.
 */
package net.torverex.android.singlezone.library.logic;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.util.Log;

import com.fenmeto.jni.vsapiPoi;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.torverex.android.library.logic.SpotManager;
import net.torverex.android.library.maputils.CPoint;
import net.torverex.android.library.maputils.MapUtil;
import net.torverex.android.singlezone.library.entity.Site;
import net.torverex.android.singlezone.library.util.ArTool;

public class SiteManager {	
	
	private static final String TAG="ZoneManager";
	
	/**
	 * The int literal is negative, so widening it to long sign-extends it and only the low 10 bits
	 * clear; e.g. 1025 & mask = 1024, so nearby coordinates share one cache directory.
	 */
	private static final long ZONE_MASK=0xfffffc00;//清除低10位
	
	private static final long CACHE_TIME=1000*60*60*24; //24小时
	
	public static String m_sSession=null;
	public static String m_sMac=null;
	public static String m_sPackageName = null;
	public static String m_sdCacheFolder = null;
	public static String m_mainCacheFolder = "";
	public static String m_backupCacheFolder = null; // 内存卡未挂载时，使用备份的缓存路径。
	
	public static boolean isSdcardMounted() {
		return Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
	}
	
	/**
	 * 判断缓存文件是否有效
	 * @param file
	 * @return
	 */
	public static boolean isValidCache(File file){
		// A missing file is never fresh. A modification time in the future gives a negative age,
		// so such a file counts as fresh.
		if (file.exists() == true) {
			final long lFileTime = file.lastModified();
			final long lCurrTime = System.currentTimeMillis();
	
			if ((lCurrTime - lFileTime) < CACHE_TIME) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}
	
	public static boolean isValidCache(String fileFullName){
		return isValidCache(new File(fileFullName));
	}
	
	public static void initEnv(Context context) {
		
		WifiManager wm = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wi = wm.getConnectionInfo();
		m_sMac = wi.getMacAddress();
		
		m_sPackageName = context.getPackageName();
		
		// The folder name is the last package segment: "a.b.app" gives "app". A name with no dot,
		// or one ending in a dot, is used whole.
		int lastDotIndex = m_sPackageName.lastIndexOf('.');
		
		m_mainCacheFolder = m_sPackageName;
		
		if (lastDotIndex >=0 && lastDotIndex != m_sPackageName.length()-1) {
			m_mainCacheFolder = m_sPackageName.substring(lastDotIndex + 1);
		}

		m_backupCacheFolder = context.getCacheDir().getAbsolutePath()
				+ "/" + m_mainCacheFolder + "/cache";
		File file = new File(m_backupCacheFolder);
		file.mkdirs();

			// Both folders are created whether or not external storage is mounted.
			m_sdCacheFolder = Environment.getExternalStorageDirectory()
					.getAbsolutePath()
					+ "/" + m_mainCacheFolder + "/cache";
			file = new File(m_sdCacheFolder);
			file.mkdirs();
		
	}
	
	/**
	 * 如果sd卡未挂载，返回备份缓存路径。
	 * @return
	 */						
	public static String getCacheFolder() {
		
		// Checked on each call, so the result can switch folders if storage is mounted or removed
		// while the app runs; the external folder is recreated if it was deleted.
		if(SiteManager.isSdcardMounted()){
			File file = new File(SiteManager.m_sdCacheFolder);
			if (file.exists() == false) {
				file.mkdirs();
			}
			return SiteManager.m_sdCacheFolder;
		}
		else
		{
			return SiteManager.m_backupCacheFolder;			
		}		
	}
	
	/**
	 * Builds zone/<columns_types_adv_keyword>/<masked
	 * lon_lat_lon2_lat2_distance>/<offset_count_distance>.xml under the cache folder and creates
	 * its directories, but not the file.
	 */
	private static String getCacheFilePath(String sColumnIDs, String sContentTypeIDs,
			String sAbKeyword, String sRect, String sAdvContent,
			String sContentOffset, String sContentCount, String sDistance){
		String[] arrParams=null;
		String sPathTemp=null,sDirTemp=null;
		String sCacheFile=null;
		long lLong1=0,lLat1=0,lLong2=0,lLat2=0;
		long lDistance=0;
		
		// sRect is "lon,lat,distance" or "lon,lat,lon2,lat2". With any other count, or a number
		// that fails to parse, the unparsed values stay 0. E.g. "1025,2049,500" gives the
		// directory 1024_2048_0_0_500.
		arrParams=sRect.split(",");
		if(arrParams.length==3 || arrParams.length==4){
			try{
				lLong1=Long.valueOf(arrParams[0]);
				lLat1=Long.valueOf(arrParams[1]);
				if(arrParams.length==3){
					lDistance=Long.valueOf(arrParams[2]);
				}else if(arrParams.length==4){
					lLong2=Long.valueOf(arrParams[2]);
					lLat2=Long.valueOf(arrParams[3]);
				}		
			}catch(NumberFormatException e){
				
			}
		}		
				
		sPathTemp=getCacheFolder();
		
		sPathTemp+="/zone";
		sDirTemp=sColumnIDs.replace(",", "_")+"_"+sContentTypeIDs+"_"+sAdvContent+"_"+sAbKeyword;
		sPathTemp+="/"+sDirTemp;
		sDirTemp=(lLong1&ZONE_MASK)+"_"+(lLat1&ZONE_MASK)
		+"_"+(lLong2&ZONE_MASK)+"_"+(lLat2&ZONE_MASK)+"_"+lDistance;
		sPathTemp+="/"+sDirTemp;		
		File f1=new File(sPathTemp);
		
		if(f1.exists()==false){
			f1.mkdirs();
		}
		
		sDirTemp=sContentOffset+"_"+sContentCount+"_"+sDistance+".xml";
		sPathTemp+="/"+sDirTemp;
		sCacheFile=sPathTemp;		
		return sCacheFile;
	}
	
	public static List<Site> getNearbySites(Context context, int zoneId, double dLatitude, double dLongitude, int length)
	throws Exception {
		
		List<Site> siteList = new ArrayList<Site>();
		List<vsapiPoi> poiList = SpotManager.getPois(zoneId, 0, 0, "", "", 0.0, 0.0, 0.0, 0.0, 0, 0, length, 0);
		for(vsapiPoi poi : poiList){
			Site site = new Site();
			site.id = poi.id;
			site.uContentID = poi.uContentID;
			site.iListPrice = poi.uListPrice;
			site.iPrice = poi.uPrice;
			// POI coordinates are integers scaled by 3,600,000; e.g. 144,000,000 becomes 40.0.
			site.latitude = poi.latitude / 3600000.0;
			site.longitude = poi.longitude / 3600000.0;
			// This first distance uses the unrectified position and is replaced below for every
			// site that gets rectified.
			site.distance = (int)ArTool.getDistance(site.latitude, site.longitude, dLatitude, dLongitude);
			site.sName = poi.sName;
			site.sAbName = poi.sName;
			site.sAddress = poi.sAddress;
			site.sImage = poi.sIcon;
			siteList.add(site);
		}
			
		if(siteList.size()>0)
		{
			for(int i=0;i<siteList.size();i++)
			{
				Site site = siteList.get(i);
				// A site whose latitude or longitude is exactly 0 skips rectification and keeps
				// its first distance.
				if(site.latitude!=0 && site.longitude!=0)
				{
					CPoint cPoint = MapUtil.getRectifyPoint(site.latitude, site.longitude);
					site.latitude = cPoint.getLatitude();
					site.longitude = cPoint.getLongitude();
					site.distance = (int) ArTool.getDistance(site.latitude, site.longitude, dLatitude, dLongitude);
				}
				Log.i(TAG, site.toString());
			}
		}
		return siteList;
		
	}

}
