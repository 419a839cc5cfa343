/*
 * Holds the wallpaper's render settings as plain public fields, filled from SharedPreferences by
 * update. update turns 0–100 slider values into 0–1 floats and derives the circular-gradient scale
 * and the slide-show interval. It also rebuilds two caches keyed by PrefEnum: parsed colors for
 * type-2 entries and booleans for type-3 entries. getColorScale and getBoolean read only those
 * caches, so they give values only after update has run, and they reflect the state of the last
 * call.
 */
package com.allarix.wp.settings;

import android.content.Context;
import android.content.SharedPreferences;

import com.allarix.wp.lib.gl.ColorScale;
import com.allarix.wp.lib.gl.IParams;
import com.allarix.wp.lib.gl.Util;
import com.allarix.wp.settings.MyPrefEnums.PrefEnum;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

public class MyParams extends IParams {
	
	/**
	 * Static, so every instance shares these four fixed ColorScale entries, each built from three
	 * float components in the block below.
	 */
	public static ArrayList<ColorScale> mColorListStandard = new ArrayList<ColorScale>();

	static {
		mColorListStandard.add(new ColorScale(0f, 1f, 0f));
		mColorListStandard.add(new ColorScale(1f, 1f, 0f));
		mColorListStandard.add(new ColorScale(1f, 0.5f, 0f));
		mColorListStandard.add(new ColorScale(1f, 0f, 0f));
	}

	public int mBackColorInt;
	public String mImagePath;
	
	public float mTileSize, mRealLighting, mJaggy;
	public int mStyle;
	public float mSquareAngle;
	public float mPicBlur;
	
	public int mColorAngle;
	public float mHeight;
	
	public ArrayList<ColorScale> mColorList;
	
	public boolean mShiftScreen = false;
	public float mShiftOffsetX = 0;
	public float mBatteryLevel = 1f;
	public int mTouchWaveMaxTime = -1;

	public double mRadialScale;
	public float mRadialX, mRadialY;
	public float mGrain;
	public float mTiltAmount;
	
	public ColorScale[] colors;
	
	public int mPicList; // 0 is custom

	public double[] mFreqs;
	
	public float mSquareWidth, mSquareSpace;
	
	public int mRainLimit;
	
	public long lastTime = 0;
	public long startTime = 0;
	public boolean hexGrid = false;
	public float mScreenShiftAmountByShape = 0f;
	
	// name of the shared preference color that will be our "none"
	public static final String SHARED_PREFS_COLOR_NONE = "None";
	
	public float[] mTouchScales = null;
	public float[] mTouchScalesZero = null;
	public float[] mTouchScaleX = null;
	public float[] mTouchScaleY = null;
	
	/**
	 * Both caches are cleared and refilled on each update, so reads between updates see the
	 * snapshot taken by the last call.
	 */
	HashMap<PrefEnum, ColorScale> colorMap = new HashMap<PrefEnum, ColorScale>();
	HashMap<PrefEnum, Boolean> boolMap = new HashMap<PrefEnum, Boolean>();
	
	// slide show
	public long mRefreshInterval = 2000;
	
	/**
	 * Reads every setting from prefs and returns true only when key equals the name of a PrefEnum
	 * constant whose triggerRefresh flag is set. A null key, or a key outside the enum, yields
	 * false. The Context and isStandAlone arguments are not read here.
	 */
	@Override
	public boolean update(Context c, SharedPreferences prefs, String key, boolean isStandAlone)
	{	
		boolean fullRefresh = false;
		
		// The style is stored as a string, so parseInt throws NumberFormatException if the stored
		// text is not a whole number; the fallback is the enum's string "0".
		mStyle = Integer.parseInt(prefs.getString(PrefEnum.SHARED_PREFS_STYLE_2.name(), 
				PrefEnum.SHARED_PREFS_STYLE_2.getDefString()));

		// Sliders with a 0–100 range become 0–1 here; for example, a Real Lighting value of 80
		// gives 0.8f. The gradient angle below stays in whole degrees, 0 to 360.
		mRealLighting =  Util.getInt(prefs, PrefEnum.SHARED_PREFS_REAL_LIGHTING)*0.01f;
		mTileSize = Util.getInt(prefs, PrefEnum.SHARED_PREFS_SIZE)*0.01f;
		mJaggy = Util.getInt(prefs, PrefEnum.SHARED_PREFS_JAGGY)*0.01f;
		mImagePath = Util.getString(prefs, PrefEnum.SHARED_PREFS_PICTURE);
		mSquareAngle = Util.getInt(prefs, PrefEnum.SHARED_PREFS_SQUARE_STYLE_ANGLE)*0.01f;
		mPicBlur = Util.getInt(prefs, PrefEnum.SHARED_PREFS_PIC_BLUR)*0.01f;
		mHeight = Util.getInt(prefs, PrefEnum.SHARED_PREFS_HEIGHT)*0.01f;
		mColorAngle = Util.getInt(prefs, PrefEnum.SHARED_PREFS_GRADIENT_ANGLE);
		mRadialX = Util.getInt(prefs, PrefEnum.SHARED_PREFS_RADIAL_GRADIENT_X)*0.01f;
		mRadialY = Util.getInt(prefs, PrefEnum.SHARED_PREFS_RADIAL_GRADIENT_Y)*0.01f;
		mGrain = Util.getInt(prefs, PrefEnum.SHARED_PREFS_GRAIN_AMOUNT)*0.01f;
		mTiltAmount = Util.getInt(prefs, PrefEnum.SHARED_PREFS_TILT_EFFECT_AMOUNT)*0.01f;
		
		mPicList = Util.getIntFromString(prefs, PrefEnum.SHARED_PREFS_PICTURE_LIST);
		
		getSlideShowPrefs(prefs);
				
		// mRadialScale is 0.9 times the distance from the circular center to the farthest
		// unit-square corner, with that distance never taken as less than 0.7. With center (0.5,
		// 0.5) each corner is about 0.707 away, giving about 0.636. With center (0, 0) the corner
		// (1, 1) is about 1.414 away, giving about 1.273.
		float[][] corners = {
				{0,0},{0,1},{1,0},{1,1}};
		double maxDist = 0.7f;
		for (float f[] : corners)
		{
			float xdiff = f[0]-mRadialX;
			float ydiff = f[1]-mRadialY;
			double dist = Math.sqrt(xdiff*xdiff + ydiff*ydiff);
			if (dist > maxDist)
				maxDist=dist;
		}
		mRadialScale = maxDist*0.9f;
		
		// caching of colors
		PrefEnum[] enums = PrefEnum.values();
		colorMap.clear();
		boolMap.clear();
		// rebuild the color and boolean caches on every update
		for (PrefEnum e : enums)
		{
			// OR keeps fullRefresh true once set; at most one constant's name can equal the key.
			if (e.name().equals(key))
				fullRefresh = fullRefresh || e.getTriggerRefresh();
			// Only types 3 and 2 are cached, as booleans and colors; other types are read into
			// fields above.
			if (e.type == 3)
			{
				boolean b = Util.getBool(prefs, e);
				boolMap.put(e, b);
			}
			
			if (e.type == 2)
				addToColorMap(prefs, e);
		}
		
		return fullRefresh;
	}

