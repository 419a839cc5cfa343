/*
 * Builds a multiple-choice list of the settings whose getRandomizable() is true, saving each row's
 * check state in a separate preference file as the user taps it. The button passes every setting
 * to doRandomize, which skips unchecked and non-randomizable ones and writes random values to the
 * default preferences.
 */
package com.allarix.wp.lib.gl;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Random;

/**
 * Lists the randomizable settings with a check box each, and gives the checked ones random values.
 */
public abstract class IRandomizeActivity extends Activity {

	/**
	 * The check boxes live in a file of their own, since applying a theme clears the main one.
	 */
	private static final String CHECKS_PREFS_NAME = "RandomizeChecks";

	private static final Random sRand = new Random();

	protected SharedPreferences mPrefs;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.randomize_layout);
		mPrefs = PreferenceManager.getDefaultSharedPreferences(this);

		final SharedPreferences checks = getSharedPreferences(CHECKS_PREFS_NAME, 0);
		// Kept in the same order as names, so list position i and prefs.get(i) refer to the same
		// setting.
		final ArrayList<JokoEnum.IJokoPref> prefs = new ArrayList<JokoEnum.IJokoPref>();
		ArrayList<String> names = new ArrayList<String>();
		for (JokoEnum.IJokoPref pref : getPrefEnums()) {
			if (pref.getRandomizable()) {
				prefs.add(pref);
				names.add(pref.getDisplayName());
			}
		}

		final ListView list = (ListView) findViewById(R.id.random_check_list);
		list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice, names));
		for (int i = 0; i < prefs.size(); i++) {
			list.setItemChecked(i, isChecked(checks, prefs.get(i)));
		}
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Saved on every tap, so the state survives leaving the screen and is what
				// doRandomize reads later.
				checks.edit().putBoolean(prefs.get(position).getName(), list.isItemChecked(position)).commit();
			}
		});

		findViewById(R.id.alpha_random_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doRandomize(IRandomizeActivity.this, getPrefEnums());
			}
		});
	}

	private static boolean isChecked(SharedPreferences checks, JokoEnum.IJokoPref pref) {
		// A setting that was never tapped falls back to its own isCheckedByDefault().
		return checks.getBoolean(pref.getName(), pref.isCheckedByDefault());
	}

	/** The settings of this wallpaper. */
	protected abstract JokoEnum.IJokoPref[] getPrefEnums();

	/**
	 * Gives each checked, randomizable setting a random value of its type within its range. The
	 * values are committed inside one lockdown bracket, so the wallpaper rebuilds once.
	 */
	public static void doRandomize(Context c, JokoEnum.IJokoPref[] prefs) {
		SharedPreferences checks = c.getSharedPreferences(CHECKS_PREFS_NAME, 0);
		SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(c).edit();
		// Committed on its own first, so the lockdown flag is stored before any random value.
		edit.putBoolean("lockdown", true);
		edit.commit();
		for (JokoEnum.IJokoPref pref : prefs) {
			if (!pref.getRandomizable() || !isChecked(checks, pref)) {
				continue;
			}
			// Needs getMax() >= getMin(), or nextInt throws; with min 2 and max 5, nextInt(4)
			// yields 0 to 3, so value ranges from 2 to 5.
			int value = pref.getMin() + sRand.nextInt(pref.getMax() - pref.getMin() + 1);
			// Types not listed here, such as 5 for file paths, write nothing.
			switch (pref.getType()) {
			case 0:
				edit.putInt(pref.getName(), value);
				break;
			case 1:
				// List values are stored as the number's text.
				edit.putString(pref.getName(), String.valueOf(value));
				break;
			case 2:
				// Alpha is forced to ff and %08x pads to eight hex digits, so the result always
				// has the form #ffrrggbb; a disableable colour gets a '-' prefix half the time,
				// the form ColorScale reads as switched off.
				String color = String.format(Locale.US, "#%08x", 0xff000000 | sRand.nextInt());
				boolean off = pref.getDisableable() && sRand.nextBoolean();
				edit.putString(pref.getName(), off ? "-" + color : color);
				break;
			case 3:
				edit.putBoolean(pref.getName(), sRand.nextBoolean());
				break;
			}
		}
		edit.commit();
		edit.putBoolean("lockdown", false);
		edit.commit();
	}
}
