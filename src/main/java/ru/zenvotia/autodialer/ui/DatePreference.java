/*
 * Date setting shown as a dialog holding a DatePicker and stored as a string preference. The
 * framework calls onSetInitialValue to load the saved text, onCreateDialogView and
 * onBindDialogView to build and fill the picker, and onDialogClosed to read the chosen day.
 * onDialogClosed reformats that day with the pattern from DateFormatPrefs and persists it once the
 * change listener agrees. Summary text is kept in a field of its own rather than in the base
 * preference.
 */
package ru.zenvotia.autodialer.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.DatePicker;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import ru.zenvotia.autodialer.R;

import helpers.DateFormatPrefs;
import helpers.Logger;

public class DatePreference extends DialogPreference {

	private int dayOfMonth = 0;
	private int month=0;
	private int year=0;
	private DatePicker picker=null;
	private String dateValue;

	private CharSequence summary;

	public DatePreference(Context ctxt, AttributeSet attrs) {
		super(ctxt, attrs);


		setPositiveButtonText(R.string.set);
		setNegativeButtonText(android.R.string.cancel);

	}

	private static int getDayOfMonth(Calendar date) {
		return date.get(Calendar.DAY_OF_MONTH);
	}
	
	private static int getMonth(Calendar date) {
		return date.get(Calendar.MONTH) + 1 ; //to get like "1", not like "0"
	}

	private static int getYear(Calendar date) {
		return date.get(Calendar.YEAR);
	}

	@Override
	public CharSequence getSummary() {
		return summary;
	}

	@Override
	protected void onBindDialogView(View v) {
		super.onBindDialogView(v);

		// The picker takes a zero-based month, so the one-based field is shifted back; a stored
		// month 3 opens on index 2.
		picker.updateDate(year, month - 1, dayOfMonth);
	}

    @Override
	protected View onCreateDialogView() {
		picker=new DatePicker(getContext());
		picker.setCalendarViewShown(false);	//DatePicker Calendar display

		// Epoch-millisecond limits bound the range the user can pick from.
		picker.setMinDate(1462395600000L);
		picker.setMaxDate(2018466000000L);


		// The fields are reset to today here, so each time the dialog is built it opens on the
		// current date rather than the persisted value.
		Calendar date = Calendar.getInstance();
		year = getYear(date);
		month = getMonth(date);
		dayOfMonth = getDayOfMonth(date);
		
		return(picker);
	}
	
	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
		if (positiveResult) {
			year = picker.getYear();
			month = picker.getMonth() + 1; //because it is from 0
			dayOfMonth = picker.getDayOfMonth();

			// Built unpadded: month 3 and day 7 give "-3-7". Parsing with yyyy-MM-dd still accepts
			// one-digit fields between the dashes.
			String myPreferenceDate = (String.valueOf(year)
					+ "-" + String.valueOf(month) + "-" + String.valueOf(dayOfMonth));

			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
			Date myDate = null;
			try {
				myDate = formatter.parse(myPreferenceDate);
			} catch (ParseException e) {
				Logger.error(e.getMessage());
			}
			// The parsed date is rewritten in the user's chosen pattern, and that form is what
			// gets persisted.
			SimpleDateFormat timeFormat = new SimpleDateFormat(DateFormatPrefs.getDateFormat(getContext()), Locale.ENGLISH);
			// If parsing failed, the raw text is kept only when it holds a digit other than zero;
			// otherwise dateValue keeps its previous value.
			if (myDate!=null) {
				myPreferenceDate = timeFormat.format(myDate);
				dateValue = myPreferenceDate;
			}
			else {
				// not set value
				if (!myPreferenceDate.replaceAll("-","").replaceAll("0","").equalsIgnoreCase("")) dateValue = myPreferenceDate;
			}
			
			// The listener may veto the change, which skips persisting, though the fields above
			// already hold the new date.
			if (callChangeListener(dateValue)) {
				persistString(dateValue);
			}
		}
	}

	@Override
	protected void onSetInitialValue(final boolean restore, final Object defaultValue) {

		dateValue = null;

		if (restore) {
			// The saved date is read back. With no default, only a missing saved value falls back
			// to today's date as yyyy-MM-dd in the device locale, not the user's display pattern.
			if (defaultValue == null) {
				// если в defaultValue ошибка, тогда установим в строку с датой - Текущую дату
				// получаем текущую дату
				Calendar cal = Calendar.getInstance();
				cal.setTimeInMillis(System.currentTimeMillis());
				dateValue = getPersistedString(new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(cal.getTime()));
			} else {
			dateValue = getPersistedString(defaultValue.toString());
			}
		} else {
			// When not restoring, the default is used as is and must be non-null.
			dateValue = defaultValue.toString();
		}

	}
	
	@Override
	public void setSummary(CharSequence summary) {
		// Null-safe comparison, so listeners are notified only on a real change, including a
		// switch to or from null.
		if ((summary == null && this.summary != null)
				|| (summary != null && !summary.equals(this.summary))) {
			this.summary = summary;
			notifyChanged();
		}
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		// Supplies the XML default as a string, which onSetInitialValue then receives.
		return (a.getString(index));
}
}
