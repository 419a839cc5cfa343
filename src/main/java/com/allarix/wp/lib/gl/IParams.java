package com.allarix.wp.lib.gl;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Arrays;

/**
 * The values that a scene reads, filled from the preferences by update().
 */
public abstract class IParams {

	/** RGBA clear colour of the scene. */
	public float[] mClearColor = {0f, 0f, 0f, 1f};

	private float[] mLastClearColor = null;

	/**
	 * Reads the preferences; key is the changed one, or null for all. Returns whether the scene
	 * needs a deep refresh.
	 */
	public abstract boolean update(Context c, SharedPreferences prefs, String key, boolean standard);

	/**
	 * True when the clear colour changed since the last call, so true on the first call.
	 */
	public boolean needClearColorRefresh() {
		if (mLastClearColor != null && Arrays.equals(mLastClearColor, mClearColor)) {
			return false;
		}
		mLastClearColor = mClearColor.clone();
		return true;
	}
}
