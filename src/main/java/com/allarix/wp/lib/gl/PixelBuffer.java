/*
 * The constructor sets up an RGBA pbuffer with the requested depth and a GLES 2 context, and makes
 * them current. setRenderer then runs the renderer's created and changed callbacks at the buffer
 * size. Each getBitmap draws one frame, reads it back with glReadPixels and converts it to ARGB
 * ints, and close() releases the surface and context.
 */
package com.allarix.wp.lib.gl;

import android.graphics.Bitmap;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * An offscreen EGL14 pbuffer that a renderer draws into. Use it on the thread that made it.
 */
public class PixelBuffer {
	public final int mWidth;
	public final int mHeight;

	private GLWallpaperService.Renderer mRenderer;
	private final EGLDisplay mDisplay;
	private final EGLContext mContext;
	private final EGLSurface mSurface;

	public PixelBuffer(int width, int height, int depthBits) {
		mWidth = width;
		mHeight = height;

		mDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
		int[] version = new int[2];
		EGL14.eglInitialize(mDisplay, version, 0, version, 1);
		int[] attribs = {
				EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT,
				EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
				EGL14.EGL_RED_SIZE, 8,
				EGL14.EGL_GREEN_SIZE, 8,
				EGL14.EGL_BLUE_SIZE, 8,
				EGL14.EGL_ALPHA_SIZE, 8,
				EGL14.EGL_DEPTH_SIZE, depthBits,
				EGL14.EGL_NONE };
		EGLConfig[] configs = new EGLConfig[1];
		int[] count = new int[1];
		EGL14.eglChooseConfig(mDisplay, attribs, 0, configs, 0, 1, count, 0);
		int[] contextAttribs = { EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE };
		mContext = EGL14.eglCreateContext(mDisplay, configs[0], EGL14.EGL_NO_CONTEXT, contextAttribs, 0);
		int[] surfaceAttribs = { EGL14.EGL_WIDTH, width, EGL14.EGL_HEIGHT, height, EGL14.EGL_NONE };
		mSurface = EGL14.eglCreatePbufferSurface(mDisplay, configs[0], surfaceAttribs, 0);
		EGL14.eglMakeCurrent(mDisplay, mSurface, mSurface, mContext);
	}

	public void setRenderer(GLWallpaperService.Renderer renderer) {
		mRenderer = renderer;
		// Made current again in case another context was made current on this thread since
		// construction; getBitmap does the same.
		EGL14.eglMakeCurrent(mDisplay, mSurface, mSurface, mContext);
		// The gl and config arguments are null, as on the wallpaper's GL thread.
		mRenderer.onSurfaceCreated(null, null);
		mRenderer.onSurfaceChanged(null, mWidth, mHeight);
	}

	/**
	 * Draws one frame and returns its pixels in a mutable ARGB bitmap, rows in the order
	 * glReadPixels gives them.
	 */
	public Bitmap getBitmap() {
		EGL14.eglMakeCurrent(mDisplay, mSurface, mSurface, mContext);
		mRenderer.onDrawFrame(null);

		// Four bytes per pixel, so 270 x 480 needs 518,400 bytes.
		ByteBuffer buffer = ByteBuffer.allocateDirect(mWidth * mHeight * 4).order(ByteOrder.LITTLE_ENDIAN);
		GLES20.glReadPixels(0, 0, mWidth, mHeight, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buffer);
		int[] pixels = new int[mWidth * mHeight];
		buffer.asIntBuffer().get(pixels);
		for (int i = 0; i < pixels.length; i++) {
			// RGBA bytes read as little-endian ints are 0xAABBGGRR: swap red and blue.
			int p = pixels[i];
			// For example, 0xff332211 becomes 0xff112233: alpha and green stay, and the low byte
			// and third byte trade places.
			pixels[i] = (p & 0xff00ff00) | ((p & 0xff) << 16) | ((p >> 16) & 0xff);
		}
		Bitmap bitmap = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
		bitmap.setPixels(pixels, 0, mWidth, 0, 0, mWidth, mHeight);
		return bitmap;
	}

	public void close() {
		// Detaches the context from this thread before destroying the surface and context.
		EGL14.eglMakeCurrent(mDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
		EGL14.eglDestroySurface(mDisplay, mSurface);
		EGL14.eglDestroyContext(mDisplay, mContext);
	}
}
