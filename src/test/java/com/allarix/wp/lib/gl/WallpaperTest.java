/*
 * Robolectric tests of the wallpaper as the system drives it, through a Wallpaper helper that
 * starts the service and its engine on a 1080x1920 surface. They check the plane's colours and
 * triangle counts, that each settings change rebuilds the plane exactly once, even after the
 * surface is recreated, the lockdown and ignore preferences that hold back rebuilds, shader
 * batching, offset panning, tap hit tests and that drawing stops while hidden. Rebuilds are
 * counted through Wallpaper.builds, a global counter, so tests compare it before and after a
 * change instead of checking absolute values.
 */
package com.allarix.wp.lib.gl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.WallpaperManager;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.preference.PreferenceManager;
import android.view.SurfaceHolder;

import com.allarix.wp.gl.Scene;
import com.allarix.wp.settings.MyPrefEnums.PrefEnum;
import com.allarix.wp.shader.LightedShader;
import com.allarix.wp.shader.ShaderManagerBase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
public class WallpaperTest {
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

	@Test
	public void drawsThePlaneInTheGradientOfTheEnabledColors() {
		// A leading '-' on colour 4 marks it switched off, as the assertions below expect.
		prefs.edit()
				.putString(PrefEnum.SHARED_PREFS_COLOR_1.name(), "#ffff0000")
				.putString(PrefEnum.SHARED_PREFS_COLOR_2.name(), "#ff00ff00")
				.putString(PrefEnum.SHARED_PREFS_COLOR_3.name(), "#ff0000ff")
				.putString(PrefEnum.SHARED_PREFS_COLOR_4.name(), "-#ffffffff")
				.commit();
		wallpaper = new Wallpaper();
		assertTrue(wallpaper.awaitFrame());

		// 450 triangles is the plane at the default size setting.
		assertEquals(450, wallpaper.triangles());
		float[] colors = wallpaper.colors();
		boolean red = false, blue = false;
		for (int i = 0; i < colors.length; i += 4) {
			// Neighbouring colours blend: red with green, green with blue, never red with blue or
			// with the switched-off white.
			assertTrue(colors[i] == 0 || colors[i + 2] == 0);
			red |= colors[i] > 0.9f;
			blue |= colors[i + 2] > 0.9f;
		}
		assertTrue(red && blue);
	}

	@Test
	public void aSettingsChangeRebuildsThePlaneOnce() {
		wallpaper = new Wallpaper();
		// The build counter is global, so only the difference from this baseline is meaningful.
		int builds = Wallpaper.builds();

		prefs.edit().putInt(PrefEnum.SHARED_PREFS_SIZE.name(), 100).commit();

		// Checked right after commit with no wait, so the rebuild must happen within the
		// preference change callback.
		assertEquals(builds + 1, Wallpaper.builds());
		assertEquals(128, wallpaper.triangles());
		assertTrue(wallpaper.awaitFrame());

		// A new surface of the same size takes settings changes too
		SurfaceHolder holder = wallpaper.engine.getSurfaceHolder();
		// Recreating the surface at the same size must keep the preference listener working, which
		// the second size change then checks.
		wallpaper.engine.onSurfaceDestroyed(holder);
		wallpaper.engine.onSurfaceCreated(holder);
		wallpaper.engine.onSurfaceChanged(holder, PixelFormat.RGBX_8888, 1080, 1920);
		assertTrue(wallpaper.awaitFrame());
		builds = Wallpaper.builds();
		prefs.edit().putInt(PrefEnum.SHARED_PREFS_SIZE.name(), 0).commit();
		assertEquals(builds + 1, Wallpaper.builds());
		// Size 0 gives the finest plane, 3200 triangles; size 100 above gave 128.
		assertEquals(3200, wallpaper.triangles());
	}

	@Test
	public void aModelOfAnotherShaderIsDrawnInABatchOfItsOwn() {
		wallpaper = new Wallpaper();
		// Hidden, and given time to finish a frame, so the GL thread does not draw while the test
		// thread adds a model.
		wallpaper.engine.onVisibilityChanged(false);
		Wallpaper.sleep(100);
		Model lit = new Model(wallpaper.scene) {
			@Override
			public float[] getPositionData() {
				return new float[0];
			}

			@Override
			public float[] getTexCoordsAtlasData() {
				return null;
			}
		};
		lit.mShaderType = ShaderManagerBase.ShaderTypeDefault.Lighted;
		lit.textureResId = wallpaper.plane().textureResId;

		// A model whose shader differs from the current batch must open a new batch of its own
		// shader type.
		wallpaper.scene.initAndAdd(lit);

		assertEquals(lit.mShaderType, ((SceneBase) wallpaper.scene).mCurrentBatch.shaderType);
		assertTrue(wallpaper.scene.mShaderManager.getProgram(lit.mShaderType) instanceof LightedShader);
	}

