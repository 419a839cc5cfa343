/*
 * Tests ThemeManager, the list of saved themes. It covers seeding the presets on first open,
 * thumbnails rendered from each theme's own settings, applying a preset to the running wallpaper,
 * the pro gate on pro presets and on keeping settings, and deleting and restoring. Each theme is a
 * row in tm.items whose settings sit in a separate preferences file named by its key, reached
 * through file(). getThemeListPrefs maps those keys to values beginning with the name and "|".
 * Helpers open the activity through a controller that tearDown runs through pause, stop and
 * destroy, wait for thumbnails, fake context-menu choices and press a dialog's positive button.
 */
package com.allarix.wp.settings;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ContextMenu.ContextMenuInfo;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.allarix.fracturelib.R;
import com.allarix.wp.lib.gl.ColorProfile2;
import com.allarix.wp.lib.gl.Util;
import com.allarix.wp.lib.gl.Wallpaper;

import java.time.Duration;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ThemeManagerTest {
	/**
	 * This is the preferences file of the Aqua preset, which is row 0 once the list is sorted.
	 */
	private static final String AQUA = "CPX0000000000107";
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	private ActivityController<ThemeManager> controller;
	private Wallpaper wallpaper;

	@After
	public void tearDown() {
		if (controller != null) {
			controller.pause().stop().destroy();
		}
		if (wallpaper != null) {
			wallpaper.stop();
		}
	}

	private ThemeManager open() {
		controller = Robolectric.buildActivity(ThemeManager.class).setup();
		return controller.get();
	}

	private static SharedPreferences file(String name) {
		return RuntimeEnvironment.getApplication().getSharedPreferences(name, 0);
	}

	private static Bitmap bitmap(ImageView image) {
		// Returns null while a row or image still has no drawable.
		return image.getDrawable() == null ? null : ((BitmapDrawable) image.getDrawable()).getBitmap();
	}

	/** Waits until the current settings' image and every laid-out row have a thumbnail. */
	private static Bitmap[] awaitThumbnails(ThemeManager tm) {
		ListView list = tm.getListView();
		// Polls for up to 10 seconds, idling the Wallpaper each round so queued renders run, and
		// sleeps 10 ms between rounds. The list must have at least one laid-out row, and the
		// current-settings image must be set too.
		long deadline = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < deadline) {
			Wallpaper.idle();
			Bitmap[] rows = new Bitmap[list.getChildCount()];
			boolean all = rows.length > 0 && bitmap((ImageView) tm.findViewById(R.id.manager_image_current)) != null;
			for (int i = 0; i < rows.length; i++) {
				rows[i] = bitmap((ImageView) list.getChildAt(i).findViewById(R.id.image));
				all &= rows[i] != null;
			}
			if (all) {
				return rows;
			}
			Wallpaper.sleep(10);
		}
		throw new AssertionError("no thumbnails");
	}

	private static void contextItem(ThemeManager tm, int id, int position) {
		// The menu info a long press would give is built here from the row's view, using the
		// position as both position and id. RoboMenuItem is subclassed so getMenuInfo returns it.
		final ContextMenuInfo info = new AdapterContextMenuInfo(tm.getListView().getChildAt(position), position, position);
		tm.onContextItemSelected(new RoboMenuItem(id) {
			@Override
			public ContextMenuInfo getMenuInfo() {
				return info;
			}
		});
	}

	private static void confirm() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Wallpaper.idle();
	}

	@Test
	public void firstOpenSeedsThePresetsSortedWithThumbnailsFromTheirOwnSettings() {
		ThemeManager tm = open();

		// The 21 seeded rows must be strictly ascending under the comparator, so no two compare
		// equal.
		assertEquals(21, tm.items.size());
		for (int i = 1; i < 21; i++) {
			assertTrue(ColorProfile2.sColorProfileComparator.compare(tm.items.get(i - 1), tm.items.get(i)) < 0);
		}
		assertEquals("Aqua", tm.items.get(0).name);
		// Pro presets show a "(PRO)" suffix, and row 9 is the one the free-edition test taps.
		assertEquals("Glow (PRO)", tm.items.get(9).name);
		// Each preset's file holds its own values, for example jaggy 68 for Aqua and 32 for
		// another preset.
		assertEquals(68, file(AQUA).getInt("SHARED_PREFS_JAGGY", -1));
		assertEquals(32, file("CPX0000000000100").getInt("SHARED_PREFS_JAGGY", -1));
		Bitmap[] rows = awaitThumbnails(tm);
		// Each row gets its own bitmap rather than a shared one.
		assertNotSame(rows[0], rows[1]);

		// Refresh thumbnail renders Aqua again, from what its file now holds.
		file(AQUA).edit().putInt("SHARED_PREFS_JAGGY", 55).commit();
		// Refreshing row 0 replaces only that row's bitmap, and row 1 keeps the very same object.
		contextItem(tm, 6, 0);
		Bitmap[] again = awaitThumbnails(tm);
		assertNotSame(rows[0], again[0]);
		assertSame(rows[1], again[1]);
		// The adapter's renderer parameters, read by reflection, show the edited 55 scaled to 0.55
		// and a tile size of 0.
		Object renderer = ReflectionHelpers.getField(tm.adapter, "mRenderer");
		MyParams params = ReflectionHelpers.getField(renderer, "mParams");
		assertEquals(0.55f, params.mJaggy, 1e-6f);
		assertEquals(0f, params.mTileSize, 1e-6f);
	}

	@Test
	public void tappingAFreePresetRebuildsTheRunningWallpaperWithIt() {
		wallpaper = new Wallpaper();
		// Tilt is stored in the current settings, and grain is written to Aqua's file after
		// opening. The assertions below show that neither ends up in the applied settings.
		prefs.edit().putInt("SHARED_PREFS_TILT_EFFECT_AMOUNT", 90).commit();
		ThemeManager tm = open();
		file(AQUA).edit().putInt("SHARED_PREFS_GRAIN_AMOUNT", 25).commit();
		awaitThumbnails(tm);
		int builds = Wallpaper.builds();

		shadowOf(tm.getListView()).performItemClick(0);
		// Advancing the main looper 600 ms lets the delayed work after the tap run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));

		assertEquals(68, prefs.getInt("SHARED_PREFS_JAGGY", -1));
		assertFalse(prefs.contains("SHARED_PREFS_GRAIN_AMOUNT"));
		assertFalse(prefs.contains("SHARED_PREFS_TILT_EFFECT_AMOUNT"));
		assertFalse(prefs.getBoolean("lockdown", true));
		// Applying Aqua rebuilds the wallpaper once with jaggy 0.68, records Aqua as the recent
		// title and closes the screen.
		assertEquals(builds + 1, Wallpaper.builds());
		assertEquals(0.68f, wallpaper.params().mJaggy, 1e-6f);
		assertEquals(3200, wallpaper.triangles());
		assertEquals("Aqua", Util.getRecentThemeTitle());
		assertTrue(tm.isFinishing());
	}

	@Test
	public void theFreeEditionAsksForProForProPresetsAndKeep() {
		// The title is cleared so the test can see it stay null when nothing is applied.
		Util.setRecentThemeTitle(null);
		ThemeManager tm = open();
		String pro = tm.getString(R.string.ShowProMessage);

		// Row 9 is a pro preset: the free edition shows the pro message, applies nothing and stays
		// open.
		shadowOf(tm.getListView()).performItemClick(9);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		assertEquals(pro, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertFalse(prefs.contains("SHARED_PREFS_JAGGY"));
		assertNull(Util.getRecentThemeTitle());
		assertFalse(tm.isFinishing());

		// The dialog list is reset so the next dialog found comes from the save button.
		ShadowAlertDialog.reset();
		assertEquals("Keep (PRO)", tm.saveButton.getText().toString());
		tm.saveButton.performClick();
		assertEquals(pro, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	private void keep(ThemeManager tm, String name) {
		// Keep opens a dialog whose view is an EditText; the name is typed in and then confirmed.
		tm.saveButton.performClick();
		((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText(name);
		confirm();
	}

	@Test
	public void theProEditionKeepsTheCurrentSettingsUnderANewName() {
		PackageInfo pi = new PackageInfo();
		pi.packageName = "com.allarix.fractapro";
		// The pro package is installed before opening so keeping is allowed.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(pi);
		prefs.edit().putInt("SHARED_PREFS_JAGGY", 12).commit();
		ThemeManager tm = open();

		keep(tm, "Mine");
		assertEquals(22, tm.items.size());
		String key = null;
		// The new key is found by scanning the list for a value starting "Mine|". Its file holds
		// jaggy 12, taken from the current settings.
		for (Map.Entry<String, ?> e : ThemeManager.getThemeListPrefs(tm).getAll().entrySet()) {
			if (String.valueOf(e.getValue()).startsWith("Mine|")) {
				key = e.getKey();
			}
		}
		assertEquals(12, file(key).getInt("SHARED_PREFS_JAGGY", -1));

		// A blank name, a name containing the "|" separator, and a name already in use are each
		// refused with a toast, and no row is added.
		String[][] refused = { { "", "Name must not be blank." }, { "a|b", "Names may not contain |." },
				{ "Mine", "That name is already used." } };
		for (String[] r : refused) {
			keep(tm, r[0]);
			assertEquals(r[1], ShadowToast.getTextOfLatestToast());
		}
		assertEquals(22, tm.items.size());
	}

	@Test
	public void deleteRemovesTheRowAndItsFile() {
		String collage = "CPX0000000000111";
		ThemeManager tm = open();
		awaitThumbnails(tm);

		// "Collage (PRO)": the shown name carries the suffix, the stored one does not.
		contextItem(tm, 3, 1);
		confirm();

		// One row fewer remains, Aqua is still first, the key is gone from the list and its file
		// is emptied.
		assertEquals(20, tm.items.size());
		assertEquals("Aqua", tm.items.get(0).name);
		assertFalse(ThemeManager.getThemeListPrefs(tm).contains(collage));
		assertTrue(file(collage).getAll().isEmpty());
	}

	@Test
	public void deleteAllThenRestoreDefaultsBringsThePresetsBack() {
		ThemeManager tm = open();

		// After confirming, this menu item leaves no rows, an empty Aqua file and no Aqua key in
		// the list.
		tm.onOptionsItemSelected(new RoboMenuItem(4));
		confirm();
		assertTrue(tm.items.isEmpty());
		assertTrue(file(AQUA).getAll().isEmpty());
		assertFalse(ThemeManager.getThemeListPrefs(tm).contains(AQUA));

		// This menu item reseeds all 21 presets and their files without a confirm step.
		tm.onOptionsItemSelected(new RoboMenuItem(5));
		assertEquals(21, tm.items.size());
		assertEquals(68, file(AQUA).getInt("SHARED_PREFS_JAGGY", -1));
	}
}
