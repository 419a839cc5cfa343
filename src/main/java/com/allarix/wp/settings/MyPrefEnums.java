/*
 * Declares every wallpaper setting as one PrefEnum constant that carries its display label, type
 * code, defaults, allowed range and behaviour flags. The constant's identifier, returned by
 * getName and name(), is the SharedPreferences key, while the name field holds the label shown to
 * users. MyParams.update walks all constants to fill its caches and decide on refreshes.
 * RandomizeActivity hands them to its base class through the IJokoPref interface.
 */
package com.allarix.wp.settings;

import com.allarix.wp.lib.gl.JokoEnum;

public class MyPrefEnums {

	public enum PrefEnum implements JokoEnum.IJokoPref {
		/**
		 * Arguments follow the constructor order: label, type, default int, default string,
		 * default boolean, min, max, pro, triggerRefresh, randomizable, disableable,
		 * checkedByDefault. Every constant here sets pro false and triggerRefresh true, so a
		 * change to any of these keys makes MyParams.update return true.
		 */
		SHARED_PREFS_STYLE_2 ("Style", 1, 0, "0", false, 0, 2, false, true, true, false, true),
		SHARED_PREFS_SIZE ("Size", 0, 40, "", false, 0, 100, false, true, true, false, false),
		SHARED_PREFS_HEIGHT ("Height", 0, 80, "", false, 0, 100, false, true, true, false, true),
		SHARED_PREFS_JAGGY ("Jagginess", 0, 20, "", false, 0, 100, false, true, true, false, true),
		SHARED_PREFS_SQUARE_STYLE_ANGLE ("Square Direction", 0, 50, "", false, 0, 100, false, true, true, false, true),
		SHARED_PREFS_COLOR_1 ("Color 1", 2, 999, "#fff2dbb7", false, 0, 100, false, true, true, false, true),
		SHARED_PREFS_COLOR_2 ("Color 2", 2, 999, "#ff5d9c8b", false, 0, 100, false, true, true, true, true),
		SHARED_PREFS_COLOR_3 ("Color 3", 2, 999, "#ff004160", false, 0, 100, false, true, true, true, true),
		SHARED_PREFS_COLOR_4 ("Color 4", 2, 999, "-#ff420f2a", false, 0, 100, false, true, true, true, false),
		SHARED_PREFS_RADIAL_GRADIENT ("Circular Colors", 3, 999, "", false, 0, 100, false, true, true, false, true),
		SHARED_PREFS_GRADIENT_ANGLE ("Striped Color Direction", 0, 0, "", false, 0, 360, false, true, true, false, true),
		SHARED_PREFS_RADIAL_GRADIENT_X ("Circular Center X", 0, 50, "", false, 0, 100, false, true, true, false, true),
		SHARED_PREFS_RADIAL_GRADIENT_Y ("Circular Center Y", 0, 50, "", false, 0, 100, false, true, true, false, true),
		SHARED_PREFS_PICTURE_COLORS ("Colors from Picture", 3, 999, "", false, 0, 100, false, true, true, false, false),
		SHARED_PREFS_PIC_BLUR ("Picture Blur Amount", 0, 10, "", false, 0, 100, false, true, true, false, true),
		/**
		 * The default string "0" is the value that MyParams and SettingsActivity treat as the
		 * custom picture.
		 */
		SHARED_PREFS_PICTURE_LIST ("Chosen Picture", 1, 0, "0", false, 1, 6, false, true, true, false, false),
		SHARED_PREFS_PICTURE ("Custom Picture", 5, 999, "", false, 0, 100, false, true, true, false, false),
		SHARED_PREFS_TILT_EFFECT_AMOUNT ("Tilt Effect Amount", 0, 50, "", false, 0, 100, false, true, true, false, false),
		SHARED_PREFS_REAL_LIGHTING ("Real Lighting Amount", 0, 80, "", false, 0, 100, false, true, true, false, true),
		SHARED_PREFS_AO ("Shadows", 3, 999, "", true, 0, 100, false, true, true, false, true),
		SHARED_PREFS_GRAIN_AMOUNT ("Grain Amount", 0, 25, "", false, 0, 100, false, true, true, false, true),
		/**
		 * The only constant with randomizable false. MyParams reads its string as an int and maps
		 * choices 1–14 to intervals.
		 */
		SHARED_PREFS_AUTO_SWITCH_INTERVAL ("Auto Switch Interval", 1, 999, "0", false, 0, 100, false, true, false, false, false);
		
		public String name;
		/**
		 * MyParams.update caches type 2 as colors and type 3 as booleans; other codes are read
		 * through their own calls.
		 */
		public int type;
		public int defInt;
		public String defString;
		public boolean defBool;
		public int min;
		public int max;
		public boolean pro;
		public boolean triggerRefresh;  // whether a refresh should be triggered
		public boolean randomizable;
		public boolean disableable;
		public boolean checkedByDefault;
		
		private PrefEnum(
				String name, 
				int type, 
				int defInt, 
				String defString, 
				boolean defBoolean,
				int min, 
				int max, 
				boolean pro, 
				boolean triggerRefresh, 
				boolean randomize, 
				boolean disableable, 
				boolean checkedByDefault)
		{
			this.name = name;
			this.type = type;
			this.defInt = defInt;
			this.defString = defString;
			this.defBool = defBoolean;
			this.min = min;
			this.max = max;
			this.pro = pro;
			this.triggerRefresh = triggerRefresh;
			this.randomizable = randomize;
			this.disableable = disableable;
			this.checkedByDefault = checkedByDefault;
		}
		
		@Override
		public String getDisplayName() {
			return name;
		}

		/**
		 * Returns the constant's identifier, not the label field, because that identifier is the
		 * key passed to prefs.getString, putString and findPreference.
		 */
		@Override
		public String getName() {
			return this.name();
		}

		@Override
		public int getType() {
			return type;
		}

		@Override
		public int getDefInt() {
			return defInt;
		}

		@Override
		public String getDefString() {
			return defString;
		}

		@Override
		public boolean getDefBool() {
			return defBool;
		}

		@Override
		public int getMin() {
			return min;
		}

		@Override
		public int getMax() {
			return max;
		}

		@Override
		public boolean getPro() {
			return pro;
		}

		@Override
		public boolean getRandomizable() {
			return randomizable;
		}

		@Override
		public boolean getDisableable() {
			return disableable;
		}

		@Override
		public boolean isCheckedByDefault() {
			return checkedByDefault;
		}
		
		/**
		 * Not among the IJokoPref overrides; MyParams.update calls it directly.
		 */
		public boolean getTriggerRefresh() {
			return triggerRefresh;
		}		
	}
}
