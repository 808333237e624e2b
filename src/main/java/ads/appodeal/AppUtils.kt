/*
 * Collects app-wide helpers in one Kotlin object: joining and parsing of list and schedule
 * strings, speakerphone routing during calls, launching the call screens with their extras, small
 * themed dialogs, window-inset padding, device-id lookup and a contact-name cache kept in
 * preferences. Most methods stand alone, but some share the object's mutable fields: the reused
 * toast, the service-dialog tap counter, the battery dialog's shown flag, and
 * communicationDeviceSet. The version dialog's blank button advances that counter and its OK
 * button resets it, while communicationDeviceSet is written when the speaker goes on and read when
 * it goes off. Nearly every method logs its exceptions through Logger instead of throwing.
 */
package ads.appodeal

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.content.res.TypedArray
import android.database.Cursor
import android.graphics.Color
import android.graphics.Typeface
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.ContactsContract
import android.provider.Settings
import android.telecom.CallAudioState
import android.telecom.InCallService
import android.telephony.SubscriptionInfo
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager
import android.text.InputType
import android.text.TextUtils
import android.text.format.DateUtils
import android.util.TypedValue
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import androidx.core.graphics.Insets
import androidx.core.text.HtmlCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.FragmentActivity

import ru.zenvotia.autodialer.R

import java.util.ArrayList
import java.util.Calendar
import java.util.Locale
import java.util.Random
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

import ru.zenvotia.autodialer.MainActivity
import ru.zenvotia.autodialer.activities.AddItemActivity
import ru.zenvotia.autodialer.activities.CallActivity
import ru.zenvotia.autodialer.activities.CallActivitySimple
import ru.zenvotia.autodialer.ScheduleAlarmCallActivity
import ru.zenvotia.autodialer.phone.CallService
import ru.zenvotia.autodialer.phone.InCallServiceImpl

import settings.AppSettings

/**
 * As a Kotlin object, its var fields exist once per process and are shared by every caller and
 * thread using these helpers; nothing here locks them.
 */
object AppUtils {
    /**
     * Holds the two halves produced by parseScheduleSpec: the time text before the first
     * underscore and the day text after it. When the spec has no underscore, the days default
     * there to all seven.
     */
    class ScheduleSpec(val time: String, val daysOfWeek: String) {

    }

    @JvmStatic
    fun concatStrings(strings: ArrayList<String?>): String {
        val builder = StringBuilder()
        var separator = ""
        for (s in strings) {
            builder.append(separator)
            builder.append(s)
            separator = "I"
        }
        return builder.toString()
    }

    /**
     * Pads to at least two characters with leading zeros, using the default locale's digits. For
     * example, 7 gives 07 and 12 stays 12. Wider values are kept whole, so 123 stays 123, and -5
     * stays -5 because the sign counts toward the width.
     */
    fun formatTwoDigits(n: Int): String {
        return String.format(Locale.getDefault(), "%1\$02d", n)
    }

    @JvmStatic
    fun splitIgnoringTrailingEmpty(str: String): ArrayList<String?> {
        return ArrayList<String?>(mutableListOf(*str.split("I").dropLastWhile { it.isEmpty() }.toTypedArray()))
    }

    /**
     * Splits a spec of the form time_days at its first underscore. For example, 08:30_mo_we gives
     * time 08:30 and days mo_we. A spec with no underscore is taken entirely as the time, with all
     * seven days. A null spec gives 00:00 and all seven days.
     */
    fun parseScheduleSpec(spec: String?): ScheduleSpec {

        var timeExact = "00:00"
        var timeExactDaysOfWeek = "mo_tu_we_th_fr_sa_su"

        if ((spec != null) && spec.contains("_")) {
            // Only the first underscore is turned into an equals sign and used as the split point,
            // so the underscores between the day codes stay inside the days text.
            val mTimes = spec.replaceFirst("_", "=").split("=").dropLastWhile { it.isEmpty() }.toTypedArray()
            timeExact = mTimes[0]
            timeExactDaysOfWeek = mTimes[1]
            Logger.debug("BRR_ 3 timeExact=" + timeExact + "  timeExactDaysOfWeek=" + timeExactDaysOfWeek)
        } else {
            timeExact = spec ?: "00:00"
        }

        return ScheduleSpec(timeExact, timeExactDaysOfWeek)
    }

