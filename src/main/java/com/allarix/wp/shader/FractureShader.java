package com.allarix.wp.shader;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.Matrix;

import com.allarix.wp.gl.Scene;
import com.allarix.wp.lib.gl.Model;
import com.allarix.wp.lib.gl.R;
import com.allarix.wp.lib.gl.SceneBase;
import com.allarix.wp.settings.MyParams;

import java.nio.Buffer;
import java.nio.FloatBuffer;

/**
 * Draws a whole batch in one call by copying each model's arrays end to end into shared
 * client-side buffers. Every model in the batch must implement all four provider interfaces, or
 * the casts below throw ClassCastException.
 */
public class FractureShader extends ShaderProgramBase {

	public interface IFullModelNormalProvider {
		float[] getFullModelNormalData();
	}

	public interface IFullModelColorProvider {
		float[] getFullModelColorData();
	}

	public interface ITextureProvider {
		float[] getTextureData();
	}

	public interface IBaryProvider {
		float[] getBaryData();

		float[] getBary2Data();
	}

	/**
	 * Texture coordinates are read as 3 floats per vertex, matching the vertexCount * 3 allocation
	 * of mTexBuffer.
	 */
	public static final int mTexSize2 = 3;
	public static final int mBaryDataSize = 3;
	public static final int mTypeDataSize = 4;
	// This will be used to pass in the light position.
	public int mLightPosHandle;
	// This will be used to pass in the modelview matrix.
	public int mMVMatrixHandle;
	public int mBaryHandle;
	public int mBaryHandle2;
	public int mTypeHandle;
	// Model matrix of the light.
	public float[] mLightModelMatrix = new float[16];
	// Used to hold the current position of the light in world space (after transformation via model matrix).
	public final float[] mLightPosInWorldSpace = new float[4];
	// Used to hold the transformed position of the light in eye space (after transformation via modelview matrix)
	public final float[] mLightPosInEyeSpace = new float[4];

	private static final int VERT_SHADER = R.raw.standard_shader_vert;
	private static final int FRAG_SHADER = R.raw.standard_shader_frag;
	static final int NORMAL_DATA_SIZE = 3;
	static final int TEXTURE_COORDINATE_DATA_SIZE = 2;
	static final int BYTES_PER_FLOAT = 4;
	float[] scratchData = new float[3];

	private static final String[] ATTRS = new String[] { "a_Position", "a_Color", "a_Normal", "a_Bary", "a_Bary2", "a_TexCoordinate" };

	public FractureShader(Context context, boolean standard, ShaderManagerBase.ShaderType shaderType) {
		super(context, standard, shaderType, VERT_SHADER, FRAG_SHADER, ATTRS);
	}

	public FractureShader(Context context, boolean standard, ShaderManagerBase.ShaderType shaderType, int vertShader, int fragShader, String[] attrs) {
		super(context, standard, shaderType, vertShader, fragShader, attrs);
	}

	@Override
	protected void getLocations() {
		super.getLocations();
		mLightPosHandle = GLES20.glGetUniformLocation(mProgramHandle, "u_LightPos");
		mMVMatrixHandle = GLES20.glGetUniformLocation(mProgramHandle, "u_MVMatrix");
		mColorHandle = GLES20.glGetAttribLocation(mProgramHandle, "a_Color");
		mNormalHandle = GLES20.glGetAttribLocation(mProgramHandle, "a_Normal");
		mBaryHandle = GLES20.glGetAttribLocation(mProgramHandle, "a_Bary");
		mBaryHandle2 = GLES20.glGetAttribLocation(mProgramHandle, "a_Bary2");
		mTextureUniformHandleAtlas = GLES20.glGetUniformLocation(mProgramHandle, "u_Texture1");
		mTextureCoordsAtlasHandle = GLES20.glGetAttribLocation(mProgramHandle, "a_TexCoordinate");
	}

