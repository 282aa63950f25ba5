/*
 * Drives FallBallActivity end to end through FallBallHost, acting as the player and the device:
 * touches, keys, accelerometer events, menu picks and dialog buttons go in, and the saved game
 * Bundle, the dialog text and the activity's static fields are checked. setUp stores the high
 * score and seeds FallBallActivity.rand before the host builds the activity. tearDown closes
 * whatever host the field holds at the end, so tests that swap in a new host by recreate() or by
 * building one still leave a closed activity behind.
 */
package org.dorlavan.android.fallball;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.hardware.SensorEvent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.util.Arrays;
import java.util.TreeSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;

/** The game, played through the activity as a player and the device play it. */
@RunWith(RobolectricTestRunner.class)
public class FallBallActivityTest {
	private FallBallHost host;

	@Before
	public void setUp() {
		// Both are set before new FallBallHost, because the host's constructor creates, starts and
		// resumes the activity that reads them.
		FallBallActivity.rand.setSeed(3);
		prefs().edit().putString("highScore", "42").commit();
		host = new FallBallHost(null);
	}

	@After
	public void tearDown() {
		// close() returns at once on a host already closed, so tests that closed it themselves
		// pass through here harmlessly.
		host.close(null);
	}

	private static SharedPreferences prefs() {
		// The same preferences file and key that the activity's high score is stored under.
		return RuntimeEnvironment.getApplication().getSharedPreferences(FallBallActivity.HIGH_NAME, Context.MODE_PRIVATE);
	}

	private FallBallEngine engine() {
		return host.view.getEngine();
	}

	private long gameClock() {
		return host.view.saveGame().getLong("gameClock");
	}

	/** Every value of the saved game, as text. */
	private String game() {
		// A TreeSet fixes the key order, and deepToString on a one-element array prints array
		// values by content, so two equal games give equal strings.
		Bundle game = host.view.saveGame();
		StringBuilder text = new StringBuilder();
		for (String key : new TreeSet<>(game.keySet()))
			text.append(key).append(Arrays.deepToString(new Object[] { game.get(key) }));
		return text.toString();
	}

	/** Loads the surface and opens the menu with the on-screen button. */
	private void openMenu() {
		host.createSurface(480, 800);
		// The bottom-left corner holds the on-screen menu button; FallBallSurfaceViewTest shows a
		// touch at (150, 790) steers instead.
		host.touch(MotionEvent.ACTION_DOWN, 20, 790);
	}

	private void play() {
		openMenu();
		// Item 4 is Play; the tests also use 1 Pause, 2 End Game, 3 Exit and 5 About.
		host.pick(4);
	}

	@Test
	public void launchWaitsWithTheStoredHighScore() {
		host.createSurface(480, 800);
		long clock = FallBallActivity.clock;
		host.frames(2);
		assertEquals("42", FallBallActivity.highScore);
		assertTrue(host.view.isLoaded() && host.view.getmWait());
		// frames() waits for each 16 ms step to reach FallBallActivity.clock, so two frames add
		// exactly 32.
		assertEquals(clock + 32, FallBallActivity.clock);
	}

	@Test
	public void theMenuShowsNothingBeforeTheSurfaceLoads() {
		host.menuKey();
		// An empty string, not null: the menu key created the menu, but it shows no item.
		assertEquals("", host.visibleItems());
	}

	@Test
	public void theMenuShowsWhatTheStateOffers() {
		openMenu();
		assertEquals("Play, About, Exit", host.visibleItems());
		host.pick(4);
		host.menuKey();
		assertEquals("Pause, End Game", host.visibleItems());
	}

	@Test
	public void playMovesTheRowsAndRaisesScoreAndLevel() {
		play();
		int[] rows = ((int[]) host.view.saveGame().getSerializable("rowZ")).clone();
		host.frames(320);
		Bundle game = host.view.saveGame();
		assertFalse(host.view.getmWait());
		// 320 frames of 16 ms are 5120 ms, past the 5000 that FallBallEngineTest shows raises
		// level 1 to 2 and short of 15000 for level 3.
		assertTrue(engine().getScore() >= 51);
		assertEquals(2f, game.getFloat("level"), 0f);
		int[] now = (int[]) game.getSerializable("rowZ");
		// The lowest row has wrapped to the top.
		assertTrue(now[5] > rows[5] && now[0] < rows[0]);
	}

