/*
 * Shows a draggable system overlay window during an auto-dial session. It uses
 * TYPE_APPLICATION_OVERLAY, or TYPE_PHONE before Android O. show() stores the number, call and
 * countdown durations, remaining call count and SIM slot, then showDialog inflates the layout,
 * places it by a saved position setting and wires its buttons. Each round runs a countdown
 * (countTimer) whose end, or a tap on the end-call button, decrements the remaining calls and
 * places a call, then a duration timer (durationTimer) counts down the call length in the overlay
 * and a sticky notification before ending the call. Numbers whose normalized form ends in "#"
 * instead show an animated hint and call refreshDialog 5 seconds later. hideDialog stops every
 * timer, removes the window, resets the shared CallHelper fields and clears the companion flag
 * showingOverApp.
 */
package ads.appodeal

import android.annotation.SuppressLint
import android.app.NotificationManager
import android.content.Context
import android.graphics.Insets
import android.graphics.PixelFormat
import android.graphics.Point
import android.graphics.Rect
import android.os.Build
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.view.ContextThemeWrapper
import android.view.Display
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.WindowInsets
import android.view.WindowManager
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.core.hardware.display.DisplayManagerCompat
import kotlin.jvm.internal.Ref
import ru.zenvotia.autodialer.R
import ru.zenvotia.autodialer.phone.CallService
import ru.zenvotia.autodialer.ui.CountTimerBase
import settings.AppSettings

      class CallOverlayDialog {

          fun show(
              context: Context,
              number: String,
              callDuration: Long?,
              timerDuration: Long?,
              remainingCalls: Int?,
              simSlot: String
          ) {
              // Set first because refreshDialog returns at once while this shared flag is false.
              showingOverApp = true

              phoneNumber      = number
              this.callDuration = callDuration
              this.timerDuration = timerDuration
              // A null count becomes 0, and with 0 the first countdown tick hides the dialog,
              // since onTick hides whenever remainingCalls is below 1.
              CallHelper.remainingCalls    = remainingCalls ?: 0
              this.simSlot     = simSlot
              // CallHelper.callStartTime receives the call duration in milliseconds, or 0 when it
              // is null; hideDialog later resets it to -1.
              CallHelper.callStartTime = this.callDuration ?: 0L
              // dialogState is 0 from here on and becomes -1 in hideDialog.
              CallHelper.dialogState   = 0
              this.isStoppedDurationTimer = false

              // The -1 is only written to the log by showDialog as fromWhere.
              showDialog(context, -1)
          }

          /**
           * Reuses the overlay already on screen for the next round instead of inflating it again.
           * It is posted by scheduleOverlayRefresh 5 s after a "#" number was dialed. It does
           * nothing unless a session is showing. If calls remain, it starts a new countdown;
           * otherwise it closes the overlay and stops the call service.
           */
          fun refreshDialog(context: Context) {
              try {
                  Logger.debug("GIU_ EFF_3 DDP_ DDF_3 DDA_ refreshDialog isShowed IS_SHOWED_OVER_APP_DIALOG=" + showingOverApp)
                  if (!showingOverApp) return

                  // With timerRunning false, the pause and resume handlers ignore taps until
                  // startDurationDisplay sets it true again.
                  timerRunning = false
                  // The hint and its icon from showHint are hidden before the next countdown; the
                  // dots runnable on dotsHandler keeps reposting until startDotsAnimation or
                  // hideDialog clears it.
                  iconIV?.visibility = View.GONE
                  hint_TV?.visibility = View.GONE

                  // Example: with a frequency of 3 and a stored call count of 6, 6 % 3 == 0, so
                  // the count is reset to 1 and a full-screen ad is flagged. A stored frequency of
                  // 0 makes the modulo throw ArithmeticException. The catch below logs it, and the
                  // rest of the refresh is skipped.
                  val everyAd = AppSettings.prefs(context).getAdFrequency().toInt()
                  val callsNew = AppSettings.prefs(context).getCallCount().toInt()
                  if (callsNew % everyAd == 0) {
                      Logger.debug("DDC_ show full screen ad")
                      AppSettings.prefs(context).setCallCount(1L)
                      AppSettings.prefs(context).setShowFullScreenAd(true)
                  }

                  Logger.debug("DDR_ CallUtility.remainsCalls=${CallHelper.remainingCalls}")

                  if (CallHelper.remainingCalls > 0) {
                      // The call count grows by one only for rounds that actually go on, so the
                      // frequency check above counts dialed rounds.
                      AppSettings.prefs(context).setCallCount(AppSettings.prefs(context).getCallCount() + 1L)

                      if (phoneNumber.isNotEmpty()) {
                          // The views were bound by showDialog, so the countdown restarts on the
                          // same overlay; an empty number leaves the panel as it is.
                          showCallTimer(context, stopDialIV, pauseStartTimerIV_dialog, timerStartedIV_dialog)
                      }
                  }
                  else {
                      // When no calls remain, withEndCall and needRemoveOverlap are both true, so
                      // the running call service is also stopped.
                      hideDialog(context, true, who = 11, needRemoveOverlap = true)
                  }
              } catch (e: Exception) {
                  Logger.error("err:" + e.localizedMessage)
              }
          }

          /**
           * The number dialed in every round; when it is empty, no countdown starts and no call is
           * placed.
           */
          private var phoneNumber: String = ""
          /**
           * The length of each call in milliseconds. A value above 0 drives the duration timer,
           * while 0 or null shows the idle panel without one.
           */
          private var callDuration: Long? = 0
          /**
           * The countdown before each call in milliseconds; showCallTimer treats null as 0.
           */
          private var timerDuration: Long? = 0
          /**
           * "sim2" in any letter case selects the second SIM icon, a blank value removes the icon,
           * and any other value shows the first. The same value is passed to CallHelper.placeCall.
           */
          private var simSlot: String = "sim1"
          /**
           * The root of the inflated layout that is attached to windowManager; hideDialog removes
           * it and sets it to null.
           */
          private var overlayView: View? = null
          /**
           * Fetched again on every showDialog and set to null by hideDialog after the view is
           * removed.
           */
          private var windowManager: WindowManager? = null

          // Offset to preserve where the finger grabbed the widget
          private var offsetX     = 0f
          /**
           * The drag handler reads these on ACTION_MOVE, so they must be written on ACTION_DOWN
           * first.
           */
          private var offsetY = 0f
          /**
           * This gate decides whether the pause and resume icons react to taps.
           */
          private var timerRunning = true


          /**
           * Loaded from the dialog prefs only when sound mode is enabled, and reset to false by
           * hideDialog.
           */
          var silenced = false
          var vibrating = false

          /**
           * Counts down the call duration. Each tick updates the minute and second labels and the
           * sticky notification, and the end hands over to onDurationFinished. It is created by
           * startDurationTimer and released by stopDurationTimer.
           */
          private var durationTimer: CountTimerBase? = null


          // hide hint and return GONE
          private var hideHandler: Handler? = null
          /**
           * Kept so that a later scheduleOverlayRefresh can remove a refresh that is still pending
           * before it posts a new one.
           */
          private var hideRunnable: Runnable? = null

          // Carries the dots of the hint; a new hint and hideDialog take the old ones back.
          private val dotsHandler = Handler(Looper.getMainLooper())


          /**
           * While true, updateDurationNotification skips label and notification updates. Ticks
           * that were already posted to the main looper before a stop therefore do nothing.
           */
          var isStoppedDurationTimer: Boolean = false

          /**
           * The countdown before each call. A non-null value means a countdown is pending, and
           * onEndCallClicked checks exactly that.
           */
          private var countTimer: CountTimerBase? = null

          /**
           * After the duration timer ends, this polls for off-hook while the call service runs and
           * off-hook has not yet been seen.
           */
          private var offHookTimer: CountDownTimer? = null

          /**
           * The countdown panel. It is VISIBLE while counting and INVISIBLE once a call is placed,
           * which keeps its space in the layout.
           */
          private var activeLayout: LinearLayoutCompat? = null

          /**
           * Receives the banner when banners are enabled; hideDialog empties and hides it.
           */
          private var adContainer: RelativeLayout? = null
          private var iconIV: ImageView? = null

          /**
           * The minute and second display, shown only when a positive call duration is timed.
           */
          private var durationLayout: LinearLayoutCompat? = null

          private var closeDialIV: AppCompatImageView? = null
          private var stopDialIV: AppCompatImageView? = null

          private var minutesLabel: AppCompatTextView? = null
          private var secondsLabel: AppCompatTextView? = null
          private var text_dial_TV: AppCompatTextView? = null
          private var gray_dial_TV: AppCompatTextView? = null
          private var hint_TV: AppCompatTextView? = null

          private var calls_TV: AppCompatTextView? = null

          private var sim_labelTV: AppCompatTextView? = null

          private var countLabelTV: AppCompatTextView? = null

          /**
           * The panel shown after a call is placed. It holds either the duration display or the
           * gray idle text.
           */
          private var idleLayout: LinearLayoutCompat? = null

          /**
           * The pause icon. It and the resume icon below swap visibility while the duration timer
           * runs, so only one of them is visible at a time.
           */
          private var pauseStartTimerIV_dialog: AppCompatImageView? = null
          private var timerStartedIV_dialog: AppCompatImageView? = null


          /**
           * Always true, so getRealDisplaySize uses getRealSize, which includes the system bars.
           */
          private fun useRealSize(): Boolean = true

          /**
           * Looks up DEFAULT_DISPLAY through DisplayManagerCompat and returns the display of a
           * context created for it. If no display is found, display!! throws, and showDialog's
           * catch logs it. Context.display needs API 30, and getOverlayDisplay reaches this method
           * only on R and later.
           */
          private fun getExternalDisplay(context: Context): Display? {
              val displayManager = DisplayManagerCompat.getInstance(context)
              val display = displayManager.getDisplay(Display.DEFAULT_DISPLAY)
              val displayContext = context.createDisplayContext(display!!)
              return displayContext.display
          }

          /**
           * The WindowManager.defaultDisplay path, used below API 30.
           */
          private fun getWindowDefaultDisplay(windowManager: WindowManager): Display {
              return windowManager.defaultDisplay
          }

          /**
           * Picks the display by API level: the context-based lookup from R on, the window manager
           * default before that.
           */
          private fun getOverlayDisplay(windowManager: WindowManager, context: Context): Display? {
              return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                  getExternalDisplay(context)
              } else {
                  getWindowDefaultDisplay(windowManager)
              }
          }

          /**
           * The two branches measure different things. From R on, the result is the window bounds
           * minus the navigation bar and cutout insets. Below R, it is the full real display size
           * including decorations, so the same device can give different heights.
           */
          private fun getDisplaySize(display: Display, windowManager: WindowManager): Point? {
              return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                  getWindowSize(windowManager)
              } else {
                  getRealDisplaySize(display)
              }
          }

          @SuppressLint("InlinedApi")
          private fun getWindowSize(windowManager: WindowManager?): Point? {
              // currentWindowMetrics exists only from API 30, and getDisplaySize calls this method
              // only on R and later.
              val currentWindowMetrics = windowManager?.currentWindowMetrics
              val maximumWindowMetrics: Rect? = currentWindowMetrics?.bounds
              var insetsIgnoringVisibility: Insets? = null

              val windowInsets = currentWindowMetrics?.windowInsets

              // Navigation bar insets, widened by the safe insets of the display cutout.
              windowInsets?.let {
                  insetsIgnoringVisibility = it.getInsets(WindowInsets.Type.navigationBars())

                  if (windowInsets.displayCutout != null) {

                      windowInsets.displayCutout?.let { displayCutout ->

                          insetsIgnoringVisibility = insetsIgnoringVisibility?.let { insets ->
                              Insets.max(
                                  insets,
                                  Insets.of(
                                      displayCutout.safeInsetLeft,
                                      displayCutout.safeInsetTop,
                                      displayCutout.safeInsetRight,
                                      displayCutout.safeInsetBottom
                                  )
                              )
                          }

                      }

                  }

              }

              val insets = insetsIgnoringVisibility
              // Returns null when the metrics have no window insets or no bounds; showDialog then
              // fails on height!! when the position setting is 1 or 2.
              if (insets == null || maximumWindowMetrics == null) return null

              val x = insets.right + insets.left

              val y = insets.top + insets.bottom

              // Example: bounds of 1080x2400 with insets of (0,80,0,48) give Point(1080, 2272).
              return Point(maximumWindowMetrics.width() - x, maximumWindowMetrics.height() - y)
          }

          private fun getRealDisplaySize(display: Display): Point {
              val size = Point()
              if (useRealSize()) {
                  display.getRealSize(size)
              } else {
                  display.getSize(size)
              }
              return size
          }

          companion object {
              /**
               * Lives in the companion object, so it is shared by every instance. show() sets it,
               * and hideDialog clears it at the very end, outside all of its try blocks, even if a
               * teardown step threw.
               */
              private var showingOverApp: Boolean = false

              fun isShowing(): Boolean = showingOverApp
          }

          /**
           * Builds and attaches the overlay, binds every view and listener, and starts the first
           * countdown when a number is set. The whole body runs inside one try, so an exception
           * logs and leaves the overlay only partly wired.
           */
          fun showDialog(context: Context, fromWhere: Int) {
              Logger.debug("PGT_ fromWhere=$fromWhere")
              try {
                  // When sound mode is off, silenced and vibrating keep their previous values,
                  // which are false after hideDialog.
                  if (AppSettings.dialogPrefs(context).isSoundModeEnabled()) {
                      silenced = AppSettings.dialogPrefs(context).isSilenced()
                      vibrating = AppSettings.dialogPrefs(context).isVibrating()
                  }

                  val layoutType =
                      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) WindowManager.LayoutParams.TYPE_PHONE
                      else WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY

                  windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager

                  // The window is full width and as tall as its content. FLAG_NOT_FOCUSABLE and
                  // FLAG_NOT_TOUCH_MODAL let keys and touches outside the overlay reach the app
                  // beneath, while FLAG_KEEP_SCREEN_ON keeps the screen on.
                  val params = WindowManager.LayoutParams(
                      WindowManager.LayoutParams.MATCH_PARENT,
                      WindowManager.LayoutParams.WRAP_CONTENT,
                      layoutType,
                      WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON or
                              WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
                              WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                      PixelFormat.TRANSLUCENT
                  )


                  // A null display makes !! throw before any view is added, and the outer catch
                  // logs it.
                  val display: Display =
                      getOverlayDisplay(windowManager!!, context)!!
                  val height = getDisplaySize(display, windowManager!!)?.y

                  Logger.debug("RTK_ height=$height")
                  params.x = 0

                  val whereShow = AppSettings.dialogPrefs(context).getDialogPosition()

                  // Example: with a height of 2272, setting 1 gives y = -1136, setting 2 gives y =
                  // 1136, and any other value gives 0. The height is needed only for settings 1
                  // and 2.
                  if (whereShow == 1) {
                      params.y = -height!! / 2

                  } else if (whereShow == 2) {
                      params.y = height!! / 2
                  }
                  else {
                      params.y = 0
                  }

                  params.format = PixelFormat.TRANSLUCENT

                  // The cloned inflater gives the overlay views the CallDialogTheme2 theme
                  // whatever theme the passed context has.
                  val contextThemeWrapper = ContextThemeWrapper(context, R.style.CallDialogTheme2)

                  val inflater =
                      LayoutInflater.from(context).cloneInContext(contextThemeWrapper)

                  if (inflater != null) {

                      // Nothing is attached during inflation, so the window takes its size and
                      // flags from params through addView.
                      overlayView = inflater.inflate(R.layout.dialog_start_layout, null, false)

                      // Without the overlay permission addView throws, and the outer catch logs
                      // it; in that case overlayView stays set but is not on screen.
                      windowManager?.addView(overlayView, params)

                  }

                  sim_labelTV = overlayView?.findViewById(R.id.sim_labelTV)
                  // The SIM label shows the phone number, with the SIM icon drawn as a compound
                  // drawable to its left.
                  sim_labelTV?.text = phoneNumber

                  // Trims characters up to and including space, so a slot made only of whitespace
                  // counts as empty.
                  fun String.isTrimmedEmpty() =
                      trim { it <= ' ' }.equals("", ignoreCase = true)

                  // show sim icon set sim slot value for dialog
                  if (simSlot.isTrimmedEmpty()) {
                      // Passing all zeros removes any compound drawable left on the label.
                      sim_labelTV?.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0)
                  }
                  else {
                      if (simSlot.equals("sim2", ignoreCase = true)) {

                          sim_labelTV?.setCompoundDrawablesWithIntrinsicBounds(
                              R.drawable.ic_sim_card_24dp_2,
                              0,
                              0,
                              0
                          )

                      } else {

                          sim_labelTV?.setCompoundDrawablesWithIntrinsicBounds(
                              R.drawable.ic_sim_card_24dp_1,
                              0,
                              0,
                              0
                          )

                      }
                  }

                  // Seeds the offsets with the window position; the first ACTION_DOWN overwrites
                  // them.
                  offsetX = params.x.toFloat()
                  offsetY = params.y.toFloat()

                  durationLayout = overlayView!!.findViewById(R.id.ll_time_dial)
                  text_dial_TV = overlayView!!.findViewById(R.id.text_dial_TV)
                  gray_dial_TV = overlayView!!.findViewById(R.id.gray_dial_TV)
                  iconIV = overlayView!!.findViewById(R.id.iconIV)

                  closeDialIV = overlayView!!.findViewById(R.id.closeDialIV)

                  // Dragging this handle moves the whole overlay window
                  closeDialIV?.setOnTouchListener { _, event ->
                      try {


                          Logger.debug("FDR_ TRP_ onTouch")

                          // Example: ACTION_DOWN at rawY 900 with params.y 300 gives offsetY 600,
                          // and a move to rawY 1000 then sets params.y to 400, so the window
                          // follows the finger. DOWN must return true, or no MOVE events arrive.
                          when (event.action) {
                              MotionEvent.ACTION_DOWN -> {
                                  offsetX = event.rawX - params.x
                                  offsetY = event.rawY - params.y
                                  Logger.verbose("TRP_ RTK_ MSES DOWN>x=${params.x},y=${params.y}")
                                  true
                              }

                              MotionEvent.ACTION_MOVE -> {
                                  params.x = Math.round((event.rawX - offsetX))
                                  params.y = Math.round((event.rawY - offsetY))
                                  Logger.verbose("TRP_ RTK_ action move MSES DOWN>x=${params.x},y=${params.y}")

                                  // After hideDialog, windowManager is null and this !! throws;
                                  // the catch logs it and the touch returns false.
                                  windowManager!!.updateViewLayout(overlayView, params)
                                  true
                              }

                              MotionEvent.ACTION_UP -> {
                                  true
                              }

                              else -> false
                          }
                      } catch (e: Exception) {
                          Logger.error("FCP_ " + e.localizedMessage)
                          false
                      }
                  }

                  hint_TV = overlayView?.findViewById<AppCompatTextView>(R.id.hint_TV)
                  // The hint stays hidden until a "#" number is dialed.
                  hint_TV?.visibility = View.GONE

                  pauseStartTimerIV_dialog =
                      overlayView?.findViewById<AppCompatImageView>(R.id.pauseStartTimerIV_dialog)
                  timerStartedIV_dialog =
                      overlayView?.findViewById<AppCompatImageView>(R.id.timerStartedIV_dialog)
                  stopDialIV = overlayView?.findViewById<AppCompatImageView>(R.id.stopDialIV)
                  // The stop button skips the rest of a running countdown and dials at once.
                  stopDialIV?.setOnClickListener { onEndCallClicked(this, context, it) }

                  calls_TV = overlayView?.findViewById<AppCompatTextView>(R.id.calls_TV)
                  // The count can be changed with the two buttons below while the overlay is up;
                  // the next countdown end decrements it.
                  calls_TV?.text = "${CallHelper.remainingCalls}"

                  val decrement_calls: View? =
                      overlayView?.findViewById<AppCompatImageView>(R.id.decrement_calls)
                  decrement_calls?.setOnClickListener { onDecrementClicked(this, it) }

                  val increment_calls: View? =
                      overlayView?.findViewById<AppCompatImageView>(R.id.increment_calls)
                  increment_calls?.setOnClickListener { onIncrementClicked(this, it) }

                  countLabelTV = overlayView?.findViewById<AppCompatTextView>(R.id.countLabelTV)
                  activeLayout = overlayView?.findViewById<LinearLayoutCompat>(R.id.timer_dial_active)
                  idleLayout = overlayView?.findViewById<LinearLayoutCompat>(R.id.idleLayout)
                  minutesLabel = overlayView?.findViewById<AppCompatTextView>(R.id.min_durationTimer_dialog)
                  secondsLabel = overlayView?.findViewById<AppCompatTextView>(R.id.sec_durationTimer_dialog)


                  // The first countdown starts as soon as the overlay is built, but only when a
                  // number is set.
                  if (phoneNumber.isNotEmpty()) {
                      showCallTimer(context, stopDialIV, pauseStartTimerIV_dialog, timerStartedIV_dialog)
                  }

                  // The !! throws if the layout lacks this view, and the catch then ends the
                  // wiring before the close button and banner are set up.
                  val toCallDialogIV: ImageView = overlayView!!.findViewById(R.id.toCallDialogIV)!!
                  // Closes the overlay with withEndCall true; the close icon below passes false,
                  // and both values go on to CallHelper.stopCallService.
                  toCallDialogIV.setOnClickListener {onWhiteDialCircleClicked(this, context, it) }

                  val hideDialogIV: ImageView = overlayView!!.findViewById(R.id.hideDialogIV)!!
                  hideDialogIV.setOnClickListener { onCloseDialogIVClicked(this, context, it) }

                  adContainer = overlayView!!.findViewById(R.id.rl)

                  // The banner is placed into adContainer, which hideDialog later empties and
                  // hides.
                  if (AppSettings.prefs(context).isBannerEnabled()) {
                      AdManager.getInstance()
                          ?.showBanner(null, context,  adContainer, null, 2, 7)
                  }
              }

              catch (e: java.lang.Exception) {
                  Logger.error("ADL_ CCD_ e:" + e.localizedMessage)
              }
          }

          /**
           * who is used only in hideDialog's log line; withEndCall false is passed on to
           * CallHelper.stopCallService.
           */
          private fun onCloseDialogIVClicked(dialog: CallOverlayDialog, context: Context, view: View?) {
              dialog.hideDialog(context, false, who = 13, needRemoveOverlap = true)
          }

          private fun onWhiteDialCircleClicked(dialog: CallOverlayDialog, context: Context, view: View?) {
                  dialog.hideDialog(context, true, who = 12, needRemoveOverlap = true)
          }

          /**
           * Sets the "calls" string plus three spaces and clears every pending post on
           * dotsHandler, so at most one dot loop runs. If animate is true, the loop starts after
           * 1000 ms and changes the text every 600 ms. Each step pads with spaces so the string
           * length stays the same.
           */
          fun startDotsAnimation(textView: AppCompatTextView?, animate: Boolean) {

              val context = textView?.context
              val text = if (textView != null && context != null) {
                  context.getString(R.string.calls)
              } else {
                  null
              }
              val msg = Ref.ObjectRef<String?>()
              msg.element = "$text   "

              textView?.text = msg.element

              dotsHandler.removeCallbacksAndMessages(null)
              if (animate) {
                  val handler = dotsHandler
                  handler.postDelayed(
                      object : Runnable {
                          private var count = 0

                          override fun run() {
                              // cycle the trailing dots: ".", "..", "...", none
                              count++
                              when {
                                  count == 1 -> msg.element = "$text." + " ".repeat(2)
                                  count == 2 -> msg.element = "$text.." + " ".repeat(1)
                                  count == 3 -> msg.element = "$text..."
                                  count == 4 -> msg.element = "$text   "
                              }

                              textView?.text = msg.element

                              // The counter goes back to 0 after the fourth step, so the four
                              // states repeat. The runnable reposts itself with no end of its own;
                              // only clearing dotsHandler stops it.
                              if (count == 4) {
                                  count = 0
                              }
                              handler.postDelayed(this, 600)
                          }
                      }, 1000
                  )
              }
          }

          /**
           * Dials the next call at once while a countdown is pending, as the end-call button
           * does (CallService.startCall, from a tap on the ongoing notification).
           */
          fun startCall(context: Context) = onEndCallClicked(this, context, null)

          /**
           * Acts only while a countdown is pending. It stops and releases that countdown before
           * placing the call, and because countTimer is then null, another tap does nothing until
           * the next countdown starts.
           */
          private fun onEndCallClicked(dialog: CallOverlayDialog, context: Context, view: View?) {
              if (dialog.countTimer!=null) {
                  dialog.stopCountTimer() // когда старый таймер еще работал и жмем кнопку завершения сначала
                  dialog.handleCountFinished(context)
              }
          }

          /**
           * The count never drops below 1 this way; with 1 left, a tap changes nothing.
           */
          private fun onDecrementClicked(dialog: CallOverlayDialog, view: View) {
              if (CallHelper.remainingCalls > 1) {
                  CallHelper.remainingCalls = CallHelper.remainingCalls - 1
                  dialog.calls_TV?.text = "${CallHelper.remainingCalls}"
              }
          }


          /**
           * Raising the count has no upper limit.
           */
          private fun onIncrementClicked(dialog: CallOverlayDialog, view: View) {
              CallHelper.remainingCalls = CallHelper.remainingCalls + 1
              dialog.calls_TV?.text = "${CallHelper.remainingCalls}"
          }

          /**
           * Ends the session. It resets the shared CallHelper fields, stops the dots, countdown
           * and duration timers, empties the ad container, removes the window and finally stops
           * the call service. Each step has its own try so a failure does not skip the later ones.
           */
          fun hideDialog(
              context: Context,
              withEndCall: Boolean,
              who: Int,
              needRemoveOverlap: Boolean
          ) {
              Logger.debug("DDR_ SER_12 STU_ EFF_3 PGO_ hideDialog who=" + who)
              try {
      try {
          // Any value below 1 counts as finished for the countdown tick check, and -1 also stands
          // apart from the 0 that show() may set.
          CallHelper.remainingCalls = -1

          silenced = false
          vibrating = false

          CallHelper.dialogState = -1
          CallHelper.callStartTime = -1
          CallHelper.timerDeadline = -1

      } catch (e: java.lang.Exception) {
          Logger.error("DDR_ EFF_3 err: " + e.localizedMessage)
      }


                  try {
                      dotsHandler.removeCallbacksAndMessages(null)
                      stopCountTimer()
                  } catch (e: java.lang.Exception) {
                      Logger.error("DDR_ EFF_3 err: " + e.localizedMessage)
                  }

                  try {
                      // The flag is set before stopDurationTimer because that method sets it only
                      // when a timer exists. Ticks posted earlier are skipped either way.
                      isStoppedDurationTimer = true
                      stopDurationTimer()
                  } catch (e: java.lang.Exception) {
                      Logger.error("DDR_ EFF_3 err: " + e.localizedMessage)
                  }

                  try {
                      if (adContainer != null) {
                          adContainer?.removeAllViews()
                          adContainer?.visibility = View.GONE
                      }
                  } catch (e: java.lang.Exception) {
                      Logger.error("DDR_ err: " + e.localizedMessage)
                  }

                  try {
                      if (overlayView != null) {
                          // The view is removed before both references are cleared, so a later
                          // showDialog starts from a new window manager and a new view.
                          windowManager?.removeView(overlayView!!)
                          overlayView = null
                      }

                      if (windowManager != null) {
                          windowManager = null
                      }
                  } catch (e: java.lang.Exception) {
                      Logger.error("DDR_ err: " + e.localizedMessage)
                  }

                  try {
                  Logger.debug("DDR_ EFF_3 DDF_ withEndCall=" + withEndCall)
                  // The service is stopped only when it is running and the caller asks for it;
                  // every caller shown here passes needRemoveOverlap = true.
                  if (CallService.getServiceRunning() && needRemoveOverlap) {
                      CallHelper.stopCallService(context, withEndCall, 10)
                  }
                  } catch (e: java.lang.Exception) {
                      Logger.error("DDR_ EFF_3 err: " + e.localizedMessage)
                  }

              } catch (e: java.lang.Exception) {
                  Logger.error("DDR_ PGO_ err: " + e.localizedMessage)
              }
              // The flag is cleared here, outside every try, so isShowing() reports false even
              // when a teardown step threw.
              showingOverApp = false
          }

          private fun startOffhookTimer(context: Context) {
              // for 10 seconds check every second whether the call went off-hook;
              // if so, end the call and cancel the check
              offHookTimer = object : CountDownTimer(10000, 1000) {
                  override fun onTick(millisUntilFinished: Long) {
                      Logger.debug("DDF_4.... here")
                      if (CallService.wasOffhook) {
                          Logger.debug("DDF_4 DDT_ wasOffhook false here")

                          CallHelper.endCall(context)
                          cancelOffhookCheck()
                      }
                  }

                  override fun onFinish() {
                      Logger.debug("DDF_4.... here finish")
                  }
              }
              offHookTimer?.start()
          }

          // Отмена таймера
          private fun cancelOffhookCheck() {
              // Setting the field to null makes repeated calls do nothing. startDurationTimer
              // calls this so a new round drops any pending check.
              try {
                  val timer = offHookTimer
                  if (timer != null) {
                      timer.cancel()
                      offHookTimer = null
                  }
              }
              catch (e: java.lang.Exception) {
                  Logger.error("DAL_ err:" + e.localizedMessage)
              }
          }

          /**
           * Stops both timers and switches to the countdown panel with only the end button
           * visible. It then starts the countdown, passing start = true when it is shorter than 3
           * whole seconds. Example: 2500 ms gives 2500 / 1000 = 2, so start is true; 5000 ms gives
           * 5, so start is false.
           */
          private fun showCallTimer(
              context: Context,
              endIV: ImageView?,
              pauseIV: ImageView?,
              startIV: ImageView?
          ) {

              stopCountTimer()
              stopDurationTimer()

              idleLayout?.visibility = View.GONE

              activeLayout?.visibility = View.VISIBLE

              endIV?.visibility = View.VISIBLE
              pauseIV?.visibility = View.GONE
              startIV?.visibility = View.GONE


              // A null countdown becomes 0, and 0 / 1000 < 3, so it passes start = true.
              if (timerDuration == null) timerDuration = 0

              Logger.debug("DDP_1 here 2 timer=$timerDuration ")

              val timerOnFinish: Long = timerDuration ?: 0

              val millisPerSecond: Long = 1000

              if (timerOnFinish / millisPerSecond < 3) {
                  // работаем тут когда при звонках меньше 3 секунд
                  startCountTimer(context, true, timerOnFinish)
              } else {
                  startCountTimer(context, false, timerOnFinish)
              }
          }

          /**
           * When start is true, the third CountTimerBase argument is 900 ms if callDuration is
           * below 2000 ms and 400 ms otherwise; it is 0 when start is false. The label first shows
           * whole seconds, so 7800 ms shows "7". isStoppedDurationTimer is set true so stray
           * duration ticks are ignored during the countdown.
           */
          private fun startCountTimer(context: Context, start: Boolean, timer: Long) {
              try {
                  if (callDuration==null) callDuration = 0
                  isStoppedDurationTimer = true

                  val delay: Long
                  if (start) {

                      delay = if (callDuration!! < 2000) 900L else 400L

                      Logger.debug("DDA_11 delay=$delay")
                  } else {
                      delay = 0
                  }

                  val timerDur = timer / 1000

                  countLabelTV?.text = "$timerDur"

                  countTimer = object : CountTimerBase(timer, 1000L, delay) {
                      @SuppressLint("SetTextI18n")
                      override fun onTick(l: Long) {
                          // Every tick is posted to the main looper, so label updates and
                          // hideDialog run on the UI thread.
                          Handler(Looper.getMainLooper()).post {
                              try {
                                  // Closes everything when no calls remain, for example after
                                  // show() received a null count.
                                  if (CallHelper.remainingCalls < 1) hideDialog(context, true, who = 14, needRemoveOverlap = true)

                                  val secs = l / 1000

                                  countLabelTV?.text = "$secs"

                                  Logger.debug("TPK_ secs=" + secs)

                              } catch (e: java.lang.Exception) {
                                  Logger.error("Err:" + e.localizedMessage)
                              }

                          }
                      }

                      override fun onFinish() {
                          Logger.debug("TPK_3 counttimer finished")
                          // Calling onTick(0) forces the label to "0" first. handleCountFinished
                          // is posted after that tick's own post on the same main looper, so it
                          // runs after it.
                          onTick(0L)
                              Handler(Looper.getMainLooper()).post {
                                  try {
                                      handleCountFinished(context)
                                  } catch (e: java.lang.Exception) {
                                      Logger.error("Err:" + e.localizedMessage)
                                  }
                              }
                      }

                      override fun onPaused() {}

                      override fun onResumed() {}
                  }
                  countTimer?.start()
              }
              catch (e: Exception) {
                  Logger.error("err:" +e.localizedMessage)
              }
          }

          /**
           * Takes one call off the count, then places the call. Example: 3 remaining becomes 2 on
           * screen, and the call is placed. If the normalized number ends in "#", no duration
           * timer runs; a hint and a 5 s refresh lead to the next round. Other numbers go to
           * startDurationDisplay. The count can reach 0 here, and refreshDialog then closes the
           * overlay.
           */
          private fun handleCountFinished(context: Context) {
              Logger.debug("PGT_1 handleOnFinishCountTimer")

              CallHelper.remainingCalls -= 1
              calls_TV?.text = "${CallHelper.remainingCalls}"

              if (phoneNumber.isNotEmpty()) {
                  CallHelper.placeCall(context, phoneNumber, simSlot)

                  val formattedNumber = CallHelper.normalizeNumber(phoneNumber)
                  if (formattedNumber.endsWith("#")) {
                      scheduleOverlayRefresh(context, phoneNumber)
                  }
                  else {

                      startDurationDisplay(context, minutesLabel, secondsLabel, callDuration, pauseStartTimerIV_dialog, timerStartedIV_dialog, text_dial_TV, gray_dial_TV, iconIV)
                  }
              }

              // The countdown panel becomes INVISIBLE, which keeps its space, and the end button
              // is hidden because there is no countdown left to skip.
              activeLayout?.visibility = View.INVISIBLE
              stopDialIV?.visibility = View.GONE
          }

          /**
           * Shows the hint with its icon, hides the pause and resume icons, and starts the dots
           * loop on hint_TV.
           */
          private fun showHint(){
              try {
                  hint_TV?.visibility = View.VISIBLE

                  pauseStartTimerIV_dialog?.visibility = View.GONE
                  timerStartedIV_dialog?.visibility = View.GONE

                  iconIV?.visibility = View.VISIBLE

                  startDotsAnimation(hint_TV, true)
              }
              catch (e: java.lang.Exception) {
                  Logger.error("Err:" + e.localizedMessage)
              }

          }

          /**
           * Removes any refresh that is still pending, then posts refreshDialog after 5000 ms. The
           * finally block makes sure the new post is made even if the removal threw.
           */
          private fun scheduleOverlayRefresh(context: Context, number: String) {
              // show hint and then return gone and if num=true so update otherwise stop service
            showHint()

              try {
                  hideHandler?.let { h: Handler ->
                      hideRunnable?.let { r: Runnable -> h.removeCallbacks(r) }
                  }
              }
              catch (e: java.lang.Exception) {
                  Logger.error("Err:" + e.localizedMessage)
              }
              finally {

                  try {
                      hideHandler = Handler(Looper.getMainLooper())
                      hideRunnable =
                          Runnable {
                              refreshDialog(context)
                          }
                      hideHandler!!.postDelayed(hideRunnable!!, 5000)

                  }
                  catch (e: java.lang.Exception) {
                      Logger.error("Err:" + e.localizedMessage)
                  }
              }


          }

          /**
           * The parameters have the same names as the fields and hide them inside this method.
           * With a positive duration, it shows the duration panel, sets the initial time and
           * starts the duration timer. Example: 90000 ms gives minutes 1 and seconds 30, padded by
           * CallHelper.padTwoDigits. With a duration of 0 or null, it shows the idle panel with
           * the gray text and icon, and no timer runs.
           */
          private fun startDurationDisplay(
              context: Context,
              minutesLabel: AppCompatTextView?,
              secondsLabel: AppCompatTextView?,
              callDuration: Long?,
              pauseStartTimerIV_dialog: AppCompatImageView?,
              timerStartedIV_dialog: AppCompatImageView?,
              text_dial_TV: AppCompatTextView?,
              gray_dial_TV: AppCompatTextView?,
              iconIV: ImageView?
          ) {

              Logger.debug("TPK_ DDF_ PGT_1 startDurationTimerDisplatOverApp duration=$callDuration")

              if (callDuration != null && callDuration > 0) {
                  idleLayout?.visibility = View.VISIBLE
                  Logger.debug("DDP_ here 2")

                  pauseStartTimerIV_dialog?.visibility = View.VISIBLE
                  timerStartedIV_dialog?.visibility = View.GONE
                  stopDialIV?.visibility = View.GONE
                  iconIV?.visibility = View.GONE

                  durationLayout?.visibility = View.VISIBLE
                  text_dial_TV?.visibility = View.VISIBLE
                  gray_dial_TV?.visibility = View.GONE

                  // Turning this on lets the pause and resume icons react to taps.
                  timerRunning = true

                  if (pauseStartTimerIV_dialog != null) {
                      // The listeners are set again every round and replace the earlier ones.
                      pauseStartTimerIV_dialog.setOnClickListener { onPauseTimerClicked(this, pauseStartTimerIV_dialog, timerStartedIV_dialog, it) }
                  }
                  timerStartedIV_dialog?.setOnClickListener { onResumeTimerClicked(this, pauseStartTimerIV_dialog, timerStartedIV_dialog, it) }

                  val minutes = (callDuration / (1000 * 60)).toInt()
                  val seconds = ((callDuration / 1000) % 60).toInt()


                  secondsLabel?.text = CallHelper.padTwoDigits(seconds)
                  minutesLabel?.text = CallHelper.padTwoDigits(minutes)

                  startDurationTimer(context, callDuration, minutesLabel, secondsLabel)

              } else {
                  // No timer runs in this branch, so the overlay simply rests in the idle panel.
                  activeLayout?.visibility = View.INVISIBLE

                  idleLayout?.visibility = View.VISIBLE
                  pauseStartTimerIV_dialog?.visibility = View.GONE
                  timerStartedIV_dialog?.visibility = View.GONE
                  iconIV?.visibility = View.VISIBLE

                  durationLayout?.visibility = View.GONE
                  text_dial_TV?.visibility = View.GONE
                  gray_dial_TV?.visibility = View.VISIBLE

              }
          }

          /**
           * Stops and releases the countdown, then sets it to null, so a null countTimer always
           * means no countdown is pending; onEndCallClicked relies on that.
           */
          private fun stopCountTimer() {
              Logger.debug("DDF_3 stopCountTimer")
              try {
                  val timer = countTimer
                  if (timer != null) {
                      timer.stop()
                      timer.release()
                      countTimer = null
                  }
              } catch (e: java.lang.Exception) {
                  Logger.error("Err " + e.localizedMessage)
              }
          }

          /**
           * Runs on the main looper when the duration timer ends. While the call service runs, the
           * call ends at once if off-hook was already seen; otherwise a 10 s poll is started.
           * Without the service, the call ends directly. In every case the finished timer is
           * released and notification 4 is shown.
           */
          private fun onDurationFinished(
              context: Context,
              dialog: CallOverlayDialog
          ) {


              if (CallService.getServiceRunning()) {
                  if (CallService.wasOffhook) {
                      Logger.debug("DDF_4 DDT_ wasOffhook true here")
                      CallHelper.endCall(context)

                  } else {
                      Logger.debug("DDF_4 DDT_ wasOffhook false here")
                      dialog.startOffhookTimer(context)
                  }
              }
              else {

                  CallHelper.endCall(context)
              }


              dialog.stopDurationTimer()
              CallHelper.showNotification(context, 4)
          }



          /**
           * Skipped entirely once isStoppedDurationTimer is set. Otherwise it writes the labels
           * and re-posts notification id 1, so each tick replaces the previous notification
           * instead of adding a new one.
           */
          private fun updateDurationNotification(
              dialog: CallOverlayDialog,
              secondsRef: Ref.IntRef,
              millisLeft: Long,
              secDurationTimer: AppCompatTextView?,
              minutesRef: Ref.IntRef,
              minDurationTimer: AppCompatTextView?,
              context: Context,
              notificationManager: NotificationManager
          ) {


              if (!dialog.isStoppedDurationTimer) {
                  Logger.debug("PGT_1 isStoppedDurationTimer false")
                  // millisLeft is the time left in milliseconds. For example, 125000 gives 5
                  // seconds and 2 minutes.
                  secondsRef.element =
                      (millisLeft / 1000).toInt() % 60
                  val seconds = CallHelper.padTwoDigits(secondsRef.element)
                  secDurationTimer?.text = seconds

                  // Minutes are not wrapped at 60. Example: 3720000 ms gives 62, shown as "62".
                  val minute = (millisLeft / (1000 * 60)).toInt()
                  minutesRef.element = minute
                  val minutes = CallHelper.padTwoDigits(minutesRef.element)
                  minDurationTimer?.text = minutes

                  val title = context.getString(R.string.notification_call_lasted) + ": "


                  val timeText = minutes + ":" + seconds

                  // show duration timer as notification at start and during timer executing
                  notificationManager.notify(
                      1, CallService.buildStickyNotification(context, title, timeText))
                  Logger.debug("ZAD_88 PIS_ min=${minutesRef.element} sec=${secondsRef.element}")
              }
          }

          /**
           * Stops any earlier duration timer and drops a pending off-hook check before starting.
           * It then clears isStoppedDurationTimer so the new ticks update the labels and
           * notification. The two IntRefs are shared by every tick of this timer.
           */
          private fun startDurationTimer(
              context: Context,
              timerDuration: Long,
              minDurationTimer: AppCompatTextView?,
              secDurationTimer: AppCompatTextView?
          ) {
              Logger.debug("ZAD_88 DDF_ PGT_1 runDurationTimer duration=$timerDuration min_durationTimer_dialog=$minDurationTimer sec_durationTimer_dialog=$secDurationTimer")
              stopDurationTimer()
              // запускать этот метод из диалога при сбросе первого таймера
              cancelOffhookCheck()
              try {
                  var secondsRef = Ref.IntRef()
                  var minutesRef = Ref.IntRef()

                  val notificationManager =
                      context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

                  // This must come after stopDurationTimer, because that method sets the flag back
                  // to true.
                  isStoppedDurationTimer = false

                  durationTimer = object : CountTimerBase(timerDuration, 1000L, 0L) {
                      @SuppressLint("SetTextI18n")
                      override fun onTick(l: Long) {

                          Logger.debug("PGT_1 ZAD_88 PIS_ timeLeft=" + l)
                          Handler(Looper.getMainLooper()).post {

                              updateDurationNotification(this@CallOverlayDialog, secondsRef, l, secDurationTimer, minutesRef, minDurationTimer, context, notificationManager)
                          }
                      }


                      override fun onFinish() {
                          try {
                              // Setting the flag first makes ticks still queued on the main looper
                              // skip their updates once the timer has finished.
                              isStoppedDurationTimer = true

                              Logger.debug("PIS_ DDF_ DDT_ runDurationTimer" +
                                      " wasOffhook=" + CallService.wasOffhook)


                              Handler(Looper.getMainLooper()).post {

                                  onDurationFinished(context, this@CallOverlayDialog)

                              }

                          } catch (e: Exception) {
                              Logger.error("err:" + e.localizedMessage)
                          }

                      }

                      override fun onPaused() {}

                      override fun onResumed() {}

                  }
                  durationTimer?.start()
              }
              catch (e: Exception) {
                  Logger.error("err:" +e.localizedMessage)
              }
          }





          /**
           * Stops and releases the duration timer. isStoppedDurationTimer is set only when a timer
           * existed, which is why hideDialog sets it itself beforehand.
           */
          fun stopDurationTimer() {
              Logger.debug("DDF_3 stopDurationTimer")
              try {
                  val timer = durationTimer
                  if (timer != null) {
                      timer.stop()
                      timer.release()
                      durationTimer = null

                      isStoppedDurationTimer = true
                  }
              } catch (e: java.lang.Exception) {
                  Logger.error("Err " + e.localizedMessage)
              }
          }

          /**
           * Reacts only while timerRunning is true: it swaps the pause icon for the resume icon
           * and pauses the duration timer. While paused, no ticks arrive, so the labels and
           * notification stay on the last value.
           */
          private fun onPauseTimerClicked(dialog: CallOverlayDialog, pauseIcon: ImageView, resumeIcon: ImageView?, sender: View?) {
              Logger.debug("DDP_ timerStartedIV_dialog clicked")
        if (dialog.timerRunning) {
            pauseIcon.visibility = View.GONE
            resumeIcon?.visibility = View.VISIBLE
            val timer = dialog.durationTimer
            if (timer != null) {
                timer.pause()
            } else {
                Logger.debug("DDP_ timerStartedIV_dialog durationTimerDisplayOverApp null")
            }
        }
          }

          /**
           * Reacts only while timerRunning is true: it swaps the icons back and resumes the
           * duration timer, if one exists.
           */
          private fun onResumeTimerClicked(dialog: CallOverlayDialog, pauseIcon: ImageView?, resumeIcon: ImageView?, sender: View?) {
             Logger.debug("DDP_ timerStoppedIV_dialog clicked")
        if (dialog.timerRunning) {
            pauseIcon?.visibility = View.VISIBLE
            resumeIcon?.visibility = View.GONE
            dialog.durationTimer?.resume()
        }
          }

      }
