/*
 * Drives a single fracture plane as a live scene. onSurfaceChangedCustom builds a perspective
 * frustum from the canvas ratio, and onNewScene resets per-scene state, jitters the light and
 * creates the plane. On each step, updatePhysics moves the light with tilt and page offset and
 * schedules periodic randomization. processEvents drains queued touches and the optional rain,
 * maps each to a cell of a numX by numY grid, and stamps wave ids through touchShape. Tilt input
 * runs only while visible, and only when tilt is enabled in the standard orientation, starting
 * from the first drawn frame.
 */
package com.allarix.wp.gl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.opengl.Matrix;
import android.view.Display;
import android.view.MotionEvent;
import android.view.WindowManager;

import com.allarix.wp.lib.gl.IParams;
import com.allarix.wp.lib.gl.Logger;
import com.allarix.wp.lib.gl.SceneBase;
import com.allarix.wp.lib.gl.Util;
import com.allarix.wp.settings.MyParams;
import com.allarix.wp.settings.RandomizeActivity;
import com.allarix.wp.settings.ThemeManager;
import com.allarix.wp.shader.ShaderManager;
import com.allarix.wp.shader.ShaderManagerBase;

import java.util.Arrays;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.microedition.khronos.opengles.GL10;

public class Scene extends SceneBase implements GravityManager.GravityListener {

	// Constants
	static public final int MAX_COLORS	= 3;
	
	static public final int SHAPE_TYPE_0_TRIANGLE 	= 0;
	static public final int SHAPE_TYPE_1_SQUARE			= 1;
	static public final int SHAPE_TYPE_2_HEXAGON		= 2;
	static public final int SHAPE_TYPE_3_CIRCGRID		= 3;
	static public final int SHAPE_TYPE_4_CIRCHEX		= 4;
	static public final int SHAPE_TYPE_5_VBARS			= 5;
	static public final int SHAPE_TYPE_6_HBARS			= 6;
	
	static public final double SIN60 = 0.866025404;
	static public final double COS60 = 0.5;
	
	/** for hex grid stuff */
	public double hdy = 0;
	public double distx = 0, disty = 0;

	// Grid
	float surfaceW = 480;
	float surfaceH = 850;
	int numX = 10;
	int numY = 16;
	/**
	 * Computed once from the initial numX and numY (160); it does not follow later changes to
	 * either.
	 */
	int numSquares = numX * numY;
	
	float offsetX;
	float offsetY;

	Shape ss[];
	
	private Shape mFrac;
	
	/** when to next randomize the settings */
	public long mNextRefreshTime	= 0;
	
	/** whether to use the tilt features */
	private boolean mUseGravity;
	private GravityManager mGravityManager;	
	
	private boolean mFirstShown;
	
	public float[] mLightPosInModelSpace;
	
	private float mLightX;
	private float mLightY;

	float mTouchOffsetX;
	float mTouchOffsetY;
	float mTouchDivisorX;
	float mTouchDivisorY;
	
	public BitmapManager mBitmapManager;
	
	final int partnerOffsetX[] =
		{0, 1, 0, -1};
	final int partnerOffsetY[] =
		{1, 0, -1, 0};
	
	MyParams mParams;

	private int mRainCounter = 0;
	
	// Touch variables
	protected ConcurrentLinkedQueue<TouchEvent> mEventQueue = new ConcurrentLinkedQueue<TouchEvent>();
	boolean moving = false;

	private int mWaveId;

	private float mShiftOffsetX = 0f;
	
	public Scene(Context context, IParams params) {
		super(context, params);

		mParams = (MyParams) params;

		mGravityManager = new GravityManager(context);
		
		mBitmapManager = new BitmapManager(context);

		setPanFactor(0.5f);
	}
	