	@Test
	public void lockdownHoldsChangesUntilItEnds() {
		wallpaper = new Wallpaper();
		int builds = Wallpaper.builds();

		// While "lockdown" is true, changes are held: neither the size nor the height change
		// triggers a build.
		prefs.edit().putBoolean("lockdown", true).commit();
		prefs.edit().putInt(PrefEnum.SHARED_PREFS_SIZE.name(), 0).commit();
		prefs.edit().putInt(PrefEnum.SHARED_PREFS_HEIGHT.name(), 10).commit();
		assertEquals(builds, Wallpaper.builds());
		assertEquals(450, wallpaper.triangles());

		prefs.edit().putBoolean("lockdown", false).commit();
		// Ending lockdown applies both held changes in one build: size 0 gives 3200 triangles and
		// height 10 gives 0.1.
		assertEquals(builds + 1, Wallpaper.builds());
		assertEquals(3200, wallpaper.triangles());
		assertEquals(0.1f, wallpaper.params().mHeight, 1e-6f);
	}

	@Test
	public void ignoredChangesWaitForTheNextPushedOne() {
		wallpaper = new Wallpaper();
		int builds = Wallpaper.builds();

		// A change made while "ignore" is true is not applied, even after ignore is cleared; the
		// tile size stays 0.4.
		prefs.edit().putBoolean("ignore", true).commit();
		prefs.edit().putInt(PrefEnum.SHARED_PREFS_SIZE.name(), 0).commit();
		prefs.edit().putBoolean("ignore", false).commit();
		assertEquals(builds, Wallpaper.builds());
		assertEquals(0.4f, wallpaper.params().mTileSize, 1e-6f);

		prefs.edit().putInt(PrefEnum.SHARED_PREFS_GRAIN_AMOUNT.name(), 50).commit();
		// The next change, to an unrelated setting, triggers one build that also takes up the
		// ignored size change.
		assertEquals(builds + 1, Wallpaper.builds());
		assertEquals(3200, wallpaper.triangles());
	}

	@Test
	public void swipesPanTheScene() {
		wallpaper = new Wallpaper();
		// The scene starts centred at offset 0.5.
		assertEquals(0.5f, wallpaper.scene.mCurXOffset, 0f);

		wallpaper.engine.onOffsetsChanged(1f, 0f, 0.25f, 0f, 0, 0);
		for (int i = 0; i < 10; i++) {
			wallpaper.awaitFrame();
		}

		assertEquals(1f, wallpaper.scene.mTargetXOffset, 0f);
		// The target jumps to 1 at once, while the current offset eases toward it over the frames.
		assertTrue(wallpaper.scene.mCurXOffset > 0.98f);
	}

	@Test
	public void tapsReachTheScene() throws Exception {
		wallpaper = new Wallpaper();
		final boolean[] hit = new boolean[1];
		Model target = new Model(wallpaper.scene) {
			@Override
			public float[] getPositionData() {
				return new float[0];
			}

			@Override
			public float[] getTexCoordsAtlasData() {
				return null;
			}

			@Override
			public boolean onHitDetected() {
				hit[0] = true;
				return true;
			}
		};
		target.setDim(10, 10, 0, 0);
		wallpaper.scene.touchModels.add(target);

		// 900, 100 is off the target and must not hit; 540, 960 is the centre of the 1080x1920
		// surface and must.
		wallpaper.engine.onCommand(WallpaperManager.COMMAND_TAP, 900, 100, 0, null, false);
		assertFalse(hit[0]);
		wallpaper.engine.onCommand(WallpaperManager.COMMAND_TAP, 540, 960, 0, null, false);
		assertTrue(hit[0]);

		// Rain touches a random cell of the touch grid
		wallpaper.params().mRainLimit = 1;
		// processEvents is private, so reflection calls it; the test passes if rain with a limit
		// of 1 runs without throwing.
		Method processEvents = Scene.class.getDeclaredMethod("processEvents");
		processEvents.setAccessible(true);
		processEvents.invoke(wallpaper.scene);
	}

	@Test
	public void drawsNothingWhileHidden() {
		wallpaper = new Wallpaper();

		wallpaper.engine.onVisibilityChanged(false);
		Wallpaper.sleep(100);
		// After the 100 ms pause no new frame comes, so awaitFrame times out after two seconds and
		// returns false.
		assertFalse(wallpaper.awaitFrame());

		wallpaper.engine.onVisibilityChanged(true);
		assertTrue(wallpaper.awaitFrame());
	}
}
