/*
 * Runs one falling-ball game on an OpenGL ES 1.x context. Six rows of twelve blocks scroll toward
 * -z; the ball rides a row unless it is over a hole, and the game ends when it is carried behind z
 * = -9.5. The constructor sets up GL state, textures, lighting and the shared block geometry, then
 * builds rows from that geometry, and resetGame sets the start positions. Each render call either
 * shows the waiting screen, or advances one step (move, with collide and newRow under it), draws
 * the shadow, ball and rows, then the HUD and clock. Row state sits in parallel arrays indexed 0
 * to 5, and saveGame and setGame round-trip it through a Bundle.
 */
package org.dorlavan.android.fallball;

import static org.dorlavan.android.fallball.FallBallActivity.ONE;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLU;
import android.os.Bundle;

import java.nio.Buffer;
import java.nio.IntBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * Game state and drawing for the falling-ball game. Positions, colours and light values are 16.16
 * fixed point for the GL_FIXED and ...x calls, so ONE (65536) is 1.0.
 */
public class FallBallEngine {

	private Context context;
	private GL10 gl;

	// Screen size and aspect ratio
	private int w, h;
	/**
	 * Screen ratios passed to the HUD and the frustum; the constructor sets whichever is smaller
	 * to 1.
	 */
	private float hw, wh;

    // FPS globals
    private int fps, fpsCount, fpsTime;

    // Game info
	private float level;
	private boolean gameover;
	/**
	 * Sum of FallBallActivity.differenceClock over played frames; the score is this value divided
	 * by 100, and the level steps up from it.
	 */
	private long gameClock;
	
	// Drawables
	private FallBallHud mHud;
	private Letters mLetters;

	// Ball
	private int ballX, ballZ, ballScale, ballAlpha;
	/**
	 * The [min, max] x bounds of the hole the ball last entered; equal values (0, 0) mean no hole.
	 * While the bounds are nonzero, move keeps the ball between them.
	 */
	private int[] ballInHoleRange;
	private int mBallvertexCount;
	private int ballBounceY, ballBounceVelocity;
	private IntBuffer mBallVertexBuffer;
	private IntBuffer mBallNormalBuffer;
	private IntBuffer mBallTexBuffer;

	// Rows
	private int[] rowZ, rowA;
	/**
	 * True where a row has a solid block, 12 columns per row.
	 */
	private boolean[][] rowB;
	/**
	 * Up to six [min, max] x ranges per row that the ball can fall through, ended by an entry with
	 * equal ends. Six is enough because 12 columns can hold at most six separate gaps.
	 */
	private int[][][] holeRanges;
	private IntBuffer[] mRowIndices;
	/**
	 * Holds copies of the solid blocks' vertices only, so capacity / 3 is that row's vertex count.
	 */
	private IntBuffer[] mRowVertices;
	/**
	 * Template with all 12 blocks, 90 ints each; newRow copies from it.
	 */
	private IntBuffer mRowVertsBuffer;
	private IntBuffer mRowNormsBuffer;
	private IntBuffer mRowTexsBuffer;

	// Shadow
	private IntBuffer mShadowVertexBuffer;
	private IntBuffer mShadowColorBuffer;
	private IntBuffer mShadowNormalBuffer;

	private IntBuffer lightAmbient, lightOne, lightPos;

	// Textures
	private int texBlock[], texBall[], texWhite[], texLetters[], texHigh[], texMenus[];

	// Constructor
	FallBallEngine(Context con, GL10 g, int width, int height) {
		context = con;
		gl = g;
		// Ball bounce
		ballBounceY = 0;
		ballBounceVelocity = 2800;
		// Screen size and aspect ratio
		w = width;
		h = height;
		hw = (float) h / (float) w;
		wh = (float) w / (float) h;
		// For example, 800x480 gives wh = 1.667 and hw = 0.6; wh is larger, so hw becomes 1.
		if (wh > hw)
			hw = 1f;
		else
			wh = 1f;
		initGLs();
		loadTextures();
		initLighting();
		// initBuffers must run before initRows because newRow copies vertices from
		// mRowVertsBuffer. Level and ballScale are still 0 here, so these first rows use maxR 200
		// and unnarrowed holes until resetGame rebuilds them.
		initBuffers();
		initRows();

		// Uses texture names made by loadTextures, so it must come after that call.
		mHud = new FallBallHud(g, texLetters[0], texHigh[0], texMenus[0], hw, wh);
		mLetters = new Letters(g, texBall[0], texWhite[0]);
	}

