/*
 * Turns the first three values of each sensor event into a screen angle in degrees and maps it to
 * one of four codes (8, 9, 0 or 1). When the code changes, it posts message 888 with the code as
 * arg1 to the handler and then notifies the listener. Repeated readings in the same band send
 * nothing, because the last code is kept in now_orientation.
 */
package com.norlemex.android.sensor;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.os.Handler;

public class OrientationSensorListener implements SensorEventListener {

	/**
	 * Last code reported. It starts at 1, so readings in the 315–45 band send nothing until
	 * another band has been entered first.
	 */
	private int now_orientation = 1;
	private Handler rotateHandler;

	// orientation algorithm
	private static final int _DATA_X = 0;
	private static final int _DATA_Y = 1;
	private static final int _DATA_Z = 2;

	public static final int ORIENTATION_UNKNOWN = -1;
	
	private SensorChangedListener sensorListener;
	
	public OrientationSensorListener(Handler handler,SensorChangedListener sensorChangeListener){
		this.rotateHandler = handler;
		this.sensorListener=sensorChangeListener;
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		final float[] values = event.values;
		int orientation = ORIENTATION_UNKNOWN;
		float X = -values[_DATA_X];
		float Y = -values[_DATA_Y];
		float Z = -values[_DATA_Z];
		float magnitude = X * X + Y * Y;
		// Don't trust the angle if the magnitude is small compared to the z
		// value
		if (magnitude * 4 >= Z * Z) {
			float OneEightyOverPi = 57.29577957855f;
			// For example, X=9.8 and Y=0 give an angle of 0°, so orientation is 90 and falls in
			// the 45–135 band, which is code 8.
			float angle = (float) Math.atan2(-Y, X) * OneEightyOverPi;
			orientation = 90 - Math.round(angle);
			// normalize to 0 - 359 range
			while (orientation >= 360) {
				orientation -= 360;
			}
			while (orientation < 0) {
				orientation += 360;
			}
		}

		// Without a handler nothing is reported and now_orientation never changes. A non-null
		// listener is required whenever a handler is given.
		if (rotateHandler != null) {
			// The bands are open intervals, so exactly 0, 45, 135, 225 or 315, and -1, keep the
			// previous code.
			if (orientation > 45 && orientation < 135) {
				if (now_orientation != 8) {
					now_orientation = 8;
					rotateHandler.obtainMessage(888, now_orientation, 0)
							.sendToTarget();
					sensorListener.onSensorChanged();
				}
			} else if (orientation > 135 && orientation < 225) {
				if (now_orientation != 9) {
					now_orientation = 9;
					rotateHandler.obtainMessage(888, now_orientation, 0)
							.sendToTarget();
					sensorListener.onSensorChanged();
				}
			} else if (orientation > 225 && orientation < 315) {
				if (now_orientation != 0) {
					now_orientation = 0;
					rotateHandler.obtainMessage(888, now_orientation, 0)
							.sendToTarget();
					sensorListener.onSensorChanged();
				}
			} else if ((orientation > 315 && orientation < 360)
					|| (orientation > 0 && orientation < 45)) {
				if (now_orientation != 1) {
					now_orientation = 1;
					rotateHandler.obtainMessage(888, now_orientation, 0)
							.sendToTarget();
					sensorListener.onSensorChanged();
				}
			}
		}
	}
	/**
	 * Carries no data; receivers take the new code from the handler message's arg1.
	 */
	public interface SensorChangedListener {
		void onSensorChanged();
	}

}
