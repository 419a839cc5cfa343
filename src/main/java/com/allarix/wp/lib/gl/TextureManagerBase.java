package com.allarix.wp.lib.gl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.util.SparseArray;

import com.allarix.wp.shader.ShaderManagerBase;

/**
 * Loads drawables into GL textures, once each. Used on the GL thread.
 */
public class TextureManagerBase {

	public static class Texture {
		public int textureId;
		/** The sprite's rectangle in the image: left, top, right, bottom, from 0 to 1. */
		public float[] texCoords;
		public int blendModeSrc;
	}

	private final Context mContext;
	private final SparseArray<Texture> mTextures = new SparseArray<Texture>();
	/** GL texture ids by drawable. */
	private final SparseArray<int[]> mHandles = new SparseArray<int[]>();

	public TextureManagerBase(Context context) {
		mContext = context;
	}

	public Texture getTextureHandle(int id, int resId, int x, int y, int w, int h, ShaderManagerBase.ShaderType shaderType) {
		Texture texture = mTextures.get(id);
		if (texture == null) {
			int[] handle = load(resId, false);
			texture = new Texture();
			texture.textureId = handle[0];
			texture.texCoords = new float[] {
					(float) x / handle[1], (float) y / handle[2],
					(float) (x + w) / handle[1], (float) (y + h) / handle[2] };
			texture.blendModeSrc = GLES20.GL_ONE;
			mTextures.put(id, texture);
		}
		return texture;
	}

	public int getTextureHandle(int resId, boolean repeat) {
		return load(resId, repeat)[0];
	}

	/**
	 * Returns the GL id, width and height of the drawable's texture. The upload leaves it bound
	 * on texture unit 0.
	 */
	private int[] load(int resId, boolean repeat) {
		int[] handle = mHandles.get(resId);
		if (handle == null) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inScaled = false;
			Bitmap bitmap = BitmapFactory.decodeResource(mContext.getResources(), resId, options);

			int[] ids = new int[1];
			GLES20.glGenTextures(1, ids, 0);
			GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, ids[0]);
			int wrap = repeat ? GLES20.GL_REPEAT : GLES20.GL_CLAMP_TO_EDGE;
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, wrap);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, wrap);
			GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);

			handle = new int[] { ids[0], bitmap.getWidth(), bitmap.getHeight() };
			bitmap.recycle();
			mHandles.put(resId, handle);
		}
		return handle;
	}

	/**
	 * Deletes every texture. Call on the GL thread.
	 */
	public void clear() {
		for (int i = 0; i < mHandles.size(); i++) {
			GLES20.glDeleteTextures(1, mHandles.valueAt(i), 0);
		}
		mHandles.clear();
		mTextures.clear();
	}
}
