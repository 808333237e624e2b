/*
 * Shows a time of day with seconds as hour, minute and second NumberPickers plus an AM/PM button,
 * inflated from the time_picker layout. The hour is stored as 0..23 in both modes.
 * updateHourDisplay folds it into the 1..12 picker range in 12-hour mode, and onHourChanged and
 * onAmPmClicked turn picker input back into 0..23. Property setters and picker callbacks both
 * write the fields and then report hour, minute and second to the listener. init sets that
 * listener to a no-op before the first setter, because every report reads it with !!. Saved state
 * keeps only hour and minute.
 */
package ru.zenvotia.autodialer.ui

import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.NumberPicker
import ru.zenvotia.autodialer.R
import java.text.DateFormatSymbols
import java.util.Calendar

class TimePicker @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : FrameLayout(context, attrs, defStyle) {


    /**
     * Holds the hour as 0..23 whichever display mode is active; only the hour picker ever sees
     * 1..12 values.
     */
    private var hour: Int = 0
    private var minute: Int = 0
    private var second: Int = 0

    /**
     * Set while the hour is before noon.
     */
    private var isAm: Boolean = false

    /**
     * Reports read this with !!, so it must be set before any setter or picker callback runs; init
     * installs NO_OP_LISTENER for that reason.
     */
    private var onTimeChangedListener: TimePickerOnTimeChangedListener? = null

    private val minutePicker: NumberPicker
    private val hourPicker: NumberPicker
    private val secondPicker: NumberPicker
    private val amPmButton: Button
    /**
     * AM and PM labels from the default locale's DateFormatSymbols, assigned in init; index 0 is
     * the AM string and index 1 the PM string.
     */
    private val amString: String
    private val pmString: String

    /**
     * Whether the hour picker shows 24 hours instead of AM/PM.
     */
    private var is24HourView: Boolean? = false

    /**
     * A callback interface for updating clients when some time on this view has changed.
     */
    interface TimePickerOnTimeChangedListener {
        /**
         * @param view The view associated with this listener.
         * @param hour The current hour.
         * @param minute The current minute.
         * @param second The current second.
         */
        fun onTimeChanged(view: TimePicker, hour: Int, minute: Int, second: Int)
    }

    /**
     * Reading returns the stored 0..23 hour. Writing stores it (a null value throws through !!),
     * refreshes the hour picker and AM/PM label, and notifies the listener.
     */
    var currentHour: Int?
        get() = hour
        set(hour) {
            this.hour = hour!!
            updateHourDisplay()
        }

    var currentMinute: Int?
        get() = minute
        set(minute) {
            this.minute = minute!!
            updateMinuteDisplay()
        }

    val currentSeconds: Int
        get() = second

    /**
     * Stores the second, shows it in secondPicker and notifies the listener; a null argument
     * throws through !!.
     */
    fun setCurrentSecond(second: Int?) {
        this.second = second!!
        updateSecondDisplay()
    }

    override fun getBaseline(): Int {
        return hourPicker.baseline
    }

    /**
     * Restores hour then minute through the property setters, so the pickers refresh and the
     * listener is called once for each; the second is not saved and keeps its current value.
     */
    override fun onRestoreInstanceState(state: Parcelable) {
        val ss = state as SavedState
        super.onRestoreInstanceState(ss.superState)
        currentHour = ss.hour
        currentMinute = ss.minute
    }

    override fun onSaveInstanceState(): Parcelable? {
        val superState = super.onSaveInstanceState()
        // Throws if the superclass returns no state, since SavedState is built on a non-null
        // parent state.
        return SavedState(superState!!, hour, minute)
    }

