/*
 * Drives AccelerometerManager through Robolectric's shadow sensor manager: raw accelerometer
 * readings go in, and the tilt angles the manager reports come back through one shared listener.
 * The listener appends each angle in order and counts registration failures, so each test reads
 * back exactly what was delivered. The second test never adds an accelerometer, so registration
 * has nothing to attach to.
 */
package net.torverex.android.library.listener;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;

import android.app.Application;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AccelerometerManagerTest {

	/**
	 * One entry per delivered reading, so index i matches the i-th send call.
	 */
	private final List<Double> angles = new ArrayList<Double>();
	private int failures;
	private final AccelerometerManager.PhoneAngleListener listener = new AccelerometerManager.PhoneAngleListener() {
		public void onGetPhoneAngle(double degree, double acceleration) {
			angles.add(degree);
		}

		public void onFailRegistering() {
			failures++;
		}
	};
	private Context context;
	private ShadowSensorManager sensors;
	private Sensor accelerometer;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		sensors = shadowOf((SensorManager) context.getSystemService(Context.SENSOR_SERVICE));
		accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
	}

	@Test
	public void flatReadsZeroAndRaisedReadsItsTiltPast45() {
		// The accelerometer is added before registering; the second test shows that without it
		// registration fails.
		sensors.addSensor(accelerometer);
		AccelerometerManager manager = new AccelerometerManager(context);
		manager.registerListener(SensorManager.SENSOR_DELAY_NORMAL, listener);

		send(0, 0, 9.81f); // lying on the table
		// Gravity is split at 60 degrees: y = 9.81·sin 60 ≈ 8.50 and z = 9.81·cos 60 ≈ 4.905,
		// which must read back as exactly 60.
		send(0, 9.81f * (float) Math.sin(Math.toRadians(60)), 9.81f * (float) Math.cos(Math.toRadians(60)));
		send(9.81f, 0, 0); // upright in landscape
		send(0, 0.5f, -9.8f); // face down, nearly flat
		assertEquals(4, angles.size());
		assertEquals(0, angles.get(0), 0); // exactly 0 re-arms the map's auto AR
		assertEquals(60, angles.get(1), 0);
		assertTrue(angles.get(1) > 45 && angles.get(2) > 45);
		assertEquals(90, angles.get(2), 0);
		assertTrue(angles.get(3) < 45);

		// A second unregister must not throw, and after it no listener gets readings, so the count
		// stays at four.
		manager.unregisterListener();
		manager.unregisterListener();
		send(0, 9.81f, 0);
		assertEquals(4, angles.size());
	}

	@Test
	public void withoutAccelerometerRegisteringFails() {
		new AccelerometerManager(context).registerListener(SensorManager.SENSOR_DELAY_NORMAL, listener);
		assertEquals(1, failures);
	}

	private void send(float x, float y, float z) {
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
				.setValues(new float[] { x, y, z }).setTimestamp(System.nanoTime()).build());
	}
}
