/*
 * Drives RandomizeActivity under Robolectric against the default shared preferences and a live
 * Wallpaper. It checks the checklist of randomizable settings, the randomize button, the
 * auto-switch interval chooser, and the wallpaper's own timed randomizing. Wallpaper.builds() is
 * read before and after an action so the test can count the rebuilds that action caused, and
 * tearDown stops any Wallpaper a test started.
 */
package com.allarix.wp.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.ListView;

import com.allarix.fracturelib.R;
import com.allarix.wp.lib.gl.Wallpaper;
import com.allarix.wp.settings.MyPrefEnums.PrefEnum;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RandomizeActivityTest {
	private final SharedPreferences prefs =
			PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	private Wallpaper wallpaper;

	@After
	public void tearDown() {
		// Tests that never start a wallpaper leave the field null.
		if (wallpaper != null) {
			wallpaper.stop();
		}
	}

	/**
	 * The list is in enum order, and the test expects the checklist rows in exactly that order.
	 */
	private static List<PrefEnum> randomizable() {
		List<PrefEnum> list = new ArrayList<PrefEnum>();
		for (PrefEnum p : PrefEnum.values()) {
			if (p.randomizable) {
				list.add(p);
			}
		}
		return list;
	}

	/**
	 * Each call builds a fresh activity, so reopening shows whether check states toggled earlier
	 * were stored.
	 */
	private static ListView open() {
		return (ListView) Robolectric.buildActivity(RandomizeActivity.class).setup().get()
				.findViewById(R.id.random_check_list);
	}

	@Test
	public void randomizeChangesTheCheckedSettingsWithinTheirRangesAndRebuildsOnce() {
		// The interval and the picture path are stored first, so the test can later check that
		// randomizing leaves them as they were.
		prefs.edit().putString(PrefEnum.SHARED_PREFS_AUTO_SWITCH_INTERVAL.name(), "0")
				.putString(PrefEnum.SHARED_PREFS_PICTURE.name(), "/sdcard/me.png").commit();
		wallpaper = new Wallpaper();
		List<PrefEnum> listed = randomizable();
		ListView list = open();
		assertEquals(listed.size(), list.getCount());
		for (int i = 0; i < listed.size(); i++) {
			assertEquals(listed.get(i).getDisplayName(), list.getItemAtPosition(i));
			assertEquals(listed.get(i).checkedByDefault, list.isItemChecked(i));
		}
		int height = listed.indexOf(PrefEnum.SHARED_PREFS_HEIGHT);
		int picture = listed.indexOf(PrefEnum.SHARED_PREFS_PICTURE);
		// Both rows are toggled and the screen is reopened, which proves the new check states
		// persisted rather than living only in the old view.
		list.performItemClick(null, height, height);
		list.performItemClick(null, picture, picture);
		list = open();
		assertFalse(list.isItemChecked(height));
		assertTrue(list.isItemChecked(picture));
		int builds = Wallpaper.builds();

		// One press must randomize the checked settings and rebuild the wallpaper exactly once.
		list.getRootView().findViewById(R.id.alpha_random_button).performClick();

		assertEquals(builds + 1, Wallpaper.builds());
		for (PrefEnum p : listed) {
			// The expected checked set is the default-checked entries minus height. A type 5 entry
			// counts as not stored even when present, so it must come out unchecked.
			boolean checked = p.checkedByDefault && p != PrefEnum.SHARED_PREFS_HEIGHT;
			assertEquals(p.name(), checked, prefs.contains(p.name()) && p.type != 5);
			if (!checked) {
				continue;
			}
			Object v = prefs.getAll().get(p.name());
			// Type 2 values must be "#ff" plus six lowercase hex digits, and may carry a leading
			// minus only when the entry is disableable. Type 3 values are not checked. Every other
			// value is read as an int when type is 0, or parsed from a string otherwise, and must
			// lie within min..max.
			if (p.type == 2) {
				assertTrue(v + "", ((String) v).matches((p.disableable ? "-?" : "") + "#ff[0-9a-f]{6}"));
			} else if (p.type != 3) {
				int n = p.type == 0 ? (Integer) v : Integer.parseInt((String) v);
				assertTrue(p.name() + " " + n, n >= p.min && n <= p.max);
			}
		}
		assertEquals("0", prefs.getString(PrefEnum.SHARED_PREFS_AUTO_SWITCH_INTERVAL.name(), null));
		assertEquals("/sdcard/me.png", prefs.getString(PrefEnum.SHARED_PREFS_PICTURE.name(), null));
		// The stored int reaches the running wallpaper scaled by 0.01, so 68 would become 0.68.
		assertEquals(prefs.getInt(PrefEnum.SHARED_PREFS_JAGGY.name(), -1) * 0.01f,
				wallpaper.params().mJaggy, 1e-6f);
	}

	@Test
	public void choosingAnIntervalStoresItLabelsTheButtonAndSetsTheRefreshInterval() {
		wallpaper = new Wallpaper();
		Button button = (Button) open().getRootView().findViewById(R.id.random_switch_interval_button);
		// With nothing stored, the button shows index 0's label, "Off".
		assertEquals("Auto Switch\nOff", button.getText().toString());

		button.performClick();
		// Choosing dialog row 3 stores "3", labels the button "1 minute", and gives the 60000 ms
		// that index 3 maps to.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);

		assertEquals("3", prefs.getString(PrefEnum.SHARED_PREFS_AUTO_SWITCH_INTERVAL.name(), null));
		assertEquals("Auto Switch\n1 minute", button.getText().toString());
		assertEquals(60000L, wallpaper.params().mRefreshInterval);
	}

	@Test
	public void theRunningWallpaperRandomizesOnceTheIntervalHasPassed() {
		// Index 1 gives a 10000 ms interval, far longer than the ten frames below take.
		prefs.edit().putString(PrefEnum.SHARED_PREFS_AUTO_SWITCH_INTERVAL.name(), "1").commit();
		wallpaper = new Wallpaper();
		int builds = Wallpaper.builds();
		// Before the interval passes, rendering frames must neither randomize anything (height
		// stays unstored) nor rebuild the wallpaper.
		for (int i = 0; i < 10; i++) {
			assertTrue(wallpaper.awaitFrame());
		}
		Wallpaper.idle();
		assertFalse(prefs.contains(PrefEnum.SHARED_PREFS_HEIGHT.name()));
		assertEquals(builds, Wallpaper.builds());

		// Moving the scene's next refresh time into the past makes the next frame due. The loop
		// then keeps rendering and idling until a rebuild appears or 3 seconds pass.
		wallpaper.scene.mNextRefreshTime = System.currentTimeMillis() - 1;
		long deadline = System.currentTimeMillis() + 3000;
		while (Wallpaper.builds() == builds && System.currentTimeMillis() < deadline) {
			wallpaper.awaitFrame();
			Wallpaper.idle();
		}

		assertTrue(prefs.contains(PrefEnum.SHARED_PREFS_HEIGHT.name()));
		assertTrue(Wallpaper.builds() > builds);
	}
}
