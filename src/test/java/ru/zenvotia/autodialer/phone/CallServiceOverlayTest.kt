/*
 * Robolectric tests run the floating-panel autodial loop in simulated time. Each test starts
 * CallService, from MainActivity's Start button or straight through CallHelper.startOverAppDialog,
 * builds the service by hand from the intent that was queued, and advances the main looper so the
 * interval and duration timers fire. Setting the shadow TelephonyManager's call state stands in
 * for answering and hanging up, and each ACTION_CALL activity start counts as one placed call.
 * EndingTelecomManager makes an ended call visible as an idle line. CallService, CallHelper and
 * CallOverlayDialog keep static state, so tearDown resets it after each test.
 */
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
import android.widget.CompoundButton
import android.widget.TextView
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
import ru.zenvotia.autodialer.ForCloseOrContinueCallActivity
import ru.zenvotia.autodialer.MainActivity
import ru.zenvotia.autodialer.R
import settings.AppSettings
import java.time.Duration

/** The phone's telecom: ending a call takes the line back to idle, as on a device. */
@Implements(TelecomManager::class)
class EndingTelecomManager : ShadowTelecomManager() {
    @Implementation
    override fun endCall(): Boolean {
        val tm = RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE)
        // Reports success in every case, even when no call is in progress.
        return true
    }
}

