/*
 * Places and ends phone calls for an autodialer and starts and stops the foreground CallService
 * that tracks them. placeCall builds an ACTION_CALL intent and adds SIM-selection extras through
 * putSimExtras. If starting the activity throws, it tries up to three more intent variants, each
 * looser than the one before. endCall uses TelecomManager on Android 9 and later, and reflection
 * on older releases, with endCallViaService as the last attempt. stopCallService posts a delayed
 * stop-foreground intent on stopForegroundHandler, and startOverAppDialog clears that handler, so
 * a stop followed by a start does not lose the new service's foreground state. The mutable fields
 * hold shared call and dialog state that other code reads and writes.
 */
package ads.appodeal

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Binder
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager
import android.telephony.TelephonyManager
import android.widget.Toast
import androidx.core.content.ContextCompat
import ru.zenvotia.autodialer.R
import ru.zenvotia.autodialer.phone.CallService
import settings.AppSettings
import telephony.ITelephony

object CallHelper {

    @JvmField var callStartTime: Long = -1L

    @JvmField var timerDeadline: Long = -1L

    /**
     * Starts at -1. It is written through setDialogState or directly as a static field.
     */
    @JvmField var dialogState: Int = -1

    /** Carries the stop-foreground action that stopCallService posts; startOverAppDialog takes it back. */
    private val stopForegroundHandler = Handler(Looper.getMainLooper())

    /**
     * Starts at 0. Nothing in this object reads or changes it except its own getter and setter.
     */
    @JvmField var remainingCalls: Int = 0

    // -------- SIM --------



