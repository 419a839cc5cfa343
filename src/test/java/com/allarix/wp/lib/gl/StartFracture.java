package com.allarix.wp.lib.gl;

import android.preference.Preference;
import android.preference.PreferenceGroup;

import com.allarix.wp.settings.SettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Locale;

/**
 * Starts Fracture in its host, Robolectric, doing the system's part: the wallpaper service, its
 * engine on a 1080x1920 surface, then the settings screen. Not part of the test run; start it
 * with: mvn -B -q test -Dtest=StartFracture
 */
@RunWith(RobolectricTestRunner.class)
public class StartFracture {

	@Test
	public void start() throws Exception {
		Wallpaper wallpaper = new Wallpaper();
		wallpaper.awaitFrame();
		float[] colors = wallpaper.colors();
		System.out.println("Wallpaper drawn on a 1080x1920 surface");
		System.out.println("  style: " + wallpaper.params().mStyle + ", triangles: " + wallpaper.triangles());
		for (int t = 0; t < 3; t++) {
			int i = t * 12;
			System.out.println(String.format(Locale.US, "  triangle %d colour: %.3f %.3f %.3f", t, colors[i], colors[i + 1], colors[i + 2]));
		}
		wallpaper.stop();

		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		System.out.println("Settings screen entries:");
		print(settings.getPreferenceScreen(), "  ");
	}

	private static void print(PreferenceGroup group, String indent) {
		for (int i = 0; i < group.getPreferenceCount(); i++) {
			Preference pref = group.getPreference(i);
			System.out.println(indent + pref.getTitle() + (pref.getKey() != null ? " [" + pref.getKey() + "]" : "")
					+ (pref.getSummary() != null ? ": " + pref.getSummary() : ""));
			if (pref instanceof PreferenceGroup) {
				print((PreferenceGroup) pref, indent + "  ");
			}
		}
	}
}
