/*
 * Shows a dialog around a TimePickerRepetitions for hours and minutes, and reports the chosen
 * interval through RepetitionSetListener. The public constructor takes a theme; the shorter one
 * passes 0. Each takes the construction steps in the same order: buttons, layout, then the picker
 * with its initial values. onTimeChanged keeps the title current, and onClick sends one callback
 * for the positive or neutral button. Only hour and minute are saved and restored.
 */
package ru.zenvotia.autodialer.ui

import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Window

import androidx.appcompat.app.AlertDialog

import ads.appodeal.Logger

import ru.zenvotia.autodialer.R

import java.util.Calendar

/**
 * A dialog that prompts the user for a repetition interval using a
 * TimePickerRepetitions.
 */
class RepetitionPicker : AlertDialog, DialogInterface.OnClickListener, TimePickerRepetitions.TimePickerRepetitionsOnTimeChangedListener {
    /**
     * Source of the values read in onClick and onSaveInstanceState.
     */
    private val mTimePicker: TimePickerRepetitions
    /**
     * Nullable through the theme constructor; when null, onClick reports nothing.
     */
    private val mCallback: RepetitionSetListener?
    private val mCalendar: Calendar

    private val mInitialHourOfDay: Int
    private val mInitialMinute: Int
    /**
     * @param context Parent.
     * @param theme the theme to apply to this dialog
     * @param callBack How parent is notified.
     * @param hourOfDay The initial hour.
     * @param minute The initial minute.
     */
    constructor(
        context: Context, theme: Int,
        callBack: RepetitionSetListener?, hourOfDay: Int, minute: Int
    ) : super(context, theme) {
        mCallback = callBack
        mInitialHourOfDay = hourOfDay
        mInitialMinute = minute
        // Requested before any view is set on the dialog.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        mCalendar = Calendar.getInstance()
        // The first title uses the initial values; later titles come from onTimeChanged.
        updateTitle(mInitialHourOfDay, mInitialMinute)
        // Negative has no listener, so it only dismisses; positive and neutral reach onClick.
        setButton(DialogInterface.BUTTON_POSITIVE, context.getText(R.string.time_set), this)
        setButton(DialogInterface.BUTTON_NEGATIVE, context.getText(android.R.string.cancel), null as DialogInterface.OnClickListener?)
        setButton(
            DialogInterface.BUTTON_NEUTRAL,
            context.getText(R.string.zero_time),
            this
        )
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = inflater.inflate(R.layout.repetition_picker_dialog, null)
        setView(view)
        // Looked up inside the inflated view, so the view must hold InputRepetitionPicker.
        mTimePicker = view.findViewById(R.id.InputRepetitionPicker)
        Logger.debug("DDN_1 mInitialHourOfDay=$mInitialHourOfDay mInitialMinute=$mInitialMinute ")
        mTimePicker.currentHour = mInitialHourOfDay
        mTimePicker.currentMinute = mInitialMinute
        // Attached after the initial values are written, so those writes don't call back into this
        // dialog.
        mTimePicker.setOnTimeChangedListener(this)
    }

    /**
     * @param context Parent.
     * @param callBack How parent is notified.
     * @param hourOfDay The initial hour.
     * @param minute The initial minute.
     */
    constructor(
        context: Context, callBack: RepetitionSetListener, hourOfDay: Int,
        minute: Int
    ) : this(context, 0, callBack, hourOfDay, minute) {
    }

    /**
     * Puts spaces between each number and its unit, e.g. (2, 30) gives "… 02 hours 30 min".
     */
    private fun updateTitle(hour: Int, minute: Int) {
        val hh = String.format("%02d", hour)
        val mm = String.format("%02d", minute)
        setTitle(
            context.getString(R.string.repeat_repetition) + " " + hh + " " + context.getString(R.string.hours) + " "
                    + mm + " " + context.getString(R.string.min) + " "
        )
    }

    override fun onClick(dialog: DialogInterface, which: Int) {
        Logger.withTag("DurPicker2")
        Logger.debug("DDN__ onClick which=$which")
        if (mCallback != null) {
            mTimePicker.clearFocus()
            // Neutral reports -1 for both fields.
            if (which == DialogInterface.BUTTON_NEUTRAL) {
                mCallback.onRepetitionSet(mTimePicker, -1, -1)
            } else {
                // A -1 hour becomes 0 and a -1 minute becomes 59, e.g. (-1, -1) reports (0, 59).
                // The !! throws if the picker returns null.
                var hour: Int? = mTimePicker.currentHour
                if (hour != null && hour == -1) hour = 0
                var minute: Int? = mTimePicker.currentMinute
                if (minute != null && minute == -1) minute = 59
                mCallback.onRepetitionSet(mTimePicker, hour!!, minute!!)
            }
        }
    }

    protected override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    /**
     * A missing key reads as 0. The listener and title are set again after the values are
     * restored.
     */
    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        val hour = savedInstanceState.getInt(HOUR)
        val minute = savedInstanceState.getInt(MINUTE)
        mTimePicker.currentHour = hour
        mTimePicker.currentMinute = minute
        mTimePicker.setOnTimeChangedListener(this)
        updateTitle(hour, minute)
    }

    override fun onSaveInstanceState(): Bundle {
        val state = super.onSaveInstanceState()
        // The !! throws if the picker has no hour or minute to save.
        state.putInt(HOUR, mTimePicker.currentHour!!)
        state.putInt(MINUTE, mTimePicker.currentMinute!!)
        return state
    }

    override fun onTimeChanged(view: TimePickerRepetitions, hourOfDay: Int, minute: Int) {
        updateTitle(hourOfDay, minute)
    }

    /**
     * Changes the picker only; the title follows through onTimeChanged, if the picker reports the
     * change.
     */
    fun updateTime(hourOfDay: Int, minuteOfHour: Int) {
        mTimePicker.currentHour = hourOfDay
        mTimePicker.currentMinute = minuteOfHour
    }

    /**
     * Gets the interval; both values are -1 after the neutral button.
     */
    interface RepetitionSetListener {
        /**
         * @param view : The view associated with this listener.
         * @param hourOfDay : The hour that was set.
         * @param minute : The minute that was set.
         */
        fun onRepetitionSet(view: TimePickerRepetitions?, hourOfDay: Int, minute: Int)
    }

    /**
     * Bundle keys used by both onSaveInstanceState and onRestoreInstanceState.
     */
    companion object {
        private const val HOUR = "hour"
        private const val MINUTE = "minute"
    }
}
