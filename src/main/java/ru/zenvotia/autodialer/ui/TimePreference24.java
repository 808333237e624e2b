/*
 * Time-of-day setting edited in a 24-hour TimePicker dialog and stored as an "H:M" string.
 * onSetInitialValue loads the saved or default text and splits it into lastHour and lastMinute.
 * onBindDialogView copies those into the picker. onDialogClosed reads the picker back, asks the
 * change listener and persists the new text.
 */
package ru.zenvotia.autodialer.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TimePicker;

import androidx.core.content.ContextCompat;

import ru.zenvotia.autodialer.R;

public class TimePreference24 extends DialogPreference {

	private int lastHour=0;
	private int lastMinute=0;
	private TimePicker picker=null;
	private Drawable icon;
	private String time;
	private int iconResId;

	public TimePreference24(Context ctxt, AttributeSet attrs) {
		super(ctxt, attrs);

		setPositiveButtonText(R.string.set);
		setNegativeButtonText(android.R.string.cancel);

	}

	
	/**
	 * Splits on the colon and parses the first piece, so "07:30" gives 7; a non-numeric first
	 * piece throws NumberFormatException.
	 */
	private static int parseHour(String value) {
		String [] pieces=value.split(":");
		
		return(Integer.parseInt(pieces[0]));
	}
	
	/**
	 * Parses the piece after the colon, so "07:30" gives 30; text with no colon throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private static int parseMinute(String value) {
		String [] pieces=value.split(":");
		
		return(Integer.parseInt(pieces[1]));
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		// With the resource id cleared, the icon shows only if a drawable is already held;
		// otherwise the view is set to GONE.
		iconResId = 0;
		ImageView iconView = view.findViewById(R.id.icon);

		if (iconView != null) {
			if (iconResId != 0 || icon != null) {
				if (icon == null) {
					icon = ContextCompat.getDrawable(getContext(), iconResId);
				}
				if (icon != null) {
					iconView.setImageDrawable(icon);
				}
			}
			iconView.setVisibility(icon == null ? View.GONE : View.VISIBLE);
		}

	}


	@Override
	protected void onBindDialogView(View v) {
		super.onBindDialogView(v);

		// picker exists only after onCreateDialogView, which the dialog runs before binding.
		picker.setCurrentHour(lastHour);
		picker.setCurrentMinute(lastMinute);
	}

    @Override
	protected View onCreateDialogView() {
		picker=new TimePicker(getContext());
		picker.setIs24HourView(true);

		return(picker);
	}
	
	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
		
		if (positiveResult) {
			lastHour=picker.getCurrentHour();
			lastMinute=picker.getCurrentMinute();
			
			// Written unpadded, so hour 7 and minute 5 give "7:5", which parseHour and parseMinute
			// read back as the same pair.
			String time=String.valueOf(lastHour)+":"+String.valueOf(lastMinute);
			
			if (callChangeListener(time)) {
				persistString(time);
			}
		}
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		return (a.getString(index));
}

	@Override
	protected void onSetInitialValue(final boolean restore, final Object defaultValue) {

		time = null;
		
		if (restore) {
			if (defaultValue == null) {
				// When there is neither a saved value nor an XML default, midnight is used.
				time = getPersistedString("00:00");
			} else {
				time = getPersistedString(defaultValue.toString());
			}
		} else {
			// When not restoring, the default is used as is and must be non-null.
			time = defaultValue.toString();
		}
	    
		lastHour = parseHour(time);
	    lastMinute = parseMinute(time);

	}

}
