/*
 * Shows a countdown over other apps and ends an off-hook call when the time runs out.
 * showCallingDialog builds the overlay window and remembers its text views and hideMinutes, and
 * startTimer then writes each tick into those views through showTime, so the dialog should be
 * shown before the timer starts. hideDialog stops the timer and removes the window, whether the
 * stop button or the timer's finish calls it. The showing flag lives in the companion, so every
 * instance shares it.
 */
package ads.appodeal

import android.content.Context
import android.graphics.PixelFormat
import android.os.Build
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import ru.zenvotia.autodialer.R
import ru.zenvotia.autodialer.phone.CallService
import ru.zenvotia.autodialer.ui.CountTimerBase

/**
 * The duration countdown CallService shows over other apps while a call runs (alarm calls, and
 * regular calls without the compact panel). When the time is up, a call that went off-hook is
 * ended. The stop button only removes the countdown; the call goes on.
 */
class CallingDialog {

    /**
     * Kept from showCallingDialog so that removeOverlay can take the window down later.
     */
    private var windowManager: WindowManager? = null
    private var overlayLayout: LinearLayout? = null
    private var countDownTimer: CountTimerBase? = null
    private var secondsText: AppCompatTextView? = null
    private var minutesText: AppCompatTextView? = null
    /**
     * Fixed at show time, so showTime leaves the minutes view alone for a countdown that started
     * under one minute.
     */
    private var hideMinutes = false

    fun showCallingDialog(context: Context, duration: Long, who: Int) {
        Logger.debug("GGH_2 showCallingDialog duration=$duration who=$who")
        // Zero or less shows nothing.
        if (duration <= 0) return
        // Any earlier window is removed first, so a repeated call replaces the countdown instead
        // of stacking a second one.
        removeOverlay()
        // The flag is set before the window is added, so it reads true even when addView throws.
        dialogShowing = true
        try {
            val type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
            else WindowManager.LayoutParams.TYPE_PHONE
            val params = WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                type,
                WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH or WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                        or WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT
            )
            val layout = LinearLayout(context)
            layout.gravity = Gravity.CENTER_HORIZONTAL
            // The inflated views take their styles from this theme, whatever context is passed in.
            val themed = ContextThemeWrapper(context, R.style.CallDialogTheme2)
            val view = LayoutInflater.from(themed).inflate(R.layout.dialactivity_layout, layout, false)
            layout.addView(view)
            overlayLayout = layout

            secondsText = view.findViewById(R.id.secDurDial)
            minutesText = view.findViewById(R.id.minDurDial)
            val minutesLabel: AppCompatTextView = view.findViewById(R.id.minDurDialText)!!
            // Minutes are hidden when the duration is under one minute.
            hideMinutes = duration / (60 * 1000) == 0L
            minutesText?.visibility = if (hideMinutes) View.GONE else View.VISIBLE
            minutesLabel.visibility = if (hideMinutes) View.GONE else View.VISIBLE
            showTime(duration)

            val stopButton: AppCompatButton = view.findViewById(R.id.stop_timer)!!
            stopButton.setOnClickListener { hideDialog(context, false, 1) }

            windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            // Without the overlay permission the window is refused; the countdown still runs and
            // ends the call.
            windowManager?.addView(layout, params)
        } catch (e: Exception) {
            Logger.error("GGH_ err:" + e.localizedMessage)
        }
    }

    fun startTimer(context: Context, duration: Long) {
        if (duration <= 0) return
        // Any running timer is stopped first, so only one countdown writes to the views.
        countDownTimer?.stop()
        countDownTimer = object : CountTimerBase(duration, 1000L, 0L) {
            override fun onTick(l: Long) {
                showTime(l)
            }

            override fun onFinish() {
                showTime(0)
                Logger.debug("GGH_2 wasOffhook=" + CallService.wasOffhook)
                // Only a call that went off-hook is ended.
                if (CallService.wasOffhook) {
                    CallHelper.endCall(context)
                }
                hideDialog(context, false, 2)
            }

            override fun onPaused() {}

            override fun onResumed() {}
        }
        countDownTimer?.start()
    }

    fun hideDialog(context: Context, withEndCall: Boolean, who: Int) {
        Logger.debug("GGH_ hideDialog withEndCall=$withEndCall who=$who")
        // Read before the reset, so a second hideDialog with withEndCall does not end the call
        // again.
        val wasShowing = dialogShowing
        countDownTimer?.stop()
        countDownTimer = null
        removeOverlay()
        dialogShowing = false
        if (withEndCall && wasShowing) {
            CallHelper.endCall(context)
        }
    }

    /**
     * Example: 125000 ms shows 5 in the seconds view and 2 in the minutes view, with no zero
     * padding.
     */
    private fun showTime(millis: Long) {
        secondsText?.text = ((millis / 1000) % 60).toString()
        if (!hideMinutes) {
            minutesText?.text = (millis / (60 * 1000)).toString()
        }
    }

    private fun removeOverlay() {
        try {
            // A layout that was never added to the window manager has no parent and is skipped,
            // for example when addView threw.
            if (overlayLayout != null && overlayLayout?.parent != null) {
                windowManager?.removeView(overlayLayout)
            }
        } catch (e: Exception) {
            Logger.error("GGH_ err:" + e.localizedMessage)
        }
        overlayLayout = null
    }

    companion object {
        /**
         * Stays true from showCallingDialog until hideDialog on any instance.
         */
        private var dialogShowing = false

        fun isDialogShowing(): Boolean = dialogShowing
    }
}
