/*
 * Hosts the game screen and keeps its shared state in static fields. onCreate builds the wake
 * lock, loads the high score, creates the Handlers, then creates the accelerometer reader and
 * surface view, restoring a saved game Bundle if one exists. The options menu and dialogs depend
 * on whether the view is loaded and waiting. lastDialogPop records the last dialog so
 * onSaveInstanceState can dismiss it before saving the game under ICICLE_KEY. The class also
 * supplies random and 16.16 fixed-point helpers.
 */
package org.dorlavan.android.fallball;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;

import java.util.Random;

public class FallBallActivity extends Activity {
	public static final String HIGH_NAME = "HighScoreFile";
	public static final byte POP_GAME_OVER=0, POP_PAUSE=1, POP_ABOUT=2;
	public static final byte LEFT=1, RIGHT=2;
	public static final byte MENU_INGAME=1, MENU_NOTINGAME=2;
	/**
	 * The value 1.0 in 16.16 fixed point, 65536. For example, 0.5 becomes 32768.
	 */
	public static final int ONE = 1<<16;
	public static long clock, differenceClock;
	public static FallBallSurfaceView mFallBallSurfaceView;
	public static AccelerometerReader accelerometer;
	/**
	 * onPause sets this to true. onResume clears it only while the view is waiting, so during a
	 * game it stays true while the pause popup is shown.
	 */
	public static boolean paused;
	private static WakeLock wl;
	public static String ICICLE_KEY = "FallBall";
	public static String highScore;
	public static float accel,speedBlock,speedBallX,accelTouch;
	public static Handler hPausePopup;
    public static Handler hAboutPopup;
    public static Handler hGameOverPopup;
    public static Handler hMenuPopup;
    public static final Random rand = new Random();
    /**
     * -1 means this activity has created or prepared no dialog yet, so onSaveInstanceState has
     * nothing to dismiss.
     */
    public int lastDialogPop=-1;
    
	/**
	 * nextInt excludes its bound, so adding one makes hi inclusive: random(3) returns 0 to 3. hi
	 * must be at least 0.
	 */
	public static final int random(int hi){
		return rand.nextInt(hi+1);
	}
	
	/**
	 * The result lies in [0, hi), since nextFloat returns a value in [0, 1).
	 */
	public static final float random(float hi){
		return rand.nextFloat()*hi;
	}
	
	/**
	 * x>>31 is 0 for non-negative x and -1 for negative x. XOR with -1 flips every bit, and
	 * subtracting -1 adds one. For -5 that gives 4 + 1 = 5, while non-negative x passes through
	 * unchanged.
	 */
	public static final int abs(int x){
		return (x^(x>>31)) - (x>>31);
	}
	 
	public static final float abs(float f){
		return (f<0 ? -f:f);
	}

	/** Convert the float to 16.16 fixed point format */
	public static final int FloatToFixed (float x) {
		// The cast truncates toward zero. For example, 1.5f gives 98304 and 1.3f gives 85196.
		return (int)(x * ONE);
	}
	public static final int DoubleToFixed (double x) {
		return (int)(x * ONE);
	}