/** Autodial in the floating panel (issue 6): Start -> CallHelper.startOverAppDialog -> CallService -> CallOverlayDialog. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [EndingTelecomManager::class])
class CallServiceOverlayTest {
    private lateinit var app: Application
    private lateinit var tm: TelephonyManager
    /**
     * Null when no service is running. Both tearDown and assertStopped destroy it through this
     * controller.
     */
    private var service: ServiceController<CallService>? = null

    @Before
    fun setUp() {
        app = RuntimeEnvironment.getApplication()
        tm = app.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        // Granted before every test, because nothing in these tests answers a runtime permission
        // prompt.
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.ANSWER_PHONE_CALLS, Manifest.permission.MODIFY_AUDIO_SETTINGS,
            Manifest.permission.POST_NOTIFICATIONS)
        // Overlay permission is reported as granted, which Android requires before a panel can be
        // drawn over other apps.
        ShadowSettings.setCanDrawOverlays(true)
    }

    @After
    fun tearDown() {
        service?.destroy()
        // isShowing is static, so a panel left open by a failed test would outlive that test. A
        // fresh instance can still hide it.
        CallOverlayDialog().hideDialog(app, false, 0, false)
        // These statics live for the whole JVM, and Robolectric does not reset an app's own
        // statics between tests, so they are zeroed here.
        CallService.wasOffhook = false
        CallService.offhookStarted = false
        CallHelper.remainingCalls = 0
    }

    /**
     * Moves the main looper's clock forward by ms and runs every task that falls due in that span.
     * This is how the interval and duration timers get to fire.
     */
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Placed calls: the ACTION_CALL activities started since the last look. */
    private fun placedCalls(): Int {
        var n = 0
        while (true) {
            // nextStartedActivity removes each intent it returns, so this loop drains the queue.
            // Starts that are not calls are thrown away, and a second call made right after the
            // first returns 0.
            val i = shadowOf(app).nextStartedActivity ?: return n
            if (i.action == Intent.ACTION_CALL) n++
        }
    }

    /**
     * Of all the views in the window manager, the panel is the one whose layout holds
     * toCallDialogIV. If the panel is not attached, first throws NoSuchElementException.
     */
    private fun overlay(): View = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(Context.WINDOW_SERVICE) as WindowManager)
        .views.first { it.findViewById<View>(R.id.toCallDialogIV) != null }

    /** The main screen with these call parameters and the compact panel on; Start is pressed; CallService runs. */
    private fun startFromMainScreen(calls: Int, intervalMs: Long, durationMs: Long) {
        AppSettings.settings(app).setCountCalls(calls)
        AppSettings.settings(app).setInterval(intervalMs)
        // The panel flag is on only for a positive duration. For example, 5000 turns it on, and
        // the whole value goes into the seconds setting with the minutes at 0.
        AppSettings.settings(app).setOverlayEnabled(durationMs > 0)
        AppSettings.settings(app).setDurationSec(durationMs)
        AppSettings.settings(app).setDurationMin(0)
        val screen = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_MAIN)).setup()
        val main = screen.get()
        // Runs the tasks MainActivity posted during setup before its views are touched.
        shadowOf(Looper.getMainLooper()).idle()
        // Turns the compact panel on so that Start sends the floating-panel action checked below.
        main.findViewById<CompoundButton>(R.id.chkUseCompactPanel).isChecked = true
        main.findViewById<AutoCompleteTextView>(R.id.phone).setText("5551234")
        main.findViewById<View>(R.id.start).performClick()
        screen.pause().stop()                // the phone's call screen comes to the front
        // Robolectric only records startService and creates no service. The controller below
        // therefore builds CallService from the very intent that Start sent.
        val started = shadowOf(app).nextStartedService
        assertEquals(CallService.getOverAppDialogAction(), started.action)
        service = Robolectric.buildService(CallService::class.java, started).create().startCommand(0, 1)
        shadowOf(Looper.getMainLooper()).idle()
        // Drains the activity starts made so far, so later counts include only calls placed after
        // this point.
        placedCalls()
    }

    /** The called party answers; the line goes off-hook. */
    private fun answer() = shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_OFFHOOK)

    /**
     * Returns the line to idle, as if the other side had hung up.
     */
    private fun hangUp() = shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE)

    @Test
    fun startPlacesThreeCallsEachEndedAtItsDurationThenStops() {
        // Each round uses 2500 ms to cover the 2000 ms interval and 5500 ms to cover the 5000 ms
        // duration. After the third round, another 3000 ms gives the loop time to find no calls
        // left, close the panel and stop the service.
        startFromMainScreen(calls = 3, intervalMs = 2000, durationMs = 5000)
        assertTrue(CallOverlayDialog.isShowing())
        var placed = 0
        repeat(3) {
            idle(2500)                       // the countdown of the interval
            placed += placedCalls()
            answer()
            idle(5500)                       // the duration timer ends the call
            // The test never hangs up, so an idle line here means the service ended the call
            // through EndingTelecomManager.endCall.
            assertEquals(TelephonyManager.CALL_STATE_IDLE, tm.callState)
        }
        idle(3000)
        // Adds the calls placed in the last 3000 ms, so a fourth call would make the total 4 and
        // fail the test.
        assertEquals(3, placed + placedCalls())
        assertFalse(CallOverlayDialog.isShowing())
        assertNotNull(shadowOf(app).nextStoppedService)
    }

    /** The loop started as the main screen starts it, without the screen. */
    private fun start(calls: Int, intervalMs: Long, durationMs: Long, number: String = "5551234") {
        AppSettings.preferences(app).setUseCompactPanel(true)
        // Skips MainActivity and calls startOverAppDialog directly, with "sim1" as the SIM.
        CallHelper.startOverAppDialog(app, number, durationMs, intervalMs, calls, "sim1")
        // nextStartedService returns the intent that startOverAppDialog queued and removes it from
        // the queue.
        service = Robolectric.buildService(CallService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The service stopped as CallHelper.stopCallService stops it: stopService, then onDestroy. */
    private fun assertStopped() {
        // The shadow only records stopService and does not run onDestroy, so the controller
        // destroys the service next. The 30 s that follow must place no call, which shows that no
        // timer kept running.
        assertNotNull(shadowOf(app).nextStoppedService)
        assertFalse(CallOverlayDialog.isShowing())
        service?.destroy(); service = null
        idle(30000)
        assertEquals(0, placedCalls())
    }

    @Test
    fun panelCloseAndEndButtonsStopTheLoop() {
        // close: the panel and the loop stop, the answered call goes on
        start(calls = 3, intervalMs = 2000, durationMs = 60000)
        // 2500 ms passes the 2000 ms interval, so only the first call has been placed.
        idle(2500)
        assertEquals(1, placedCalls())
        answer()
        // hideDialogIV is the panel's close button.
        overlay().findViewById<View>(R.id.hideDialogIV).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(TelephonyManager.CALL_STATE_OFFHOOK, tm.callState)
        assertStopped()
        // Returns the line to idle so the second half of the test starts from the same state as
        // the first.
        hangUp()
        // end: the answered call is hung up as well
        start(calls = 3, intervalMs = 2000, durationMs = 60000)
        idle(2500)
        assertEquals(1, placedCalls())
        answer()
        // toCallDialogIV is the end button.
        overlay().findViewById<View>(R.id.toCallDialogIV).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The test does not hang up here, so an idle line means the end button itself ended the
        // call.
        assertEquals(TelephonyManager.CALL_STATE_IDLE, tm.callState)
        assertStopped()
    }

    @Test
    fun panelAskedForAgainWhileRunningKeepsTheNewServiceInTheForeground() {
        start(calls = 3, intervalMs = 30000, durationMs = 60000)
        // A second request while the service is running. The checks below show it queues a
        // stopService for the running instance and a new start.
        CallHelper.startOverAppDialog(app, "5551234", 60000, 30000, 3, "sim1")
        assertNotNull(shadowOf(app).nextStoppedService)
        service?.destroy()
        // Builds the new service from the fresh start intent, after the old controller has been
        // destroyed.
        service = Robolectric.buildService(CallService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        idle(1000)
        // If the service queued another start during that second, it is delivered to the same
        // instance as startId 2. The service must still not have stopped itself.
        shadowOf(app).nextStartedService?.let { service!!.withIntent(it).startCommand(0, 2) }
        assertFalse(shadowOf(service!!.get()).isStoppedBySelf)
        assertTrue(CallOverlayDialog.isShowing())
    }

    @Test
    fun ussdHintDotsStopWhenThePanelCloses() {
        start(calls = 1, intervalMs = 2000, durationMs = 5000, number = "*100#")
        idle(2500)
        assertEquals(1, placedCalls())
        // The hint view is kept as a reference, so its text can still be read after the panel
        // closes.
        val hint = overlay().findViewById<TextView>(R.id.hint_TV)
        idle(6000)                           // the refresh after 5 s: no calls left, the panel closes
        assertFalse(CallOverlayDialog.isShowing())
        val text = hint.text.toString()
        // A snapshot is taken after the panel closes, and 1300 ms later the text must be the same,
        // meaning no task still rewrites the hint.
        idle(1300)
        assertEquals(text, hint.text.toString())
    }

    @Test
    fun aSecondStartCommandLeavesNoCallListenerAfterDestroy() {
        start(calls = 1, intervalMs = 30000, durationMs = 5000)
        // A second startCommand (startId 2) is sent to the same instance before it is destroyed.
        service!!.withIntent(Intent(app, CallService::class.java).setAction(CallService.getStartServiceAction())).startCommand(0, 2)
        service!!.destroy(); service = null
        answer()
        shadowOf(Looper.getMainLooper()).idle()
        // wasOffhook staying false is the sign that no listener heard the line go off-hook after
        // destroy.
        assertFalse(CallService.wasOffhook)
    }

    @Test
    fun plusAndMinusChangeTheCallsLeft() {
        start(calls = 3, intervalMs = 2000, durationMs = 5000)
        val panel = overlay()
        // Starting from 3 calls, one plus and two minuses leave 2.
        panel.findViewById<View>(R.id.increment_calls).performClick()
        panel.findViewById<View>(R.id.decrement_calls).performClick()
        panel.findViewById<View>(R.id.decrement_calls).performClick()
        assertEquals("2", panel.findViewById<TextView>(R.id.calls_TV).text.toString())
        var placed = 0
        repeat(3) {
            idle(2500)
            placed += placedCalls()
            answer()
            idle(5500)
        }
        // Three rounds of interval and duration place only the 2 calls left, then the panel
        // closes.
        assertEquals(2, placed)
        assertFalse(CallOverlayDialog.isShowing())
    }

    @Test
    fun callAnsweredAfterTheDurationRanOutIsEnded() {
        start(calls = 1, intervalMs = 2000, durationMs = 5000)
        idle(2500)
        assertEquals(1, placedCalls())
        // The call was placed about 2000 ms after start and rings until 9500 ms, well past its
        // 5000 ms duration.
        idle(7000)                           // still ringing when the 5 s are up
        answer()
        idle(1000)
        // Answering a call whose duration has already run out still gets it ended within 1000 ms.
        assertEquals(TelephonyManager.CALL_STATE_IDLE, tm.callState)
    }

    @Test
    fun notificationTapDialsNowInTheCountdownAndClosesThePanelInACall() {
        start(calls = 3, intervalMs = 30000, durationMs = 60000)
        // Unwraps the Intent that the foreground notification's PendingIntent would send.
        val tap = shadowOf(shadowOf(service!!.get()).lastForegroundNotification.contentIntent).savedIntent
        assertEquals(ForCloseOrContinueCallActivity::class.java.name, tap.component?.className)
        // With a 30 s interval, no call is due within the first second.
        idle(1000)
        assertEquals(0, placedCalls())
        // in the countdown: the next call is placed at once
        Robolectric.buildActivity(ForCloseOrContinueCallActivity::class.java, tap).setup()
        // Delivers the service start that followed the tap to the running instance. One call is
        // then placed at once, without waiting out the 30 s countdown.
        service!!.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, placedCalls())
        // in a call: the panel closes and the loop stops; the call goes on
        answer()
        Robolectric.buildActivity(ForCloseOrContinueCallActivity::class.java, tap).setup()
        shadowOf(Looper.getMainLooper()).idle()
        // The second tap comes while the line is off-hook, and no service start is delivered by
        // hand this time.
        assertEquals(TelephonyManager.CALL_STATE_OFFHOOK, tm.callState)
        assertStopped()
    }
}
