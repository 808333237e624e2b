package ru.zenvotia.autodialer.phone

import ads.appodeal.CallHelper
import ads.appodeal.CallOverlayDialog
import android.Manifest
import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.telecom.TelecomManager
import android.telephony.TelephonyManager
import android.view.View
import android.view.WindowManager
import android.widget.AutoCompleteTextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowTelecomManager
import org.robolectric.shadows.ShadowWindowManagerImpl
import ru.zenvotia.autodialer.MainActivity
import ru.zenvotia.autodialer.R
import settings.AppSettings
import java.time.Duration

/** The phone's telecom: ending a call takes the line back to idle, as on a device. */
@Implements(TelecomManager::class)
class EndingTelecomManager : ShadowTelecomManager() {
    @Implementation
    override fun endCall(): Boolean {
        ended++
        val tm = RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE)
        return true
    }

    companion object {
        var ended = 0
    }
}

/** Autodial in the floating panel (issue 6): Start -> CallHelper.startOverAppDialog -> CallService -> CallOverlayDialog. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [EndingTelecomManager::class])
class CallServiceOverlayTest {
    private lateinit var app: Application
    private lateinit var tm: TelephonyManager
    private var service: ServiceController<CallService>? = null

    @Before
    fun setUp() {
        app = RuntimeEnvironment.getApplication()
        tm = app.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.ANSWER_PHONE_CALLS, Manifest.permission.MODIFY_AUDIO_SETTINGS,
            Manifest.permission.POST_NOTIFICATIONS)
        ShadowSettings.setCanDrawOverlays(true)
        EndingTelecomManager.ended = 0
    }

    @After
    fun tearDown() {
        service?.destroy()
        CallOverlayDialog().hideDialog(app, false, 0, false)
        CallService.wasOffhook = false
        CallService.offhookStarted = false
        CallHelper.timerValue = 0
    }

    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Placed calls: the ACTION_CALL activities started since the last look. */
    private fun placedCalls(): Int {
        var n = 0
        while (true) {
            val i = shadowOf(app).nextStartedActivity ?: return n
            if (i.action == Intent.ACTION_CALL) n++
        }
    }

    private fun overlay(): View = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(Context.WINDOW_SERVICE) as WindowManager)
        .views.first { it.findViewById<View>(R.id.toCallDialogIV) != null }

    /** The main screen with these call parameters and the compact panel on; Start is pressed; CallService runs. */
    private fun startFromMainScreen(calls: Int, intervalMs: Long, durationMs: Long) {
        AppSettings.preferences(app).setUseCompactPanel(true)
        AppSettings.settings(app).setCountCalls(calls)
        AppSettings.settings(app).setInterval(intervalMs)
        AppSettings.settings(app).setOverlayEnabled(durationMs > 0)
        AppSettings.settings(app).setDurationSec(durationMs)
        AppSettings.settings(app).setDurationMin(0)
        val main = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_MAIN)).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        main.findViewById<AutoCompleteTextView>(R.id.phone).setText("5551234")
        main.findViewById<View>(R.id.start).performClick()
        val started = shadowOf(app).nextStartedService
        assertEquals(CallService.getOverAppDialogAction(), started.action)
        service = Robolectric.buildService(CallService::class.java, started).create().startCommand(0, 1)
        shadowOf(Looper.getMainLooper()).idle()
        placedCalls()
    }

    /** The called party answers; the line goes off-hook. */
    private fun answer() = shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_OFFHOOK)

    private fun hangUp() = shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE)

    @Test
    fun startPlacesThreeCallsEachEndedAtItsDurationThenStops() {
        startFromMainScreen(calls = 3, intervalMs = 2000, durationMs = 5000)
        assertTrue(CallOverlayDialog.isShowing())
        var placed = 0
        repeat(3) {
            idle(2500)                       // the countdown of the interval
            placed += placedCalls()
            answer()
            idle(5500)                       // the duration timer ends the call
        }
        idle(3000)
        assertEquals(3, placed + placedCalls())
        assertEquals(3, EndingTelecomManager.ended)
        assertFalse(CallOverlayDialog.isShowing())
        assertNotNull(shadowOf(app).nextStoppedService)
    }
}
