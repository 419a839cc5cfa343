/*
 * Carries settings changes, scroll offset, touches, commands and visibility to a scene, alongside
 * the same three GL callbacks that GLWallpaperService.Renderer declares.
 */
package com.allarix.wp.lib.gl;

import android.content.SharedPreferences;
import android.view.MotionEvent;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * A scene that a JokoRenderer drives.
 */
public interface IScene {
	void setStandardRenderer(boolean on);

	void handleLegacyPrefs(SharedPreferences prefs);

	void refresh(boolean createNew);

	void setXOffset(float offset);

	boolean onTouchEvent(MotionEvent event);

	/**
	 * Same signatures as the Renderer's, with GL10 and the khronos EGLConfig.
	 */
	void onSurfaceCreated(GL10 gl, EGLConfig config);

	void onSurfaceChanged(GL10 gl, int width, int height);

	void onDrawFrame(GL10 gl);

	void release();

	void onCommand(String action, int x, int y);

	void onVisibilityChanged(boolean visible);
}
