package net.torverex.android.library.service;

import net.torverex.android.library.entity.MyLocation;
import net.torverex.android.library.maputils.CPoint;
import net.torverex.android.library.maputils.MapUtil;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

/**
 * 定位服务: listens to the phone's location, keeps the latest fix in map degrees (GCJ-02) in
 * myLocation and broadcasts ACTION_NAME after each one.
 */
public class service extends Service implements LocationListener {

	private static final String TAG = "service";

	/** Broadcast after each new fix in myLocation. */
	public static final String ACTION_NAME = "net.torverex.android.library.service.LOCATION_CHANGED";

	/** The latest fix; 0/0 until the first one arrives. */
	public static MyLocation myLocation = new MyLocation();

	/** Set before stopService: the service takes no more fixes. */
	public static boolean isstop = false;

	private static final String[] PROVIDERS = { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER };
	private static final long MIN_TIME = 2000;
	/** How long Location() waits for a fix. */
	private static final long WAIT_TIME = 30000;

	private static final Object lock = new Object();
	private static service instance = null;
	private static int fixes = 0;

	private LocationManager locationManager;

	@Override
	public void onCreate() {
		super.onCreate();
		isstop = false;
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		for (String provider : PROVIDERS) {
			if (locationManager.getProvider(provider) == null) {
				continue;
			}
			try {
				locationManager.requestLocationUpdates(provider, MIN_TIME, 0, this);
			} catch (SecurityException e) {
				Log.e(TAG, "no permission for " + provider);
			}
		}
		synchronized (lock) {
			instance = this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		locationManager.removeUpdates(this);
		synchronized (lock) {
			instance = null;
			lock.notifyAll();
		}
		super.onDestroy();
	}

	@Override
	public void onLocationChanged(Location location) {
		if (isstop) {
			stopSelf();
			return;
		}
		CPoint point = MapUtil.getRectifyPoint(location.getLatitude(), location.getLongitude());
		MyLocation l = new MyLocation();
		l.setLatitude(point.getLatitude());
		l.setLongitude(point.getLongitude());
		l.setRadius(location.getAccuracy());
		myLocation = l;
		synchronized (lock) {
			fixes++;
			lock.notifyAll();
		}
		sendBroadcast(new Intent(ACTION_NAME));
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	private boolean hasProvider() {
		for (String provider : PROVIDERS) {
			if (locationManager.isProviderEnabled(provider)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Waits (off the main thread) for the next fix. 1: myLocation holds it; 0: none came in time;
	 * -1: the service is not running or no location source is on.
	 */
	public static int Location() {
		synchronized (lock) {
			if (instance == null || isstop || !instance.hasProvider()) {
				return -1;
			}
			int start = fixes;
			long end = System.currentTimeMillis() + WAIT_TIME;
			while (fixes == start && instance != null) {
				long left = end - System.currentTimeMillis();
				if (left <= 0) {
					break;
				}
				try {
					lock.wait(left);
				} catch (InterruptedException e) {
					break;
				}
			}
			return fixes > start ? 1 : 0;
		}
	}
}
