/*
 * Robolectric check that MainActivity and the call code share one settings store. A first
 * MainActivity sets the call count, interval, duration, SIM and floating-panel box through its
 * widgets and is then destroyed. CallSettings, AppSettings and AppSettings' preferences are read
 * directly and must hold those values. A second, fresh MainActivity presses Start, and the
 * CallService intent it sends must carry the same values. The widgets map through offsets:
 * seek-bar progress 6 gives 7 calls, duration progress 44 gives 45 s, and minutes progress 1 gives
 * 1 min. Times come back in milliseconds.
 */
package settings

import android.Manifest
import android.content.Intent
import android.view.View
import android.widget.AutoCompleteTextView
import android.widget.SeekBar
import android.widget.Spinner
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.appcompat.widget.SwitchCompat
import app.settings.CallSettings
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSettings
import ru.zenvotia.autodialer.MainActivity
import ru.zenvotia.autodialer.R
import ru.zenvotia.autodialer.phone.CallService
import ru.zenvotia.autodialer.ui.ScrollableNumberPicker.ScrollableNumberPicker

/** One settings store: what the main screen saves is what the call code is handed and reads. */
@RunWith(RobolectricTestRunner::class)
class AppSettingsStoreTest {
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * The launcher intent names MainActivity explicitly. Idling after setup runs whatever setup
     * posted before any view is read.
     */
    private fun launch() = Robolectric.buildActivity(MainActivity::class.java,
        Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClassName(app, MainActivity::class.java.name))
        .setup().also { ShadowLooper.idleMainLooper() }

    @After
    fun tearDown() = ShadowSettings.setCanDrawOverlays(false)

    @Test
    fun valuesTheMainScreenSavesAreTheValuesTheCallCodeReads() {
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.ANSWER_PHONE_CALLS, Manifest.permission.MODIFY_AUDIO_SETTINGS)
        ShadowSettings.setCanDrawOverlays(true)
        val first = launch()
        with(first.get()) {
            findViewById<SeekBar>(R.id.fragment_ufl_frag_sb_count).progress = 6               // 7 calls
            findViewById<ScrollableNumberPicker>(R.id.intervalNumber_sb).setValue(20)          // 20 s
            findViewById<SwitchCompat>(R.id.sw_timeout_duration).isChecked = true
            findViewById<SeekBar>(R.id.durationSec).progress = 44                              // 45 s
            findViewById<SeekBar>(R.id.durationMin).progress = 1                               // + 1 min
            // Idling runs the Spinner's selection callback, which is delivered through the main
            // looper, before the screen closes.
            findViewById<Spinner>(R.id.sim_options_spinner).setSelection(1); ShadowLooper.idleMainLooper()
            findViewById<AppCompatCheckBox>(R.id.chkUseCompactPanel).isChecked = true          // floating panel
        }
        // The screen is destroyed before the reads below, so the values must already be in the
        // store and not only in the views.
        first.pause().stop().destroy()

        // the dialer store and the flags the call code reads
        val cs = CallSettings(app)
        assertEquals(7, cs.getNumberOfCalls())
        assertEquals(20000L, cs.getIntervalBetweenCalls())
        // 45 s reads back as 45000 ms and 1 min as 60000 ms.
        assertEquals(45000L to 60000L, cs.getDurationSec() to cs.getDurationMin())
        // Spinner position 1 reads back as 1 here and is sent as "sim2" in the intent below.
        assertEquals(1, cs.getSimNumberSelected())
        assertTrue(cs.isSwitchDuration())
        assertTrue(AppSettings.getInstance(app).isSimpleCall())          // AppUtils.startRegularCall / placeCallViaService
        assertTrue(AppSettings.getPreferences(app).isOverOtherApp)       // CallService

        // a new main screen reads them back and Start hands them to the floating-panel call
        val a = launch().get()
        a.findViewById<AutoCompleteTextView>(R.id.phone).setText("5550100")
        // Drains every start queued so far, so the next one read is the one Start sends.
        while (shadowOf(app).nextStartedService != null) Unit
        a.findViewById<View>(R.id.start).performClick(); ShadowLooper.idleMainLooper()
        val call = shadowOf(app).nextStartedService
        assertEquals(CallService::class.java.name, call.component?.className)
        assertEquals(CallService.getOverAppDialogAction(), call.action)
        assertEquals("5550100", call.getStringExtra("EXTRAS_OVERAPP_NUMBER"))
        assertEquals(7, call.getIntExtra("EXTRAS_OVERAPP_COUNTCALLS", 0))
        assertEquals(20000L, call.getLongExtra("EXTRAS_OVERAPP_TIMER", 0))
        // 105000 is 45000 + 60000: the seconds and minutes settings are added together in
        // milliseconds.
        assertEquals(105000L, call.getLongExtra("EXTRAS_OVERAPP_DURATION", 0))
        assertEquals("sim2", call.getStringExtra("EXTRAS_OVERAPP_SIM"))
    }
}
