package org.dorlavan.android.fallball;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules of the game, driven through render() frame by frame as the render thread drives them. */
@RunWith(RobolectricTestRunner.class)
public class FallBallEngineTest {
	private final Map<Integer, Integer> drawn = new HashMap<>();
	private FallBallEngine engine;

	@Before
	public void setUp() {
		FallBallActivity.rand.setSeed(5);
		FallBallActivity.accel = 0f;
		GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class }, (proxy, method, args) -> {
			if (method.getName().equals("glDrawArrays"))
				drawn.merge((Integer) args[0], 1, Integer::sum);
			return method.getReturnType() == int.class ? 0 : null;
		});
		engine = new FallBallEngine(RuntimeEnvironment.getApplication(), gl, 480, 800);
		engine.resetGame();
	}

	/** One 16 ms frame, with the values that the render loop sets before it. */
	private boolean frame(boolean mWait) {
		FallBallActivity.differenceClock = 16;
		FallBallActivity.speedBlock = 1600;
		FallBallActivity.speedBallX = 3440;
		return engine.render(mWait, false);
	}

	/** Restores the running game with one row moved and the given ball, level and game clock. */
	private void restore(int row, int z, int ballX, int ballZ, float level, long gameClock) {
		Bundle game = engine.saveGame();
		int[] rowZ = ((int[]) game.getSerializable("rowZ")).clone();
		rowZ[row] = z;
		game.putSerializable("rowZ", rowZ);
		game.putInt("ballX", ballX);
		game.putInt("ballZ", ballZ);
		game.putFloat("level", level);
		game.putLong("gameClock", gameClock);
		engine.setGame(game);
	}

	private int[] saved(String key) {
		return (int[]) engine.saveGame().getSerializable(key);
	}

	/** The centre of the first column of the row that is a block, or else a hole. */
	private int column(int row, boolean block) {
		boolean[] blocks = ((boolean[][]) engine.saveGame().getSerializable("rowB"))[row];
		int c = 0;
		while (blocks[c] != block)
			c++;
		return (2 * c - 11) * 65536;
	}

	@Test
	public void theWaitingScreenDrawsTitleMenuAndHighScore() {
		FallBallActivity.highScore = "42";
		assertTrue(frame(true));
		assertTrue(drawn.get(GL10.GL_TRIANGLES) > 0);
		// The menu button, the two labels and one quad a digit.
		assertEquals(5, (int) drawn.get(GL10.GL_TRIANGLE_STRIP));
	}

	@Test
	public void theLevelHoldsAtTheHighestThresholdPassed() {
		for (int level = 2; level <= 4; level++) {
			int threshold = new int[] { 5000, 15000, 25000 }[level - 2];
			restore(0, 917504, 0, 393216, level - 1, threshold - 10);
			for (int i = 0; i < 3; i++) {
				frame(false);
				assertEquals(level, engine.saveGame().getFloat("level"), 0f);
			}
		}
	}

	@Test
	public void everyNewRowKeepsAHoleNarrowedByTheBall() {
		for (int n = 0; n < 50; n++) {
			engine.resetGame();
			Bundle game = engine.saveGame();
			boolean[][] rowB = (boolean[][]) game.getSerializable("rowB");
			int[][][] holes = (int[][][]) game.getSerializable("holeRanges");
			for (int row = 0; row < 6; row++) {
				int j = 0;
				for (int c = 0; c < 12; c++) {
					if (rowB[row][c] || (c > 0 && !rowB[row][c - 1]))
						continue;
					int end = c;
					while (end < 11 && !rowB[row][end + 1])
						end++;
					// A run of holes from its left edge to its right one, less 0.375 at each end.
					assertEquals((2 * c - 12) * 65536 + 24576, holes[row][j][0]);
					assertEquals((2 * end - 10) * 65536 - 24576, holes[row][j][1]);
					j++;
				}
				assertTrue(j > 0);
			}
		}
	}

	@Test
	public void aRowPastMinusTenWrapsToFourteenWithItsOvershoot() {
		restore(5, -655000, 0, 393216, 1, 0);
		frame(false);
		assertEquals(917504 - 1240, saved("rowZ")[5]);
		assertEquals(65536, saved("rowA")[5]);
	}

	@Test
	public void theBallRidesABlockAndFallsThroughAHole() {
		restore(2, 393216, column(2, true), 393216, 1, 0);
		frame(false);
		frame(false);
		assertEquals(saved("rowZ")[2], engine.saveGame().getInt("ballZ"));

		int hole = column(2, false);
		restore(2, 393216, hole, 393216, 1, 0);
		frame(false);
		frame(false);
		assertEquals(393216 + 3200, engine.saveGame().getInt("ballZ"));
		int[] range = saved("ballInHoleRange");
		assertTrue(range[0] < hole && hole < range[1]);
	}

	@Test
	public void theBallStopsAtTheOuterColumns() {
		for (int side = -1; side <= 1; side += 2) {
			// At z 12.2 no row is under the ball.
			restore(0, 917504, side * 710000, 800000, 1, 0);
			FallBallActivity.accel = side * 7f;
			frame(false);
			assertEquals(side * 720896, engine.saveGame().getInt("ballX"));
		}
	}

	@Test
	public void theHighScoreIsRaisedOnlyWhenBeaten() {
		for (String[] scores : new String[][] { { "100", "123" }, { "200", "200" } }) {
			engine.resetGame();
			FallBallActivity.highScore = scores[0];
			// The lowest row carries the ball below -9.5.
			restore(5, -621000, column(5, true), -620000, 1, 12345);
			assertFalse(frame(false));
			assertEquals(scores[1], FallBallActivity.highScore);
		}
	}
}
