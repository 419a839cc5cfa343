/*
 * Base for scene items drawn with GLES20. Subclasses supply vertex positions and a packed color,
 * and initialize turns these into a direct float buffer and four color floats from 0 to 1. On each
 * update, doUpdate runs the subclass's onUpdate hook. It then maps the stored x through the
 * scene's scroll offset and the layer's parallax into mCurX, and hides the model once it lies
 * wholly outside the scene width. Models share the scene's params object and Random, and each
 * takes a sequential id from a static counter.
 */
package com.allarix.wp.lib.gl;

import android.graphics.Color;
import android.opengl.GLES20;

import com.allarix.wp.shader.ShaderManagerBase;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Random;

/**
 * Base class for a model drawn in the scene. It keeps track of the model's
 * position, size, color and visibility.
 */
public abstract class Model
{
    private final static String TAG = "Model";
    
    
    /**
     * Each layer's parallax sets the scale factor in getNewX, while its depth comes from
     * declaration order, so reordering the constants changes the depths.
     */
    public enum Layer
    {
	    Back(0.00f),
	    Stars(1f),
	    Moon(2f),
	    Clouds(3f),
	    Mountain1(4f),
	    Mountain2(5f),
	    Water(7f),
	    Hills(10f),
	    Debug(0.0f);
    	
    	/**The parallax value for this item/layer*/
    	public float parallax = 0.00f;
    	
    	private Layer(float parallax)
    	{
    		this.parallax = parallax;
    	}
    	
    	public float getDepth()
    	{
    		// Ordinal times 0.1: Back gives 0, Moon 0.2, Hills 0.7 and Debug 0.8, so Debug gets
    		// the largest depth even though its parallax is 0.
    		return (ordinal() * 0.10f);
    	}

    };
	
	/**
	 * Each constructor takes the current value as its id and then increments it, so ids follow
	 * creation order.
	 */
	public static int GLOBAL_ID = 0;
	
	public static final int INVALID_BUFFER_HANDLE = -1;
	private static final int INVALID_TEXTURE_HANDLE = -1;
	protected static final int INVALID_TEXTURE_ID = -1;
    
	/** Vertex positions of this model. */
    protected FloatBuffer mPositions;
 
    
    /** How many bytes per float. */
    static final int BYTES_PER_FLOAT = 4;   
    
   	public abstract float[] getPositionData();
    public abstract float[] getTexCoordsAtlasData();

    protected float[] getColorData (){return null;}
	
	protected void initialize()
	{
        final float[] cubePositionData = getPositionData();
        
        // Positions are read as three floats per vertex, so 18 floats give 6 vertices, and any
        // remainder is dropped.
        mVertexCount = cubePositionData.length / 3;

    	int myColor = getMyColor();
        
        // getMyColor is packed ARGB, and each channel is scaled to 0 to 1, so the default white
        // becomes 1, 1, 1, 1.
        mColor[0] = Color.red(myColor) / 255.0f;
        mColor[1] = Color.green(myColor) / 255.0f;
        mColor[2] = Color.blue(myColor) / 255.0f;
        mColor[3] = Color.alpha(myColor) / 255.0f;

        mPositions = allocateBuffer(cubePositionData);

        onPostInitialize();
	}
	
	protected void onPostInitialize(){}
	protected void genTexCoordsAtlasData()
	{}

	static final int NORMAL_DATA_SIZE = 3;
    static final int TEXTURE_COORDINATE_DATA_SIZE = 2;

	boolean mUseBuffers = false;
	boolean mNeedBuffers = true;
    
    public int mCubePositionsBufferHandle = INVALID_BUFFER_HANDLE;
    public int mCrinkleTextureCoordsBufferHandle = INVALID_BUFFER_HANDLE;
    public int mAtlasTextureCoordsBufferHandle = INVALID_BUFFER_HANDLE;
   
    // Number of vertices in the position data
    private int mVertexCount;
    
    int mTextureDataHandle = INVALID_TEXTURE_HANDLE;
	
	public void setDim(float sx, float sy, float x, float y)
	{
		this.sx = sx;
		this.sy = sy;
		
		this.x = x;
		this.y = y;
	}
	
	/**
	 * Constructor for this object.
	 */
	public Model(SceneBase scene)
	{
		mSceneObj = scene;
		mParamsObj = scene.mParamsObj;
		
		rand = scene.rand;
		
		
		setType(0);
		
		id = GLOBAL_ID++;
	}
	
