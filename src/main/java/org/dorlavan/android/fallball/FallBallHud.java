/*
 * Draws the HUD with OpenGL ES 1.0 fixed-point arrays. A single square from -1 to 1 is reused for
 * every quad, scaled and translated per draw, while separate 16.16 texture-coordinate buffers
 * select bands of the three textures. Text is drawn one glyph at a time from a 4x4 grid in
 * texLetters. Each draw enables blending, client arrays and texturing, then disables them again.
 * The GL object stored at construction is used for every call.
 */
package org.dorlavan.android.fallball;

import java.nio.Buffer;
import java.nio.IntBuffer;

import javax.microedition.khronos.opengles.GL10;

public class FallBallHud {
	private IntBuffer[] mTexCharBuffers;
	private int texLetters;
	private int texHigh;
	private int texMenus;
	private IntBuffer mVertexBuffer;
	private IntBuffer mTexVertexBufferPlay;
	private IntBuffer mTexVertexBufferAbout;
	private IntBuffer mTexVertexBufferPause;
	private IntBuffer mTexVertexBufferExit;
	private IntBuffer mTexVertexBufferEnd;
	private IntBuffer mTexVertexBufferMenu;
	private IntBuffer mTexVertexBufferHigh;
	private IntBuffer mTexVertexBufferZoovu;
	private float[] menuHWWH;
	private float[] scoreHWWH;
	
	private GL10 gl;
	
	public FallBallHud(GL10 gl, int texLetters, int texHigh, int texMenus, float h, float w){
		this.gl=gl;
		int one = FallBallActivity.ONE;
        // Corners are in triangle-strip order (bottom-left, bottom-right, top-left, top-right) in
        // 16.16, so one unit is ONE.
        int vertices[] = {
                -one, -one,
                 one, -one,
                -one,  one,
                 one, one
        };
        mVertexBuffer = IntBuffer.wrap(vertices);
        // Every band below spans v between two 16.16 values. Here 0 to 9216 is 0 to 0.140625 of
        // the texture height. The bottom vertices take the larger v.
        int texCoordsNewGame[] = {
                0, 		9216,
                one,	9216,
                0,		0,
                one, 	0
        };
        mTexVertexBufferPlay = IntBuffer.wrap(texCoordsNewGame);
        int texCoordsAbout[] = {
                0, 		21504,
                one,	21504,
                0,		12288,
                one, 	12288
        };
        mTexVertexBufferAbout = IntBuffer.wrap(texCoordsAbout);
        int texCoordsPause[] = {
                0, 		33792,
                one,	33792,
                0,		24576,
                one, 	24576
        };
        mTexVertexBufferPause = IntBuffer.wrap(texCoordsPause);
        int texCoordsExit[] = {
                0, 		46080,
                one,	46080,
                0,		36864,
                one, 	36864
        };
        mTexVertexBufferExit = IntBuffer.wrap(texCoordsExit);
        int texCoordsEnd[] = {
                0, 		58368,
                one,	58368,
                0,		49152,
                one, 	49152
        };
        mTexVertexBufferEnd = IntBuffer.wrap(texCoordsEnd);
        // This is the full-width band from v 0.75 (49152) to 1.0. drawMenu samples it from
        // texLetters.
        int texCoordsMenu[] = {
                0, 		one,
                one,	one,
                0,		49152,
                one, 	49152
        };
        mTexVertexBufferMenu = IntBuffer.wrap(texCoordsMenu);
        // This band covers u up to 0.75 (49152) and v from about 0.0833 (5462) to 0.1667 (10924).
        int texCoordsHigh[] = {
                0, 		10924,
                49152,	10924,
                0,		5462,
                49152,	5462
        };
        mTexVertexBufferHigh = IntBuffer.wrap(texCoordsHigh);
        // v runs from about 0.4167 (27310) to 0.6667 (43696) across the full width.
        int texCoordsZoovu[] = {
                0, 		43696,
                one,	43696,
                0,		27310,
                one,	27310
        };
        mTexVertexBufferZoovu = IntBuffer.wrap(texCoordsZoovu);
        this.texLetters=texLetters;
        this.texHigh=texHigh;
        this.texMenus=texMenus;
        createTexCharArray();
        menuHWWH = new float[2];
        scoreHWWH = new float[3];
        // Index 0 comes from h and serves as the x scale; index 1 comes from w and serves as the y
        // scale. scoreHWWH[2], also from h, is the x step between glyphs.
        menuHWWH[0]=h*0.15f;
        menuHWWH[1]=w*0.04f;
        scoreHWWH[0]=h*0.04f;
        scoreHWWH[1]=w*0.05f;
        scoreHWWH[2]=h*0.12f;
	}
	