	/**
	 * Maps the stored interval choice to milliseconds. The interval is reset to 0 first, so the
	 * default "0" and any choice outside 1–14 leave it at 0 and discard the 2000 initializer. For
	 * example, choice 5 gives 5 × 60,000 = 300,000 ms, and choice 14 gives 604,800,000 ms.
	 */
	private void getSlideShowPrefs(SharedPreferences prefs) 
	{
		mRefreshInterval = 0;

		int switchInt = Util.getIntFromString(prefs, PrefEnum.SHARED_PREFS_AUTO_SWITCH_INTERVAL);
		
		long second = 1000;
		long minute = 60*second;
		long hour = minute*60;
		long day = hour * 24;
		
		switch (switchInt)
		{
		case 1:
			try {
			mRefreshInterval = 10*second; } catch (Exception e) { e.printStackTrace(); }
			break;
		case 2:
			try {
			mRefreshInterval = 30*second; } catch (Exception e) { e.printStackTrace(); }
			break;
		case 3:
			try {
			mRefreshInterval = minute; } catch (Exception e) { e.printStackTrace(); }
			break;
		case 4:
			try {
			mRefreshInterval = 2*minute; } catch (Exception e) { e.printStackTrace(); }
			break;
		case 5:
			try {
			mRefreshInterval = 5*minute; } catch (Exception e) { e.printStackTrace(); }
			break;
		case 6:
			try {
			mRefreshInterval = 10*minute; } catch (Exception e) { e.printStackTrace(); }
			break;
		case 7:
			try {
			mRefreshInterval = 30*minute; } catch (Exception e) { e.printStackTrace(); }
			break;
		case 8:
			try {
			mRefreshInterval = 1*hour; } catch (Exception e) { e.printStackTrace(); }
			break;
		case 9:
			try {
			mRefreshInterval = 2*hour; } catch (Exception e) { e.printStackTrace(); }
			break;
		case 10:
			try {
			mRefreshInterval = 3*hour; } catch (Exception e) { e.printStackTrace(); }
			break;
		case 11:
			try {
			mRefreshInterval = 6*hour; } catch (Exception e) { e.printStackTrace(); }
			break;
		case 12:
			try {
			mRefreshInterval = 12*hour; } catch (Exception e) { e.printStackTrace(); }
			break;
		case 13:
			try {
			mRefreshInterval = day; } catch (Exception e) { e.printStackTrace(); }
			break;
		case 14:
			try {
			mRefreshInterval = 7*day; } catch (Exception e) { e.printStackTrace(); }
			break;
		}
	}

	private void addToColorMap(SharedPreferences prefs, PrefEnum e) 
	{
		colorMap.put(e, getColor(prefs, e));
	}

	Random rand = new Random();
	
	/**
	 * Reads the color string for colorPref, using its defString when the key is unset. If the read
	 * throws, for example because the stored value is not a String, the fallback string above is
	 * parsed instead.
	 */
	private ColorScale getColor(SharedPreferences prefs, PrefEnum colorPref)
	{
		String colorString = "#FF00FF"; /* ERROR COLOR PURPLE! */
		try {
			colorString = prefs.getString(colorPref.name(), colorPref.defString);
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		ColorScale result = new ColorScale(colorString);
		return result;
	}
	
	/**
	 * returns the cached color corresponding to the specified preference
	 */
	public ColorScale getColorScale(PrefEnum colorPrefEnum)
	{
		// Null for entries that are not type 2, or before the first update.
		return colorMap.get(colorPrefEnum);
	}

	/**
	 * returns the boolean preference corresponding to the specified preference
	 */
	public boolean getBoolean(PrefEnum booleanPrefEnum)
	{
		// Precondition: pass a type-3 entry after update has run. Any other key gets null from the
		// map, and unboxing it throws NullPointerException.
		return boolMap.get(booleanPrefEnum);
	}
}
