/*
 * Registers for accelerometer readings between start() and stop(). Each reading has its x and y
 * axes turned to match the rotation set by setOrientation(), is converted to roll and pitch in
 * degrees, and is passed to the current listener.
 */
package com.allarix.wp.gl;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.Surface;

/**
 * Turns the accelerometer into the device's tilt: roll (sideways) and pitch (0 lying flat, 90
 * upright), in degrees, for the display's rotation.
 */
public class GravityManager implements SensorEventListener {

	public interface GravityListener {
		void onGravityChanged(float roll, float pitch);
	}

	private final SensorManager mSensorManager;
	private GravityListener mListener;
	private int mRotation = Surface.ROTATION_0;
	private boolean mStarted = false;

	public GravityManager(Context context) {
		mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
	}

	public void setOrientation(int rotation) {
		mRotation = rotation;
	}

	public void setListener(GravityListener listener) {
		mListener = listener;
	}

	/**
	 * On a device without an accelerometer this does nothing and leaves mStarted false; repeated
	 * calls register only once.
	 */
	public synchronized void start() {
		Sensor sensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		if (!mStarted && sensor != null) {
			mSensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
			mStarted = true;
		}
	}

	public synchronized void stop() {
		if (mStarted) {
			mSensorManager.unregisterListener(this);
			mStarted = false;
		}
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		float x = event.values[0];
		float y = event.values[1];
		float z = event.values[2];
		switch (mRotation) {
		case Surface.ROTATION_90:
			x = -event.values[1];
			y = event.values[0];
			break;
		case Surface.ROTATION_180:
			x = -event.values[0];
			y = -event.values[1];
			break;
		case Surface.ROTATION_270:
			x = event.values[1];
			y = -event.values[0];
			break;
		}
		// Lying flat, readings near (0, 0, 9.81) give roll 0 and pitch 0; held upright in
		// portrait, (0, 9.81, 0) gives roll 0 and pitch atan2(9.81, 0) = 90.
		float roll = (float) Math.toDegrees(Math.atan2(x, Math.sqrt(y * y + z * z)));
		float pitch = (float) Math.toDegrees(Math.atan2(y, z));
		// Read once, so the null check and the call see the same listener even if setListener runs
		// meanwhile.
		GravityListener listener = mListener;
		if (listener != null) {
			listener.onGravityChanged(roll, pitch);
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}