	@Override
	protected void onSurfaceChangedCustom() {

		// Scales the near-plane extents to narrow the field of view. Example: a canvas ratio of
		// 0.5 gives left/right ±0.5 and bottom/top ±1, which become ±0.225 and ±0.45.
		float zFac = .450f;
		
		float camLeft,camRight,camBottom,camTop;
		
		if(mCanvasRatio < 1f){
		    camLeft=-mCanvasRatio;
		    camRight=mCanvasRatio;
		    camBottom=-1f;
		    camTop=1f;
		}
		else {
		    camLeft=-1f;
		    camRight=1f;
		    camBottom=-1f/mCanvasRatio;
		    camTop=1f/mCanvasRatio;
		}		
		
		if (zFac != 1.0f) {
			
			camLeft *= zFac;
			camTop	*= zFac;
			camRight *= zFac;
			camBottom *= zFac;
		}
		
		Matrix.frustumM(mProjectionMatrix, 0, camLeft, camRight, camBottom, camTop, 1f, 200f);
		// The frustum is rebuilt with both pairs swapped, which flips the image on both axes, a
		// 180-degree turn.
		if (!mStandard) {
			Matrix.frustumM(mProjectionMatrix, 0, camRight, camLeft, camTop, camBottom, 1f, 200f);
		}
		
		
		WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		int rotation = display.getRotation();		
		
		// Null until the first onNewScene creates the plane.
		if (mFrac != null) {
			mFrac.onOrientationChanged(mCanvasRatio < 1f);
		}
		
		mGravityManager.setOrientation(rotation);
		
	}	
	
	@Override
	protected void onNewScene() {
		super.onNewScene();

		// Zero makes the first refresh check only schedule a time, not randomize.
		mNextRefreshTime = 0;
		mFirstShown = false;

		// Tilt stays off until the first frame calls onVisibilityChanged(true), because
		// mFirstShown is reset here.
		mGravityManager.stop();
		mGravityManager.setListener(null);
		
		mEventQueue.clear();
		mBitmapManager.clear();

		surfaceW = mWidth;
		surfaceH = mHeight;
	
		float offsetScale = 0.15f;
		
	    // Light jitter is bounded through limit, and x gets a quarter of the bound that y gets.
	    float limit = FracturePlane.scale * offsetScale;
	    mLightX =  Util.getRand(limit * 0.25f); 
	    mLightY =  Util.getRand(limit);
	    mLightPosInModelSpace = new float[] { mLightX, mLightY, FracturePlane.scale * offsetScale, 1f };	    
	    
		
	    mUseGravity = (mParams.mTiltAmount > 0f) && mStandard;
		
    	Logger.e("TEST", "  surfaceW " + surfaceW);
    	Logger.e("TEST", "  surfaceH " + surfaceH);
    	Logger.e("TEST", "  mParams.mSquareWidth " + mParams.mSquareWidth);
    	Logger.e("TEST", "  mParams.mSquareSpace " + mParams.mSquareSpace);
    	Logger.e("TEST", "  numX " + numX);
    	Logger.e("TEST", "  numY " + numY);
    	Logger.e("TEST", "  offsetX " + offsetX);
    	Logger.e("TEST", "  offsetY " + offsetY);
    	Logger.e("TEST", "  mTouchDivisorX " + mTouchDivisorX);
    	Logger.e("TEST", "  mTouchDivisorY " + mTouchDivisorY);    	
		
		// Create the grid
		createSquares();
	}
	
	private void createSquares() {
		
		mFrac = new Shape(this, 0xFF0088FF);

		initAndAdd(mFrac);

		// Every cell of the touch grid lies on the one plane
		ss = new Shape[numSquares];
		// Every index refers to the same object, so whichever cell is hit, the wave and touch
		// state written by touchShape lands on mFrac.
		Arrays.fill(ss, mFrac);

	}	
	
