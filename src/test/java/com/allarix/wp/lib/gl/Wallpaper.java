package com.allarix.wp.lib.gl;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.PixelFormat;
import android.os.Looper;
import android.view.SurfaceHolder;

import com.allarix.wp.gl.Scene;
import com.allarix.wp.service.MyWallpaperService;
import com.allarix.wp.settings.MyParams;
import com.allarix.wp.shader.FractureShader;

import org.robolectric.Robolectric;

/**
 * Test helper: the wallpaper as the system runs it, a service and its engine on a 1080x1920
 * surface, with its GL thread drawing.
 */
public class Wallpaper {
	public final GLWallpaperService.GLEngine engine;
	public final JokoRenderer renderer;
	public final Scene scene;
	private final SurfaceHolder mHolder;

	public Wallpaper() {
		MyWallpaperService service = Robolectric.setupService(MyWallpaperService.class);
		engine = (GLWallpaperService.GLEngine) service.onCreateEngine();
		renderer = (JokoRenderer) engine.mRenderer;
		scene = (Scene) renderer.scene;
		mHolder = engine.getSurfaceHolder();
		engine.onCreate(mHolder);
		engine.onSurfaceCreated(mHolder);
		engine.onSurfaceChanged(mHolder, PixelFormat.RGBX_8888, 1080, 1920);
		engine.onVisibilityChanged(true);
		awaitFrame();
	}

	/** Waits until the GL thread has drawn a new frame; false when none came within two seconds. */
	public boolean awaitFrame() {
		long before = scene.mCurrentTime;
		long deadline = System.currentTimeMillis() + 2000;
		while (System.currentTimeMillis() < deadline) {
			if (scene.mCurrentTime != before) {
				return true;
			}
			sleep(5);
		}
		return false;
	}

	/** Runs what the main thread has queued, such as preference change callbacks. */
	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	public MyParams params() {
		return (MyParams) scene.mParamsObj;
	}

	public Model plane() {
		synchronized (scene.models) {
			return scene.models.get(0);
		}
	}

	public float[] colors() {
		return ((FractureShader.IFullModelColorProvider) plane()).getFullModelColorData();
	}

	public int triangles() {
		return plane().getVertexCount() / 3;
	}

	/** How many planes have been built so far, by any scene. */
	public static int builds() {
		return Model.GLOBAL_ID;
	}

	public void stop() {
		engine.onSurfaceDestroyed(mHolder);
		engine.onDestroy();
	}

	public static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}
}
