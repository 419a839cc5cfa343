/*
 * Collects small static helpers that the renderer, scene and settings screens share: float
 * clamping, interpolation and random offsets, preference reads that fall back to each IJokoPref's
 * default, raw text resource loading, and dialog and theme helpers for the settings activities.
 * Two static fields hold process-wide state: the coverage anti-aliasing flag, which the GL thread
 * writes and getCoverageAA reads, and the most recent theme title, which ScreenShotActivity passes
 * to the offscreen renderer.
 */
package com.allarix.wp.lib.gl;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.opengl.Matrix;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Random;

public class Util {
	private static final Random sRand = new Random();

	/** Whether the GL config in use has NV coverage samples; the GL thread records it. */
	static boolean sCoverageAA = false;

	/**
	 * Null until setRecentThemeTitle is called; readers must accept null.
	 */
	private static String sRecentThemeTitle = null;

	public static float clamp(float v, float min, float max) {
		// The upper bound is applied first, so clamp(5, 0, 1) gives 1 and clamp(-2, 0, 1) gives 0;
		// if min exceeds max the result is always min.
		return Math.max(min, Math.min(max, v));
	}

	public static float lerp(float a, float b, float t) {
		// t is not clamped: t = 0 gives a, t = 1 gives b, and lerp(2, 6, 0.25) gives 3, while t
		// outside 0..1 extrapolates.
		return a + (b - a) * t;
	}

	/**
	 * A uniform random value in [-r, r].
	 */
	public static float getRand(float r) {
		// nextFloat lies in [0, 1), so for example 0.75 with r = 2 gives (1.5 - 1) * 2 = 1; r = 0
		// always gives 0.
		return (sRand.nextFloat() * 2f - 1f) * r;
	}

	public static void rotateM(float[] m, int offset, float a, float x, float y, float z) {
		// Rotates m in place by a degrees about the axis (x, y, z), as android.opengl.Matrix does.
		Matrix.rotateM(m, offset, a, x, y, z);
	}

	public static int getInt(SharedPreferences prefs, JokoEnum.IJokoPref pref) {
		return prefs.getInt(pref.getName(), pref.getDefInt());
	}

	public static String getString(SharedPreferences prefs, JokoEnum.IJokoPref pref) {
		return prefs.getString(pref.getName(), pref.getDefString());
	}

	public static boolean getBool(SharedPreferences prefs, JokoEnum.IJokoPref pref) {
		return prefs.getBoolean(pref.getName(), pref.getDefBool());
	}

	public static int getIntFromString(SharedPreferences prefs, JokoEnum.IJokoPref pref) {
		// The value is kept as a string, as list preferences store it, so a non-numeric value
		// throws NumberFormatException here.
		return Integer.parseInt(getString(prefs, pref));
	}

	public static String readTextFileFromRawResource(Context context, int resId) {
		StringBuilder body = new StringBuilder();
		// try-with-resources closes the stream on both the normal and the failing path.
		try (BufferedReader reader = new BufferedReader(
				new InputStreamReader(context.getResources().openRawResource(resId)))) {
			String line;
			while ((line = reader.readLine()) != null) {
				// Every line gets a trailing newline, even the last, so the result ends with '\n'
				// unless the resource is empty, which yields "".
				body.append(line).append('\n');
			}
		} catch (IOException e) {
			throw new RuntimeException("Could not read raw resource " + resId, e);
		}
		return body.toString();
	}

	public static boolean getCoverageAA() {
		return sCoverageAA;
	}

	/**
	 * On large screens the activity floats as a dialog. Call before the content is made.
	 */
	public static void floatWindow(Activity activity) {
		// The boolean resource can differ by screen configuration; setTheme only takes effect
		// before the content view is set.
		if (activity.getResources().getBoolean(R.bool.FloatActivity)) {
			activity.setTheme(R.style.AppThemeFloat);
		}
	}

	/**
	 * True only when the pro edition is installed.
	 */
	public static boolean isPro(Context context) {
		try {
			// getPackageInfo throws NameNotFoundException when the package is absent, so the catch
			// below is the "not installed" answer.
			context.getPackageManager().getPackageInfo(context.getString(R.string.ProPackageName), 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	public static void showPro(final Activity activity) {
		new AlertDialog.Builder(activity)
				.setMessage(R.string.ShowProMessage)
				.setPositiveButton("Get PRO", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Builds a market: URI carrying the pro package name from resources, for
						// whichever app handles that scheme.
						activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(
								"market://details?id=" + activity.getString(R.string.ProPackageName))));
					}
				})
				.setNegativeButton("Cancel", null)
				.show();
	}

	public static void setRecentThemeTitle(String title) {
		sRecentThemeTitle = title;
	}

	public static String getRecentThemeTitle() {
		return sRecentThemeTitle;
	}
}
