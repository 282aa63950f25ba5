/*
 * Runs the game's OpenGL ES rendering on its own thread and turns touch, directional-key and
 * accelerometer input into shared static values in FallBallActivity. The surface callbacks drive
 * the thread's lifetime: creation starts a GLThread, a size change makes it rebuild the EGL window
 * surface and a new FallBallEngine, and destruction stops it and waits. Each frame the thread
 * derives a time step and a clamped tilt, renders, and may post a game-over request through
 * FallBallActivity's handlers. The pause, wait and game-over flags are shared between the UI
 * thread and the render loop.
 */
package org.dorlavan.android.fallball;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGL11;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

class FallBallSurfaceView extends SurfaceView implements SurfaceHolder.Callback{
	private GLThread mGLThread;
	private SurfaceHolder mHolder;
	/**
	 * True while the game waits for a new start; it is passed to render and saved with the game.
	 */
	private boolean mWait;
	private boolean loaded;
	private boolean gameOverPopped;
	/**
	 * Stop flag checked by the render loop on each pass; volatile so writes from the UI thread are
	 * seen.
	 */
	private volatile boolean mDone;
	private FallBallEngine engine;
	private Context context;
	private Activity activity;
	private int mWidth;
	private int mHeight;
	/**
	 * One sixteenth and one half of mWidth, used to turn a touch x into a tilt value.
	 */
	private float mWidthP;
	private float mWidthH;
	/**
	 * Saved game to restore, read each time the render thread builds a new engine.
	 */
	private Bundle map;

	FallBallSurfaceView(Activity activity, Context context) {
        super(context);
        this.context = context;
        this.activity = activity;

        setFocusable(true);
        setFocusableInTouchMode(true);

        FallBallActivity.resetData();
        
        this.mWait = true;
        this.loaded = false;
        this.gameOverPopped = false;
        mHolder = getHolder();
        mHolder.addCallback(this);
        mHolder.setType(SurfaceHolder.SURFACE_TYPE_GPU);
	}
	
	/**
	 * Sets the saved game to restore
	 */
    public void setMap(Bundle map) {
		this.map = map;
	}
    
	public Bundle saveGame() {
		Bundle map = engine.saveGame();
		// Saving the wait flag lets newEngine tell whether a game was running when it was saved.
		map.putBoolean("mWait", mWait);
		return map;
	}
	
	/**
	 * upon surface being created
	 */
	public void surfaceCreated(SurfaceHolder holder) {
		if(mGLThread != null){
			// A previous render thread must end first; setting mDone stops its loop, and this
			// polls every 10 ms until it has released EGL.
			mDone = true;
			while (mGLThread.isAlive()) {
				SystemClock.sleep(10);
			}
		}

		// enable accelerometer
		FallBallActivity.accelerometer.enable();

		mGLThread = new GLThread();
		// Cleared after the old thread has died and before start, otherwise the new loop would
		// exit at once.
		mDone = false;
		mGLThread.start();
	}

	/**
	 * upon surface being destroyed
	 */
	public void surfaceDestroyed(SurfaceHolder holder) {
		// disable accelerometer
		FallBallActivity.accelerometer.disable();

		// Blocks until the loop ends and EGL is released, so the surface is not drawn to after
		// this callback returns.
		mGLThread.requestExitAndWait();
		mGLThread = null;
	}

