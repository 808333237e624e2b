/*
 * Runs a counted redial loop. onCreate reads the call parameters from the intent extras, primes
 * the shared CallHelper limit fields, starts CallService and places the first call. Each
 * placeNextCall lowers remainingCalls before dialing. When callStateReceiver hears status 0, it
 * either starts the interval countdown, whose end calls placeNextCall again, or finishes the loop.
 * The stop button, the finish and continue broadcasts and onDestroy all lead into the same
 * methods. The done flag lets endLoop tear down only once, so any later timer callback or
 * broadcast does nothing.
 */
package ru.zenvotia.autodialer.activities

import ads.appodeal.CallHelper
import ads.appodeal.Logger
import android.app.PictureInPictureParams
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import ru.zenvotia.autodialer.MainActivity
import ru.zenvotia.autodialer.R
import ru.zenvotia.autodialer.phone.CallService
import ru.zenvotia.autodialer.ui.CountTimerBase
import settings.AppSettings

/**
 * The in-app autodial screen (compact panel off): places countCalls calls to the number, one
 * after another, with a countdown of the interval between them. CallService reports the call
 * states (ACTION_CURRENT_CALL_STATE) and ends a call that reaches its duration (CallingDialog).
 * When no calls remain, or on stop, it returns to the main screen.
 */
open class CallActivity : AppCompatActivity() {

    private var number: String = ""
    /**
     * -1 means no limit; only a value above 0 is handed on to CallHelper.callStartTime in
     * onCreate.
     */
    private var duration: Long = -1L
    /**
     * Interval between calls in milliseconds; startWaitCountdown shows it in whole seconds, e.g.
     * 15000 shows 15.
     */
    private var timer: Long = 0L
    private var callType: String = "regular"
    private var sim: String? = null
    private var domain: String? = null
    /**
     * Lowered before each dial, so it shows the calls still to place: countCalls 3 shows 2, 1, 0
     * as the calls go out, and the idle after the third call finishes the screen.
     */
    private var remainingCalls = 0
    /**
     * Set only by endLoop; after that, placeNextCall, startWaitCountdown and finishDialing all
     * return at once.
     */
    private var done = false
    /**
     * Non-null only while an interval countdown runs; continueReceiver uses this to tell whether
     * the interval is on.
     */
    private var waitTimer: CountTimerBase? = null

    private var remainingTV: AppCompatTextView? = null
    private var countdownTV: AppCompatTextView? = null

