/*
 * Base for a compiled GL program. The constructor reads vertex and fragment sources from raw
 * resources, compiles them, links them with the given attribute names, makes the program current
 * and then calls getLocations so subclasses can look up their own uniforms and attributes.
 * Subclasses supply useProgram and drawBatch, and extend getLocations and setAttributes by calling
 * super first.
 */
package com.allarix.wp.shader;

import android.content.Context;
import android.opengl.GLES20;

import com.allarix.wp.lib.gl.Model;
import com.allarix.wp.lib.gl.SceneBase;
import com.allarix.wp.lib.gl.ShaderHelper;
import com.allarix.wp.lib.gl.Util;

public abstract class ShaderProgramBase {

    private static final String TAG = "ShaderProgramBase";

    Context context = null;
    public static final int mPositionDataSize = 3;
    public static final int mColorDataSize = 4;
    public static final int mNormalDataSize = 3;
    public static final int mTextureCoordinateDataSize = 2;

    protected int mProgramHandle;
    public int mMVPMatrixHandle;
    public int mPositionHandle;
    public int mColorHandle;
    public int mNormalHandle;
    public int mMyColorHandle;

    public int mTextureUniformHandleAtlas;  // This is a handle to our texture data.
    public int mTextureUniformHandleCrinkle;  // This is a handle to our texture data.

    public int mTextureCoordsAtlasHandle; // This will be used to pass in model texture coordinate information.
    public int mTextureCoordsCrinkleHandle; // This will be used to pass in model texture coordinate information.

    public static final int mBytesPerFloat = 4;

    boolean mStandard = true;
    public ShaderManagerBase.ShaderType mShaderType = null;

    boolean mUseBuffers = false;

    public abstract void useProgram();

    public abstract boolean drawBatch(SceneBase scene, SpriteBatch batch);

    /**
     * Float offsets of each attribute inside one packed vertex: position at 0 (3 floats), color at
     * 3 (4 floats), crinkle at 7 (2 floats), atlas at 9.
     */
    public static final int POSITION_PACKED_OFFSET = 0;
    public static final int COLOR_PACKED_OFFSET = POSITION_PACKED_OFFSET + 3;
    public static final int CRINKLE_PACKED_OFFSET = COLOR_PACKED_OFFSET + 4;
    public static final int ATLAS_PACKED_OFFSET = CRINKLE_PACKED_OFFSET + 2;

    public ShaderProgramBase(Context context, boolean standard, ShaderManagerBase.ShaderType shaderType,
                             int vertShaderResId, int fragShaderResId,
                             String[] attrs) {
        init(context, standard, shaderType, vertShaderResId, fragShaderResId, attrs);
    }

    /**
     * Runs from the constructor, before subclass field initializers, so a subclass field set by an
     * override must have no initializer or it is overwritten after this returns. Handles for names
     * absent from the linked program come back as -1.
     */
    protected void getLocations() {
        mMVPMatrixHandle = GLES20.glGetUniformLocation(mProgramHandle, "u_MVPMatrix");
        mPositionHandle = GLES20.glGetAttribLocation(mProgramHandle, "a_Position");
    }

    /**
     * The source factor comes from the model and the destination is one minus source alpha;
     * overrides call this before binding their attributes.
     */
    protected void setAttributes(Model m) {
        GLES20.glBlendFunc(m.getBlendModeSrc(), GLES20.GL_ONE_MINUS_SRC_ALPHA);
    }

    private void init(Context context, boolean standard, ShaderManagerBase.ShaderType shaderType,
                      int vertShaderResId, int fragShaderResId,
                      String[] attrs) {

        this.context =context;
        mStandard = standard;
        mShaderType = shaderType;
        final String vertexShader = Util.readTextFileFromRawResource(context, vertShaderResId);
        final String fragmentShader = Util.readTextFileFromRawResource(context, fragShaderResId);

        final int vertexShaderHandle = ShaderHelper.compileShader(GLES20.GL_VERTEX_SHADER, vertexShader);
        final int fragmentShaderHandle = ShaderHelper.compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentShader);

		mProgramHandle = ShaderHelper.createAndLinkProgram(vertexShaderHandle, fragmentShaderHandle,
                attrs, 0);

        GLES20.glUseProgram(mProgramHandle);

        getLocations();
    }
}
