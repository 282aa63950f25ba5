package org.dorlavan.android.fallball;

import android.content.Context;
import android.content.DialogInterface;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the game on the Robolectric host and plays one round: opens the menu with the on-screen
 * button, picks Play, lets the ball ride with the device held flat until the game is over, and
 * presses ok. Run it with: mvn -q test -Dtest=FallBallLaunch
 */
@RunWith(RobolectricTestRunner.class)
public class FallBallLaunch {
	@Test
	public void launch() {
		FallBallHost host = new FallBallHost(null);
		host.createSurface(480, 800);
		host.touch(MotionEvent.ACTION_DOWN, 20, 790);
		System.out.println("Menu: " + host.visibleItems());

		host.pick(4);
		FallBallHost.waitFor(() -> {
			host.frames(10);
			return FallBallHost.shown() != null;
		});
		System.out.println("Dialog: " + FallBallHost.shown());
		FallBallHost.press(DialogInterface.BUTTON_POSITIVE);

		host.close(null);
		System.out.println("High score stored: " + host.activity.getSharedPreferences(FallBallActivity.HIGH_NAME, Context.MODE_PRIVATE).getString("highScore", null));
	}
}