    /**
     * Routes call audio to the speaker when sw is true, or away from it when false. Below Android
     * S it hands off to setSpeakerphoneDelayed, which acts about 1.1 s later on the main looper.
     * From S on, it uses the communication-device API at once. An outer catch ensures no exception
     * leaves this method.
     */
    @JvmStatic
    fun switchAudioRoute(context: Context, sw: Boolean) {

        Logger.debug("CCC_ switchSP sw=" + sw)

        try {
            val am: AudioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager

            if (sw) {
                try {
                    if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.S)) {
                        setSpeakerphoneDelayed(am, true)
                    } else {
                        val devices: MutableList<AudioDeviceInfo?> = am.getAvailableCommunicationDevices()

                        // Picks the first available communication device of the built-in speaker
                        // type. When there is none, the speaker-on request does nothing and
                        // communicationDeviceSet keeps its old value.
                        val device: AudioDeviceInfo? = devices.firstOrNull { d -> d!!.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER }
                        if (device != null) {
                            val deviceSet = am.setCommunicationDevice(device)
                            // Records whether the framework accepted the device, so that a later
                            // speaker-off call knows whether the in-call service has to undo the
                            // route.
                            communicationDeviceSet = deviceSet

                            // fall back to the in-call service when the device could not be set
                            try {
                                // When the device was refused, the code asks the in-call service
                                // to switch to the speaker route instead. The SDK check is always
                                // true here, since this branch is reached only on S and later. If
                                // no InCallServiceImpl instance exists, nothing happens.
                                if (!deviceSet && (Build.VERSION.SDK_INT > Build.VERSION_CODES.P)) {
                                    val inCallService: InCallService? = InCallServiceImpl.getInstance()
                                    if (inCallService != null) {
                                        inCallService.setAudioRoute(CallAudioState.ROUTE_SPEAKER)
                                    }
                                }
                            } catch (e: Exception) {
                                Logger.error("err:" + e.message)
                            }
                        }
                    }
                } catch (e: SecurityException) {
                    Logger.error("err:" + e.message)
                }
            } else {
                try {
                    if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.S)) {
                        setSpeakerphoneDelayed(am, false)
                    } else {
                        // Clears any chosen communication device first. The in-call reroute below
                        // runs only when the last speaker-on attempt was refused. The flag is set
                        // back to true, so repeated off calls do not repeat the reroute.
                        am.clearCommunicationDevice()
                        if (!communicationDeviceSet) {
                            communicationDeviceSet = true
                            if ((Build.VERSION.SDK_INT > Build.VERSION_CODES.P)) {
                                val inCallService: InCallService? = InCallServiceImpl.getInstance()
                                if (inCallService != null) {
                                    // Issues a Bluetooth route request, then a wired-or-earpiece
                                    // request. Each request goes to the instance that getInstance
                                    // returns at that moment, and the earpiece or wired request is
                                    // sent last.
                                    inCallService.setAudioRoute(CallAudioState.ROUTE_BLUETOOTH)
                                }
                                val inCallServiceAgain: InCallService? = InCallServiceImpl.getInstance()
                                if (inCallServiceAgain != null) {
                                    inCallServiceAgain.setAudioRoute(CallAudioState.ROUTE_WIRED_OR_EARPIECE)
                                }
                            }
                        }
                    }
                } catch (e: SecurityException) {
                    Logger.error("err:" + e.message)
                }
            }
        } catch (e: Exception) {
            Logger.error("err:" + e.message)
        }
    }

    /**
     * Schedules setSpeakerphone on the main looper 1100 ms from now and returns at once. The
     * caller never waits, and the change lands only after the delay. If the audio manager's state
     * changes in between, setSpeakerphone sees the newer state.
     */
    private fun setSpeakerphoneDelayed(am: AudioManager, sw: Boolean) {
        val handler = Handler(Looper.getMainLooper())
        handler.postDelayed({ setSpeakerphone(sw, am) }, 1100)
    }

    /**
     * Turning on does nothing while Bluetooth SCO is active; otherwise it starts a worker thread
     * for the attempts. Turning off also does nothing during SCO; otherwise it sets IN_CALL mode,
     * turns the speaker off, and leaves the mode at NORMAL. Security exceptions in either branch
     * are logged.
     */
    private fun setSpeakerphone(sw: Boolean, am: AudioManager?) {
        if (sw) {
            if (am == null) return
            try {
                val isBluetoothScoOn = am.isBluetoothScoOn()

                if (!isBluetoothScoOn) {
                    // On the worker thread, up to three attempts run in order: IN_CALL, then
                    // NORMAL, then IN_COMMUNICATION mode. Each attempt runs only if
                    // isSpeakerphoneOn still reports false after the one before, and the audio
                    // mode is left at whichever attempt ran last. If the speaker was already on,
                    // no mode is changed.
                    object :
                        Thread() {
                        override fun run() {
                            try {
                                if (!am.isSpeakerphoneOn()) {
                                    Logger.debug("AAG_ 1 here")
                                    am.setMode(AudioManager.MODE_IN_CALL)
                                    am.setSpeakerphoneOn(true)
                                }

                                if (!am.isSpeakerphoneOn) { // second try
                                    Logger.debug("AAG_ 2 here")
                                    am.setMode(AudioManager.MODE_NORMAL)
                                    am.setSpeakerphoneOn(true)
                                }

                                // third try
                                if (!am.isSpeakerphoneOn) {
                                    Logger.debug("AAG_ 3 here")
                                    am.setMode(AudioManager.MODE_IN_COMMUNICATION)
                                    am.setSpeakerphoneOn(true)
                                }
                            } catch (e: Exception) {
                                Logger.debug("AAG_ 5 here error:" + e.message)
                            }
                        }
                    }.start()
                }

                // This log runs right after the thread is started, so it does not mean the
                // attempts have finished or succeeded.
                Logger.debug("FRE_ here")
            } catch (e: SecurityException) {
                Logger.error("err:" + e.message)
            }
        } else {
            try {
                val isBluetoothScoOn = am!!.isBluetoothScoOn
                if (!isBluetoothScoOn) {
                    am.setMode(AudioManager.MODE_IN_CALL)
                    am.setSpeakerphoneOn(false)
                    am.setMode(AudioManager.MODE_NORMAL)
                }
            } catch (e: SecurityException) {
                Logger.error("err:" + e.message)
            }
        }
    }

    /**
     * A single Toast is kept and reused, so rapid calls replace the text on screen instead of
     * queueing new toasts. It is built with the context from the first call and keeps that context
     * afterwards.
     */
    private var toast: Toast? = null

    fun showToast(context: Context, text: String?) {
        if (toast == null) {
            // The first call creates the toast with the given text. Later calls only change its
            // text and show it again.
            toast = Toast.makeText(context, text, Toast.LENGTH_SHORT)
        } else {
            toast!!.setText(text)
        }
        toast!!.show()
    }

    /**
     * Builds the info dialog on an AppTheme wrapper around mContext, while the text view and
     * layout use the activity. The padding is 20 raw pixels and the text size is 18 sp, in the
     * theme's primary text colour when resolveTextColor finds one. Any failure is logged and no
     * dialog appears.
     */
    @JvmStatic
    fun showInfoDialog(context: Activity, mContext: Context) {
        try {
            var dialog: Dialog? = null
            val builder = AlertDialog.Builder(ContextThemeWrapper(mContext, R.style.AppTheme))
            builder.setTitle(R.string.info)
            val tv = TextView(context)
            tv.text = mContext.getString(R.string.information_text)
            val primaryColor = resolveTextColor(context, mContext)
            if (primaryColor != null) {
                tv.setTextColor(primaryColor)
            }
            val padding = 20
            tv.setPadding(padding, padding, padding, padding)
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
            val ll = LinearLayout(context)
            ll.addView(tv)
            builder.setView(ll)
            builder.setPositiveButton(android.R.string.ok, DialogInterface.OnClickListener { di, _ ->
                di.dismiss()
            })
            dialog = builder.create()
            dialog.show()
        } catch (e: Exception) {
            Logger.error("err:" + e.localizedMessage)
        }
    }

    /**
     * Returns true if any of the autostart or power screens checked by hasMiuiAutoStart resolves
     * on this device, or if any installed package name starts with the prefix checked by
     * hasMiuiPackage. It returns false only when both checks fail.
     */
    fun isAutoStartAllowed(ctx: Context): Boolean {
        if (hasMiuiAutoStart(ctx)) {
            return true
        }
        if (hasMiuiPackage(ctx)) {
            return true
        }
        return false
    }

    /**
     * A null intent counts as not resolvable. Otherwise the package manager must find an activity
     * that matches with the default category.
     */
    private fun canResolveIntent(context: Context, intent: Intent?): Boolean {
        if (intent == null) {
            return false
        }

        return context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null
    }

    // MIUI autostart and power settings screens
    private fun hasMiuiAutoStart(context: Context): Boolean {
        // Tries four intents in order, two by action with the default category and two by explicit
        // component. It returns true on the first one that resolves, so the later lookups are
        // skipped.
        if (canResolveIntent(
                context,
                Intent("miui.intent.action.OP_AUTO_START").addCategory(Intent.CATEGORY_DEFAULT)
            )
        ) {
            return true
        }
        if (canResolveIntent(
                context,
                Intent().setComponent(
                    ComponentName(
                        "com.miui.securitycenter",
                        "com.miui.permcenter.autostart.AutoStartManagementActivity"
                    )
                )
            )
        ) {
            return true
        }

        if (canResolveIntent(
                context,
                Intent("miui.intent.action.POWER_HIDE_MODE_APP_LIST").addCategory(Intent.CATEGORY_DEFAULT)
            )
        ) {
            return true
        }

        if (canResolveIntent(
                context,
                Intent().setComponent(
                    ComponentName(
                        "com.miui.securitycenter",
                        "com.miui.powercenter.PowerSettings"
                    )
                )
            )
        ) {
            return true
        }

        return false
    }

    private fun hasMiuiPackage(context: Context): Boolean {
        try {
            // Walks the installed-application list the package manager returns for this app and
            // stops at the first matching package name. An exception while listing is logged and
            // counts as no match.
            val applications: MutableList<ApplicationInfo> =
                context.getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA)
            for (packageInfo in applications) {
                val packageName = packageInfo.packageName
                if (packageName.startsWith("com.miui.")) return true
            }
        } catch (e: Exception) {
            Logger.error("Err:" + e.getLocalizedMessage())
        }

        return false
    }

    @JvmStatic
    fun isRewardedOnce(context: Context): Boolean {
        // Reads the flag from the private main_prefs file and defaults to false until
        // setRewardedOnce has stored a value.
        val mSettings = context.getSharedPreferences("main_prefs", Activity.MODE_PRIVATE)
        return mSettings.getBoolean("rewarded_once", false)
    }

    @JvmStatic
    fun setRewardedOnce(context: Context, rew: Boolean) {
        val mSettings = context.getSharedPreferences("main_prefs", Activity.MODE_PRIVATE)
        // Stores the flag with apply, so the write finishes in the background, but later reads in
        // this process already see the new value.
        mSettings.edit().putBoolean("rewarded_once", rew).apply()
    }

    @JvmStatic
    fun isPaidVersion(context: Context): Boolean {
        // The paid state comes from AppSettings; the service dialog below also writes a
        // paid_version key straight into main_prefs.
        val sets = AppSettings.getInstance(context)
        return sets.isPaid()
    }

    /**
     * Runs retrieveContactName in a child coroutine inside a new coroutineScope. It uses the
     * caller's dispatcher, since no other one is given, and suspends until the lookup ends. The
     * returned name is dropped, so the only lasting effect is the cache write that
     * retrieveContactName makes.
     */
    suspend fun launchContactLookup(context: Context, number: String) = coroutineScope {
        launch {
            retrieveContactName(context, number)
        }
    }

    // \U0001F647 \U0001F647 \U0001F647  CallUtility  \U0001F647 \U0001F647 \U0001F647 \U0001F647 \U0001F647

    @JvmStatic
    fun startSipCall(
        context: Context,
        number: String?,
        domain: String?,
        duration: Long,
        timer: Long,
        countCalls: Int,
        callFrom: String?,
        how: String?
    ) {
        try {
            // Any running call service is stopped first, with reason code 12, before the new SIP
            // call screen is started.
            if (CallService.getServiceRunning()) {
                CallHelper.stopCallService(context, true, 12)
            }

            val callIntent = Intent(context, CallActivitySimple::class.java)
            callIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
            // NEW_TASK allows starting the screen from a context that is not an activity, such as
            // a service or a receiver.
            callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            callIntent.putExtra("number", number)
            callIntent.putExtra("duration", duration)
            callIntent.putExtra("timer", timer)
            callIntent.putExtra("countCalls", countCalls)
            callIntent.putExtra("domain", domain)
            callIntent.putExtra("fromwhere", callFrom)
            callIntent.putExtra("how", how)
            callIntent.putExtra("calltype", "sip")
            // The domain goes into both the domain and the addInfo extras, and calltype sip tells
            // the call screen which kind of call this is.
            callIntent.putExtra("addInfo", domain)
            context.startActivity(callIntent)
        } catch (e: Exception) {
            Logger.error("err:" + e.message)
        }
    }

    @JvmStatic
    fun startCallFromAlarm(
        context: Context,
        number: String?,
        duration: Long,
        timer: Long,
        countCalls: Int,
        sim: String?
    ) {
        Logger.debug("GIU_ KKM_ LLD_ MRZ_ GGE_ FFT_ QWD_ callFromAlarm")
        try {
            // Unlike startSipCall, this never stops a running call service. A new alarm call
            // starts only when none is running; otherwise the other branch sends a broadcast.
            if (!CallService.getServiceRunning()) {
            val mIntent: Intent
                Logger.debug("KKM_ MRZ_ here 1")
                CallHelper.setDialogState(1)
                // The duration reaches the alarm screen through CallHelper's timer deadline
                // instead of an extra, and dialog state 1 is set before the screen starts.
                CallHelper.setTimerDeadline(duration)
                Logger.debug("PGT_ Utility callFromAlarm duration=" + duration)
                mIntent = Intent(context, ScheduleAlarmCallActivity::class.java)

                mIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
                mIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                mIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)

                mIntent.putExtra("number", number)
                mIntent.putExtra("timer", timer)
                mIntent.putExtra("countCalls", countCalls)
                mIntent.putExtra("calltype", "regular")
                mIntent.putExtra("sim", sim)
                context.startActivity(mIntent)
            } else {
                try {
                    val broadcastIntent = Intent()
                    // The ACTION_CALL_ALREADY_RUNNING broadcast is limited to this app's own
                    // package, so only its own receivers get it.
                    broadcastIntent.setAction("ACTION_CALL_ALREADY_RUNNING")
                    broadcastIntent.setPackage(context.packageName)
                    context.sendBroadcast(broadcastIntent)
                } catch (e: Exception) {
                    Logger.error("LLD_ err:" + e.message)
                }
            }
        } catch (e: Exception) {
            Logger.error("LLD_ err:" + e.message)
        }
    }

    @JvmStatic
    fun startSipCallFromAlarm(
        context: Context,
        number: String?,
        domain: String?,
        duration: Long,
        timer: Long,
        countCalls: Int,
        callFrom: String?
    ) {
        Logger.debug("FFT_ QWD_ callSIPFromAlarm= ")
        try {
            // Acts only when callFrom equals AlarmReceiver, ignoring case, and no call service is
            // running. In every other case it returns silently, without the already-running
            // broadcast that startCallFromAlarm sends.
            if (callFrom != null && callFrom.equals("AlarmReceiver", ignoreCase = true)) {
                if (!CallService.getServiceRunning()) {
                    Logger.debug("FFT_ QWD_ callSIPFromAlarm= ")
                    val mIntent: Intent
                    mIntent = Intent(context, ScheduleAlarmCallActivity::class.java)
                    mIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
                    mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    mIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)

                    mIntent.putExtra("number", number)
                    mIntent.putExtra("duration", duration)
                    mIntent.putExtra("timer", timer)
                    mIntent.putExtra("countCalls", countCalls)
                    mIntent.putExtra("domain", domain)
                    mIntent.putExtra("fromwhere", callFrom)
                    mIntent.putExtra("calltype", "sip")
                    mIntent.putExtra("addInfo", domain)
                    context.startActivity(mIntent)
                }
            }
        } catch (e: Exception) {
            Logger.error("err:" + e.message)
        }
    }

    @JvmStatic
    fun startRegularCall(
        context: Context,
        number: String?,
        duration: Long,
        timer: Long,
        countCalls: Int,
        sim: String?
    ) {
        // Dialog state 0 and the call start time are set before the try block, so they are
        // recorded even if starting the activity fails.
        CallHelper.setDialogState(0)
        CallHelper.setCallStartTime(duration)
        val callIntent: Intent
        try {
            if (CallService.getServiceRunning()) {
                Logger.debug("ZAD_22 here 167 CallService.IS_RUNNING in onCreate")
                CallHelper.stopCallService(context, true, 11)
            }

            // CallActivitySimple is chosen only when both the simple-call and the default-call
            // settings are off. If either one is on, CallActivity is used.
            callIntent = if ((AppSettings.getInstance(context).isSimpleCall() == false
                        && AppSettings.getInstance(context).isDefaultCall() == false)
            ) {
                Intent(context, CallActivitySimple::class.java)
            } else {
                Intent(context, CallActivity::class.java)
            }

            callIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
            callIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            callIntent.putExtra("number", number)
            callIntent.putExtra("duration", duration)
            callIntent.putExtra("timer", timer)
            callIntent.putExtra("countCalls", countCalls)
            callIntent.putExtra("calltype", "regular")
            callIntent.putExtra("sim", sim)
            context.startActivity(callIntent)
        } catch (e: Exception) {
            Logger.error("err:" + e.message)
        }
    }

    @JvmStatic
    fun placeCallViaService(context: Context, number: String?, duration: Long?, timer: Long?, countCalls: Int?, sim: String?, callOverlay: CallOverlayDialog?) {
        CallHelper.setDialogState(0)
        // A null duration is recorded as -1; a given value is stored unchanged.
        CallHelper.setCallStartTime((if (duration == null) -1 else duration).toLong())
        Logger.debug("FFT_ DDP_ call timer=" + timer)
        // The overlay is shown only when the simple-call setting is on and both number and overlay
        // are non-null; otherwise nothing is shown. A null sim throws inside the try block, which
        // logs the error, so no overlay appears. No activity is started here.
        if (AppSettings.getInstance(context).isSimpleCall() && (number != null) && (callOverlay != null)) {
            try {
                callOverlay.show(context, number, duration, timer, countCalls, sim!!)
            } catch (e: Exception) {
                Logger.error("Err:" + e.localizedMessage)
            }
        }
    }

    // \U0001F647 \U0001F647 \U0001F647  App Utils  \U0001F647 \U0001F647 \U0001F647 \U0001F647 \U0001F647

    @JvmStatic
    fun openMainAndFinish(activity: Activity) {
        try {
            val intent = Intent(activity, MainActivity::class.java)
            // REORDER_TO_FRONT brings an existing MainActivity in the task to the front instead of
            // stacking a new one. The main-opened setting is stored before the activity starts,
            // and the current activity is finished after it.
            intent.flags = Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
            AppSettings.getInstance(activity.applicationContext).setMainOpened(true)
            activity.startActivity(intent)
            activity.finish()
        } catch (e: Exception) {
            Logger.error("error:" + e.message)
        }
    }

    /**
     * Shows the given text centred in a dialog. OK finishes the calling activity, while Cancel
     * only dismisses the dialog, so the activity stays open. The text size is the default_textsize
     * dimension in pixels.
     */
    fun showItemDialog(callingActivity: AddItemActivity, mContext: Context, text: String) {
        try {
            val alert = AlertDialog.Builder(callingActivity)
            val tv = TextView(callingActivity)
            val primaryColor = resolveTextColor(callingActivity, mContext)
            if (primaryColor != null) {
                tv.setTextColor(primaryColor)
            }

            tv.text = text
            tv.setTextSize(
                TypedValue.COMPLEX_UNIT_PX,
                callingActivity.getResources().getDimension(R.dimen.default_textsize)
            )
            tv.setPadding(12, 20, 12, 20)
            tv.setGravity(Gravity.CENTER)
            val layout = LinearLayout(callingActivity)
            layout.orientation = LinearLayout.VERTICAL
            layout.setPadding(10, 10, 10, 10)
            layout.addView(tv)
            alert.setView(layout)
            alert.setNegativeButton(
                android.R.string.cancel,
                DialogInterface.OnClickListener { di, _ -> di.dismiss() })
            alert.setPositiveButton(android.R.string.ok, DialogInterface.OnClickListener { _, _ ->
                callingActivity.finish()
            })
            val dialog: Dialog = alert.create()
            dialog.show()
        } catch (e: Exception) {
            Logger.error("Err:" + e.localizedMessage)
        }
    }

    // \U0001F647 \U0001F647 \U0001F647  Dialogs  \U0001F647 \U0001F647 \U0001F647 \U0001F647 \U0001F647

    fun showEnergyDialog(activity: AppCompatActivity?, context: Context, id: Int) {
        // The dialog is built only when an activity is given; with a null activity, a short
        // failure toast appears instead. OK turns on the speaker-on setting only when id is 1;
        // with any other id it just dismisses, and Cancel always just dismisses.
        Logger.debug("FER_ permissionsEnergyNeedDialog")

        if (activity != null) {
            var dialog: Dialog? = null

            val alert = AlertDialog.Builder(activity)
            val tv = TextView(context)
            tv.setTextSize(
                TypedValue.COMPLEX_UNIT_PX,
                context.getResources().getDimension(R.dimen.default_textsize)
            )
            tv.setPadding(12, 20, 12, 20)
            tv.setGravity(Gravity.CENTER)

            val primaryColor = resolveTextColor(activity, context)
            if (primaryColor != null) {
                tv.setTextColor(primaryColor)
            }


            tv.text = context.getString(R.string.alert_energy_saving) + "?"
            alert.setView(tv)
            alert.setPositiveButton(R.string.ok, { di, i ->
                if (id == 1) {
                    AppSettings.getInstance(context).setSpeakerOn(true)
                }
                di.dismiss()
            })

            alert.setNegativeButton(
                android.R.string.cancel,
                DialogInterface.OnClickListener { di, _ -> di.dismiss() })

            dialog = alert.create()
            dialog.show()
            dialog.setOnDismissListener(DialogInterface.OnDismissListener { di: DialogInterface? -> })
        } else {
            Toast.makeText(context, context.getString(R.string.autostart_fail), Toast.LENGTH_SHORT)
                .show()
        }

    }

    /**
     * Despite its name, this dialog asks the user to rate the app. Its text, evaluate plus the app
     * name and a question mark, is shown with three buttons, and a null activity gives a failure
     * toast instead.
     */
    fun showPermissionsDialog(activity: AppCompatActivity?, context: Context) {
        Logger.debug("FER_ permissionsEnergyNeedDialog")

        if (activity != null) {
            var dialog: Dialog? = null
            val alert = AlertDialog.Builder(activity)
            val tv = TextView(context)
            tv.setTextSize(
                TypedValue.COMPLEX_UNIT_PX,
                context.getResources().getDimension(R.dimen.default_textsize)
            )
            tv.setPadding(12, 20, 12, 20)
            tv.setGravity(Gravity.CENTER)

            val primaryColor = resolveTextColor(activity, context)
            if (primaryColor != null) {
                tv.setTextColor(primaryColor)
            }

            tv.text =
                context.getString(R.string.evaluate) + " " + context.getString(R.string.app_name) + "?"
            alert.setView(tv)
            alert.setPositiveButton(R.string.rate,
                { di, _ ->
                    try {
                        // Builds a market: details URI for this app's own package. If no activity
                        // handles it, startActivity throws, the error is caught, a long failure
                        // toast appears, and the dialog is still dismissed.
                        val webpage =
                            "market://details?id=" + context.packageName
                        val webIntent = Intent(Intent.ACTION_VIEW, Uri.parse(webpage))
                        webIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                        activity.startActivity(webIntent)
                    } catch (e: Exception) {
                        Toast.makeText(context, context.getString(R.string.autostart_fail), Toast.LENGTH_LONG).show()
                        Logger.error("err:" + e.localizedMessage)
                    }
                    di.dismiss()
                })

            alert.setNegativeButton(
                android.R.string.cancel,
                { di, _ -> di.dismiss() }
            )
            // The neutral button turns on the speaker-on setting, the same effect as OK with id 1
            // in showEnergyDialog.
            alert.setNeutralButton(
                R.string.alert_energy_saving,
                { di, _ ->
                    AppSettings.getInstance(context).setSpeakerOn(true)
                    di.dismiss()
                })

            dialog = alert.create()
            dialog.show()
            dialog.setOnDismissListener(DialogInterface.OnDismissListener { _ -> })
        } else {
            Toast.makeText(context, context.getString(R.string.autostart_fail), Toast.LENGTH_SHORT)
                .show()
        }

    }

    /**
     * Counts calls to showServiceDialog across the whole process. The dialog appears only when the
     * count passes 9, which is the tenth call since the last reset. Both showing the dialog and
     * pressing OK in the version dialog set it back to 0.
     */
    private var serviceDialogCount = 0

    /**
     * Every call adds one to the counter, and only the tenth call builds the dialog. It shows a
     * random number and a numeric field, and OK compares the input against codes built from that
     * number, from the device id, or from a fixed literal. Back and outside taps cannot close it.
     */
    private fun showServiceDialog(context: Context, activity: AppCompatActivity) {
        Logger.debug("SSF_ serviceDialog")
        serviceDialogCount++
        Logger.debug("SSF_ count=" + serviceDialogCount)
        if (serviceDialogCount > 9) {
            val mSettings = context.getSharedPreferences("main_prefs", Activity.MODE_PRIVATE)
            val alert = AlertDialog.Builder(activity)
            val alertL = LinearLayout(activity)
            alertL.orientation = LinearLayout.VERTICAL
            alertL.setPadding(12, 20, 12, 20)
            val tv = TextView(context)

            val rand = Random()
            // nextInt(9000) gives 0 to 8999, so the shown number is always four digits, from 1000
            // to 9999.
            val r = rand.nextInt(9000) + 1000
            tv.text = r.toString()
            tv.setTextSize(
                TypedValue.COMPLEX_UNIT_PX,
                context.getResources().getDimension(R.dimen.checkbox_textsize)
            )
            tv.setTypeface(null, Typeface.BOLD_ITALIC)
            tv.setGravity(Gravity.CENTER)

            val primaryColor = resolveTextColor(activity, context)
            if (primaryColor != null) {
                tv.setTextColor(primaryColor)
            }

            alertL.addView(tv)

            val et = EditText(activity)

            et.setLines(1)
            et.setGravity(Gravity.CENTER_HORIZONTAL)
            et.setInputType(InputType.TYPE_CLASS_NUMBER)
            et.isFocusable = true
            alertL.addView(et)

            alert.setView(alertL)

            // rr is built from the last three characters of the device id, each turned into a
            // digit, with -1 for a non-digit. Because rr is a String, += appends decimal text
            // instead of adding numbers. Example: last characters 123 give 18, then 1824, then
            // 1824249. The letter a gives -18 for the first place.
            var rr: String? = null
            try {
                val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
                val imei = getDeviceImei(context, tm)
                val ch3IMEI: String = imei.substring(imei.length - 3, imei.length)
                Logger.debug("PUR_ SXD_ IMEI=$imei");
                try {
                    for (c in ch3IMEI.indices) {
                        val n = ch3IMEI[c].digitToIntOrNull() ?: -1
                        if (c == 0) {
                            rr = (n * 18).toString()
                        }
                        if (c == 1) {
                            rr += n * 12
                        }
                        if (c == 2) {
                            rr += n * 83
                        }
                    }
                } catch (e: Exception) {
                    Logger.error("err:" + e.localizedMessage)
                }
            } catch (e: Exception) {
                Logger.error("err:" + e.localizedMessage)
            }

            Logger.debug("PUR_ here 655")
            // The value is copied into a val so the click handler compares against rr as it stood
            // when the dialog was built.
            val rr2 = rr

            alert.setPositiveButton(android.R.string.ok, { di, _ ->
                val input: String = et.getText().toString()

                Logger.debug("GGR_ PUR_ input.getText().toString()=" + et.getText())

                // The shown number followed by 1 turns on file logging, analytics and events. It
                // saves enable_app_logging as true and starts RemoteLogger. For example, with 4821
                // shown, typing 48211 triggers this.
                if (input.equals(((r.toString()).toString()) + "1", ignoreCase = true)) {
                    Logger.setFileLoggingEnabled(true)
                    Logger.debug("GGR_ enable debug true");
                    Logger.enableAnalytics(context)
                    Logger.setEventEnabled(true)

                    val sharedPreferences = context.getSharedPreferences("main_prefs", Context.MODE_PRIVATE)

                    // Use SharedPreferences.Editor to write the data
                    val editor = sharedPreferences.edit()

                    // Write a value
                    editor.putBoolean("enable_app_logging", true)

                    // Commit the changes
                    editor.apply()

                    try {
                        // The log file sits directly under the external storage root. The level
                        // and size numbers are passed to RemoteLogger.start as they are, and a
                        // failure there is logged without undoing the settings above.
                        val logs_dir = Environment.getExternalStorageDirectory().toString() + "/autodialier.log"
                        val log_level = 2
                        val log_size_limit = 1000000
                        RemoteLogger.start(logs_dir, log_level, log_size_limit)

                    } catch (e: Exception) {
                        Logger.error("err:" + e.localizedMessage)
                    }
                }
                // The shown number followed by 0 reverses the steps above: it turns off file
                // logging, analytics and events, saves enable_app_logging as false, and stops
                // RemoteLogger.
                if (input.equals(((r.toString()).toString()) + "0", ignoreCase = true)) {
                    Logger.setFileLoggingEnabled(false)
                    Logger.debug("GGR_ enable debug false");
                    Logger.disableAnalytics(context)
                    Logger.setEventEnabled(false)

                    val sharedPreferences = context.getSharedPreferences("main_prefs", Context.MODE_PRIVATE)

                    // Use SharedPreferences.Editor to write the data
                    val editor = sharedPreferences.edit()

                    // Write a value
                    editor.putBoolean("enable_app_logging", false)

                    // Commit the changes
                    editor.apply()
                    try {
                        RemoteLogger.stop()
                    } catch (e: java.lang.Exception) {
                        Logger.error("err:" + e.localizedMessage)
                    }
                }

                // The device-derived code or the fixed literal followed by 1 marks the app as
                // paid.
                if (input.equals(((rr2.toString())) + "1", ignoreCase = true) || input.equals(
                        (("UNLOCK_CODE_PLACEHOLDER") + "1"),
                        true
                    )
                ) {
                    // The writes happen only while isPaidVersion reports false, so entering the
                    // code again on a paid install changes nothing. Both paid_version and
                    // isWasPaidForDebug are set to true.
                    if (isPaidVersion(context) == false) {
                        var ed = mSettings.edit()
                        ed.putBoolean("paid_version", true)
                        ed.apply()

                        ed = mSettings.edit()
                        ed.putBoolean("isWasPaidForDebug", true)
                        ed.apply()

                        Logger.debug("GGR_ PUR_ 1 paid=" + mSettings.getBoolean("paid_version", false));
                    }
                }

                // The same codes followed by 0 clear paid_version, but only while isPaidVersion
                // reports true; isWasPaidForDebug stays set.
                if (input.equals(((rr2.toString())) + "0", ignoreCase = true) || input.equals(
                        ("UNLOCK_CODE_PLACEHOLDER" + "0"),
                        ignoreCase = true
                    )
                ) {
                    if (isPaidVersion(context)) {
                        val ed = mSettings.edit()
                        ed.putBoolean("paid_version", false)
                        ed.apply()
                        Logger.debug("GGR_ PUR_ 2 paid=" + mSettings.getBoolean("paid_version", false));
                    }
                }

                input.equals("333444333")
            })

            alert.setNegativeButton(
                android.R.string.cancel,
                { di, _ -> di.dismiss() }
            )
            alert.setCancelable(false)
            val dialog: Dialog = alert.create()
            dialog.show()

            // The counter is reset as soon as the dialog is shown, so opening it again takes ten
            // more taps.
            serviceDialogCount = 0
        }
    }

    /**
     * Shows the version as V., the version name, two spaces and the version code. Below it is a
     * link that opens R.string.link in a viewer. If the package info lookup fails, the version
     * text is empty. The dialog has a blank neutral button with a transparent background, and the
     * OK button resets serviceDialogCount.
     */
    fun showVersionDialog(activity: AppCompatActivity) {
        try {
            val alert = AlertDialog.Builder(
                androidx.appcompat.view.ContextThemeWrapper(activity, R.style.AppTheme)
            )
            alert.setTitle(activity.getResources().getString(R.string.version))
            val tv = TextView(activity)
            val pInfo = try {
                val pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0)
                // The long version code is read from Android P on; older versions use the int
                // versionCode.
                var versionCode =
                    if (((Build.VERSION.SDK_INT >= Build.VERSION_CODES.P))) pInfo.getLongVersionCode().toString() else pInfo.versionCode.toString()
                "V. " + pInfo.versionName + "  " + versionCode
            } catch (e: java.lang.Exception) {
                Logger.error("err:" + e.message)
                ""
            }
            tv.text = pInfo
            tv.setTextSize(
                TypedValue.COMPLEX_UNIT_PX,
                activity.getResources().getDimension(R.dimen.default_textsize)
            )

            tv.setPadding(12, 20, 12, 20)
            tv.setGravity(Gravity.CENTER)
            val primaryColor = resolveTextColor(activity, activity.applicationContext)
            if (primaryColor != null) {
                tv.setTextColor(primaryColor)
            }
            var layout = LinearLayout(activity)
            layout.orientation = LinearLayout.VERTICAL
            val info = AppCompatTextView(activity)
            val link = activity.getResources().getString(R.string.link)
            val text =
                "<a href=\"" + link + "\">" + activity.getResources()
                    .getString(R.string.read_online) + "</a>"
            info.text = HtmlCompat.fromHtml(text, HtmlCompat.FROM_HTML_MODE_LEGACY)
            info.setTextSize(
                TypedValue.COMPLEX_UNIT_PX,
                activity.getResources().getDimension(R.dimen.default_textsize)
            )
            info.setPadding(12, 20, 12, 20)
            info.setGravity(Gravity.CENTER)
            layout.addView(tv)
            layout.addView(info)
            // Tapping the link text opens the link URI with ACTION_VIEW in a new task; the HTML
            // anchor alone only styles the text.
            info.setOnClickListener(View.OnClickListener { view: View? ->
                val webIntent = Intent(Intent.ACTION_VIEW, Uri.parse(link))
                webIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                activity.startActivity(webIntent)
            })
            alert.setView(layout)

            alert.setNeutralButton(
                "      ",
                DialogInterface.OnClickListener { dialog, which -> })

            alert.setPositiveButton(
                android.R.string.ok,
                DialogInterface.OnClickListener { dialog, which ->
                    serviceDialogCount = 0
                    dialog.dismiss()
                })
            val dialog = alert.create()
            // The dialog is not cancelable, so back and outside taps do not close it; only OK or
            // an exception closes it.
            dialog.setCancelable(false)
            dialog.show()
            // getButton returns the button only after show, so this must follow dialog.show.
            // Replacing the button's click listener means a tap no longer dismisses the dialog, so
            // repeated taps on the blank area keep counting toward showServiceDialog's tenth call.
            val w = dialog.getButton(DialogInterface.BUTTON_NEUTRAL)
            w.setBackgroundColor(
                ContextCompat.getColor(
                    activity,
                    android.R.color.transparent
                )
            )
            // the hidden neutral button opens the service dialog
            w.setOnClickListener { view: View? -> showServiceDialog(activity.getApplicationContext(), activity) }
        } catch (e: java.lang.Exception) {
            Logger.error("err:" + e.localizedMessage)
        }
    }

    //  \U0001F647 \U0001F647 \U0001F647  Listeners  \U0001F647 \U0001F647 \U0001F647 \U0001F647 \U0001F647
    fun applyInsetsListenerWithView(context: Context, view: View?, viewHA: View?) {
        // Pads the view on the left, right and bottom with the system-bar and cutout insets, but
        // not the top. viewHA is made visible and its height is set to the top inset, so it works
        // as a spacer. Example: top 96 px and bottom 48 px give view padding (left, 0, right, 48)
        // and a viewHA height of 96. A null view does nothing.
        try {
            if (view != null) {
                viewHA?.visibility = View.VISIBLE
                val opt = WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.displayCutout()

                ViewCompat.setOnApplyWindowInsetsListener(view) { v: View, insets: WindowInsetsCompat ->
                    val bars = insets.getInsets(opt)
                    v.setPadding(bars.left, 0, bars.right, bars.bottom)

                    if (viewHA != null) {
                        val layoutParams = viewHA.layoutParams
                        layoutParams.height = bars.top

                        viewHA.layoutParams = layoutParams
                    }
                    // Returning CONSUMED stops the insets from reaching child views, so they do
                    // not pad themselves a second time.
                    WindowInsetsCompat.CONSUMED
                }
            }
        } catch (e: java.lang.Exception) {
            Logger.error("Err:" + e.localizedMessage)
        }
    }

    /**
     * Pads all four sides of the view with the system-bar and cutout insets every time insets are
     * dispatched, and consumes them. A null view does nothing, and context is not used.
     */
    fun applyInsetsListener(context: Context, view: View?) {
        try {
            if (view != null) {
                var opt = WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.displayCutout()

                ViewCompat.setOnApplyWindowInsetsListener(view) { v: View, insets: WindowInsetsCompat ->
                    val bars: Insets? = insets.getInsets(opt)
                    v.setPadding(bars!!.left, bars.top, bars.right, bars.bottom)
                    WindowInsetsCompat.CONSUMED
                }
            }
        } catch (e: java.lang.Exception) {
            Logger.error("Err:" + e.localizedMessage)
        }
    }

    // \U0001F647 \U0001F647 \U0001F647  Listeners Dialogs Signals  \U0001F647 \U0001F647 \U0001F647 \U0001F647 \U0001F647

    private var permissionDialogShown = false

    fun showBatteryOptimizationDialog(activity: FragmentActivity, context: Context) {
        Logger.debug("FER_ permissionsEnergyNeedDialog")

        // The shared flag keeps a second copy from opening while one is showing. Every button and
        // the dismiss listener clear it, so the next call can show the dialog again.
        if (!permissionDialogShown) {
            permissionDialogShown = true
            var dialog: Dialog? = null
            val alert =
                AlertDialog.Builder(
                    ContextThemeWrapper(context, R.style.AppTheme)
                )
            val tv = TextView(context)
            tv.setTextSize(
                TypedValue.COMPLEX_UNIT_PX,
                context.getResources().getDimension(R.dimen.default_textsize)
            )
            tv.setPadding(12, 20, 12, 20)
            tv.setGravity(Gravity.CENTER)

            val primaryColor = resolveTextColor(activity, context)
            if (primaryColor != null) {
                tv.setTextColor(primaryColor)
            }

            tv.text = context.getString(R.string.confiings_battery_check)
            alert.setView(tv)

            alert.setPositiveButton(
                android.R.string.ok
            ) { di, _ ->
                val intent = Intent()
                val packageName = activity.getPackageName()
                // ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS needs the data as a package: URI
                // naming the app, built here from this app's own package name.
                intent.data = Uri.fromParts("package", packageName, null)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
                context.startActivity(intent)
                di.dismiss()
                permissionDialogShown = false
            }

            alert.setNegativeButton(
                android.R.string.cancel,
                { di, _ ->
                    di.dismiss()
                    permissionDialogShown = false
                }
            )
            // The neutral button saves the ignore-battery setting instead of opening system
            // settings.
            alert.setNeutralButton(
                R.string.alert_energy_saving,
                { di, _ ->
                    AppSettings.getInstance(context).setIgnoreBattery(true)
                    di.dismiss()
                    permissionDialogShown = false
                })

            dialog = alert.create()
            dialog.show()
            // Set after show, this listener still runs on any later dismissal, including ones
            // started by a button, and clears the flag in those cases too.
            dialog.setOnDismissListener(DialogInterface.OnDismissListener { permissionDialogShown = false })
        }
    }

    @JvmStatic
    fun resolveTextColor(activity: Activity?, mContext: Context): Int? {
        // With no activity there is no theme to read, so the caller keeps its default text colour.
        if (activity == null) {
            return null
        }
        try {
            val typedValue: TypedValue = TypedValue()
            // Resolves textColorPrimary in the activity's theme and uses the resolved data as the
            // style for obtainStyledAttributes. It then reads the colour at index 0, with gray as
            // the fallback, and recycles the TypedArray. Any exception gives null; mContext is not
            // used.
            activity.getTheme()
                .resolveAttribute(android.R.attr.textColorPrimary, typedValue, true)
            val arr: TypedArray =
                activity.obtainStyledAttributes(
                    typedValue.data,
                    intArrayOf(android.R.attr.textColorPrimary)
                )
            val primaryColor = arr.getColor(0, Color.GRAY)
            arr.recycle()
            return primaryColor
        } catch (e: java.lang.Exception) {
            Logger.error("err:" + e.localizedMessage)
            return null
        }
    }

    private val singleThreadExecutor: ExecutorService =
        Executors.newSingleThreadExecutor()
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Starts as true, meaning no refused speaker-device request is waiting. switchAudioRoute sets
     * it from setCommunicationDevice and clears it again after rerouting on speaker-off.
     */
    private var communicationDeviceSet = true

    // IMEI when readable, otherwise the fallback device id
    @JvmStatic
    fun getDeviceImei(context: Context, telephonyMgr: TelephonyManager): String {
        // The phone identifiers are read only when READ_PHONE_STATE is granted, with getImei from
        // API 26 and getDeviceId before that. A thrown exception, a null result or an empty result
        // leads to getDeviceIdOrAndroidId. That method returns a non-null String, so the final
        // non-null assertion holds.
        var deviceId: String? = ""
        try {
            if (ContextCompat.checkSelfPermission(
                    context,
                    Manifest.permission.READ_PHONE_STATE
                )
                == PackageManager.PERMISSION_GRANTED
            ) {
                if (Build.VERSION.SDK_INT >= 26) {
                    deviceId = telephonyMgr.getImei()
                } else {
                    deviceId = telephonyMgr.getDeviceId()
                }
            }
        } catch (e: Exception) {
            Logger.error("PUR_ errro=" + "err:" + e.localizedMessage)
            deviceId = ""
        }

        if ((deviceId == null) || deviceId == "") {
            deviceId =
                getDeviceIdOrAndroidId(context)
        }
        return deviceId!!
    }

    fun getDeviceIdOrAndroidId(context: Context): String {
        var id: String? = ""
        try {
            // From Android Q, the ANDROID_ID setting is read directly. Below Q, the telephony
            // device id is tried first, and ANDROID_ID is used only when that is null. A thrown
            // exception gives an empty string, including a null result caught by the non-null
            // assertion.
            if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)) {
                id = Settings.Secure.getString(
                    context.getContentResolver(),
                    Settings.Secure.ANDROID_ID
                )
            } else {
                val telephonyManager =
                    context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
                id = telephonyManager.getDeviceId()
                if ((id == null)) {
                    id = Settings.Secure.getString(
                        context.getContentResolver(),
                        Settings.Secure.ANDROID_ID
                    )
                }
            }
            return id!!
        } catch (e: Exception) {
            Logger.error("PUR_ errro=" + "err:" + e.localizedMessage)
            return ""
        }
    }

    fun formatTime(context: Context, timeExact: String?): String {
        // A colon-separated time becomes today's date at that hour and minute, formatted in the
        // device's 12 or 24 hour style. A part that is not a number leaves the current hour or
        // minute in its place; for example, 7:05 shows as 7:05 AM or 07:05. Text without a colon
        // is returned unchanged, and null gives 00:00.
        return if (timeExact != null) {
            if (timeExact.contains(":")) {
                val mTimeList = timeExact.split(":")
                val calendar = Calendar.getInstance()
                val hour = mTimeList[0].toIntOrNull()
                hour?.let { calendar.set(Calendar.HOUR_OF_DAY, it) }
                val minutes = mTimeList[1].toIntOrNull()
                minutes?.let { calendar.set(Calendar.MINUTE, it) }

                DateUtils.formatDateTime(context, calendar.getTimeInMillis(), DateUtils.FORMAT_SHOW_TIME)
            } else {
                timeExact
            }
        } else {
            "00:00"
        }
    }

    fun getVersionCode(context: Context): Long {
        try {
            try {
                // The long version code is used from Android P on; before that the int code is
                // widened. A missing package gives 0 after printing the stack trace, and any other
                // exception is logged and also gives 0.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).getLongVersionCode()
                }
                return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode.toLong()
            } catch (e: PackageManager.NameNotFoundException) {
                e.printStackTrace()
                return 0L
            }
        } catch (e: Exception) {
            Logger.error("Err:" + e.localizedMessage)
        }
        return 0L
    }

    fun getApplicationName(context: Context): String {
        val applicationInfo = context.getApplicationInfo()
        val labelRes = applicationInfo.labelRes
        // Without a label resource, the raw nonLocalizedLabel is returned. Otherwise the localized
        // string for the label resource is used.
        if (labelRes == 0) {
            return applicationInfo.nonLocalizedLabel.toString()
        }
        return context.getString(labelRes)
    }

    @JvmStatic
    fun buildDaysLabel(mContext: Context, dayParts: Array<String?>): StringBuilder {
        val stringValues: IntArray = intArrayOf(
            R.string.mo,
            R.string.tu,
            R.string.we,
            R.string.th,
            R.string.fr,
            R.string.sa,
            R.string.su
        )

        val days = StringBuilder()
        // Only an array of exactly seven parts is used, Monday through Sunday; any other size
        // gives an empty builder. Each part that is not the text null, ignoring case, adds a space
        // and the localized day name. A Kotlin null part also adds its day. Example: [mo, null,
        // we, null, null, null, null] gives " <mo> <we>" with a leading space.
        if (dayParts.size == 7) {
            for (c in 0..6) {
                if (!(dayParts[c].equals("null", ignoreCase = true))) {
                    days.append(" ").append(mContext.getString(stringValues[c]))
                }
            }
        }
        return days
    }

    fun displayName(userprefs: SharedPreferences, number: String): String {
        // Returns the name cached in the given preferences under the number as key, or the number
        // itself when nothing is stored.
        return userprefs.getString(number, number) ?: number
    }

    @JvmStatic
    fun retrieveContactName(context: Context, numberSearch: String): String {
        Logger.debug("EED_ retrieveContactName number=" + numberSearch)
        // Without READ_CONTACTS the number is returned as the name at once, and nothing is cached.
        var contactName = numberSearch

        if (ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.READ_CONTACTS
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            return contactName
        }


        var cursor: Cursor? = null
        val projection = arrayOf<String?>(
            ContactsContract.CommonDataKinds.Phone._ID,
            ContactsContract.CommonDataKinds.Phone.NUMBER,
            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
            ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER
        )
        try {
            cursor = context.contentResolver.query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                projection, null, null, null
            )

            if (cursor != null && cursor.moveToFirst()) {
                do {
                    var numberToCheck: String = cursor.getString(
                        cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)
                    )

                    // Every character except digits, plus, star and hash is removed from the
                    // stored number before comparing. numberSearch is compared as given, so only
                    // an input already in that form matches. Example: +7 (900) 123-45-67 becomes
                    // +79001234567.
                    numberToCheck = numberToCheck.replace("[^\\d+*#]".toRegex(), "")

                    val name: String? = cursor.getString(
                        cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)
                    )

                    val id: String = cursor.getString(
                        cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER)
                    )

                    // Rows whose HAS_PHONE_NUMBER value starts with 0 are skipped.
                    if (!id.startsWith("0")) {
                        if (numberToCheck.equals(numberSearch, ignoreCase = true)) {
                            contactName = name!!
                            // Moving to the last row makes the next moveToNext return false, so
                            // the loop ends and the first match wins.
                            cursor.moveToLast()
                        }
                    }
                } while (cursor.moveToNext())
            }
        } catch (e: Exception) {
            Logger.error("QQA_ " + "e=" + e.message)
        } finally {
            if (cursor != null && !cursor.isClosed) {
                cursor.close()
            }
        }


        // The second pass runs only when the first found no name, that is, when the name is still
        // the number or is empty. It goes through every contact and queries that contact's phone
        // rows by CONTACT_ID.
        if (contactName.equals(numberSearch, ignoreCase = true) || contactName.equals("", ignoreCase = true)) {
            var cursor: Cursor? = null
            var phoneCursor: Cursor? = null
            try {
                cursor = context.contentResolver.query(
                    ContactsContract.Contacts.CONTENT_URI,
                    null, null, null, null
                )

                // Each contact is asked in turn until one of its phones matches.
                while (cursor != null && (contactName.equals(numberSearch, ignoreCase = true) || contactName.equals("", ignoreCase = true)) && cursor.moveToNext()) {
                    val contactId: String? =
                        cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID))

                    // The previous contact's phone cursor is closed before a new query, so at most
                    // one phone cursor is open at a time. The finally block closes the last one.
                    phoneCursor?.close()
                    phoneCursor = context.contentResolver.query(
                        ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                        null,
                        ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + contactId,
                        null,
                        null
                    )

                    if (phoneCursor != null) {
                        while (phoneCursor.moveToNext()) {
                            var numberToCheck: String = phoneCursor.getString(
                                phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)
                            )

                            numberToCheck = numberToCheck.replace("[^\\d+*#]".toRegex(), "")

                            val name: String? = phoneCursor.getString(
                                phoneCursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME)
                            )

                            if (numberToCheck.equals(numberSearch, ignoreCase = true)) {
                                contactName = name!!
                                phoneCursor.moveToLast()
                                // The break leaves the phone loop. The outer loop then stops
                                // because the name no longer equals the number.
                                break
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                Logger.error("Exception in Blacklist " + e.message)
            } finally {
                try {
                    if (cursor != null && !cursor.isClosed) {
                        cursor.close()
                    }
                    if (phoneCursor != null && !phoneCursor.isClosed) {
                        phoneCursor.close()
                    }
                } catch (e: Exception) {
                    Logger.error("Exception in Blacklist " + e.message)
                }
            }
        }


        try {
            // The name is cached only when it is non-empty and differs from the number. An
            // unresolved number is not cached, and the next lookup queries the contacts again.
            if (!contactName.isEmpty() && (contactName != numberSearch)) {
                AppSettings.getPreferences(context)
                .edit()
                .putString(numberSearch, contactName)
                .apply()
            }
        } catch (e: Exception) {
            Logger.error("Err:" + e.localizedMessage)
        }

        return contactName
    }

    fun removeContactNameCache(context: Context, numberSearch: String) {
        try {
            val contactName = AppSettings.getPreferences(context).getString(numberSearch, "")

            // The cache entry is removed only when a non-blank value is stored under the number;
            // otherwise the preferences are left as they are.
            if (!((contactName == null) || (contactName.trim() == ""))) {
                AppSettings.getPreferences(context).edit().remove(numberSearch).apply()
            }
        } catch (e: Exception) {
            Logger.error("Err:" + e.localizedMessage)
        }
    }

    /**
     * A disabled look is 40 percent opacity and an enabled look is full opacity. Only the
     * appearance changes; the checkbox stays clickable.
     */
    fun setCheckBoxEnabledAlpha(enable: Boolean, checkBoxNew: AppCompatCheckBox) {
        if (enable) {
            checkBoxNew.setAlpha(1.0f)
        } else {
            checkBoxNew.setAlpha(0.4f)
        }
    }

    /**
     * The same 1.0 and 0.4 alpha rule applies to a whole layout, and it also changes only the
     * appearance, not whether the layout's children take input.
     */
    fun setLayoutEnabledAlpha(enable: Boolean, relativeLayout: RelativeLayout) {
        if (enable) {
            relativeLayout.setAlpha(1.0f)
        } else {
            relativeLayout.setAlpha(0.4f)
        }
    }


    fun setSwitchState(enable: Boolean, switchNew: SwitchCompat) {
    }

    @JvmStatic
    fun isAccessibilityServiceEnabled(context: Context): Boolean {
        // A missing ACCESSIBILITY_ENABLED setting leaves the value at 0, so the method returns
        // false without reading the list of services.
        var accessibilityEnabled = 0

        try {
            accessibilityEnabled = Settings.Secure.getInt(
                context.getContentResolver(),
                Settings.Secure.ACCESSIBILITY_ENABLED
            )
            Logger.debug("mya 2 ACCESSIBILITY: $accessibilityEnabled")
        } catch (e: Settings.SettingNotFoundException) {
            Logger.debug("mya 2 Error finding setting, default accessibility to not found: " + e.message)
        }
        val mStringColonSplitter = TextUtils.SimpleStringSplitter(':')


        if (accessibilityEnabled == 1) {
            Logger.debug("mya 2 ***ACCESSIBILIY IS ENABLED***: ")

            val settingValue = Settings.Secure.getString(
                context.getContentResolver(),
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES
            )
            Logger.debug("mya 2 Setting: $settingValue");
            if (settingValue != null) {
                // The enabled-services setting is a colon-separated list of component names.
                // Matching is by substring, so the first entry containing the CallDetection class
                // name returns true.
                mStringColonSplitter.setString(settingValue)
                while (mStringColonSplitter.hasNext()) {
                    val accessabilityService: String = mStringColonSplitter.next()

                    Logger.debug("mya 2 Setting: $accessabilityService");
                    if (accessabilityService.contains("ru.zenvotia.autodialer.utils.CallDetection")) {
                        Logger.debug("mya 2 We've found the correct setting - accessibility is switched on!")
                        return true
                    }
                }
            }

            Logger.debug("mya 2 ***END***")
        } else {
            Logger.debug("mya 2 ***ACCESSIBILIY IS DISABLED***")
        }

        return false
    }

    fun hasCallPermissions(context: Context): Boolean {
        // Returns true when at least one needed permission is not granted, and false only when all
        // are granted. From Android P the check also includes ANSWER_PHONE_CALLS, alongside
        // CALL_PHONE, READ_PHONE_STATE and MODIFY_AUDIO_SETTINGS.
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)) {
            if (ContextCompat.checkSelfPermission(
                    context,
                    Manifest.permission.CALL_PHONE
                ) != PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(
                    context,
                    Manifest.permission.READ_PHONE_STATE
                ) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(
                    context,
                    Manifest.permission.ANSWER_PHONE_CALLS
                ) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(
                    context,
                    Manifest.permission.MODIFY_AUDIO_SETTINGS
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                Logger.debug("EBA_ here 1")
                return true
            }
        } else {
            if (ContextCompat.checkSelfPermission(
                    context,
                    Manifest.permission.CALL_PHONE
                ) != PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(
                    context,
                    Manifest.permission.READ_PHONE_STATE
                ) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(
                    context,
                    Manifest.permission.MODIFY_AUDIO_SETTINGS
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                Logger.debug("EBA_ here 2")
                return true
            }
        }
        Logger.debug("EBA_ here 3")
        return false
    }

    fun updateSimSlotState(context: Context) {
        try {
            val subscriptionManager =
                context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE) as SubscriptionManager
            // Check for permissions first (READ_PHONE_STATE required)
            if (ContextCompat.checkSelfPermission(
                    context,
                    Manifest.permission.READ_PHONE_STATE
                ) == PackageManager.PERMISSION_GRANTED
            ) {
                // Slot indexes start at zero, so index 1 is the second SIM slot. The setting
                // records true when no active subscription is in that slot. Without
                // READ_PHONE_STATE the stored flag is left unchanged, and any exception is logged.
                val simInfo: SubscriptionInfo? = subscriptionManager.getActiveSubscriptionInfoForSimSlotIndex(1)
                AppSettings.getInstance(context).setSecondSimMissing(simInfo == null)
            }
        } catch (e: java.lang.Exception) {
            Logger.error("err:" + e.message)
        }
    }
}