	@Override
	public void updatePhysics() {
		super.updatePhysics();

		// x adds roll, the random base and a page-offset term. mCurXOffset values of 0, 0.5 and 1
		// give +0.3, 0 and -0.3 times scale, so the light moves against the page scroll; mRoll and
		// mPitch lie in [-1, 1].
		mLightPosInModelSpace[0] = (mRoll * FracturePlane.scale * 0.50f * mParams.mTiltAmount) + mLightX - (FracturePlane.scale * 0.30f * (mCurXOffset * 2.f - 1.f));
		mLightPosInModelSpace[1] = (mPitch * FracturePlane.scale * 0.30f * mParams.mTiltAmount) + mLightY;
		
		mFrac.refreshColors();

		// Check for time refresh
		mCurrentTime = System.currentTimeMillis();
		
		// An interval of 0 disables refresh. The first past-due check only sets the next time;
		// later ones randomize on a new thread, so the render thread does not run it.
		if (mParams.mRefreshInterval != 0) {
			long diff = (mNextRefreshTime - mCurrentTime);
			if (diff < 0) {
				
				if (mNextRefreshTime != 0) {
					Thread t = new Thread(new Runnable(){
						@Override
						public void run() {
							RandomizeActivity.randomizeStuff(context);
						}
					});
					t.start();					
				}
				
				mNextRefreshTime = (mCurrentTime + mParams.mRefreshInterval);
			}
		}		
	}
	
	@Override
	public void onDrawFrame(GL10 gl) {
		
		// Make sure the scene is treated as visible once the first frame is drawn
		if (!mFirstShown) {
			onVisibilityChanged(true);
			mFirstShown = true;
		}
		
		super.onDrawFrame(gl);
	}
		
	
	protected void processEvents() {

		TouchEvent te;

		// Check for queue of events
		while (true) {
			te = mEventQueue.poll();
			if (te == null) {
				break;
			}
			
			processTouchEvent(te);
		}
		
		/**
		 * Rain
		 */
		if (mParams.mRainLimit != 0) {
			// Every mRainLimit calls, a random cell in [0, numSquares) gets a primary touch of the
			// current wave.
			mRainCounter++;
			if (mRainCounter >= mParams.mRainLimit) {
				mRainCounter = 0;
				touchShape(rand.nextInt(numSquares), true, mWaveId, 0);
			}
		}
	}

	protected void processTouchEvent(TouchEvent te) {

		/* x,y is the raw touch screen position. Needs to be: 
		 *  a) scaled to match the scaled touch grid
		 *  b) correct offset to match touch grid
		 */
		float yFloat = 0, xFloat = 0;
		
		Logger.e("TEST", "x: " + te.x + ", y: " + te.y);
		Logger.e("TEST", "  numX: " + numX);
		Logger.e("TEST", "  numY: " + numY);
		Logger.e("TEST", "  mPpu: " + mPpu);
		
		xFloat = te.x / mPpu;
		// The touch is divided by mPpu, the offsets are removed, and the column is the whole
		// number of divisor widths left.
		int xspot = (int) ((xFloat - mTouchOffsetX - mShiftOffsetX) / mTouchDivisorX);
		Logger.e("TEST", "  ux: " + xFloat);
		Logger.e("TEST", "  offsetX: " + offsetX);
		Logger.e("TEST", "  mShiftOffsetX: " + mShiftOffsetX);
		Logger.e("TEST", "  mTouchOffsetX: " + mTouchOffsetX);
		Logger.e("TEST", "  mTouchDivisorX: " + mTouchDivisorX);
		
		float extraY = 0;

		int offset = 1;
		
		// On hex grids, odd columns have y shifted by -hdy and use an offset of 2 instead of 1.
		if (mParams.hexGrid) {
			if (xspot % 2 == 1) {
				extraY = (float) -hdy;
				offset = 2;
			}

		}
		
		yFloat = te.y / mPpu + extraY;
		// Screen rows count down from the top while grid rows count up, hence numY minus the row.
		// With numY 16 and offset 1, the top row (0) maps to 15.
		int yspot = numY - offset - (int) ((yFloat - mTouchOffsetY) / mTouchDivisorY);	

		Logger.e("TEST", "  uy: " + yFloat);
		Logger.e("TEST", "  mTouchOffsetY: " + mTouchOffsetY);
		Logger.e("TEST", "  mTouchDivisorY: " + mTouchDivisorY);
		
		// Row-major index; values outside the grid are ignored by touchShape.
		int index = xspot + (yspot * numX);
		
		Logger.e("TEST", "sx: " + xspot + ", sy: " + yspot + ", index: " + index);

		touchShape(index, true, mWaveId, 0);			
	}
	
