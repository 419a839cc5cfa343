/*
 * Each engine starts one GLThread at its first surface and passes it the surface, size and
 * visibility under a shared lock. The thread waits until it has a surface, is visible and has a
 * positive size, then makes an EGL window surface and calls the Renderer's created, changed and
 * draw callbacks at a capped frame rate. Taking the surface back with setSurface(null) blocks the
 * caller until the thread has released its EGL surface. onDestroy stops the thread and waits for
 * it to free the context.
 */
package com.allarix.wp.lib.gl;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.os.SystemClock;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import javax.microedition.khronos.opengles.GL10;

/**
 * A wallpaper whose engine runs a Renderer on a GL thread of its own, on EGL14.
 */
public class GLWallpaperService extends WallpaperService {
	private static final String TAG = "GLWallpaperService";

	/** EGL_COVERAGE_SAMPLES_NV */
	private static final int EGL_COVERAGE_SAMPLES_NV = 0x30E1;

	/** The calls of GLSurfaceView.Renderer. */
	public interface Renderer {
		void onSurfaceCreated(GL10 gl, javax.microedition.khronos.egl.EGLConfig config);

		void onSurfaceChanged(GL10 gl, int width, int height);

		void onDrawFrame(GL10 gl);
	}

	@Override
	public Engine onCreateEngine() {
		return new GLEngine();
	}

	/**
	 * Draws at a steady frame rate while its surface is visible, and nothing while hidden. One
	 * EGL context serves the engine's whole life.
	 */
	public class GLEngine extends Engine {
		/**
		 * Integer division gives 33 ms, a cap of about 30 frames per second.
		 */
		static final long FRAME_MILLIS = 1000 / 30;

		Renderer mRenderer;
		private GLThread mThread;

		public void setRenderer(Renderer renderer) {
			mRenderer = renderer;
		}

		@Override
		public void onSurfaceCreated(SurfaceHolder holder) {
			super.onSurfaceCreated(holder);
			if (mThread == null) {
				mThread = new GLThread();
				mThread.start();
			}
			mThread.setSurface(holder);
		}

		@Override
		public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			super.onSurfaceChanged(holder, format, width, height);
			// mThread is only set in onSurfaceCreated, so this relies on that call having come
			// first.
			mThread.setSize(width, height);
		}

		@Override
		public void onVisibilityChanged(boolean visible) {
			super.onVisibilityChanged(visible);
			if (mThread != null) {
				mThread.setVisible(visible);
			}
		}

		@Override
		public void onSurfaceDestroyed(SurfaceHolder holder) {
			if (mThread != null) {
				// Called before super so the GL thread has released its EGL surface before the
				// window surface goes away.
				mThread.setSurface(null);
			}
			super.onSurfaceDestroyed(holder);
		}

		@Override
		public void onDestroy() {
			if (mThread != null) {
				mThread.exit();
				mThread = null;
			}
			super.onDestroy();
		}

		private class GLThread extends Thread {
			private final Object mLock = new Object();
			private SurfaceHolder mHolder;
			/**
			 * Starts true, so frames are drawn before the first onVisibilityChanged arrives.
			 */
			private boolean mVisible = true;
			private boolean mExit;
			private int mWidth, mHeight;
			private boolean mSizeChanged;

			private EGLDisplay mDisplay;
			private EGLConfig mConfig;
			private EGLContext mContext;
			private EGLSurface mSurface;

			GLThread() {
				super("GLThread");
			}

			/** Hands over the surface, or takes it back with null and waits until it is released. */
			void setSurface(SurfaceHolder holder) {
				synchronized (mLock) {
					mHolder = holder;
					mLock.notifyAll();
					// The isAlive() check keeps this from waiting forever once the thread has
					// ended and nothing is left to release the surface.
					while (holder == null && mSurface != null && isAlive()) {
						waitForLock();
					}
				}
			}

			void setSize(int width, int height) {
				synchronized (mLock) {
					mWidth = width;
					mHeight = height;
					mSizeChanged = true;
					mLock.notifyAll();
				}
			}

			void setVisible(boolean visible) {
				synchronized (mLock) {
					mVisible = visible;
					mLock.notifyAll();
				}
			}

