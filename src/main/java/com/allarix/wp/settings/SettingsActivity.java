/*
 * Drives the wallpaper's preference screen. It shows list choices and the custom picture path as
 * summaries, and enables or hides related options whenever settings change. Picking a custom
 * picture goes through a system content chooser; the returned URI becomes a path, which is saved
 * under the picture key before the screen closes. The remaining overrides give the library base
 * class the pro key and the randomize, theme and screenshot classes.
 */
package com.allarix.wp.settings;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.allarix.wp.lib.gl.ISettingsActivity;
import com.allarix.wp.lib.gl.Util;
import com.allarix.wp.settings.MyPrefEnums.PrefEnum;

public class SettingsActivity extends ISettingsActivity {
    private Preference mPicChoice;
    private Preference mPicList;
    private Preference mPicBlur;
    private Preference mGradAngle;
    private PreferenceScreen mColorScreen;
    private Preference mColorDisPref;
    /**
     * Request code sent with the chooser and matched in onActivityResult.
     */
    public static final int ID_SCREEN_TILE_IMAGE = 8;
    
    @Override
    protected void onCreate(Bundle icicle) {
        
        Util.floatWindow(this);    	
        
        super.onCreate(icicle);
        
        // findPreference returns null when the key is absent from the loaded hierarchy, so the
        // listener is attached only if the chooser exists.
        Preference pref = this.getPreferenceScreen().findPreference("SHARED_PREFS_SCREEN_IMAGE_CHOOSER");
        if (pref != null)
        {
            pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                public boolean onPreferenceClick(Preference preference) {
                    Intent intent = new Intent();
                    // set MIME type for image-only
                    intent.setType("image/*");
                    intent.setAction(Intent.ACTION_GET_CONTENT);
                    startActivityForResult(Intent.createChooser(intent, "Select Picture"), ID_SCREEN_TILE_IMAGE);                	
                    // Returning false reports the click as not handled by this listener.
                    return false;
                }
            });
        }
        
        mColorScreen = (PreferenceScreen) this.getPreferenceScreen().findPreference("SHARED_PREFS_SCREEN_COLORS");        
        mColorDisPref = this.getPreferenceScreen().findPreference("SHARED_PREFS_SCREEN_COLORS_DISABLED");
        
        mPicBlur = this.getPreferenceScreen().findPreference(PrefEnum.SHARED_PREFS_PIC_BLUR.getName());
        mPicChoice = this.getPreferenceScreen().findPreference("SHARED_PREFS_SCREEN_IMAGE_CHOOSER");
        mPicList = this.getPreferenceScreen().findPreference(PrefEnum.SHARED_PREFS_PICTURE_LIST.getName());
        
        mGradAngle = this.getPreferenceScreen().findPreference(PrefEnum.SHARED_PREFS_GRADIENT_ANGLE.getName());
        
        // Runs after every field above is looked up, because setSummary compares against
        // mPicChoice and refreshColorDisabledPref uses the rest.
        initSummaries(getPreferenceScreen());
        
        refreshColorDisabledPref();
    }
    
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		super.onSharedPreferenceChanged(sharedPreferences, key);
		// findPreference yields null for keys with no preference, such as the lockdown flag, and
		// setSummary ignores null.
		Preference pref = findPreference(key);
		setSummary(pref);		
		
		refreshColorDisabledPref();
	}

    /**
     * The disabled-colors notice appears only while picture colors are on, and blur and the
     * picture list follow that switch. The custom chooser also needs list value 0. The gradient
     * angle is off when picture colors or the circular gradient is on. For example, picture colors
     * on with list value 3 enables blur and the list but disables the chooser and the angle.
     */
    protected void refreshColorDisabledPref()
    {
    	boolean radialGradient = Util.getBool(mPrefs, PrefEnum.SHARED_PREFS_RADIAL_GRADIENT);
    	
    	int picList = Util.getIntFromString(mPrefs, PrefEnum.SHARED_PREFS_PICTURE_LIST);
    	boolean allowCustomPicture = (picList == 0);
    	
    	boolean pictureColors = Util.getBool(mPrefs, PrefEnum.SHARED_PREFS_PICTURE_COLORS);
    	if (pictureColors)
    	{
    		mColorScreen.addPreference(mColorDisPref);
    	}
    	else
    	{
        	mColorScreen.removePreference(mColorDisPref);    		
    	}
    	mPicBlur.setEnabled(pictureColors);    	
    	mPicBlur.setSelectable(pictureColors);
    	
    	mPicList.setEnabled(pictureColors);
    	mPicList.setSelectable(pictureColors);
    	
    	if (mPicChoice != null)
    	{
    		mPicChoice.setEnabled(pictureColors && allowCustomPicture);
    		mPicChoice.setSelectable(pictureColors && allowCustomPicture);
    	}

    	mGradAngle.setEnabled(!(pictureColors || radialGradient));    	
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);  

        if (requestCode == ID_SCREEN_TILE_IMAGE){
            if (resultCode == RESULT_OK){
                // A null or empty path from getPath leads to the toast below instead of a save.
                Uri currImageURI = data.getData();
                Log.e("TEST", "IMP currImageURI: " + currImageURI);
                String imagePath = ImageGetter.getPath(this, currImageURI);

                // did we get anything?
                if (!TextUtils.isEmpty(imagePath))
                {
                    commitImageSelection(imagePath);
                }
                else
                    Toast.makeText(this, "The image couldn't be loaded (only local images currently supported)", Toast.LENGTH_SHORT).show();
            }
        }  
    }

    private void commitImageSelection(String imagePath)
    {
        // Three separate commits store lockdown true, then the picture path, then lockdown false,
        // so the path is written while lockdown is set; finish() then closes the screen.
        SharedPreferences.Editor medit = mPrefs.edit();
        medit.putBoolean("lockdown", true);
        medit.commit();
        medit.putString(PrefEnum.SHARED_PREFS_PICTURE.name(), imagePath);
        medit.commit();
        medit.putBoolean("lockdown", false);
        medit.commit();
        finish();   	
    }
    
    /**
     * Walks the tree depth-first. Screens get setSummary themselves and then their children; other
     * groups only pass through to their children.
     */
    private void initSummaries(PreferenceGroup pg){
        if(pg instanceof PreferenceScreen){
            setSummary(pg);
        }
        for(int i=0; i<pg.getPreferenceCount(); i++){
            Preference p = pg.getPreference(i);
            if(p instanceof PreferenceGroup){
                initSummaries((PreferenceGroup)p);
            } else {
                setSummary(p);
            }
        }
    } 
        
        
    /**
     * List preferences show their selected entry text, and the picture chooser shows the stored
     * path.
     */
    private void setSummary(Preference pref) {
        if(pref != null){
            if(pref instanceof ListPreference){
                ListPreference listPref = (ListPreference)pref;
                pref.setSummary(listPref.getEntry());
            }
            if (pref == mPicChoice)
            {
                String summ = Util.getString(mPrefs, PrefEnum.SHARED_PREFS_PICTURE);
                pref.setSummary(summ);
            }
        }
    }
    
	@Override
	protected void handleLegacy(SharedPreferences prefs) {
		super.handleLegacy(prefs);

		// Runs after the base handling, so the theme conversion sees prefs as the base left them.
		ThemeManager.handleLegacyPrefs(prefs);
	}

	@Override
	protected String[] getProPrefKeys() {
		return new String[] { "SHARED_PREFS_BUY" };
	}
    
    @Override
    protected Class<?> getRandomizeActivityClass() {
    	return RandomizeActivity.class;
    }

    @Override
    protected Class<?> getThemeManagerClass() {
    	return ThemeManager.class;
    }
    
    @Override
    protected Class<?> getScreenShotActivity() {
    	return ScreenShotActivity.class;
    }
}
