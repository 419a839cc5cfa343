/*
 * Reads the minimum and maximum from XML attributes, restores or defaults the stored int, and
 * shows it on a slider offset by the minimum. The slider value is persisted when the dialog is
 * confirmed and the change listener accepts it.
 */
package com.allarix.wp.lib.gl;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * An int setting from minimum to maximum, chosen with a slider in a dialog.
 */
public class MySeekBarPreference extends DialogPreference implements SeekBar.OnSeekBarChangeListener {
	private final int mMin;
	private final int mMax;
	private int mValue;
	private SeekBar mBar;
	private TextView mCur;

	public MySeekBarPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MySeekBarPreference);
		mMin = a.getInt(R.styleable.MySeekBarPreference_minimum, 0);
		mMax = a.getInt(R.styleable.MySeekBarPreference_maximum, 100);
		a.recycle();
		// Holds the minimum until onSetInitialValue replaces it.
		mValue = mMin;
		setDialogLayoutResource(R.layout.slider_preference_widget);
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		// A default missing from the XML falls back to the minimum.
		return a.getInt(index, mMin);
	}

	@Override
	protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
		mValue = restorePersistedValue ? getPersistedInt(mValue) : (Integer) defaultValue;
	}

	@Override
	protected void onBindDialogView(View view) {
		super.onBindDialogView(view);
		mBar = (SeekBar) view.findViewById(R.id.slider_bar);
		mCur = (TextView) view.findViewById(R.id.slider_cur);
		// The bar runs from 0 to max - min; with min 10 and max 50 it spans 0 to 40, and a stored
		// 70 is clamped to 50, giving progress 40.
		mBar.setMax(mMax - mMin);
		mBar.setProgress(Math.max(mMin, Math.min(mMax, mValue)) - mMin);
		mBar.setOnSeekBarChangeListener(this);
		mCur.setText(String.valueOf(mMin + mBar.getProgress()));
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		int value = mMin + mBar.getProgress();
		// Nothing is saved on cancel or when a change listener returns false.
		if (positiveResult && callChangeListener(value)) {
			mValue = value;
			persistInt(value);
		}
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		mCur.setText(String.valueOf(mMin + progress));
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}
}
