/*
 * Groups models drawn with one shader program and carries the client-side vertex buffers that the
 * program's drawBatch fills. The batch's shader type comes from the first model added. draw
 * resolves that program through the scene's shader manager once, activates it and hands the batch
 * over. Vertex count, color, GL buffer ids and texture handle are computed on first request and
 * then cached, with -1 or null meaning not yet computed.
 */
package com.allarix.wp.shader;

import android.graphics.PointF;
import android.opengl.GLES20;
import android.util.Log;

import com.allarix.wp.lib.gl.Model;
import com.allarix.wp.lib.gl.SceneBase;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;

public class SpriteBatch {
	public int id;
	public SceneBase mScene;
	public ArrayList<Model> modelList = new ArrayList<Model>();
	public int textureResId;
	public ShaderManagerBase.ShaderType shaderType;
	public FloatBuffer mPosBuffer, mColBuffer, mNormalBuffer, mTexBuffer;
	public FloatBuffer mBaryBuffer, mBary2Buffer, mTypeBuffer;
	float[] mCurColor;
	PointF xy = new PointF();
	private int mVertexCount = -1;

	ShaderProgramBase mShaderProgram = null;
	int mCubePositionsBufferIdx = -1;
	int mCubeTexCoordsBufferIdx = -1;
	int mVertextCount = -1;
	private int textureIdGl = -1;
	FloatBuffer mPackedBuffer;

    public SpriteBatch(SceneBase scene) {
        mScene = scene;
	}

    public SpriteBatch(SceneBase scene, Model model) {
        mScene = scene;
        add(model);
    }

    /**
     * Later models with a different shader type are still added, but they are drawn with the first
     * model's program.
     */
    public void add(Model model) {
        if (shaderType == null) {
            shaderType = model.mShaderType;
        }
        modelList.add(model);
    }

    /**
     * Takes a length in floats, so 6 gives a 24-byte direct buffer in native byte order, as GL
     * client arrays need; a length of 0 returns null instead of an empty buffer.
     */
    public static FloatBuffer allocateBuffer(int len) {
        FloatBuffer result = null;
        if (len != 0) {
            result = ByteBuffer.allocateDirect(len * ShaderProgramBase.mBytesPerFloat).order(ByteOrder.nativeOrder()).asFloatBuffer();
            result.position(0);
        }
        return result;
    }

    protected void put(FloatBuffer fb, int index, float val) {
        fb.put(index, val);
    }

    /**
     * Requires at least one model and returns the first model's mColor array itself, so later
     * changes to that array show here.
     */
    public float[] getCurrentColor() {
        if (mCurColor == null) {
            Model firstModel = modelList.get(0);
            mCurColor = firstModel.mColor;
        }
        return mCurColor;
    }

    /**
     * Counted once and cached, so models added or changed after the first call are not included.
     */
    protected int getVertexCount() {
        if (mVertexCount == -1) {
            mVertexCount = 0;
            for (int i = 0;i < modelList.size();i++) {
                mVertexCount += modelList.get(i).getVertexCount();
            }
        }
        return mVertexCount;
    }

    /**
     * The program is looked up only on the first draw, so changing shaderType afterwards has no
     * effect.
     */
    public void draw() {
        if (mShaderProgram == null) {
            mShaderProgram = mScene.mShaderManager.getProgram(shaderType);
        }

        mScene.mShaderManager.useProgram(mShaderProgram);

        mShaderProgram.drawBatch(mScene, this);
    }

    /**
     * Creates a GL buffer once, uploads the first model's whole position buffer (capacity times 4
     * bytes, e.g. 9 floats give 36 bytes) as static data, and returns its id. Unbinding afterwards
     * matters because while a buffer is bound, glVertexAttribPointer treats its last argument as
     * an offset into that buffer rather than as client memory.
     */
    public int getPositionIndex() {
        if (mCubePositionsBufferIdx == -1) {
            Buffer positionBuffer = modelList.get(0).getPositionBuffer();
            final int buffers[] = new int[1];
            GLES20.glGenBuffers(1, buffers, 0);
            mCubePositionsBufferIdx = buffers[0];
            Log.i("TEST", "NEW INDEX " + mCubePositionsBufferIdx);
            // Bind to the buffer. Future commands will affect this buffer specifically.
            // GLES20.glVertexAttribPointer requires GL_ARRAY_BUFFER
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, mCubePositionsBufferIdx);
            // Transfer data from client memory to the buffer as per above
            GLES20.glBufferData(
                    GLES20.GL_ARRAY_BUFFER,
                    positionBuffer.capacity() * ShaderProgramBase.mBytesPerFloat,
                    positionBuffer,
                    GLES20.GL_STATIC_DRAW);
            // Unbind buffer
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        }
        return mCubePositionsBufferIdx;
    }

    /**
     * Same one-time upload as getPositionIndex, using the first model's atlas texture coordinates.
     */
    public int getTextureIndex() {
        if (mCubeTexCoordsBufferIdx == -1) {
            FloatBuffer cubeTextureCoordinatesBuffer = modelList.get(0).getTexCoordsAtlas();
            final int buffers[] = new int[1];
            GLES20.glGenBuffers(1, buffers, 0);
            mCubeTexCoordsBufferIdx = buffers[0];
            // Bind to the buffer. Future commands will affect this buffer specifically.
            // GLES20.glVertexAttribPointer requires GL_ARRAY_BUFFER
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, mCubeTexCoordsBufferIdx);
            // Transfer data from client memory to the buffer as per above
            GLES20.glBufferData(
                    GLES20.GL_ARRAY_BUFFER,
                    cubeTextureCoordinatesBuffer.capacity() * ShaderProgramBase.mBytesPerFloat,
                    cubeTextureCoordinatesBuffer,
                    GLES20.GL_STATIC_DRAW);
            // Unbind buffer
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        }
        return mCubeTexCoordsBufferIdx;
    }

    /**
     * Resolves textureResId to a GL texture handle once, through the scene's texture manager.
     */
    public int getTextureResIdGL() {
        if (textureIdGl == -1) {
            textureIdGl = mScene.mTextureManager.getTextureHandle(textureResId, false);
        }
        return textureIdGl;
    }

    /**
     * FractureShader.drawBatch reallocates the position, color and texture buffers when it finds
     * them null.
     */
    public void release() {
        mPosBuffer = null;
        mTexBuffer = null;
        mColBuffer = null;
        mTypeBuffer = null;
    }
}
