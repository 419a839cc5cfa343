package com.allarix.wp.lib.gl;

public class JokoEnum {

	/**
	 * A setting: its preference key (getName), display name, type (0 int, 1 list value, 2 colour,
	 * 3 boolean, 5 file path), defaults and range.
	 */
	public interface IJokoPref {
		String getDisplayName();

		String getName();

		int getType();

		int getDefInt();

		String getDefString();

		boolean getDefBool();

		int getMin();

		int getMax();

		boolean getPro();

		boolean getRandomizable();

		boolean getDisableable();

		boolean isCheckedByDefault();
	}
}
