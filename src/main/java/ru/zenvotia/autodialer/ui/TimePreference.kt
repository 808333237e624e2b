/*
 * Keeps a time of day for a preference screen as an "hour:minute" string. A platform TimePicker
 * created with the preference copies each change into lastHour and lastMinute, and setCurrentTime
 * can set them too. Pressing the positive dialog button persists them through the time setter.
 * onSetInitialValue loads the persisted string, or the default, and splits it into the same two
 * fields.
 */
package ru.zenvotia.autodialer.ui

import android.content.Context
import android.content.DialogInterface
import android.content.res.TypedArray
import android.graphics.drawable.Drawable
import android.text.format.DateFormat
import android.util.AttributeSet
import androidx.preference.DialogPreference
import ru.zenvotia.autodialer.R

/**
 * A [DialogPreference] that saves and retrieves a string representing a time.
 */
class TimePreference(ctxt: Context?, attrs: AttributeSet?) : DialogPreference(ctxt!!, attrs), DialogInterface.OnClickListener {

    private var picker: android.widget.TimePicker? = android.widget.TimePicker(context)
    private var lastHour: Int = 0
    private var lastMinute: Int = 0
    private var timeValue: String? = null
    private var _icon: Drawable? = null

    var time: String?
        get() = timeValue
        set(time) {
            timeValue = time
            persistString(time)
        }

    override fun onClick(dialogInterface: DialogInterface, which: Int) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            time = makeTime(lastHour, lastMinute)
        }
    }

    override fun onGetDefaultValue(a: TypedArray, index: Int): Any? {
        return a.getString(index)
    }

    override fun onSetInitialValue(defaultValue: Any?) {
        timeValue = null

        // getPersistedString returns its argument when nothing is stored, so with no default an
        // unsaved preference reads "00:00", parsed as hour 0 and minute 0.
        timeValue = if (defaultValue == null) getPersistedString("00:00") else getPersistedString(defaultValue.toString())

        lastHour = parseHourPart(timeValue)
        lastMinute = parseMinutePart(timeValue)


    }

    init {
        if (DateFormat.is24HourFormat(context)) {
            picker?.setIs24HourView(true)
        }


        // Picker changes only update the two fields; nothing is persisted until the positive
        // button is pressed.
        picker?.setOnTimeChangedListener { view, hour, minute ->

            lastHour = hour
            lastMinute = minute
        }



        // Runs during construction, before onSetInitialValue, so lastHour and lastMinute still
        // hold 0 here.
        picker?.currentHour = lastHour
        picker?.currentMinute = lastMinute

        setPositiveButtonText(R.string.action_save_settings)
        setNegativeButtonText(android.R.string.cancel)


    }

    /**
     * No zero padding: hour 9 and minute 5 give "9:5", which parseHourPart and parseMinutePart
     * read back as 9 and 5.
     */
    private fun makeTime(hour: Int, min: Int): String {
        return hour.toString() + ":" + min.toString()
    }

    companion object {

        /**
         * Takes the text before the first colon as an integer; a null string or non-numeric part
         * throws.
         */
        private fun parseHourPart(time: String?): Int {
            return time!!
                .split(":".toRegex())
                .dropLastWhile { it.isEmpty() }
                .toTypedArray()[0]
                .toInt()
        }

        /**
         * Takes the text after the first colon; a value without a minute part, such as "9:",
         * leaves one element and the index 1 lookup throws.
         */
        private fun parseMinutePart(time: String?): Int {
            return Integer.parseInt(
                time!!
                    .split(":".toRegex())
                    .dropLastWhile { it.isEmpty() }
                    .toTypedArray()
                    .get(1)
            )
        }
    }


    fun setCurrentTime(hour: Int, min: Int) {
        lastHour = hour
        lastMinute = min
    }
}
