/*
 * Feeds a shake listener accelerometer readings through Robolectric's sensor manager, with real
 * pauses between them, and counts how often its shake callback fires.
 */
package net.torverex.android.singlezone.library.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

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
public class ShakeEventListenerTest {

	/**
	 * Incremented only by the shake callback set in the test.
	 */
	private int shakes;

	/**
	 * Timeline: a still reading at 100 ms and a jolt at 200 ms count as one shake. The jolt at 400
	 * ms falls inside the cooldown and is ignored. After a still reading at 2500 ms, the jolt at
	 * 2600 ms is 2400 ms past the first shake and counts.
	 */
	@Test
	public void joltAfterStillShakesOnceThenCoolsDownForTwoSeconds() throws InterruptedException {
		Context context = RuntimeEnvironment.getApplication();
		ShadowSensorManager sensors = shadowOf((SensorManager) context.getSystemService(Context.SENSOR_SERVICE));
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		sensors.addSensor(accelerometer);

		ShakeEventListener listener = new ShakeEventListener(context);
		listener.setOnShakeListener(() -> shakes++);

		sample(sensors, accelerometer, 0, 0, 9.8f, 100);
		sample(sensors, accelerometer, 30, 30, 9.8f, 100);
		assertEquals(1, shakes);
		sample(sensors, accelerometer, 0, 0, 9.8f, 100);
		sample(sensors, accelerometer, 30, 30, 9.8f, 100);
		assertEquals(1, shakes);
		sample(sensors, accelerometer, 0, 0, 9.8f, 2100);
		assertEquals(1, shakes);
		sample(sensors, accelerometer, 30, 30, 9.8f, 100);
		assertEquals(2, shakes);
	}

	/**
	 * afterMs is slept before the event is sent, so each gap is real time, not just a timestamp
	 * step.
	 */
	private void sample(ShadowSensorManager sensors, Sensor sensor, float x, float y, float z, long afterMs) throws InterruptedException {
		Thread.sleep(afterMs); // the listener reads the wall clock
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor)
				.setValues(new float[] { x, y, z }).setTimestamp(System.nanoTime()).build());
	}
}