	@Override
	public boolean drawBatch(SceneBase scene, SpriteBatch batch) {
		Scene mScene = (Scene) scene;
		FloatBuffer mPosBuffer, mColBuffer, mNormalBuffer, mTexBuffer, mBaryBuffer, mBary2Buffer;

		// Buffers are allocated only while null, so their size is fixed by this count at the first
		// draw. The shown models' arrays must fit it, or put() throws BufferOverflowException.
		int vertexCount = batch.getVertexCount();

		if (batch.mPosBuffer == null) {
			// Floats per vertex are 3 for position, 4 for color, 3 for the normal and each bary
			// set, and 3 for texture. For example, 300 vertices gives 900 position floats and 1200
			// color floats.
			batch.mPosBuffer = SpriteBatch.allocateBuffer(vertexCount * 3);
		}

		if (batch.mColBuffer == null) {
			batch.mColBuffer = SpriteBatch.allocateBuffer(vertexCount * 4);
		}

		if (batch.mNormalBuffer == null) {
			batch.mNormalBuffer = SpriteBatch.allocateBuffer(vertexCount * 3);
		}

		if (batch.mBaryBuffer == null) {
			batch.mBaryBuffer = SpriteBatch.allocateBuffer(vertexCount * 3);
		}

		if (batch.mBary2Buffer == null) {
			batch.mBary2Buffer = SpriteBatch.allocateBuffer(vertexCount * 3);
		}

		if (batch.mTexBuffer == null) {
			batch.mTexBuffer = SpriteBatch.allocateBuffer(vertexCount * 3);
		}

		mPosBuffer = batch.mPosBuffer;
		mColBuffer = batch.mColBuffer;
		mNormalBuffer = batch.mNormalBuffer;
		mBaryBuffer = batch.mBaryBuffer;
		mBary2Buffer = batch.mBary2Buffer;
		mTexBuffer = batch.mTexBuffer;

		// The previous frame's puts left each position at the end, so rewind before refilling.
		mPosBuffer.position(0);
		mColBuffer.position(0);
		mNormalBuffer.position(0);
		mBaryBuffer.position(0);
		mBary2Buffer.position(0);
		mTexBuffer.position(0);

		Model m = null;
		int thisVertexCount = 0;
		// Only shown models are copied and counted, so the draw count matches the data written.
		// Stale floats past that point are never read.
		for (int i = 0; i < batch.modelList.size(); i++) {
			m = batch.modelList.get(i);
			if (m.isShown()) {
				thisVertexCount += m.getVertexCount();
				mPosBuffer.put(m.getPositionData());
				mColBuffer.put(((IFullModelColorProvider) m).getFullModelColorData());
				mNormalBuffer.put(((IFullModelNormalProvider) m).getFullModelNormalData());
				mBaryBuffer.put(((IBaryProvider) m).getBaryData());
				mBary2Buffer.put(((IBaryProvider) m).getBary2Data());
				mTexBuffer.put(((ITextureProvider) m).getTextureData());
			}
		}

		// put() advanced every position, and the attribute pointer reads from the current
		// position, so fillData rewinds first.
		fillData(mPosBuffer, mPositionHandle, mPositionDataSize);
		fillData(mColBuffer, mColorHandle, mColorDataSize);
		fillData(mNormalBuffer, mNormalHandle, NORMAL_DATA_SIZE);
		fillData(mBaryBuffer, mBaryHandle, mBaryDataSize);
		fillData(mBary2Buffer, mBaryHandle2, mBaryDataSize);
		fillData(mTexBuffer, mTextureCoordsAtlasHandle, mTexSize2);

		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);

