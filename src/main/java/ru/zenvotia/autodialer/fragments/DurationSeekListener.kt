/*
 * Turns a seek bar position into seconds, offset by initialProgress, shows the value, and stores
 * it in milliseconds on the fragment and in dialStore. No flag gates this, so every callback
 * applies and saves.
 */
package ru.zenvotia.autodialer.fragments

import android.widget.SeekBar
import androidx.appcompat.widget.AppCompatTextView
import settings.AppSettings

class DurationSeekListener(
    private val initialProgress: Int,
    private val fragment: AutoDialFragment,
    private val textView: AppCompatTextView
) : SeekBar.OnSeekBarChangeListener {

    private var progress = initialProgress

    override fun onProgressChanged(seekBar: SeekBar, value: Int, fromUser: Boolean) {
        fragment.phone?.clearFocus()  // remove full focus for stop auto raising keyboard

        progress = initialProgress + value // add initial value for starting from other value 0
        textView.text = progress.toString()
        // Example: initialProgress 5 and value 10 show 15 and store 15000. Converting to Long
        // first does the multiply in Long, not Int.
        fragment.durationSecVal = progress.toLong() * 1000
        AppSettings.dialStore(fragment.requireContext()).saveDuration(fragment.durationSecVal)

    }

    override fun onStartTrackingTouch(seekBar: SeekBar) {}

    override fun onStopTrackingTouch(seekBar: SeekBar) {
    }
}