	private void createTexCharArray(){
		// Glyphs sit in a 4x4 grid of 0.25 cells. Slot 15 is never filled, and getTexCharIndex
		// never returns it.
		mTexCharBuffers = new IntBuffer[16];
		float co = 0.25f;
		// c & 3 picks the column and c >> 2 the row. For c = 6 that gives column 2, row 1, so x =
		// 0.5 and y = 0.25.
		for( int c = 0; c < 15; c++ ){
			int mTexCharInts[] = new int[8];
            float x = ( c & 3 ) * co;
            float y = ( c >> 2 ) * co;
            mTexCharInts[0]=FallBallActivity.FloatToFixed( x );
            // The vertex order matches mVertexBuffer, so the bottom corners take the larger v.
            // Each cell is trimmed by 0.015625 on its right and bottom edges.
            mTexCharInts[1]=FallBallActivity.FloatToFixed( y + co - (0.5f/32f) );
            mTexCharInts[2]=FallBallActivity.FloatToFixed( x + co - (0.5f/32f) );
            mTexCharInts[3]=FallBallActivity.FloatToFixed( y + co - (0.5f/32f) );
            mTexCharInts[4]=FallBallActivity.FloatToFixed( x );
            mTexCharInts[5]=FallBallActivity.FloatToFixed( y );
            mTexCharInts[6]=FallBallActivity.FloatToFixed( x + co - (0.5f/32f) );
            mTexCharInts[7]=FallBallActivity.FloatToFixed( y );
            mTexCharBuffers[c] = IntBuffer.wrap(mTexCharInts);
		}
	}
	
	/**
	 * Digits map to cells 0 to 9. '.' and every other character, including '-', map to cell 11, so
	 * cells 10 and 12 to 14 are built but never selected.
	 */
	private static int getTexCharIndex( int c ){
		if( c=='.' ){
			return 11;
		}
		if( c>='0' && c<= '9' ){
			return c-'0';
		}
		return 11;
	}
	
	/**
	 * Each glyph gets its own push and pop, so transforms do not accumulate. Only posx advances,
	 * by xInc per character.
	 */
	private void drawText(String text, float posx, float posy, float scalex, float scaley, float xInc){
		gl.glEnable(GL10.GL_BLEND);
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glVertexPointer(2, GL10.GL_FIXED, 0, mVertexBuffer);

        gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        gl.glEnable(GL10.GL_TEXTURE_2D);
        gl.glBindTexture(GL10.GL_TEXTURE_2D, texLetters);
        int texCharIndex;
        for( int i = 0; i < text.length(); i++ ){
        	texCharIndex = getTexCharIndex(text.charAt(i));
            gl.glTexCoordPointer(2, GL10.GL_FIXED, 0, mTexCharBuffers[texCharIndex]);
            gl.glPushMatrix();
            gl.glTranslatef(posx,posy,0f);
            gl.glScalef(scalex,scaley,0f);
            gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
            gl.glPopMatrix();
            posx += xInc;
        }
        gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        gl.glDisable(GL10.GL_TEXTURE_2D);
        gl.glDisable(GL10.GL_BLEND);
	}
	
	/**
	 * Draws one quad with the given texture and band, centred at posx, posy.
	 */
	private void drawSquare(float posx, float posy, float scalex, float scaley, int tex, Buffer texBuffer){
		gl.glEnable(GL10.GL_BLEND);
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glVertexPointer(2, GL10.GL_FIXED, 0, mVertexBuffer);
        gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        gl.glTexCoordPointer(2, GL10.GL_FIXED, 0, texBuffer);
        gl.glEnable(GL10.GL_TEXTURE_2D);
        gl.glBindTexture(GL10.GL_TEXTURE_2D, tex);
        gl.glPushMatrix();
        gl.glTranslatef(posx, posy, 0f);
        gl.glScalef(scalex, scaley, 1f);
        gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
        gl.glPopMatrix();
        gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        gl.glDisable(GL10.GL_TEXTURE_2D);
        gl.glDisable(GL10.GL_BLEND);
	}
		
    public void drawHigh(String high){
    	// Draws the title band near the top, then the label band, then the score digits below it.
    	drawSquare(0f, 0.75f, 0.75f, 0.13f, texHigh, mTexVertexBufferZoovu);
    	drawSquare(-0.2f, -0.5f, 0.6f, 0.05f, texHigh, mTexVertexBufferHigh);
    	drawText(high,-0.7f, -0.6f, scoreHWWH[0], scoreHWWH[1], scoreHWWH[2]);
    }
    
    public void drawFPS(int fps){
    	drawText(String.valueOf(fps),0.6f, 0.8f, scoreHWWH[0], scoreHWWH[1], scoreHWWH[2]);
    }

	public void drawMenu(boolean mWait) {
		// Draws the menu band from texLetters near the bottom-left.
		drawSquare(-0.7f, -0.94f, menuHWWH[0], menuHWWH[1], texLetters, mTexVertexBufferMenu);
	}

	public void drawInGame(int score) {
		// Draws the score at the top-left. drawFPS puts its number at the top-right (x 0.6) at the
		// same height.
		drawText(String.valueOf(score), -0.58f, 0.8f, scoreHWWH[0], scoreHWWH[1], scoreHWWH[2]);
	}
}
