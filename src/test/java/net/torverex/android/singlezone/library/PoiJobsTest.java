/*
 * Drives the app under Robolectric through the map page's POI features: tapping markers to open
 * the narration dialog, the route, facility and auto-commentary switches, narration driven by
 * location and by shaking, and the AR view opened by tilting. setUp registers fake accelerometer
 * and magnetometer sensors and a one-minute media clip before each test, and tearDown stops
 * AppHost's content server. Most tests begin with openMap, which launches the menu, starts each
 * service the launch queued and opens the map tab. The private helpers then stand in for the user
 * and the device: fix feeds GPS locations, hold and shake feed sensor events, tap and flip drive
 * the map, and items, titles and facilities read the POI overlay back. The fields controller, menu
 * and map are set by openMap, so helpers that read them only work after it.
 */
package net.torverex.android.singlezone.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.amap.mapapi.core.OverlayItem;
import com.amap.mapapi.map.MapView;
import com.amap.mapapi.map.Overlay;
import com.fenmeto.jni.vsapi;
import com.fenmeto.jni.vsapiPoi;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import net.torverex.android.library.util.FileUtils;
import net.torverex.android.library.util.ProjectConfig;
import net.torverex.android.singlezone.library.entity.Site;
import net.torverex.android.singlezone.library.map.MapControlView;
import net.torverex.android.singlezone.library.map.amap.PoiOverlay;
import net.torverex.android.singlezone.library.service.AutoCommentaryService;
import net.torverex.android.singlezone.library.service.AutoCommentaryServices;
import net.torverex.android.singlezone.library.service.ShakeEventListener;
import net.torverex.android.singlezone.library.tas.MapRoute;
import net.torverex.android.singlezone.library.tas.TasDialog;
import net.torverex.android.singlezone.library.util.ArTool;
import net.torverex.android.singlezone.library.util.CommentaryUtils;
import net.torverex.android.singlezone.library.widget.ArView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowSurfaceView;

