/*
 * Checks SpotManager against an engine that is started before each test from the zone.json asset,
 * with a fresh temporary home folder, and stopped after it. One test reads the asset's POI list
 * itself to build the ids expected for zone 1001 and compares them with getPois. The other works
 * out, with the standard Web Mercator formulas, which tiles cover an extent. It then checks the
 * keys, corners, cache paths and downloaded flags that getMaps returns, and that decode reads a
 * cached tile back.
 */
package net.torverex.android.library.logic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.TreeSet;

import android.app.Application;

import com.fenmeto.jni.vsapi;
import com.fenmeto.jni.vsapiPoi;

import net.torverex.android.library.entity.MapPieceInfo;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SpotManagerTest {

	@Rule
	public TemporaryFolder home = new TemporaryFolder();

	private Application app;

	@Before
	public void startEngine() throws IOException {
		app = RuntimeEnvironment.getApplication();
		InputStream in = app.getAssets().open("zone.json");
		try {
			// A start result of 0 counts as success; every test then works in its own empty home
			// folder.
			assertEquals(0, vsapi.start(home.getRoot().getAbsolutePath(), in, "http://127.0.0.1:18080/"));
		} finally {
			in.close();
		}
	}

	@After
	public void stopEngine() {
		vsapi.stop();
	}

	@Test
	public void getPoisReturnsTheZonesPoisInDataOrder() throws Exception {
		InputStream in = app.getAssets().open("zone.json");
		// The \A delimiter makes the Scanner return the whole stream as a single token.
		String text = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
		in.close();
		JSONArray pois = new org.json.JSONObject(text).getJSONArray("pois");
		List<Integer> expected = new ArrayList<Integer>();
		for (int i = 0; i < pois.length(); i++) {
			// Only POIs of zone 1001 are expected, kept in file order, because getPois must return
			// them in that same order.
			if (pois.getJSONObject(i).getInt("zone") == 1001) {
				expected.add(pois.getJSONObject(i).getInt("id"));
			}
		}

		List<Integer> ids = new ArrayList<Integer>();
		for (vsapiPoi poi : SpotManager.getPois(1001, 0, 0, "", "", 0, 0, 0, 0, 0, 0, 1000, 2)) {
			ids.add(poi.id);
			assertEquals(1001, poi.uZoneID);
		}
		assertFalse(expected.isEmpty());
		assertEquals(expected, ids);

		// An unknown zone gives an empty list, and even after the engine is stopped getPois still
		// returns a list rather than null.
		assertTrue(SpotManager.getPois(4242, 0, 0, "", "", 0, 0, 0, 0, 0, 0, 1000, 0).isEmpty());
		vsapi.stop();
		assertNotNull(SpotManager.getPois(1001, 0, 0, "", "", 0, 0, 0, 0, 0, 0, 1000, 0));
	}

	@Test
	public void getMapsPicksTheTilesOfTheZoomCoveringTheExtent() throws IOException {
		int zoom = 17;
		// {top-left lat, lon, bottom-right lat, lon} in map degrees, inside the zone's map
		double[] extent = { 25.2760, 110.3150, 25.2720, 110.3200 };
		TreeSet<String> expected = new TreeSet<String>();
		// Rows grow southward, so the top-left latitude gives the first row and the bottom-right
		// latitude the last; columns grow eastward from the left longitude.
		for (int r = row(extent[0], zoom); r <= row(extent[2], zoom); r++) {
			for (int c = col(extent[1], zoom); c <= col(extent[3], zoom); c++) {
				expected.add(zoom + "_" + r + "_" + c);
			}
		}

		List<MapPieceInfo> tiles = SpotManager.getMaps(480, 800, extent, 1001, zoom);
		TreeSet<String> keys = new TreeSet<String>();
		TreeSet<String> paths = new TreeSet<String>();
		for (MapPieceInfo t : tiles) {
			keys.add(t.aMap.iLevel + "_" + t.aMap.iRow + "_" + t.aMap.iCol);
			paths.add(t.path);
			// corners: the tile's north-west and south-east in Web Mercator XYZ
			double n = 1 << zoom;
			// Row r's north edge is atan(sinh(π(1 − 2r/2^z))) in degrees, and row r + 1's north
			// edge is this tile's south edge.
			assertEquals(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * t.aMap.iRow / n)))), t.pointToLeftTop.getLatitude(), 1e-9);
			assertEquals(t.aMap.iCol / n * 360 - 180, t.pointToLeftTop.getLongitude(), 1e-9);
			assertEquals(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * (t.aMap.iRow + 1) / n)))), t.pointToRightBottom.getLatitude(), 1e-9);
			assertEquals((t.aMap.iCol + 1) / n * 360 - 180, t.pointToRightBottom.getLongitude(), 1e-9);
			assertTrue(t.path.startsWith(vsapi.sHomeDir));
			assertFalse(t.isDownloaded);
		}
		assertTrue(expected.size() > 1);
		assertEquals(expected, keys);
		// Equal sizes mean no two tiles share a cache path.
		assertEquals(tiles.size(), paths.size());

		// a tile whose cache file holds bytes counts as downloaded, and decode gives those bytes back
		MapPieceInfo first = tiles.get(0);
		// Three bytes in the first tile's cache file are enough for the next getMaps call to mark
		// that tile, and only that one, as downloaded.
		FileOutputStream out = new FileOutputStream(first.path);
		out.write(new byte[] { 1, 2, 3 });
		out.close();
		int downloaded = 0;
		for (MapPieceInfo t : SpotManager.getMaps(480, 800, extent, 1001, zoom)) {
			if (t.isDownloaded) {
				downloaded++;
				assertEquals(first.path, t.path);
			}
		}
		assertEquals(1, downloaded);
		assertArrayEquals(new byte[] { 1, 2, 3 }, SpotManager.decode(first.path));
	}

	private static int col(double lon, int zoom) {
		// Example: longitude 110.3150 at zoom 17 gives 290.315 / 360 · 131072 ≈ 105700.5, which
		// floors to column 105700.
		return (int) Math.floor((lon + 180) / 360 * (1 << zoom));
	}

	private static int row(double lat, int zoom) {
		double r = Math.toRadians(lat);
		// ln(tan φ + sec φ) is the Mercator y. Dividing by π maps it to −1..1, and (1 − y) / 2
		// turns it into a 0..1 fraction measured from the north edge.
		return (int) Math.floor((1 - Math.log(Math.tan(r) + 1 / Math.cos(r)) / Math.PI) / 2 * (1 << zoom));
	}
}
