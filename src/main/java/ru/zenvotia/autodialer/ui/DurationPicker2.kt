/*
 * Shows a dialog around a TimePicker for hours, minutes and seconds, and reports the chosen
 * duration through DurationSetListener. The constructor builds the buttons, inflates the layout
 * and loads the picker with the initial values. From then on, onTimeChanged keeps the title in
 * step with the picker. onClick turns a press on the positive or neutral button into one callback.
 * Picker state is saved to and restored from a Bundle under the companion keys.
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

import java.text.DateFormat
import java.util.Calendar

/**
 * A dialog that prompts the user for a duration using a
 * TimePicker.
 */
class DurationPicker2 : AlertDialog, DialogInterface.OnClickListener, TimePicker.TimePickerOnTimeChangedListener {
    /**
     * Gets the picked duration; seconds comes third, and all three values are -1 after the neutral
     * button.
     */
    interface DurationSetListener {
        /**
         * @param view : The view associated with this listener.
         * @param hourOfDay : The hour that was set.
         * @param minute : The minute that was set.
         */
        fun onDurationSet(view: TimePicker?, hourOfDay: Int, minute: Int, seconds: Int)
    }

    /**
     * Inflated in the constructor; onClick and onSaveInstanceState read from it, and updateTime
     * and onRestoreInstanceState write to it.
     */
    private val mTimePicker: TimePicker
    /**
     * May be null through the private constructor; then onClick reports nothing.
     */
    private val mCallback: DurationSetListener?
    private val mCalendar: Calendar
    private val mDateFormat: DateFormat
    /**
     * The initial values are applied to the picker and title only once, in the constructor.
     */
    private val mInitialHourOfDay: Int
    private val mInitialMinute: Int
    private val mInitialSeconds: Int
    private val mIs24HourView: Boolean

    /**
     * @param context Parent.
     * @param theme the theme to apply to this dialog
     * @param callBack How parent is notified.
     * @param hourOfDay The initial hour.
     * @param minute The initial minute.
     * @param is24HourView Whether this is a 24 hour view, or AM/PM.
     */
    private constructor(
        context: Context, theme: Int,
        callBack: DurationSetListener?, hourOfDay: Int, minute: Int,
        seconds: Int,
        is24HourView: Boolean
    ) : super(context, theme) {
        mCallback = callBack
        mInitialHourOfDay = hourOfDay
        mInitialMinute = minute
        mInitialSeconds = seconds
        mIs24HourView = is24HourView
        // Requested before any view is set on the dialog, as Window requires.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        mDateFormat = android.text.format.DateFormat.getTimeFormat(context)
        mCalendar = Calendar.getInstance()
        // Sets the title from the initial values before the picker exists; later titles come from
        // onTimeChanged.
        updateTitle(mInitialHourOfDay, mInitialMinute, mInitialSeconds)
        // Positive and neutral both go to this.onClick; negative has no listener, so it only
        // closes the dialog.
        setButton(DialogInterface.BUTTON_POSITIVE, context.getText(R.string.time_set), this)
        setButton(DialogInterface.BUTTON_NEGATIVE, context.getText(android.R.string.cancel), null as DialogInterface.OnClickListener?)
        Logger.withTag(LOGTAG)
        Logger.debug("SVF_ here 1")
        setButton(
            DialogInterface.BUTTON_NEUTRAL,
            context.getText(R.string.zero_time),
            this
        )
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = inflater.inflate(R.layout.duration_picker2_dialog, null)
        setView(view)

        // The picker is looked up in the inflated view, not in the dialog's window.
        mTimePicker = view.findViewById(R.id.InputDurationPicker)
        mTimePicker.currentHour = mInitialHourOfDay
        mTimePicker.currentMinute = mInitialMinute
        mTimePicker.setCurrentSecond(mInitialSeconds)
        mTimePicker.setIs24HourView(mIs24HourView)
        // The listener is attached after the initial values are written, so those writes never
        // reach this dialog's onTimeChanged.
        mTimePicker.setOnTimeChangedListener(this)
    }