/** Jobs J6-J12: the POI narration dialog, the map's switches, auto commentary, shake and tilt to AR. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class PoiJobsTest {

	/**
	 * The Robolectric application, used to reach system services and its shadow's record of
	 * started activities, started services and popups.
	 */
	private Application app;
	/**
	 * Controller of the launched menu activity; restart and the shake-listener test drive its
	 * lifecycle through it.
	 */
	private ActivityController<MenuActivity> controller;
	private MenuActivity menu;
	/**
	 * The map activity hosted in the menu's "map" tab; openMap sets it, and the test that rebuilds
	 * the tab reassigns it.
	 */
	private AmapActivity map;
	/**
	 * Shadow of the sensor manager, through which sensor events are sent and registered listeners
	 * are counted.
	 */
	private ShadowSensorManager sensors;
	private Sensor accelerometer;
	private Sensor magnetometer;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// Granted before launch so the app's location requests go through without a permission
		// prompt.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		// the phone's motion sensors, there before the app looks for them
		sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
		// Kept in fields so hold and accelerate can tag each event with the sensor it comes from.
		accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		magnetometer = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
		sensors.addSensor(accelerometer);
		sensors.addSensor(magnetometer);
		// the device decodes any audio file as a one-minute clip
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
	}

	@After
	public void tearDown() {
		// Stopped after every test so the next test does not find AppHost's server still running.
		AppHost.stopContentServer();
	}

	@Test
	public void j6TappingAPoiOpensItsNameAndPictureWithTheAudioBar() throws Exception {
		openMap();
		OverlayItem site = scenicItem();
		tap(site);
		AppHost.settle();

		TasDialog dialog = shownNarration();
		assertEquals(site.getTitle(), text(dialog, R.id.tv_zone_name));
		ImageView picture = (ImageView) dialog.findViewById(R.id.iv_site_placard);
		// The placard must hold a bitmap, not some other kind of drawable.
		assertTrue(picture.getDrawable() instanceof BitmapDrawable);
		assertEquals(View.GONE, dialog.findViewById(R.id.tv_image_comment).getVisibility());
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.player_bar).getVisibility());
		assertFalse("a tap does not play by itself", dialog.isPlaying());
	}

	@Test
	public void j6TheOpenDialogMovesOnToTheNextPoiAndPlaysAgainAfterAStop() throws Exception {
		openMap();
		tap(scenicItem());
		AppHost.settle();
		TasDialog dialog = shownNarration();
		// Takes the last POI whose name differs from the one shown; next stays null only if every
		// POI in MyApplication.lstPois has the shown name.
		vsapiPoi next = null;
		for (vsapiPoi poi : MyApplication.lstPois)
			if (!poi.sName.equals(text(dialog, R.id.tv_zone_name)))
				next = poi;
		// auto narration moves the open dialog on to the next site
		dialog.showPoi(next, TasDialog.POI_SRC_TYPE_SERVICE, false);
		AppHost.settle();
		assertEquals(next.sName, text(dialog, R.id.tv_zone_name));
		Bitmap picture = ((BitmapDrawable) ((ImageView) dialog.findViewById(R.id.iv_site_placard)).getDrawable()).getBitmap();
		// Robolectric's legacy bitmap shadow records how a bitmap was made, and its description
		// includes the file path it was decoded from, so this checks that the placard is the new
		// site's own image file.
		String description = shadowOf(picture).getDescription();
		assertTrue("its own picture: " + description, description.contains(FileUtils.getFilePath(next.sImage, FileUtils.FileType.IMAGE)));

		// as on a device, a player refuses a call its state does not allow
		ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT));
		// The setting above applies to players created after it, so any call that the player's
		// state does not allow fails the test, including the call made when play is pressed again
		// after stop.
		View play = dialog.findViewById(R.id.btn_play);
		play.performClick(); // fetches the clip and plays it
		AppHost.settle();
		assertTrue(dialog.isPlaying());
		dialog.stop();
		play.performClick();
		assertTrue("plays again after a stop", dialog.isPlaying());
	}

	@Test
	public void j7TheRouteButtonShowsAndHidesTheNumberedRouteSites() throws Exception {
		openMap();
		View route = map.findViewById(R.id.route);
		assertEquals(View.VISIBLE, route.getVisibility());
		// POI count before the route is shown; the route items are expected to follow these in the
		// overlay.
		int plain = items().size();

		route.performClick();
		drawMap();
		List<String> shown = titles();
		assertEquals(plain + 4, shown.size());
		assertEquals(List.of("骆驼山", "七星岩", "普陀山", "花桥"), shown.subList(plain, plain + 4));
		// the map centres on the route's first site
		Point first = map.mapView.getProjection().toPixels(items().get(plain + 3).getPoint(), null);
		// The 2-pixel tolerance absorbs rounding in the projection from geographic point to screen
		// pixels.
		assertEquals(map.mapView.getWidth() / 2, first.x, 2);
		assertEquals(map.mapView.getHeight() / 2, first.y, 2);

		route.performClick();
		drawMap();
		assertEquals(plain, items().size());
	}

	@Test
	public void j7TheGoogleMapShowsEachRouteSiteOnce() throws Exception {
		AppHost.launch();
		// the map page of an app built for the Google map
		GoogleActivity google = Robolectric.buildActivity(GoogleActivity.class,
				new Intent().putExtra("id", ProjectConfig.iTicketListZoneId)).setup().get();
		AppHost.settle();
		// Drawn before and after the click, in the same way drawMap handles the other map.
		drawGoogle(google.mapView);
		google.findViewById(R.id.route).performClick();
		drawGoogle(google.mapView);
		List<String> shown = new ArrayList<String>();
		for (com.google.android.maps.Overlay layer : google.mapView.getOverlays())
			if (layer instanceof net.torverex.android.singlezone.library.map.PoiOverlay) {
				net.torverex.android.singlezone.library.map.PoiOverlay pois = (net.torverex.android.singlezone.library.map.PoiOverlay) layer;
				for (int i = 0; i < pois.size(); i++)
					shown.add(pois.getItem(i).getTitle());
			}
		assertTrue(shown.containsAll(List.of("骆驼山", "七星岩", "普陀山", "花桥")));
		// The set and the list have the same size only when no title repeats.
		assertEquals(new HashSet<String>(shown).size(), shown.size());
	}

	/**
	 * Draws the view into an offscreen bitmap, runs 400 ms of main-looper tasks the draw may have
	 * posted, then draws again so the second draw sees what those tasks changed.
	 */
	private static void drawGoogle(com.google.android.maps.MapView view) {
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		view.draw(new Canvas(bitmap));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // zoomed in, the map draws dots far off screen, which the legacy canvas can't
	public void j8FacilitiesGoOffAndStayOffAfterARestart() throws Exception {
		openMap();
		zoomAllIn(); // facilities are too crowded at the zone's first zoom
		// Facilities are the overlay items whose snippet is "1".
		assertTrue(facilities() > 0);

		flip(R.id.service);
		assertEquals(0, facilities());
		assertTrue(titles().contains("七星岩"));

		restart();
		zoomAllIn();
		assertEquals(0, facilities());
		assertTrue(titles().contains("七星岩"));

		flip(R.id.service);
		assertTrue(facilities() > 0);
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void j8FacilityDotsGoOffWithTheFacilities() throws Exception {
		openMap();
		zoomAllIn();
		List<OverlayItem> facilities = new ArrayList<OverlayItem>();
		for (OverlayItem item : items())
			if ("1".equals(item.getSnippet()))
				facilities.add(item);

		flip(R.id.service);
		MapView view = map.mapView;
		Bitmap drawn = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		for (OverlayItem facility : facilities) {
			view.getController().setCenter(facility.getPoint());
			// Cleared to transparent black so any alpha at the probe can only come from this draw.
			drawn.eraseColor(0);
			poiOverlay().draw(new Canvas(drawn), view, false);
			// a dot hangs from its point
			assertEquals(facility.getTitle(), 0, drawn.getPixel(view.getWidth() / 2, view.getHeight() / 2 + 2) >>> 24);
		}
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void j8j9TheSwitchPopupStaysOpenAndSwitchesTheMapOfNow() throws Exception {
		openMap();
		for (int button : new int[] { R.id.commentary, R.id.service }) {
			map.findViewById(button).performClick();
			// 100 ms of main-looper time lets the popup finish showing before its state is read.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			PopupWindow popup = shadowOf(app).getLatestPopupWindow();
			assertTrue("the popup stays open until its box is turned", popup.isShowing());
			popup.dismiss(); // a touch outside
		}

		// the map page is made anew: the popup switches the new map
		menu.getLocalActivityManager().destroyActivity("map", true);
		ListView rows = (ListView) menu.findViewById(R.id.menu_listView);
		rows.performItemClick(rows.getChildAt(0), 0, 0);
		AppHost.settle();
		// The old field still points at the destroyed page, so it is looked up again.
		map = (AmapActivity) menu.getLocalActivityManager().getActivity("map");
		zoomAllIn();
		assertTrue(facilities() > 0);
		flip(R.id.service);
		assertEquals(0, facilities());
	}

	@Test
	public void j9AutoCommentaryGoesOnAndStaysOnAfterARestart() throws Exception {
		openMap();
		assertFalse(AutoCommentaryServices.autoCommentary);

		flip(R.id.commentary);
		assertTrue(AutoCommentaryServices.autoCommentary);

		restart();
		assertTrue(AutoCommentaryServices.autoCommentary);

		flip(R.id.commentary);
		assertFalse(AutoCommentaryServices.autoCommentary);
		assertEquals("false", vsapi.getString(null, MapControlView.AUTO_COMMENTARY, null));
	}

	@Test
	public void j10AutoCommentaryNarratesTheNearestPoiWithinTwentyMetres() throws Exception {
		openMap();
		flip(R.id.commentary);
		// a marker's dialog, opened and closed, hands narration back to auto commentary
		tap(scenicItem());
		AppHost.settle();
		// After the close, a dialog that is showing later can only be a newly opened one.
		shownNarration().findViewById(R.id.btn_close).performClick();

		fix(25.2745, 110.3110); // some 130 m from the nearest site
		AppHost.settle();
		// The latest dialog is still the one closed above, so it not showing means no new
		// narration was opened.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		fix(25.2792, 110.3128); // at 七星岩
		AppHost.settle();
		TasDialog dialog = shownNarration();
		assertEquals("七星岩", text(dialog, R.id.tv_zone_name));
		assertTrue("auto mode plays by itself", dialog.isPlaying());
	}

	@Test
	public void j10InTheBackgroundWithNoVisibleTaskTheNearestPoiIsStillNarrated() throws Exception {
		openMap();
		// the user has left the app; the system shows none of its tasks
		ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), 1, null);
		process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));

		fix(25.2792, 110.3128); // at 七星岩
		AppHost.settle();
		assertEquals("七星岩", text(shownNarration(), R.id.tv_zone_name));
	}

	@Test
	public void j10TheAutoCommentaryServiceStopsItsLocationUpdatesWhenDestroyed() {
		LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		Robolectric.buildService(AutoCommentaryService.class).create().destroy();
		assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty());
	}

	@Test
	public void j11AShakeOpensTheNearestPoi() throws Exception {
		openMap();
		fix(25.2736, 110.3118); // some 35 m north of 月牙山

		shake();
		AppHost.settle();

		TasDialog dialog = shownNarration();
		assertEquals("月牙山", text(dialog, R.id.tv_zone_name));
		assertFalse("a shake waits for the play button", dialog.isPlaying());
		// The shadow vibrator reports the duration passed to the last vibrate call.
		assertEquals(500, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
	}

	@Test
	public void j12TiltingOpensTheArViewAndLayingFlatReturnsToTheMenu() throws Exception {
		openMap();
		fix(25.2765, 110.3130);
		// Drains the activities already recorded as started, so the next one read is the one the
		// tilt causes.
		while (shadowOf(app).getNextStartedActivity() != null)
			;

		hold(0, 9.8f, 0); // upright
		Intent ar = shadowOf(app).getNextStartedActivity();
		assertEquals(ArActivity.class.getName(), ar.getComponent().getClassName());

		// Built from the recorded intent so the AR activity gets the extras the map put in.
		ActivityController<ArActivity> arController = Robolectric.buildActivity(ArActivity.class, ar).setup();
		ArActivity activity = arController.get();
		Thread.sleep(300); // it waits for the next fix
		fix(25.2765, 110.3130);
		AppHost.settle();
		cameraReportsItsAngles();
		surfaceComesUp(activity);
		// The first three values are gravity and the last three the magnetic field, as hold
		// expects.
		hold(0, 9.8f, 0, 0, -22, -38); // upright, facing north
		List<ArView> before = shownLabels(activity);
		assertTrue("site labels ahead", before.size() > 0);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.radar).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.compassView).getVisibility());

		// the user leaves the AR view and comes back: labels for the position and heading of now
		arController.pause().stop();
		arController.restart().resume();
		fix(25.2775, 110.3125);
		AppHost.settle();
		hold(0, 9.8f, 0, 0, -22, -38);
		List<ArView> after = shownLabels(activity);
		assertTrue("site labels ahead again", after.size() > 0);
		// List.contains compares with equals, so no label shown now may equal any label shown
		// before.
		for (ArView label : after)
			assertFalse("a label of the old position", before.contains(label));

		// Gravity along z alone means the phone lies flat with its screen up.
		hold(0, 0, 9.8f); // flat
		Intent back = shadowOf(app).getNextStartedActivity();
		assertEquals(MenuActivity.class.getName(), back.getComponent().getClassName());
	}

	@Test
	public void j12ALoneSiteNearbyGetsItsArLabel() throws Exception {
		Site site = new Site();
		site.sName = "七星岩";
		site.latitude = 25.2792;
		site.longitude = 110.3128;
		List<Site> sites = new ArrayList<Site>(Collections.singletonList(site));
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		List<ArView> labels = ArTool.getNearstArViews(activity, sites, 25.2765, 110.3130, 900, ProjectConfig.zone_length);
		assertEquals(1, labels.size());
		assertEquals(site, labels.get(0).zone);
	}

	@Test
	public void j11TheMapKeepsOneShakeListenerThroughPausesAndResumes() throws Exception {
		openMap(); // the map is the page shown
		controller.pause().resume();
		controller.pause().resume();
		assertEquals(1, shakeListeners());

		// the other map SDK's page, while the map is shown: its listener and the one above
		ActivityController<GoogleActivity> google = Robolectric.buildActivity(GoogleActivity.class).setup();
		google.pause().resume();
		google.pause().resume();
		assertEquals(2, shakeListeners());
	}

	@Test
	public void j12WithLocationOffTheArViewStopsItsSpinner() throws Exception {
		openMap();
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(false);
		ActivityController<ArActivity> ar = Robolectric.buildActivity(ArActivity.class).setup();
		AppHost.settle();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		ar.pause().resume();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	@Config(shadows = ShadowBusyCamera.class)
	public void j12WithTheCameraInUseTheArViewCloses() throws Exception {
		ArActivity activity = openAr();
		surfaceComesUp(activity);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void j12ANewFixPlacesTheArLabelsForTheWayThePhoneFaces() throws Exception {
		ArActivity activity = openAr();
		cameraReportsItsAngles();
		surfaceComesUp(activity);
		hold(0, 9.8f, 0, 0, -22, -38); // upright, facing north
		hold(0, 9.8f, 0, 0, -22, 38); // turned to face south

		fix(25.2775, 110.3125);
		AppHost.settle();
		List<ArView> shown = shownLabels(activity);
		assertTrue("site labels ahead", shown.size() > 0);
		for (ArView label : shown)
			assertEquals("a label to the south", 180, label.angle, ArActivity.ANGLE / 2);
	}

	/** A camera that another app holds: it can't be opened. */
	@Implements(Camera.class)
	public static class ShadowBusyCamera extends ShadowCamera {
		@Implementation
		protected static Camera open() {
			throw new RuntimeException("Fail to connect to camera service");
		}
	}

	/** Opens the AR view at a fix in the zone and lets it fetch the sites around. */
	private ArActivity openAr() throws Exception {
		openMap();
		// One fix comes before the activity exists and another after it has started listening.
		fix(25.2765, 110.3130);
		ArActivity activity = Robolectric.buildActivity(ArActivity.class).setup().get();
		Thread.sleep(300); // it waits for the next fix
		fix(25.2765, 110.3130);
		AppHost.settle();
		return activity;
	}

	/** The device's camera reports its angles of view. */
	private static void cameraReportsItsAngles() {
		Camera camera = Camera.open();
		Camera.Parameters parameters = camera.getParameters();
		// Set as strings under the keys the platform's camera parameters use for view angles and
		// focal length.
		parameters.set("horizontal-view-angle", "54.8");
		parameters.set("vertical-view-angle", "42.5");
		parameters.set("focal-length", "4.0");
		camera.release();
	}

	/** The camera preview's surface comes up, as the system reports it. */
	private static void surfaceComesUp(ArActivity activity) {
		SurfaceView preview = (SurfaceView) activity.findViewById(R.id.surfaceView);
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
		// Iterates over a copy so callbacks added or removed while a callback runs do not disturb
		// the loop.
		for (SurfaceHolder.Callback callback : new ArrayList<SurfaceHolder.Callback>(holder.getCallbacks())) {
			callback.surfaceCreated(holder);
			// The preview's current width and height are reported as the surface size.
			callback.surfaceChanged(holder, PixelFormat.RGBA_8888, preview.getWidth(), preview.getHeight());
		}
	}

	/**
	 * Counts sensor listeners that are ShakeEventListener instances, whichever page registered
	 * them.
	 */
	private int shakeListeners() {
		int n = 0;
		for (Object listener : sensors.getListeners())
			if (listener instanceof ShakeEventListener)
				n++;
		return n;
	}

	/** Launches the app, lets the system run the services it started, and shows the map from the menu. */
	private void openMap() throws Exception {
		controller = AppHost.launch();
		menu = controller.get();
		Intent started;
		// Each queued service is built, created and sent one start command; services started while
		// that runs are queued too and are picked up, and the loop ends when getNextStartedService
		// returns null.
		while ((started = shadowOf(app).getNextStartedService()) != null) {
			@SuppressWarnings("unchecked")
			Class<? extends Service> type = (Class<? extends Service>) Class.forName(started.getComponent().getClassName());
			Robolectric.buildService(type, started).create().startCommand(0, 1);
		}
		ListView rows = (ListView) menu.findViewById(R.id.menu_listView);
		// Clicking the menu list's first row opens the map tab.
		rows.performItemClick(rows.getChildAt(0), 0, 0);
		AppHost.settle();
		map = (AmapActivity) menu.getLocalActivityManager().getActivity("map");
		drawMap();
	}

	/** The user leaves the app (it stops its engine) and starts it again in a new process. */
	private void restart() throws Exception {
		// Only the menu is destroyed, the native engine stopped and Application.onCreate run
		// again; static fields keep their values across this restart.
		controller.pause().stop().destroy();
		vsapi.stop();
		app.onCreate();
		openMap();
	}

	private void zoomAllIn() {
		// Presses zoom in until getZoomLevel reaches getMaxZoomLevel, then redraws so the overlay
		// reflects the final zoom.
		while (map.mapView.getZoomLevel() < map.mapView.getMaxZoomLevel())
			map.findViewById(R.id.zoomin).performClick();
		drawMap();
	}

	/**
	 * Same two-draw pattern as drawGoogle, applied to this map's view.
	 */
	private void drawMap() {
		MapView view = map.mapView;
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		view.draw(new Canvas(bitmap));
	}

	/**
	 * Returns the first PoiOverlay among the map's overlays, or fails the test when there is none.
	 */
	private PoiOverlay poiOverlay() {
		for (Overlay overlay : map.mapView.getOverlays())
			if (overlay instanceof PoiOverlay)
				return (PoiOverlay) overlay;
		throw new AssertionError("no POI layer on the map");
	}

	private List<OverlayItem> items() {
		PoiOverlay overlay = poiOverlay();
		List<OverlayItem> items = new ArrayList<OverlayItem>();
		for (int i = 0; i < overlay.size(); i++)
			items.add(overlay.getItem(i));
		return items;
	}

	/**
	 * Counts the overlay items whose snippet is "1", the items this test treats as facilities.
	 */
	private int facilities() {
		int n = 0;
		for (OverlayItem item : items())
			if ("1".equals(item.getSnippet()))
				n++;
		return n;
	}

	private List<String> titles() {
		List<String> titles = new ArrayList<String>();
		for (OverlayItem item : items())
			titles.add(item.getTitle());
		return titles;
	}

	/** A finger taps the middle of the item's marker. */
	private void tap(OverlayItem item) {
		// The projection gives the item's point in view pixels; the marker bounds are relative to
		// that point, so adding their centre lands on the middle of the drawn marker.
		Point at = map.mapView.getProjection().toPixels(item.getPoint(), null);
		Rect marker = item.getMarker(0).getBounds();
		float x = at.x + marker.centerX(), y = at.y + marker.centerY();
		long now = SystemClock.uptimeMillis();
		map.mapView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		// An up event 80 ms after the down event at the same spot makes a short tap.
		map.mapView.dispatchTouchEvent(MotionEvent.obtain(now, now + 80, MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps a map switch and turns the box in its popup over. */
	private void flip(int button) {
		map.findViewById(button).performClick();
		// Idling lets the popup show before its checkbox is looked up in the latest popup window.
		shadowOf(Looper.getMainLooper()).idle();
		CheckBox onOff = (CheckBox) shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.on_off);
		onOff.performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		drawMap();
	}

	/** A GPS fix in WGS-84 degrees. */
	private void fix(double latitude, double longitude) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		// A 5 m accuracy and the current wall and elapsed times make the fix look precise and
		// fresh.
		location.setAccuracy(5f);
		location.setTime(System.currentTimeMillis());
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		// The shadow delivers the location to listeners registered for the GPS provider.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void shake() throws InterruptedException {
		// A resting reading, then 100 ms later a jolt of 30 m/s² on both x and y; the sleep gives
		// the two events distinct timestamps.
		accelerate(0, 0, 9.8f);
		Thread.sleep(100);
		accelerate(30, 30, 9.8f);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Holds the phone still for 0.8 s: gravity (and the magnetic field, if given) as seen by the phone. */
	private void hold(float... values) throws InterruptedException {
		// Nine rounds 100 ms apart: the first and last readings lie 800 ms apart, the 0.8 s of
		// holding.
		for (int i = 0; i < 9; i++) {
			// With more than three values, values three to five are sent as the magnetic field
			// before each gravity reading.
			if (values.length > 3)
				sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(magnetometer)
						.setValues(new float[] { values[3], values[4], values[5] }).setTimestamp(System.nanoTime()).build());
			accelerate(values[0], values[1], values[2]);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(100);
		}
	}

	private void accelerate(float x, float y, float z) {
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
				.setValues(new float[] { x, y, z }).setTimestamp(System.nanoTime()).build());
	}

	/**
	 * Returns the last overlay item whose snippet is "0", failing the test when there is none.
	 */
	private OverlayItem scenicItem() {
		OverlayItem site = null;
		for (OverlayItem item : items())
			if ("0".equals(item.getSnippet()))
				site = item;
		assertNotNull("a scenic POI on the map", site);
		return site;
	}

	/**
	 * Collects the visible ArView children of the label container, in child order.
	 */
	private static List<ArView> shownLabels(ArActivity activity) {
		ViewGroup labels = (ViewGroup) activity.findViewById(R.id.view);
		List<ArView> shown = new ArrayList<ArView>();
		for (int i = 0; i < labels.getChildCount(); i++)
			if (labels.getChildAt(i) instanceof ArView && labels.getChildAt(i).getVisibility() == View.VISIBLE)
				shown.add((ArView) labels.getChildAt(i));
		return shown;
	}

	/**
	 * The latest dialog must be a TasDialog that is showing; otherwise the test fails here.
	 */
	private static TasDialog shownNarration() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue("the narration dialog", dialog instanceof TasDialog);
		assertTrue(dialog.isShowing());
		return (TasDialog) dialog;
	}

	/**
	 * Reads the text of the TextView with the given id inside the dialog.
	 */
	private static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}
}