    private val callStateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // -1 when the extra is absent, which is not acted on.
            val status = intent.getIntExtra("CALL_STATUS", -1)
            Logger.debug("ZAD_44 CallActivity CALL_STATUS=$status")
            // 0: the call went back to idle, so the next one is due after the interval.
            if (status == 0) {
                if (remainingCalls > 0) startWaitCountdown() else finishDialing()
            }
        }
    }

    private val finishReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Unlike the stop button, this passes false for withEndCall.
            stopDialing(false)
        }
    }

    private val continueReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // During the interval the next call is placed at once.
            if (waitTimer != null) {
                waitTimer?.stop()
                waitTimer = null
                placeNextCall()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_call)

        number = intent.getStringExtra("number") ?: ""
        duration = intent.getLongExtra("duration", -1L)
        timer = intent.getLongExtra("timer", 0L)
        // Defaults to 1 when the caller gives no count, so a single call is placed.
        remainingCalls = intent.getIntExtra("countCalls", 1)
        callType = intent.getStringExtra("calltype") ?: "regular"
        sim = intent.getStringExtra("sim")
        // The SIP domain may come under either extra; domain wins when both are set.
        domain = intent.getStringExtra("domain") ?: intent.getStringExtra("addInfo")
        Logger.debug("CallActivity number=$number duration=$duration timer=$timer countCalls=$remainingCalls " +
                "calltype=$callType fromwhere=${intent.getStringExtra("fromwhere")} how=${intent.getStringExtra("how")}")

        // Both companion flags go up before the first call and come down only in onDestroy.
        active = true
        isCallActivityLive = true

        findViewById<AppCompatTextView>(R.id.call_number_TV)?.text = number
        remainingTV = findViewById(R.id.call_remaining_TV)
        countdownTV = findViewById(R.id.call_countdown_TV)
        findViewById<AppCompatButton>(R.id.call_stop_BTN)?.setOnClickListener { stopDialing(true) }

        ContextCompat.registerReceiver(this, callStateReceiver, IntentFilter("ACTION_CURRENT_CALL_STATE"), ContextCompat.RECEIVER_NOT_EXPORTED)
        ContextCompat.registerReceiver(this, finishReceiver, IntentFilter("finish_callactivity_broadcast"), ContextCompat.RECEIVER_NOT_EXPORTED)
        ContextCompat.registerReceiver(this, continueReceiver, IntentFilter("ACTION_CONTINUE_CALACTIVITY_BROADCAST"), ContextCompat.RECEIVER_NOT_EXPORTED)

        // CallService times a call with a limit when dialogState is 0 and callStartTime > 0.
        CallHelper.dialogState = 0
        // A duration of 0 or below is stored as -1, so the limit condition above is not met.
        CallHelper.callStartTime = if (duration > 0) duration else -1L
        CallHelper.startCallService(applicationContext)

        // A fresh start places the first call at once. After recreation, such as a rotation, only
        // the saved count is restored and no call is placed here.
        if (savedInstanceState == null) {
            placeNextCall()
        } else {
            remainingCalls = savedInstanceState.getInt("remainingCalls", remainingCalls)
            showRemaining()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt("remainingCalls", remainingCalls)
    }

    private fun showRemaining() {
        remainingTV?.text = getString(R.string.call_activity_remaining, remainingCalls)
    }

    private fun placeNextCall() {
        // After the loop has ended, a late timer finish or continue broadcast places nothing.
        if (done) return
        // Covers a countCalls of 0 or less, and the idle after the last call: no call is placed
        // and the screen finishes.
        if (remainingCalls <= 0) {
            finishDialing()
            return
        }
        remainingCalls -= 1
        showRemaining()
        countdownTV?.text = getString(R.string.call_activity_calling)
        // Runs before the call is placed, while this screen is still in front.
        minimizeIfWanted()
        // Any calltype other than sip, in any letter case, is placed as a regular call on the
        // chosen SIM.
        if (callType.equals("sip", ignoreCase = true)) {
            CallHelper.placeSipCall(this, number, domain ?: "")
        } else {
            CallHelper.placeCall(this, number, sim)
        }
    }

    private fun startWaitCountdown() {
        if (done) return
        // An older countdown is stopped first, so only one timer can place the next call.
        waitTimer?.stop()
        countdownTV?.text = getString(R.string.call_activity_next_call, (timer / 1000).toInt())
        waitTimer = object : CountTimerBase(timer, 1000L, 0L) {
            override fun onTick(l: Long) {
                // Rounds up to whole seconds: 14001 ms left shows 15 and 14000 shows 14. Because
                // onTick only runs with time left, the display never shows 0.
                countdownTV?.text = getString(R.string.call_activity_next_call, ((l + 999) / 1000).toInt())
            }

            override fun onFinish() {
                // Cleared before placeNextCall, so continueReceiver no longer sees an interval in
                // progress.
                waitTimer = null
                placeNextCall()
            }

            override fun onPaused() {}

            override fun onResumed() {}
        }
        waitTimer?.start()
    }

    // Minimize to picture-in-picture while the call screen is in front, when the setting is on.
    private fun minimizeIfWanted() {
        try {
            // Picture-in-picture needs API 26 and the system feature. Any throw is only logged,
            // and the call is still placed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && AppSettings.preferences(this).isMinimizeCallActivity()
                && packageManager.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)
                && !isInPictureInPictureMode
            ) {
                enterPictureInPictureMode(PictureInPictureParams.Builder().build())
            }
        } catch (e: Exception) {
            Logger.error("err:" + e.localizedMessage)
        }
    }

    private fun stopDialing(withEndCall: Boolean) {
        if (done) return
        // Zeroed first, so no path can place a further call.
        remainingCalls = 0
        waitTimer?.stop()
        waitTimer = null
        // withEndCall comes from the caller: true from the stop button, false from finishReceiver.
        CallHelper.stopCallService(applicationContext, withEndCall, 20)
        finishDialing()
    }

    private fun finishDialing() {
        // endLoop returns false once the loop has ended, so the main screen is opened and finish
        // is called only once.
        if (!endLoop()) return
        // Stored before the main screen is started, so the flag is already set when that screen
        // comes to the front.
        AppSettings.getPreferences(this).isBackFromCallActivity = true
        // Back to the main screen, without openMainAndFinish's pay request.
        startActivity(Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT))
        finish()
    }

    /** Ends the loop once: stops CallService and clears the call-duration limit it times calls by. */
    private fun endLoop(): Boolean {
        if (done) return false
        done = true
        waitTimer?.stop()
        waitTimer = null
        // The service may already be down after stopDialing; this check skips a second stop.
        if (CallService.getServiceRunning()) {
            CallHelper.stopCallService(applicationContext, false, 21)
        }
        // Resetting both fields breaks the limit condition that onCreate set up, so a later call
        // is not timed by this loop's duration.
        CallHelper.dialogState = -1
        CallHelper.callStartTime = -1L
        return true
    }

    override fun onDestroy() {
        // Left before the loop is done (Back, task removed): the loop ends here.
        if (isFinishing) endLoop()
        super.onDestroy()
        // Also runs when the activity is destroyed without finishing, such as on a configuration
        // change, so the timer does not outlive it.
        waitTimer?.stop()
        waitTimer = null
        // A throw while unregistering is only logged.
        try {
            unregisterReceiver(callStateReceiver)
            unregisterReceiver(finishReceiver)
            unregisterReceiver(continueReceiver)
        } catch (e: Exception) {
            Logger.error("err:" + e.localizedMessage)
        }
        active = false
        isCallActivityLive = false
    }

    companion object {
        /**
         * Set only by this class's lifecycle and read through isActive.
         */
        private var active = false

        /**
         * Raised and cleared together with active.
         */
        @JvmStatic
        var isCallActivityLive = false

        /** True while an in-app autodial screen (this or CallActivitySimple) runs its loop. */
        @JvmStatic
        fun isActive(): Boolean = active
    }
}
