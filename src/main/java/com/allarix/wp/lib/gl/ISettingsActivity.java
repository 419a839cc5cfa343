/*
 * Loads the settings screen, runs legacy migration, and points the randomize, themes and
 * screenshot entries at activities that subclasses name. In the free edition the keys from
 * getProPrefKeys() call Util.showPro when clicked; in the PRO edition they are removed.
 */
package com.allarix.wp.lib.gl;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

/**
 * The settings screen: shows R.xml.settings, opens the other screens and handles the PRO entries.
 */
public abstract class ISettingsActivity extends PreferenceActivity
		implements SharedPreferences.OnSharedPreferenceChangeListener {

	protected SharedPreferences mPrefs;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		addPreferencesFromResource(R.xml.settings);
		// Migrates before the listener is registered, so changes made here do not reach
		// onSharedPreferenceChanged.
		handleLegacy(mPrefs);
		mPrefs.registerOnSharedPreferenceChangeListener(this);

		// Each key must exist in R.xml.settings; otherwise findPreference returns null and this
		// line throws.
		findPreference("SHARED_PREFS_RANDOMIZE").setIntent(new Intent(this, getRandomizeActivityClass()));
		findPreference("SHARED_PREFS_THEMES").setIntent(new Intent(this, getThemeManagerClass()));
		findPreference("SHARED_PREFS_SCREENSHOT").setIntent(new Intent(this, getScreenShotActivity()));

		boolean pro = Util.isPro(this);
		for (String key : getProPrefKeys()) {
			Preference pref = findPreference(key);
			if (pro) {
				pref.getParent().removePreference(pref);
			} else {
				pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						Util.showPro(ISettingsActivity.this);
						// Returning true marks the click as handled, so the entry does nothing
						// else.
						return true;
					}
				});
			}
		}
	}

	@Override
	protected void onDestroy() {
		// Pairs with the registration in onCreate.
		mPrefs.unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
	}

	/** Changes legacy preferences to the current ones. */
	protected void handleLegacy(SharedPreferences prefs) {
	}

	/** Keys of the entries that only the free edition shows. */
	protected abstract String[] getProPrefKeys();

	protected abstract Class<?> getRandomizeActivityClass();

	protected abstract Class<?> getThemeManagerClass();

	protected abstract Class<?> getScreenShotActivity();
}
