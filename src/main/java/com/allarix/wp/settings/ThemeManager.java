/*
 * Lists, applies, saves and deletes themes. Each theme is an entry in the "ProfileActivity2"
 * preferences, under a key containing "CPX", whose value is a '|'-separated profile string; a
 * separate preferences file with the same name holds that theme's settings. refresh installs
 * missing built-in presets from DefaultPref, migrates old integer settings once through
 * handleLegacyPrefs, and then rebuilds the items list that the LazyAdapter shows. Tapping a theme
 * schedules setProfileAndExitDelayed, which empties the default preferences, copies the theme
 * file's non-default values into them between "lockdown" flags and finishes. Keep copies the
 * default preferences into a new "CPX"-plus-time file, and the menus replace, delete or
 * re-thumbnail entries through dialogs that act on clickPosition.
 */
package com.allarix.wp.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.allarix.fracturelib.R;
import com.allarix.wp.lib.gl.BaseListActivity;
import com.allarix.wp.lib.gl.ColorProfile2;
import com.allarix.wp.lib.gl.LazyAdapter;
import com.allarix.wp.lib.gl.Logger;
import com.allarix.wp.lib.gl.Util;
import com.allarix.wp.service.MyRenderer;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Serves as the click listener for both the Keep button and list taps, and registers the list for
 * context menus in onCreate; pro checks gate saving and the pro-only presets.
 */
public class ThemeManager extends BaseListActivity implements OnClickListener, OnItemClickListener {

    private static final String TAG = "ThemeManager";

    /**
     * A name made of this prefix followed by a number feeds maxProfileIndex in refresh; that index
     * sets the next name suggested by onClick, such as "Theme #7".
     */
    private static final String PREFIX_PROFILE_NAME = "Theme #";

    final static String IMAGE_NAME_NONE = "NONE";

    /**
     * The default preferences hold the live settings: createWithName reads them into a new theme
     * file, and setProfileAndExitDelayed empties and rewrites them.
     */
    private SharedPreferences mPrefs = null;
    /**
     * The theme list file: "CPX" keys map to profile strings, alongside the KEY_THEME_VERSION and
     * KEY_LEGACY_VERSION integers that gate the one-time setup steps.
     */
    private SharedPreferences mActivityPrefs = null;

    private static final String THEME_LIST_PREF_NAME = "ProfileActivity2";
    /**
     * Static, so other classes can open the same list file; mode 0 is Context.MODE_PRIVATE.
     */
    public static SharedPreferences getThemeListPrefs(Context c) {
        return c.getSharedPreferences(THEME_LIST_PREF_NAME, 0);
    }
    /**
     * themeName must be the entry key, which is also the settings file name, not the display name.
     * Returns null when no entry has that key or when building the profile throws.
     */
    public static ColorProfile2 getThemeProfile(Context c, String themeName) {
        ColorProfile2 result = null;
        try {
            SharedPreferences prefs = getThemeListPrefs(c);
            if(prefs.contains(themeName)) {
                String profileValue = prefs.getString(themeName, "");
                result = new ColorProfile2(themeName, profileValue);
            }
        } catch(Exception e) {
        }
        return result;
    }

    public static final int INTENT_PROFILE_MANAGER_2_ID_START = 3;


    private static final int MENU_ID_REFRESH_THUMBNAIL = Menu.NONE + 6;

    private static final int REPLACE_ID = 8;


    public static final String SHARED_PREFS_USE_BACKGROUND = "SHARED_PREFS_USE_BACKGROUND";
    public static final String SHARED_PREFS_FORCE_BACKGROUND = "SHARED_PREFS_FORCE_BACKGROUND";

    /**
     * A small file of its own that holds only the flag for the one-time notice, kept apart from
     * the theme list so that refresh never sees it.
     */
    private final String PREFS_NAME = "ThemeManager";
    private final String PREFS_HOWTO_DISMISSED = "PREFS_HOWTO_DISMISSED";
    ListView list;
    LazyAdapter adapter;
    /**
     * The list handed to the LazyAdapter. Every add, remove or clear in this class is followed by
     * adapter.sort with ColorProfile2's shared comparator.
     */
    ArrayList<ColorProfile2> items;
    Button saveButton;
    Button deleteAllButton;
    private boolean mIsPro = false;

    /**
     * Built once from the default preferences in onCreate. createWithName renames it and stores
     * its pref string, so each save reuses this same object.
     */
    ColorProfile2 mainProfile;

    /**
     * The highest N seen in a "Theme #N" name. refresh only ever raises it, and onClick
     * pre-increments it: with "Theme #3" present the suggestion is "Theme #4", and a cancelled
     * dialog still moves the next suggestion to "Theme #5".
     */
    int maxProfileIndex = 0;

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // Read once per creation; a pro purchase made while the screen is open is not seen until
        // the activity is recreated.
        mIsPro = Util.isPro(this);
        setContentView(R.layout.theme_manager_layout_pro);

        mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        mActivityPrefs = getThemeListPrefs(this);

        saveButton = (Button) findViewById(R.id.profiles_save_button);
        saveButton.setOnClickListener(this);

        items = new ArrayList<ColorProfile2>();

        // Named "Current" until createWithName overwrites the name with the one the user typed.
        mainProfile = new ColorProfile2(mPrefs);
        mainProfile.name = "Current";

        ListView list = getListView();
        list.setOnItemClickListener(this);

        // The adapter shares the items list itself, so refresh and the delete methods change what
        // it shows by editing items.
        adapter = new LazyAdapter(this, items,
                MyRenderer.generate(this, false, 16));
        
        list.setAdapter(adapter);
                
