/*
 * Switches the add-item form between its SIM and SIP sections as the user picks a spinner entry.
 * The position is stored in AddItemActivity.PickerState before the matching section is shown.
 */
package ru.zenvotia.autodialer

import android.view.View
import android.widget.AdapterView
import android.widget.LinearLayout
import android.widget.Spinner
import androidx.appcompat.app.AppCompatActivity
import ads.appodeal.Logger
import ru.zenvotia.autodialer.activities.AddItemActivity

class SpinnerSelectionListener(
    private val simLayout: LinearLayout,
    private val sipLayout: LinearLayout,
    private val addItemActivity: AddItemActivity,
    private val host: AppCompatActivity?,
    private val simSpinner: Spinner
) : AdapterView.OnItemSelectedListener {

    /**
     * Position 0 shows simLayout and sets up the SIM spinner; 1 shows sipLayout and hides the spinner;
     * other positions only store the position.
     */
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // Any exception from storing the position, changing visibility or setting up the SIM
        // spinner is caught and logged instead of leaving the callback.
        try {
            AddItemActivity.PickerState.setSelectedPosition(position.toString())
            when (position) {
                0 -> {
                    simLayout.visibility = View.VISIBLE
                    sipLayout.visibility = View.GONE
                    addItemActivity.setupSimSpinner(host, simSpinner)
                }
                1 -> {
                    sipLayout.visibility = View.VISIBLE
                    simLayout.visibility = View.GONE
                    // Only this branch touches the SIM spinner's visibility, and the SIM branch
                    // does not set it back to visible here.
                    simSpinner.visibility = View.GONE
                }
            }
        } catch (e: Exception) {
            Logger.error("err:" + e.localizedMessage)
        }
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {
    }
}
