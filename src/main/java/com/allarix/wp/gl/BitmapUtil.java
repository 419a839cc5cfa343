/*
 * Loads bitmaps and fits them to a target size. decodeFile reads the image bounds first, then
 * picks a power-of-two sample size that keeps the result at least as large as requested. It
 * decodes again from a fresh stream or the resource, then rotates file images by their EXIF
 * orientation. cropAndScaleBitmapTo cuts a window of the requested aspect ratio from a bitmap and
 * draws it into a new bitmap of exactly the requested size. Failures yield null rather than an
 * exception.
 */
package com.allarix.wp.gl;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.text.TextUtils;

import com.allarix.fracturelib.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class BitmapUtil {
	
	private static final String TAG = "BitmapUtil";
	
	/**
	 * A non-empty filename wins over the resource id; with neither, R.drawable.vintage is used. A
	 * null config keeps the decoder default, and any exception or OutOfMemoryError while decoding
	 * returns null.
	 */
	public static Bitmap decodeFile(
			String filename, 
			int reqw, 
			int reqh,
			Bitmap.Config config,
			Resources res,
			int bitmapResId) {
		Bitmap b = null;
		
		File f = null;
		
		boolean hasFileName = !TextUtils.isEmpty(filename);
		
		if (hasFileName) {
			f = new File(filename);
		}
		else if (bitmapResId == 0){
			bitmapResId = R.drawable.vintage;
		}
		
        try {
            //Decode image size
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            
			if (hasFileName) {
	            // The bounds-only decode consumes the stream, so the second pass has to open a new
	            // one.
	            try (FileInputStream in = new FileInputStream(f)) {
	                BitmapFactory.decodeStream(in,null,o);
	            }
			}
			else {
				BitmapFactory.decodeResource(res, bitmapResId, o);
			}

			//Find the correct scale value. It should be the power of 2.
			int width_tmp=o.outWidth, height_tmp=o.outHeight;
			int scale=1;
			while(true){
			    // Halve only while both halves still meet the request. Example: 4000x3000 with
			    // reqw 1000 and reqh 800 becomes 2000x1500 at scale 2, then 750 < 800 stops it, so
			    // scale stays 2. If the bounds could not be read, outWidth is -1 and a positive
			    // request stops the loop at scale 1.
			    if(width_tmp/2 < reqw || height_tmp/2 < reqh) {
			        break;
			    }
			    width_tmp /= 2;
			    height_tmp /= 2;
			    scale *= 2;
			}

			//Decode with inSampleSize
			BitmapFactory.Options o2 = new BitmapFactory.Options();
			o2.inSampleSize=scale;
			
			if (config != null) {
				o2.inPreferredConfig = config;
			}
			if (hasFileName) {
				try (FileInputStream in = new FileInputStream(f)) {
					b = BitmapFactory.decodeStream(in, null, o2);
				}
			}
			else {
				b = BitmapFactory.decodeResource(res, bitmapResId, o2);
			}
			
        } 
        catch (Exception e) {
        	e.printStackTrace();
        	b = null;
        }
        catch (OutOfMemoryError e) {
        	e.printStackTrace();
        	b = null;
        }
        
        // If system image, there is no exif information
		if (b != null && f != null) {
			// Try correct for exif orientation
			int degrees = 0;
			try {
				ExifInterface exif =
					new ExifInterface(f.getAbsolutePath());
				int rotation =
					exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
						ExifInterface.ORIENTATION_NORMAL);
				
				// Only the three pure rotations are handled; any other orientation value, mirrored
				// ones included, leaves degrees at 0 and the bitmap as decoded.
				if (rotation == ExifInterface.ORIENTATION_ROTATE_90) {
					degrees = 90;
				} else if (rotation == ExifInterface.ORIENTATION_ROTATE_180) {
					degrees = 180;
				} else if (rotation == ExifInterface.ORIENTATION_ROTATE_270) {
					degrees = 270;
				}
				
				if (degrees > 0) {
					Bitmap prerot = b;
					Matrix matrix = new Matrix();
					matrix.postRotate(degrees);
					// The unrotated bitmap is recycled once the rotated copy exists, so two
					// full-size copies are not kept; 90 and 270 degrees swap width and height.
					b = Bitmap.createBitmap(prerot, 0, 0, prerot.getWidth(),
							prerot.getHeight(), matrix, true);
					prerot.recycle();
					prerot = null;
					System.gc();
				}
				
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
		
		return b;
	}
	
	// Take a bitmap and return a resized optional cropped bitmap
	public static Bitmap cropAndScaleBitmapTo(Bitmap srcBm, int reqW, int reqH) {
		return cropAndScaleBitmapTo(srcBm, reqW, reqH, 1.0f, 0.5f, 0.5f);
	}

	/**
	 * Example: a 1000x500 source with reqW = reqH = 400 is wider than the 1:1 target, so the copy
	 * is 500x500. With cropScale 1 and offsets 0.5 the centre is (500,250), giving source rect
	 * (250,0)-(750,500) drawn into 400x400. A cropScale below 1 zooms in, and the offsets are
	 * fractions of the source size.
	 */
	public static Bitmap cropAndScaleBitmapTo(
			Bitmap srcBm, 
			int reqW, 
			int reqH, 
			float cropScale, 
			float cropOffsetX,
			float cropOffsetY) {
		
		// Get bitmap aspect ratio
		Point origDim = new Point(srcBm.getWidth(), srcBm.getHeight());		
		float aspectOrig = (float) origDim.x / origDim.y; 
		
		float aspectReq = (float) reqW / reqH;
		
		// Calculate the dimensions of final bitmap
		Point copyDim = new Point(origDim.x, origDim.y);
		if (aspectOrig > aspectReq) {
			copyDim.x = (int) (origDim.y * aspectReq);
		}
		else {
			copyDim.y	= (int) (origDim.x / aspectReq);
		}
		
		// This is the maximum cropping that can be applied.
		// Scale it
		copyDim.x = (int) (copyDim.x * cropScale);
		copyDim.y = (int) (copyDim.y * cropScale);
		
		// Work out the source and destination rectangles
		Point copyHalf = new Point(copyDim.x / 2, copyDim.y / 2); // Half the copy rect size
		Point cropCenter = new Point((int) (origDim.x * cropOffsetX), (int) (origDim.y * cropOffsetY));
		
		Rect destRect = new Rect(0, 0, reqW, reqH);
		Rect srcRect = new Rect(
				cropCenter.x - copyHalf.x, 
				cropCenter.y - copyHalf.y, 
				cropCenter.x + copyHalf.x, 
				cropCenter.y + copyHalf.y);
		
		// Check constraints, correct if any are outside source
		int offX = 0, offY = 0;
		// The rect is shifted back inside the source rather than shrunk. For example, offset X 0.1
		// centres it at x=100, so left is -150 and it moves right by 150.
		if (srcRect.left < 0) {
			offX = -srcRect.left;
		}
		else if (srcRect.right > origDim.x){
			offX = origDim.x - srcRect.right;
		}
		
		if (srcRect.top < 0) {
			offY = -srcRect.top;
		}
		else if (srcRect.bottom > origDim.y){
			offY = origDim.y - srcRect.bottom;
		}		
		srcRect.offset(offX, offY);
		
		// Test bitmap creation
		Bitmap b;
		// If allocating ARGB_8888 throws an Error, RGB_565 is tried at half the memory per pixel;
		// if that also fails, null is returned.
		try {
			b = Bitmap.createBitmap(destRect.width(), destRect.height(), Bitmap.Config.ARGB_8888);
		}
		catch (Error e) {
			try {
				b = Bitmap.createBitmap(destRect.width(), destRect.height(), Bitmap.Config.RGB_565);
			}
			catch (Error err) {
				b = null;
			}			
		}
		
		if (b != null) {
			Canvas c = new Canvas(b);
			Paint p = new Paint();
			p.setFilterBitmap(true);
			c.drawBitmap(srcBm, srcRect, destRect, p);
		}
		
		return b;
	}

}