		// Calculate position of the light in eye space.
		Matrix.setIdentityM(mLightModelMatrix, 0);
		Matrix.multiplyMV(mLightPosInWorldSpace, 0, mLightModelMatrix, 0, mScene.mLightPosInModelSpace, 0);
		Matrix.multiplyMV(mLightPosInEyeSpace, 0, mScene.mViewMatrix, 0, mLightPosInWorldSpace, 0);
		// The w component carries mRealLighting rather than a homogeneous coordinate. The shader
		// reads it from u_LightPos.w.
		GLES20.glUniform4f(mLightPosHandle, mLightPosInEyeSpace[0], mLightPosInEyeSpace[1], mLightPosInEyeSpace[2], ((MyParams) mScene.mParamsObj).mRealLighting);

		// Set the model matrix; it will be used for all models
		Matrix.setIdentityM(mScene.mModelMatrix, 0);
		// m is the last model in modelList, whether shown or not, and its translation and scale
		// apply to the whole batch. The batch must hold at least one model.
		Matrix.translateM(mScene.mModelMatrix, 0, m.x, m.y, m.z);
		// preDraw runs after the translation is applied and before sx, sy and sz are read.
		m.preDraw();

		Matrix.scaleM(mScene.mModelMatrix, 0, m.sx, m.sy, m.sz);

		// This multiplies the view matrix by the model matrix, and stores the result in the MVP matrix
		// (which currently contains model * view).
		Matrix.multiplyMM(mScene.mMVPMatrix, 0, mScene.mViewMatrix, 0, mScene.mModelMatrix, 0);

		// Pass in the modelview matrix.
		GLES20.glUniformMatrix4fv(mMVMatrixHandle, 1, false, mScene.mMVPMatrix, 0);

		// This multiplies the modelview matrix by the projection matrix, and stores the result in the MVP matrix
		// (which now contains model * view * projection).
		Matrix.multiplyMM(mScene.mMVPMatrix, 0, mScene.mProjectionMatrix, 0, mScene.mMVPMatrix, 0);

		// Pass in the combined matrix.
		GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, mScene.mMVPMatrix, 0);

		GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, thisVertexCount);

		return true;
	}

	/**
	 * Stride 0 means tightly packed: dataSize floats per vertex.
	 */
	protected void fillData(FloatBuffer sb, int handle, int dataSize) {
		sb.position(0);
		GLES20.glEnableVertexAttribArray(handle);
		GLES20.glVertexAttribPointer(handle, dataSize, GLES20.GL_FLOAT, false, 0, sb);
	}

	/**
	 * Hidden models return false without touching GL state.
	 */
	public boolean mdraw(Model m) {
		if (!m.isShown()) {
			return false;
		}

		setAttributes(m);
		return true;
	}

	@Override
	protected void setAttributes(Model m) {
		super.setAttributes(m);
		try {
			// Pass in the position information
			Buffer mCubePositions = m.getPositionBuffer();
			mCubePositions.position(0);
			GLES20.glEnableVertexAttribArray(mPositionHandle);
			GLES20.glVertexAttribPointer(mPositionHandle, mPositionDataSize, GLES20.GL_FLOAT, false, 0, mCubePositions);
			Buffer mTexCoordsAtlas = m.getTexCoordsAtlas();
			mTexCoordsAtlas.position(0);
			GLES20.glEnableVertexAttribArray(mTextureCoordsAtlasHandle);
			GLES20.glVertexAttribPointer(mTextureCoordsAtlasHandle, mTexSize2, GLES20.GL_FLOAT, false, 0, mTexCoordsAtlas);

			// Unbind buffer
			GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);

			// Pass in the color information
			float[] curColor = m.getCurrentColor();
			GLES20.glUniform4fv(mMyColorHandle, 1, curColor, 0);

			GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, m.getVertexCount());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void useProgram() {
		// The sampler reads unit 0, so the atlas texture must be bound while GL_TEXTURE0 is
		// active.
		GLES20.glUseProgram(mProgramHandle);

		// Set the active texture unit to texture unit 0.
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);

		// Tell the texture uniform sampler to use this texture in the shader by binding to texture unit 0.
		GLES20.glUniform1i(mTextureUniformHandleAtlas, 0);
	}
}
