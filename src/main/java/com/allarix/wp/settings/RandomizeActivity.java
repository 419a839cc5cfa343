/*
 * Extends the library randomize screen with a button that picks the auto-switch interval. The
 * button opens a list dialog of interval names. Choosing one stores the matching value string
 * under the interval key and rewrites the button label.
 */
package com.allarix.wp.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.allarix.fracturelib.R;
import com.allarix.wp.lib.gl.IRandomizeActivity;
import com.allarix.wp.lib.gl.JokoEnum;
import com.allarix.wp.lib.gl.Util;
import com.allarix.wp.settings.MyPrefEnums.PrefEnum;

public class RandomizeActivity extends IRandomizeActivity {
	
	private Button mTimingButton;
	private String[] mTimingNames;
	private String[] mTimingValues;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		mTimingButton = (Button)this.findViewById(R.id.random_switch_interval_button);
		mTimingButton.setOnClickListener(mTimingClickListener);
		
		// Both arrays must be loaded before refreshTimingLabel below, which indexes into the
		// names.
		mTimingNames = this.getResources().getStringArray(R.array.intervalNames);
		mTimingValues = this.getResources().getStringArray(R.array.intervalValues);
		
		// The stored value is used as an index into the names array, so the label is right only
		// while each value string equals its position; a value past the array end throws.
		int timing = Util.getIntFromString(mPrefs, PrefEnum.SHARED_PREFS_AUTO_SWITCH_INTERVAL);
		refreshTimingLabel(timing);
	}
	
	private View.OnClickListener mTimingClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			AlertDialog.Builder builder = new AlertDialog.Builder(RandomizeActivity.this);
			builder.setTitle("Switch Interval");
			builder.setItems(mTimingNames, listener);
			AlertDialog alert = builder.create();			
			alert.show();
		}
	};	
	
	DialogInterface.OnClickListener listener =
			new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// which is the tapped row and picks both the stored value and the label; commit
				// writes synchronously.
				mPrefs.edit().putString(PrefEnum.SHARED_PREFS_AUTO_SWITCH_INTERVAL.getName(), 
						mTimingValues[which]).commit();
				refreshTimingLabel(which);
			}
	};
	
	protected void refreshTimingLabel(int which) {
		mTimingButton.setText("Auto Switch\n" + mTimingNames[which]);
	}

	@Override
	protected JokoEnum.IJokoPref[] getPrefEnums() {
		return PrefEnum.values();
	}

	/**
	 * Static entry point that runs the base-class randomizing over every PrefEnum constant without
	 * opening this screen.
	 */
	public static void randomizeStuff(Context c) {
		doRandomize(c, PrefEnum.values());
	}

}