	/**
	 * upon surface changing
	 */
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
		mGLThread.onWindowResize(w, h);
	}
	
	/**
	 * About Dialog
	 */
    public void popAbout(){
    	activity.showDialog(FallBallActivity.POP_ABOUT);
    }
    
    /**
     * Pause dialog
     */
	public void popPause() {
		// Pausing first makes the render loop use a zero time step while the dialog is up.
		pause();
		activity.showDialog(FallBallActivity.POP_PAUSE);
	}

	/**
	 * Game Over dialog
	 */
	public void popGameOver(){
		// Set before showing so the render loop stops posting further game-over requests.
		gameOverPopped = true;
		activity.showDialog(FallBallActivity.POP_GAME_OVER);
	}

	/**
	 * gets if game over has been popped
	 * @return
	 */
	public boolean getGameOverPopped(){
		return gameOverPopped;
	}
	
	/**
	 * sets game over to popped
	 * @param value
	 */
	public void setGameOverPopped(boolean value){
		gameOverPopped = value;
	}
	
	/**
	 * Pause waiting for new start
	 */
	public void waitForGame(){
		mWait=true;
	}
	
	/**
	 * Start new game
	 */
	public void newGame(){
		engine.resetGame();
		
		mWait=false;
		unPause();
	}
	
	/**
	 * Get pause due to wait status
	 * @return
	 */
	public boolean getmWait(){
		return mWait;
	}

	/**
	 * returns surface loaded status
	 * @return
	 */
	public boolean isLoaded(){
		return loaded;
	}
	
	/**
	 * Unpauses
	 */
	public void unPause(){
		// The render loop reads this static flag every frame and forces the time step to 0 while
		// it is true.
		FallBallActivity.paused = false;
	}
	
	/**
	 * Pauses
	 */
	public void pause(){
		FallBallActivity.paused = true;
	}
	
    public FallBallEngine getEngine(){
    	return engine;
    }
	
	/**
	 * Thread controlling rendering
	 */
	class GLThread extends Thread {
		private EGL10 egl;
		private GL10 gl;
		private EGLDisplay dpy;
		private EGLSurface surface;
		private EGLConfig config;
		private EGLContext eglcontext;
		private boolean mSizeChanged;

		/**
		 * initiate opengl
		 */
		private void init() {
			// Size is taken from the view only if no resize has set it yet; integer division means
			// 480 gives mWidthP 30 and mWidthH 240.
			if (mWidth == 0){
				mWidth = FallBallSurfaceView.this.getHeight();
				mWidthP = mWidth/16;
				mWidthH = mWidth/2;
				mHeight = FallBallSurfaceView.this.getWidth();
			}

			// Forces the first loop pass to create the window surface and the engine.
			mSizeChanged = true;
			egl = (EGL10) EGLContext.getEGL();

			dpy = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);

			int[] version = new int[2];
			egl.eglInitialize(dpy, version);
			
			// Asks for a 16-bit RGB565 colour buffer and a 16-bit depth buffer; only the first
			// matching config is kept.
			int[] configSpec = 
			{
					EGL10.EGL_RED_SIZE, 5, 
					EGL10.EGL_GREEN_SIZE, 6, 
					EGL10.EGL_BLUE_SIZE, 5, 
					
					EGL10.EGL_DEPTH_SIZE, 16, 
					EGL10.EGL_NONE 
			};

			EGLConfig[] configs = new EGLConfig[1];
			int[] num_config = new int[1];
			egl.eglChooseConfig(dpy, configSpec, configs, 1,
					num_config);
			config = configs[0];

			eglcontext = egl.eglCreateContext(dpy, config,
					EGL10.EGL_NO_CONTEXT, null);

			surface = null;
			gl = null;
		}

		/**
		 * create a new engine
		 * @param gl
		 * @param w
		 * @param h
		 */
		private void newEngine(GL10 gl, int w, int h){
			// A new engine is built on every size change, so a set map is applied again each time.
			engine = new FallBallEngine(context, gl, w, h);
			if(map != null){
				engine.setGame(map);
				mWait = map.getBoolean("mWait");
				
				// A restored running game is shown through the pause popup; a restored waiting
				// game simply unpauses.
				if(!mWait){
					FallBallActivity.hPausePopup.sendEmptyMessage(0);
				}
				else{
					unPause();
				}
			}
			else{
				mWait = true;
				unPause();
			}
		}
		
		/**
		 * rendering loop
		 */
		public void run() {

			init();
			loaded = true;
			
			while (!mDone) {

				boolean changed;

				int w;
				int h;

				// Locks the same monitor as onWindowResize, so width, height and the change flag
				// are read as one snapshot.
				synchronized (this) {
					changed = mSizeChanged;
					w = mWidth;
					h = mHeight;

					mSizeChanged = false;
				}

				// when the window is changing size
				if (changed) {
					// The old surface is detached from the context before it is destroyed and
					// replaced with one for the new size.
					if (surface != null) {
						egl.eglMakeCurrent(dpy, EGL10.EGL_NO_SURFACE,
								EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
						egl.eglDestroySurface(dpy, surface);

					}

					surface = egl.eglCreateWindowSurface(dpy, config,
							mHolder, null);

					egl.eglMakeCurrent(dpy, surface, surface, eglcontext);

					gl = (GL10) eglcontext.getGL();
					
					newEngine(gl, w,h);
				}
				
				// update clock and accelerometer and touch input
				
				// clocks
				long thisClock = SystemClock.uptimeMillis();
				// A clock of 0, as resetData leaves it, is no earlier frame, so this one takes no time.
				FallBallActivity.differenceClock = FallBallActivity.clock == 0 ? 0 : thisClock - FallBallActivity.clock;
				FallBallActivity.clock = thisClock;
				if(FallBallActivity.paused)FallBallActivity.differenceClock = 0;
				// Speeds scale with elapsed milliseconds: a 16 ms frame gives speedBlock 1600 and
				// speedBallX 3440, and both are 0 while paused.
				FallBallActivity.speedBlock = 100L*FallBallActivity.differenceClock;
				FallBallActivity.speedBallX = 215L * FallBallActivity.differenceClock;

				// accel
				if(FallBallActivity.accelTouch != 0) {
					FallBallActivity.accel = FallBallActivity.accelTouch;
				}else {
					FallBallActivity.accel = FallBallActivity.accelerometer.getValue() * 2;
				}
				if(FallBallActivity.accel>7.0f)FallBallActivity.accel = 7.0f;
				else if(FallBallActivity.accel<-7.0f)FallBallActivity.accel = -7.0f;

				// render
				if(!engine.render(mWait, FallBallActivity.paused) && !gameOverPopped){
					// When render returns false outside the waiting state, a game-over popup is
					// requested; gameOverPopped stops repeats.
					if(!mWait){
						FallBallActivity.hGameOverPopup.sendEmptyMessage(0);
					}
				}

				// update surface (buffered frames)
				egl.eglSwapBuffers(dpy, surface);

				// A lost context is not recovered here; the activity is finished instead.
				if (egl.eglGetError() == EGL11.EGL_CONTEXT_LOST) {
					// Handle lost context here
					Context c = FallBallSurfaceView.this.getContext();
					if (c instanceof Activity) {
						((Activity) c).finish();
					}
				}
			}

			// when no longer able to render
			egl.eglMakeCurrent(dpy, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE,
					EGL10.EGL_NO_CONTEXT);
			// Resources are released in reverse order of creation: surface, then context, then
			// display.
			egl.eglDestroySurface(dpy, surface);
			egl.eglDestroyContext(dpy, eglcontext);
			egl.eglTerminate(dpy);
		}

		/**
		 * on window resize of the surface
		 * @param w
		 * @param h
		 */
		public void onWindowResize(int w, int h) {
			synchronized (this) {

				mWidth = w;
				mWidthP = mWidth/16;
				mWidthH = mWidth/2;
				mHeight = h;
				mSizeChanged = true;

			}
		}

		/**
		 * end rendering loop
		 */
		public void requestExitAndWait() {

			mDone = true;
			try {
				join();
			} catch (InterruptedException ex) {
			}
		}
	}

	/**
	 * Touch screen input
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {

		boolean ret = false;

		int x = (int)event.getX();

		int action = event.getAction();
		if(action == MotionEvent.ACTION_MOVE) {

			// Tilt is (x − mWidthH) / mWidthP; with mWidth 480, x 480 gives 8, which is clamped to
			// 7 later, and x 240 gives 0, which hands control back to the accelerometer.
			FallBallActivity.accelTouch = -(mWidthH -x)/mWidthP;
			ret = true;
		} else if(action == MotionEvent.ACTION_DOWN) {
			int y = (int)event.getY();
			// A press in the bottom 40 pixels and left part of the screen (x below mWidth/3.5,
			// about 137 for 480) opens the menu instead of steering.
			if(y >= mHeight-40&& x<mWidth/3.5f){

				FallBallActivity.hMenuPopup.sendEmptyMessage(0);
			}
			else{
				FallBallActivity.accelTouch = -(mWidthH -x)/mWidthP;
			}

			ret = true;
		} else if(action == MotionEvent.ACTION_UP) {
			// Releasing the touch returns control to the accelerometer, and the event is reported
			// as unhandled.
			FallBallActivity.accelTouch = 0;
		}

		return ret;
	}

	/**
	 * Key down
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent msg){
		if(keyCode == KeyEvent.KEYCODE_DPAD_LEFT){
			// Full left tilt, the same limit the render loop clamps to.
			FallBallActivity.accelTouch = -7f;
			return true;
		}else if(keyCode == KeyEvent.KEYCODE_DPAD_RIGHT){
			FallBallActivity.accelTouch = 7f;
			return true;
		}
		else
		return super.onKeyDown(keyCode, msg);
	}
	
	/**
	 * Key up
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent msg){
		// Clears only the value this key set, so a newer touch or an opposite key press is not
		// cancelled.
		if(keyCode == KeyEvent.KEYCODE_DPAD_LEFT &&FallBallActivity.accelTouch == -7f){
			FallBallActivity.accelTouch = 0f;
			return true;
		}else if(keyCode == KeyEvent.KEYCODE_DPAD_RIGHT&&FallBallActivity.accelTouch == 7f){
			FallBallActivity.accelTouch = 0f;
			return true;
		}
		else
		return super.onKeyUp(keyCode, msg);
	}
}
