/*
 * Runs a foreground phone-call service that watches the telephony call state and drives the call
 * overlays of the dialing loop. onCreate puts the service in the foreground with a silent ongoing
 * notification, registers two package-local close receivers and creates the dialogs.
 * onStartCommand dispatches on the intent action, and its start actions register a single
 * call-state listener. Each state change reaches handleCallState, which shows the timer overlay,
 * switches audio and broadcasts CALL_STATUS 1 on the first OFFHOOK, then undoes this and may stop
 * the service through CallHelper on the IDLE that follows. The listeners, wasOffhook,
 * offhookStarted and serviceRunning live in the companion object, so they are shared across the
 * process and outlive a single service instance.
 */
package ru.zenvotia.autodialer.phone

import ads.appodeal.AppUtils
import ads.appodeal.CallOverlayDialog
import ads.appodeal.CallHelper
import ads.appodeal.CallingDialog
import ads.appodeal.Logger
import android.app.ForegroundServiceStartNotAllowedException
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.telephony.PhoneStateListener
import android.telephony.TelephonyCallback
import android.telephony.TelephonyManager
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import ru.zenvotia.autodialer.R
import settings.AppSettings.getPreferences
import settings.AppSettings.getSettings
import ru.zenvotia.autodialer.ForCloseOrContinueCallActivity

/**
 * The empty constructor lets the system create the service. Fields below are per instance, while
 * state that other classes read lives in the companion.
 */
class CallService() : Service() {

    /**
     * Timer overlay used for the alarm flow (dialogState 1) and for state 0 when over-app mode is
     * off. It is created on every onCreate.
     */
    private var overlayController: CallingDialog? = null
    /**
     * Created only if over-app mode was on when onCreate ran. If the preference changes later,
     * every ?. call on it does nothing until the service is created again.
     */
    private var overAppDialog: CallOverlayDialog? =
        null
    /**
     * Both receivers are kept in fields so onDestroy can unregister them. Each stays null if its
     * creation threw.
     */
    private var closeOverAppReceiver: BroadcastReceiver? = null
    private var closeTimerReceiver: BroadcastReceiver?= null
    /**
     * Wall-clock stamps of the first OFFHOOK and the IDLE that follows it. Their difference, in
     * seconds, drives the auto-end check in handleCallState.
     */
    private var offhookTimeMillis:Long = 0L
    private var idleTimeMillis:Long = 0L
    /**
     * Set by handleCallState: RINGING sets wasRinging, and an OFFHOOK that follows it sets
     * offhookAfterRinging. Every IDLE clears both.
     */
    private var idle:Boolean = true
    private var wasRinging:Boolean = false
    private var offhookAfterRinging:Boolean = false

    /**
     * A started-only service: binding is not supported, so clients get no binder.
     */
    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    /**
     * The foreground step comes first. The over-app preference is read only here to decide whether
     * overAppDialog exists.
     */
    override fun onCreate() {
        super.onCreate()
        Logger.debug("PIL_ ZAD_22 GIU_ SER_12 service onCreate")
        serviceRunning = true
        // This resolves to the private helper below, not to Context.startForegroundService. The
        // helper creates the channel and posts notification id 1.
        startForegroundService(applicationContext)

        registerCloseReceivers()

        if (getPreferences(this@CallService).isOverOtherApp)
            overAppDialog =
                CallOverlayDialog()

        overlayController =
            CallingDialog()
    }

    /**
     * The listener is removed first, so no state change reaches handleCallState while the service
     * is being torn down.
     */
    override fun onDestroy() {
        super.onDestroy()
        Logger.debug("SER_12 PIL_ GIU_ DDF_2 STU_ onDestroy service")

        stopCallListener(applicationContext)
        CallHelper.cancelNotification(applicationContext, 2)
        // Each unregister has its own try, so a failure on one receiver does not skip the other.
        // Unregistering a receiver that was never registered throws IllegalArgumentException.
        try {
            if(closeTimerReceiver != null)
                applicationContext.unregisterReceiver(closeTimerReceiver!!)
        }catch (e:Exception){
            Logger.error("BBB_15 e:" + e.localizedMessage)
        }
        try {
            if(closeOverAppReceiver != null)
                applicationContext.unregisterReceiver(closeOverAppReceiver!!)
        }catch (e:Exception){
            Logger.error("BBB_15 e:" + e.localizedMessage)
        }

        serviceRunning = false

        // The preference is read again here. The dialog is closed only if over-app mode is still
        // on and the dialog was created.
        if (getPreferences(this@CallService).isOverOtherApp)
            closeOverAppDialog(applicationContext, 1)
    }