	/**
	 * A null Bundle leaves all state unchanged. Ball alpha and scale are not stored, so they
	 * return to full opacity and half size.
	 */
	public void setGame(Bundle savedGameState) {
		if (savedGameState != null) {
			rowB = (boolean[][]) savedGameState.getSerializable("rowB");
			rowZ = (int[]) savedGameState.getSerializable("rowZ");
			rowA = (int[]) savedGameState.getSerializable("rowA");
			holeRanges = (int[][][]) savedGameState.getSerializable("holeRanges");
			ballX = savedGameState.getInt("ballX");
			ballZ = savedGameState.getInt("ballZ");
			ballInHoleRange = (int[]) savedGameState.getSerializable("ballInHoleRange");
			level = savedGameState.getFloat("level");
			gameClock = savedGameState.getLong("gameClock");

			ballAlpha = ONE;
			ballScale = 32768;
		}
	}

	/**
	 * Ball alpha, ball scale and the gameover flag are not stored.
	 */
	public Bundle saveGame() {
		Bundle savedGameState = new Bundle();
		savedGameState.putSerializable("rowB", rowB);
		savedGameState.putSerializable("rowZ", rowZ);
		savedGameState.putSerializable("rowA", rowA);
		savedGameState.putSerializable("holeRanges", holeRanges);
		savedGameState.putInt("ballX", ballX);
		savedGameState.putInt("ballZ", ballZ);
		savedGameState.putSerializable("ballInHoleRange", ballInHoleRange);
		savedGameState.putFloat("level", level);
		savedGameState.putLong("gameClock", gameClock);

		return savedGameState;
	}

	private void loadTextures() {
		texBlock = new int[1];
		gl.glGenTextures(1, texBlock, 0);
		uploadTexture(loadImage(context, R.raw.block), texBlock[0], 32);
		texBall = new int[1];
		gl.glGenTextures(1, texBall, 0);
		uploadTexture(loadImage(context, R.raw.ball), texBall[0], 8);
		texWhite = new int[1];
		gl.glGenTextures(1, texWhite, 0);
		uploadTexture(loadImage(context, R.raw.white), texWhite[0], 8);
		texLetters = new int[1];
		gl.glGenTextures(1, texLetters, 0);
		uploadTexture(loadImage(context, R.raw.letters), texLetters[0], 64);
		texHigh = new int[1];
		gl.glGenTextures(1, texHigh, 0);
		uploadTexture(loadImage(context, R.raw.high), texHigh[0], 256);
		texMenus = new int[1];
		gl.glGenTextures(1, texMenus, 0);
		uploadTexture(loadImage(context, R.raw.menus), texMenus[0], 64);
	}

	private static IntBuffer loadImage(Context con, int resId) {
		Bitmap lbitmap = BitmapFactory.decodeResource(con.getResources(), resId);
		int iw = lbitmap.getWidth(), ih = lbitmap.getHeight();
		int[] pix1 = new int[iw * ih], pix2 = new int[iw * ih];
		lbitmap.getPixels(pix1, 0, iw, 0, 0, iw, ih);
		// convert to texture format by swapping red and blue
		int index = 0;
		for (int y = 0; y < ih; y++) {
			for (int x = 0; x < iw; x++) {
				// Moves red to the low byte and blue to bits 16 to 23, keeping alpha and green in
				// place; for example, 0xFF112233 becomes 0xFF332211.
				int r = (pix1[y * iw + x] >> 16) & 0xff;
				int b = (pix1[y * iw + x] << 16) & 0xff0000;
				int ag = (pix1[y * iw + x] & 0xff00ff00);
				pix2[index++] = r | b | ag;
			}
		}
		IntBuffer lbuffer = IntBuffer.wrap(pix2);
		lbuffer.position(0);
		return lbuffer;
	}

	/**
	 * Uploads a square texture read as size rows of size pixels, so size should equal the bitmap's
	 * edge length. The sizes used are powers of two, as OpenGL ES 1.x requires.
	 */
	private void uploadTexture(Buffer lbuffer, int texture, int size) {
		gl.glBindTexture(GL10.GL_TEXTURE_2D, texture);
		gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
		gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
		gl.glTexImage2D(GL10.GL_TEXTURE_2D, 0, GL10.GL_RGBA, size, size, 0, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, lbuffer);
	}

