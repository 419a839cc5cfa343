package com.allarix.wp.gl;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Loads a picture small and blurred, then hands it to a listener: at once on the calling thread,
 * or from a worker thread.
 */
public class BitmapManager {

	public interface BitmapLoadListener {
		void onBitmapLoad(int id, Bitmap bitmap);
	}

	/** The side of the loaded picture, in pixels. */
	static final int SIZE = 64;

	private final Context mContext;
	/** Counts the clear() calls; a load started before one is not delivered. */
	private int mGeneration = 0;
	private int mLastId = 0;

	public BitmapManager(Context context) {
		mContext = context;
	}

	public void loadBitmap(String path, BitmapLoadListener listener, float blur, boolean immediate) {
		load(path, 0, listener, blur, immediate);
	}

	public void loadBitmap(int resId, BitmapLoadListener listener, float blur, boolean immediate) {
		load(null, resId, listener, blur, immediate);
	}

	/** Drops the pending loads. */
	public synchronized void clear() {
		mGeneration++;
	}

	private void load(final String path, final int resId, final BitmapLoadListener listener,
			final float blur, boolean immediate) {
		final int generation;
		final int id;
		synchronized (this) {
			generation = mGeneration;
			id = ++mLastId;
		}
		Runnable task = new Runnable() {
			@Override
			public void run() {
				Bitmap bitmap = decode(path, resId, blur);
				synchronized (BitmapManager.this) {
					if (generation != mGeneration) {
						return;
					}
				}
				listener.onBitmapLoad(id, bitmap);
			}
		};
		if (immediate) {
			task.run();
		} else {
			new Thread(task, "BitmapManager").start();
		}
	}

	/**
	 * Decodes the picture to SIZE x SIZE, then blurs it by shrinking it by the blur amount (0 to
	 * 1) and scaling it back up.
	 */
	private Bitmap decode(String path, int resId, float blur) {
		Bitmap decoded = BitmapUtil.decodeFile(path, SIZE, SIZE, Bitmap.Config.ARGB_8888, mContext.getResources(), resId);
		if (decoded == null) {
			return null;
		}
		Bitmap small = BitmapUtil.cropAndScaleBitmapTo(decoded, SIZE, SIZE);
		int blurred = Math.max(1, Math.round(SIZE * (1f - blur)));
		if (small == null || blurred >= SIZE) {
			return small;
		}
		Bitmap shrunk = Bitmap.createScaledBitmap(small, blurred, blurred, true);
		return Bitmap.createScaledBitmap(shrunk, SIZE, SIZE, true);
	}
}
