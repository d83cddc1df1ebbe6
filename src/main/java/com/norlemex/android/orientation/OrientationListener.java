/*
 * Turns accelerometer readings into one of four screen orientations. Each reading is converted to
 * a clockwise angle from 0 to 359, or -1 when the device lies too flat to judge. When the angle
 * enters a new quadrant, the listener posts message 888 carrying the matching ActivityInfo
 * constant to the UI handler, then calls the callback directly on the sensor thread.
 * lastOrientation is the only state and suppresses repeats of the same orientation.
 */
package com.norlemex.android.orientation;

import android.content.pm.ActivityInfo;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.os.Handler;

public class OrientationListener implements SensorEventListener
{

	/**
	 * 1 is SCREEN_ORIENTATION_PORTRAIT, so holding the device upright at start sends nothing.
	 */
	private int lastOrientation = 1;
	private Handler uiHandler;
	private OrientationCallback orientationHandler;
	
	public OrientationListener(Handler handler, OrientationCallback callback)
	{
		uiHandler = handler;
		this.orientationHandler = callback;
	}

	@Override
	public void onAccuracyChanged(Sensor arg0, int arg1)
	{

	}

	@Override
	public void onSensorChanged(SensorEvent event)
	{
		float x = -event.values[0];
		float y = -event.values[1];
		float z = -event.values[2];
		// Squared length of the reading in the screen plane.
		float magnitude = x * x + y * y;
		// Don't trust the angle if the magnitude is small compared to the z
		// value
		int orientation = -1;
		// The angle is only computed when the in-plane part is at least half of z; otherwise
		// orientation stays -1 and no branch below matches.
		if (magnitude * 4 >= z * z)
		{
			float oneEightyOverPi = 57.29577957855f;
			float angle = (float) Math.atan2(-y, x) * oneEightyOverPi;
			// For x = 9.8 and y = 0 the angle is 0, giving 90 and reverse landscape; for x = 0 and
			// y = -9.8 the angle is 90, giving 0.
			orientation = 90 - Math.round(angle);
			// normalize to 0 - 359 range
			while (orientation >= 360)
			{
				orientation -= 360;
			}
			while (orientation < 0)
			{
				orientation += 360;
			}
		}
		
		// Without a handler, readings are ignored.
		if (uiHandler != null)
		{
			// Exact boundaries such as 0, 45, 135, 225 and 315 match no range and leave the
			// orientation unchanged.
			if (orientation > 45 && orientation < 135)
			{
				if (lastOrientation != ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE)
				{
					lastOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
					uiHandler.obtainMessage(888, lastOrientation, 0).sendToTarget();
					// The message is only queued, so the callback can run before the activity
					// applies the new orientation.
					this.orientationHandler.onOrientationChanged();
				}
			} else if (orientation > 135 && orientation < 225)
			{
				if (lastOrientation != ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT)
				{
					lastOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
					uiHandler.obtainMessage(888, lastOrientation, 0).sendToTarget();
					this.orientationHandler.onOrientationChanged();
				}
			} else if (orientation > 225 && orientation < 315)
			{
				if (lastOrientation != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
				{
					lastOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
					uiHandler.obtainMessage(888, lastOrientation, 0).sendToTarget();
					this.orientationHandler.onOrientationChanged();
				}
			} else if ((orientation > 315 && orientation < 360) || (orientation > 0 && orientation < 45))
			{
				if (lastOrientation != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
				{
					lastOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
					uiHandler.obtainMessage(888, lastOrientation, 0).sendToTarget();
					this.orientationHandler.onOrientationChanged();
				}
			}
		}
	}
	
	/**
	 * Called on the sensor thread each time the orientation changes.
	 */
	public interface OrientationCallback {
		
		public void onOrientationChanged();
	}

}