    /**
     * An intent without an action is only logged. The result START_NOT_STICKY means the system
     * does not recreate the service after killing it.
     */
    override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {

        Logger.debug("SER_1 PIL_ GIU_ DDF_2 intent?.action=" +intent?.action)

        if (intent?.action != null) {
            try {
                // The "stops" extra calls stopSelf, yet the when below still handles the action in
                // this same call. The service is destroyed only after onStartCommand returns.
                if (intent.getBooleanExtra("stops", false)) {
                    Logger.debug("SER_1 stops")
                    stopSelf()
                }
            } catch (e: Exception) {
                Logger.error("Err:" + e.localizedMessage)
            }
            when (intent.action) {
                stopForegroundAction -> {
                    Logger.debug("SER_1 STU_ here 2")
                    stopForegroundService()
                }
                startCallAction -> {
                    // This is a no-op when over-app mode was off at onCreate, because
                    // overAppDialog is then null.
                    overAppDialog?.startCall(applicationContext)
                }
                startServiceAction -> {
                    Logger.debug("SER_1 STU_ here 3")
                    try {
                        // This action only registers the call-state listener, with no dialog and
                        // no call.
                        startCallListener(applicationContext)
                    } catch (ex: Exception) {
                        Logger.error("HOR_ Err:" + ex.localizedMessage)
                    }
                }
                startOverAppDialogAction -> {
                    Logger.debug("SER_1 STU_ here 4")

                    // getLong and getInt return 0 for a missing key and getString returns null.
                    // The values are nullable only because the extras bundle itself may be null.
                    val extras = intent.extras
                    val number = extras?.getString("EXTRAS_OVERAPP_NUMBER")
                    val duration = extras?.getLong("EXTRAS_OVERAPP_DURATION")
                    val timer = extras?.getLong("EXTRAS_OVERAPP_TIMER")
                    val countCalls = extras?.getInt("EXTRAS_OVERAPP_COUNTCALLS")
                    val sim = extras?.getString("EXTRAS_OVERAPP_SIM")

                    // The call request goes out first and the listener is registered after it.
                    // startCallListener replaces any earlier listener, so repeated commands still
                    // leave exactly one.
                    AppUtils.placeCallViaService(
                        applicationContext,
                        number,
                        duration,
                        timer,
                        countCalls,
                        sim,
                        overAppDialog)

                    try {
                        startCallListener(applicationContext)
                    } catch (ex: Exception) {
                        Logger.error("HOR_ Err:" + ex.localizedMessage)
                    }
                }
            }
        }

        return START_NOT_STICKY
    }

    /**
     * This does not call stopSelf directly; stopping goes through CallHelper.stopCallService.
     */
    override fun onTimeout(startId: Int) {  //after 6 hour in 24
        super.onTimeout(startId)
        Logger.error("Err: Service onTimeout 6 hour in 24 startId=" + startId)
        // The service is stopped through CallHelper with code 4, the same path this file uses with
        // codes 5, 6 and 8.
        CallHelper.stopCallService(applicationContext, false, 4)
    }

    /**
     * who is only logged. Exceptions are swallowed so that onDestroy and the close receiver keep
     * running when hiding fails.
     */
    private fun closeOverAppDialog(context: Context, who: Int) {
        try {
            Logger.debug("SER_12 closeOverAppDialog who=$who")
            if (getPreferences(context).isOverOtherApp) {
                Logger.debug("PGO_ closeOverAppDialog isOverOtherApp and not simple")
                overAppDialog?.hideDialog(
                    context,
                    true,
                    22,
                    false
                )
            }
        } catch (e: Exception) {
            Logger.error("Err:" + e.localizedMessage)
        }
    }