	/**
	 * A cell already at or past waveId stops a non-primary touch, so a spreading wave does not
	 * revisit cells. A primary touch on such a cell starts a new wave instead: with mWaveId 0 and
	 * the cell at 0, mWaveId becomes 1 and the cell takes it. touchCount only ever moves from 0 to
	 * 1.
	 */
	private void touchShape(int index, boolean primary, int waveId, int waveDist) {
		if (index >= 0 && index < numSquares) {
			Shape s = ss[index];			
			Logger.e("TEST", "   " + s.x + " " + s.mCurX + " " + (s.x - s.mCurX));
			// Already reached by this wave or a later one
			if (s.waveId >= waveId) {
				if (!primary) {
					return;
				}					
				if (mWaveId == waveId) {
					mWaveId++;
				}
				s.waveId = mWaveId; 
			}
			else {
				s.waveId = waveId;
			}
			s.waveDist = waveDist;
			if (s.touchCount == 0) {
				s.touchCount++;
			}
		}
	}	
	
	@Override
	public void onOffsetsChanged(float xOffset) {
		super.onOffsetsChanged(xOffset);
		Logger.e("TEST", "onOffsetsChanged: " + xOffset);
	}
	 
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		super.onTouchEvent(event);
		
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			event.getX();
		}

		return true;
	}	
	
	/** battery level receiver */
	BroadcastReceiver batteryLevelReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	};
	/** for the battery listener */
	private IntentFilter batteryLevelFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);	
	
	private void listenToBattery(boolean doit) {
		// Unregistering a receiver that was never registered throws IllegalArgumentException; that
		// and any other failure are swallowed.
		try{
			if (doit) {
				context.registerReceiver(batteryLevelReceiver, batteryLevelFilter);			
			}
			else {
				context.unregisterReceiver(batteryLevelReceiver);
			}
		}
		catch(Exception e) {}
	}

	@Override
	protected void onRelease() {
		super.onRelease();

		listenToBattery(false);
		
		mGravityManager.stop();
	}
	
	@Override
	public void handleLegacyPrefs(SharedPreferences sp) {
		super.handleLegacyPrefs(sp);
		
		final String HANDLED_LEGACY = "HANDLED_LEGACY";
		
		// Handled legacy issues
		boolean handled = sp.getBoolean(HANDLED_LEGACY, false);
		// Runs once. HANDLED_LEGACY is persisted only by the final commit, together with
		// ignore=false, so if ThemeManager throws, the migration is tried again next time.
		if (!handled) {
			
			SharedPreferences.Editor medit = sp.edit();
			
			medit.putBoolean("ignore", true);
			medit.commit();

			medit.putBoolean(HANDLED_LEGACY, true);
			ThemeManager.handleLegacyPrefs(sp);
			
			medit.putBoolean("ignore", false);
			medit.commit();
		}
	}	
	
    @Override
	protected ShaderManagerBase getShaderManager(Context context) {
		return new ShaderManager(this, context);
	}
	
	@Override
	protected boolean doFaceCull() {
		return true;
	}
	
	@Override
	protected boolean doDepthTest() {
		return true;
	}
	
	@Override
	public void onVisibilityChanged(boolean visible) {
		super.onVisibilityChanged(visible);

		// Without tilt, visibility changes leave the gravity manager untouched.
		if (mUseGravity) {
			if (visible) {
				mGravityManager.setListener(this);
				mGravityManager.start();
			}
			else {
				mGravityManager.stop();				
				mGravityManager.setListener(null);
			}
		}
	}	
	
	private float mRoll;
	private float mPitch;
	
	@Override
	public void onGravityChanged(float roll, float pitch) {
		// Roll is clamped to ±45 degrees and mapped to [-1, 1]. Pitch is centred at 45 degrees, so
		// 90 gives 1, 45 gives 0 and 0 gives -1.
		mRoll = Util.clamp(roll, -45, 45) / 45f;

		mPitch = Util.clamp(pitch - 45f, -45, 45) / 45f;
		
		if (mFrac != null) {
			mFrac.onGravityChanged(mRoll, mPitch);
		}
	}	
}