	public void initGLs() {
		// Set the background color to black
		gl.glClearColor(0f, 0f, 0f, 1f);
		// Improve rendering speed
		gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_FASTEST);
		gl.glHint(GL10.GL_LINE_SMOOTH_HINT, GL10.GL_FASTEST);
		// Enable depth testing
		gl.glEnable(GL10.GL_DEPTH_TEST);
		gl.glDisable(GL10.GL_DITHER);
		// Enable Culling
		gl.glCullFace(GL10.GL_BACK);
		// The blend function set below is additive (source times its alpha, plus all of the
		// destination), so faded objects brighten what lies behind them. A line width of 131072 is
		// 2.0 in fixed point.
		gl.glEnable(GL10.GL_CULL_FACE);
		// Set the blend function for transparency
		gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE);
		// Set default line width
		gl.glLineWidthx(131072);
	}

	private void initLighting() {
		lightAmbient = IntBuffer.wrap(new int[] { 0, 0, 0, ONE });
		lightOne = IntBuffer.wrap(new int[] { ONE, ONE, ONE, ONE });
		// A w of ONE makes this a positional light at (0, 12, 10), not a directional one.
		lightPos = IntBuffer.wrap(new int[] { 0, FallBallActivity.IntToFixed(12), FallBallActivity.IntToFixed(10), ONE });
		
		gl.glEnable(GL10.GL_LIGHTING);
		gl.glEnable(GL10.GL_LIGHT0);

		gl.glColor4x(ONE, ONE, ONE, ONE);
	}

	/**
	 * Called every frame because doHudLighting and the fade paths in draw turn lighting off. The
	 * light's ambient is zero, so faces turned away from the light come out black.
	 */
	private void do3dLighting() {
		gl.glEnable(GL10.GL_LIGHTING);
		gl.glEnable(GL10.GL_LIGHT0);
		
		gl.glMaterialxv(GL10.GL_FRONT_AND_BACK, GL10.GL_AMBIENT, lightOne);
		gl.glMaterialxv(GL10.GL_FRONT_AND_BACK, GL10.GL_DIFFUSE, lightOne);

		gl.glLightxv(GL10.GL_LIGHT0, GL10.GL_AMBIENT, lightAmbient);
		gl.glLightxv(GL10.GL_LIGHT0, GL10.GL_DIFFUSE, lightOne);
		// GL transforms the position by the modelview matrix current at this call, so render must
		// call this after gluLookAt.
		gl.glLightxv(GL10.GL_LIGHT0, GL10.GL_POSITION, lightPos);
	}

	private void doHudLighting() {
		gl.glDisable(GL10.GL_LIGHT0);
		gl.glDisable(GL10.GL_LIGHTING);
	}

	/**
	 * Sizes the per-row arrays and builds six rows; rowZ stays zero until resetGame places the
	 * rows.
	 */
	private void initRows() {
		mRowIndices = new IntBuffer[6];
		mRowVertices = new IntBuffer[6];

		rowB = new boolean[6][12];
		rowZ = new int[6];
		rowA = new int[6];
		holeRanges = new int[6][6][2];

		ballInHoleRange = new int[2];

		for (int i = 0; i < 6; i++) {
			newRow(i);
		}
	}

	public void resetGame() {
		level = 1;
		ballX = 0;
		// 393216 is 6.0, the z of rowZ[2], so the ball starts on the third row.
		ballZ = 393216;
		ballAlpha = ONE;
		ballScale = 32768;
		ballInHoleRange[0] = 0;
		ballInHoleRange[1] = 0;
		gameover = false;
		gameClock = 0;
		FallBallActivity.accel = 0f;
		FallBallActivity.accelTouch = 0f;

		// Rows are spaced 4.0 apart, from 14.0 down to -6.0; move wraps them in this same span.
		rowZ[0] = 917504;
		rowZ[1] = 655360;
		rowZ[2] = 393216;
		rowZ[3] = 131072;
		rowZ[4] = -131072;
		rowZ[5] = -393216;

		for (int i = 0; i < 6; i++) {
			newRow(i);
		}
	}

	public int getScore() {
		return (int) (gameClock / 100);
	}

	/**
	 * Returns false once the game is over. mWait selects the waiting screen, which draws letters
	 * instead of moving the game.
	 */
	public boolean render(boolean mWait, boolean paused) {
		gl.glViewport(0, 0, w, h);
		gl.glClearDepthx(ONE);
		gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);

		// 3D scene
		gl.glPushMatrix();
		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glLoadIdentity();
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glLoadIdentity();

		// MODELVIEW is the current matrix, so this frustum and the look-at below both multiply
		// into the modelview matrix while the projection stays identity.
		gl.glFrustumf(-0.8f, 0.8f, -1f, hw / 2f, 1f, 50f);
		if (mWait) {
			GLU.gluLookAt(gl, 0f, 7f, 7f, 0f, 5f, 0f, 0f, 1f, 0f);

			do3dLighting();
			mLetters.draw();

		} else {
			GLU.gluLookAt(gl, 0f, 15f, 10f, 0f, 0f, 0f, 0f, 1f, 0f);

			// Game state advances only while playing; after game over, draw keeps running so the
			// ball's fade can finish.
			if (!gameover)
				move();

			// The shadow is drawn with lighting off, so its colour array is used as is.
			doHudLighting();
			drawShadow();
			do3dLighting();
			draw();
		}
		gl.glPopMatrix();

		// HUD
		gl.glPushMatrix();
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glLoadIdentity();
		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glLoadIdentity();

		gl.glOrthox(-ONE, ONE, -ONE, ONE, -ONE, ONE);
		// With depth testing off, the HUD is drawn over the scene; it is turned back on before
		// returning.
		gl.glDisable(GL10.GL_DEPTH_TEST);
		doHudLighting();
		
		mHud.drawMenu(mWait);
		
		if (!mWait) {
			// The clock stops at game over, which freezes both the score and the level.
			if (!gameover)
				incClock();
			mHud.drawInGame((int) (gameClock / 100));
		} else {
			mHud.drawHigh(FallBallActivity.highScore);
		}
		
		gl.glEnable(GL10.GL_DEPTH_TEST);
		gl.glPopMatrix();
		return !gameover;
	}

	private void incClock() {
		gameClock += FallBallActivity.differenceClock;
		// For example, gameClock = 20000 passes the 15000 test first and sets level 3. At or below
		// 5000 no branch matches, and level keeps the value set by resetGame or setGame.
		if (gameClock > 360000)
			level = 10;
		else if (gameClock > 300000)
			level = 9;
		else if (gameClock > 240000)
			level = 8;
		else if (gameClock > 180000)
			level = 7;
		else if (gameClock > 120000)
			level = 6;
		else if (gameClock > 60000)
			level = 5;
		else if (gameClock > 25000)
			level = 4;
		else if (gameClock > 15000)
			level = 3;
		else if (gameClock > 5000)
			level = 2;
	}

	private void doFPS() {
		fpsTime += FallBallActivity.differenceClock;
		fpsCount++;
		if (fpsTime > 1000) {
			fps = fpsCount;
			fpsTime = 0;
			fpsCount = 0;
		}
	}

	private void move() {
		// Calculate new ball x
		if (FallBallActivity.accel != 0f) {
			// ballX is clamped below to ±11.0, the centres of the outermost columns.
			ballX = (int) (ballX + (FallBallActivity.accel * FallBallActivity.speedBallX));
		}
		if (ballX > 720896) {
			ballX = 720896;
		} else if (ballX < -720896) {
			ballX = -720896;
		}

		for (int i = 0; i < 6; i++) {
			// Rows move toward -z by level * speedBlock each frame. A row passing -10.0 is rebuilt
			// and wrapped to 14.0 plus its overshoot; for example, -660000 becomes 917504 - 4640 =
			// 912864. A row between -9.0 and -10.0 loses alpha at the same rate.
			rowZ[i] = (int) (rowZ[i] - level * FallBallActivity.speedBlock);
			if (rowZ[i] < -655360) {
				newRow(i);
				rowZ[i] = 917504 + (rowZ[i] + 655360);
			} else if (rowZ[i] < -589824) {
				// Fade out rows that are leaving the screen
				rowA[i] = (int) (rowA[i] - level * FallBallActivity.speedBlock);
			}
		}
		
		// A value of 0 or more means the ball is over a solid part of that row. -1 means it is
		// over a hole or over no row.
		int aboveRow = collide();
		if (aboveRow >= 0) {
			// A nonzero range left from an earlier frame means the ball already entered a hole. It
			// is pushed back to the nearer hole wall and keeps moving toward +z instead of landing
			// on the blocks.
			if (ballInHoleRange[0] != ballInHoleRange[1]) {
				if (ballX < ballInHoleRange[0])
					ballX = ballInHoleRange[0];
				else
					ballX = ballInHoleRange[1];
				ballZ = (int) (ballZ + level * FallBallActivity.speedBlock);
			} else {
				// Resting on a row, the ball takes the row's z and is carried toward -z with it.
				ballZ = rowZ[aboveRow];
			}
		} else {
			ballZ = (int) (ballZ + level * FallBallActivity.speedBlock);
		}

		// The ball is clamped at about 12.4. Passing -9.5 ends the game, and the high score is
		// compared only on the first such frame.
		if (ballZ > 812646) {
			ballZ = 812646;
		} else if (ballZ < -622592) {
			if (!gameover) {
				int thisScore = ((int) gameClock / 100);
				if (thisScore > Integer.parseInt(FallBallActivity.highScore)) {
					FallBallActivity.highScore = Integer.toString(thisScore);
				}
			}
			gameover = true;
		}
	}

	/**
	 * Finds the first row whose z band (rowZ, rowZ + 1.75) contains the ball, then checks the
	 * ball's x against that row's holes. A hit stores the hole in ballInHoleRange and returns -1.
	 * No row clears the stored range.
	 */
	private int collide() {
		int aboveRow = -1;
		int i, j;

		for (i = 0; i < 6; i++) {
			if (ballZ > rowZ[i] && ballZ < rowZ[i] + 114688) {
				aboveRow = i;
				break;
			}
		}
		if (aboveRow >= 0) {
			for (j = 0; j < 6; j++) {
				// After the break, i still equals aboveRow, so i indexes the matched row; an entry
				// with equal ends stops the scan.
				if (holeRanges[i][j][0] == holeRanges[i][j][1])
					break;
				if (ballX >= holeRanges[i][j][0] && ballX <= holeRanges[i][j][1]) {
					ballInHoleRange[0] = holeRanges[i][j][0];
					ballInHoleRange[1] = holeRanges[i][j][1];
					return -1;
				}
			}
		} else {
			ballInHoleRange[0] = 0;
			ballInHoleRange[1] = 0;
		}
		return aboveRow;
	}

	private void newRow(int rowNum) {
		// Fill Boolean matrix value of boxes
		int indices[], i, j;
		int r;
		int minR = 150;
		// (int) level is divided by 4 in integers: levels 1 to 3 give 200, 4 to 7 give 195, and 8
		// to 10 give 190. A lower maxR narrows the band of draws that leave a gap.
		int maxR = 200 - (((int) level / 4) * 5);

		for (i = 0; i < 12; i++) {
			r = FallBallActivity.random(255);
			if (r < minR || r > maxR)
				rowB[rowNum][i] = true;
			else
				rowB[rowNum][i] = false;
		}

		// Get number of empty spots in row
		int empties = 0;
		for (i = 0; i < 12; i++) {
			if (!rowB[rowNum][i])
				empties++;
		}
		// If none are empty, clear a random block
		if (empties == 0) {
			// This keeps every row from being solid in every column.
			i = FallBallActivity.random(11);
			rowB[rowNum][i] = false;
		}

		// Create indice array and vertices buffer
		indices = new int[(12 - empties) * 30];
		// Each block is 30 vertices (five faces, two triangles each), which is 90 ints.
		mRowVertices[rowNum] = IntBuffer.allocate((12 - empties) * 90);

		// Fill indices and vertices buffer
		for (i = 0, j = 0; i < 12; i++) {
			if (rowB[rowNum][i]) {
				int index = i * 30;
				for (int k = 0; k < 30; k++) {
					indices[j] = index + k;
					j++;
				}
				int[] verts = new int[90];
				// Block i's vertices start at int offset i * 90 in the template.
				mRowVertsBuffer.position(index * 3);
				mRowVertsBuffer.get(verts, 0, 90);
				mRowVertices[rowNum].put(verts);
			}
		}
		mRowIndices[rowNum] = IntBuffer.wrap(indices);
		mRowVertices[rowNum].position(0);

		// Fill holeRanges for collision detection
		for (i = 0, j = 0; i < 12; i++) {
			if (!rowB[rowNum][i]) {
				// Each empty column spans its centre ±1.0, and a gap that touches the previous
				// range extends it. For example, columns 5 and 6 give [-2, 0] and then [-2, 2].
				int x = blockXToIntX(i);
				if (j > 0 && holeRanges[rowNum][j - 1][1] == x - ONE) {
					holeRanges[rowNum][j - 1][1] = x + ONE;
				} else {
					holeRanges[rowNum][j][0] = x - ONE;
					holeRanges[rowNum][j][1] = x + ONE;
					j++;
				}
			}
		}
		// Writes the terminator when fewer than six ranges were filled; stale entries after it are
		// never read.
		if (j < 6) {
			holeRanges[rowNum][j][0] = 0;
			holeRanges[rowNum][j][1] = 0;
		}
		// Narrow the holes by the ball size
		for (i = 0; i < 6; i++) {
			if (holeRanges[rowNum][i][0] == holeRanges[rowNum][i][1])
				break;
			// Each side is narrowed by three quarters of ballScale: at scale 32768 that is 24576
			// (0.375), so [-2, 2] becomes [-1.625, 1.625].
			r = ballScale / 4 * 3;
			holeRanges[rowNum][i][0] += r;
			holeRanges[rowNum][i][1] -= r;
		}
		// A rebuilt row starts fully opaque, which ends any fade it had.
		rowA[rowNum] = ONE;
	}

	/**
	 * Maps column i to its centre x, 2i - 11 in fixed point, matching where initBlockBuffers
	 * places that column's block.
	 */
	private int blockXToIntX(int blockX) {
		switch (blockX) {
		case 0:
			return -11 * ONE;
		case 1:
			return -9 * ONE;
		case 2:
			return -7 * ONE;
		case 3:
			return -5 * ONE;
		case 4:
			return -3 * ONE;
		case 5:
			return -1 * ONE;
		case 6:
			return 1 * ONE;
		case 7:
			return 3 * ONE;
		case 8:
			return 5 * ONE;
		case 9:
			return 7 * ONE;
		case 10:
			return 9 * ONE;
		case 11:
			return 11 * ONE;
		default:
			return 0;
		}
	}

	@SuppressWarnings("unused")
	private void drawBounce() {
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glEnableClientState(GL10.GL_NORMAL_ARRAY);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glEnable(GL10.GL_TEXTURE_2D);

		gl.glVertexPointer(3, GL10.GL_FIXED, 0, mBallVertexBuffer);
		gl.glNormalPointer(GL10.GL_FIXED, 0, mBallNormalBuffer);
		gl.glTexCoordPointer(2, GL10.GL_FIXED, 0, mBallTexBuffer);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, texBall[0]);

		ballBounceY = (int) (ballBounceY + ballBounceVelocity * FallBallActivity.differenceClock);
		if (ballBounceY < -65535) {
			ballBounceY = -65535;
			ballBounceVelocity = 3000;
		} else {
			ballBounceVelocity = (int) (ballBounceVelocity - 9.8 * FallBallActivity.differenceClock);
		}

		gl.glPushMatrix();
		gl.glTranslatex(196608, ballBounceY, 0);
		gl.glDrawArrays(GL10.GL_TRIANGLES, 0, mBallvertexCount);
		gl.glPopMatrix();

		gl.glDisable(GL10.GL_TEXTURE_2D);
		gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glDisableClientState(GL10.GL_NORMAL_ARRAY);
		gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
	}

	private void draw() {
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glEnableClientState(GL10.GL_NORMAL_ARRAY);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glEnable(GL10.GL_TEXTURE_2D);
		gl.glVertexPointer(3, GL10.GL_FIXED, 0, mBallVertexBuffer);
		gl.glNormalPointer(GL10.GL_FIXED, 0, mBallNormalBuffer);
		gl.glTexCoordPointer(2, GL10.GL_FIXED, 0, mBallTexBuffer);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, texBall[0]);

		gl.glPushMatrix();
		// The ball sits one unit above the rows' y and is scaled by ballScale, half size in play.
		gl.glTranslatex(ballX, ONE, ballZ);

		// After game over, each frame lowers alpha by speedBlock / 2 and grows the scale by
		// speedBlock * 2. The ball is drawn blended, without lighting or depth, until alpha
		// reaches 0, and is not drawn after that.
		if (gameover) {
			if (ballAlpha > 0) {
				ballAlpha = (int) (ballAlpha - FallBallActivity.speedBlock / 2);
				ballScale = (int) (ballScale + FallBallActivity.speedBlock * 2);

				gl.glDisable(GL10.GL_LIGHTING);
				gl.glDisable(GL10.GL_DEPTH_TEST);
				gl.glEnable(GL10.GL_BLEND);

				gl.glColor4x(ONE, ONE, ONE, ballAlpha);
				gl.glScalex(ballScale, ballScale, ballScale);

				gl.glDrawArrays(GL10.GL_TRIANGLES, 0, mBallvertexCount);

				gl.glColor4x(ONE, ONE, ONE, ONE);
				gl.glDisable(GL10.GL_BLEND);
				gl.glEnable(GL10.GL_DEPTH_TEST);
				gl.glEnable(GL10.GL_LIGHTING);
			}
		} else {
			gl.glScalex(ballScale, ballScale, ballScale);
			gl.glDrawArrays(GL10.GL_TRIANGLES, 0, mBallvertexCount);
		}
		gl.glPopMatrix();

		// A single normal and texcoord array serves every row. This works because every block's
		// normals and texcoords are the same, so the first entries match any copied blocks.
		gl.glNormalPointer(GL10.GL_FIXED, 0, mRowNormsBuffer);
		gl.glTexCoordPointer(2, GL10.GL_FIXED, 0, mRowTexsBuffer);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, texBlock[0]);

		for (int i = 0; i < 6; i++) {
			// A row with alpha below ONE is fading: it is drawn blended with that alpha, without
			// lighting or depth testing. The state is restored right after.
			if (rowA[i] < ONE) {
				gl.glDisable(GL10.GL_LIGHTING);
				gl.glDisable(GL10.GL_DEPTH_TEST);
				gl.glEnable(GL10.GL_BLEND);
				gl.glColor4x(ONE, ONE, ONE, rowA[i]);
			}
			gl.glPushMatrix();
			gl.glTranslatex(0, ONE, rowZ[i]);
			gl.glVertexPointer(3, GL10.GL_FIXED, 0, mRowVertices[i]);
			gl.glDrawArrays(GL10.GL_TRIANGLES, 0, mRowVertices[i].capacity() / 3);
			gl.glPopMatrix();
			if (rowA[i] < ONE) {
				gl.glColor4x(ONE, ONE, ONE, ONE);
				gl.glDisable(GL10.GL_BLEND);
				gl.glEnable(GL10.GL_DEPTH_TEST);
				gl.glEnable(GL10.GL_LIGHTING);
			}
		}
		gl.glDisable(GL10.GL_TEXTURE_2D);
		gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glDisableClientState(GL10.GL_NORMAL_ARRAY);
		gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
	}

	/**
	 * render calls this with lighting off, so the per-vertex colours are used directly. The 18
	 * vertices make six triangles.
	 */
	private void drawShadow() {
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glEnableClientState(GL10.GL_NORMAL_ARRAY);
		gl.glEnableClientState(GL10.GL_COLOR_ARRAY);

		gl.glVertexPointer(3, GL10.GL_FIXED, 0, mShadowVertexBuffer);
		gl.glNormalPointer(GL10.GL_FIXED, 0, mShadowNormalBuffer);
		gl.glColorPointer(4, GL10.GL_FIXED, 0, mShadowColorBuffer);
		gl.glDrawArrays(GL10.GL_TRIANGLES, 0, 18);

		gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
		gl.glDisableClientState(GL10.GL_NORMAL_ARRAY);
		gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
	}

	private void initBuffers() {
		initBlockBuffers();
		initShadowBuffer();
		initBallBuffers();
	}

	private void initBlockBuffers() {
		final int half = 32768;

		mRowVertsBuffer = IntBuffer.allocate(1080);
		mRowNormsBuffer = IntBuffer.allocate(1080);
		mRowTexsBuffer = IntBuffer.allocate(720);
		// One block per column, spanning x from j to k
		int j = -786431;
		// Twelve passes, each a block 2.0 wide (from j to k = j + 131072), 1.5 tall and 0.5 deep.
		// Column i spans about 2i - 12 to 2i - 10, centred where blockXToIntX puts it.
		for (int k = -655361; k <= 786431; k += 131072) {
			int[] vertices = { 
					// z = half
					j, -ONE, half, j, half, half, k, -ONE, half,
					k, half, half, k, -ONE, half, j, half, half,
					// z = one
					j, half, ONE, j, -ONE, ONE, k, half, ONE,
					k, -ONE, ONE, k, half, ONE, j, -ONE, ONE,
					// Top
					j, half, half, j, half, ONE, k, half, half,
					k, half, ONE, k, half, half, j, half, ONE,
					// Left
					j, -ONE, ONE, j, half, ONE, j, -ONE, half,
					j, half, half, j, -ONE, half, j, half, ONE,
					// Right
					k, -ONE, half, k, half, half, k, -ONE, ONE,
					k, half, ONE, k, -ONE, ONE, k, half, half,
			};
			mRowVertsBuffer.put(vertices);
			int[] normals = { 
					0, 0, -ONE, 0, 0, -ONE, 0, 0, -ONE, 0, 0, -ONE, 0, 0, -ONE, 0, 0, -ONE,
					0, 0, ONE, 0, 0, ONE, 0, 0, ONE, 0, 0, ONE, 0, 0, ONE, 0, 0, ONE,
					0, ONE, 0, 0, ONE, 0, 0, ONE, 0, 0, ONE, 0, 0, ONE, 0, 0, ONE, 0,
					-ONE, 0, 0, -ONE, 0, 0, -ONE, 0, 0, -ONE, 0, 0, -ONE, 0, 0, -ONE, 0, 0,
					ONE, 0, 0, ONE, 0, 0, ONE, 0, 0, ONE, 0, 0, ONE, 0, 0, ONE, 0, 0,
			};
			mRowNormsBuffer.put(normals);
			int[] texs = { 
					ONE, 0, ONE, ONE, 0, 0, ONE, 0, 0, 0, ONE, ONE,
					0, 0, ONE, 0, 0, ONE, 0, 0, 0, ONE, ONE, 0,
					0, 0, ONE, 0, 0, ONE, 0, 0, 0, ONE, ONE, 0,
					ONE, 0, ONE, ONE, 0, 0, ONE, 0, 0, 0, ONE, ONE,
					ONE, 0, ONE, ONE, 0, 0, ONE, 0, 0, 0, ONE, ONE };
			mRowTexsBuffer.put(texs);
			j += 131072;
		}
		
		mRowVertsBuffer.position(0);
		mRowNormsBuffer.position(0);
		mRowTexsBuffer.position(0);
	}

	/**
	 * The six triangles form a U-shaped band on the y = 0 plane. It runs around the rectangle x
	 * -12..12, z -10..10, with its open side toward +z.
	 */
	private void initShadowBuffer() {
		// Set up vertex data
		int shadowVerts[] = {
			-24 * ONE, 0, 10 * ONE,
			-12 * ONE, 0, 10 * ONE,
			-12 * ONE, 0, -10 * ONE,

			-24 * ONE, 0, -20 * ONE,
			-24 * ONE, 0, 10 * ONE,
			-12 * ONE, 0, -10 * ONE,

			-24 * ONE, 0, -20 * ONE,
			-12 * ONE, 0, -10 * ONE,
			24 * ONE, 0, -20 * ONE,

			24 * ONE, 0, -20 * ONE,
			-12 * ONE, 0, -10 * ONE,
			12 * ONE, 0, -10 * ONE,

			12 * ONE, 0, -10 * ONE,
			12 * ONE, 0, 10 * ONE,
			24 * ONE, 0, 10 * ONE,

			12 * ONE, 0, -10 * ONE,
			24 * ONE, 0, 10 * ONE,
			24 * ONE, 0, -20 * ONE
		};

		mShadowVertexBuffer = IntBuffer.wrap(shadowVerts);

		// Set up normal data
		int shadowNormals[] = {
			0, ONE, 0,
			0, ONE, 0,
			0, ONE, 0,
			0, ONE, 0,
			0, ONE, 0,
			0, ONE, 0,
			0, ONE, 0,
			0, ONE, 0,
			0, ONE, 0,
			0, ONE, 0,
			0, ONE, 0,
			0, ONE, 0,
			0, ONE, 0,
			0, ONE, 0,
			0, ONE, 0,
			0, ONE, 0,
			0, ONE, 0,
			0, ONE, 0
		};

		mShadowNormalBuffer = IntBuffer.wrap(shadowNormals);

		// Set up color array: black on the outer edges, white on the inner ones
		int[] shadowColors = {
			0, 0, 0, ONE,
			ONE, ONE, ONE, ONE,
			ONE, ONE, ONE, ONE,

			0, 0, 0, ONE,
			0, 0, 0, ONE,
			ONE, ONE, ONE, ONE,

			0, 0, 0, ONE,
			ONE, ONE, ONE, ONE,
			0, 0, 0, ONE,

			0, 0, 0, ONE,
			ONE, ONE, ONE, ONE,
			ONE, ONE, ONE, ONE,

			ONE, ONE, ONE, ONE,
			ONE, ONE, ONE, ONE,
			0, 0, 0, ONE,

			ONE, ONE, ONE, ONE,
			0, 0, 0, ONE,
			0, 0, 0, ONE,
		};

		mShadowColorBuffer = IntBuffer.wrap(shadowColors);
	}

	private void initBallBuffers() {
		mBallVertexBuffer = IntBuffer.wrap(Sphere.vertices);
		mBallNormalBuffer = IntBuffer.wrap(Sphere.normals);
		mBallTexBuffer = IntBuffer.wrap(Sphere.texs);
		// Sphere stores three ints per vertex, so the vertex count is capacity / 3.
		mBallvertexCount = mBallVertexBuffer.capacity() / 3;
	}
}