    /**
     * Passes theme 0, which AlertDialog resolves to the context's default dialog theme; the
     * callback is non-null here.
     */
    constructor(
        context: Context, callBack: DurationSetListener, hourOfDay: Int, minute: Int,
        seconds: Int,
        is24HourView: Boolean
    ) : this(context, 0, callBack, hourOfDay, minute, seconds, is24HourView) {
    }

    override fun onClick(dialog: DialogInterface, which: Int) {
        Logger.withTag(LOGTAG)
        Logger.debug("SVF_ onClick which=$which")
        if (mCallback != null) {
            mTimePicker.clearFocus()

            if (which == DialogInterface.BUTTON_NEUTRAL) {
                // Neutral button reports -1 for every field
                mCallback.onDurationSet(mTimePicker, -1, -1, -1)
            } else {
                // A -1 hour becomes 0, and a -1 minute or second becomes 59; e.g. picker (-1, -1,
                // 30) reports (0, 59, 30). The !! throws if the picker returns null.
                var hour = mTimePicker.currentHour
                if (hour != null && hour == -1) hour = 0
                var minute = mTimePicker.currentMinute
                if (minute != null && minute == -1) minute = 59
                val sec = mTimePicker.currentSeconds
                mCallback.onDurationSet(mTimePicker, hour!!, minute!!, if (sec != -1) sec else 59)
            }
        }
    }

    /**
     * Reads the keys written by onSaveInstanceState; a missing key yields 0 or false. It rebinds
     * the listener and redraws the title.
     */
    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        val hour = savedInstanceState.getInt(HOUR)
        val minute = savedInstanceState.getInt(MINUTE)
        val seconds = savedInstanceState.getInt(SECONDS)
        mTimePicker.currentHour = hour
        mTimePicker.currentMinute = minute
        mTimePicker.setCurrentSecond(seconds)
        mTimePicker.setIs24HourView(savedInstanceState.getBoolean(IS_24_HOUR))
        mTimePicker.setOnTimeChangedListener(this)
        updateTitle(hour, minute, seconds)
    }

    override fun onSaveInstanceState(): Bundle {
        val state = super.onSaveInstanceState()
        // The !! throws if the picker has no hour or minute to save.
        state.putInt(HOUR, mTimePicker.currentHour!!)
        state.putInt(MINUTE, mTimePicker.currentMinute!!)
        state.putInt(SECONDS, mTimePicker.currentSeconds)
        state.putBoolean(IS_24_HOUR, mTimePicker.isEnabled24HourView)
        return state
    }

    /**
     * Pads each field to two digits, e.g. (1, 5, 7) gives "01", "05", "07"; -1 shows as "-1".
     */
    private fun updateTitle(hour: Int, minute: Int, seconds: Int) {
        val hh = String.format("%02d", hour)
        val mm = String.format("%02d", minute)
        val ss = String.format("%02d", seconds)
        setTitle(
            context.getString(R.string.dialog_item_duration) + " " + hh + context.getString(R.string.hours) + " "
                    + mm + context.getString(R.string.min) + " " + ss + context.getString(R.string.secs) + " "
        )
    }

    override fun onTimeChanged(view: TimePicker, hourOfDay: Int, minute: Int, seconds: Int) {
        updateTitle(hourOfDay, minute, seconds)
    }

    /**
     * Writes straight to the picker; the title changes only through what the picker reports to
     * onTimeChanged.
     */
    fun updateTime(hourOfDay: Int, minuteOfHour: Int, seconds: Int) {
        mTimePicker.currentHour = hourOfDay
        mTimePicker.currentMinute = minuteOfHour
        mTimePicker.setCurrentSecond(seconds)
    }

    /**
     * Bundle keys shared by onSaveInstanceState and onRestoreInstanceState.
     */
    companion object {
        private const val HOUR = "hour"
        private const val MINUTE = "minute"
        private const val SECONDS = "seconds"
        private const val IS_24_HOUR = "is24hour"
        private const val LOGTAG = "DurationPicker2"
    }
}
