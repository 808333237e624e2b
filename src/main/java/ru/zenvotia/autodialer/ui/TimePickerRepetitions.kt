/*
 * Lets the user pick a repeat interval as hours (0..12) and minutes (0..59) on two NumberPickers
 * inflated from the time_picker_repetitions layout, with no seconds. When the hour is 0 the
 * interval must be at least three minutes. notifyTimeChanged raises a smaller minute to 3 before
 * reporting, and updateMinuteRange lifts the minute picker's lower bound to 3 while the hour
 * picker shows 0. Picker callbacks and the currentHour and currentMinute setters all end in
 * notifyTimeChanged, which calls the listener that init sets to a no-op. Only hour and minute
 * survive a state save.
 */
package ru.zenvotia.autodialer.ui

import ads.appodeal.Logger
import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.NumberPicker
import ru.zenvotia.autodialer.R
import java.util.Calendar

@Suppress("UNUSED_PARAMETER")
class TimePickerRepetitions @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : FrameLayout(context, attrs, defStyle) {

    private var hour: Int = 0
    /**
     * Init shows these defaults in the pickers; later values reach the pickers through
     * currentHour and currentMinute.
     */
    private var minute: Int = 5

    /**
     * Read with !! on every report, so it must be set before any setter runs; init installs
     * NO_OP_LISTENER for that.
     */
    private var onTimeChangedListener: TimePickerRepetitionsOnTimeChangedListener? = null

    private val minutePicker: NumberPicker
    private val hourPicker: NumberPicker

    /**
     * A callback interface for updating clients when some time on this view has changed.
     */
    interface TimePickerRepetitionsOnTimeChangedListener {
        /**
         * @param view The view associated with this listener.
         * @param hour The current hour.
         * @param minute The current minute.
         */
        fun onTimeChanged(view: TimePickerRepetitions, hour: Int, minute: Int)
    }

    /**
     * Writing stores the hour, moves the hour picker to it and reports; a null value throws
     * through !!.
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

    /**
     * The argument is discarded; this picker keeps no seconds.
     */
    fun setCurrentSecond(second: Int?) {
        ignoreSeconds()
    }

    override fun getBaseline(): Int {
        return hourPicker.baseline
    }

    /**
     * Restores hour then minute through the setters, each reporting. Restoring (0, 2) ends as (0,
     * 3), because the minute report raises it.
     */
    override fun onRestoreInstanceState(state: Parcelable) {
        val ss = state as SavedState
        super.onRestoreInstanceState(ss.superState)
        currentHour = ss.hour
        currentMinute = ss.minute
        Logger.debug("DDN_1 restore " + " currentHour="+currentHour +" currentMinute="+currentMinute+" ")
    }

