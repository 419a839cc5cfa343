package com.allarix.wp.lib.gl;

import android.graphics.Color;

/**
 * A colour with channels from 0 to 1. A colour that is switched off keeps its value but is not
 * used.
 */
public class ColorScale {
	public float r, g, b;
	public boolean enabled = true;

	public ColorScale(float r, float g, float b) {
		this.r = r;
		this.g = g;
		this.b = b;
	}

	public ColorScale(int argb) {
		this(Color.red(argb) / 255f, Color.green(argb) / 255f, Color.blue(argb) / 255f);
	}

	/**
	 * Parses "#aarrggbb" or "#rrggbb"; a leading '-' switches the colour off.
	 */
	public ColorScale(String color) {
		this(Color.parseColor(color.startsWith("-") ? color.substring(1) : color));
		enabled = !color.startsWith("-");
	}

	public static ColorScale lerp(ColorScale a, ColorScale b, float t) {
		return new ColorScale(Util.lerp(a.r, b.r, t), Util.lerp(a.g, b.g, t), Util.lerp(a.b, b.b, t));
	}
}