	@Test
	public void tiltTouchAndKeysSteerTheBall() {
		play();
		SensorEvent tilt = SensorEventBuilder.newBuilder().setSensor(host.accelerometer)
				.setValues(new float[] { 1.5f, 0f, 9.8f }).setTimestamp(1).build();
		shadowOf(FallBallHost.sensors()).sendSensorEventToListeners(tilt);
		host.frames(2);
		// The steer is -2 times the sensor's x value: 1.5 gives -3.
		assertEquals(-3f, FallBallActivity.accel, 0f);
		int ballX = host.view.saveGame().getInt("ballX");
		assertTrue(ballX < 0);
		// Tilt goes back to flat, so the touch below steers alone.
		tilt.values[0] = 0f;
		shadowOf(FallBallHost.sensors()).sendSensorEventToListeners(tilt);

		host.touch(MotionEvent.ACTION_DOWN, 330, 400);
		host.frames(2);
		// The touch is 90 pixels right of the centre of 480, at 30 pixels a unit: (330 - 240) / 30
		// = 3.
		assertEquals(3f, FallBallActivity.accel, 0f);
		assertTrue(host.view.saveGame().getInt("ballX") > ballX);
		host.touch(MotionEvent.ACTION_UP, 330, 400);
		host.frames(1);
		ballX = host.view.saveGame().getInt("ballX");

		host.key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT);
		host.frames(2);
		// A held d-pad key steers at the limit of 7 in its direction.
		assertEquals(-7f, FallBallActivity.accel, 0f);
		assertTrue(host.view.saveGame().getInt("ballX") < ballX);
	}

	@Test
	public void gameOverShowsTheScoreAndRaisesTheHighScore() {
		// With a stored high score of 0, any score beats it; the new host is needed because the
		// activity reads the score when it starts.
		prefs().edit().putString("highScore", "0").commit();
		host.close(null);
		host = new FallBallHost(null);
		play();
		FallBallHost.waitFor(() -> {
			host.frames(10);
			return FallBallHost.shown() != null;
		});
		assertEquals("Game Over: Score: " + engine().getScore(), FallBallHost.shown());
		assertEquals(Integer.toString(engine().getScore()), FallBallActivity.highScore);
		FallBallHost.press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(host.view.getmWait());
	}

	@Test
	public void pauseFreezesTheGameClockUntilResume() {
		play();
		host.frames(10);
		host.menuKey();
		host.pick(1);
		assertEquals("Game Paused: ", FallBallHost.shown());
		long paused = gameClock();
		host.frames(50);
		assertEquals(paused, gameClock());
		FallBallHost.press(DialogInterface.BUTTON_POSITIVE);
		host.frames(50);
		// Fifty frames are 800 ms, all of which the resumed game clock must count.
		assertTrue(gameClock() >= paused + 800);

		// Leaving the app in a game brings it back paused.
		host.controller.pause().resume();
		assertEquals("Game Paused: ", FallBallHost.shown());
		// The negative button ends the paused game instead of resuming it.
		FallBallHost.press(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(host.view.getmWait());
		assertFalse(FallBallActivity.paused);
	}

	@Test
	public void endGameReturnsToTheWaitingScreen() {
		play();
		host.frames(5);
		host.menuKey();
		host.pick(2);
		assertTrue(host.view.getmWait());
	}

	@Test
	public void aboutShowsItsDialogAndRotatingTwiceAfterItKeepsRunning() {
		openMenu();
		host.pick(5);
		assertEquals("FallBall v.1.0: sample games\nwww.games.example", FallBallHost.shown());
		FallBallHost.press(DialogInterface.BUTTON_POSITIVE);
		host = host.recreate();
		host = host.recreate();
		assertTrue(host.view.isLoaded());
	}

	@Test
	public void exitFinishesTheActivity() {
		openMenu();
		host.pick(3);
		// Item 3 is Exit.
		assertTrue(host.activity.isFinishing());
	}

	@Test
	public void theHighScoreIsWrittenOnStopAndReadBack() {
		// Cleared so that the value found after close() can only have been written by the activity
		// on stop.
		prefs().edit().clear().commit();
		host.close(null);
		assertEquals("42", prefs().getString("highScore", null));
		host = new FallBallHost(null);
		assertEquals("42", FallBallActivity.highScore);
	}

	@Test
	public void aRunningGameSurvivesRotationBehindThePause() {
		play();
		host.frames(100);
		String before = game();
		// recreate() saves the state into a Bundle and starts a new activity from it, as a
		// rotation does.
		host = host.recreate();
		assertEquals(before, game());
		assertEquals("Game Paused: ", FallBallHost.shown());

		FallBallHost.press(DialogInterface.BUTTON_NEGATIVE);
		// Once the game has ended, a rotation comes back to the waiting screen with no pause
		// dialog.
		host = host.recreate();
		assertTrue(host.view.getmWait());
		assertNotEquals("Game Paused: ", FallBallHost.shown());
	}
}
