/*
 * Turns a seek bar position into the call count, offset by initialProgress, then copies it into
 * the fragment and the picker and saves it through dialStore. The fragment's wasChangedCount flag
 * decides which callbacks apply: one that finds the flag clear applies the change and sets the
 * flag, and one that finds it set only clears it.
 */
package ru.zenvotia.autodialer.fragments

import android.widget.SeekBar
import settings.AppSettings
import ru.zenvotia.autodialer.ui.ScrollableNumberPicker.ScrollableNumberPicker
import ads.appodeal.Logger

class CountSeekListener(
    private val initialProgress: Int,
    private val fragment: AutoDialFragment,
    private val picker: ScrollableNumberPicker
) : SeekBar.OnSeekBarChangeListener {

    private var progress = initialProgress

    override fun onProgressChanged(seekBar: SeekBar, value: Int, fromUser: Boolean) {
        fragment.phone?.clearFocus()  // remove full focus for stop auto raising keyboard

        if (!fragment.wasChangedCount) {
            fragment.wasChangedCount = true // lock from double changing
            // Example: initialProgress 1 and value 4 give 5 calls, which are shown in the picker
            // and saved.
            progress = initialProgress + value // add initial value for starting from other value 0
            fragment.countCalls = progress
            picker.value = fragment.countCalls
            AppSettings.dialStore(fragment.requireContext()).saveCountCalls(fragment.countCalls)
        } else fragment.wasChangedCount = false
        Logger.debug("EFX_ 2 countcalls=" + fragment.countCalls)
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) {}

    override fun onStopTrackingTouch(seekBar: SeekBar) {
    }
}