    /**
     * Forwards the flag to the three pickers and the AM/PM button so the whole control is enabled
     * or disabled together.
     */
    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        minutePicker.isEnabled = enabled
        hourPicker.isEnabled = enabled
        secondPicker.isEnabled = enabled
        amPmButton.isEnabled = enabled
    }

    val isEnabled24HourView: Boolean
        get() = is24HourView!!

    /**
     * Acts only on a real change, and switches the ranges before redrawing the hour. For example,
     * hour 15 entering 12-hour mode is written as 3 into a picker already limited to 1..12.
     */
    fun setIs24HourView(is24HourView: Boolean?) {
        if (this.is24HourView != is24HourView) {
            this.is24HourView = is24HourView
            updatePickerRanges()
            updateHourDisplay()
        }
    }

    fun setOnTimeChangedListener(onTimeChangedListener: TimePickerOnTimeChangedListener) {
        this.onTimeChangedListener = onTimeChangedListener
    }

    private fun notifyTimeChanged() {
        onTimeChangedListener!!.onTimeChanged(this, currentHour!!, currentMinute!!, currentSeconds)
    }

    /**
     * In 24-hour mode the hour picker spans 0..23 with two-digit labels and the AM/PM button is
     * removed from layout; in 12-hour mode it spans 1..12 with plain numbers and the button is
     * shown.
     */
    private fun updatePickerRanges() {
        if (is24HourView!!) {
            hourPicker.minValue = 0
            hourPicker.maxValue = 23
            hourPicker.setFormatter(FORMATTER)
            amPmButton.visibility = View.GONE
        } else {
            hourPicker.minValue = 1
            hourPicker.maxValue = 12
            hourPicker.setFormatter(null)
            amPmButton.visibility = View.VISIBLE
        }
    }

    private fun updateHourDisplay() {
        var currentHour = hour
        if (!is24HourView!!) {
            // Folds 13..23 down to 1..11 and midnight (0) up to 12, while noon stays 12, so hours
            // 0 and 12 both show 12 and only the AM/PM label tells them apart.
            if (currentHour > 12) currentHour -= 12
            else if (currentHour == 0) currentHour = 12
        }
        hourPicker.value = currentHour
        // isAm is true for hours 0..11, and the button then shows amString.
        isAm = hour < 12
        amPmButton.text = if (isAm) amString else pmString
        notifyTimeChanged()
    }

    /**
     * Used for programmatic changes only; user changes arrive through onMinuteChanged and
     * onSecondChanged, which update the field without writing back to the picker.
     */
    private fun updateMinuteDisplay() {
        minutePicker.value = minute
        onTimeChangedListener!!.onTimeChanged(this, currentHour!!, currentMinute!!, currentSeconds)
    }

    private fun updateSecondDisplay() {
        secondPicker.value = second
        onTimeChangedListener!!.onTimeChanged(this, currentHour!!, currentMinute!!, currentSeconds)
    }

    /**
     * Utility class handling the current instance state of a [TimePicker].
     */
    private class SavedState : BaseSavedState {
        val hour: Int
        val minute: Int

        constructor(superState: Parcelable, hour: Int, minute: Int) : super(superState) {
            this.hour = hour
            this.minute = minute
        }

        private constructor(`in`: Parcel) : super(`in`) {
            hour = `in`.readInt()
            minute = `in`.readInt()
        }

        /**
         * Appends hour then minute after the superclass data; the Parcel constructor must read
         * them in this same order.
         */
        override fun writeToParcel(dest: Parcel, flags: Int) {
            super.writeToParcel(dest, flags)
            dest.writeInt(hour)
            dest.writeInt(minute)
        }

        override fun describeContents(): Int {
            return 0
        }

        /**
         * Standard field that is used as the parcelable creator for the framework.
         */
        companion object CREATOR : Parcelable.Creator<SavedState> {
            override fun createFromParcel(parcel: Parcel): SavedState {
                return SavedState(parcel)
            }

            override fun newArray(size: Int): Array<SavedState?> {
                return arrayOfNulls(size)
            }
        }
    }

    companion object {

        private val NO_OP_LISTENER: TimePickerOnTimeChangedListener = object : TimePickerOnTimeChangedListener {
            override fun onTimeChanged(view: TimePicker, hour: Int, minute: Int, second: Int) {

            }
        }


        /**
         * Zero-pads to two digits using the default locale, e.g. 7 becomes "07".
         */
        private fun formatTwoDigits(i: Int): String {
            return String.format("%02d", i)

        }

        /**
         * Maps the picker value back to 0..23 in 12-hour mode. A value of 12 becomes 0, and 12 is
         * added when isAm is false. For example, 3 with isAm false gives 15, and 12 with isAm true
         * gives 0.
         */
        private fun onHourChanged(picker: TimePicker, numberPicker: NumberPicker, oldVal: Int, newVal: Int) {
            picker.hour = newVal
            // In 24-hour mode newVal is already 0..23 and is stored unchanged.
            if (!picker.is24HourView!!) {
                if (picker.hour == 12) {
                    picker.hour = 0
                }
                if (!picker.isAm) {
                    picker.hour += 12
                }
            }
            picker.notifyTimeChanged()
        }

        private fun onMinuteChanged(picker: TimePicker, numberPicker: NumberPicker, oldVal: Int, newVal: Int) {
            picker.minute = newVal
            picker.notifyTimeChanged()
        }

        private fun onSecondChanged(picker: TimePicker, numberPicker: NumberPicker, oldVal: Int, newVal: Int) {
            picker.second = newVal
            picker.notifyTimeChanged()
        }

        /**
         * Flips isAm and shifts hour by 12 to match. Hour 9 with isAm true becomes 21, isAm
         * becomes false, and the button shows pmString.
         */
        private fun onAmPmClicked(picker: TimePicker, view: View?) {
            picker.requestFocus()
            val wasAm = picker.isAm
            if (wasAm) {
                // The guards keep hour within 0..23 even if isAm and hour disagree. The hour
                // picker is not updated because in 12-hour mode the shown number is the same
                // before and after the shift, e.g. 0 and 12 both show 12.
                if (picker.hour < 12) {
                    picker.hour += 12
                }
            } else {
                if (picker.hour >= 12) {
                    picker.hour -= 12
                }
            }
            picker.isAm = !wasAm
            // !wasAm is the new isAm, so the text follows the same rule as updateHourDisplay.
            picker.amPmButton.text = if (!wasAm) picker.amString else picker.pmString
            picker.notifyTimeChanged()
        }

        /**
         * Two-digit label formatter shared by the minute and second pickers and by the hour picker
         * in 24-hour mode.
         */
        private val FORMATTER = NumberPicker.Formatter { value ->
            formatTwoDigits(value)
        }
    }

    init {
        val inflater = context
            .getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val layoutResourceId = R.layout.time_picker
        inflater.inflate(layoutResourceId, this, true)
        hourPicker = findViewById(R.id.hour)
        hourPicker.setOnValueChangedListener { picker, oldVal, newVal -> onHourChanged(this@TimePicker, picker, oldVal, newVal) }
        minutePicker = findViewById(R.id.minute)
        minutePicker.minValue = 0
        minutePicker.maxValue = 59
        minutePicker.setFormatter(FORMATTER)
        minutePicker.setOnValueChangedListener { picker, oldVal, newVal -> onMinuteChanged(this@TimePicker, picker, oldVal, newVal) }
        secondPicker = findViewById(R.id.second)
        secondPicker.minValue = 0
        secondPicker.maxValue = 59
        secondPicker.setFormatter(FORMATTER)
        secondPicker.setOnValueChangedListener { picker, oldVal, newVal -> onSecondChanged(this@TimePicker, picker, oldVal, newVal) }
        amPmButton = findViewById(R.id.amPm)
        // Sets the 12-hour range for the default mode before any hour value is written to the
        // picker.
        updatePickerRanges()

        // initialize to current time
        val calendar = Calendar.getInstance()

        // Must come before the setters below, each of which reports to the listener through !!.
        setOnTimeChangedListener(NO_OP_LISTENER)
        // HOUR_OF_DAY gives 0..23, matching how hour is stored.
        currentHour = calendar[Calendar.HOUR_OF_DAY]
        currentMinute = calendar[Calendar.MINUTE]
        setCurrentSecond(calendar[Calendar.SECOND])

        // The button label is set again here once amString and pmString have been loaded.
        isAm = hour < 12
        val amPmStrings = DateFormatSymbols().amPmStrings
        amString = amPmStrings[0]
        pmString = amPmStrings[1]
        amPmButton.text = if (isAm) amString else pmString
        amPmButton.setOnClickListener { onAmPmClicked(this@TimePicker, it) }
        // Re-applies a disabled state through the overridden setEnabled so the child pickers and
        // button match this view.
        if (!isEnabled) {
            isEnabled = false
        }
    }
}
