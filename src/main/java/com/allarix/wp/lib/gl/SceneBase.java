package com.allarix.wp.lib.gl;

import android.app.WallpaperManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PointF;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.allarix.wp.color.ColorManager;
import com.allarix.wp.shader.ShaderManagerBase;
import com.allarix.wp.shader.SpriteBatch;

import java.util.ArrayList;
import java.util.Random;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class SceneBase implements IScene {
	protected final static String TAG = "Scene";
	public final static boolean DEBUG_MODE = false;
	
	public int mCanvasHeight;
	public int mCanvasWidth;
	protected float mCanvasRatio;
	private float mPanFactor = 0.05f;
	
	enum Layer {
		Back(0f),
		Stars(1f),
		Moon(2f),
		Clouds(3f),
		Mountain1(4f),
		Mountain2(5f),
		Water(7f),
		Hills(10f),
		Debug(0);
		
		float parallax = 0f;
		Layer(float parallax) {
			this.parallax = parallax;
		}
		float getDepth() {
			// Depth comes from the enum position, not from parallax: Back is 0, Hills 0.7, Debug
			// 0.8. Reordering the constants changes every model's z.
			return ordinal() * 0.1f;
		}
	}
	
	// our actual world space screen height/width
	public float mWidth, mHeight, mHalfWidth, mHalfHeight;
	float mCameraZoom = 1f;
	
	protected ArrayList<Model> models = new ArrayList<Model>();
	protected ArrayList<Model> touchModels = new ArrayList<Model>();
	
	protected boolean mScreenshotMode = false;
	public Context context = null;
	
	public IParams mParamsObj = null;
	public Random rand = new Random();
	public float maxOffset = 0.1f;

	public TextureManagerBase mTextureManager;
	protected ColorManager mColorManager = new ColorManager();
	public ShaderManagerBase mShaderManager;
	
	//////////////////////// BATCHING //////////////////////
	ArrayList<SpriteBatch> mBatchList = new ArrayList<SpriteBatch>();
	SpriteBatch mCurrentBatch = null;
	
	protected boolean shadersNeedRefresh = false;
	final float eyeX = 0.0f;
	final float eyeY = 0.0f;
	final float eyeZ = 5.0f;
	// We are looking toward the distance
	final float lookX = 0.0f;
	final float lookY = 0.0f;
	final float lookZ = -5.0f;
	// Set our up vector. This is where our head would be pointing were we
	// holding the camera.
	final float upX = 0.0f;
	final float upY = 1.0f;
	final float upZ = 0.0f;
	
	public float mSize = 100f;
	public float mSizeH = 100f;
	
	protected float mPpu;
	
	public SceneBase(Context context, IParams config) {
		super();
		
		this.context = context;
		mParamsObj = config;
		
		Logger.setDebugMode(DEBUG_MODE);
		mTextureManager = new TextureManagerBase(context);
		mShaderManager = getShaderManager(context);
	}
	
	protected ShaderManagerBase getShaderManager(Context context) {
		return new ShaderManagerBase(context);
	}
	
	boolean initialized = false;
	
	@Override
	public void refresh(boolean createNew) {
		// While this is false, onDrawFrame skips drawing, so a half-rebuilt scene is never drawn.
		initialized = false;
		
		// onDrawFrame locks the same list, so models are not changed in the middle of a frame.
		synchronized (models) {
			if (createNew) {
				onNewScene();
				shadersNeedRefresh = true;
			}
			resetHeights();
			
			onPostRefresh();
		}
		
		initialized = true;
	}
	
	protected void onPostRefresh() {
		
	}
	
	/**
	 * The texture clear is only flagged here; it happens in onDrawFrame, on the thread that owns
	 * the GL context.
	 */
	protected void onNewScene() {
		// reset everything
		needTextureClear = true;
		models.clear();
		touchModels.clear();
		mCurrentBatch = null;
		mBatchList.clear();
	}
	
	protected void resetHeights() {
		for (Model m : models) {
			m.onSceneSizeChanged();
		}
	}
	
	protected void initAndAdd(Model m) {
		initAndAdd(m, 0);
	}
	
	protected void initAndAdd(Model m, float extraDepth) {
		m.z = m.layer.getDepth();
		m.z += extraDepth;
		m.initialize();
		models.add(m);
		
		int texture_res_id = m.textureResId;
		// A new batch is needed when the shader type or the texture differs from the current
		// batch. The search below matches on both.
		if (mCurrentBatch == null || m.mShaderType != mCurrentBatch.shaderType || texture_res_id != mCurrentBatch.textureResId) {
			mCurrentBatch = null;
			if (mBatchList.size() != 0) {
				for (SpriteBatch b : mBatchList) {
					if (b.textureResId == texture_res_id && b.shaderType == m.mShaderType) {
						// same texture
						mCurrentBatch = b;
						break;
					}
				}
			}		

			if (mCurrentBatch == null) {
				mCurrentBatch = new SpriteBatch(this);
				// The id equals this batch's index in mBatchList.
				mCurrentBatch.id = mBatchList.size();
				Logger.w("Scene", "QQQ batch count: " + mCurrentBatch.id);
				mCurrentBatch.textureResId = texture_res_id;
				mBatchList.add(mCurrentBatch);
			}
		}
		
		mCurrentBatch.add(m);
	}
	
	void refreshShaders() {
		if (shadersNeedRefresh) {
			shadersNeedRefresh = false;
		}
	}
	
	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		if (doFaceCull() == true) {
			GLES20.glEnable(GLES20.GL_CULL_FACE);
		}

		if (doDepthTest() == true) {
			GLES20.glDepthFunc(GLES20.GL_LEQUAL);
			GLES20.glEnable(GLES20.GL_DEPTH_TEST);
		}
		GLES20.glEnable(GLES20.GL_TEXTURE_2D);
		GLES20.glEnable(GLES20.GL_BLEND);
		setBlendMode();

        // Tell OpenGL where the camera is
	    Matrix.setLookAtM(mViewMatrix, 0, eyeX, eyeY, eyeZ, lookX, lookY, lookZ, upX, upY, upZ);
	    
	    // Set after every surface creation; refreshShaders only clears the flag.
	    shadersNeedRefresh = true;
	}
	
	protected boolean doFaceCull() {
		return false;
	}
	
	protected boolean doDepthTest() {
		return false;
	}
	
	@Override
	public void handleLegacyPrefs(SharedPreferences prefs) {
		// change legacy prefs to current => you can implement this per scene
	}
	
	private void setBlendMode() {
		// This gives premultiplied-alpha blending: the source colour is added as is, and the
		// destination is scaled by one minus the source alpha.
		GLES20.glDisable(GLES20.GL_BLEND);
		GLES20.glEnable(GLES20.GL_BLEND);
		GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
	}	

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		// Save the current dimensions
		mCanvasWidth = width;
		mCanvasHeight = height;

		// Set the OpenGL viewport to the same size as the surface
		GLES20.glViewport(0, 0, width, height);
		
		// Calculate the aspect ratio of our window
		mCanvasRatio = (float) width / height;
        
		// setup screen size variables
		setupScreenSizes();
		
		onSurfaceChangedCustom();
		
		// Passing false keeps the existing models and only tells each one the scene size changed.
		refresh(false);
	}
	
	protected void onSurfaceChangedCustom() {
		onSurfaceChangedOrtho();
	}
	
	protected void onSurfaceChangedOrtho() {
		mHalfWidth = mWidth * 0.5f;
		mHalfHeight = mHeight * 0.5f;
		
		float left = -mHalfWidth;
		float right = mHalfWidth;
		float top = mHalfHeight;
		float bottom = -mHalfHeight;
		
		GLES20.glDisable(GLES20.GL_CULL_FACE);
		
		if (mStandard) {
			// With the eye at z = 5 looking toward -z, near 1 and far 10 keep world z from 4 down
			// to -5. That covers all layer depths from 0 to 0.8.
			Matrix.orthoM(mProjectionMatrix, 0, mCameraZoom * left, mCameraZoom * right, mCameraZoom * bottom, mCameraZoom * top, 1.0f, 10f);
		} else {
			// Top and bottom are swapped here, so world y is flipped compared with the standard
			// renderer.
			Matrix.orthoM(mProjectionMatrix, 0, mCameraZoom * left, mCameraZoom * right, mCameraZoom * top, mCameraZoom * bottom, 1.0f, 10f);
		}
	}
	
	protected void setupScreenSizes() {
		// the larger screen dimension spans mSize world units
		mSize = 100f;
		mSizeH = mSize;
		// Portrait: the height spans mSize. For 1080x1920, the ratio is 0.5625, mWidth is 56.25
		// and mHeight is 100.
		if (mCanvasRatio < 1.0f) {
			mWidth = mSize * mCanvasRatio;
			mHeight = mSize;
		} else {
			mWidth = mSize;
			mHeight = mSize / mCanvasRatio;
			// Only for the non-standard renderer. At ratio 3, mHeight is 33.3 and mSizeH is 83.3.
			// At ratio 2.5, mSizeH stays 100.
			if (mCanvasRatio > 2.0f && !mStandard) {
				// for aspect ratios wider than 2.0
				mSizeH = 2.5f * mSize / mCanvasRatio;
			}
		}

		// The larger of mWidth and mHeight is always mSize, so this is always 1.
		mPpu = Math.max(mWidth, mHeight) / mSize;
	}
	
	private boolean needTextureClear = false;
	public float mCurXOffset = 0.5f;
	public float mTargetXOffset = 0.5f;
	private boolean scrollSwipe = true;
	
	public boolean mStandard = true;

    public float[] mModelMatrix = new float[16];

	/**
     * Store the view matrix. This can be thought of as our camera. This matrix transforms world space to eye space;
     * it positions things relative to our eye.
     */
    public float[] mViewMatrix = new float[16];
    /** Store the projection matrix. This is used to project the scene onto a 2D viewport. */
    public float[] mProjectionMatrix = new float[16];
    /** Allocate storage for the final combined matrix. This will be passed into the shader program. */
    public float[] mMVPMatrix = new float[16];
    
    public final float[] mLightPosInModelSpace = new float[] {0.0f, 0.0f, 5.0f, 1.0f};
    /**
     * Used to hold the current position of the light in world space (after transformation via model matrix).
     */
    public final float[] mLightPosInWorldSpace = new float[4];
    /**
     * Used to hold the transformed position of the light in eye space (after transformation via modelview matrix)
     */
    public final float[] mLightPosInEyeSpace = new float[4];

    public void updatePhysics() {
    	long now = SystemClock.uptimeMillis();
    	long origDiff = now - lastTime;
    	long diff = origDiff;
    	lastTime = now;

    	// cap the time step at 100 ms
    	if (diff > 100) {
    		diff = 100;
    	}

    	float elapsedFloat = onPhysicsUpdate(diff);

    	for (int i = 0, len = models.size(); i < len; i++) {
    		Model m = models.get(i);
    		m.doUpdate(elapsedFloat);
    	}
    }
    
    @Override
	public void onDrawFrame(GL10 gl) {
		// Checked before initialized, so a pending clear runs even while a refresh is in progress.
		if (needTextureClear) {
			mTextureManager.clear();
			needTextureClear = false;
		}

		if (initialized) {
			synchronized(models) {
   
    			refreshShaders();
    			if (scrollSwipe) {
        			if (Math.abs(mCurXOffset - mTargetXOffset) > 0.01) {
						// Moves a fixed fraction of the remaining distance each frame. Going from
						// 0.5 toward 1.0 with factor 0.05 gives 0.525. Updates stop once within
						// 0.01, so the target is never hit exactly.
						mCurXOffset = mCurXOffset + (mPanFactor) * (mTargetXOffset - mCurXOffset);
						
						onOffsetsChanged(mCurXOffset);
        			}
    			}
    
    			if (!mScreenshotMode) {
    				updatePhysics();
    			}
    			
    			// clear the screen
    			glClear();

				Matrix.setLookAtM(mViewMatrix, 0, eyeX, eyeY, eyeZ, lookX, lookY, lookZ, upX, upY, upZ);

				// Batches draw in creation order. Depth testing is off by default, so later
				// batches paint over earlier ones.
				for (int i = 0; i < mBatchList.size(); ++i) {
					SpriteBatch b = mBatchList.get(i);
					b.draw();
				}

			} // end synchronized
		}
    }
    
    protected boolean allowTouch() {
    	return true;
    }
    
    float lastX = -1000f;
    float lastY = -1000f;
    float startX = -1000f;
    float startY = -1000f;
    boolean isTouching = false;
    boolean allowTouch = false;
    PointF mTouchDown = new PointF();
    
    public void detectModelTouchFromEvent(int action, float x, float y) {
    	if (allowTouch() && touchModels.size() > 0) {
    		if (action == MotionEvent.ACTION_DOWN) {
    			mTouchDown.set(x, y);
    		} else if (action == MotionEvent.ACTION_UP) {
    			// A release counts as a tap only if the finger moved no more than 15 pixels on
    			// each axis since it went down.
    			final int threshold = 15;
    			if (Math.abs(x - mTouchDown.x) > threshold) return;
    			if (Math.abs(y - mTouchDown.y) > threshold) return;
    			detectTouch(x, y);
    		}
    	}
    }
    
    private void detectModelTouchFromCommand(String action, int x, int y) {
    	if (allowTouch()) {
    		boolean handled = false;
    		// Only COMMAND_TAP leads to hit detection; every other command is ignored.
    		if (WallpaperManager.COMMAND_TAP.equals(action)) {
    			handled = true;
    		}
    		if (handled) {
	    		detectTouch(x, y);
    		}
    	}
    }
    
    public void detectTouch(float x, float y) {
    		// Converts pixels to world units with the origin at the centre and y pointing up. With
    		// a 1080-pixel canvas and mWidth of 56.25, x = 1080 maps to 28.125.
    		float touchX = (x / mCanvasWidth - 0.5f) * mWidth;
    		float touchY = -(y / mCanvasHeight - 0.5f) * mHeight;
    		
    
    		Logger.i("TOUCH", touchX + " " + touchY);
    		Logger.i("TOUCH", mTouchDown.x + " " + mTouchDown.y);
    
    		for (Model tree : touchModels) {
    			Logger.i("TOUCH", " " + tree.mCurX + " " + tree.y);
    			// A hit means the touch lies inside the model's box: half of sx and sy on each
    			// side of (mCurX, y). The first matching model wins.
    			float xdiff = Math.abs(touchX - tree.mCurX) - Math.abs(tree.sx * 0.5f);
    			float ydiff = Math.abs(touchY - tree.y) - Math.abs(tree.sy * 0.5f);
    			Logger.i("TOUCH", " " + xdiff + " " + ydiff);
    			
    			if (xdiff < 0 && ydiff < 0) {
    				hitDetected(tree);
    				break;
    			}
    		}
	}
    
    /** 
	 * custom command handling
	 * ignore x and y if not touch
	 */
	@Override
	public void onCommand(String action, int x, int y) {
		detectModelTouchFromCommand(action, x, y);
	}
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
    	return true;
    }
    
    /** a hit has been detected, so call the model's onHitDetected() and, if it doesn't handle it, the scene's onHitDetected()
    * you can also override this method to do nothing special in your scene
    */
    protected void hitDetected(Model model) {
    	if (!model.onHitDetected()) {
    		onHitDetected(model);
    	}
    }
    
    protected void onHitDetected(Model model) {
    	
    }
    
    long lastTime = 0;

    public long mCurrentTime = System.currentTimeMillis();
    
	protected float onPhysicsUpdate(long diff) {
		final float one = 0.016f;
		
		// At 0.016 per millisecond, a 16 ms frame gives 0.256 and the 100 ms cap gives 1.6.
		final float elapsedFloat = diff * one;
				
		return elapsedFloat;
	}
		

    int frameCount = 0;
    int frameCountMax = 60;
    double timeDiffSumNano = 0;
    
	int week = 0;
	public long mLastTime = 0;
	
	@Override
	public void onVisibilityChanged(boolean visible) {
		
	}
	
	@Override
	public void release() {
    	onRelease();
    }

	protected void onRelease() {
	}
    
    public void setScrollSwipe(boolean enabled) {
    	scrollSwipe = enabled;
    }
    
    protected void setPanFactor(float factor) {
    	mPanFactor = factor;
    }
    
    @Override
	public void setXOffset(float offset) {
    	// With swipe scrolling off, the offset is pinned to the centre and applied at once.
    	if (scrollSwipe) {
    		mTargetXOffset = offset;
    	} else {
    		mTargetXOffset = 0.5f;
    		mCurXOffset = 0.5f;
    		onOffsetsChanged(mCurXOffset);
    	}
    }
    
    public void onOffsetsChanged(float offset) {
    	
    }
    
    public void glClear() {
    	// maybe refresh the clear color, then erase the screen and the depth buffer
    	if (mParamsObj.needClearColorRefresh()) {
    		// Only re-sent to GL when the params report a change.
    		GLES20.glClearColor(mParamsObj.mClearColor[0],  mParamsObj.mClearColor[1], mParamsObj.mClearColor[2], mParamsObj.mClearColor[3]);
    	}
		int mask = GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT;
	    if (Util.getCoverageAA()) {
	    	// and the coverage buffer (GL_COVERAGE_BUFFER_BIT_NV)
	    	mask |= 0x8000;
	    }
	    GLES20.glClear(mask);
    }
	
	@Override
	public void setStandardRenderer(boolean on) {
		mStandard = on;
		mShaderManager.setStandardRenderer(on);
	}
}
