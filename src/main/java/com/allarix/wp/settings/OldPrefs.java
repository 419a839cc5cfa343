package com.allarix.wp.settings;

/**
 * Legacy settings that ThemeManager.handleLegacyPrefs moves to their new keys: a value from min
 * to max becomes a percentage, square-rooted when sqr, and inverted when invert.
 */
public enum OldPrefs {
	;

	public final String newName;
	public final float min;
	public final float max;
	public final boolean sqr;
	public final boolean invert;

	OldPrefs(String newName, float min, float max, boolean sqr, boolean invert) {
		this.newName = newName;
		this.min = min;
		this.max = max;
		this.sqr = sqr;
		this.invert = invert;
	}
}
