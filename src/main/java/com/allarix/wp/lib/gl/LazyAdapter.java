/*
 * Each row shows a theme name and asks ImageLoader for its thumbnail. Cache hits show at once;
 * misses queue the ImageView for one background thread, which renders the theme's preference file
 * through JokoRenderer at a quarter of the screen size, caches the bitmap and sets it on the UI
 * thread. The ImageView's tag holds the key it currently shows, so results for recycled rows are
 * dropped. refreshThumbnail and clearCache empty the cache and redraw the list to trigger new
 * renders.
 */
package com.allarix.wp.lib.gl;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The theme list's rows: each theme's name and a thumbnail rendered from its own settings.
 */
public class LazyAdapter extends ArrayAdapter<ColorProfile2> {
	private final Activity mActivity;
	private final JokoRenderer mRenderer;
	public final ImageLoader imageLoader = new ImageLoader();

	public LazyAdapter(Activity activity, ArrayList<ColorProfile2> items, JokoRenderer renderer) {
		super(activity, R.layout.item, items);
		mActivity = activity;
		mRenderer = renderer;
	}

	public ImageLoader getImageLoader() {
		return imageLoader;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView != null ? convertView
				: mActivity.getLayoutInflater().inflate(R.layout.item, parent, false);
		ColorProfile2 profile = getItem(position);
		TextView text = (TextView) row.findViewById(R.id.text);
		text.setText(profile.name);
		imageLoader.DisplayImage(profile, mActivity, (ImageView) row.findViewById(R.id.image), text);
		return row;
	}

	/** Renders the theme's thumbnail again. */
	public void refreshThumbnail(ColorProfile2 profile) {
		// notifyDataSetChanged makes the list call getView again, which finds no cached bitmap and
		// queues a fresh render.
		imageLoader.remove(profile.prefName);
		notifyDataSetChanged();
	}

	/** Drops the cached thumbnails, and the current settings' image too when includeCurrent. */
	public void clearCache(boolean includeCurrent) {
		imageLoader.clear(includeCurrent);
		notifyDataSetChanged();
	}

	public void destroyPixelBuffer() {
		mRenderer.destroyPixelBuffer();
	}

	/**
	 * Renders thumbnails on a thread of its own, caches them per theme and sets them on the UI
	 * thread.
	 */
	public class ImageLoader {
		/** The cache key of the current settings. */
		private static final String CURRENT = "";

		private final HashMap<String, Bitmap> mCache = new HashMap<String, Bitmap>();
		private final LinkedBlockingQueue<ImageView> mQueue = new LinkedBlockingQueue<ImageView>();
		private Thread mThread;

		/**
		 * Shows the theme's thumbnail, or with a null profile the current settings' image,
		 * labelled with the recent theme title.
		 */
		public void DisplayImage(ColorProfile2 profile, Activity activity, ImageView image, TextView text) {
			// A theme's prefName is also the name of its preference file, which the loader opens
			// by this key.
			String key = profile == null ? CURRENT : profile.prefName;
			if (profile == null) {
				text.setText(Util.getRecentThemeTitle());
			}
			image.setTag(key);
			Bitmap bitmap;
			synchronized (mCache) {
				bitmap = mCache.get(key);
			}
			// Set even when null, so a recycled row does not keep the previous theme's thumbnail
			// while the new one renders.
			image.setImageBitmap(bitmap);
			if (bitmap == null) {
				mQueue.add(image);
				synchronized (this) {
					// Started lazily, with at most one running at a time; after stopThread the
					// next cache miss starts a new one.
					if (mThread == null) {
						mThread = new Thread(mLoader, "ThumbnailLoader");
						mThread.start();
					}
				}
			}
		}

		public void stopThread() {
			Thread thread;
			synchronized (this) {
				thread = mThread;
				mThread = null;
			}
			if (thread != null) {
				// The interrupt ends the blocking take() with InterruptedException, which leaves
				// the loop; the queue is emptied only after the thread has stopped.
				thread.interrupt();
				try {
					thread.join();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
			mQueue.clear();
		}

		void remove(String key) {
			synchronized (mCache) {
				mCache.remove(key);
			}
		}

		void clear(boolean includeCurrent) {
			synchronized (mCache) {
				Bitmap current = mCache.get(CURRENT);
				mCache.clear();
				if (!includeCurrent && current != null) {
					mCache.put(CURRENT, current);
				}
			}
		}

		private final Runnable mLoader = new Runnable() {
			@Override
			public void run() {
				DisplayMetrics dm = mActivity.getResources().getDisplayMetrics();
				try {
					while (!Thread.currentThread().isInterrupted()) {
						final ImageView image = mQueue.take();
						// The tag is read when the view is dequeued, so a row recycled while
						// waiting renders the theme it shows now.
						final String key = (String) image.getTag();
						Bitmap bitmap;
						// A view queued twice finds the first render in the cache and is not
						// rendered again.
						synchronized (mCache) {
							bitmap = mCache.get(key);
						}
						if (bitmap == null) {
							SharedPreferences prefs = CURRENT.equals(key)
									? PreferenceManager.getDefaultSharedPreferences(mActivity)
									: mActivity.getSharedPreferences(key, 0);
							// On a 1080 x 1920 screen the thumbnail is 270 x 480.
							bitmap = mRenderer.renderTo(prefs, dm.widthPixels / 4, dm.heightPixels / 4, null, false);
							synchronized (mCache) {
								mCache.put(key, bitmap);
							}
						}
						final Bitmap result = bitmap;
						mActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// Skips the result if the row was rebound to another key
								// meanwhile.
								if (key.equals(image.getTag())) {
									image.setImageBitmap(result);
								}
							}
						});
					}
				} catch (InterruptedException e) {
					// stopThread
				}
			}
		};
	}
}
