/*
 * Copies a picked hour and minute to the time view as formatted text, to
 * AddItemActivity.PickerState as a string, and into the two IntRefs, so the code that passed the
 * refs in sees the new values.
 */
package ru.zenvotia.autodialer

import androidx.appcompat.widget.AppCompatTextView
import kotlin.jvm.internal.Ref
import ru.zenvotia.autodialer.activities.AddItemActivity
import ru.zenvotia.autodialer.ui.RepetitionPicker
import ru.zenvotia.autodialer.ui.TimePickerRepetitions

class TimePickerListener(
    private val timeView: AppCompatTextView,
    private val activity: AddItemActivity,
    private val hourRef: Ref.IntRef,
    private val minuteRef: Ref.IntRef
) : RepetitionPicker.RepetitionSetListener {

    /**
     * PickerState gets "hour:minute" without zero padding, so 9 and 5 become "9:5"; the IntRefs hold
     * the raw values.
     */
    override fun onRepetitionSet(view: TimePickerRepetitions?, hour: Int, minute: Int) {
        // formatRepeatEvery sets the displayed format, independent of the unpadded PickerState
        // string.
        timeView.text = activity.formatRepeatEvery(hour, minute)
        AddItemActivity.PickerState.setRepeatEvery("$hour:$minute")
        hourRef.element = hour
        minuteRef.element = minute
    }
}
