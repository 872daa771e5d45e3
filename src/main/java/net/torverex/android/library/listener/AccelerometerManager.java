package net.torverex.android.library.listener;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * 加速计: reports how far the phone is tilted up from lying flat, from the accelerometer.
 */
public class AccelerometerManager implements SensorEventListener {

	public interface PhoneAngleListener {
		/**
		 * @param degree the tilt from flat in whole degrees: 0 lying flat, 90 held upright
		 * @param acceleration the size of the measured acceleration in m/s²
		 */
		void onGetPhoneAngle(double degree, double acceleration);

		/** There is no accelerometer, or it could not be registered. */
		void onFailRegistering();
	}

	private SensorManager sensorManager;
	private PhoneAngleListener listener;

	public AccelerometerManager(Context context) {
		sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
	}

	/**
	 * @param sensitivity the sensor delay, e.g. 3 = SensorManager.SENSOR_DELAY_NORMAL
	 */
	public void registerListener(int sensitivity, PhoneAngleListener l) {
		unregisterListener();
		Sensor sensor = sensorManager == null ? null : sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		if (sensor == null || !sensorManager.registerListener(this, sensor, sensitivity)) {
			l.onFailRegistering();
			return;
		}
		listener = l;
	}

	public void unregisterListener() {
		if (listener != null) {
			sensorManager.unregisterListener(this);
			listener = null;
		}
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		PhoneAngleListener l = listener;
		if (l == null) {
			return;
		}
		float x = event.values[0], y = event.values[1], z = event.values[2];
		// angle between the screen's normal and gravity, face up or face down alike
		double degree = Math.round(Math.toDegrees(Math.atan2(Math.sqrt(x * x + y * y), Math.abs(z))));
		l.onGetPhoneAngle(degree, Math.sqrt(x * x + y * y + z * z));
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}
