package net.torverex.android.library.logic;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

import net.torverex.android.library.entity.MapPieceInfo;
import net.torverex.android.library.entity.Photo;
import net.torverex.android.library.maputils.CPoint;
import android.text.TextUtils;

import com.fenmeto.jni.vsapi;
import com.fenmeto.jni.vsapiFile;
import com.fenmeto.jni.vsapiMap;
import com.fenmeto.jni.vsapiPoi;
import com.fenmeto.jni.vsapiZone;

/**
 * 数据访问: the zone's POIs, map tiles and files, read from vsapi.
 */
public class SpotManager {

	/** How a sized picture should fit the asked width and height. */
	public enum ImageFitType {
		LESS, CLOSEST
	}

	/**
	 * The zone's POIs; the arguments go to vsapi.poisOpen as they are. Never null.
	 */
	public static List<vsapiPoi> getPois(int zoneId, int i2, int i3, String s4, String s5,
			double lon1, double lat1, double lon2, double lat2, int distance, int offset, int count, int order) {
		List<vsapiPoi> list = new ArrayList<vsapiPoi>();
		int n = vsapi.poisOpen(zoneId, i2, i3, s4, s5, lon1, lat1, lon2, lat2, distance, offset, count, order);
		for (int i = 0; i < n; i++) {
			vsapiPoi poi = new vsapiPoi();
			if (vsapi.poisRead(i, poi) == 0) {
				list.add(poi);
			}
		}
		vsapi.poisClose();
		return list;
	}

	/**
	 * The tiles of level zoom that cover extent {topLeftLat, topLeftLon, bottomRightLat, bottomRightLon}
	 * (map degrees); null when vsapi can't answer.
	 */
	public static List<MapPieceInfo> getMaps(int width, int height, double[] extent, int zoneId, int zoom) {
		int n = vsapi.mapsOpen(zoneId, zoom, extent[0], extent[1], extent[2], extent[3]);
		if (n < 0) {
			vsapi.mapsClose();
			return null;
		}
		File dir = new File(vsapi.sHomeDir, "cache/maps");
		dir.mkdirs();
		List<MapPieceInfo> list = new ArrayList<MapPieceInfo>();
		for (int i = 0; i < n; i++) {
			vsapiMap map = new vsapiMap();
			if (vsapi.mapsRead(i, map) != 0) {
				continue;
			}
			MapPieceInfo info = new MapPieceInfo();
			info.aMap = map;
			File file = new File(dir, map.iLevel + "_" + map.iRow + "_" + map.iCol + ".png");
			info.path = file.getAbsolutePath();
			info.isDownloaded = file.length() > 0;
			info.pointToLeftTop = new CPoint(map.dNorth, map.dWest);
			info.pointToRightBottom = new CPoint(map.dSouth, map.dEast);
			list.add(info);
		}
		vsapi.mapsClose();
		return list;
	}

	/**
	 * The image bytes of a cached tile (tiles are stored as plain images).
	 */
	public static byte[] decode(String path) throws IOException {
		RandomAccessFile file = new RandomAccessFile(path, "r");
		try {
			byte[] data = new byte[(int) file.length()];
			file.readFully(data);
			return data;
		} finally {
			file.close();
		}
	}

	/**
	 * One page of the zone's files; vsapi.uTotalZoneFiles holds the total. Null when vsapi can't answer.
	 */
	public static List<vsapiFile> getZoneFiles(vsapiZone zone, int siteId, int typeId, int page, int pageSize) {
		int n = vsapi.zoneFilesOpen(zone, siteId, typeId, page * pageSize, pageSize);
		if (n < 0) {
			vsapi.zoneFilesClose();
			return null;
		}
		List<vsapiFile> list = new ArrayList<vsapiFile>();
		for (int i = 0; i < n; i++) {
			vsapiFile file = new vsapiFile();
			if (vsapi.zoneFilesRead(i, file) == 0) {
				list.add(file);
			}
		}
		vsapi.zoneFilesClose();
		return list;
	}

	/**
	 * The content server keeps one size of each picture, so the cached picture's own URL is the fit.
	 */
	public static String getFitPhotoSizeURL(String sCache, int width, int height, ImageFitType fit) {
		return sCache;
	}

	public static void setSmallPhotoList(List<Photo> photos, int width, int height, ImageFitType fit) {
		for (Photo photo : photos) {
			photo.setSmallURL(getFitPhotoSizeURL(photoURL(photo), width, height, fit));
		}
	}

	public static void setBigPhotoList(List<Photo> photos, int width, int height, ImageFitType fit) {
		for (Photo photo : photos) {
			photo.setBigURL(getFitPhotoSizeURL(photoURL(photo), width, height, fit));
		}
	}

	private static String photoURL(Photo photo) {
		return TextUtils.isEmpty(photo.getCache()) ? photo.getsUrl() : photo.getCache();
	}
}
