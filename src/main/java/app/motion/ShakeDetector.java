/*
 * Detects shakes from the accelerometer. start picks the threshold and target for the sensor and
 * registers this listener. Each reading is debounced, filtered to strip gravity, and its largest
 * axis residual is compared with the threshold. A counter rises on strong readings and falls on
 * calm ones; the listener fires when it reaches the target, and the count then resets. stop
 * unregisters the listener.
 */
package app.motion;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;

public class ShakeDetector implements SensorEventListener {

	public interface ShakeListener {
		void onShake();
	}
	
	private Context context;
	private ShakeListener listener;
	private SensorManager sensorManager;
	
	private int restThreshold = 6;
	/**
	 * These starting values are overwritten by configure when start runs.
	 */
	private int hitTarget = 5;
	
	/**
	 * Kept across stop and start, because only a completed shake resets it.
	 */
	private int count;
	private int debounceMillis = 100;
	private long lastEventTime;

	/**
	 * Both arrays start at zero, so the first readings after creation leave large residuals. With
	 * a steady 9.81 on one axis, the residuals run about 7.85, then 6.28, then 5.02.
	 */
	private float[] smoothedValues = new float[] { 0f, 0f, 0f};
	private float[] residuals = new float[] {0f,0f,0f};
	
	public ShakeDetector(Context context, ShakeListener listener) {
		this.context = context;
		this.listener = listener;
	}
	
	/**
	 * One sensor-and-model pair gets threshold 5 and target 5; every other device gets 6 and 6.
	 */
	private void configure(Sensor sensor) {
		// lower thresholds for this accelerometer on the GT-I9300
		if (sensor.getName().equals("LSM330DLC 3-axis Accelerometer") && Build.MODEL.equals("GT-I9300")) {
			restThreshold = 5;
			hitTarget = 5;
		} else {
			restThreshold = 6;
			hitTarget = 6;
		}
	}

	/**
	 * Takes the largest signed residual across the axes, truncated to int. So 6.9 counts as 6, and
	 * a reading that is negative on every axis gives a negative peak.
	 */
	private int peakDelta() {
		float maxXY = (residuals[1] > residuals[0]) ? residuals[1] : residuals[0];
		float max = (residuals[2] > maxXY) ? residuals[2] : maxXY;
		return (int)max;
	}
	
	private void lowPassFilter(SensorEvent event) {
		// smoothed values follow gravity, residuals keep the remaining motion
		smoothedValues[0] = smoothedValues[0]*0.8f + event.values[0]*0.19999999f;
		smoothedValues[1] = smoothedValues[1]*0.8f + event.values[1]*0.19999999f;
		smoothedValues[2] = smoothedValues[2]*0.8f + event.values[2]*0.19999999f;
		
		residuals[0] = event.values[0] - smoothedValues[0];
		residuals[1] = event.values[1] - smoothedValues[1];
		residuals[2] = event.values[2] - smoothedValues[2];
	}
	
	public void start() {
		// If the sensor service or accelerometer is missing, detection stays off without any
		// error.
		sensorManager = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
		if (sensorManager != null) {
			Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
			if (sensor != null) {
				configure(sensor);
				// The game rate delivers events faster than the debounce allows, so many readings
				// are dropped and at most about ten per second are evaluated.
				sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
			}
		}
	}

	public void stop() {
		if (sensorManager != null) {
			sensorManager.unregisterListener(this);
		}
	}
	
	@Override
	public void onSensorChanged(SensorEvent event) {
		
		// Uses wall-clock time. Readings within 100 ms of the last accepted one are dropped before
		// filtering, so they never update the filter.
		long eventTime = System.currentTimeMillis();
		// debounce values
		if (eventTime - lastEventTime < debounceMillis) {
			return;
		}
		
		lastEventTime = eventTime;
		
		lowPassFilter(event);
		
		int peak = peakDelta();
		// A negative peak changes nothing, a peak at or above the threshold adds a hit, and
		// anything in between removes one. With a target of 6, hits minus counted calm readings
		// must reach 6 before the listener fires.
		if (peak < 0 || peak >= restThreshold) {
			if (peak >= restThreshold) {
				// hit!
				count++;
				// Checking for equality works because the count resets right after firing.
				if (count == hitTarget) {
					listener.onShake();
					resetCount();
				}
			}
		} else if (count > 0) {
			count--;
		}
	}
	
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		// not used
	}

	private void resetCount() {
		count = 0;
	}
}
