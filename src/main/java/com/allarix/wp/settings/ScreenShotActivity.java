/*
 * Renders the saved wallpaper settings once, offscreen at the display's pixel size, shows the
 * bitmap, and lets the user save it to the media store or share it. The share button reuses the
 * saved content URI, saving first when there is none yet. The renderer's pixel buffer lives as
 * long as the activity and is released in onDestroy.
 */
package com.allarix.wp.settings;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.allarix.fracturelib.R;
import com.allarix.wp.lib.gl.JokoRenderer;
import com.allarix.wp.lib.gl.Util;
import com.allarix.wp.service.MyRenderer;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Shows the current settings rendered offscreen at the screen's size, and saves or shares that
 * picture.
 */
public class ScreenShotActivity extends Activity {

	private JokoRenderer mRenderer;
	private Bitmap mBitmap;
	/** The saved picture, once saved. */
	private Uri mSaved;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.screenshot_layout);

		DisplayMetrics dm = getResources().getDisplayMetrics();
		// false selects the non-standard renderer, which renders to an offscreen buffer rather
		// than a wallpaper surface.
		mRenderer = MyRenderer.generate(this, false, 16);
		// Rendering runs synchronously here, so the bitmap is ready before the preview is filled
		// in.
		mBitmap = mRenderer.renderTo(PreferenceManager.getDefaultSharedPreferences(this),
				dm.widthPixels, dm.heightPixels, Util.getRecentThemeTitle(), false);
		((ImageView) findViewById(R.id.screenshot_preview_image)).setImageBitmap(mBitmap);

		findViewById(R.id.screenshot_button_save).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				save();
			}
		});
		findViewById(R.id.screenshot_button_share).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Short-circuit: an earlier save is reused; otherwise a failed save stops the
				// share, so mSaved is never null when the intent is built.
				if (mSaved != null || save()) {
					Intent send = new Intent(Intent.ACTION_SEND);
					send.setType("image/png");
					send.putExtra(Intent.EXTRA_STREAM, mSaved);
					// Lets the receiving app read the media store content URI without its own
					// storage permission.
					send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					startActivity(Intent.createChooser(send, "Share"));
				}
			}
		});
	}

	/**
	 * Saves the picture as a PNG in the pictures folder R.string.PicDir and says where.
	 */
	private boolean save() {
		// The millisecond timestamp keeps each saved name distinct.
		String name = "Fracture_" + System.currentTimeMillis() + ".png";
		String folder = Environment.DIRECTORY_PICTURES + "/" + getString(R.string.PicDir);
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
		values.put(MediaStore.MediaColumns.MIME_TYPE, "image/png");
		// RELATIVE_PATH puts the file under the shared pictures folder, in a sub-folder named by
		// R.string.PicDir.
		values.put(MediaStore.MediaColumns.RELATIVE_PATH, folder);
		Uri uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		try (OutputStream out = getContentResolver().openOutputStream(uri)) {
			// PNG is lossless, so the quality argument of 100 has no effect.
			mBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (IOException | RuntimeException e) {
			Toast.makeText(this, "The picture couldn't be saved", Toast.LENGTH_SHORT).show();
			return false;
		}
		// Recorded only after the write succeeded, so a failed save leaves share trying again.
		mSaved = uri;
		Toast.makeText(this, "Saved to " + folder + "/" + name, Toast.LENGTH_LONG).show();
		return true;
	}

	@Override
	protected void onDestroy() {
		// Frees the renderer's offscreen buffer before the activity is torn down.
		mRenderer.destroyPixelBuffer();
		super.onDestroy();
	}
}