        final ImageView iv = (ImageView)findViewById(R.id.manager_image_current);
        final TextView tv = (TextView)findViewById(R.id.text);
        // The listener removes itself on its first call, so the image loader is asked exactly
        // once, after the first layout pass of the header image view.
        iv.getViewTreeObserver().
            addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                iv.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                adapter.getImageLoader().DisplayImage(null, ThemeManager.this, iv, tv);
            }
        });
        
        registerForContextMenu(list);

        // This must come after the adapter exists, because refresh ends by sorting through the
        // adapter.
        refresh();
        
        // The flag is committed before the dialog is even built, so it counts as shown however the
        // dialog is left, including when the activity is destroyed while it is open.
        SharedPreferences sp = getSharedPreferences(PREFS_NAME, 0);
        boolean howtoDismissed = sp.getBoolean(PREFS_HOWTO_DISMISSED, false);
        if(!howtoDismissed) {
            // show the notice only once
            sp.edit().putBoolean(PREFS_HOWTO_DISMISSED, true).commit();
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Theme Manager Notice");
            builder.setMessage("Try out these themes to get an idea of all the settings.  Feel free to base new themes off of the ones you like here.\n\n" +
                    "When you've got one you like, press 'Keep', so you can swap your favorites!");

            builder.setCancelable(true);
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
        }
        // Non-pro users still see the button, with a "(PRO)" label; onClick then routes them to
        // Util.showPro instead of the naming dialog.
        if(!mIsPro) {
            saveButton.setText("Keep (PRO)");
        }
    }

    /**
     * The order matters. Presets are written into the list file first, then legacy migration runs
     * over every entry (the new presets included), and only then are the entries read. items is
     * cleared first, so calling refresh again never duplicates rows.
     */
    private void refresh() {
        items.clear();
        addDefaultProfiles();
        handleLegacyProfiles();

        Map<String,?> prefMap = mActivityPrefs.getAll();
        Set<String> keys = prefMap.keySet();
        // Only keys containing "CPX" are themes; this skips the version integers stored in the
        // same file.
        for (String key: keys) {
            if(key.indexOf("CPX") != -1) {
                Object pref = prefMap.get(key);
                String profileString = pref.toString();
                ColorProfile2 newProf = new ColorProfile2(key, profileString);
                
                // The " (PRO)" suffix is only added for keys that DefaultPref marks pro-only, and
                // only for non-pro users. It becomes part of name, so createCheckName's duplicate
                // check compares against the suffixed text.
                if(DefaultPref.isPro(key) && !mIsPro) {
                	newProf.name += " (PRO)";
                }
                
                items.add(newProf);
                // The text after the prefix length is parsed as an integer: "Theme #12" gives 12.
                // Non-numeric text there throws, is only logged, and leaves maxProfileIndex
                // unchanged.
                if(newProf.name.indexOf(PREFIX_PROFILE_NAME) != -1) {
                    String nameNum = newProf.name.substring(PREFIX_PROFILE_NAME.length());
                    try {
                        int nameNumInt = Integer.parseInt(nameNum);
                        if(nameNumInt > maxProfileIndex) {
                            maxProfileIndex = nameNumInt;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        adapter.sort(ColorProfile2.sColorProfileComparator);
    }

    /**
     * The migration is gated by this stored integer; raising LEGACY_VERSION makes
     * handleLegacyProfiles run once more over all entries.
     */
    private static final String KEY_LEGACY_VERSION = "KEY_LEGACY_VERSION";
    private static final int LEGACY_VERSION = 1;
    /**
     * The version is committed before migrating, so a failure part way through is not retried on
     * the next refresh. Every key in the list file, the version keys included, is opened as a
     * settings file and passed to handleLegacyPrefs.
     */
    private void handleLegacyProfiles() {
        int legVer = mActivityPrefs.getInt(KEY_LEGACY_VERSION, 0);
        if(legVer < LEGACY_VERSION) {
            Editor actEd = mActivityPrefs.edit();
            actEd.putInt(KEY_LEGACY_VERSION, LEGACY_VERSION);
            actEd.commit();
            try {
                Map<String,?> prefMap = mActivityPrefs.getAll();
                Set<String> prefFileNames = prefMap.keySet();
                for (String prefFileName: prefFileNames) {
                    Logger.i(TAG, "  prefFileName " + prefFileName);
                    SharedPreferences sp = getSharedPreferences(prefFileName, 0);
                    handleLegacyPrefs(sp);
                }
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * For each OldPrefs constant, an int stored under its old name is mapped onto 0..100 under
     * newName and the old key is removed. A failure on one constant is logged and the others still
     * run; the single commit happens only if something changed.
     */
    public static void handleLegacyPrefs(SharedPreferences sp) {
        Editor sped = sp.edit();
        boolean needCommit = false;
        for(OldPrefs oldPref : OldPrefs.values()) {
            try {
                String oldName = oldPref.name();
                Logger.i(TAG, "OLP  oldName " + oldName);
                // -1 is the absent marker, so a stored value of exactly -1 is treated as missing
                // and left in place.
                int val = sp.getInt(oldName, -1);
                Logger.i(TAG, "OLP    val " + val);
                if(val != -1) {
                    // Takes the value's position within the old min..max range, then applies an
                    // optional square root, scaling to percent and an optional inversion. For
                    // example, a fraction of 0.25 becomes 0.5 after the root and 50 after scaling,
                    // and stays 100 - 50 = 50 if inverted; without the root it would be 25, or 75
                    // inverted.
                    float newVal = (val - oldPref.min)/ (oldPref.max-oldPref.min);
                    Logger.i(TAG, "OLP    newVal " + newVal);
                    if(oldPref.sqr) {
                        newVal = (float) Math.sqrt(newVal);
                        Logger.i(TAG, "OLP    newVal3 " + newVal);
                    }
                    newVal *= 100;
                    if(oldPref.invert) {
                        newVal = 100 - newVal;
                        Logger.i(TAG, "OLP    newVal2 " + newVal);
                    }
                    // Clamping to 0..100 catches old values that were stored outside their
                    // min..max range, which would otherwise land below 0 or above 100.
                    int newValClamped = (int)Util.clamp(newVal, 0, 100);
                    Logger.i(TAG, "OLP    newValClamped " + oldPref.newName + " " + newValClamped);
                    sped.putInt(oldPref.newName, newValClamped);
                    sped.remove(oldName);
                    needCommit = true;
                }
            } catch(Exception e) {
                Logger.e(TAG, e);
            }
        }
        if(needCommit) {
            sped.commit();
        }
    }

    /**
     * Raising THEME_VERSION reinstalls presets whose mVersion is above the stored version. It is
     * also written into the enum lines that exportTitleToFile logs.
     */
    private static final String KEY_THEME_VERSION = "KEY_THEME_VERSION";
    private static final int THEME_VERSION = 11;
    /**
     * Runs only when the stored theme version is below THEME_VERSION. The new version is committed
     * first, so a preset that throws is not retried on later refreshes.
     */
    private void addDefaultProfiles() {
        int prevVer = mActivityPrefs.getInt(KEY_THEME_VERSION, 0);
        if(prevVer < THEME_VERSION) {
            Editor actEd = mActivityPrefs.edit();
            actEd.putInt(KEY_THEME_VERSION, THEME_VERSION);
            actEd.commit();
            
            // Retired presets (negative mVersion) are removed before new ones are added. Their
            // list entries go, but their settings files are left as they are.
            removeOldThemes();

            try {
                DefaultPref[] prefs = DefaultPref.values();
                for (DefaultPref dp : prefs) {
                    String prefFileName = dp.mNameFile;
                    String prefValue = dp.mNameDisplay;
                    // A preset is added only if its key is absent, it is not retired, and it is
                    // newer than the stored version. After Restore defaults the stored version
                    // reads 0, so every missing preset at version 11 returns, while present
                    // entries, edited or not, are not touched.
                    if (!mActivityPrefs.contains(prefFileName)
                            && dp.mVersion >= 0 && dp.mVersion > prevVer) {

                        // The list entries are collected on actEd and committed together after the
                        // loop, even if an exception stops the loop part way. Each preset's
                        // settings file is written at once by applyFromPreset.
                        actEd.putString(prefFileName, prefValue);

                        SharedPreferences sp = getSharedPreferences(
                                prefFileName, 0);
                        applyFromPreset(sp, dp);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            actEd.commit();
        }
    }

    /**
     * Only the list entries of presets with a negative mVersion are removed; the commit is skipped
     * when none qualify.
     */
    protected void removeOldThemes() {
        try {
            Editor actEd = mActivityPrefs.edit();
            boolean needCommit = false;
            for (DefaultPref dp : DefaultPref.values()) {
                String prefFileName = dp.mNameFile;
                if(dp.mVersion < 0) {
                    actEd.remove(prefFileName);
                    needCommit = true;
                }
            }
            if(needCommit) {
                actEd.commit();
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Built-in presets: the list key, which also names the settings file; the profile string
     * stored as that key's value; and the theme version at which the preset is installed. A
     * negative version marks a preset for removal by removeOldThemes.
     */
    private enum DefaultPref {
        GLOW("CPX0000000000100", "Glow|#ff000d26|#ffffffff|-#00FF00|-#FF0000|-#FFFF00|true|true", 11),
        RETRO("CPX0000000000101", "Retro|#ff000d26|#ffffffff|-#00FF00|-#FF0000|-#FFFF00|true|true", 11),
        GOLD("CPX0000000000102", "Gold|#ff000d26|#ffffffff|-#00FF00|-#FF0000|-#FFFF00|true|true", false, 11),
        EMBER("CPX0000000000103", "Ember|#ff000d26|#ffffffff|-#00FF00|-#FF0000|-#FFFF00|true|true", false, 11),
        DIM("CPX0000000000104", "Dim|#ff000d26|#ffffffff|-#00FF00|-#FF0000|-#FFFF00|true|true", 11),
        VERGE("CPX0000000000105", "Verge|#ff000d26|#ffffffff|-#00FF00|-#FF0000|-#FFFF00|true|true", 11),
        FLOAT("CPX0000000000106", "Float|#ff000d26|#ffffffff|-#00FF00|-#FF0000|-#FFFF00|true|true", 11),
        AQUA("CPX0000000000107", "Aqua|#ff000d26|#ffffffff|-#00FF00|-#FF0000|-#FFFF00|true|true", false, 11),
        DEEP("CPX0000000000108", "Deep|#ff000d26|#ffffffff|-#00FF00|-#FF0000|-#FFFF00|true|true", 11),
        SLATE("CPX0000000000109", "Slate|#ff000d26|#ffffffff|-#00FF00|-#FF0000|-#FFFF00|true|true", 11),
        RETRO_RAINBOW("CPX0000000000110", "Retro Rainbow|#ff000d26|#ffffffff|-#00FF00|-#FF0000|-#FFFF00|true|true", 11),
            COLLAGE("CPX0000000000111", "Collage|#ff000d26|#ffffffff|-#00FF00|-#FF0000|-#FFFF00|true|true", 11),
            TRENCH("CPX0000000000112", "Trench|#ff000d26|#ffffffff|-#00FF00|-#FF0000|-#FFFF00|true|true", 11),
            WHISP("CPX0000000000113", "Whisp|#ff000d26|#ffffffff|-#00FF00|-#FF0000|-#FFFF00|true|true", 11),
            HARVEST("CPX0000000000114", "Harvest|#ff000d26|#ffffffff|-#00FF00|-#FF0000|-#FFFF00|true|true", 11),
            FRACTURE("CPX0000000000115", "Fracture|#ff000d26|#ffffffff|-#00FF00|-#FF0000|-#FFFF00|true|true", 11),
            VINTAGE("CPX0000000000116", "Vintage|#ff000d26|#ffffffff|-#00FF00|-#FF0000|-#FFFF00|true|true", 11),
            HORIZON("CPX0000000000117", "Horizon|#ff000d26|#ffffffff|-#00FF00|-#FF0000|-#FFFF00|true|true", 11),
            DEFAULT("CPX0000000000118", "Default|#ff000d26|#ffffffff|-#00FF00|-#FF0000|-#FFFF00|true|true", false, 11),
            HEART("CPX0000000000119", "Heart|#ff000d26|#ffffffff|-#00FF00|-#FF0000|-#FFFF00|true|true", 11),
            DUSK("CPX0000000000120", "Dusk|#ff000d26|#ffffffff|-#00FF00|-#FF0000|-#FFFF00|true|true", 11),
            ;
        
        public String mNameDisplay = "";
        public String mNameFile = "";
        public int mVersion = 0;
        public boolean mProOnly = false;

        /**
         * Presets built with three arguments are pro-only; the four-argument form sets pro-only
         * explicitly, for example false for GOLD and DEFAULT.
         */
        DefaultPref(String file, String display, int version) {
            mNameDisplay = display;
            mNameFile = file;
            mVersion = version;
            mProOnly = true;
        }
        DefaultPref(String file, String display, boolean proOnly, int version) {
            mNameDisplay = display;
            mNameFile = file;
            mVersion = version;
            mProOnly = proOnly;
        }
        
        /**
         * Looks a preset up by its list key. User themes and any other unknown key match nothing
         * and give false, so only presets can be pro-gated.
         */
        public static boolean isPro(String dpName) {
        	DefaultPref dp = null;
        	for(DefaultPref d : DefaultPref.values()) {
        		if(d.mNameFile.equals(dpName)) {
        			dp = d;
        			break;
        		}
        	}
        	return isPro(dp);
        }
        public static boolean isPro(DefaultPref dp) {
            boolean result = false;
            if(dp != null) {
            	result = dp.mProOnly;
            }
            return result;
        }
    }

    /**
     * Writes one preset's settings into its own file. The file is not cleared first, so keys that
     * a case does not set keep whatever the file already held.
     */
    private void applyFromPreset(SharedPreferences sp, DefaultPref dp) {
        Editor sped = sp.edit();
        // Each flag write is committed on its own, so the file passes through ignore=true,
        // lockdown=true and ignore=false in that order. Lockdown stays true while the preset
        // values are written.
        sped.putBoolean("ignore", true).commit();
        sped.putBoolean("lockdown", true).commit();
        sped.putBoolean("ignore", false).commit();

        // Only the keys listed in each case are set; any other setting keeps its default when the
        // theme is applied, because setProfileAndExitDelayed writes only non-default values.
        switch(dp) {
        case GLOW:
            sped.putInt("SHARED_PREFS_JAGGY", 32); 
            sped.putInt("SHARED_PREFS_REAL_LIGHTING", 71); 
            sped.putInt("SHARED_PREFS_SIZE", 10); 
            sped.putString("SHARED_PREFS_COLOR_3", "-#fff5f098");
            sped.putInt("SHARED_PREFS_HEIGHT", 35);
            sped.putString("SHARED_PREFS_COLOR_2", "#fff5f098");
            sped.putString("SHARED_PREFS_COLOR_1", "#ff28e3b0");
            break;
        case RETRO:
            sped.putInt("SHARED_PREFS_GRADIENT_ANGLE", 75);
            sped.putInt("SHARED_PREFS_GRAIN_AMOUNT", 60);
            sped.putInt("SHARED_PREFS_REAL_LIGHTING", 100);
            sped.putString("SHARED_PREFS_COLOR_3", "#ff193942");
            sped.putInt("SHARED_PREFS_HEIGHT", 10);
            sped.putString("SHARED_PREFS_COLOR_2", "#ffc2bd6c");
            sped.putString("SHARED_PREFS_COLOR_1", "#ff872631");
            sped.putInt("SHARED_PREFS_SQUARE_STYLE_ANGLE", 100);
            sped.putString("SHARED_PREFS_PICTURE_LIST", "1");
            sped.putInt("SHARED_PREFS_JAGGY", 0);
            sped.putInt("SHARED_PREFS_SIZE", 0); 
            break;
        case GOLD:
            sped.putInt("SHARED_PREFS_PIC_BLUR", 30);
            sped.putBoolean("SHARED_PREFS_PICTURE_COLORS", true);
            sped.putString("SHARED_PREFS_STYLE_2", "1");
            sped.putInt("SHARED_PREFS_JAGGY", 25);
            sped.putString("SHARED_PREFS_PICTURE_LIST", "4");
            sped.putInt("SHARED_PREFS_SIZE", 16); 
            break;
        case EMBER:
            sped.putInt("SHARED_PREFS_GRAIN_AMOUNT", 44); 
            sped.putInt("SHARED_PREFS_REAL_LIGHTING", 70); 
            sped.putBoolean("HANDLED_LEGACY", true);
            sped.putString("SHARED_PREFS_COLOR_3", "#ff671e25");
            sped.putInt("SHARED_PREFS_HEIGHT", 22);
            sped.putString("SHARED_PREFS_COLOR_2", "#ffff3749");
            sped.putString("SHARED_PREFS_COLOR_1", "#fff2ed65");
            sped.putInt("SHARED_PREFS_RADIAL_GRADIENT_Y", 101);
            sped.putBoolean("SHARED_PREFS_RADIAL_GRADIENT", true);
            sped.putInt("SHARED_PREFS_SQUARE_STYLE_ANGLE", 92);
            sped.putInt("SHARED_PREFS_JAGGY", 26); 
            sped.putInt("SHARED_PREFS_SIZE", 0); 
            break;
        case DIM:
            sped.putInt("SHARED_PREFS_GRADIENT_ANGLE", 185); 
            sped.putInt("SHARED_PREFS_GRAIN_AMOUNT", 58); 
            sped.putBoolean("HANDLED_LEGACY", true);
            sped.putString("SHARED_PREFS_COLOR_3", "-#ff004160");
            sped.putInt("SHARED_PREFS_HEIGHT", 0); 
            sped.putString("SHARED_PREFS_COLOR_2", "#ff004160");
            sped.putBoolean("SHARED_PREFS_TILT_EFFECTS", true);
            sped.putString("SHARED_PREFS_COLOR_1", "#ffee2a0f");
            sped.putInt("SHARED_PREFS_RADIAL_GRADIENT_X", 93);
            sped.putInt("SHARED_PREFS_RADIAL_GRADIENT_Y", 4);
            sped.putBoolean("SHARED_PREFS_RADIAL_GRADIENT", true);
            sped.putString("SHARED_PREFS_STYLE_2", "1");
            sped.putInt("SHARED_PREFS_SQUARE_STYLE_ANGLE", 100);
            sped.putString("SHARED_PREFS_PICTURE_LIST", "1");
            sped.putInt("SHARED_PREFS_JAGGY", 0); 
            sped.putInt("SHARED_PREFS_SIZE", 16); 
            sped.putInt("SHARED_PREFS_TILT_EFFECT_AMOUNT", 27); 
            break;
        case VERGE:
            sped.putInt("SHARED_PREFS_GRADIENT_ANGLE", 315); 
            sped.putInt("SHARED_PREFS_GRAIN_AMOUNT", 58); 
            sped.putBoolean("HANDLED_LEGACY", true);
            sped.putString("SHARED_PREFS_COLOR_3", "-#aa75cb");
            sped.putInt("SHARED_PREFS_HEIGHT", 0); 
            sped.putString("SHARED_PREFS_COLOR_2", "#aa75cb");
            sped.putBoolean("SHARED_PREFS_TILT_EFFECTS", true);
            sped.putString("SHARED_PREFS_COLOR_1", "#ff1182e8");
            sped.putInt("SHARED_PREFS_RADIAL_GRADIENT_X", 2);
            sped.putBoolean("SHARED_PREFS_RADIAL_GRADIENT", true);
            sped.putString("SHARED_PREFS_STYLE_2", "1");
            sped.putInt("SHARED_PREFS_SQUARE_STYLE_ANGLE", 100);
            sped.putString("SHARED_PREFS_PICTURE_LIST", "1");
            sped.putInt("SHARED_PREFS_JAGGY", 0); 
            sped.putInt("SHARED_PREFS_SIZE", 24); 
            sped.putInt("SHARED_PREFS_TILT_EFFECT_AMOUNT", 27); 
            break;
        case FLOAT:
            sped.putInt("SHARED_PREFS_RADIAL_GRADIENT_Y", -7);
            sped.putBoolean("SHARED_PREFS_RADIAL_GRADIENT", true);
            sped.putString("SHARED_PREFS_STYLE_2", "2");
            sped.putInt("SHARED_PREFS_JAGGY", 26); 
            sped.putInt("SHARED_PREFS_SIZE", 0); 
            sped.putString("SHARED_PREFS_COLOR_3", "#ffd8caac");
            sped.putInt("SHARED_PREFS_HEIGHT", 11);
            sped.putString("SHARED_PREFS_COLOR_2", "#ff6ddcc8");
            sped.putString("SHARED_PREFS_COLOR_1", "#ff34496e");
            break;
        case AQUA:
            sped.putInt("SHARED_PREFS_REAL_LIGHTING", 71); 
            sped.putString("SHARED_PREFS_COLOR_3", "#ff003262");
            sped.putInt("SHARED_PREFS_HEIGHT", 35);
            sped.putString("SHARED_PREFS_COLOR_2", "#ff1468b7");
            sped.putString("SHARED_PREFS_COLOR_1", "#ff95edf1");
            sped.putInt("SHARED_PREFS_RADIAL_GRADIENT_Y", -3);
            sped.putBoolean("SHARED_PREFS_RADIAL_GRADIENT", true);
            sped.putString("SHARED_PREFS_PICTURE_LIST", "1");
            sped.putInt("SHARED_PREFS_JAGGY", 68); 
            sped.putInt("SHARED_PREFS_SIZE", 0); 
            break;
        case DEEP:
            sped.putInt("SHARED_PREFS_GRADIENT_ANGLE", 332); 
            sped.putInt("SHARED_PREFS_GRAIN_AMOUNT", 0); 
            sped.putBoolean("HANDLED_LEGACY", true);
            sped.putString("SHARED_PREFS_COLOR_3", "#ff0f2825");
            sped.putString("SHARED_PREFS_COLOR_2", "#ff4be6d5");
            sped.putString("SHARED_PREFS_COLOR_1", "#ff87fff5");
            sped.putString("SHARED_PREFS_STYLE_2", "2");
            sped.putInt("SHARED_PREFS_SQUARE_STYLE_ANGLE", 0);
            sped.putString("SHARED_PREFS_PICTURE_LIST", "1");
            sped.putInt("SHARED_PREFS_JAGGY", 25); 
            sped.putInt("SHARED_PREFS_SIZE", 4); 
            break;
        case SLATE:
            sped.putInt("SHARED_PREFS_GRADIENT_ANGLE", 85); 
            sped.putInt("SHARED_PREFS_GRAIN_AMOUNT", 50); 
            sped.putBoolean("HANDLED_LEGACY", true);
            sped.putString("SHARED_PREFS_COLOR_3", "-#ffffffff");
            sped.putInt("SHARED_PREFS_HEIGHT", 0); 
            sped.putString("SHARED_PREFS_COLOR_2", "#ffffffff");
            sped.putString("SHARED_PREFS_COLOR_1", "#ff3a80a1");
            sped.putInt("SHARED_PREFS_SQUARE_STYLE_ANGLE", 88);
            sped.putInt("SHARED_PREFS_JAGGY", 0); 
            sped.putInt("SHARED_PREFS_SIZE", 12); 
            break;
        case RETRO_RAINBOW:
            sped.putString("SHARED_PREFS_PICTURE_LIST", "1");
            sped.putInt("SHARED_PREFS_JAGGY", 0); 
            sped.putInt("SHARED_PREFS_SIZE", 10); 
            sped.putString("SHARED_PREFS_COLOR_3", "#ffec8893");
            sped.putInt("SHARED_PREFS_HEIGHT", 35);
            sped.putString("SHARED_PREFS_COLOR_2", "#ffc2bd6c");
            sped.putString("SHARED_PREFS_COLOR_1", "#ff1a97c6");
            break;
        case COLLAGE:
            sped.putInt("SHARED_PREFS_PIC_BLUR", 30);
            sped.putBoolean("SHARED_PREFS_PICTURE_COLORS", true);
            sped.putString("SHARED_PREFS_STYLE_2", "1");
            sped.putString("SHARED_PREFS_PICTURE_LIST", "2");
            sped.putInt("SHARED_PREFS_GRAIN_AMOUNT", 50);
            sped.putInt("SHARED_PREFS_SIZE", 16); 
            sped.putInt("SHARED_PREFS_HEIGHT", 73);
            break;
        case TRENCH:
            sped.putInt("SHARED_PREFS_GRADIENT_ANGLE", 46); 
            sped.putInt("SHARED_PREFS_GRAIN_AMOUNT", 50); 
            sped.putBoolean("HANDLED_LEGACY", true);
            sped.putString("SHARED_PREFS_COLOR_4", "#ff87fff7");
            sped.putString("SHARED_PREFS_COLOR_3", "#ff4b4bea");
            sped.putInt("SHARED_PREFS_HEIGHT", 100);
            sped.putString("SHARED_PREFS_COLOR_2", "#ff0000a2");
            sped.putString("SHARED_PREFS_COLOR_1", "#ff000036");
            sped.putInt("SHARED_PREFS_SQUARE_STYLE_ANGLE", 0);
            sped.putString("SHARED_PREFS_PICTURE_LIST", "1");
            sped.putInt("SHARED_PREFS_JAGGY", 0); 
            sped.putInt("SHARED_PREFS_SIZE", 4); 
            break;
        case WHISP:
            sped.putInt("SHARED_PREFS_GRAIN_AMOUNT", 0); 
            sped.putInt("SHARED_PREFS_REAL_LIGHTING", 0); 
            sped.putBoolean("HANDLED_LEGACY", true);
            sped.putString("SHARED_PREFS_COLOR_4", "#fffefffe");
            sped.putString("SHARED_PREFS_COLOR_3", "#fffffd9b");
            sped.putInt("SHARED_PREFS_HEIGHT", 0); 
            sped.putString("SHARED_PREFS_COLOR_2", "#ff065752");
            sped.putString("SHARED_PREFS_COLOR_1", "#ff03112a");
            sped.putInt("SHARED_PREFS_RADIAL_GRADIENT_Y", 101);
            sped.putString("SHARED_PREFS_STYLE_2", "1");
            sped.putInt("SHARED_PREFS_SQUARE_STYLE_ANGLE", 92);
            sped.putInt("SHARED_PREFS_JAGGY", 0); 
            sped.putInt("SHARED_PREFS_SIZE", 0); 
            break;
        case HARVEST:
            sped.putInt("SHARED_PREFS_SQUARE_STYLE_ANGLE", 100);
            sped.putInt("SHARED_PREFS_JAGGY", 0); 
            sped.putInt("SHARED_PREFS_GRAIN_AMOUNT", 50); 
            sped.putBoolean("HANDLED_LEGACY", true);
            sped.putInt("SHARED_PREFS_SIZE", 12); 
            sped.putString("SHARED_PREFS_COLOR_3", "#ffeabc97");
            sped.putInt("SHARED_PREFS_HEIGHT", 0); 
            sped.putString("SHARED_PREFS_COLOR_2", "#ffffffff");
            sped.putString("SHARED_PREFS_COLOR_1", "#ffdc6c00");
            break;
        case FRACTURE:
            sped.putInt("SHARED_PREFS_GRADIENT_ANGLE", 59); 
            sped.putInt("SHARED_PREFS_JAGGY", 78); 
            sped.putString("SHARED_PREFS_PICTURE_LIST", "1");
            sped.putString("SHARED_PREFS_COLOR_3", "#ff78134a");
            sped.putString("SHARED_PREFS_COLOR_2", "#ff295272");
            sped.putString("SHARED_PREFS_COLOR_1", "#ff009a9c");
            break;
        case VINTAGE:
            sped.putBoolean("SHARED_PREFS_PICTURE_COLORS", true);
            sped.putString("SHARED_PREFS_PICTURE_LIST", "6");
            sped.putInt("SHARED_PREFS_JAGGY", 0);
            sped.putInt("SHARED_PREFS_SIZE", 0);
            sped.putInt("SHARED_PREFS_HEIGHT", 9);
            sped.putString("SHARED_PREFS_COLOR_2", "#fff5f098");
            sped.putString("SHARED_PREFS_COLOR_1", "#ff28e3b0");
            break;
        case HORIZON:
            sped.putString("SHARED_PREFS_COLOR_3", "#ffd8caac");
            sped.putInt("SHARED_PREFS_HEIGHT", 11);
            sped.putString("SHARED_PREFS_COLOR_2", "#ff6ddcc8");
            sped.putString("SHARED_PREFS_COLOR_1", "#ff34496e");
            sped.putInt("SHARED_PREFS_PIC_BLUR", 20);
            sped.putInt("SHARED_PREFS_RADIAL_GRADIENT_Y", -7);
            sped.putBoolean("SHARED_PREFS_RADIAL_GRADIENT", true);
            sped.putBoolean("SHARED_PREFS_PICTURE_COLORS", true);
            sped.putString("SHARED_PREFS_STYLE_2", "2");
            sped.putString("SHARED_PREFS_PICTURE_LIST", "5");
            sped.putInt("SHARED_PREFS_JAGGY", 0);
            sped.putInt("SHARED_PREFS_SIZE", 0);
            break;
        case HEART:
            sped.putString("SHARED_PREFS_STYLE_2", "2");
            sped.putInt("SHARED_PREFS_JAGGY", 24);
            sped.putInt("SHARED_PREFS_SIZE", 39);
            sped.putString("SHARED_PREFS_COLOR_3", "-#ffef395f");
            sped.putInt("SHARED_PREFS_HEIGHT", 100);
            sped.putString("SHARED_PREFS_COLOR_2", "#ffef395f");
            sped.putString("SHARED_PREFS_COLOR_1", "#ff3c124e");
            break;
        case DUSK:
            sped.putString("SHARED_PREFS_COLOR_3", "#ffd8caac");
            sped.putInt("SHARED_PREFS_HEIGHT", 11);
            sped.putString("SHARED_PREFS_COLOR_2", "#ff6ddcc8");
            sped.putString("SHARED_PREFS_COLOR_1", "#ff34496e");
            sped.putInt("SHARED_PREFS_RADIAL_GRADIENT_Y", -7);
            sped.putBoolean("SHARED_PREFS_RADIAL_GRADIENT", true);
            sped.putBoolean("SHARED_PREFS_PICTURE_COLORS", true);
            sped.putString("SHARED_PREFS_STYLE_2", "2");
            sped.putString("SHARED_PREFS_PICTURE_LIST", "3");
            sped.putInt("SHARED_PREFS_JAGGY", 0);
            sped.putInt("SHARED_PREFS_SIZE", 0);
            break;
        }
        // The preset values are committed before lockdown is cleared in a separate commit, so
        // lockdown=false is only ever seen after the values are stored.
        sped.commit();
        sped.putBoolean("lockdown", false).commit();
    }

    /**
     * Returns the text before the first '|': "Glow|#ff000d26|..." gives "Glow". Returns null when
     * the string has no '|'.
     */
    private String getProfileName(String preferenceString) {
        String result = null;
        int slashPrefixIndex = preferenceString.indexOf("|");
        if(slashPrefixIndex != -1) {
            result = preferenceString.substring(0, slashPrefixIndex);
        }
        return result;
    }

    /**
     * Menu.FIRST is 1 and Menu.NONE is 0, so the item ids used here are 3, 5, 2, 4, 8 (REPLACE_ID)
     * and 6 (refresh thumbnail). No two are equal, which keeps the switch cases in the menu
     * handlers distinct.
     */
    private static final int DELETE_ID = Menu.FIRST + 2;
    private static final int RESTORE_FACTORY_ID = Menu.FIRST + 4;
    private static final int APPLY_COLOR_ID = DELETE_ID - 1;
    private static final int DELETE_ALL_ID = RESTORE_FACTORY_ID - 1;
    /**
     * Set in onContextItemSelected and read later by replaceWithCurrent and deleteSingleConfirm
     * when their confirmation dialogs return.
     */
    private int clickPosition = -1;

    /**
     * Offers three actions; each one acts on the row stored in clickPosition when it is chosen.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.setHeaderTitle("Theme Actions");
        int order = Menu.NONE;
        menu.add(0, REPLACE_ID, order++, "Replace with current");
        menu.add(0, DELETE_ID, order++, "Delete theme");
        menu.add(0, MENU_ID_REFRESH_THUMBNAIL, order++, "Refresh thumbnail");
    }

    /**
     * A new EditText is created for each Keep dialog, and createCheckName reads whichever one was
     * made last.
     */
    private EditText mNameEdit;


    /**
     * Rejects empty names, and names containing '|' because that character separates the fields of
     * the profile string. Otherwise it checks for duplicates and then saves.
     */
    private void createCheckName() {
        String profileName = mNameEdit.getText().toString();
        if(profileName.length() == 0) {
            Toast.makeText(this, "Name must not be blank.", Toast.LENGTH_SHORT).show();
        } else if(profileName.indexOf("|") != -1) {
            Toast.makeText(this, "Names may not contain |.", Toast.LENGTH_SHORT).show();
        } else {
            int numItems = items.size();
            // Duplicate names are rejected, so each theme keeps a name of its own.
            for(int i = 0; i < numItems; i++) {
                ColorProfile2 p = items.get(i);
                if(profileName.equals(p.name)) {
                    Toast.makeText(this, "That name is already used.", Toast.LENGTH_SHORT).show();
                    return;
                }
            }
            createWithName(profileName);
        }
    }
    
    /**
     * Stops the image loader's thread and releases the adapter's pixel buffer before the activity
     * tears down.
     */
    @Override
    public void onDestroy() {
        adapter.imageLoader.stopThread();
        destroyPixelBuffer();
        super.onDestroy();
    }
    public void destroyPixelBuffer() {
        if(adapter != null) {
            adapter.destroyPixelBuffer();
        }
    }

    /**
     * The new theme's key is "CPX" followed by the current millisecond count, which passes
     * refresh's "CPX" filter.
     */
    private void createWithName(String profileName) {
        long currentTime = System.currentTimeMillis();
        String fileName = "CPX" + currentTime;
        mainProfile.name = profileName;
        String prefValue = mainProfile.getPrefString();
        ColorProfile2 cp = new ColorProfile2(fileName, prefValue);
        // The list is updated and sorted before any preference is written, so the row appears even
        // if the settings copy below fails.
        items.add(cp);
        adapter.sort(ColorProfile2.sColorProfileComparator);
        Editor ed = mActivityPrefs.edit();
        ed.putString(fileName, prefValue);
        ed.commit();
        try {
            SharedPreferences sp = getSharedPreferences(fileName, 0);
            Editor sped = sp.edit();
            // Only Integer, String and Boolean values are copied; other value types, and keys
            // containing "CPX", are left out of the new theme file.
            Map<String,?> prefMap = mPrefs.getAll();
            Set<String> keys = prefMap.keySet();
            for (String key: keys) {
                if(key.indexOf("CPX") == -1) {
                    Object pref = prefMap.get(key);
                    if(pref instanceof Integer) {
                        sped.putInt(key, (Integer)pref);
                    } else if(pref instanceof String) {
                        sped.putString(key, (String)pref);
                    } else if(pref instanceof Boolean) {
                        sped.putBoolean(key, (Boolean)pref);
                    }
                }
            }
            sped.commit();
        } catch(Exception e) {
            Toast.makeText(this, "Whoops. ", Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }
    

    /**
     * Only the Keep button is handled here; taps on list rows arrive through onItemClick instead.
     */
    @Override
    public void onClick(View v) {
        if(v == saveButton) {
            if(mIsPro) {
	            // The pre-increment moves maxProfileIndex up at the moment the dialog opens,
	            // whether or not the user keeps the theme.
	            String newName = PREFIX_PROFILE_NAME + ++maxProfileIndex;
	            mNameEdit = new EditText(this);
	            mNameEdit.setText(newName);
	            
	            AlertDialog.Builder builder = new AlertDialog.Builder(this);
	            builder.setTitle("Name this theme");
	            builder.setView(mNameEdit);
	            builder.setCancelable(true);
	            builder.setPositiveButton("Keep", new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int id) {
	                   createCheckName();
	                }
	            });
	            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int id) {
	                    dialog.cancel();
	                }
	            });
	    
	            final AlertDialog alert = builder.create();
	            mNameEdit.selectAll();
	            // When the name field gains focus, the dialog's window is asked to keep the soft
	            // keyboard visible, so the preselected name can be typed over at once.
	            mNameEdit.setOnFocusChangeListener(new OnFocusChangeListener() {
	                @Override
	                public void onFocusChange(View v, boolean hasFocus) {
	                    if(hasFocus) {
	                        alert.getWindow().setSoftInputMode(
	                              WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
	                    }
	                }
	            });
	            alert.show();
            } else {
            	Util.showPro(this);
            }
        }
    }

    /**
     * Only presets can be pro-gated, because the check goes through DefaultPref.isPro with the
     * row's key.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    	ColorProfile2 prof = items.get(position);
    	boolean isProTheme = DefaultPref.isPro(prof.prefName);
    	if(!mIsPro && isProTheme) {
    		Util.showPro(this);
    	} else {
    		setProfileAndExit(prof);
    	}
    }
    
    /**
     * The Handler and Runnable together delay applying a theme; the Runnable reads mCachedProfile
     * when it fires, not when it was posted.
     */
    private final Handler mHandler = new Handler();
    private final Runnable mSetRunnable = new Runnable() {
        public void run() {
            setProfileAndExitDelayed(mCachedProfile);
        }
    };
    private ColorProfile2 mCachedProfile;
    /**
     * Removing the pending run before posting means that taps on several themes within 500 ms
     * apply only the last one.
     */
    public void setProfileAndExit(ColorProfile2 p) {
        mCachedProfile = p;
        Toast.makeText(this, "Applying settings...", Toast.LENGTH_SHORT).show();
        mHandler.removeCallbacks(mSetRunnable);
        mHandler.postDelayed(mSetRunnable, 500);
    }    
    /**
     * Replaces the live settings with the theme's settings. It then records the theme title,
     * reports RESULT_OK and finishes, even if the copy threw.
     */
    public void setProfileAndExitDelayed(ColorProfile2 p) {
        Logger.i("TAG", "### " + p.name);
        try {
            Editor medit = mPrefs.edit();
            // clear() in an edit is applied before that edit's puts, so this commit leaves the
            // default preferences empty except for lockdown=true.
            medit.clear();
            medit.putBoolean("lockdown", true);
            medit.commit();
            SharedPreferences sp = getSharedPreferences(p.prefName, 0);
            Map<String,?> prefMap = sp.getAll();
            Set<String> keys = prefMap.keySet();
            for (String key: keys) {
                // The theme file's own flags are skipped, so that lockdown is driven only by this
                // method.
                if(!key.equals("lockdown") && !key.equals("ignore")) {
                    Object pref = prefMap.get(key);
                    MyPrefEnums.PrefEnum lgp;
                    // A key that is not a MyPrefEnums.PrefEnum name is written as true whatever
                    // its stored value was; a key such as "HANDLED_LEGACY" from the presets
                    // arrives this way.
                    try {
                        lgp = MyPrefEnums.PrefEnum.valueOf(key);
                    } catch(Exception e) {
                        try {
                          medit.putBoolean(key, true);
                        } catch(Exception e2) {
                            continue;
                        }
                        continue;
                    }
                    // Only values that differ from the enum's default are written. Because the
                    // file was cleared, a default value is represented by the key being absent.
                    if(pref instanceof Integer) {
                        int val = (Integer)pref;
                        if(val != lgp.defInt) {
                            medit.putInt(key, val);
                        }
                    } else if(pref instanceof String) {
                        String val = (String)pref;
                        Logger.w("TAG", key + ", " + val + ", " + lgp.defString);
                        if(!val.equals(lgp.defString)) {
                            medit.putString(key, val);
                        }
                    } else if(pref instanceof Boolean) {
                        boolean val = (Boolean)pref;
                        Logger.w("TAG", key + ", " + val + ", " + lgp.defBool);
                        if(val != lgp.defBool) {
                            medit.putBoolean(key, val);
                        }
                    } else {
                        Logger.e("TAG", "** couldn't copy " + key + ": " + pref.toString() + " (" + pref.getClass().toString() + ")");
                    }
                }
            }
            // The values are committed first and lockdown is cleared in a second commit, matching
            // the order used by applyFromPreset.
            medit.commit();
            medit.putBoolean("lockdown", false);
            medit.commit();
            Util.setRecentThemeTitle(p.name);
        } catch(Exception e) {
            Toast.makeText(this, "Whoops.", Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
        setResult(RESULT_OK);
        finish();
    }

    private final String EXPORT_TAG = "EXPORT";
    /**
     * Logs a DefaultPref constant line for a theme. For example, "Retro Rainbow" at index 110
     * gives RETRO_RAINBOW("CPX0000000000110", "Retro Rainbow|...", 11), since %013d pads 110 to 13
     * digits.
     */
    public void exportTitleToFile(ColorProfile2 p, int index) {
        String themeName = p.name;
        String enumName = themeName.toUpperCase(Locale.US).replace(" ", "_").replace("'", "_").replace(".", "");
        String themeId = String.format(Locale.US,"CPX%013d", index);
        exportLog(enumName + "(\"" + themeId + "\", \"" + themeName + "|#ff000d26|#ffffffff|-#00FF00|-#FF0000|-#FFFF00|true|true\", " + THEME_VERSION + "),");
    }
    
    /**
     * Logs a switch case in the form used by applyFromPreset, holding one put line for each
     * setting that differs from its enum default.
     */
    public void exportToFile(ColorProfile2 p) {
        String themeName = p.name;
        String enumName = themeName.toUpperCase(Locale.US).replace(" ", "_").replace("'", "_").replace(".", "");
        exportLog(" // " + themeName);
        exportLog(" case " + enumName + ":");
        exportLog(" {");
        try {
            SharedPreferences sp = getSharedPreferences(p.prefName, 0);
            Map<String,?> prefMap = sp.getAll();
            Set<String> keys = prefMap.keySet();
            for (String key: keys) {
                if(!key.equals("lockdown") && !key.equals("ignore")) {
                    Object pref = prefMap.get(key);
                    MyPrefEnums.PrefEnum lgp;
                    try {
                        lgp = MyPrefEnums.PrefEnum.valueOf(key);
                    } catch(Exception e) {
                        // For keys outside the enum, only a stored true is emitted; a false is
                        // skipped, and a value that is not a Boolean fails the cast and is
                        // dropped.
                        try {
                          boolean val = (Boolean)pref;
                          if(val) {
                              exportLog(" sped.putBoolean(\"" + key + "\", true);");
                          }                          
                        } catch(Exception e2) {
                            continue;
                        }
                        continue;
                    }
                    // Only String values are wrapped in quotes; Int and Boolean values are written
                    // bare, using pref.toString().
                    String className = "";
                    boolean putBack = false;
                    String strVal = pref.toString();
                    Logger.e(EXPORT_TAG, "copying " + key + ": " + pref.toString() + " (" + pref.getClass().toString() + ")");
                    if(pref instanceof Integer) {
                        int val = (Integer)pref;
                        Logger.w(EXPORT_TAG, key + ", " + val + ", " + lgp.defInt);
                        if(val != lgp.defInt) {
                            className = "Int";
                            putBack = true;
                        }
                    } else if(pref instanceof String) {
                        String val = (String)pref;
                        Logger.w(EXPORT_TAG, key + ", " + val + ", " + lgp.defString);
                        if(!val.equals(lgp.defString)) {
                            className = "String";
                            strVal = "\"" + strVal + "\"";
                            putBack = true;
                        }
                    } else if(pref instanceof Boolean) {
                        boolean val = (Boolean)pref;
                        Logger.w(EXPORT_TAG, key + ", " + val + ", " + lgp.defBool);
                        if(val != lgp.defBool) {
                            className = "Boolean";
                            putBack = true;
                        }
                    } else {
                        exportLog("couldn't copy " + key + ": " + pref.toString() + " (" + pref.getClass().toString() + ")");
                    }
                    if(putBack) {
                        exportLog(" sped.put" + className + "(\"" + key + "\", " + strVal + ");");
                    }
                }
            }
            exportLog(" break;");
            exportLog(" }");
        } catch(Exception e) {
            Toast.makeText(this, "Whoops.", Toast.LENGTH_SHORT).show();
            Logger.e(EXPORT_TAG, "### Whoops", e);
        }
    }
    
    /**
     * Every export line goes to the log under the EXPORT tag with a "### " prefix; nothing is
     * written to a file.
     */
    private void exportLog(String stuff) {
        Logger.i(EXPORT_TAG, "### " + stuff);
    }
    

    /**
     * Deletes the clicked theme and then saves the current settings under its name. The new entry
     * gets a new "CPX" time key, so a replaced preset is no longer tied to its DefaultPref key.
     */
    public void replaceWithCurrent() {
        ColorProfile2 prof = items.get(clickPosition);
        String profileName = prof.name;
        deleteSingleConfirm();
        createWithName(profileName);
    }
    
    /**
     * Relies on clickPosition still pointing at the row that was long-pressed when the
     * confirmation dialog opened.
     */
    public void deleteSingleConfirm() {
        ColorProfile2 prof = items.get(clickPosition);
        Editor ed = mActivityPrefs.edit();
        try {
            Map<String,?> prefMap = mActivityPrefs.getAll();
            Set<String> keys = prefMap.keySet();
            for (String key: keys) {
                // The clicked theme's list entry is found by its key, since the shown name may
                // carry " (PRO)", and removed along with its settings file. Exceptions are
                // swallowed, but the item is still dropped from the list shown.
                if(key.indexOf("CPX") != -1) {
                    if(key.equals(prof.prefName)) {
                        ed.remove(key);
                        SharedPreferences sp = getSharedPreferences(key, 0);
                        sp.edit().clear().commit();
                        break;
                    }
                }
            }
        } catch(Exception e) {
        }
        ed.commit();
        items.remove(prof);
        adapter.refreshThumbnail(prof);
        adapter.sort(ColorProfile2.sColorProfileComparator);
    }

    /**
     * Only "CPX" entries are removed; the version keys stay. Refresh therefore does not reinstall
     * presets until Restore defaults removes KEY_THEME_VERSION.
     */
    public void deleteAllConfirm() {
        Editor ed = mActivityPrefs.edit();
        Map<String,?> prefMap = mActivityPrefs.getAll();
        Set<String> keys = prefMap.keySet();
        for (String key: keys) {
            if(key.indexOf("CPX") != -1) {
                ed.remove(key);
                try {
                    SharedPreferences sp = getSharedPreferences(key, 0);
                    sp.edit().clear().commit();
                } catch(Exception e) {
                }
            }
        }
        ed.commit();
        items.clear();
        adapter.clearCache(true);
        adapter.sort(ColorProfile2.sColorProfileComparator);
    }

    /**
     * Removes the key "1" and every preset's list entry, and clears each preset's settings file.
     * It then empties the shown list without rereading the others.
     */
    public void deleteDefaults() {
        Editor ed = mActivityPrefs.edit();
        ed.remove("1");
        for (DefaultPref dp : DefaultPref.values()) {
            String prefFileName = dp.mNameFile;
            if(prefFileName.indexOf("CPX") != -1) {
                ed.remove(prefFileName);
                try {
                    SharedPreferences sp = getSharedPreferences(prefFileName, 0);
                    sp.edit().clear().commit();
                } catch(Exception e) {
                }
            }
        }
        ed.commit();
        items.clear();
        adapter.sort(ColorProfile2.sColorProfileComparator);
    }
 
    /**
     * Stores the row position for the dialog callbacks; delete and replace run only once the user
     * confirms.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;

        // reset the item clicked
        clickPosition = -1;

        // get the info about which item was clicked
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
        clickPosition = info.position;

        // The row is fetched here only for the dialog titles and the direct actions; the confirmed
        // callbacks fetch it again through clickPosition.
        ColorProfile2 prof = items.get(clickPosition);

        switch (item.getItemId()) {
        case APPLY_COLOR_ID: {
            setProfileAndExit(prof);
            break;
        }
        case REPLACE_ID: {
            new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert)
            .setTitle("Replace '" + prof.name + "'")
            .setMessage("Are you sure you want to replace this theme with the current settings?")
            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {				
                @Override
                public void onClick(DialogInterface dialog, int which) 
                {
                    replaceWithCurrent();
                }
            })
            .setNegativeButton("No", null)
            .show();
            break;
        }
        case DELETE_ID: {
            new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert)
            .setTitle("Delete '" + prof.name + "'")
            .setMessage("Are you sure you want to delete this theme?")
            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {				
                @Override
                public void onClick(DialogInterface dialog, int which) 
                {
                    deleteSingleConfirm();
                }
            })
            .setNegativeButton("No", null)
            .show();
            break;
        }
        // Acts at once, with no confirmation, and leaves the stored settings untouched.
        case MENU_ID_REFRESH_THUMBNAIL: {
            adapter.refreshThumbnail(prof);
            break;
        }
        default: {
            handled = super.onContextItemSelected(item);
            break;
        }
        }
        return handled;
    }
    
    /**
     * Both options are always shown, to pro and non-pro users alike.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, DELETE_ALL_ID, 3, "Delete all themes")
        .setIcon(android.R.drawable.ic_menu_delete);
        
        menu.add(0, RESTORE_FACTORY_ID, 4, "Restore defaults")
        .setIcon(android.R.drawable.ic_menu_add);
        
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        
        // process just the items we know about
        switch(item.getItemId()) {
        case DELETE_ALL_ID: {
            new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert)
            .setTitle("Delete All Themes")
            .setMessage("Are you sure you want to delete all themes forever?")
            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {				
                @Override
                public void onClick(DialogInterface dialog, int which) 
                {
                    deleteAllConfirm();
                }
            })
            .setNegativeButton("No", null)
            .show();
            break;
        }
        case RESTORE_FACTORY_ID: {
            // With KEY_THEME_VERSION gone, addDefaultProfiles reads the stored version as 0 and
            // reinstalls every missing preset. Existing entries, and the legacy version, are left
            // as they are.
            Editor actEd = mActivityPrefs.edit();
            actEd.remove(KEY_THEME_VERSION);
            actEd.commit();
            refresh();
            break;
        }
        default: {
            handled = false;
            break;
        }
        }
        return handled;
    }
}
