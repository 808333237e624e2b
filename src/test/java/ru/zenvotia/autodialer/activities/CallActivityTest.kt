/*
 * Runs the autodial loop end to end under Robolectric: AppUtils.startRegularCall or the main
 * screen's Start opens the call screen and starts CallService, and the test plays the phone line
 * by setting the shadow TelephonyManager's call state. collect drains what the app started,
 * recording ACTION_CALL intents as placed calls, building the call screen and the service from
 * their intents and flagging a return to the main screen. idle advances the main looper's clock
 * and then collects, so duration and interval timers fire in test time. tearDown destroys the
 * screen and the service and resets static fields on CallService and CallHelper, which would
 * otherwise carry over to the next test.
 */
package ru.zenvotia.autodialer.activities

import ads.appodeal.AppUtils
import ads.appodeal.CallHelper
import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.telephony.TelephonyManager
import android.view.View
import android.widget.AutoCompleteTextView
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSettings
import ru.zenvotia.autodialer.ForCloseOrContinueCallActivity
import ru.zenvotia.autodialer.MainActivity
import ru.zenvotia.autodialer.R
import ru.zenvotia.autodialer.phone.CallService
import ru.zenvotia.autodialer.phone.EndingTelecomManager
import settings.AppSettings
import java.time.Duration

/** Autodial on the in-app call screen (issue 7): AppUtils.startRegularCall / startSipCall -> CallActivity(Simple). */
// CallService measures a call with System.currentTimeMillis(); instrumenting its package puts that on Robolectric's clock.
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [EndingTelecomManager::class], instrumentedPackages = ["ru.zenvotia.autodialer.phone"])
class CallActivityTest {
    private lateinit var app: Application
    private lateinit var tm: TelephonyManager
    /**
     * The live call screen, CallActivity or CallActivitySimple; null once a test destroys it.
     */
    private var screen: ActivityController<out Activity>? = null
    /**
     * The running CallService; collect sets it to null when the app stops a service.
     */
    private var service: ServiceController<CallService>? = null
    /**
     * Every ACTION_CALL intent in the order placed; its size is the number of calls made.
     */
    private val placed = ArrayList<Intent>()
    /**
     * Set once the app starts MainActivity, as it does when the loop ends.
     */
    private var returnedToMain = false