	/** Convert the 16.16 fixed point to float  */ 
	public static final float FixedToFloat (int x) {
		// Dividing by ONE reverses FloatToFixed, so 98304 becomes 1.5f.
		return (float) x / ONE;
	}
	public static final int IntToFixed (int x) {
		// A shift by 16 equals multiplying by ONE, so 3 becomes 196608.
		return (x<<16);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android requires window features to be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // The lock is acquired in every onResume and released in every onPause, so it is held only
        // while the activity is in the foreground.
        wl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "FallBallWakeLock");
		SharedPreferences high = getSharedPreferences(HIGH_NAME, Context.MODE_PRIVATE);
		// The default "0" applies when nothing is stored yet. The score is kept as a string and
		// written back in onStop.
		highScore=high.getString("highScore", "0");
		// Each Handler is created on the UI thread here, so handleMessage runs on that thread
		// whenever a message is sent to it. The null checks skip the call if no view exists.
		hAboutPopup = new Handler() {
            @Override
            public void handleMessage(Message msg) {
            	if( mFallBallSurfaceView != null )
            		mFallBallSurfaceView.popAbout();
            }
        };
        hPausePopup = new Handler() {
            @Override
            public void handleMessage(Message msg) {
            	if( mFallBallSurfaceView != null )
            		mFallBallSurfaceView.popPause();
            }
        };
        hGameOverPopup = new Handler() {
            @Override
            public void handleMessage(Message msg) {
            	if( mFallBallSurfaceView != null )
            		mFallBallSurfaceView.popGameOver();
            }
        };
        hMenuPopup = new Handler() {
            @Override
            public void handleMessage(Message msg) {
            	popMenu();
            }
        };
		accelerometer = new AccelerometerReader( this );
		mFallBallSurfaceView = new FallBallSurfaceView(this, this );
        // A saved Bundle holds the game map only when a game was running. Otherwise
        // onSaveInstanceState stored null, and setMap receives null.
        if( savedInstanceState != null ){
        	Bundle map = savedInstanceState.getBundle(ICICLE_KEY);
        	mFallBallSurfaceView.setMap(map);
        }
        setContentView(mFallBallSurfaceView);
	}
	
	private void popMenu(){
		// A synthetic soft-left key-down event is passed to openPanel to open the options menu
		// programmatically.
		getWindow().openPanel( Window.FEATURE_OPTIONS_PANEL, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SOFT_LEFT) );
	}

	public boolean onCreateOptionsMenu(Menu menu) {
	    super.onCreateOptionsMenu(menu);
	    // Item ids are 1 Pause, 2 End Game, 3 Exit, 4 Play and 5 About. onOptionsItemSelected
	    // switches on these same numbers, so the two lists must stay in step.
	    menu.add(MENU_INGAME, 1, 1, "Pause");
	    menu.add(MENU_INGAME, 2, 1, "End Game");
	    menu.add(MENU_NOTINGAME, 4, 1, "Play");
	    menu.add(MENU_NOTINGAME, 5, 1, "About");
	    menu.add(MENU_NOTINGAME, 3, 1, "Exit");
	    return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// Until the view is loaded, both groups are hidden and the menu is empty. getmWait being
		// false means a game is in progress.
		if( mFallBallSurfaceView.isLoaded() ){
			if( !mFallBallSurfaceView.getmWait() ){//ingame
				menu.setGroupVisible(MENU_INGAME, true);
				menu.setGroupVisible(MENU_NOTINGAME, false);
			}else{
				menu.setGroupVisible(MENU_INGAME, false);
				menu.setGroupVisible(MENU_NOTINGAME, true);
			}
		}else{
			menu.setGroupVisible(MENU_INGAME, false);
			menu.setGroupVisible(MENU_NOTINGAME, false);
		}
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
	    switch (item.getItemId()) {
		    case 1:
		    	mFallBallSurfaceView.popPause();
                return true;
		    case 2:
		    	mFallBallSurfaceView.waitForGame();
                return true;
		    case 3:
		    	finish();
                return true;
		    case 4:
		    	mFallBallSurfaceView.newGame();
                return true;
	        case 5:
	        	// showDialog calls onCreateDialog only the first time for an id, then calls
	        	// onPrepareDialog on every showing.
	        	showDialog(POP_ABOUT);
	            return true;
	    }
	    return false;
	}
	
	@Override
    protected Dialog onCreateDialog(int id) {
		// The id is recorded so that onSaveInstanceState can dismiss this dialog.
		lastDialogPop = id;
		Dialog dialog = null;
        switch( id ) {
        case POP_GAME_OVER:
            dialog = new AlertDialog.Builder(this)
            .setTitle("Game Over")
            .setCancelable(false)
            .setPositiveButton("ok", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                	// The game-over flag is cleared before returning to the waiting state.
                	mFallBallSurfaceView.setGameOverPopped(false);
                	mFallBallSurfaceView.waitForGame();
                	return;
                }
            })
            .create();
            break;
        case POP_PAUSE:
        	dialog = new AlertDialog.Builder(this)
            .setTitle("Game Paused")
            .setCancelable(false)
            .setPositiveButton("Resume", new DialogInterface.OnClickListener() {
            	public void onClick(DialogInterface dialog, int whichButton) {
                	mFallBallSurfaceView.unPause();
            	}
            })
            .setNegativeButton("End", new DialogInterface.OnClickListener() {
            	public void onClick(DialogInterface dialog, int whichButton) {
                	// End unpauses first, then drops back to the waiting state.
                	mFallBallSurfaceView.unPause();
                	mFallBallSurfaceView.waitForGame();
            	}
            })
            .create();
            break;
        case POP_ABOUT:
        	dialog = new AlertDialog.Builder(this)
            .setTitle("FallBall v.1.0")
            .setMessage("sample games\nwww.games.example")
            .setPositiveButton("ok",null)
            .create();
            break;
        }
        // Unknown ids yield null.
        return dialog;
    }
	
	@Override
    protected void onPrepareDialog(int id, Dialog dialog) {
		// This runs on every showing, so the game-over message picks up the current score each
		// time, although the dialog is built only once.
		lastDialogPop = id;
        switch (id) {
        case POP_GAME_OVER:
            AlertDialog gameOverDialog = (AlertDialog)dialog;
            gameOverDialog.setMessage("Score: " + mFallBallSurfaceView.getEngine().getScore() );
            break;
        }
    }
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Any shown dialog is dismissed before saving. If it was the game-over popup, the game is
		// also ended so the saved state is the waiting screen.
		if( lastDialogPop >= 0 ){
	    	dismissDialog(lastDialogPop);
	    	if( mFallBallSurfaceView.getGameOverPopped() ){
	    		mFallBallSurfaceView.setGameOverPopped(false);
	    		mFallBallSurfaceView.waitForGame();
	    	}
	    }
        if( mFallBallSurfaceView != null ){
        	// During a game, the snapshot goes into outState and is also kept on the view. While
        	// waiting, a null map is saved, so nothing is restored on recreate.
        	if( !mFallBallSurfaceView.getmWait() ){
        		Bundle map = mFallBallSurfaceView.saveGame();
                mFallBallSurfaceView.setMap(map);
                outState.putBundle(ICICLE_KEY, map);
        	}else{
        		mFallBallSurfaceView.setMap(null);
                outState.putBundle(ICICLE_KEY, null);
        	}
        }
    }

	@Override
    protected void onPause() {
        super.onPause();
        wl.release();
        paused = true;
    }
 
    @Override
    protected void onResume() {
        super.onResume();
        wl.acquire();
        if( mFallBallSurfaceView != null ){
            // Returning to a running game shows the pause popup rather than resuming play.
            if( mFallBallSurfaceView.getmWait() )
            	paused = false;
            else
            	mFallBallSurfaceView.popPause();
        }
    }
 
    @Override
    protected void onStop() {
    	super.onStop();
        // The high score is saved on each stop. commit writes it synchronously.
        SharedPreferences high = getSharedPreferences(HIGH_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor highedit = high.edit();
        highedit.putString("highScore", highScore);
        highedit.commit();
    }

	/**
	 * Zeroes both shared clock fields.
	 */
	public static void resetData() {
		differenceClock = 0;
		clock = 0;
	}
}
