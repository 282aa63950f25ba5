package org.dorlavan.android.fallball;

import java.nio.IntBuffer;
import java.util.Arrays;

import javax.microedition.khronos.opengles.GL10;

/**
 * The waiting screen's title, FALL over BALL, in dot letters three dots wide and five high. Every
 * dot is a small Sphere, laid out in the plane that faces render()'s waiting camera, which looks
 * from (0, 7, 7) towards (0, 5, 0). FALL takes the white texture and BALL the ball's.
 */
public class Letters {
	private static final String[] WORDS = { "FALL", "BALL" };
	private static final String GLYPHS = "FALB";
	// Rows from the top, three bits a row with the left column highest.
	private static final int[][] ROWS = {
		{ 7, 4, 6, 4, 4 },
		{ 2, 5, 7, 5, 5 },
		{ 4, 4, 4, 4, 7 },
		{ 6, 5, 6, 5, 6 } };
	// Dots are 0.6 apart, so a word's 15 columns span 8.4 of the 11.6 that the frustum shows across
	// at (0, 5, 0). Each dot is a sphere of radius 0.27.
	private static final float STEP = 0.6f;
	private static final int DOT = 17694;

	private GL10 gl;
	private int[] textures;
	// x, y, z of each word's dots
	private int[][] dots;
	private IntBuffer mVertexBuffer;
	private IntBuffer mNormalBuffer;
	private IntBuffer mTexBuffer;
	private int mVertexCount;

	Letters(GL10 g, int texBall, int texWhite) {
		gl = g;
		textures = new int[] { texWhite, texBall };
		mVertexBuffer = IntBuffer.wrap(Sphere.vertices);
		mNormalBuffer = IntBuffer.wrap(Sphere.normals);
		mTexBuffer = IntBuffer.wrap(Sphere.texs);
		mVertexCount = Sphere.vertices.length / 3;

		// The plane's up direction is (0, 7, -2) over its length, square to the line of sight.
		double len = Math.sqrt(53);
		dots = new int[WORDS.length][];
		for (int k = 0; k < WORDS.length; k++) {
			IntBuffer word = IntBuffer.allocate(WORDS[k].length() * 15 * 3);
			for (int l = 0; l < WORDS[k].length(); l++) {
				int[] rows = ROWS[GLYPHS.indexOf(WORDS[k].charAt(l))];
				for (int r = 0; r < 5; r++) {
					for (int c = 0; c < 3; c++) {
						if ((rows[r] >> (2 - c) & 1) == 0)
							continue;
						// Eleven rows in all, a blank one between the words, centred on (0, 5, 0).
						float x = (l * 4 + c - 7) * STEP;
						float y = (5 - (k * 6 + r)) * STEP;
						word.put(FallBallActivity.FloatToFixed(x));
						word.put(FallBallActivity.DoubleToFixed(5 + y * 7 / len));
						word.put(FallBallActivity.DoubleToFixed(-y * 2 / len));
					}
				}
			}
			dots[k] = Arrays.copyOf(word.array(), word.position());
		}
	}

	public void draw() {
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glEnableClientState(GL10.GL_NORMAL_ARRAY);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glEnable(GL10.GL_TEXTURE_2D);
		gl.glVertexPointer(3, GL10.GL_FIXED, 0, mVertexBuffer);
		gl.glNormalPointer(GL10.GL_FIXED, 0, mNormalBuffer);
		gl.glTexCoordPointer(2, GL10.GL_FIXED, 0, mTexBuffer);

		for (int k = 0; k < dots.length; k++) {
			gl.glBindTexture(GL10.GL_TEXTURE_2D, textures[k]);
			for (int i = 0; i < dots[k].length; i += 3) {
				gl.glPushMatrix();
				gl.glTranslatex(dots[k][i], dots[k][i + 1], dots[k][i + 2]);
				gl.glScalex(DOT, DOT, DOT);
				gl.glDrawArrays(GL10.GL_TRIANGLES, 0, mVertexCount);
				gl.glPopMatrix();
			}
		}

		gl.glDisable(GL10.GL_TEXTURE_2D);
		gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glDisableClientState(GL10.GL_NORMAL_ARRAY);
		gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
	}
}
