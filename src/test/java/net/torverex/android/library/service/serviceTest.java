/*
 * Tests the location service under Robolectric. Fixes are fed through the shadow LocationManager.
 * The service must store the rectified position and accuracy in the static service.myLocation and
 * send one ACTION_NAME broadcast per fix, and it must ignore fixes once isstop is set. The static
 * service.Location() must block until a fix arrives. setUp grants location permissions, gives
 * myLocation a fresh object and counts broadcasts with a receiver.
 */
package net.torverex.android.library.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import net.torverex.android.library.entity.MyLocation;
import net.torverex.android.library.maputils.CPoint;
import net.torverex.android.library.maputils.MapUtil;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class serviceTest {

	private Application app;
	private LocationManager locationManager;
	private int broadcasts;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// Both location permissions are granted before any service is created.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// myLocation is static, so each test starts from a new object rather than the previous
		// test's fix.
		service.myLocation = new MyLocation();
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts++;
			}
		}, new IntentFilter(service.ACTION_NAME));
	}

	@Test
	public void aFixIsShiftedIntoMyLocationAndBroadcastOnce() {
		ServiceController<service> controller = Robolectric.buildService(service.class).create();
		feed(25.2765, 110.313, 12f);

		// The stored position must equal the rectified fix, not the raw coordinates.
		CPoint expected = MapUtil.getRectifyPoint(25.2765, 110.313);
		assertEquals(expected.getLatitude(), service.myLocation.getLatitude(), 1e-9);
		assertEquals(expected.getLongitude(), service.myLocation.getLongitude(), 1e-9);
		assertEquals(12f, service.myLocation.getRadius(), 0);
		assertEquals(1, broadcasts);

		// isstop ends it: later fixes are not taken
		service.isstop = true;
		feed(25.28, 110.32, 5f);
		assertEquals(expected.getLatitude(), service.myLocation.getLatitude(), 1e-9);
		assertEquals(1, broadcasts);
		controller.destroy();
	}

	@Test
	public void locationWaitsForTheNextFix() throws Exception {
		// With no service created, the call returns -1 at once instead of waiting.
		assertEquals(-1, service.Location()); // not running
		ServiceController<service> controller = Robolectric.buildService(service.class).create();
		final int[] result = { 99 };
		Thread waiter = new Thread(new Runnable() {
			public void run() {
				result[0] = service.Location();
			}
		});
		waiter.start();
		// Polls for up to 200 × 10 ms = 2 s until the waiter sits in a timed wait, which shows
		// Location() has blocked.
		for (int i = 0; i < 200 && waiter.getState() != Thread.State.TIMED_WAITING; i++) {
			Thread.sleep(10);
		}
		assertEquals(Thread.State.TIMED_WAITING, waiter.getState()); // it waits for the fix
		feed(25.2765, 110.313, 12f);
		waiter.join(5000);
		// 1 is what Location() returns once a fix has arrived.
		assertEquals(1, result[0]);
		controller.destroy();
	}

	private void feed(double lat, double lon, float accuracy) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3)); // past the service's minimum time between fixes
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lon);
		location.setAccuracy(accuracy);
		location.setTime(System.currentTimeMillis());
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf(locationManager).simulateLocation(location);
		// Idling again runs the posted location callback and broadcast delivery, so the asserts
		// that follow see their effects.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