	public int getMyColor()
	{
		return Color.WHITE;
	}
	
	final float percSize = 0.1f;
	final float percSizeAlt = (1-percSize);
	final float percDegs = 10f;
	public float x, y, z;
	
	/**
	 * setType picks one of these rows by index, so 0 to 7 are valid and any other index throws
	 * ArrayIndexOutOfBoundsException. typeData refers to the chosen row itself, not a copy.
	 */
	float[][] typeDatas =
		{
			{1,0,0,0},
			{0,1,0,0},
			{0,-1,1,0},
			{-1,0,1,0},
			{1,0,0,0},
			{0,1,0,0},
			{0,-1,0,1},
			{-1,0,0,1}
		};
	
	public float[] typeData = typeDatas[0];
	public void setType(int type)
	{
		typeData = typeDatas[type];
	}
	
	public float sx = 1;
	public float sy = 1;
	public float sz = 1;
	public float scale = 1;
	
	public float mCurX;
	public int id = 0;
	
	private boolean show = true;
	
	private float mAngle = 0;
	public float[] mColor = {1,1,1,1};
	float[] mCurColor;
	
	public int textureResId;
	protected void setTextureResId(int resId)
	{
		textureResId = resId;
	}

	public void doUpdate(float delta)
	{
		onUpdate(delta);
		parallaxTransform();
	}
	
	public void onUpdate(float delta)
	{}
	
	protected void onLeftSideReset(float diff)
	{
		// Moves the model right by two whole scene widths.
		x += 2 * mSceneObj.mSize;
	}
	
	public void onSceneSizeChanged(){}
	
	public Layer layer = Layer.Back;
	
	public boolean mScrolls = false;
	public SceneBase mSceneObj;
	protected Object mParamsObj;

	protected Random rand;
	
	protected void refreshMaxWidth()
	{
		// Sets sx to the layer's span at the middle scroll position, which is mSize times (1 +
		// parallax * 0.1). Hills (10) therefore get twice the scene size, and Back gets exactly
		// one scene size.
		sx = 1f * getMaxWidth(mSceneObj.mHalfWidth, mSceneObj.mSize, layer, mSceneObj.maxOffset);
	}
	
	public void preDraw(){}
	
    public void release()
    {
    	if (mUseBuffers)
    	{
	        // Only these three handles are deleted, and GLES20 calls need a GL context current on
	        // the calling thread.
	        final int[] buffersToDelete = new int[] { mCubePositionsBufferHandle, mCrinkleTextureCoordsBufferHandle, mAtlasTextureCoordsBufferHandle };                
	    	GLES20.glDeleteBuffers(buffersToDelete.length, buffersToDelete, 0);
    	}
    }
    
    
    
	public static float getNewX(float curX, float sceneSize, Layer layer, float xoff, float maxOffset)
	{
		// Maps the scroll offset from 0 to 1 onto +1 to -1, so an xoff of 0.5 gives no shift.
		float offset = -((xoff*2f) - 1f);
		float newXOffsetX = offset * maxOffset;
		float newPos = curX +  newXOffsetX * sceneSize;
		
		float parallaxOffset = layer.parallax * 1f * 0.1f;

		// The parallax factor scales the whole position, not just the shift. Example: curX 0,
		// sceneSize 2, xoff 0, maxOffset 0.25 on Water (7) gives a shift of 0.5 and a factor of
		// 1.7, so the result is 0.85.
		float ret = (newPos * (1f + parallaxOffset));
		
		return ret;
	}
	
	public static float getMaxWidth(float sceneHalfWidth, float sceneSize, Layer layer, float maxOffset)
	{
		{
			float rightX = getNewX( 0.5f * sceneSize, sceneSize, layer, 0.5f, maxOffset); 
			float maxWidth = Math.abs(rightX) * 2f;
			
			
			return maxWidth;
		}
	}
	
	private void parallaxTransform()
	{
		mCurX = getNewX(x, mSceneObj.mSize, layer, mSceneObj.mCurXOffset, mSceneObj.maxOffset);
		
		float myHalfWidth = Math.abs(sx) * 0.5f;

		// Only show the model while some part of it is inside the scene
		if (!((mCurX + myHalfWidth < -mSceneObj.mSize * 0.5f) ||
			  (mCurX - myHalfWidth > mSceneObj.mSize * 0.5f)))
		{
			// mCurColor is assigned only on this branch, and it points at the mColor array itself.
			mCurColor = mColor;
			show = true;
		}
		else
		{
			show = false;
		}
	}
	