			void exit() {
				synchronized (mLock) {
					mExit = true;
					mLock.notifyAll();
				}
				try {
					join();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}

			private void waitForLock() {
				try {
					mLock.wait();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}

			@Override
			public void run() {
				try {
					initEgl();
					boolean created = false;
					while (true) {
						int width = 0, height = 0;
						boolean changed = false;
						synchronized (mLock) {
							while (!mExit && (mHolder == null || !mVisible || mWidth <= 0 || mHeight <= 0)) {
								// Releases the EGL surface while parked without a holder, and
								// wakes a setSurface(null) caller that is waiting for exactly
								// this.
								if (mHolder == null && mSurface != null) {
									destroySurface();
									mLock.notifyAll();
								}
								waitForLock();
							}
							if (mExit) {
								break;
							}
							// A new window surface is made on the first frame and after each
							// release; forcing mSizeChanged makes the renderer receive the size
							// again for it.
							if (mSurface == null) {
								int[] attribs = { EGL14.EGL_NONE };
								mSurface = EGL14.eglCreateWindowSurface(mDisplay, mConfig, mHolder.getSurface(), attribs, 0);
								EGL14.eglMakeCurrent(mDisplay, mSurface, mSurface, mContext);
								mSizeChanged = true;
							}
							if (mSizeChanged) {
								changed = true;
								width = mWidth;
								height = mHeight;
								mSizeChanged = false;
							}
						}

						long start = SystemClock.uptimeMillis();
						// onSurfaceCreated runs once per thread, not once per window surface,
						// since the context and its GL objects outlive surface changes.
						if (!created) {
							// The gl and config arguments are always null here, so a renderer
							// cannot use them.
							mRenderer.onSurfaceCreated(null, null);
							created = true;
						}
						if (changed) {
							mRenderer.onSurfaceChanged(null, width, height);
						}
						mRenderer.onDrawFrame(null);
						EGL14.eglSwapBuffers(mDisplay, mSurface);

						// If a frame took 10 ms, the thread sleeps the remaining 23 ms; a frame
						// that takes over 33 ms is followed by no sleep.
						long rest = FRAME_MILLIS - (SystemClock.uptimeMillis() - start);
						if (rest > 0) {
							Thread.sleep(rest);
						}
					}
				} catch (InterruptedException e) {
					Logger.w(TAG, "GL thread interrupted");
				} finally {
					// Runs on both exit and interruption: it releases the surface and wakes any
					// setSurface(null) caller before the context is destroyed.
					synchronized (mLock) {
						destroySurface();
						mLock.notifyAll();
					}
					finishEgl();
				}
			}

			private void initEgl() {
				mDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
				int[] version = new int[2];
				// The major version goes to index 0 and the minor version to index 1.
				EGL14.eglInitialize(mDisplay, version, 0, version, 1);
				int[] attribs = {
						EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
						EGL14.EGL_RED_SIZE, 8,
						EGL14.EGL_GREEN_SIZE, 8,
						EGL14.EGL_BLUE_SIZE, 8,
						EGL14.EGL_DEPTH_SIZE, 16,
						EGL14.EGL_NONE };
				EGLConfig[] configs = new EGLConfig[1];
				int[] count = new int[1];
				// Only the first matching config is taken.
				EGL14.eglChooseConfig(mDisplay, attribs, 0, configs, 0, 1, count, 0);
				mConfig = configs[0];
				int[] coverage = new int[1];
				// Sets a static flag in Util that is true only when the chosen config reports more
				// than zero coverage samples, and false when the attribute query fails.
				Util.sCoverageAA = EGL14.eglGetConfigAttrib(mDisplay, mConfig, EGL_COVERAGE_SAMPLES_NV, coverage, 0)
						&& coverage[0] > 0;
				int[] contextAttribs = { EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE };
				mContext = EGL14.eglCreateContext(mDisplay, mConfig, EGL14.EGL_NO_CONTEXT, contextAttribs, 0);
			}

			private void destroySurface() {
				if (mSurface != null) {
					EGL14.eglMakeCurrent(mDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
					EGL14.eglDestroySurface(mDisplay, mSurface);
					mSurface = null;
				}
			}

			private void finishEgl() {
				if (mContext != null) {
					EGL14.eglDestroyContext(mDisplay, mContext);
					mContext = null;
				}
				if (mDisplay != null) {
					EGL14.eglTerminate(mDisplay);
				}
			}
		}
	}
}
