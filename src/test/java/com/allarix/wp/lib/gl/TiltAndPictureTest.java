/*
 * Robolectric tests covering how sensors and pictures feed the wallpaper: accelerometer tilt
 * moving the scene's light, built-in and custom pictures colouring the plane, a bitmap load
 * cancelled by clear, and the sampling and cropping rules of BitmapUtil. Tests either start a full
 * Wallpaper, an engine on a surface whose GL thread draws, or drive a non-standard renderer
 * offscreen through renderTo. All of them read and write the default shared preferences, and
 * tearDown stops any wallpaper a test started.
 */
package com.allarix.wp.lib.gl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.preference.PreferenceManager;

import com.allarix.fracturelib.R;
import com.allarix.wp.gl.BitmapManager;
import com.allarix.wp.gl.BitmapUtil;
import com.allarix.wp.service.MyRenderer;
import com.allarix.wp.settings.MyPrefEnums.PrefEnum;
import com.allarix.wp.shader.FractureShader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TiltAndPictureTest {
	private Context context;
	private SharedPreferences prefs;
	private Wallpaper wallpaper;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
	}

	@After
	public void tearDown() {
		// Tests that use only an offscreen renderer or BitmapManager never set wallpaper.
		if (wallpaper != null) {
			wallpaper.stop();
		}
	}

	private ShadowSensorManager sensors() {
		// The shadow lets tests register fake sensors, push readings to listeners and inspect
		// which listeners are registered.
		return shadowOf((SensorManager) context.getSystemService(Context.SENSOR_SERVICE));
	}

	@Test
	public void tiltMovesTheLightWhileVisible() {
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		// Added before the wallpaper starts, so an accelerometer is present when it looks for one.
		sensors().addSensor(accelerometer);
		wallpaper = new Wallpaper();
		wallpaper.awaitFrame();
		// Baseline light position from the first frame, before any reading arrives.
		float x = wallpaper.scene.mLightPosInModelSpace[0];
		float y = wallpaper.scene.mLightPosInModelSpace[1];

		// Lying flat, tilted 45 degrees sideways.
		float g = SensorManager.GRAVITY_EARTH * 0.7071f;
		sensors().sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(accelerometer).setValues(new float[] { g, 0, g }).build());
		wallpaper.awaitFrame();
		// Two frames rather than one, so at least one full frame is drawn after the event was
		// sent.
		wallpaper.awaitFrame();

		// Tilt Effect Amount 50: a full roll moves the light 140 * 0.5 * 0.5 sideways, lying flat
		// lowers it by 140 * 0.3 * 0.5.
		assertEquals(x + 35f, wallpaper.scene.mLightPosInModelSpace[0], 0.5f);
		assertEquals(y - 21f, wallpaper.scene.mLightPosInModelSpace[1], 0.5f);

		wallpaper.engine.onVisibilityChanged(false);
		// Hiding the wallpaper must unregister the sensor listener.
		assertTrue(sensors().getListeners().isEmpty());
	}

	@Test
	public void noTiltWithoutAnAmount() {
		sensors().addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		prefs.edit().putInt(PrefEnum.SHARED_PREFS_TILT_EFFECT_AMOUNT.name(), 0).commit();
		wallpaper = new Wallpaper();
		wallpaper.awaitFrame();

		// With the tilt amount at 0 no listener is registered at all, even though an accelerometer
		// exists.
		assertTrue(sensors().getListeners().isEmpty());
	}

	@Test
	public void aBuiltInPictureColoursTheWallpaperAfterItsFade() {
		prefs.edit()
				.putBoolean(PrefEnum.SHARED_PREFS_PICTURE_COLORS.name(), true)
				.putString(PrefEnum.SHARED_PREFS_PICTURE_LIST.name(), "4")
				.commit();
		wallpaper = new Wallpaper();

		// gold: 212, 160, 23
		boolean gold = false;
		// The loop ends at the first frame where every vertex is gold, or after 150 frames; each
		// awaitFrame waits up to two seconds.
		for (int frame = 0; frame < 150 && !gold; frame++) {
			wallpaper.awaitFrame();
			// Expected channels are 212/255 ≈ 0.831, 160/255 ≈ 0.627 and 23/255 ≈ 0.090, each
			// within 0.01.
			gold = allNear(wallpaper.colors(), 212 / 255f, 160 / 255f, 23 / 255f, 0.01f);
		}
		assertTrue(gold);
	}

	@Test
	public void aCustomPictureColoursAnOffscreenRenderAtOnceBlurredByTheSetting() throws Exception {
		// Left half red, right half blue.
		Bitmap picture = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
		picture.eraseColor(Color.RED);
		for (int x = 32; x < 64; x++) {
			for (int y = 0; y < 64; y++) {
				picture.setPixel(x, y, Color.BLUE);
			}
		}
		// The picture is written as a real PNG file because the preference stores a file path.
		File file = new File(context.getCacheDir(), "custom.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		prefs.edit()
				.putBoolean(PrefEnum.SHARED_PREFS_PICTURE_COLORS.name(), true)
				.putString(PrefEnum.SHARED_PREFS_PICTURE_LIST.name(), "0")
				.putString(PrefEnum.SHARED_PREFS_PICTURE.name(), file.getPath())
				.putInt(PrefEnum.SHARED_PREFS_PIC_BLUR.name(), 0)
				.commit();
		// A non-standard renderer draws offscreen, with no surface or GL thread frames to wait
		// for.
		JokoRenderer renderer = MyRenderer.generate(context, false, 16);

		renderer.renderTo(prefs, 64, 64, null, false);
		// Colours are read straight after renderTo, so the picture must be applied within that one
		// call.
		float[] sharp = colors(renderer);
		boolean red = false, blue = false;
		for (int i = 0; i < sharp.length; i += 4) {
			// Colour data holds four floats per vertex, so red is channel 0 and blue channel 2;
			// one clearly red and one clearly blue vertex prove both halves were sampled.
			red |= sharp[i] > 0.95f && sharp[i + 2] < 0.05f;
			blue |= sharp[i + 2] > 0.95f && sharp[i] < 0.05f;
		}
		assertTrue(red && blue);

		prefs.edit().putInt(PrefEnum.SHARED_PREFS_PIC_BLUR.name(), 100).commit();
		renderer.renderTo(prefs, 64, 64, null, false);
		// At blur 100 the halves average to about (0.5, 0, 0.5) on every vertex, within 0.1.
		assertTrue(allNear(colors(renderer), 0.5f, 0f, 0.5f, 0.1f));
		renderer.destroyPixelBuffer();
	}

	@Test
	public void aLoadEndingAfterClearIsNotDelivered() {
		BitmapManager manager = new BitmapManager(context);
		final Bitmap[] delivered = new Bitmap[1];
		BitmapManager.BitmapLoadListener listener = new BitmapManager.BitmapLoadListener() {
			@Override
			public void onBitmapLoad(int id, Bitmap bitmap) {
				delivered[0] = bitmap;
			}
		};

		// Holding the manager's monitor stops the worker from delivering, so clear runs between
		// its decode and its delivery.
		synchronized (manager) {
			// The worker decodes, then waits for the manager before delivering.
			manager.loadBitmap(R.drawable.dusk, listener, 0f, false);
			Wallpaper.sleep(200);
			manager.clear();
		}
		// After the monitor is released the worker has time to reach delivery, which must be
		// dropped.
		Wallpaper.sleep(300);
		assertEquals(null, delivered[0]);

		// The final true is expected to deliver before loadBitmap returns, since the assertion
		// follows it without any wait.
		manager.loadBitmap(R.drawable.dusk, listener, 0f, true);
		assertEquals(Color.rgb(43, 58, 140), delivered[0].getPixel(10, 10));
	}

	@Test
	public void bitmapUtilSamplesByPowersOfTwoAndCropsInsideTheSource() throws Exception {
		File file = new File(context.getCacheDir(), "wide.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			Bitmap.createBitmap(256, 128, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		Bitmap decoded = BitmapUtil.decodeFile(file.getPath(), 64, 64, null, context.getResources(), 0);
		// Sampling by 2 turns 256x128 into 128x64; a sample of 4 would give 64x32, below the 64
		// height asked for.
		assertEquals(128, decoded.getWidth());
		assertEquals(64, decoded.getHeight());

		// 200x100, left half red: a centred square crop holds both halves, one at the left edge
		// is moved inside the source and holds only red.
		Bitmap source = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
		source.eraseColor(Color.BLUE);
		for (int x = 0; x < 100; x++) {
			for (int y = 0; y < 100; y++) {
				source.setPixel(x, y, Color.RED);
			}
		}
		// A centred square crop of 200x100 spans x from 50 to 150, so the left of the 10x10 result
		// is red and the right is blue.
		Bitmap centred = BitmapUtil.cropAndScaleBitmapTo(source, 10, 10);
		assertEquals(Color.RED, centred.getPixel(1, 5));
		assertEquals(Color.BLUE, centred.getPixel(8, 5));
		Bitmap left = BitmapUtil.cropAndScaleBitmapTo(source, 10, 10, 1f, 0f, 0.5f);
		// A crop placed at the left edge covers x from 0 to 100, all red, so even pixel 8 is red.
		assertEquals(Color.RED, left.getPixel(8, 5));
		assertFalse(left.getWidth() != 10 || left.getHeight() != 10);
	}

	private static float[] colors(JokoRenderer renderer) {
		// The first model in the scene is the plane that carries the colour data.
		SceneBase scene = (SceneBase) renderer.scene;
		return ((FractureShader.IFullModelColorProvider) scene.models.get(0)).getFullModelColorData();
	}

	private static boolean allNear(float[] colors, float r, float g, float b, float tolerance) {
		// Only RGB is compared; alpha is skipped, and an empty array passes.
		for (int i = 0; i < colors.length; i += 4) {
			if (Math.abs(colors[i] - r) > tolerance || Math.abs(colors[i + 1] - g) > tolerance
					|| Math.abs(colors[i + 2] - b) > tolerance) {
				return false;
			}
		}
		return true;
	}
}
