/*
 * Runs the app's menu shell and map page end to end under Robolectric with native graphics. Each
 * test launches the app through AppHost and creates the location service the app asked to start.
 * It then taps menu rows, clicks map buttons, dispatches touches and feeds GPS fixes. Results are
 * read from the menu's current embedded page and the MapView's zoom and projection. Overlays drawn
 * alone into bitmaps, the tile cache folder and statics such as service.myLocation and
 * MyApplication.lstPois are checked too. AppHost.settle follows each step so background work and
 * main-looper messages finish before the asserts.
 */
package net.torverex.android.singlezone.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.mapapi.core.GeoPoint;
import com.amap.mapapi.map.MapView;
import com.amap.mapapi.map.Overlay;
import com.fenmeto.jni.vsapi;
import com.fenmeto.jni.vsapiPoi;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.torverex.android.library.service.service;
import net.torverex.android.singlezone.library.map.MapTool;
import net.torverex.android.singlezone.library.map.amap.MapsOverlay;
import net.torverex.android.singlezone.library.map.amap.MyLocationOverlay;
import net.torverex.android.singlezone.library.map.amap.PoiOverlay;
import net.torverex.android.singlezone.library.tas.map.TasMapUtil;
import net.torverex.android.singlezone.library.widget.HomeCenterLayout;
import net.torverex.android.singlezone.library.widget.TitleLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The menu shell and the map page: J1, J3, J4, J5, J27, J28. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapJobsTest {

	/**
	 * The j28 test expects lstPois to hold exactly these names, and the j3 test expects the map's
	 * POI titles to be a non-empty subset of them.
	 */
	private static final Set<String> SCENIC = new HashSet<String>(Arrays.asList(
			"花桥", "普陀山", "七星岩", "骆驼山", "月牙山", "桂海碑林", "栖霞禅寺"));

	private MenuActivity menu;

	@Before
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		// launch resets the app's statics and waits for the first page, so every test starts from
		// the same state.
		menu = AppHost.launch().get();
		// The system starts the location service MyApplication asked for.
		Intent started;
		// Robolectric records startService calls without running them. This loop drains every
		// recorded start and creates only the location service.
		while ((started = shadowOf(app).getNextStartedService()) != null)
			if (started.getComponent().getClassName().equals(service.class.getName()))
				Robolectric.buildService(service.class, started).create();
	}

	@After
	public void stop() {
		// The content server is static in AppHost and stays up across tests unless it is stopped
		// here.
		AppHost.stopContentServer();
	}

	@Test
	public void j1MenuShowsEachPageWithItsTitleAndExitDialog() throws Exception {
		String[] titles = menu.getResources().getStringArray(R.array.title);
		// Index i is both the menu row and its title; the null skips row 5, and row 7, past this
		// array, is the exit row checked below.
		Class<?>[] pages = { AmapActivity.class, ZoneIntroductionActivityHtml.class, SingleZoneZoneInfoActivity.class,
				PhotoListActivity.class, GuideListActivity.class, null, MoreActivity.class };
		for (int i = 0; i < pages.length; i++) {
			if (pages[i] == null)
				continue;
			tapMenuRow(i);
			Activity page = menu.getLocalActivityManager().getCurrentActivity();
			assertEquals(pages[i], page.getClass());
			assertTrue(page.getWindow().getDecorView().isAttachedToWindow());
			assertEquals(titles[i], ((TitleLayout) menu.findViewById(R.id.title_view)).getTitle());
			// The menu is hidden only while the map, row 0, is the current page.
			assertEquals(i != 0, MenuActivity.isShowMenu);
		}
		tapMenuRow(0);
		// Only an ACTION_DOWN back key is sent; over the map it must bring the menu out.
		menu.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue("Back over the map opens the menu", MenuActivity.isShowMenu);
		tapMenuRow(7);
		Dialog exit = ShadowDialog.getLatestDialog();
		assertTrue(exit.isShowing());
		assertEquals(menu.getString(R.string.ExitDlgMessage), ((TextView) exit.findViewById(R.id.message)).getText().toString());
		exit.dismiss();
	}

	@Test
	public void j1MenuIsBuiltAgainWhenTheScreenTurns() throws Exception {
		ActivityController<MenuActivity> controller = AppHost.launch();
		controller.recreate();
		AppHost.settle();
		MenuActivity turned = controller.get();
		display(turned.getWindow().getDecorView());
		assertEquals(AmapActivity.class, turned.getLocalActivityManager().getCurrentActivity().getClass());
		assertTrue(MenuActivity.overlayView.isAttachedToWindow());
		// it opens with its menu, as at launch
		HomeCenterLayout pane = MenuActivity.homeCenterLayout;
		// A scroll of menuWidth minus the pane width is the position the pane holds while the menu
		// is shown.
		assertEquals(pane.menuWidth - pane.getWidth(), pane.getScrollX());
	}

	@Test
	public void j3MapShowsTilesPoisAndFollowsMyLocation() throws Exception {
		MapView map = showMap();
		overlay(map, MapsOverlay.class);
		PoiOverlay pois = overlay(map, PoiOverlay.class);
		Set<String> titles = new HashSet<String>();
		for (int i = 0; i < pois.size(); i++)
			titles.add(pois.getItem(i).getTitle());
		assertTrue(!titles.isEmpty() && SCENIC.containsAll(titles));

		// The marker stands at each new fix.
		moveTo(25.2740, 110.3080);
		assertTrue(markerAt(map));
		moveTo(25.2800, 110.3180);
		assertTrue(markerAt(map));
	}

	@Test
	public void j3MapPageOfAClosingAppComesAndGoesQuietly() throws Exception {
		for (Class<? extends Activity> page : Arrays.asList(GoogleActivity.class, AmapActivity.class)) {
			ActivityController<? extends Activity> map = Robolectric.buildActivity(page);
			// finish() before setup() puts the page through its whole lifecycle while it is
			// already finishing; it only has to reach destroyed without throwing.
			map.get().finish(); // the app is closing as its map page comes up
			map.setup().pause().stop().destroy();
			assertTrue(map.get().isDestroyed());
		}
	}

	@Test
	public void j4ZoomButtonsFloorAndRecentre() throws Exception {
		MapView map = showMap();
		// The zoom the page opens at is the floor that the touch check below returns to.
		int best = map.getZoomLevel();
		page().findViewById(R.id.zoomin).performClick();
		assertEquals(best + 1, map.getZoomLevel());
		page().findViewById(R.id.zoomout).performClick();
		// One zoom-in and two zoom-outs leave the map one level below the floor, so the touch has
		// something to restore.
		page().findViewById(R.id.zoomout).performClick();
		assertEquals(best - 1, map.getZoomLevel());

		// Any touch brings the zoom back to the floor, and shows the floor indicator.
		touch(map, MotionEvent.ACTION_DOWN, 100, 100);
		touch(map, MotionEvent.ACTION_UP, 100, 100);
		assertEquals(best, map.getZoomLevel());
		assertEquals(View.VISIBLE, page().findViewById(R.id.zoom_in_max).getVisibility());

		// A drag that takes the map out of the zone puts it back on the zone centre.
		Thread.sleep(400); // not a double tap
		// A 600 px leftward drag that ends off the view takes the map out of the zone.
		touch(map, MotionEvent.ACTION_DOWN, 300, 200);
		touch(map, MotionEvent.ACTION_MOVE, 0, 200);
		touch(map, MotionEvent.ACTION_MOVE, -300, 200);
		touch(map, MotionEvent.ACTION_UP, -300, 200);
		assertCentredOn(map, MapTool.center_cPoint.getLatitude(), MapTool.center_cPoint.getLongitude());

		// At the top zoom the shade covers the zoom-in button alone, and a finger still reaches both buttons.
		View zoomIn = page().findViewById(R.id.zoomin), zoomOut = page().findViewById(R.id.zoomout);
		while (map.getZoomLevel() < map.getMaxZoomLevel())
			zoomIn.performClick();
		AppHost.settle();
		View shade = page().findViewById(R.id.zoom_out_min);
		assertEquals(View.VISIBLE, shade.getVisibility());
		// The shade occupies exactly the zoom-in button's screen rectangle.
		assertEquals(onScreen(zoomIn), onScreen(shade));
		// fingerTap routes through the window, so it would hit the shade if the shade swallowed
		// touches; the zoom changes show that both buttons still receive them.
		fingerTap(zoomOut);
		assertEquals(map.getMaxZoomLevel() - 1, map.getZoomLevel());
		fingerTap(zoomIn);
		assertEquals(map.getMaxZoomLevel(), map.getZoomLevel());
	}

	@Test
	public void j4EachDragFetchesTheTilesItUncovers() throws Exception {
		MapView map = showMap();
		// Level 17 is the level of the stub tile that the j27 test compares against.
		while (map.getZoomLevel() < 17)
			page().findViewById(R.id.zoomin).performClick();
		display(map);
		AppHost.settle();
		// three drags to the left, each lifted where the one before was
		for (int i = 0; i < 3; i++) {
			Thread.sleep(400); // not a double tap
			// Each drag moves the map 210 px left, bringing ground at the right edge into view
			// that was off screen before.
			touch(map, MotionEvent.ACTION_DOWN, 310, 200);
			touch(map, MotionEvent.ACTION_MOVE, 200, 200);
			touch(map, MotionEvent.ACTION_MOVE, 100, 200);
			touch(map, MotionEvent.ACTION_UP, 100, 200);
			AppHost.settle();
		}
		Bitmap tiles = drawnAlone(map, overlay(map, MapsOverlay.class));
		// The alpha byte (>>> 24) is nonzero only where the tile overlay painted, so a tile
		// reached the right edge.
		assertNotEquals(0, tiles.getPixel(map.getWidth() - 10, map.getHeight() / 2) >>> 24);
	}

	@Test
	public void j5LocateMeInsideAndOutsideTheZone() throws Exception {
		MapView map = showMap();
		int best = map.getZoomLevel();
		moveTo(25.2740, 110.3080);
		page().findViewById(R.id.location).performClick();
		// Inside the zone, locate-me zooms to the level getScaleMapLevel gives for 0.05 and
		// centres on the rectified fix.
		assertEquals(TasMapUtil.getScaleMapLevel(menu, TasMapUtil.MAP_TYPE.AMAP, 0.05f), map.getZoomLevel());
		assertNotEquals(best, map.getZoomLevel());
		assertCentredOn(map, service.myLocation.getLatitude(), service.myLocation.getLongitude());

		// This fix lies outside the zone, so the page shows the toast and goes back to the floor
		// zoom and the zone centre.
		moveTo(25.2500, 110.2800);
		page().findViewById(R.id.location).performClick();
		assertEquals("当前位置不在景区范围内", ShadowToast.getTextOfLatestToast());
		assertEquals(best, map.getZoomLevel());
		assertCentredOn(map, MapTool.center_cPoint.getLatitude(), MapTool.center_cPoint.getLongitude());
	}

	@Test
	public void j27TilesAreCachedFromTheContentServerAndDrawn() throws Exception {
		MapView map = showMap();
		// Tiles are cached in cache/maps under the engine's home folder, and every cached file
		// must decode as an image.
		File[] cached = new File(vsapi.sHomeDir, "cache/maps").listFiles();
		assertTrue(cached != null && cached.length > 0);
		for (File tile : cached)
			assertTrue(BitmapFactory.decodeFile(tile.getPath()) != null);
		Bitmap tiles = drawnAlone(map, overlay(map, MapsOverlay.class));
		// The map centre must be painted by the tile overlay alone.
		assertNotEquals(0, tiles.getPixel(map.getWidth() / 2, map.getHeight() / 2) >>> 24);
	}

	@Test
	public void j27ATileThatCouldNotBeFetchedIsFetchedAgainOnTheNextDrag() throws Exception {
		MapView map = showMap();
		// With the server down, the level-17 fetches below fail, so those tiles are never cached.
		AppHost.stopContentServer();
		while (map.getZoomLevel() < 17)
			page().findViewById(R.id.zoomin).performClick();
		display(map);
		AppHost.settle();

		AppHost.startContentServer();
		Thread.sleep(400); // not a double tap
		// A 50 px drag after the restart is enough to fetch the missing tiles again.
		touch(map, MotionEvent.ACTION_DOWN, 300, 200);
		touch(map, MotionEvent.ACTION_MOVE, 250, 200);
		touch(map, MotionEvent.ACTION_UP, 250, 200);
		AppHost.settle();
		// The centre pixel drawn must equal pixel (0, 0) of the level-17 stub file, which shows
		// the refetched tile is on screen.
		int level17 = BitmapFactory.decodeFile("stubs/media/tiles/17/56017_105698.png").getPixel(0, 0);
		assertEquals(level17, drawnAlone(map, overlay(map, MapsOverlay.class)).getPixel(map.getWidth() / 2, map.getHeight() / 2));
	}

	@Test
	public void j28ScenicPoisFillLstPois() throws Exception {
		Set<String> names = new HashSet<String>();
		for (vsapiPoi poi : MyApplication.lstPois)
			names.add(poi.sName);
		assertEquals(SCENIC, names);
	}

	@Test
	public void fartherPoiIsTheNearestBeyondTheGivenOne() throws Exception {
		moveTo(25.2736, 110.3118);
		// Distances are measured from the rectified position in service.myLocation, not from the
		// raw fix.
		final double lat = service.myLocation.getLatitude(), lon = service.myLocation.getLongitude();
		List<vsapiPoi> byDistance = new ArrayList<vsapiPoi>(MyApplication.lstPois);
		Collections.sort(byDistance, new Comparator<vsapiPoi>() {
			public int compare(vsapiPoi a, vsapiPoi b) {
				return Double.compare(MapTool.getPoiDistance(a, lat, lon), MapTool.getPoiDistance(b, lat, lon));
			}
		});
		// After sorting, the first POI is the given one, and getFartherPoi must return the second:
		// the nearest POI beyond it.
		assertEquals(byDistance.get(1).sName, MapTool.getFartherPoi(byDistance, byDistance.get(0)).sName);
	}

	private void tapMenuRow(int row) throws InterruptedException {
		ListView rows = (ListView) menu.findViewById(R.id.menu_listView);
		rows.performItemClick(rows.getChildAt(row), row, row);
		// Settling lets the newly shown page load its content before the caller checks it.
		AppHost.settle();
	}

	private MapView showMap() throws InterruptedException {
		tapMenuRow(0);
		MapView map = (MapView) page().findViewById(R.id.mapview);
		// The display draws the map; a draw at a new zoom starts the tile fetch.
		display(map);
		AppHost.settle();
		return map;
	}

	private static void display(View view) {
		// Draws the view once into a throwaway bitmap of its own size; nothing in the host draws
		// frames, so the tests call this.
		view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
	}

	private static Bitmap drawnAlone(MapView map, Overlay overlay) {
		Bitmap bitmap = Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888);
		// With shadow set to false, drawing one overlay on a transparent bitmap leaves only that
		// overlay's pixels, so alpha shows where it painted.
		overlay.draw(new Canvas(bitmap), map, false);
		return bitmap;
	}

	private Activity page() {
		// Pages run inside the menu's LocalActivityManager; the current one belongs to the row
		// tapped last.
		return menu.getLocalActivityManager().getCurrentActivity();
	}

	private static <T extends Overlay> T overlay(MapView map, Class<T> type) {
		for (Overlay o : map.getOverlays())
			if (type.isInstance(o))
				return type.cast(o);
		// Failing here with the class name makes a missing overlay clear, instead of surfacing
		// later as a null.
		throw new AssertionError("no " + type.getSimpleName() + " on the map");
	}

	/** The location marker, drawn alone, covers the point of service.myLocation. */
	private boolean markerAt(MapView map) {
		Bitmap drawn = drawnAlone(map, overlay(map, MyLocationOverlay.class));
		// GeoPoint takes micro-degrees, so degrees are multiplied by 1E6 and truncated to int.
		Point p = map.getProjection().toPixels(new GeoPoint((int) (service.myLocation.getLatitude() * 1E6),
				(int) (service.myLocation.getLongitude() * 1E6)), null);
		// A nonzero alpha at the projected pixel means the marker covers the position.
		return drawn.getPixel(p.x, p.y) >>> 24 != 0;
	}

	private void moveTo(double lat, double lon) throws InterruptedException {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lon);
		location.setAccuracy(5f);
		location.setTime(System.currentTimeMillis());
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		// The fix goes through the shadow LocationManager, so the running service receives it as
		// it would a real fix.
		shadowOf((LocationManager) menu.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
		AppHost.settle();
	}

	private static void touch(MapView map, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
		map.dispatchTouchEvent(event);
		// Each event is recycled after dispatch, since MotionEvent objects come from a pool.
		event.recycle();
	}

	private static Rect onScreen(View view) {
		int[] at = new int[2];
		view.getLocationOnScreen(at);
		// This screen rectangle serves both to compare the shade with the button and to find the
		// tap point.
		return new Rect(at[0], at[1], at[0] + view.getWidth(), at[1] + view.getHeight());
	}

	/** A finger taps the middle of the view: the menu's window sends the touch to what is there. */
	private void fingerTap(View view) {
		Rect r = onScreen(view);
		long now = SystemClock.uptimeMillis();
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP }) {
			MotionEvent event = MotionEvent.obtain(now, now, action, r.exactCenterX(), r.exactCenterY(), 0);
			// Dispatching from the decor view routes the touch by hit testing to whatever view
			// lies on top at that point.
			menu.getWindow().getDecorView().dispatchTouchEvent(event);
			event.recycle();
		}
		// Idling runs the click that the view posts when it handles ACTION_UP.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void assertCentredOn(MapView map, double lat, double lon) {
		GeoPoint centre = map.getProjection().fromPixels(map.getWidth() / 2, map.getHeight() / 2);
		// A tolerance of 1E-4 degrees, about 11 m of latitude, absorbs pixel rounding at the
		// centre.
		assertEquals(lat, centre.getLatitudeE6() / 1E6, 1E-4);
		assertEquals(lon, centre.getLongitudeE6() / 1E6, 1E-4);
	}
}
