/*
 * Checks on a 480x800 surface how input becomes FallBallActivity.accelTouch and accel: a touch
 * steers by its x distance from the centre, except on the bottom-left menu button; a d-pad key
 * holds 7 its way until its own release; tilt is scaled and clamped; and a touch wins over tilt.
 * The last test creates and destroys the surface ten times from a second thread and checks every
 * call returns.
 */
package org.dorlavan.android.fallball;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.view.MotionEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;

/** How touches, keys and tilt become the ball's steer, on a 480x800 surface. */
@RunWith(RobolectricTestRunner.class)
public class FallBallSurfaceViewTest {
	private FallBallHost host;

	@Before
	public void setUp() {
		host = new FallBallHost(null);
		host.createSurface(480, 800);
	}

	@After
	public void tearDown() {
		host.close(null);
	}

	@Test
	public void touchSteersByItsDistanceFromCentreAndTheCornerOpensTheMenu() {
		host.touch(MotionEvent.ACTION_DOWN, 0, 400);
		// x 0 is 240 pixels left of centre, at 30 pixels a unit: -240 / 30 = -8, and 480 gives +8.
		assertEquals(-8f, FallBallActivity.accelTouch, 0f);
		host.touch(MotionEvent.ACTION_MOVE, 480, 400);
		assertEquals(8f, FallBallActivity.accelTouch, 0f);
		host.touch(MotionEvent.ACTION_UP, 480, 400);
		assertEquals(0f, FallBallActivity.accelTouch, 0f);

		// The bottom 40 pixels, but right of the menu button.
		host.touch(MotionEvent.ACTION_DOWN, 150, 790);
		// (150 - 240) / 30 = -3: this touch steered and opened no menu.
		assertEquals(-3f, FallBallActivity.accelTouch, 0f);
		host.touch(MotionEvent.ACTION_UP, 150, 790);
		assertNull(host.visibleItems());
		host.touch(MotionEvent.ACTION_DOWN, 100, 760);
		assertEquals(0f, FallBallActivity.accelTouch, 0f);
		assertEquals("Play, About, Exit", host.visibleItems());
	}

	@Test
	public void theSteerIsClampedToSeven() {
		shadowOf(FallBallHost.sensors()).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(host.accelerometer).setValues(new float[] { -10f, 0f, 0f }).setTimestamp(1).build());
		host.frames(1);
		// The sensor's -10 gives 20 at -2 a unit, clamped to 7.
		assertEquals(7f, FallBallActivity.accel, 0f);
		// A touch steers over the tilt.
		host.touch(MotionEvent.ACTION_DOWN, 0, 400);
		host.frames(1);
		// The touch's -8 is clamped to -7 and replaces the tilt's 7.
		assertEquals(-7f, FallBallActivity.accel, 0f);
	}

	@Test
	public void aKeyReleaseClearsOnlyItsOwnTilt() {
		host.key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT);
		host.key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT);
		host.key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT);
		// Releasing right leaves the left key's -7 in place.
		assertEquals(-7f, FallBallActivity.accelTouch, 0f);
		host.key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_LEFT);
		assertEquals(0f, FallBallActivity.accelTouch, 0f);
	}

	@Test
	public void aSurfaceDestroyedRightAfterItsCreationEndsItsRenderThread() throws InterruptedException {
		host.destroySurface();
		Thread device = new Thread(() -> {
			for (int i = 0; i < 10; i++) {
				host.view.surfaceCreated(host.view.getHolder());
				host.view.surfaceDestroyed(host.view.getHolder());
			}
		});
		device.start();
		// A bounded join, so a thread stuck in those calls fails the assertion instead of hanging
		// the test.
		device.join(10000);
		assertFalse(device.isAlive());
	}
}