    @Before
    fun setUp() {
        app = RuntimeEnvironment.getApplication()
        tm = app.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        // Grants the permissions the call path checks.
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.ANSWER_PHONE_CALLS, Manifest.permission.MODIFY_AUDIO_SETTINGS,
            Manifest.permission.POST_NOTIFICATIONS)
        ShadowSettings.setCanDrawOverlays(true)         // the duration limit needs the overlay permission
    }

    @After
    fun tearDown() {
        screen?.destroy()
        service?.destroy()
        // Static call state is reset so the next test starts with no answered call or open dialog.
        CallService.wasOffhook = false
        CallService.offhookStarted = false
        CallHelper.dialogState = -1
        CallHelper.callStartTime = -1L
    }

    private fun idle(ms: Long) {
        // Advances the clock by ms and runs every main looper task due in that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        collect()
    }

    /** Sorts what the app started: placed calls, the call screen, CallService. */
    private fun collect() {
        // Takes each recorded activity start until none is left.
        while (true) {
            val i = shadowOf(app).nextStartedActivity ?: break
            when {
                i.action == Intent.ACTION_CALL -> placed.add(i)
                // The prefix match covers CallActivity and CallActivitySimple, which share it.
                i.component?.className?.startsWith(CallActivity::class.java.name) == true -> {
                    @Suppress("UNCHECKED_CAST")
                    val cls = Class.forName(i.component!!.className) as Class<Activity>
                    // The class is loaded from the intent, so whichever screen the app chose is
                    // the one built.
                    screen = Robolectric.buildActivity(cls, i).setup()
                }
                i.component?.className == MainActivity::class.java.name -> returnedToMain = true
            }
        }
        // Only one service start is read per pass; the recursive call at the end takes any later
        // one.
        val s = shadowOf(app).nextStartedService
        if (s != null && s.action == CallService.getStartServiceAction())
            service = Robolectric.buildService(CallService::class.java, s).create().startCommand(0, 1)
        // Runs what the new screen and service posted while being created.
        shadowOf(Looper.getMainLooper()).idle()
        // When the app has stopped a service, its controller is destroyed and cleared, which is
        // what assertNull(service) checks.
        if (service != null && shadowOf(app).nextStoppedService != null) { service?.destroy(); service = null }
        // Repeats while the last idle started more activities or services.
        if (shadowOf(app).peekNextStartedActivity() != null || shadowOf(app).peekNextStartedService() != null) collect()
    }

    /**
     * OFFHOOK stands for an answered call; idle(0) delivers the change without moving the clock.
     */
    private fun answer() { shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_OFFHOOK); idle(0) }

    private fun hangUp() { shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE); idle(0) }

    private fun view(id: Int): View = screen!!.get().findViewById(id)

    /** Starts the loop as the main screen's Start does with the compact panel off. */
    private fun startRegular(calls: Int, intervalMs: Long, durationMs: Long) {
        // Starts the loop directly, without the main screen, for the given number and SIM.
        AppUtils.startRegularCall(app, "5551234", durationMs, intervalMs, calls, "sim1")
        collect()
    }

    @Test
    fun startPlacesThreeCallsEachEndedAtItsDurationThenReturnsToMain() {
        // the compact panel is off (its default)
        AppSettings.settings(app).setCountCalls(3)
        AppSettings.settings(app).setInterval(2000)
        // The overlay is on, so the duration limit applies.
        AppSettings.settings(app).setOverlayEnabled(true)
        // These duration values must end each call within the 5500 ms idled below.
        AppSettings.settings(app).setDurationSec(5000)
        AppSettings.settings(app).setDurationMin(0)
        val main = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_MAIN)).setup()
        shadowOf(Looper.getMainLooper()).idle()
        main.get().findViewById<AutoCompleteTextView>(R.id.phone).setText("5551234")
        main.get().findViewById<View>(R.id.start).performClick()
        // The main screen goes to the background, as when the call screen covers it.
        main.pause().stop()
        collect()
        // collect has built the call screen and it reports itself active.
        assertTrue(CallActivity.isActive())
        repeat(3) { n ->
            assertEquals(n + 1, placed.size)
            assertEquals("tel:5551234", placed.last().data.toString())
            answer()
            idle(5500)                       // the duration ends the call
            assertEquals(TelephonyManager.CALL_STATE_IDLE, tm.callState)
            idle(2500)                       // the interval
        }
        assertEquals(3, placed.size)
        // After the third call and its interval the loop ends and the call screen finishes.
        assertTrue(screen!!.get().isFinishing)
        assertTrue(returnedToMain)
        assertFalse(AppSettings.getPreferences(app).initPayprocedure)   // the return asks for no purchase
        // The service was stopped when the loop ended.
        assertNull(service)
    }

    @Test
    fun sipStartPlacesSipCalls() {
        AppSettings.settings(app).setCountCalls(2)
        AppSettings.settings(app).setInterval(2000)
        AppSettings.settings(app).setOverlayEnabled(false)
        AppSettings.getPreferences(app).isEnableSipTypeCall = true     // the remote SIP flag, stored at an earlier start
        val main = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_MAIN)).setup()
        shadowOf(Looper.getMainLooper()).idle()
        val a = main.get()
        // Index 1 is SIP, offered because of the flag set above.
        a.findViewById<Spinner>(R.id.call_options_spinner).setSelection(1)   // call type: SIP
        // Lets the selection listener switch the fields to the SIP ones before they are filled in.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        a.findViewById<EditText>(R.id.sip_phone).setText("alice")
        a.findViewById<EditText>(R.id.sip_domain).setText("sip.example.org")
        a.findViewById<View>(R.id.start).performClick()
        main.pause().stop()
        collect()
        // A SIP start opens CallActivitySimple.
        assertTrue(screen!!.get() is CallActivitySimple)
        repeat(2) { n ->
            assertEquals(n + 1, placed.size)
            assertEquals("sip", placed.last().data!!.scheme)
            // The call's URI is sip: with the user, an at sign and the domain.
            assertEquals("alice@sip.example.org", placed.last().data!!.schemeSpecificPart)
            answer()
            // Nothing ends these calls by time, so the remote side hangs up after 20 s.
            idle(20000)
            hangUp()
            idle(2500)
        }
        assertEquals(2, placed.size)
        assertTrue(screen!!.get().isFinishing)
    }

    @Test
    fun stopEndsTheCallAndTheLoop() {
        // A 60 s duration, so within this test only the stop button ends the call.
        startRegular(calls = 3, intervalMs = 2000, durationMs = 60000)
        assertEquals(1, placed.size)
        answer()
        view(R.id.call_stop_BTN).performClick()
        idle(0)
        assertEquals(TelephonyManager.CALL_STATE_IDLE, tm.callState)
        assertTrue(screen!!.get().isFinishing)
        assertTrue(returnedToMain)
        assertNull(service)
        // Longer than the duration and the interval together, yet no further call is placed.
        idle(70000)
        assertEquals(1, placed.size)
    }

    @Test
    fun notificationTapDialsNowInTheIntervalAndStopsTheLoopInACall() {
        startRegular(calls = 3, intervalMs = 30000, durationMs = 60000)
        // The saved intent behind the foreground notification's content intent is reused twice
        // below to stand in for taps.
        val tap = shadowOf(shadowOf(service!!.get()).lastForegroundNotification.contentIntent).savedIntent
        answer()
        hangUp()
        // One second into the 30 s interval.
        idle(1000)
        assertEquals(1, placed.size)
        // in the interval: the next call is placed at once
        Robolectric.buildActivity(ForCloseOrContinueCallActivity::class.java, tap).setup()
        idle(0)
        assertEquals(2, placed.size)
        // in a call: the loop stops, the call goes on
        answer()
        Robolectric.buildActivity(ForCloseOrContinueCallActivity::class.java, tap).setup()
        idle(0)
        // Tapping during a call ends the loop but leaves the call up.
        assertEquals(TelephonyManager.CALL_STATE_OFFHOOK, tm.callState)
        assertTrue(screen!!.get().isFinishing)
        assertNull(service)
        idle(70000)
        assertEquals(2, placed.size)
    }

    @Test
    fun callThatEndsEarlyIsFollowedByTheNextAfterTheInterval() {
        startRegular(calls = 2, intervalMs = 3000, durationMs = 10000)
        answer()
        idle(2000)
        hangUp()                             // the called party hangs up after 2 s
        // As soon as the call ends, the countdown shows the full 3 s interval.
        assertEquals("Next call in 3 s", (view(R.id.call_countdown_TV) as TextView).text.toString())
        // 3.5 s covers the 3 s interval, so the second call has been placed.
        idle(3500)
        assertEquals(2, placed.size)
        answer()
        idle(9000)                           // 11 s after the first call's start: its 10 s are not counted here
        assertEquals(TelephonyManager.CALL_STATE_OFFHOOK, tm.callState)
        // Ended 10.5 s after the second answer, so the 10 s limit counts from that call's own
        // answer.
        idle(1500)
        assertEquals(TelephonyManager.CALL_STATE_IDLE, tm.callState)
    }

    @Test
    fun backInTheIntervalEndsTheLoopAndLeavesLaterCallsAlone() {
        startRegular(calls = 3, intervalMs = 5000, durationMs = 6000)
        answer()
        hangUp()
        idle(1000)
        // Back is pressed during the interval, before the second call.
        @Suppress("DEPRECATION") screen!!.get().onBackPressed()
        // Destroyed and cleared here, so tearDown does not destroy it again.
        screen!!.pause().stop().destroy(); screen = null
        idle(0)
        assertNull(service)
        // Leaving with back does not start the main screen.
        assertFalse(returnedToMain)
        idle(10000)
        assertEquals(1, placed.size)
        answer()                             // the user's own call is not hung up at 6 s
        idle(10000)
        assertEquals(TelephonyManager.CALL_STATE_OFFHOOK, tm.callState)
    }

    /** Line state of the second call 610 s after it was answered; the first call lasted 301 s. */
    private fun secondCallAfterALongOne(durationMs: Long): Int {
        startRegular(calls = 2, intervalMs = 2000, durationMs = durationMs)
        answer()
        // The first call lasts 301 s, just over 300.
        idle(301_000)
        hangUp()
        idle(2500)
        assertEquals(2, placed.size)
        answer()
        idle(610_000)
        // Read before the stop button hangs up, so it shows what the 600 s limit did.
        val state = tm.callState
        view(R.id.call_stop_BTN).performClick()
        idle(0)
        // Clears the screen and calls so the helper can run twice in one test; collect has already
        // cleared the service.
        screen?.destroy(); screen = null; placed.clear()
        return state
    }

    @Test
    fun theLongCallRuleStopsEndingCallsAfterACallOfMoreThan300Seconds() {
        // Without the setting, the second call is ended at 600 s and the line is idle at 610 s.
        assertEquals(TelephonyManager.CALL_STATE_IDLE, secondCallAfterALongOne(600_000))
        AppSettings.getDialerPreferences(app).setCeaseCallIfLongCall(true)
        // With the setting on, the 301 s first call stops the limit from ending later calls, so
        // the second is still in progress.
        assertEquals(TelephonyManager.CALL_STATE_OFFHOOK, secondCallAfterALongOne(600_000))
    }
}