	protected FloatBuffer allocateBuffer(float[] data)
	{
		FloatBuffer fb = null;
		
		if (data == null)
		{
			// Null data is accepted only for the Sky shader, which then gets a null buffer; any
			// other shader type throws.
			if (mShaderType != ShaderManagerBase.ShaderTypeDefault.Sky)
			{
				throw new RuntimeException("Couldn't allocate buffer for null data.");
			}
		}

		else
		{
	        // Uses a direct buffer in native byte order, the form GLES20 reads vertex arrays from.
	        // Resetting the position to 0 makes reads start at the first float.
	        fb = ByteBuffer.allocateDirect(data.length * BYTES_PER_FLOAT).order(ByteOrder.nativeOrder()).asFloatBuffer();
		    fb.put(data).position(0);
	    }
		
		return fb;
	}
    
    public FloatBuffer getPositionBuffer()
    {
    	return mPositions;
    }
	
    public FloatBuffer getTexCoordsAtlas() {return null;}

    
	public ShaderManagerBase.ShaderType mShaderType = ShaderManagerBase.ShaderTypeDefault.Default;

	protected float[] scratch = new float[4];
	public float[] getCurrentColor()
	{
		// With an alpha override set, RGB is copied into the shared scratch array with the
		// override as alpha. That array is reused on every call, so callers must copy it before
		// calling again; otherwise mCurColor itself is returned.
		if (mAlphaOverride != 1)
		{
			for (int i = 0; i < 3; i++)
			{
				scratch[i] = mCurColor[i];
			}
			scratch[3] = mAlphaOverride;
			return scratch;
		}
		else
		{
			return mCurColor;
		}
	}
	
	public int getVertexCount()
	{
		return mVertexCount;
	}
	
	public int mBlendModeSrc;

	
	/**
	 * Normally calculated by doUpdate, set this to false to stop rendering of you model
	 * @param b
	 */
	public void setManualShow(boolean b)
	{
		mIsShown = b;
	}
	
	/**
	 * Notifies that this item has been manually selected, by clicking the screen.
	 */
	public boolean onHitDetected()
	{
		return false;
	}
	
	/**
	 * Used to determine whether this model should be rending.
	 */
	private boolean mIsShown = true;
	
	protected float mAlphaOverride = 1;
	
	public boolean isShown()
	{
		// Both the visibility set by parallaxTransform and the manual flag must be true.
		return show && mIsShown;
	}
	
	public boolean getManualShown()
	{
		return mIsShown;
	}
	
	public float getAngle()
	{
		return mAngle;
	}
	
	public void setAngle(float ang)
	{
		mAngle = ang;
	}
	
	public void setAlpha(float a)
	{
		mAlphaOverride = a;
	}
	
	public boolean forceColorUpdate()
	{
		return false;
	}
	
	float[] badColor = {0,1,1,0.5f};
	
	public int getBlendModeSrc()
	{
		return mBlendModeSrc;
	}
	
	protected void getBlendModeFromTexture()
	{
		mBlendModeSrc = GLES20.GL_ONE;
	}
	
	public int getTextureHandle()
	{
		return INVALID_TEXTURE_HANDLE;
	}
	
	/**
	 * Returns the actual x and y position of the model, given the passed in x, y.
	 * @param posX
	 * @param posY
	 * @param posData
	 */
	public void getXY(float posX, float posY, float[] posData)
	{
		if (mAngle != 0)
		{
			// Angles are in degrees: the scaled point is rotated about the model's origin and then
			// moved to mCurX and y.
			float cosAngle = (float) Math.cos(mAngle * Math.PI / 180);
			float sinAngle = (float) Math.sin(mAngle * Math.PI / 180);
			
			posData[0] = sx * posX * cosAngle - sy * posY * sinAngle + mCurX;
			// Example: angle 90, sx = sy = 1 and point (1, 0) land at about (mCurX, y + 1).
			posData[1] = sx * posX * sinAngle + sy * posY * cosAngle + y;
		}
		else
		{
			posData[0] = sx * posX + mCurX;
			posData[1] = sy * posY + y;
		}
		// z is always 0, so posData needs at least three slots, and unlike x, y gets no parallax.
		posData[2] = 0;
	}

}
