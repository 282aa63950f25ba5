/*
 * Keeps the latest first-axis accelerometer reading through the legacy SensorListener interface.
 * enable registers the listener and disable removes it. getValue returns whatever onSensorChanged
 * last stored, or 0 before any reading arrives.
 */
package org.dorlavan.android.fallball;

import android.content.Context;
import android.hardware.SensorListener;
import android.hardware.SensorManager;

public class AccelerometerReader {
	SensorListener listener = new SensorListener(){
		@Override
		public void onAccuracyChanged(int sensor, int accuracy) {
		}
		@Override
		public void onSensorChanged(int sensor, float[] values) {
			if( sensor == SensorManager.SENSOR_ACCELEROMETER )
				data = values[0];
		}};
	private SensorManager manager;
	private float data;
	public AccelerometerReader( Context context ){
		// The manager may be null, so enable and disable both check it before use.
		manager = (SensorManager)context.getSystemService( Context.SENSOR_SERVICE );
		data = 0f;
	}
	public void enable(){
		if( manager != null ){
			manager.registerListener( listener, SensorManager.SENSOR_ACCELEROMETER );
		}
	}
	public void disable(){
		if( manager != null ){
			manager.unregisterListener( listener );
		}
	}
	public float getValue(){
		return data;
	}
}
