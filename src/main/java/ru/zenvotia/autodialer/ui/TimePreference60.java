/*
 * Duration setting in minutes and seconds, edited in a SecondsPicker dialog and stored as an "M:S"
 * string. onSetInitialValue splits the saved or default text into the minutes and seconds fields.
 * onBindDialogView pushes them into the picker. onDialogClosed reads the picker, asks the change
 * listener and persists the result.
 */
package ru.zenvotia.autodialer.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import ru.zenvotia.autodialer.R;

import pickers.SecondsPicker;

public class TimePreference60 extends DialogPreference {

	private int seconds = 0;
	private int minutes = 0;
	private SecondsPicker picker=null;
	private Drawable icon;
	private String time;
	private int iconResId;

	public TimePreference60(Context ctxt, AttributeSet attrs) {
		super(ctxt, attrs);

		setPositiveButtonText(R.string.set);
		setNegativeButtonText(android.R.string.cancel);

	}

	/**
	 * Parses the piece after the colon, so "1:45" gives 45 seconds; text with no colon throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private static int parseSeconds(String value) {
		String [] pieces=value.split(":");
		
		return(Integer.parseInt(pieces[1]));
	}

	/**
	 * Parses the piece before the colon, so "1:45" gives 1 minute.
	 */
	private static int parseMinutes(String value) {
		String [] pieces=value.split(":");
		
		return(Integer.parseInt(pieces[0]));
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		// With the resource id cleared, the icon shows only if a drawable is already held;
		// otherwise the view is set to GONE.
		iconResId = 0;
		ImageView iconView = (ImageView) view.findViewById(R.id.icon);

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
		picker.setCurrentMinute(minutes);
		picker.setCurrentSecond(seconds);
	}

    @Override
	protected View onCreateDialogView() {
		picker=new SecondsPicker(getContext());

		return(picker);
	}
	
	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
		
		if (positiveResult) {
			minutes=picker.getCurrentMinute();
			seconds =picker.getCurrentSeconds();
			
			// Unpadded, so 0 minutes and 5 seconds become "0:5", which parses back to the same
			// pair.
			String time=String.valueOf(minutes)+":"+String.valueOf(seconds);
			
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
				// When there is neither a saved value nor an XML default, zero minutes and zero
				// seconds are used.
				time = getPersistedString("00:00");
			} else {
				time = getPersistedString(defaultValue.toString());
			}
		} else {
			// When not restoring, the default is used as is and must be non-null.
			time = defaultValue.toString();
		}
	    
		seconds = parseSeconds(time);
		minutes = parseMinutes(time);

	}

}
