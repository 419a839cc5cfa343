/*
 * Connects a GL host to a scene that subclasses supply. The constructor builds the params object
 * and the scene through the two abstract factories. After that, the GL callbacks pass size,
 * frames, offsets, touches and commands on to the scene. Preference changes go through
 * onSharedPreferenceChanged into the params object, which decides whether the scene gets a deep or
 * a light refresh. That handler does nothing until onSurfaceChanged sets mSurfaceReady, and
 * release clears the flag and the stored size again. renderTo draws an offscreen frame through a
 * PixelBuffer created on first use and can stamp a caption on the bitmap.
 */
package com.allarix.wp.lib.gl;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.opengl.GLSurfaceView;
import android.preference.PreferenceManager;
import android.view.MotionEvent;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public abstract class JokoRenderer implements GLWallpaperService.Renderer,
								SharedPreferences.OnSharedPreferenceChangeListener,
								GLSurfaceView.Renderer
{
    public final static String TAG = "JokoRenderer";
    
    private int mHeight;
    private int mWidth;
    
	int surfaceW = -1;
	int surfaceH = -1;
	/**
	 * Caption paint for renderTo: white, left aligned, 30 pixel antialiased text with a black
	 * shadow so it stays readable on light frames.
	 */
	Paint textPaint = new Paint();
	
    private IParams mParams = null;
    
    
    IScene scene;
    
    public final static String RANDOM_COLORS = "RANDOM_COLORS";
    
    /**
     * mLockdown and mIgnore are read again from the lockdown and ignore preferences on each
     * handled change and are never written back.
     */
    private boolean mLockdown = false;
    
    private boolean mIgnore = false;

	// Signals that the thread is loading
    public boolean mLoading = false;
    
    
    
    Context mContext = null;
    
    private SharedPreferences mPrefs = null;
    
	private boolean mSurfaceReady = false;
	
	/**
	 * Stays false until a change passes both the lockdown and ignore checks, so every pass before
	 * that is a deep refresh; release does not reset it.
	 */
	private boolean mPrefsInit = false;
    
    private boolean mStandardRender = true;
    private PixelBuffer mPixelBuffer = null;
	private int mDepthBuffer;
    
    Object ssLock = new Object();
	
	public JokoRenderer(Context context, boolean standardRenderer, int depthBuffer)
	{
		Logger.w(TAG, "Renderer");
		
		mContext = context;
		
		mStandardRender = standardRenderer;
		mDepthBuffer = depthBuffer;
		
		// Params are built before the scene because generateScene receives them.
		mParams = generateParamsObject();
		
		// TODO: should we create this here? probably need to
		// know size of the screen first...
		scene = generateScene(context, mParams);
		
		scene.setStandardRenderer(mStandardRender);
		
		textPaint.setColor(Color.WHITE);
		textPaint.setTextAlign(Paint.Align.LEFT);
		textPaint.setTextAlign(Paint.Align.LEFT);
		textPaint.setTextSize(30);
		textPaint.setAntiAlias(true);
		textPaint.setShadowLayer(3, 0, 0, 0xFF000000);
		
		// Try faking a little startup, may be over kill.
		if (mStandardRender)
		{
			// Standard rendering uses the app's default preferences; the other mode keeps a
			// separate private file so the two sets of settings stay apart.
			mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		}
		else
		{
			mPrefs = context.getSharedPreferences("NON_STANDARD_PREFS", Context.MODE_PRIVATE);
		}
		
		scene.handleLegacyPrefs(mPrefs);
	    
	    
	    // ignore is set true before lockdown is written, so a listener running this handler sees
	    // ignore true on the lockdown write and skips it. The last write is skipped as well,
	    // because its key is ignore itself.
	    mPrefs.edit().putBoolean("ignore", true).commit();
	    mPrefs.edit().putBoolean("lockdown", false).commit();
		mPrefs.edit().putBoolean("ignore", false).commit();
		
		if (mStandardRender)
		{
			Logger.i(TAG, " calling onSharedPreferenceChanged from Renderer");
		    // mSurfaceReady is still false at this point, so this call only logs; the first real
		    // pass comes from onSurfaceChanged.
		    onSharedPreferenceChanged(mPrefs, null);
		}
	}
	
	@Override
	public void onSharedPreferenceChanged(
			SharedPreferences sharedPreferences, String key)
	{
		Logger.w(TAG, "onSharedPreferenceChanged, key: "+key);
	    if (!mSurfaceReady)
	    {
	    	// Can't do much without being able to load resources
	    	Logger.i(TAG, " no surface, returning");
	    }
	    else
	    {
		    boolean doDefault = false;
		    // Do a deep refresh if...
		    // --- Its the first init
		    // --- Or its not a standard render
		    if (!mPrefsInit || !mStandardRender)
		    {
		    	doDefault = true;
		    }
		    
		    // Lockdown is checked before the key, so while lockdown reads true every key is
		    // dropped without touching params, including ignore.
		    mLockdown = sharedPreferences.getBoolean("lockdown", false);
		    if (mLockdown)
		    {
		        Logger.i(TAG, " mLockdown! ignoring key change: "+key);
		    }
		    else
		    {
		   
			    if ((key != null) && (key.equals("lockdown")))
			    {
			    	// A lockdown change that gets past the check above means lockdown now reads
			    	// false, so a deep refresh reapplies everything.
			    	doDefault = true;
			    }
			   
		    	mIgnore = sharedPreferences.getBoolean("ignore", false);
			    if (mIgnore  || ((key != null) && key.equals("ignore")))
			    {
			        Logger.i(TAG, " ignore! ignoring key change: "+key);
			    }
			    else
			    {
					// Push the change across to the parms.
			    	boolean needRefresh = mParams.update(mContext, sharedPreferences, key, mStandardRender);
					
			    	// If it doesn't need a full refresh, then only do a default refresh,
			    	// if the params messages it
			    	if (!doDefault)
			    	{
			    		doDefault = needRefresh;
			    	}
	
					// Set before refresh, because refresh checks this flag and would otherwise
					// skip the first pass.
					mPrefsInit = true;
			      	refresh(doDefault);
		    	}
		    }    
		}
	}
	
	void refresh(boolean recreate)
	{
		Logger.w(TAG, "refresh, deepRefresh: "+recreate);
		
		// Only refresh - if we've initialized in the first place...
		if (mSurfaceReady && mPrefsInit)
		{
			scene.refresh(recreate);
		}
	}
	
	public void onOffsetsChanged(float xOffset, float yOffset, float xStep,
			float yStep, int xPixels, int yPixels)
	{
		if (scene!=null)
		{
			// Only the horizontal scroll offset reaches the scene; the step and pixel values are
			// dropped.
			scene.setXOffset(xOffset);
		}
	}
	
	public void onTouchEvent(MotionEvent e)
	{
		scene.onTouchEvent(e);
	}
	
	public void destroyPixelBuffer()
	{
		if (mPixelBuffer != null)
		{
			// Nulling the field makes the next renderTo build a new buffer with its own width and
			// height.
			mPixelBuffer.close();
			mPixelBuffer = null;
		}
	}
	
	public Bitmap renderTo(SharedPreferences prefs, int width, int height, String displayName, boolean reduceAnglesInPref)
	{
		Logger.w(TAG, "renderTo");
		
		// The buffer is built once; later calls reuse it and ignore width and height until
		// destroyPixelBuffer runs.
		if (mPixelBuffer == null)
		{
			mPixelBuffer = new PixelBuffer(width, height, mDepthBuffer);
		    mPixelBuffer.setRenderer(this);
		}
		
		// These locals shadow the surface size fields, so the caption follows the bitmap's size
		// and the fields stay unchanged.
		int mWidth = mPixelBuffer.mWidth;
		int mHeight = mPixelBuffer.mHeight;

		Logger.i(TAG, " calling onSharedPreferenceChanged from renderTo");
		// Applies the passed preferences rather than mPrefs, but only once a surface is ready.
		this.onSharedPreferenceChanged(prefs, null);
		
		
		// Get bitmap...
		 Bitmap result = mPixelBuffer.getBitmap();		

		
		// Display name
		if ((displayName != null) && (!displayName.equals("")))
		{
			Canvas c = new Canvas(result);

			// The band covers the left three quarters of the bitmap at full height, fading from
			// half-transparent black to clear. For a 400 by 300 bitmap it spans x 0 to 300, and
			// the text baseline sits at y 290.
			RectF r = new RectF(0,0,0.75f * mWidth, mHeight);
			android.graphics.LinearGradient grad = new android.graphics.LinearGradient(
					r.left, r.top,
					r.right, r.top,
					Color.argb(128, 0, 0, 0), Color.argb(0, 0, 0, 0),
					android.graphics.Shader.TileMode.CLAMP);
			Paint displayGradientPaint = new Paint();
			displayGradientPaint.setShader(grad);
			displayGradientPaint.setStyle(Paint.Style.FILL);
			displayGradientPaint.setDither(false);
			c.drawRect(r, displayGradientPaint);
			c.drawText(displayName, 10, mHeight - 10, textPaint);
		}

	    return result;	
	}


	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config)
	{
		Logger.w(TAG, "onSurfaceCreated");
		scene.onSurfaceCreated(gl, config);
	}


	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height)
	{
		Logger.w(TAG, "onSurfaceChanged");
		Logger.i("TAG", " onSurfaceChanged - surfaceW: "+surfaceW);
		Logger.i("TAG", " onSurfaceChanged - width: "+width);
		
		// Prefs are re-registered and reapplied only when the size actually changes. A repeat call
		// with the same size does nothing; release() clears the size, so a new surface counts.
		if ((width != mWidth) || (height != mHeight))
		{
			mWidth = width;
			mHeight = height;
			
			if (scene!=null)
			{
				// Must be set before the handler below runs, or the handler would return at its
				// first check.
				mSurfaceReady = true;
				scene.onSurfaceChanged(gl, width, height);
				
				if (mPrefs != null)
				{
					mPrefs.registerOnSharedPreferenceChangeListener(this);
					Logger.i(TAG, " calling onSharedPreferenceChanged from onSurfaceCreated");
				    onSharedPreferenceChanged(mPrefs, null);
				}
			}
		}
	}


	@Override
	public void onDrawFrame(GL10 gl) {

		if (scene!=null)
		{
			try
			{
				// A failing frame is logged and swallowed, so the exception does not escape
				// onDrawFrame.
				scene.onDrawFrame(gl);
			}
			catch (Exception e)
			{
				// Not a lot we can do - except - log it.
				Logger.e(TAG, "onDrawFrame failed!", e);
			}
			
			
			
	    	if (!mStandardRender)
	    	{	    		
	    		Logger.i("backgroundLoad", "drawing all done");
	    	}
		}
	}
	
	public void release()
	{

		if (mPrefs != null)
		{
			mPrefs.unregisterOnSharedPreferenceChangeListener(this);
		}
		
		if (scene!=null)
		{
			scene.release();
		}
		
		mSurfaceReady = false;
		// A zero size makes the next onSurfaceChanged with a real size count as a change, which
		// re-registers the listener.
		mWidth = mHeight = 0;
	}
	
	public void onCommand(String action, int x, int y)
	{
		scene.onCommand(action,x,y);
	}
	
	public void onSurfaceDestroyed()
	{
		release();
	}
	
	public void onVisibilityChanged(boolean visible)
	{
		if (scene!=null)
		{
			scene.onVisibilityChanged(visible);
		}
	}
	
	
	/**
	 * Both factories are called once, from the constructor, params first.
	 */
	public abstract IParams generateParamsObject();
	public abstract IScene generateScene(Context c, IParams p);
}