    override fun onSaveInstanceState(): Parcelable {
        val superState = super.onSaveInstanceState()
        return SavedState(superState!!, hour, minute)
    }

    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        minutePicker.isEnabled = enabled
        hourPicker.isEnabled = enabled
    }


    fun setOnTimeChangedListener(onTimeChangedListener: TimePickerRepetitionsOnTimeChangedListener) {
        this.onTimeChangedListener = onTimeChangedListener
    }

    /**
     * The hour picker allows 0..12 and the minute picker 0..59; updateMinuteRange may later raise
     * the minute minimum to 3.
     */
    private fun configurePickerRanges() {
        hourPicker.minValue = 0
        hourPicker.maxValue = 12
        minutePicker.minValue = 0
        minutePicker.maxValue = 59
    }

    private fun notifyTimeChanged() {
        Logger.debug("DDN_ " +" currentHour="+currentHour +" currentMinute="+currentMinute+" ")
        // With zero hours the interval is at least three minutes
        if (currentHour == 0){
            if(currentMinute!! < 3){
                // This goes through the setter, so the picker moves to 3 and notifyTimeChanged
                // runs again. With the minute now at 3 it goes no deeper, so the listener receives
                // (0, 3) from the nested call and again from the line below.
                currentMinute = 3
            }
        }

        onTimeChangedListener!!.onTimeChanged(this, currentHour!!, currentMinute!!)
    }

    private fun updateMinuteRange(){
        // Uses the value the hour picker shows, not the hour field, which onHourChanged has not
        // yet updated when it calls this.
        if(hourPicker.value == 0){
            // With 0 hours, minute values below 3 are excluded from the picker.
            minutePicker.minValue = 3
        }else{
            minutePicker.minValue = 0
        }

    }

    private fun updateHourDisplay() {
        Logger.debug("DDN_2 updateHourDisplay")
        hourPicker.value = currentHour!!
        notifyTimeChanged()
    }

    private fun refreshMinuteRange(){
        updateMinuteRange()
    }

    private fun updateMinuteDisplay() {
        Logger.debug("DDN_2 updateMinuteDisplay")
        minutePicker.value = currentMinute!!
        notifyTimeChanged()
    }

    /**
     * Seconds are not used by this picker.
     */
    private fun ignoreSeconds(){

    }

    /**
     * Utility class handling the current instance state of a [TimePickerRepetitions].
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

        private val NO_OP_LISTENER: TimePickerRepetitionsOnTimeChangedListener = object : TimePickerRepetitionsOnTimeChangedListener {
            override fun onTimeChanged(view: TimePickerRepetitions, hour: Int, minute: Int) {

            }
        }


        private fun formatTwoDigits(i: Int): String {
            return String.format("%02d", i)

        }

        /**
         * The minute range is refreshed from the picker first; then the hour is stored and
         * reported, and notifyTimeChanged may raise the minute to 3.
         */
        private fun onHourChanged(picker: TimePickerRepetitions, numberPicker: NumberPicker, oldVal: Int, newVal: Int) {
            Logger.debug("DDN_2 mHourPicker newVal="+newVal)
            picker.refreshMinuteRange()
            picker.hour = newVal
            picker.notifyTimeChanged()
        }

        /**
         * Also refreshes the minute range, though only the hour picker's value affects it.
         */
        private fun onMinuteChanged(picker: TimePickerRepetitions, numberPicker: NumberPicker, oldVal: Int, newVal: Int) {
            Logger.debug("DDN_2 mMinutePicker newVal="+newVal)
            picker.refreshMinuteRange()
            picker.minute = newVal
            picker.notifyTimeChanged()
        }

        /**
         * Pads labels on both pickers to two digits, e.g. 5 minutes shows as "05".
         */
        private val FORMATTER = NumberPicker.Formatter { value ->
            formatTwoDigits(value)
        }
    }

    init {
        val inflater = context
            .getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val layoutResourceId = R.layout.time_picker_repetitions
        inflater.inflate(layoutResourceId, this, true)
        hourPicker = findViewById(R.id.hour)
        hourPicker.setFormatter(FORMATTER)
        hourPicker.setOnValueChangedListener { picker, oldVal, newVal -> onHourChanged(this@TimePickerRepetitions, picker, oldVal, newVal) }
        minutePicker = findViewById(R.id.minute)
        minutePicker.setFormatter(FORMATTER)
        minutePicker.setOnValueChangedListener { picker, oldVal, newVal -> onMinuteChanged(this@TimePickerRepetitions, picker, oldVal, newVal) }

        Calendar.getInstance()

        // Installed before anything can report, because every report reads the listener with !!.
        setOnTimeChangedListener(NO_OP_LISTENER)

        Logger.debug("DDN_1 init " + " currentHour="+currentHour +" currentMinute="+currentMinute+" ")

        // Re-applies a disabled state through the overridden setEnabled so both child pickers
        // match this view.
        if (!isEnabled) {
            isEnabled = false
        }
        // Ranges are set before the values so that the defaults 0 and 5 fall inside them.
        configurePickerRanges()
        hourPicker.value = hour
        minutePicker.value = minute

    }




}
