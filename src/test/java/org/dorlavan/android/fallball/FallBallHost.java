package org.dorlavan.android.fallball;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;

/**
 * Plays the device's part around FallBallActivity on the Robolectric host, for the launcher and
 * the tests: the accelerometer, the surface and its callbacks, the clock in 16 ms frames with the
 * main looper idled each frame, touches, and the options menu.
 */
class FallBallHost {
	final ActivityController<FallBallActivity> controller;
	final FallBallActivity activity;
	final FallBallSurfaceView view;
	final Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
	private boolean surface, closed;

	FallBallHost(Bundle saved) {
		shadowOf(sensors()).addSensor(accelerometer);
		controller = Robolectric.buildActivity(FallBallActivity.class).create(saved).start().resume().visible();
		activity = controller.get();
		view = FallBallActivity.mFallBallSurfaceView;
	}

	static SensorManager sensors() {
		return (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
	}

	/** Creates and sizes the surface as a device does, and waits for the engine of that size. */
	void createSurface(int w, int h) {
		SurfaceHolder holder = view.getHolder();
		surface = true;
		for (SurfaceHolder.Callback c : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
			c.surfaceCreated(holder);
			c.surfaceChanged(holder, PixelFormat.RGB_565, w, h);
		}
		waitFor(view::isLoaded);
		// A frame after the size change, so that the engine of this size is the one in use.
		frames(1);
	}

	/** Destroys the surface, which ends the render thread. */
	void destroySurface() {
		if (surface)
			for (SurfaceHolder.Callback c : shadowOf(view).getFakeSurfaceHolder().getCallbacks())
				c.surfaceDestroyed(view.getHolder());
		surface = false;
	}

	/** Runs n frames of 16 ms: the clock moves, the render thread draws, the main looper runs. */
	void frames(int n) {
		for (int i = 0; i < n; i++) {
			long now = SystemClock.uptimeMillis();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
			waitFor(() -> FallBallActivity.clock >= now + 16);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits, with a bound, until the condition holds, idling the main looper meanwhile. */
	static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.yield();
		}
	}

	void touch(int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	void key(int action, int keyCode) {
		activity.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(action, keyCode));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Presses the device's menu key. */
	void menuKey() {
		key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU);
		key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU);
	}

	/** The titles of the items that the options menu shows, or null before it was first opened. */
	String visibleItems() {
		Menu menu = shadowOf(activity).getOptionsMenu();
		if (menu == null)
			return null;
		StringBuilder items = new StringBuilder();
		for (int i = 0; i < menu.size(); i++)
			if (menu.getItem(i).isVisible())
				items.append(items.length() > 0 ? ", " : "").append(menu.getItem(i).getTitle());
		return items.toString();
	}

	/** Picks a shown item of the options menu as a press on it would. */
	void pick(int id) {
		Menu menu = shadowOf(activity).getOptionsMenu();
		assertTrue(menu.findItem(id).isVisible());
		assertTrue(menu.performIdentifierAction(id, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The title and message of the dialog that shows, or null when none does. */
	static String shown() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog != null && dialog.isShowing() ? shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage() : null;
	}

	/** Presses a button of the dialog that shows. */
	static void press(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Leaves the app: pause, the surface goes, stop, the state saved into a given bundle, destroy. */
	void close(Bundle saved) {
		if (closed)
			return;
		closed = true;
		controller.pause();
		destroySurface();
		controller.stop();
		if (saved != null)
			controller.saveInstanceState(saved);
		controller.destroy();
	}

	/** Rotates the device: this activity saves its state and goes, and a new one starts with it. */
	FallBallHost recreate() {
		Bundle saved = new Bundle();
		close(saved);
		FallBallHost next = new FallBallHost(saved);
		next.createSurface(480, 800);
		return next;
	}
}
