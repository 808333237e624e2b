package ru.zenvotia.autodialer.fragments

import android.widget.SeekBar
import settings.AppSettings
import ru.zenvotia.autodialer.ui.ScrollableNumberPicker.ScrollableNumberPicker
import ads.appodeal.Logger

class IntervalSeekListener(
    private val initialProgress: Int,
    private val fragment: AutoDialFragment,
    private val picker: ScrollableNumberPicker
) : SeekBar.OnSeekBarChangeListener {

    private var progress = initialProgress

    override fun onProgressChanged(seekBar: SeekBar, value: Int, fromUser: Boolean) {

        fragment.phone?.clearFocus()  // remove full focus for stop auto raising keyboard
        // The flag is shared with the fragment: when set, this callback is skipped once and the
        // flag cleared, so every skip consumes exactly one set.
        if (!fragment.wasChangedInterval) {
            fragment.wasChangedInterval = true // lock from double changing
            progress = initialProgress + value // add initial value for starting from other value 0
            Logger.debug("DDP_2 here 1 progressChanged=" + progress + " ")
            picker.value = progress
            // Picker shows seconds, timer keeps milliseconds: initialProgress 1 and value 4 give 5
            // seconds, 5000 stored.
            fragment.timer = progress.toLong() * 1000
            AppSettings.dialStore(fragment.requireContext()).saveInterval(fragment.timer)
        } else { // need for skip one listening when set manual through picker
            Logger.debug("DDP_2 here 2 progressChanged=" + progress + " ")
            fragment.wasChangedInterval = false
        }
        Logger.debug("DDP_22 2 wasChangedInterval=" + fragment.wasChangedInterval)
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) {}

    override fun onStopTrackingTouch(seekBar: SeekBar) {
    }
}
