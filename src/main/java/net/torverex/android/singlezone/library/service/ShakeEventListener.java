/*
 * Detects shakes from the accelerometer and reports them to one OnShakeListener. The constructor
 * calls start, which registers this object at SENSOR_DELAY_GAME when a SensorManager and an
 * accelerometer exist. onSensorChanged evaluates samples at least 70 ms apart and compares the
 * summed axes with the previous sample. It fires onShake when the rate passes 2500 and 2000 ms
 * have gone by since the last delivered shake.
 */
package net.torverex.android.singlezone.library.service;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * 手机晃动监听 传感器 . 
 */
public class ShakeEventListener implements SensorEventListener {
	/** 速度阈值;当摇晃速度达到这值后产生作用 */
	private static final int SHAKE_THRESHOLD = 2500;
	/**
	 * Minimum milliseconds between evaluated samples.
	 */
	private static final int SHAKE_INTERVAL_TIME=70;
	/**
	 * Minimum milliseconds between two delivered shakes.
	 */
	private static final int INTERVAL_TIME=2000;

	/**
	 * Static, so all instances share one sample clock; starting at 0, the first sample's elapsed
	 * time is huge and its speed near zero.
	 */
	private static long lastTime = 0;
	private SensorManager sensorManager;
	private Context mContext;
	private Sensor sensor;
	/** 手机上一个位置时重力感应x, y, z轴的坐标 */
	private float mLastX = -1.0f, mLastY = -1.0f, mLastZ = -1.0f;

	private OnShakeListener mShakeListener;

	private long mLastShakeTime;

	public ShakeEventListener(Context c) {
		mContext = c;
		start();
	}

	public void start() {
		// 获得传感器管理器
		sensorManager = (SensorManager) mContext
				.getSystemService(Context.SENSOR_SERVICE);
		if (sensorManager != null) {
			// 获得加速度传感器
			sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		}
		// 注册
		if (sensor != null) {
			registerSensorListener();
		}
	}

	public  void unregisterSensorListener() {
			sensorManager.unregisterListener(this);
	}

	public void registerSensorListener(){
		sensorManager.registerListener(this, sensor,
				SensorManager.SENSOR_DELAY_GAME);
	}

	public void setOnShakeListener(OnShakeListener listener) {
		mShakeListener = listener;
	}


	public void onSensorChanged(SensorEvent event) {
		// 传感器信息改变时执行该方法
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            long currTime = System.currentTimeMillis();
            // 每70毫秒检测一次
            if ((currTime - lastTime) >= SHAKE_INTERVAL_TIME) {
                long diffTime = (currTime - lastTime);
                // Only the change in the summed axes counts: a sum going from 9.8 to 30 over 80 ms
                // gives 20.2 / 80 * 10000 = 2525, above the threshold.
                float speed = Math.abs(event.values[0] + event.values[1] + event.values[2] - mLastX
                        - mLastY - mLastZ)
                        / diffTime * 10000;
                if (speed > SHAKE_THRESHOLD) {
                    if (currTime - mLastShakeTime >= INTERVAL_TIME) {
                        // mLastShakeTime moves only when a listener is set, so the 2000 ms gap
                        // counts from delivered shakes.
                        if (mShakeListener != null) {
                            // 这里对摇晃的时间间隔做了限制
                            mLastShakeTime = currTime;
                            mShakeListener.onShake();
                        }
                    }
                }
                // The baseline advances on every evaluated sample, shake or not.
                lastTime = currTime;
                mLastX = event.values[0];
                mLastY = event.values[1];
                mLastZ = event.values[2];
            }
        }
    }

	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}

	public interface OnShakeListener {
		public void onShake();
	}

}
