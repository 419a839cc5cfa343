/*
 * Runs the wallpaper as a GL wallpaper service: each engine owns one renderer and passes every
 * system callback it gets on to it. The renderer is built as a standard one, reading the default
 * preferences, with 16 depth bits, and is handed to the engine in its constructor. Each callback
 * runs the superclass first and then the renderer, except onCommand, which informs the renderer
 * before returning the superclass result.
 */
package com.allarix.wp.service;

import android.os.Bundle;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import com.allarix.wp.lib.gl.GLWallpaperService;

/**
 * The live wallpaper: each engine draws a MyRenderer on its GL thread.
 */
public class MyWallpaperService extends GLWallpaperService {

	@Override
	public Engine onCreateEngine() {
		// A fresh engine, with its own renderer, is made for each call, so the home screen and a
		// preview each get their own.
		return new MyEngine();
	}

	class MyEngine extends GLEngine {
		private final MyRenderer mMyRenderer;

		MyEngine() {
			mMyRenderer = MyRenderer.generate(MyWallpaperService.this, true, 16);
			// Set in the constructor, so the renderer is in place before onCreate and the surface
			// callbacks arrive.
			setRenderer(mMyRenderer);
		}

		@Override
		public void onCreate(SurfaceHolder surfaceHolder) {
			super.onCreate(surfaceHolder);
			// Without this, onTouchEvent below is never called.
			setTouchEventsEnabled(true);
		}

		@Override
		public void onOffsetsChanged(float xOffset, float yOffset, float xStep, float yStep, int xPixels, int yPixels) {
			super.onOffsetsChanged(xOffset, yOffset, xStep, yStep, xPixels, yPixels);
			mMyRenderer.onOffsetsChanged(xOffset, yOffset, xStep, yStep, xPixels, yPixels);
		}

		@Override
		public void onTouchEvent(MotionEvent event) {
			super.onTouchEvent(event);
			mMyRenderer.onTouchEvent(event);
		}

		@Override
		public Bundle onCommand(String action, int x, int y, int z, Bundle extras, boolean resultRequested) {
			// Only the action and x, y reach the renderer; z, extras and resultRequested go to the
			// superclass alone.
			mMyRenderer.onCommand(action, x, y);
			return super.onCommand(action, x, y, z, extras, resultRequested);
		}

		@Override
		public void onVisibilityChanged(boolean visible) {
			super.onVisibilityChanged(visible);
			mMyRenderer.onVisibilityChanged(visible);
		}

		@Override
		public void onSurfaceDestroyed(SurfaceHolder holder) {
			super.onSurfaceDestroyed(holder);
			mMyRenderer.onSurfaceDestroyed();
		}
	}
}