    /**
     * Channels exist only from Android O. Creating a channel with an existing id does not reset
     * its user-changed settings, so repeating this on every onCreate is harmless.
     */
    private fun createNotificationChannel(context: Context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name = getString(R.string.app_name) + " Service Channel"
            val importance = NotificationManager.IMPORTANCE_DEFAULT
            val channel = NotificationChannel(notificationChannelId, name, importance)
            try {
                // No sound and a one-element zero-length vibration pattern keep the ongoing
                // service notification silent.
                channel.setSound(null, null)
                channel.vibrationPattern = longArrayOf(0)
                channel.enableVibration(true)
            } catch (ex: Exception) {
                Logger.error("err" + ex.localizedMessage)
            }
            val notificationManager = context.getSystemService(
                NotificationManager::class.java
            )
            notificationManager?.createNotificationChannel(channel)
        }
    }

    /**
     * Both receivers are registered on the application context as RECEIVER_NOT_EXPORTED, so only
     * broadcasts from this app reach them. onDestroy unregisters them on that same context.
     */
    private fun registerCloseReceivers() {
        try {
            closeOverAppReceiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) {

                    val extras = intent.extras
                    Logger.debug("LLD_1 STU_ SER_12 receiverCloseOverAppDialog onReceive who=" + extras?.getString("who"))
                    closeOverAppDialog(context, 2)
                    // With the panel closed the loop is over: the service stops too, the call goes on.
                    CallHelper.stopCallService(context, false, 8)
                }
            }
            try {
                val filter = IntentFilter("ACTION_CLOSE_OVERAPP_DIALOG")
                if (closeOverAppReceiver != null)
                    ContextCompat.registerReceiver(applicationContext, closeOverAppReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
            } catch (ex: Exception) {
                Logger.error("LLD_ ex:$ex")
            }
        } catch (e: Exception) {
            Logger.error("LLD_ e:" + e.localizedMessage)
        }

        try {
            // The timer close only hides the overlay (code 5). Unlike the over-app close above, it
            // leaves the service and the listener running.
            closeTimerReceiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) {
                    overlayController?.hideDialog(
                        applicationContext,
                        false,
                        5
                    )
                }
            }
            try {
                val filter = IntentFilter("ACTION_CLOSE_TIMER_DIALOG")
                if (closeTimerReceiver != null)
                    ContextCompat.registerReceiver(applicationContext, closeTimerReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
            } catch (ex: Exception) {
                Logger.error("LLD_ ex:$ex")
            }
        }catch(ex: Exception){
            Logger.error("LLD_ e:" + ex.localizedMessage)
        }
    }

    /**
     * At most one calling overlay is shown at a time. With fromWhere 1 the only condition is that
     * no CallingDialog is showing. For any other value, over-app mode must also be off and no
     * CallOverlayDialog may be showing. dur goes both to showCallingDialog and to startTimer.
     */
    private fun showOverlayWithTimer(context: Context, dur:Long, fromWhere:Int){
        Logger.debug("SAE_ GGJ_ showOverlayWindowWithTimer 1 from where=$fromWhere")
        try {
            if (fromWhere == 1) {
                if(!CallingDialog.isDialogShowing()) {
                    Logger.debug("PGT_ ZAD_03 started in CallService")
                    overlayController?.showCallingDialog(
                        context,
                        dur,
                        3
                    )
                    overlayController?.startTimer(
                        context,
                        dur
                    )
                }
            } else if (!getPreferences(context).isOverOtherApp
                && !CallOverlayDialog.isShowing()
                && !CallingDialog.isDialogShowing()
            ) {
                Logger.debug("PGT_ ZAD_03 started in CallService")
                overlayController?.showCallingDialog(context, dur, 3)
                overlayController?.startTimer(context, dur)
            }
        }catch (e:Exception){
            Logger.error("Err:" + e.localizedMessage)
        }
    }

    /**
     * This is the state machine shared by both listener kinds. RINGING only records a flag.
     * OFFHOOK acts once per call, guarded by wasOffhook. IDLE does its teardown only if that
     * OFFHOOK happened. For example, OFFHOOK, OFFHOOK, IDLE runs the start block once and the end
     * block once.
     */
    private fun handleCallState(state:Int?, context: Context){
        when (state) {
            TelephonyManager.CALL_STATE_RINGING -> {
                idle = false
                Logger.debug("GGH_ DDA_ SIC_ RINGING")
                wasRinging = true
                Logger.debug("HOR_5 GGH_4 DDF_4 CALL_STATE_RINGING")
            }
            TelephonyManager.CALL_STATE_OFFHOOK -> {
                idle = false
                Logger.debug("FVV_ SIC_ GIU_ offhook")
                Logger.debug("HOR_5 HOR_ start DDF_4 DDA_ CALL_STATE_OFFHOOK")
                if (wasRinging) {
                    offhookAfterRinging = true
                }
                try {
                    // wasOffhook is also cleared by stopCallListener. After a listener is
                    // replaced, the next OFFHOOK is therefore treated as the start of a call.
                    if (!wasOffhook) {
                        val fromWhere  = CallHelper.dialogState
                        Logger.debug("HOR_ FVV_ GIU_ DDF_4 CALL_STATE_OFFHOOK is !wasOffHook CallUtility.fromWhere=$fromWhere")
                        wasOffhook = true
                        offhookStarted = true
                        try {
                            // State 1 uses timerDeadline and state 0 uses callStartTime, and only
                            // when over-app mode is off. Values of 0 or less, such as the -1
                            // written at the end of the alarm flow, show nothing. Any other
                            // dialogState also shows nothing.
                            if (fromWhere == 1) {
                                val timerDeadline =  CallHelper.timerDeadline
                                if (timerDeadline > 0)
                                    showOverlayWithTimer(context, timerDeadline, fromWhere)
                            } else if (fromWhere == 0) {
                                val callStartTime =  CallHelper.callStartTime
                                if (callStartTime > 0) {
                                    if (!getPreferences(this@CallService).isOverOtherApp)
                                        showOverlayWithTimer(
                                            context,
                                            callStartTime,
                                            fromWhere
                                        )
                                }
                            }
                        }catch (e:Exception){
                            Logger.error("Err:" + e.localizedMessage)
                        }

                        // Audio routing is turned on here and turned off again at the matching
                        // IDLE, both only while the setting is enabled.
                        if (getSettings(this@CallService).isAudioRouteEnabled)
                            AppUtils.switchAudioRoute(context, true)

                        offhookTimeMillis = System.currentTimeMillis()

                        // setPackage limits the broadcast to this app. Receivers get CALL_STATUS 1
                        // at call start and 0 at call end.
                        val stateIntent = Intent()
                        stateIntent.action = "ACTION_CURRENT_CALL_STATE"
                        stateIntent.putExtra("CALL_STATUS", 1)
                        stateIntent.setPackage(applicationContext.packageName)
                        Logger.debug("ZAD_44 sendBroadcast CALL_STATUS 1")
                        sendBroadcast(stateIntent)
                    }
                }catch (ex:Exception){
                    Logger.error("GGH_ SAE_ :" + ex.localizedMessage)
                }
            }
            // The ringing flags are reset on every IDLE, even one with no prior OFFHOOK.
            TelephonyManager.CALL_STATE_IDLE -> {
                idle = true
                wasRinging = false
                offhookAfterRinging = false
                Logger.info("SIC_ GIU_ DDA_ SAE_ IDLE TPK_4")
                Logger.debug("HOR_5 start DDF_4 CALL_STATE_IDLE")
                Logger.debug("TTB_6 GGH_ wasOffhook=$wasOffhook")
                // wasOffhook is cleared before the work below, so a repeated IDLE does not repeat
                // the teardown.
                if (wasOffhook) {
                    Logger.debug("HOR_ GIU_ start DDA_ DDF_4 CALL_STATE_IDLE wasOffhook")
                    wasOffhook = false
                    offhookStarted = false
                    idleTimeMillis = System.currentTimeMillis()

                    val stateIntent = Intent()
                    stateIntent.action = "ACTION_CURRENT_CALL_STATE"
                    stateIntent.putExtra("CALL_STATUS", 0)
                    stateIntent.setPackage(applicationContext.packageName)
                    Logger.debug("ZAD_44 sendBroadcast CALL_STATUS 0")
                    sendBroadcast(stateIntent)

                    try {
                        if (getSettings(this@CallService).isAudioRouteEnabled)
                            AppUtils.switchAudioRoute(context, false)
                    }catch (e:Exception){
                        Logger.error("Err:" + e.localizedMessage)
                    }
                    try {
                        Logger.debug("GGH_ call hidecallingdialog")

                        val fromWhere =
                             CallHelper.dialogState

                        // In state 0 with over-app mode on, the dialog stays up: its duration
                        // timer stops, a notification is posted and the dialog refreshes. With
                        // over-app mode off, the overlay is hidden instead.
                        if (fromWhere == 0) {
                            if (getPreferences(this@CallService).isOverOtherApp) {
                                overAppDialog?.stopDurationTimer()
                                CallHelper.showNotification(context, 8)
                                overAppDialog?.refreshDialog(context)
                            } else {
                                overlayController?.hideDialog(context, true, 8)
                            }
                        }

                        if(getSettings(this@CallService).isAutoEndEnabled){
                            // Integer division gives whole seconds. Example: OFFHOOK at 1,000,000
                            // ms and IDLE at 1,301,000 ms give 301, which is over 300, so
                            // callStartTime becomes 0. The next OFFHOOK in state 0 then shows no
                            // overlay, because that needs a value above 0.
                            val duration = (idleTimeMillis - offhookTimeMillis)/1000
                            Logger.debug("EFX_ GGJ_ GGH_ duration=$duration")
                            if(duration > 300){ // call longer than 5 min
                                 CallHelper.setCallStartTime(
                                    0
                                )
                            }
                        }
                        // dialogState is read again here. State 1 ends the alarm flow: the call
                        // activity is told to finish, the service is stopped, and both fields are
                        // reset so later IDLE events take no branch.
                        val currentFromWhere =  CallHelper.dialogState
                        if (currentFromWhere == 1) {

                            Logger.debug("PGT_ GIU_ send 1 ACTION_REFRESH_CALLACTIVITY_FORALARM")
                            val refreshIntent = Intent()
                            refreshIntent.action = "action_refresh_callactivity_for_alarm"
                            refreshIntent.putExtra("finish", true)
                            refreshIntent.setPackage(applicationContext.packageName)
                            sendBroadcast(refreshIntent)

                            val timerDeadline =
                                 CallHelper.timerDeadline
                            // A positive deadline also hides the timer overlay before stopping,
                            // with true and code 5. Otherwise the stop uses false and code 6.
                            if (timerDeadline > 0) {
                                Logger.debug("PGT_ GIU_ here 65")

                                overlayController?.hideDialog(
                                    applicationContext,
                                    true,
                                    10
                                )

                                CallHelper.stopCallService(context, true, 5)
                            }else{
                                CallHelper.stopCallService(context, false, 6)
                            }

                            CallHelper.dialogState = -1
                            CallHelper.timerDeadline = -1L
                        }

                        Logger.debug("end DDF_4 CALL_STATE_IDLE wasOffhook")
                    } catch (ex: Exception) {
                        // If teardown fails, the overlay is still hidden so it is not left on
                        // screen.
                        Logger.error("DDF_4 GGE_ err:" + ex.message)
                        try {
                            overlayController?.hideDialog(
                                context,
                                true,
                                9
                            )
                        }catch(ex:Exception){
                            Logger.error("DDF_4 GGE_ err:" + ex.message)
                        }
                    }
                } else {
                    Logger.debug("HOR_ NOT WAS wasOffhook")
                    // An IDLE without a prior OFFHOOK, such as the current state reported when a
                    // listener is registered, only posts a notification while the service runs in
                    // state 1.
                    if (serviceRunning && CallHelper.dialogState == 1) {
                        CallHelper.showNotification(context, 2)
                    }
                }

                Logger.debug("end DDF_4 CALL_STATE_IDLE")
            }
        }
    }

    /**
     * Used from Android S. It runs on the main executor given at registration, so handleCallState
     * runs on the main thread. As an inner class stored in the companion, it keeps this service
     * instance reachable until stopCallListener clears it.
     */
    inner class ModernCallStateListener : TelephonyCallback(), TelephonyCallback.CallStateListener {

        override fun onCallStateChanged(state: Int) {
           handleCallState(state, applicationContext)
        }
    }

     /**
      * Used before Android S through TelephonyManager.listen. incomingNumber is ignored.
      */
     inner class LegacyCallStateListener : PhoneStateListener() {

        @Deprecated("Deprecated in Java")
        override fun onCallStateChanged(state: Int, incomingNumber: String) {
            handleCallState(state, applicationContext)
        }
    }

    /**
     * The listener API is chosen by SDK version. Exceptions are logged here, and the callers in
     * onStartCommand catch them as well.
     */
    private fun startCallListener(context: Context?) {
        Logger.debug("DDF_2 GIU_ HOR_ startCallListener")
        val telephony = context!!.getSystemService(TELEPHONY_SERVICE) as TelephonyManager
        try {
            // A listener from an earlier start command is unregistered first, so only one is
            // ever registered and onDestroy's stopCallListener releases it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                telephonyCallback?.let { telephony.unregisterTelephonyCallback(it) }
                telephonyCallback = ModernCallStateListener()
                telephony.registerTelephonyCallback(
                    context.mainExecutor,
                    telephonyCallback!!
                )
            } else {
                phoneStateListener?.let { telephony.listen(it, PhoneStateListener.LISTEN_NONE) }
                phoneStateListener = LegacyCallStateListener()
                telephony.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE)
            }
        } catch (ex: Exception) {
            Logger.error("Err:" + ex.localizedMessage)
        }
    }

    /**
     * The channel must exist before the notification that uses it is posted on Android O and
     * later.
     */
    private fun startForegroundService(context: Context) {
        Logger.debug("PIL_ DDZ_ startForegroundService")
        createNotificationChannel(context)
        startForegroundNotification(context)
    }

    /**
     * From Android Q the phone-call foreground type is passed. If the start is refused, for
     * example with ForegroundServiceStartNotAllowedException on S and later, the error is only
     * logged and the service goes on without foreground status. Both branches use notification id
     * 1.
     */
    private fun startForegroundNotification(context: Context) {
        Logger.debug("DDZ_ GIU_ startFService")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try {
                ServiceCompat.startForeground(
                    this,
                    1,
                    buildStickyNotification(
                        context,
                        context.getString(R.string.call_processing_phone_calls),
                        ""
                    ),
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL
                )
            } catch (e: Exception) { // In Android12 ForegroundServiceStartNotAllowedException
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    if(e is ForegroundServiceStartNotAllowedException) {
                        Logger.error("Err: App not in a valid state to start foreground service (e.g. started from bg)")
                    }
                }
                Logger.error("Err:" + e.localizedMessage)
            }
        } else {
            startForeground(
                1,
                buildStickyNotification(
                    context,
                    context.getString(R.string.call_processing_phone_calls),
                    ""
                )
            )
        }
    }

    /**
     * The foreground notification is removed before the service stops. Before Android N, the
     * boolean overload does the same removal.
     */
    fun stopForegroundService() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                stopForeground(STOP_FOREGROUND_REMOVE)
            } else {
                stopForeground(true)
            }
            stopSelf()
        } catch (ex: Exception) {
            Logger.error("Err:" + ex.localizedMessage)
        }
    }

    companion object {
        /**
         * The listeners are static so stopCallListener, which needs no service instance, can
         * unregister them.
         */
        private var telephonyCallback: ModernCallStateListener? = null
        private var phoneStateListener: LegacyCallStateListener? = null
        /**
         * wasOffhook makes the OFFHOOK and IDLE blocks run once per call. offhookStarted is the
         * flag that callStarted reports.
         */
        var wasOffhook = false
        var offhookStarted = false
        /**
         * Set in onCreate and cleared in onDestroy. startCall and the IDLE notification branch
         * check it.
         */
        private var serviceRunning = false
        private const val notificationChannelId = "Autodialer CallService"
        /**
         * These are the action strings matched in onStartCommand. The getters below return them so
         * other classes build matching intents.
         */
        private const val stopForegroundAction = "ACTION_STOP_FOREGROUND_SERVICE"
        private const val startServiceAction = "ACTION_START_SERVICE"
        private const val startOverAppDialogAction = "ACTION_START_SERVICE_WITH_OVERAPP_DIALOG"
        private const val startCallAction = "ACTION_START_CALL"

        /**
         * A call of the loop is in progress: the same flag as offhookStarted, set on OFFHOOK and
         * cleared on IDLE and by CallHelper.stopCallService.
         */
        val callStarted: Boolean
            get() = offhookStarted

        /**
         * Writes offhookStarted directly, so callStarted returns this value until the next OFFHOOK
         * or IDLE.
         */
        fun setCallStarted(context: Context, started: Boolean) {
            offhookStarted = started
        }

        /**
         * Asks the running service to dial the next call of the over-app loop now, skipping the
         * countdown. Without a running service or a pending countdown nothing happens.
         */
        fun startCall(context: Context) {
            if (serviceRunning) {
                val intent = Intent(context, CallService::class.java)
                intent.setAction(startCallAction)
                context.startService(intent)
            }
        }

        fun getStartServiceAction(): String {
            return startServiceAction
        }

        fun getOverAppDialogAction(): String {
            return startOverAppDialogAction
        }

        fun getStopForegroundAction(): String {
            return stopForegroundAction
        }

         fun getServiceRunning(): Boolean {
            return serviceRunning
        }

        /**
         * A tap on the notification opens ForCloseOrContinueCallActivity. Request code 0 with
         * FLAG_UPDATE_CURRENT reuses and updates one PendingIntent on every build, and
         * FLAG_IMMUTABLE is required from Android S.
         */
        fun buildStickyNotification(context: Context, title:String?, text2:String): Notification {
            Logger.debug("DRM_3 getStickyNotification")

            val intent = Intent(context, ForCloseOrContinueCallActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            val pendingIntent = PendingIntent.getActivity(
                context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            // trimIndent drops the first and last blank lines and the common indent. A one-line
            // text2 such as "3 left" becomes a newline followed by "3 left", so title "Calling"
            // yields "Calling" and "3 left" on two lines.
            var text = """
            
            $text2
            """.trimIndent()
            // A text2 that is the word null, in any case, is dropped, leaving only the title.
            if (text2.equals("null", ignoreCase = true)) {
                text = ""
            }
            text = title + text
            Logger.debug("DRM_3 text=$text")

            // The builder uses the channel created in createNotificationChannel. setOngoing stops
            // the user from swiping the notification away. If a setter throws, the builder is
            // still built with whatever was set.
            val builder = NotificationCompat.Builder(context, notificationChannelId)
            try {
                builder.setSmallIcon(R.drawable.alert_ic)
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                    .setCategory(NotificationCompat.CATEGORY_CALL)
                    .setSound(null)
                    .setWhen(System.currentTimeMillis())
                    .setContentIntent(pendingIntent)
                    .setContentText(text)
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setVibrate(longArrayOf(0))
            } catch (e: Exception) {
                Logger.error("RRE_ BBB_15 e:$e")
            }
            return builder.build()
        }

        /**
         * This can be called without a service instance. It resets wasOffhook so a later listener
         * starts clean, unregisters whichever listener the SDK branch uses, and nulls the
         * reference so the inner listener no longer holds the service.
         */
        fun stopCallListener(context: Context) {
            Logger.debug("PIL_ HOR_ DDF_2 GIU_ stopCallListener")

            wasOffhook = false

            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    if (telephonyCallback != null) {
                        val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
                        telephonyManager?.unregisterTelephonyCallback(
                            telephonyCallback!!
                        )
                        telephonyCallback = null
                    }
                } else {
                    if (phoneStateListener != null) {
                        val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
                        tm?.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE)
                        phoneStateListener = null
                    }
                }
            }catch (ex:Exception){
                Logger.error("err:" + ex.localizedMessage)
            }
        }
    }

}
