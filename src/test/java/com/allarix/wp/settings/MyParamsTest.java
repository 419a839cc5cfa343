/*
 * Checks how MyParams turns stored preference values into scaled render fields, which keys make
 * update report a deep refresh, how the auto-switch index maps to a refresh interval, and how
 * ColorScale parses color strings. Each test commits values to a preferences file named "params"
 * and then calls update on that test's own MyParams instance, so every assertion depends on what
 * was committed just before.
 */
package com.allarix.wp.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.allarix.wp.lib.gl.ColorScale;
import com.allarix.wp.settings.MyPrefEnums.PrefEnum;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MyParamsTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = context.getSharedPreferences("params", 0);
	private final MyParams params = new MyParams();

	@Test
	public void updateScalesTheSettingsAndAsksForADeepRefreshOnlyForItsKeys() {
		// The test uses commit rather than apply so the writes have finished before update reads
		// them.
		prefs.edit()
				.putInt(PrefEnum.SHARED_PREFS_SIZE.name(), 40)
				.putInt(PrefEnum.SHARED_PREFS_GRADIENT_ANGLE.name(), 90)
				.putInt(PrefEnum.SHARED_PREFS_RADIAL_GRADIENT_X.name(), 0)
				.putInt(PrefEnum.SHARED_PREFS_RADIAL_GRADIENT_Y.name(), 0)
				.putString(PrefEnum.SHARED_PREFS_STYLE_2.name(), "2")
				.commit();

		// The size key is one of the keys that ask for a deep refresh, so update returns true. The
		// stored 40 comes back divided by 100, giving 0.4.
		assertTrue(params.update(context, prefs, PrefEnum.SHARED_PREFS_SIZE.name(), true));
		assertEquals(0.4f, params.mTileSize, 1e-6f);
		assertEquals(90, params.mColorAngle);
		assertEquals(2, params.mStyle);
		// No lighting value was written, so 0.8 is what update uses when that key is absent.
		assertEquals(0.8f, params.mRealLighting, 1e-6f);
		// The farthest corner from (0, 0) is sqrt(2) away.
		assertEquals(Math.sqrt(2) * 0.9, params.mRadialScale, 1e-5);
		// Color 4 was never stored, so it comes back disabled, while AO reads true without any
		// stored value.
		assertFalse(params.getColorScale(PrefEnum.SHARED_PREFS_COLOR_4).enabled);
		assertTrue(params.getBoolean(PrefEnum.SHARED_PREFS_AO));

		// A null key still reloads every value, which the next test relies on, but neither it nor
		// an unrelated key asks for a deep refresh.
		assertFalse(params.update(context, prefs, null, true));
		assertFalse(params.update(context, prefs, "lockdown", true));
	}

	@Test
	public void theAutoSwitchIndexSelectsTheRefreshInterval() {
		// Sixteen indexes map to intervals in milliseconds. Both index 0 and the last index give
		// 0, and index 3 gives 60000, one minute.
		long[] expected = { 0, 10000, 30000, 60000, 120000, 300000, 600000, 1800000, 3600000,
				7200000, 10800000, 21600000, 43200000, 86400000, 604800000, 0 };
		for (int i = 0; i < expected.length; i++) {
			prefs.edit().putString(PrefEnum.SHARED_PREFS_AUTO_SWITCH_INTERVAL.name(), String.valueOf(i)).commit();
			params.update(context, prefs, null, true);
			assertEquals("index " + i, expected[i], params.mRefreshInterval);
		}
	}

	@Test
	public void colorScaleParsesArgbAndTheSwitchedOffPrefix() {
		// The eight-digit form is alpha followed by r, g, b, with each byte divided by 255. For
		// example, 0x5d is 93, and 93/255 is about 0.365.
		ColorScale on = new ColorScale("#ff5d9c8b");
		assertTrue(on.enabled);
		assertEquals(0x5d / 255f, on.r, 1e-6f);
		assertEquals(0x9c / 255f, on.g, 1e-6f);
		assertEquals(0x8b / 255f, on.b, 1e-6f);

		// A leading minus marks the scale as switched off, and a six-digit form without alpha
		// still fills r, g and b.
		ColorScale off = new ColorScale("-#aa75cb");
		assertFalse(off.enabled);
		assertEquals(0xaa / 255f, off.r, 1e-6f);
		assertEquals(0xcb / 255f, off.b, 1e-6f);

		// At 0.5 each channel is the average of the two, so r is (0.365 + 1)/2, about 0.682.
		ColorScale half = ColorScale.lerp(on, new ColorScale(1f, 1f, 1f), 0.5f);
		assertEquals((0x5d / 255f + 1f) / 2f, half.r, 1e-6f);
	}
}
