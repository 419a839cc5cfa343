/*
 * Exercises SettingsActivity through its own list, as a user would. It covers a slider and a
 * toggle reaching a running Wallpaper, how the picture-related entries enable and disable one
 * another, picking a picture through an ACTION_GET_CONTENT chooser, entries that start other
 * screens, and a buy entry that depends on whether the pro package is installed. The click helper
 * finds a preference's row in the ListView adapter, clicks it, then idles the Wallpaper so queued
 * work runs before the assertions.
 */
package com.allarix.wp.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.SeekBar;

import com.allarix.fracturelib.R;
import com.allarix.wp.lib.gl.Wallpaper;
import com.allarix.wp.settings.MyPrefEnums.PrefEnum;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
	/**
	 * This entry's key has no PrefEnum constant, so it is spelled out.
	 */
	private static final String CHOOSER = "SHARED_PREFS_SCREEN_IMAGE_CHOOSER";
	private SharedPreferences prefs;
	private Wallpaper wallpaper;

	@Before
	public void setUp() {
		prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	@After
	public void tearDown() {
		if (wallpaper != null) {
			wallpaper.stop();
		}
	}

	private static SettingsActivity open() {
		return Robolectric.buildActivity(SettingsActivity.class).setup().get();
	}

	/** Taps the entry in the screen's list, as a user does. */
	private static void click(SettingsActivity activity, String key) {
		// Adapter positions do not follow enum order, so the row is found by comparing each item
		// with the Preference object itself.
		ListView list = activity.getListView();
		Preference pref = activity.findPreference(key);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (list.getAdapter().getItem(i) == pref) {
				list.performItemClick(null, i, i);
				Wallpaper.idle();
				return;
			}
		}
		// This also fails when an entry has been removed from the screen, as buy is in the pro
		// edition.
		fail(key + " is not in the list");
	}

	@Test
	public void aSliderAndColorsFromPictureReachTheRunningWallpaper() {
		wallpaper = new Wallpaper();
		SettingsActivity activity = open();
		// Every PrefEnum constant has a preference whose title is that constant's name field.
		for (PrefEnum e : PrefEnum.values()) {
			assertEquals(e.name, activity.findPreference(e.name()).getTitle().toString());
		}

		click(activity, PrefEnum.SHARED_PREFS_SIZE.name());
		AlertDialog slider = ShadowAlertDialog.getLatestAlertDialog();
		((SeekBar) slider.findViewById(R.id.slider_bar)).setProgress(100);
		slider.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Wallpaper.idle();
		click(activity, PrefEnum.SHARED_PREFS_PICTURE_COLORS.name());

		assertEquals(1f, wallpaper.params().mTileSize, 0f);
		assertTrue(wallpaper.params().getBoolean(PrefEnum.SHARED_PREFS_PICTURE_COLORS));
		assertEquals(128, wallpaper.triangles());
	}

	@Test
	public void pictureEntriesFollowColorsFromPictureAndTheChosenPicture() {
		// The path is stored first so the chooser's summary can be checked against it.
		prefs.edit().putString(PrefEnum.SHARED_PREFS_PICTURE.name(), "/sdcard/a.png").commit();
		SettingsActivity activity = open();
		Preference chooser = activity.findPreference(CHOOSER);
		Preference list = activity.findPreference(PrefEnum.SHARED_PREFS_PICTURE_LIST.name());
		Preference blur = activity.findPreference(PrefEnum.SHARED_PREFS_PIC_BLUR.name());
		Preference angle = activity.findPreference(PrefEnum.SHARED_PREFS_GRADIENT_ANGLE.name());
		PreferenceGroup colors = (PreferenceGroup) activity.findPreference("SHARED_PREFS_SCREEN_COLORS");
		String disabledNote = "SHARED_PREFS_SCREEN_COLORS_DISABLED";
		// With picture colors off, the chooser, list and blur entries are disabled, no disabled
		// note sits in the colors group, and the angle is enabled.
		assertFalse(chooser.isEnabled() || list.isEnabled() || blur.isEnabled());
		assertNull(colors.findPreference(disabledNote));
		assertTrue(angle.isEnabled());
		assertEquals("Custom Picture", list.getSummary().toString());
		assertEquals("/sdcard/a.png", chooser.getSummary().toString());

		// Turning picture colors on flips every one of these: the three entries enable, the note
		// appears, and the angle disables.
		click(activity, PrefEnum.SHARED_PREFS_PICTURE_COLORS.name());
		assertTrue(chooser.isEnabled() && list.isEnabled() && blur.isEnabled());
		assertNotNull(colors.findPreference(disabledNote));
		assertFalse(angle.isEnabled());

		// Picks Dusk in the list's own dialog.
		click(activity, list.getKey());
		// Once a listed picture replaces the custom one, the list stays enabled but the chooser
		// entry is disabled, and the summary shows the chosen name.
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 3, 3);
		Wallpaper.idle();
		assertEquals("3", prefs.getString(list.getKey(), null));
		assertEquals("Dusk", list.getSummary().toString());
		assertTrue(list.isEnabled());
		assertFalse(chooser.isEnabled());

		// The angle follows both toggles. It re-enables once picture colors are off, and clicking
		// radial gradient disables it again.
		click(activity, PrefEnum.SHARED_PREFS_PICTURE_COLORS.name());
		assertTrue(angle.isEnabled());
		click(activity, PrefEnum.SHARED_PREFS_RADIAL_GRADIENT.name());
		assertFalse(angle.isEnabled());
	}

	@Test
	public void choosePictureStoresOnlyALocalPickedFileAndCloses() {
		String picture = PrefEnum.SHARED_PREFS_PICTURE.name();
		// Picture colors are switched on so the chooser entry can be clicked, and an old path is
		// stored so a rejected result can be shown to keep it.
		prefs.edit().putBoolean(PrefEnum.SHARED_PREFS_PICTURE_COLORS.name(), true)
				.putString(picture, "/sdcard/old.png").commit();
		SettingsActivity activity = open();
		click(activity, CHOOSER);
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, started.getAction());
		Intent pick = started.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		assertEquals("image/*", pick.getType());

		// A content uri from another authority is refused with a toast, the stored path is kept,
		// and the screen stays open.
		shadowOf(activity).receiveResult(started, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://elsewhere/images/1")));
		assertEquals("The image couldn't be loaded (only local images currently supported)",
				ShadowToast.getTextOfLatestToast());
		assertEquals("/sdcard/old.png", prefs.getString(picture, null));
		assertFalse(activity.isFinishing());

		// A file uri stores its path, sets lockdown to false and closes the screen.
		shadowOf(activity).receiveResult(started, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("file:///sdcard/DCIM/a.jpg")));
		assertEquals("/sdcard/DCIM/a.jpg", prefs.getString(picture, null));
		assertFalse(prefs.getBoolean("lockdown", true));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void entriesStartTheirScreens() {
		SettingsActivity activity = open();
		// The two arrays are parallel: clicking keys[i] must start screens[i].
		String[] keys = { "SHARED_PREFS_RANDOMIZE", "SHARED_PREFS_THEMES", "SHARED_PREFS_SCREENSHOT" };
		Class<?>[] screens = { RandomizeActivity.class, ThemeManager.class, ScreenShotActivity.class };
		for (int i = 0; i < keys.length; i++) {
			click(activity, keys[i]);
			assertEquals(screens[i].getName(),
					shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		}
	}

	@Test
	public void buyShowsTheProDialogInTheFreeEditionAndIsGoneInPro() {
		SettingsActivity activity = open();
		// No pro package is installed here, so buy shows the pro message, and its positive button
		// opens the store page for the pro package.
		click(activity, "SHARED_PREFS_BUY");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(activity.getString(R.string.ShowProMessage), shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Wallpaper.idle();
		assertEquals(Uri.parse("market://details?id=com.allarix.fractapro"),
				shadowOf(activity).getNextStartedActivity().getData());

		// Installing the pro package before opening a new activity removes the buy entry, while
		// the themes entry remains.
		PackageInfo pro = new PackageInfo();
		pro.packageName = "com.allarix.fractapro";
		shadowOf(activity.getPackageManager()).installPackage(pro);
		SettingsActivity proActivity = open();
		assertNull(proActivity.findPreference("SHARED_PREFS_BUY"));
		assertNotNull(proActivity.findPreference("SHARED_PREFS_THEMES"));
	}
}
