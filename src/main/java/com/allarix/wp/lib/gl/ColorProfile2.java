package com.allarix.wp.lib.gl;

import android.content.SharedPreferences;

import java.util.Comparator;

/**
 * A theme: its name and the key of its list entry, which is also the name of its preference file.
 * The list value is the name, then '|' and fields that are kept as given.
 */
public class ColorProfile2 {
	/** The fields after the name in a profile of the current settings. */
	private static final String SETTINGS_FIELDS = "|#ff000d26|#ffffffff|-#00FF00|-#FF0000|-#FFFF00|true|true";

	public static final Comparator<ColorProfile2> sColorProfileComparator = new Comparator<ColorProfile2>() {
		@Override
		public int compare(ColorProfile2 a, ColorProfile2 b) {
			return a.name.compareToIgnoreCase(b.name);
		}
	};

	public String name;
	public String prefName;
	private final String mFields;

	public ColorProfile2(String prefName, String value) {
		this.prefName = prefName;
		int end = value.indexOf('|');
		name = end == -1 ? value : value.substring(0, end);
		mFields = end == -1 ? "" : value.substring(end);
	}

	/**
	 * The profile of the current settings.
	 */
	public ColorProfile2(SharedPreferences prefs) {
		name = "";
		mFields = SETTINGS_FIELDS;
	}

	public String getPrefString() {
		return name + mFields;
	}
}
