/*
 * Tests ScreenShotActivity with native graphics, so rendered bitmaps hold real pixels: the preview
 * image, saving a PNG to the media store, and sharing it. A stub ContentProvider under the "media"
 * authority records each insert's ContentValues and returns the fixed SHOT uri. The content
 * resolver shadow sends writes to SHOT into the in-memory png stream, so the tests decode the
 * saved bytes from there. setUp sets a recent theme title before the activity starts, and tearDown
 * sets it back to null.
 */
package com.allarix.wp.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.widget.ImageView;

import com.allarix.fracturelib.R;
import com.allarix.wp.lib.gl.Util;
import com.allarix.wp.lib.gl.Wallpaper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreenShotActivityTest {
	/**
	 * Every insert returns this uri, and the share intent must carry it.
	 */
	private static final Uri SHOT = Uri.parse("content://media/external/images/media/1");

	/** The media provider that Robolectric lacks: it takes one picture. */
	public static class Media extends ContentProvider {
		/**
		 * The field is static so the test can read what the activity passed to insert. A later
		 * insert overwrites it.
		 */
		static ContentValues values;

		@Override public boolean onCreate() { return true; }
		/**
		 * Query returns null, because the tests only go through insert.
		 */
		@Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
		@Override public String getType(Uri u) { return "image/png"; }
		@Override public int delete(Uri u, String s, String[] a) { return 0; }
		@Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }

		@Override
		public Uri insert(Uri uri, ContentValues v) {
			values = v;
			return SHOT;
		}
	}

	// A stream, not the provider's openFile: closing a file descriptor needs java.io opened to
	// Robolectric, which this build does not do.
	private final ByteArrayOutputStream png = new ByteArrayOutputStream();
	private int builds;
	private Activity activity;
	private DisplayMetrics dm;

	@Before
	public void setUp() {
		// The provider and the output stream must be registered before setup, because setup runs
		// the activity's lifecycle, which may already save.
		Robolectric.setupContentProvider(Media.class, "media");
		shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerOutputStream(SHOT, png);
		// The title is set before the activity is built so the preview includes it.
		Util.setRecentThemeTitle("Dusk");
		// The count is taken before setup so the first test can see that opening the screen
		// rendered.
		builds = Wallpaper.builds();
		activity = Robolectric.buildActivity(ScreenShotActivity.class).setup().get();
		dm = activity.getResources().getDisplayMetrics();
	}

	@After
	public void tearDown() {
		Util.setRecentThemeTitle(null);
	}

	@Test
	public void previewsTheCurrentSettingsRenderedOffscreenWithTheThemeTitle() {
		// Opening the screen renders the current settings at least once.
		assertTrue(Wallpaper.builds() > builds);

		ImageView preview = (ImageView) activity.findViewById(R.id.screenshot_preview_image);
		Bitmap shot = ((BitmapDrawable) preview.getDrawable()).getBitmap();
		// The preview matches the screen's pixel size.
		assertEquals(dm.widthPixels, shot.getWidth());
		assertEquals(dm.heightPixels, shot.getHeight());
		// The title's shade darkens the left side of the (blank) render, not the right.
		assertTrue(Color.alpha(shot.getPixel(0, 10)) > 100);
		assertEquals(0, Color.alpha(shot.getPixel(dm.widthPixels - 1, 10)));
		// The title is written in white over the shade; the blank render and the shade have none.
		int left = 0, right = 0;
		for (int y = 0; y < dm.heightPixels; y++) {
			for (int x = 0; x < dm.widthPixels; x++) {
				if (shot.getPixel(x, y) == Color.WHITE) {
					if (x < dm.widthPixels / 4) left++; else right++;
				}
			}
		}
		// Every white pixel lies in the left quarter, and at least one exists.
		assertTrue(left > 0);
		assertEquals(0, right);
	}

	@Test
	public void saveWritesAPngOfThePreviewInThePicturesFolder() {
		activity.findViewById(R.id.screenshot_button_save).performClick();

		// Decoding the captured bytes checks that a real image of screen size was written.
		Bitmap saved = BitmapFactory.decodeByteArray(png.toByteArray(), 0, png.size());
		assertEquals(dm.widthPixels, saved.getWidth());
		assertEquals(dm.heightPixels, saved.getHeight());
		// The saved row's relative_path must be Pictures plus the app's PicDir string, and the
		// toast must name that same folder.
		String folder = "Pictures/" + activity.getString(R.string.PicDir);
		assertEquals(folder, Media.values.getAsString("relative_path"));
		assertTrue(ShadowToast.getTextOfLatestToast().contains(folder));
	}

	@Test
	public void shareSendsTheSavedPicture() {
		// Sharing writes the picture too, since png fills, and it starts a chooser wrapping
		// ACTION_SEND with SHOT as EXTRA_STREAM.
		activity.findViewById(R.id.screenshot_button_share).performClick();

		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(SHOT, send.getParcelableExtra(Intent.EXTRA_STREAM));
		assertTrue(png.size() > 0);
	}
}
