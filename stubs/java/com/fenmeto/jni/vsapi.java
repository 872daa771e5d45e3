// Stand-in for the native vsapi engine (com.fenmeto.jni.vsapi), which can't be had: a small Java engine that answers
// every query from the zone data (assets/zone.json), keeps the settings in sHomeDir/vsapi.properties
// and downloads with httpGet for real. Media paths in the zone data resolve against the content server's base URL.
package com.fenmeto.jni;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class vsapi {
	/** the engine's home folder; set last by start, so non-empty means ready */
	public static volatile String sHomeDir;
	/** all zone files that matched the last zoneFilesOpen, over all pages */
	public static volatile int uTotalZoneFiles;

	private static volatile JSONObject data;
	private static volatile String server = "";
	private static final Properties settings = new Properties();
	private static File settingsFile;

	// one cursor per kind per thread: kinds nest (routes > sites, contents > files) and threads query at once
	private static final ThreadLocal<List<JSONObject>> routes = new ThreadLocal<List<JSONObject>>();
	private static final ThreadLocal<List<JSONObject>> sites = new ThreadLocal<List<JSONObject>>();
	private static final ThreadLocal<List<JSONObject>> pois = new ThreadLocal<List<JSONObject>>();
	private static final ThreadLocal<List<JSONObject>> poiFiles = new ThreadLocal<List<JSONObject>>();
	private static final ThreadLocal<List<JSONObject>> contents = new ThreadLocal<List<JSONObject>>();
	private static final ThreadLocal<Iterator<JSONObject>> files = new ThreadLocal<Iterator<JSONObject>>();
	private static final ThreadLocal<List<JSONObject>> zoneFiles = new ThreadLocal<List<JSONObject>>();
	private static final ThreadLocal<List<vsapiMap>> maps = new ThreadLocal<List<vsapiMap>>();

	/** Loads the zone data and the settings; 0 ok, -1 error. */
	public static int start(String homeDir, InputStream zoneJson, String serverBase) {
		try {
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			byte[] b = new byte[8192];
			for (int n; (n = zoneJson.read(b)) > 0;)
				buf.write(b, 0, n);
			JSONObject d = new JSONObject(new String(buf.toByteArray(), StandardCharsets.UTF_8));
			File home = new File(homeDir);
			new File(home, "cache").mkdirs();
			synchronized (settings) {
				Properties p = new Properties();
				File f = new File(home, "vsapi.properties");
				if (f.exists()) {
					InputStream in = new FileInputStream(f);
					try {
						p.load(in);
					} finally {
						in.close();
					}
				}
				if (settingsFile == null)	// values set before the start go on top
					p.putAll(settings);
				settings.clear();
				settings.putAll(p);
				settingsFile = f;
				save();
			}
			server = serverBase == null ? "" : serverBase.endsWith("/") ? serverBase : serverBase + "/";
			data = d;
			sHomeDir = home.getAbsolutePath();
			return 0;
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return -1;
	}

	/** Saves the settings and ends the engine: queries answer -1 after it. */
	public static void stop() {
		synchronized (settings) {
			save();
			settingsFile = null;
			settings.clear();
		}
		data = null;
	}

	public static String getString(String group, String key, String def) {
		synchronized (settings) {
			return settings.getProperty(group == null ? key : group + "/" + key, def);
		}
	}

	/** Stores the value (null removes it) and writes the settings file at once. */
	public static void setString(String group, String key, String value) {
		String k = group == null ? key : group + "/" + key;
		synchronized (settings) {
			if (value == null)
				settings.remove(k);
			else
				settings.setProperty(k, value);
			save();
		}
	}

	private static void save() {
		if (settingsFile == null)
			return;
		File tmp = new File(settingsFile.getPath() + ".tmp");
		try {
			OutputStream out = new FileOutputStream(tmp);
			try {
				settings.store(out, null);
			} finally {
				out.close();
			}
			if (!tmp.renameTo(settingsFile)) {
				settingsFile.delete();
				tmp.renameTo(settingsFile);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Fetches url (POST of postData when not null) to path; a non-empty file younger than maxAgeSeconds is kept.
	 * 0 when the file is at path, &lt;0 on failure.
	 */
	public static int httpGet(String url, String postData, String path, int unused, int maxAgeSeconds) {
		File f = new File(path);
		if (f.length() > 0 && System.currentTimeMillis() - f.lastModified() < maxAgeSeconds * 1000L)
			return 0;
		File part = new File(path + ".part");
		try {
			URLConnection c = new URL(url).openConnection();
			c.setConnectTimeout(15000);
			c.setReadTimeout(30000);
			if (postData != null) {
				c.setDoOutput(true);
				OutputStream out = c.getOutputStream();
				out.write(postData.getBytes(StandardCharsets.UTF_8));
				out.close();
			}
			if (c instanceof HttpURLConnection && ((HttpURLConnection) c).getResponseCode() != 200) {
				((HttpURLConnection) c).disconnect();
				return -2;
			}
			if (f.getParentFile() != null)
				f.getParentFile().mkdirs();
			InputStream in = c.getInputStream();
			OutputStream out = new FileOutputStream(part);
			try {
				byte[] b = new byte[8192];
				for (int n; (n = in.read(b)) > 0;)
					out.write(b, 0, n);
			} finally {
				out.close();
				in.close();
			}
			f.delete();
			return part.renameTo(f) ? 0 : -3;
		} catch (IOException e) {
			part.delete();
			return -1;
		}
	}

	public static int routesOpen(int zoneId) {
		List<JSONObject> all = objects("routes");
		if (all == null)
			return -1;
		List<JSONObject> l = new ArrayList<JSONObject>();
		for (JSONObject r : all)
			if (zoneId == 0 || r.optInt("zone") == zoneId)
				l.add(r);
		routes.set(l);
		return l.size();
	}

	public static int routesRead(int i, vsapiRoute out) {
		JSONObject r = at(routes, i);
		if (r == null)
			return -1;
		out.id = r.optInt("id");
		return 0;
	}

	public static void routesClose() {
		routes.remove();
	}

	/** Sites of route routeId in route order, or all sites of the zone when routeId is 0; the sites are the POIs' sites. */
	public static int sitesOpen(int zoneId, int i2, int i3, int routeId, String keyword, int lon1, int lat1, int lon2,
			int lat2, int distance, int offset, int count, int order) {
		List<JSONObject> all = objects("pois");
		if (all == null)
			return -1;
		Map<Integer, JSONObject> byId = new LinkedHashMap<Integer, JSONObject>();
		for (JSONObject p : all)
			if (p.optInt("site") != 0 && !byId.containsKey(p.optInt("site")) && (zoneId == 0 || p.optInt("zone") == zoneId))
				byId.put(p.optInt("site"), p);
		List<JSONObject> l = new ArrayList<JSONObject>();
		if (routeId == 0) {
			l.addAll(byId.values());
		} else {
			for (JSONObject r : objects("routes")) {
				if (r.optInt("id") != routeId)
					continue;
				JSONArray ids = r.optJSONArray("sites");
				for (int k = 0; ids != null && k < ids.length(); k++)
					if (byId.containsKey(ids.optInt(k)))
						l.add(byId.get(ids.optInt(k)));
			}
		}
		if (keyword != null && keyword.length() > 0)
			for (Iterator<JSONObject> it = l.iterator(); it.hasNext();)
				if (!it.next().optString("name").contains(keyword))
					it.remove();
		sites.set(window(l, offset, count));
		return sites.get().size();
	}

	public static int sitesRead(int i, vsapiSite out) {
		JSONObject p = at(sites, i);
		if (p == null)
			return -1;
		out.id = p.optInt("site");
		out.sName = p.optString("name");
		out.latitude = p.optInt("latitude");
		out.longitude = p.optInt("longitude");
		return 0;
	}

	public static void sitesClose() {
		sites.remove();
	}

	/** POIs of the zone (0 = all) in data order, windowed by offset and count; the other filters are not kept. */
	public static int poisOpen(int zoneId, int i2, int i3, String s4, String s5, double lon1, double lat1, double lon2,
			double lat2, int distance, int offset, int count, int order) {
		List<JSONObject> all = objects("pois");
		if (all == null)
			return -1;
		List<JSONObject> l = new ArrayList<JSONObject>();
		for (JSONObject p : all)
			if (zoneId == 0 || p.optInt("zone") == zoneId)
				l.add(p);
		pois.set(window(l, offset, count));
		return pois.get().size();
	}

	public static int poisRead(int i, vsapiPoi out) {
		JSONObject p = at(pois, i);
		if (p == null)
			return -1;
		fill(p, out);
		return 0;
	}

	public static void poisClose() {
		pois.remove();
	}

	/** Fills poi from poi.id and opens its files; 0 for an unknown POI. */
	public static int poiFilesOpen(vsapiPoi poi, int offset, int count) {
		List<JSONObject> all = objects("pois");
		if (all == null)
			return -1;
		poiFiles.set(new ArrayList<JSONObject>());
		for (JSONObject p : all) {
			if (p.optInt("id") == poi.id) {
				fill(p, poi);
				poiFiles.set(window(filesOf("poi", poi.id, 0), offset, count));
				break;
			}
		}
		return poiFiles.get().size();
	}

	public static int poiFilesRead(int i, vsapiFile out) {
		JSONObject f = at(poiFiles, i);
		if (f == null)
			return -1;
		fill(f, out);
		return 0;
	}

	public static void poiFilesClose() {
		poiFiles.remove();
	}

	/** Contents of the column (0 = all), windowed by offset and count. */
	public static int contentsOpen(int columnId, int i2, int i3, int offset, int count, int i6, int i7) {
		List<JSONObject> all = objects("contents");
		if (all == null)
			return -1;
		List<JSONObject> l = new ArrayList<JSONObject>();
		for (JSONObject c : all)
			if (columnId == 0 || c.optInt("column") == columnId)
				l.add(c);
		contents.set(window(l, offset, count));
		return contents.get().size();
	}

	public static int contentsRead(int i, vsapiContent out) {
		JSONObject c = at(contents, i);
		if (c == null)
			return -1;
		fill(c, out);
		return 0;
	}

	public static void contentsClose() {
		contents.remove();
	}

	/** Fills content from contentId and opens its files of the type (0 = all); -1 for an unknown content. */
	public static int filesOpen(int contentId, int type, vsapiContent content) {
		List<JSONObject> all = objects("contents");
		files.remove();
		if (all == null)
			return -1;
		for (JSONObject c : all) {
			if (c.optInt("id") == contentId) {
				fill(c, content);
				List<JSONObject> l = filesOf("content", contentId, type);
				files.set(l.iterator());
				return l.size();
			}
		}
		return -1;
	}

	/** Reads the next file of the open content. */
	public static int filesRead(vsapiFile out) {
		Iterator<JSONObject> it = files.get();
		if (it == null || !it.hasNext())
			return -1;
		fill(it.next(), out);
		return 0;
	}

	public static void filesClose() {
		files.remove();
	}

	/** Files of the zone, of the site and type (0 = all); sets uTotalZoneFiles, then windows by offset and count. */
	public static int zoneFilesOpen(vsapiZone zone, int siteId, int type, int offset, int count) {
		if (data == null)
			return -1;
		List<JSONObject> l = new ArrayList<JSONObject>();
		for (JSONObject f : filesOf("zone", zone.id, type))
			if (siteId == 0 || f.optInt("site") == siteId)
				l.add(f);
		uTotalZoneFiles = l.size();
		zoneFiles.set(window(l, offset, count));
		return zoneFiles.get().size();
	}

	public static int zoneFilesRead(int i, vsapiFile out) {
		JSONObject f = at(zoneFiles, i);
		if (f == null)
			return -1;
		fill(f, out);
		return 0;
	}

	public static void zoneFilesClose() {
		zoneFiles.remove();
	}

	/**
	 * Tiles of the level that cover the zone's map and meet the rectangle (map degrees), row by row; 0 for a level
	 * outside the pyramid. Tiles are Web Mercator XYZ: row grows south, column grows east.
	 */
	public static int mapsOpen(int zoneId, int level, double north, double west, double south, double east) {
		JSONObject d = data;
		if (d == null)
			return -1;
		List<vsapiMap> l = new ArrayList<vsapiMap>();
		JSONObject t = d.optJSONObject("tiles");
		if (t != null && (zoneId == 0 || t.optInt("zone") == zoneId) && level >= t.optInt("minLevel")
				&& level <= t.optInt("maxLevel")) {
			int c0 = Math.max(col(t.optDouble("west"), level), col(west, level));
			int c1 = Math.min(col(t.optDouble("east"), level), col(east, level));
			int r0 = Math.max(row(t.optDouble("north"), level), row(north, level));
			int r1 = Math.min(row(t.optDouble("south"), level), row(south, level));
			for (int r = r0; r <= r1; r++) {
				for (int c = c0; c <= c1; c++) {
					vsapiMap m = new vsapiMap();
					m.iLevel = level;
					m.iRow = r;
					m.iCol = c;
					m.sURL = url(String.format(Locale.US, t.optString("url"), level, r, c));
					m.dNorth = lat(r, level);
					m.dSouth = lat(r + 1, level);
					m.dWest = lon(c, level);
					m.dEast = lon(c + 1, level);
					l.add(m);
				}
			}
		}
		maps.set(l);
		return l.size();
	}

	public static int mapsRead(int i, vsapiMap out) {
		List<vsapiMap> l = maps.get();
		if (l == null || i < 0 || i >= l.size())
			return -1;
		vsapiMap m = l.get(i);
		out.iLevel = m.iLevel;
		out.iRow = m.iRow;
		out.iCol = m.iCol;
		out.sURL = m.sURL;
		out.dNorth = m.dNorth;
		out.dWest = m.dWest;
		out.dSouth = m.dSouth;
		out.dEast = m.dEast;
		return 0;
	}

	public static void mapsClose() {
		maps.remove();
	}

	private static int col(double lon, int level) {
		return (int) Math.floor((lon + 180.0) / 360.0 * (1 << level));
	}

	private static int row(double lat, int level) {
		double r = Math.toRadians(Math.max(-85.0511, Math.min(85.0511, lat)));
		return (int) Math.floor((1.0 - Math.log(Math.tan(r) + 1.0 / Math.cos(r)) / Math.PI) / 2.0 * (1 << level));
	}

	private static double lon(int col, int level) {
		return col * 360.0 / (1 << level) - 180.0;
	}

	private static double lat(int row, int level) {
		return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1.0 - 2.0 * row / (1 << level)))));
	}

	private static List<JSONObject> objects(String key) {
		JSONObject d = data;
		if (d == null)
			return null;
		List<JSONObject> l = new ArrayList<JSONObject>();
		JSONArray a = d.optJSONArray(key);
		for (int i = 0; a != null && i < a.length(); i++)
			l.add(a.optJSONObject(i));
		return l;
	}

	private static List<JSONObject> filesOf(String owner, int ownerId, int type) {
		List<JSONObject> l = new ArrayList<JSONObject>();
		List<JSONObject> all = objects("files");
		if (all != null)
			for (JSONObject f : all)
				if (owner.equals(f.optString("owner")) && f.optInt("ownerId") == ownerId
						&& (type == 0 || f.optInt("type") == type))
					l.add(f);
		return l;
	}

	private static List<JSONObject> window(List<JSONObject> l, int offset, int count) {
		int from = Math.min(Math.max(offset, 0), l.size());
		int to = count <= 0 ? l.size() : Math.min(l.size(), from + count);
		return new ArrayList<JSONObject>(l.subList(from, to));
	}

	private static JSONObject at(ThreadLocal<List<JSONObject>> cursor, int i) {
		List<JSONObject> l = cursor.get();
		return l == null || i < 0 || i >= l.size() ? null : l.get(i);
	}

	/** A media path of the zone data as a URL of the content server. */
	private static String url(String path) {
		return path.length() == 0 || path.contains("://") ? path : server + path;
	}

	private static void fill(JSONObject o, vsapiPoi out) {
		out.id = o.optInt("id");
		out.uZoneID = o.optInt("zone");
		out.uSiteID = o.optInt("site");
		out.uContentID = o.optInt("content");
		out.uListPrice = o.optInt("listPrice");
		out.uPrice = o.optInt("price");
		out.latitude = o.optInt("latitude");
		out.longitude = o.optInt("longitude");
		out.sName = o.optString("name");
		out.sTypeIDs = o.has("types") ? o.optString("types") : null;
		out.sDescription = o.optString("description");
		out.sImage = url(o.optString("image"));
		out.sIcon = url(o.optString("icon"));
		out.sAddress = o.optString("address");
	}

	private static void fill(JSONObject o, vsapiContent out) {
		out.id = o.optInt("id");
		out.sName = o.optString("name");
		out.sDescription = o.optString("description");
		out.sPlacard = url(o.optString("placard"));
		out.latitude = o.optInt("latitude");
		out.longitude = o.optInt("longitude");
		out.uPrice = o.optInt("price");
		out.iSize = o.optInt("size");
		out.sIcon = url(o.optString("icon"));
		out.sInstall = o.optString("install");
	}

	private static void fill(JSONObject o, vsapiFile out) {
		out.iType = o.optInt("type");
		out.sURL = url(o.optString("url"));
		out.sCache = o.optString("cache");
	}
}
