package com.allarix.wp.settings;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

public class ImageGetter {

	/**
	 * The local file path of a picked image: a file URI's path, a content URI's MediaStore DATA
	 * column, else null.
	 */
	public static String getPath(Context context, Uri uri) {
		if (uri == null) {
			return null;
		}
		if ("file".equals(uri.getScheme())) {
			return uri.getPath();
		}
		if ("content".equals(uri.getScheme())) {
			String[] projection = { MediaStore.Images.Media.DATA };
			try (Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null)) {
				if (cursor != null && cursor.moveToFirst()) {
					return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
				}
			} catch (RuntimeException e) {
				return null;
			}
		}
		return null;
	}
}