    private fun putSimExtras(context: Context, intent: Intent, simNumber: Int) {


        // simNumber 1 selects slot 1 and the second call-capable account. Any other value takes
        // the else branch and behaves like 0. An exception is logged, and the intent keeps
        // whatever extras were already added.
        try {
            // These two extras go in before the permission check, so they stay on the intent even
            // when the method returns early.
            intent.putExtra("com.android.phone.force.slot", true)
            intent.putExtra("Cdma_Supp", true)

            val telecomManager = context.getSystemService(Context.TELECOM_SERVICE) as TelecomManager


            // Without READ_PHONE_STATE, it shows a toast and returns before adding any slot extras
            // or account handle. The call then goes out with only the two extras above.
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(context, R.string.permission_required, Toast.LENGTH_LONG).show()

                return
            }
            // The order of this list is taken as slot order, so index 0 stands for the first SIM
            // and index 1 for the second.
            val phoneAccounts: MutableList<PhoneAccountHandle>? = telecomManager.getCallCapablePhoneAccounts()


            if (simNumber == 1) {


                // Every key in simSlotExtras gets the integer 1, so whichever key a given dialer
                // reads sees slot index 1.
                for (key: String in simSlotExtras) {
                    intent.putExtra(key, 1)
                }

                // On a single-SIM device the list has one entry, so no account handle is added and
                // only the slot extras are set.
                if ((phoneAccounts != null) && (phoneAccounts!!.size > 1)) {
                    intent.putExtra(
                        TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE,
                        phoneAccounts!!.get(1)
                    )
                }
            } else {


                for (key: String in simSlotExtras) {
                    intent.putExtra(key, 0)
                }

                // An empty or null account list leaves the intent without an account handle, and
                // only the slot extras are set.
                if ((phoneAccounts != null) && (phoneAccounts!!.size > 0)) {
                    intent.putExtra(
                        TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE,
                        phoneAccounts!!.get(0)
                    )
                }
            }
        } catch (ex: Exception) {
            Logger.error("err:" + ex.message)
        }
    }

    @JvmStatic
    fun endCall(context: Context) {
        Logger.debug("TOB_4 endCall")

        // On API 28 and later only TelecomManager is used. Without ANSWER_PHONE_CALLS the method
        // returns silently and never tries the reflective paths.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
            val telecomManager = context.getSystemService(Context.TELECOM_SERVICE) as TelecomManager

            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ANSWER_PHONE_CALLS) != PackageManager.PERMISSION_GRANTED) {
                Logger.debug("DDF_ here endCallDefaultApp no permissions")
                return
            }

            Logger.debug("DDF_ here endCallDefaultApp endCall")
            telecomManager.endCall()
        } else {
            // Before API 28 it tries the hidden getITelephony method on the TelephonyManager's
            // runtime class, then calls endCall on the returned object.
            try {
                val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
                // Any failure in this reflective path, including a null telephony service reaching
                // serviceClass!!, lands in the catch and tries endCallViaService.
                val managerClass = Class.forName(telephonyManager.javaClass.name)
                val getITelephony = managerClass.getDeclaredMethod("getITelephony")
                if (getITelephony != null) {
                    getITelephony.setAccessible(true)
                    // Invoked on the TelephonyManager instance itself; a null result leaves
                    // serviceClass null.
                    val telephonyService: Any? = getITelephony.invoke(telephonyManager)
                    var serviceClass: Class<*>? = null
                    if (telephonyService != null) {
                        serviceClass = Class.forName(telephonyService!!.javaClass.name)
                    }

                    // endCall is looked up on the runtime class of the returned service object,
                    // not on the ITelephony interface.
                    val endCall = serviceClass!!.getDeclaredMethod("endCall")
                    endCall.invoke(telephonyService)
                }
            } catch (e: Exception) {
                Logger.errorWithThrowable("PhoneStateReceiver **" + e.message, e.cause)
                // Reached after any reflective failure. It retries by binding to the telephony
                // service directly.
                endCallViaService(context)
            }
        }
    }

    // Ends the call through ITelephony bound to the "phone" service from ServiceManager
    private fun endCallViaService(context: Context) {
        // Any exception is only logged. There is no further fallback after this method.
        try {
            // Takes the first nested class of ITelephony, which must expose a static
            // asInterface(IBinder) method for the call on the line near the end of the try block.
            var classTelephony = ITelephony::class.java.classes[0]
            val classServiceManager = Class.forName("android.os.ServiceManager")
            val classServiceManagerNative = Class.forName("android.os.ServiceManagerNative")
            val getService = classServiceManager.getMethod("getService", String::class.java)
            val asInterface = classServiceManagerNative.getMethod("asInterface", IBinder::class.java)
            // A local Binder is passed to ServiceManagerNative.asInterface to get a ServiceManager
            // object on which getService can be invoked.
            val binder = Binder()
            binder.attachInterface(null, "fake")
            val serviceManagerObject = asInterface.invoke(null, binder)

            // Context.TELEPHONY_SERVICE is the "phone" service name, so this fetches the raw
            // telephony binder.
            val binderObject = getService.invoke(serviceManagerObject, Context.TELEPHONY_SERVICE) as IBinder

            val telephonyStub = classTelephony.getMethod("asInterface", IBinder::class.java)
            val telephonyObject = telephonyStub.invoke(null, binderObject)
            // endCall is resolved on the ITelephony interface and invoked on the proxy that the
            // stub's asInterface built.
            val telephonyEndCall = ITelephony::class.java.getMethod("endCall")
            telephonyEndCall.invoke(telephonyObject)
        } catch (e: Exception) {
            Logger.errorWithThrowable("QWE_ TOB_ **" + e.message, e.cause)
        }
    }

    // -------- PHONE --------


    // Intent extra keys read by different dialers to pick the SIM slot
    private val simSlotExtras = arrayOf<String>(
        "extra_asus_dial_use_dualsim",
        "com.android.phone.extra.slot",
        "slot",
        "simslot",
        "sim_slot",
        "subscription",
        "Subscription",
        "phone",
        "com.android.phone.DialingMode",
        "simSlot",
        "slot_id",
        "simId",
        "simnum",
        "phone_type",
        "slotId",
        "slotIdx"
    )


    private fun stripAfterSeparator(number: String): String {
        // It cuts at whichever of ',' or ';' comes first, then trims. For "123,456;7" the comma is
        // at 3 and the semicolon at 7, giving "123". For " 12;3" the result is "12".
        var number = number
        val posComma = number.indexOf(",")
        val posSemicolon = number.indexOf(";")

        if ((posComma != -1) && (posSemicolon != -1)) {
            number = if (posComma < posSemicolon) {
                number.substring(0, posComma)
            } else {
                number.substring(0, posSemicolon)
            }
        } else {
            // When only one separator is present, the other index is -1, so at most one of these
            // two cuts runs.
            if (posComma != -1) {
                number = number.substring(0, posComma)
            }
            if (posSemicolon != -1) {
                number = number.substring(0, posSemicolon)
            }
        }

        return number.trim()
    }

    @JvmStatic
    fun placeCall(context: Context, number: String, simNumber: String?) {

        var number = number

        Logger.debug("GGH_ makeRegularCall")

        // The index stays 0 unless the trimmed simNumber equals "sim2", ignoring case. A null
        // value, "sim1" or any other text dials on slot 0.
        var simIndex = 0

        if (simNumber != null) {
            if (simNumber.trim { it <= ' ' }.equals("sim2", true)) {
                simIndex = 1
            }
        }

        Logger.debug("QWE_ TTB_7 " + " SAE_ DEY_ makeRegularCall")


        try {


            val callIntent = Intent(Intent.ACTION_CALL);
            callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // A raw '#' would start a URI fragment and drop everything after it, so each '#'
            // becomes "%23". For example, "*100#" is sent as "*100%23".
            if (number.contains("#")) {
                number = number.replace("#".toRegex(), Uri.encode("#"))
            }

            callIntent.setData(Uri.parse("tel:" + number.trim()))

            // These two URIs are built only for the log line and do not affect the intent.
            val old = Uri.parse("tel:" + number)

            val new = Uri.parse("tel:" + number)

            Logger.debug("ZHT_ callIntent.data old=" + old + " new=" + new)


            val androidVersion = android.os.Build.VERSION.SDK_INT

            // The first attempt targets the telecom package explicitly. If startActivity throws,
            // the catch block moves on to the next variant.
            callIntent.setPackage("com.android.server.telecom");

            putSimExtras(context, callIntent, simIndex)

            // A missing CALL_PHONE permission shows a toast and returns without throwing, so none
            // of the fallbacks run.
            if (ContextCompat.checkSelfPermission(
                    context,
                    Manifest.permission.CALL_PHONE
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                Toast.makeText(context, R.string.permission_required, Toast.LENGTH_LONG)
                    .show()
                return
            }

            // The speakerphone extra is added only on API 29 and later, and only when the app
            // setting asks for it.
            if (androidVersion >= android.os.Build.VERSION_CODES.Q) {
                val isCallWithSpeakerphone = AppSettings.getInstance(context).isCallWithSpeakerphone()
                if (isCallWithSpeakerphone) {
                    callIntent.putExtra(TelecomManager.EXTRA_START_CALL_WITH_SPEAKERPHONE, true);
                }
            }

            context.startActivity(callIntent)

            Logger.debug(" DEY_ startActivity")

        } catch (ex: Exception) {
            Logger.error("GGE_ QWY_ SAE_ DEY_ e:" + ex.message)

            try {
                val phoneAppIntent = Intent(Intent.ACTION_CALL);
                phoneAppIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // After the first attempt the number no longer contains '#', so this replace does
                // nothing on the later attempts.
                if (number.contains("#")) {
                    number = number.replace("#".toRegex(), Uri.encode("#"))
                }
                // The second attempt targets the com.android.phone package instead. A missing
                // permission here skips the call silently, with no toast.
                phoneAppIntent.setPackage("com.android.phone");
                phoneAppIntent.setData(Uri.parse("tel:" + number.trim()));

                putSimExtras(context, phoneAppIntent, simIndex)

                val androidVersion = android.os.Build.VERSION.SDK_INT

                if (ContextCompat.checkSelfPermission(
                        context,
                        Manifest.permission.CALL_PHONE
                    ) == PackageManager.PERMISSION_GRANTED
                ) {
                    if (androidVersion >= android.os.Build.VERSION_CODES.Q) {
                        val isCallWithSpeakerphone = AppSettings.getInstance(context).isCallWithSpeakerphone()
                        if (isCallWithSpeakerphone) {
                            phoneAppIntent.putExtra(
                                TelecomManager.EXTRA_START_CALL_WITH_SPEAKERPHONE,
                                true
                            );
                        }
                    }
                    context.startActivity(phoneAppIntent)
                }
            } catch (ex2: Exception) {
                Logger.error("QWY_ SAE_ " + ex2.message)

                try {
                    // The third attempt sets no package and lets the system choose the handler,
                    // but it keeps the SIM and speakerphone extras.
                    val intent = Intent(Intent.ACTION_CALL);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    if (number.contains("#")) {
                        number = number.replace("#".toRegex(), Uri.encode("#"))
                    }
                    intent.setData(Uri.parse("tel:" + number.trim()))

                    putSimExtras(context, intent, simIndex)

                    val androidVersion = android.os.Build.VERSION.SDK_INT

                    if (ContextCompat.checkSelfPermission(
                            context,
                            Manifest.permission.CALL_PHONE
                        ) == PackageManager.PERMISSION_GRANTED
                    ) {
                        if (androidVersion >= android.os.Build.VERSION_CODES.Q) {
                            val isCallWithSpeakerphone = AppSettings.getInstance(context).isCallWithSpeakerphone()
                            if (isCallWithSpeakerphone) {
                                intent.putExtra(
                                    TelecomManager.EXTRA_START_CALL_WITH_SPEAKERPHONE,
                                    true
                                );
                            }
                        }
                        context.startActivity(intent)
                    }
                } catch (ex3: Exception) {
                    Logger.error("QWY_ SAE_" + ex3.message)

                    try {
                        // The last attempt has no package, SIM extras or speakerphone extra, only
                        // the tel: URI and the permission check.
                        val intent = Intent(Intent.ACTION_CALL);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        if (number.contains("#")) {
                            number = number.replace("#".toRegex(), Uri.encode("#"))
                        }
                        intent.setData(Uri.parse("tel:" + number.trim()))
                        if (ContextCompat.checkSelfPermission(
                                context,
                                Manifest.permission.CALL_PHONE
                            ) == PackageManager.PERMISSION_GRANTED
                        ) {
                            context.startActivity(intent)
                        }
                    } catch (ex4: Exception) {
                        // When all four attempts fail, the failure is only logged and the caller
                        // gets no signal.
                        Logger.error("QWY_ SAE_" + ex4.message)
                    }
                }
            }
        }
    }

    @JvmStatic
    fun placeSipCall(context: Context, number: String, serverAddress: String) {

        try {
            // This builds a URI such as sip:100@host with an empty fragment and hands it to
            // whatever activity handles ACTION_CALL for sip.
            val uri = Uri.fromParts(
                "sip",
                "$number@$serverAddress",
                ""
            )
            val intent = Intent(Intent.ACTION_CALL, uri)
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

            // Without CALL_PHONE it returns silently, with no toast.
            if (ContextCompat.checkSelfPermission(
                    context,
                    Manifest.permission.CALL_PHONE
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                return
            }
            context.startActivity(intent)
        } catch (ex: Exception) {
            Logger.error("err:" + ex.message)
        }
    }

    private fun startForegroundCallService(context: Context) {
        // Used only as the delayed retry from startCallService. It skips the running check and
        // always uses startForegroundService.
        val serviceIntent = Intent(context, CallService::class.java)
        serviceIntent.setAction(CallService.getStartServiceAction())
        context.startForegroundService(serviceIntent)
    }

    private fun startOverAppService(
        context: Context, number: String?, totalCall: Long,
        simNumber: String?, timer: Long, countRepeat: Int
    ) {
        // It sends the same extras and action as startOverAppDialog. It is used only as that
        // method's delayed retry.
        val serviceIntent = Intent(context, CallService::class.java)
        serviceIntent.putExtra("EXTRAS_OVERAPP_NUMBER", number)
        serviceIntent.putExtra("EXTRAS_OVERAPP_DURATION", totalCall)
        serviceIntent.putExtra("EXTRAS_OVERAPP_SIM", simNumber)
        serviceIntent.putExtra("EXTRAS_OVERAPP_TIMER", timer)
        serviceIntent.putExtra("EXTRAS_OVERAPP_COUNTCALLS", countRepeat)
        serviceIntent.setAction(CallService.getOverAppDialogAction())

        context.startForegroundService(serviceIntent)
    }

    fun startCallService(context: Context) {
        // It returns early when CallService already reports running, so repeated calls do not
        // restart the service.
        val isServiceRunning = CallService.getServiceRunning()
        Logger.debug("SER_1 DDZ_ GIU_ ZAD_22 DDF_ startCallService IS_RUNNING=" + isServiceRunning)
        try {
            if (CallService.getServiceRunning()) {
                return
            }

            // The check is strictly greater than O, so API 26 itself goes through startService.
            if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.O) {
                Logger.debug("DSD_ here 2")

                val serviceIntent = Intent(context, CallService::class.java)
                serviceIntent.setAction(CallService.getStartServiceAction())
                context.startForegroundService(serviceIntent)
            } else {
                val serviceIntent = Intent(context, CallService::class.java)
                serviceIntent.setAction(CallService.getStartServiceAction())
                context.startService(serviceIntent)
            }
        } catch (ex: Exception) {
            if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.O) {
                // On API 33 and later without POST_NOTIFICATIONS, it records the missing
                // permission in AppSettings and does not retry.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU &&
                    ContextCompat.checkSelfPermission(
                        context,
                        Manifest.permission.POST_NOTIFICATIONS
                    ) != PackageManager.PERMISSION_GRANTED
                ) {
                    Logger.debug("DSD_ here 3")
                    val appSettings = AppSettings.from(context)
                    appSettings.setNotificationPermissionMissing(true)
                } else {
                    Logger.debug("DSD_ here 4")
                    // Otherwise it retries once, 4000 ms later on the main looper. An exception
                    // from that retry is not caught here.
                    try {
                        val handler = Handler(Looper.getMainLooper())
                        handler.postDelayed({
                            startForegroundCallService(context)
                        }, 4000)
                    } catch (err: Exception) {
                        Logger.debug("Err:" + err.localizedMessage)
                    }
                }
            }
            Logger.error("DSD_ Err:" + ex.localizedMessage)
        }
    }

    fun startOverAppDialog(
        context: Context, number: String, totalCall: Long,
        timer: Long, countRepeat: Int, simNumber: String
    ) {
        // Unlike startCallService, a running service is not left alone. It is stopped and started
        // again with the dialog extras.
        val isServiceRunning = CallService.getServiceRunning()
        Logger.debug("SER_1 PIL_ DDZ_ GIU_ ZAD_22 DDF_ startCallServiceWithOverAppDialog IS_RUNNING=" + isServiceRunning)
        try {
            // A running service is stopped with withEndCall true, which also hangs up any active
            // call before the new dialog starts.
            if (CallService.getServiceRunning()) {
                stopCallService(context, true, 7)
            }
            // A stop-foreground action still pending from stopCallService would reach the service
            // started below and take it out of the foreground.
            stopForegroundHandler.removeCallbacksAndMessages(null)

            // Both branches send the same extras and action and differ only in
            // startForegroundService versus startService. API 26 takes the startService branch.
            if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.O) {
                Logger.debug("DSD_ PIL_ here 1")
                val serviceIntent = Intent(context, CallService::class.java)
                serviceIntent.putExtra("EXTRAS_OVERAPP_NUMBER", number)
                serviceIntent.putExtra("EXTRAS_OVERAPP_DURATION", totalCall)
                serviceIntent.putExtra("EXTRAS_OVERAPP_SIM", simNumber)
                serviceIntent.putExtra("EXTRAS_OVERAPP_TIMER", timer)
                serviceIntent.putExtra("EXTRAS_OVERAPP_COUNTCALLS", countRepeat)
                serviceIntent.setAction(CallService.getOverAppDialogAction())
                context.startForegroundService(serviceIntent)
            } else {
                Logger.debug("DSD_ PIL_ here 2")
                val serviceIntent = Intent(context, CallService::class.java)
                serviceIntent.putExtra("EXTRAS_OVERAPP_NUMBER", number)
                serviceIntent.putExtra("EXTRAS_OVERAPP_DURATION", totalCall)
                serviceIntent.putExtra("EXTRAS_OVERAPP_SIM", simNumber)
                serviceIntent.putExtra("EXTRAS_OVERAPP_TIMER", timer)
                serviceIntent.putExtra("EXTRAS_OVERAPP_COUNTCALLS", countRepeat)
                serviceIntent.setAction(CallService.getOverAppDialogAction())
                context.startService(serviceIntent)
            }
        } catch (ex: Exception) {
            // The failure handling mirrors startCallService: it either records the missing
            // notification permission or retries through startOverAppService after 4000 ms.
            if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.O) {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU &&
                    ContextCompat.checkSelfPermission(
                        context,
                        Manifest.permission.POST_NOTIFICATIONS
                    ) != PackageManager.PERMISSION_GRANTED
                ) {
                    Logger.debug("DSD_ here 3")
                    val appSettings = AppSettings.from(context)
                    appSettings.setNotificationPermissionMissing(true)
                } else {
                    Logger.debug("DSD_ here 4")
                    try {
                        val handler = Handler(Looper.getMainLooper())
                        handler.postDelayed({
                            startOverAppService(
                                context, number, totalCall,
                                simNumber, timer, countRepeat
                            )
                        }, 4000)
                    } catch (err: Exception) {
                        Logger.debug("Err:" + err.localizedMessage)
                    }
                }
            }
            Logger.error("DSD_ Err:" + ex.localizedMessage)
        }
    }

    fun stopCallService(context: Context, withEndCall: Boolean, who: Int) {
        Logger.debug(
            "SER_12 PIL_ HOR_5 FVV_ GIU_ EFF_3 EBB_1 DDF_1 DEY_ ZAK_2 STU_ stopCallService "
                    + "IS_RUNNING=" + CallService.getServiceRunning() + " who=" + who
        )

        // With withEndCall set, it hangs up, tells the app's own timer dialog to close, and, if
        // the speakerphone setting is on, switches the audio route back.
        if (withEndCall) {
            Logger.debug("HOR_5 GIU_ DEY_ here2 withEndCall true")

            CallHelper.endCall(context)

            try {
                val closeAppIntent = Intent()
                closeAppIntent.action = "ACTION_CLOSE_TIMER_DIALOG"
                // setPackage limits the broadcast to receivers inside this app.
                closeAppIntent.setPackage(context.packageName)
                context.sendBroadcast(closeAppIntent)
            } catch (err: Exception) {
                Logger.error("Err:" + err.localizedMessage)
            }

            try {
                val appSettings = AppSettings.getInstance(context)
                if (appSettings.isCallWithSpeakerphone()) {
                    AppUtils.switchAudioRoute(context, false)
                }
            } catch (err: Exception) {
                Logger.error("Err:" + err.localizedMessage)
            }

        }

        // The listener is stopped and offhookStarted is reset whether or not the call was ended.
        CallService.apply {
            stopCallListener(context)
            offhookStarted = false
        }

        Logger.debug("FVV_ here2")

        // This cancels notification id 1. The argument 3 is only logged.
        cancelNotification(context, 3)

        val isServiceRunning = CallService.getServiceRunning()

        // When the service is not running, nothing else happens here, and no delayed
        // stop-foreground action is posted.
        if (isServiceRunning) {

            val serviceIntent = Intent(context, CallService::class.java)

            try {
                // This re-checks the running flag right before stopService. The delayed post below
                // happens either way, inside the outer running check.
                if (CallService.getServiceRunning()) {
                    Logger.debug("SER_1 STU_ here 12")
                    context.stopService(serviceIntent)
                }

                // After stopService, a stop-foreground action is sent 300 ms later, but only if
                // the service still reports running at that time and startOverAppDialog has not
                // started it again meanwhile.
                stopForegroundHandler.postDelayed({
                    // The same intent object is reused, and startServiceSafely changes its action
                    // to stop-foreground when the delayed action runs.
                    startServiceSafely(serviceIntent, context)
                }, 300)
            } catch (err: Exception) {
                Logger.error("Err:" + err.localizedMessage)
            }


        }
    }

    private fun startServiceSafely(serviceIntent: Intent?, context: Context) {
        try {

            // This is checked when the delayed action runs, about 300 ms after stopService, so
            // nothing is sent if the service has already stopped.
            if (CallService.getServiceRunning()) {

                Logger.debug("SER_1 STU_ here 13")
                // The only caller passes a non-null intent, so the !! always succeeds on that
                // path.
                serviceIntent!!.setAction(CallService.getStopForegroundAction())
                context.startService(serviceIntent)

            }
        } catch (err: Exception) {
            Logger.error("Err:" + err.localizedMessage)
        }
    }

    //PGT_
    fun showNotification(context: Context, who: Int) {
        // The who argument is only logged. The notification is posted under id 1, the same id that
        // cancelNotification removes.
        Logger.debug("PGT_1 stopNotificationTimer who=" + who)

        try {
            val nm =
                context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val notification = CallService.buildStickyNotification(
                context,
                context.getString(R.string.app_name),
                ""
            )
            nm.notify(1, notification)
        } catch (err: Exception) {
            Logger.error("Err:" + err.localizedMessage)
        }
    }

    //GIU_
    fun cancelNotification(context: Context, who: Int) {

        Logger.debug("GIU_ cancelNotification")

        Logger.debug("PGT_1 cancelNotification who=" + who)

        try {
            // Both branches cancel id 1. On API 26 and later a null manager is skipped, and older
            // releases use the string-keyed lookup.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val notificationManager = context.getSystemService(
                    NotificationManager::class.java
                )
                if (notificationManager != null) {
                    notificationManager.cancel(1)
                }
            } else {
                val nm =
                    context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                nm.cancel(1)
            }
        } catch (err: Exception) {
            Logger.error("GIU_ Err: " + err.localizedMessage)
        }
    }


    fun normalizeNumber(rawNumber: String): String {
        // Only numbers that contain '#' but do not end with it are changed. "*100#" is returned
        // unchanged, "123#4,5" becomes "123#4", and "123,4" with no '#' is returned as is.
        var number = rawNumber
        Logger.debug("DDA_1 imput number='$number'")

        if (number.contains("#")) {
            Logger.debug("DDA_1 input here 1")

            // A number ending with '#' (USSD) is left as is
            if (!number.endsWith("#")) {

                Logger.debug("DDA_1 input here 2")

                // Otherwise cut at the first ',' or ';' if present
                number = stripAfterSeparator(number)
            }
        }

        Logger.debug("DDA_1 output number='$number'")
        return number
    }


    fun padTwoDigits(value: Int): String {
        // Values below 10 get a leading zero and others are returned as is. For example, 7 becomes
        // "07" and 12 becomes "12".
        if (value < 10) {
            return "0$value"
        }
        return value.toString()
    }

    // Getter
    fun getCallStartTime(): Long = callStartTime

    fun getTimerDeadline(): Long = timerDeadline

    fun getDialogState(): Int = dialogState

    fun getRemainingCalls(): Int = remainingCalls



    // Setter
    fun setCallStartTime(value: Long) {
        // The setters store values as given, with no range checks. Java code can also bypass them
        // and write the static fields directly.
        callStartTime = value
    }

    fun setTimerDeadline(value: Long) {
        timerDeadline = value
    }

    fun setDialogState(value: Int) {
        dialogState = value
    }

    fun setRemainingCalls(value: Int) {
        remainingCalls = value
    }







}
