/*
 * An activity opened for a scheduled call that shows over the lock screen and either dials at once
 * or first asks the user. onCreate reads the number, call type, SIP extra and SIM slot from the
 * intent extras. Depending on the ask setting, it dials through startCall or startSipCall right
 * away, or shows a confirm dialog, with an optional alarm tone, whose OK button dials. A dial
 * method without CALL_PHONE sets awaitingPermission, and onRequestPermissionsResult then retries
 * and closes the screen. onDestroy clears the shared call-in-progress flag and releases the
 * player, the wake lock and the refresh receiver, which also closes the screen when its broadcast
 * arrives.
 */
package ru.zenvotia.autodialer

import android.Manifest
import android.annotation.SuppressLint
import android.app.KeyguardManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.Window
import android.view.WindowManager

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat

import ads.appodeal.CallHelper
import ads.appodeal.Logger
import ads.appodeal.WakeLockHelper
import settings.AppSettings

class ScheduleAlarmCallActivity : AppCompatActivity() {

    /**
     * Set in onCreate and used both to register and to unregister the refresh receiver, so both
     * calls go through the same context.
     */
    private lateinit var appContext : Context
    /**
     * Stays null until onCreate builds it, which is why onDestroy checks it before unregistering.
     */
    private var refreshReceiver: BroadcastReceiver? = null
    /**
     * Defaults to an empty string, and both dial methods skip dialing when the number equals "".
     */
    private var phoneNumber: String? = ""
    /**
     * Compared case-insensitively with "sip" to choose SIP dialing; any other value, null
     * included, takes the regular call path.
     */
    private var callType: String? = null
    /**
     * Read only for the SIP type; SIP dialing is attempted only when this is non-null.
     */
    private var sipAddInfo: String? = null
    /**
     * The value "sim2", in any case, selects the second SIM icon, and any other value, null
     * included, shows the first; it is passed unchanged to placeCall.
     */
    private var simSlot: String? = ""
    /**
     * Created only on the ask path with alarm sound enabled, so every use goes through ?. and may
     * be skipped.
     */
    private var alarmPlayer: MediaPlayer? = null
    /**
     * Set by a dial method that had to request CALL_PHONE; callers then keep the activity open so
     * onRequestPermissionsResult can still dial.
     */
    private var awaitingPermission = false


    /**
     * Lets the screen appear over the lock screen and wake the display. The check is > 26, so API
     * 27 and later use setShowWhenLocked and setTurnScreenOn, while API 26 and earlier set the
     * window flags instead.
     */
    override fun onAttachedToWindow() {
        if (Build.VERSION.SDK_INT > 26) {
            val keyguardManager = getSystemService(KEYGUARD_SERVICE) as KeyguardManager
            // An empty callback instead of null: Robolectric's keyguard calls it unchecked.
            keyguardManager.requestDismissKeyguard(this, object : KeyguardManager.KeyguardDismissCallback() {})
            setShowWhenLocked(true)
            setTurnScreenOn(true)
            // Keeps the display on while the dialog waits, in both branches.
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        } else {
            window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                    or WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    or WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                    or WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }



    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Logger.debug("KKM_ QWD_ LLD ScheduleAlarmCallActivity ")

        appContext = applicationContext

        // Without extras every field keeps its default: number "", SIM "", type null, so the
        // regular path is taken and nothing is dialed.
        val extras = intent.extras
        if (extras != null)
        {

            callType = extras.getString("calltype")
            if (callType != null && callType.equals("sip", true)) sipAddInfo = extras.getString("addInfo")


            phoneNumber = extras.getString("number")

            simSlot = extras.getString("sim")

        }

        // On the ask path dialing is left to the dialog buttons; otherwise it happens here before
        // the receiver is set up.
        if (AppSettings.getSettings(this).isAskBeforeScheduledCall())
        {
            if  (AppSettings.getSettings(this).isAlarmSoundEnabled())
            {
                val audioManager = getSystemService(AUDIO_SERVICE) as AudioManager
                // Falls back to the default ringtone when no alarm tone URI is set.
                val alarmTone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM) ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
                // MediaPlayer.create returns null when it cannot prepare the sound, so the player
                // may stay null.
                alarmPlayer = MediaPlayer.create(appContext, alarmTone)
                try {
                    // Each audio step has its own try, so a failure in one still lets the others
                    // run.
                    alarmPlayer?.isLooping = false
                } catch (ex1: Exception)
                {
                    Logger.error("Err:" + ex1.localizedMessage)

                }

                try {
                    // Raises STREAM_MUSIC to its maximum; flag 0 shows no volume panel.
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0)
                } catch (ex1: Exception)
                {
                    Logger.error("Err:" + ex1.localizedMessage)

                }

                try
                {
                    alarmPlayer?.start()

                } catch (ex1: Exception)
                {
                    Logger.error("Err:" + ex1.localizedMessage)

                }


            }
            showStartDialog()
        }
        else
        {
            // A SIP call without the extra dials nothing, but the screen is still closed below.
            if (callType != null && callType.equals("sip", true))
            {
                if (sipAddInfo != null)
                {
                    startSipCall()
                }

            }
            else
            {
                startCall()
            }
            // The call has already been dispatched, so the screen is not needed any more, unless
            // it waits for CALL_PHONE.
            if (!awaitingPermission) finishAndRemoveTask()
        }


        // закрываем экран при получении бродкаста обновления
        refreshReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                Logger.debug("QWD_ reive broadcast action=" + intent.action)
                finishAndRemoveTask()
            }
        }
        try {
            // Only this action string closes the screen, and any broadcast matching it does.
            val refreshFilter = IntentFilter("action_refresh_callactivity_for_alarm")
            // Registered on the application context as not exported, so only broadcasts from this
            // app reach it; a failure is logged and the screen stays open without this close hook.
            ContextCompat.registerReceiver(appContext, refreshReceiver, refreshFilter, ContextCompat.RECEIVER_NOT_EXPORTED)
        } catch (ex: Exception)
        {
            Logger.error("err:" + ex.localizedMessage)
        }
    }

    /**
     * Runs for every exit path, including the finish that follows a dial.
     */
    override fun onDestroy() {
        super.onDestroy()

        Logger.debug("LLD_ QWD_ EBB_ onDestroy")

        // Clears the guard that startCall sets, so the next scheduled regular call is not dropped.
        AppSettings.getCallState(this).setCallInProgress(false)

        // Stops the alarm sound if it still plays, and frees the player.
        alarmPlayer?.release()

        try{

            // A failure here is logged so that unregistering the receiver below still runs.
            WakeLockHelper.releaseWakeLock()

        } catch (ex:Exception)
            { Logger.error("QWD_ "+ ex.message) }




        try {
            if (refreshReceiver != null) {
                Logger.debug("TTB_ unregister broadcast")
                appContext.unregisterReceiver(refreshReceiver)
            }

        } catch (ex: Exception)
        {
            Logger.error("Err:" + ex.localizedMessage)


        }


    }



    /**
     * Builds the confirm dialog with the number, a SIM or SIP icon and an ask-again checkbox. If
     * anything in building or showing it throws, the catch dials directly as the no-ask path does.
     */
    private fun showStartDialog() {



        try {

            val builder = AlertDialog.Builder(this)
            val inflater = LayoutInflater.from(this)
            // A null root is passed because the builder attaches the view itself.
            @SuppressLint("InflateParams") val dialogView = inflater.inflate(R.layout.start_dial_on_schedule_dialog, null)
            builder.setView(dialogView)
            val textView = dialogView.findViewById<AppCompatTextView>(R.id.textView_sch)!!
            textView.text = getString(R.string.start_dial_on_schedule)

            val phoneNumTitle = dialogView.findViewById<AppCompatTextView>(R.id.textView2_sch)!!
            // The row is hidden for a null number or one that trims to empty; trimming removes
            // every character up to and including space.
            if(phoneNumber != null && !phoneNumber!!.trim { it <= ' ' }.equals("", ignoreCase = true))
            {
                phoneNumTitle.visibility = View.VISIBLE
                if (callType != null && callType.equals("sip", true)) {
                    if (sipAddInfo != null) {
                        // Shows number, at-sign string and SIP extra; for SIP without the extra,
                        // the row stays visible with its text unchanged.
                        phoneNumTitle.text = phoneNumber + getString(R.string.atsign) + sipAddInfo
                        try {
                            phoneNumTitle.setCompoundDrawablesWithIntrinsicBounds(
                                AppCompatResources.getDrawable(applicationContext, R.drawable.ic_dialer_sip_coloraccent_24dp),
                                null, null, null
                            )
                            phoneNumTitle.compoundDrawablePadding = 10
                        } catch (exS: Exception) {
                            Logger.error("QWD_ " + exS.message)
                            // If the SIP icon cannot be loaded, the row is shown without any icon.
                            phoneNumTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
                        }
                    }

                } else {
                    var displayNumber = phoneNumber
                    if (displayNumber != null && displayNumber.contains(","))
                    {
                        // Splits the number at the comma into main number and extension. For
                        // example, "5551234,22" shows as "5551234 " + ext text + "22", and
                        // "5551234," with no extension digits as "5551234 " + ext text.
                        val subs = displayNumber.split(",".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()

                        displayNumber = subs[0] +  " " + getString(R.string.ext) + subs.getOrElse(1) { "" }
                    }

                    phoneNumTitle.text = displayNumber
                    // String?.equals is null-safe, so a missing slot falls to the sim1 icon.
                    if (simSlot.equals("sim2", ignoreCase = true))
                    {
                        phoneNumTitle.setCompoundDrawablesWithIntrinsicBounds(R.drawable.sim2, 0, 0, 0)
                        phoneNumTitle.compoundDrawablePadding = 10
                    }   else {
                        phoneNumTitle.setCompoundDrawablesWithIntrinsicBounds(R.drawable.sim1, 0, 0, 0)
                        phoneNumTitle.compoundDrawablePadding = 10
                    }

                }
            }   else {
                phoneNumTitle.visibility = View.GONE
            }



            val askAgainChk = dialogView.findViewById<AppCompatCheckBox>(R.id.ask_alarm_chk)!!

            // Cancel stops the tone, saves the checkbox and closes without dialing.
            builder.setNegativeButton(android.R.string.cancel) { dialog, which ->

                try
                {
                    alarmPlayer?.stop()
                } catch (exception: Exception)
                {
                    Logger.error("Err:" + exception.localizedMessage)
                }

                if (askAgainChk.isChecked) {
                    AppSettings.getSettings(this).setAskBeforeScheduledCall(false)
                }

                dialog.dismiss()
                dialog.cancel()


                finishAndRemoveTask()
            }
            // OK stops the tone and dials, then saves the checkbox and closes unless a permission
            // request is pending.
            builder.setPositiveButton(android.R.string.ok) { dialog, which ->

                alarmPlayer?.stop()



                if (callType != null && callType.equals("sip", true))
                {
                    if (sipAddInfo != null)
                    {
                        startSipCall()
                    }

                }
                else
                {
                    startCall()
                }



                if (askAgainChk.isChecked)
                {
                    AppSettings.getSettings(this).setAskBeforeScheduledCall(false)
                }

                dialog.dismiss()
                dialog.cancel()


                if (!awaitingPermission) finishAndRemoveTask()
            }

            val alertDialog = builder.create()
            // Must come before show(), as window features cannot be requested once the dialog is
            // displayed.
            alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            alertDialog.show()

            // getButton returns the buttons only after show(), so the colouring follows it.
            val negativeButton = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE)
            negativeButton.setTextColor(ContextCompat.getColor(appContext, R.color.colorAccent))
            val positiveButton = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE)
            positiveButton.setTextColor(ContextCompat.getColor(appContext, R.color.colorAccent))
        } catch (ex: Exception) {
            Logger.error("Err:" +ex.localizedMessage)

            if (callType != null && callType.equals("sip", true))
            {
                if (sipAddInfo != null)
                {
                    startSipCall()
                }

            }
            else
            {
                startCall()
            }
            if (!awaitingPermission) finishAndRemoveTask()
        }

    }

    /**
     * Dials a regular number. An empty number returns at once; on API 23+ a missing CALL_PHONE
     * defers to the permission request. The attempt is also dropped when another call is marked in
     * progress.
     */
    private fun startCall()
    {
        Logger.debug("LLD_ QWE_ TTB_7  startCall SAE_")


        if  (!phoneNumber.equals("", ignoreCase = true))
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {


                if (ContextCompat.checkSelfPermission(appContext, Manifest.permission.CALL_PHONE)
                    != PackageManager.PERMISSION_GRANTED) {
                    Logger.debug("QWE_  startCall requestPermissions")

                    // Without CALL_PHONE this attempt returns without dialing, after asking for
                    // the permission; onRequestPermissionsResult dials once it is granted.
                    awaitingPermission = true
                    // 80 is the request code onRequestPermissionsResult checks.
                    requestPermissions(arrayOf(Manifest.permission.CALL_PHONE), 80)

                    return
                }
            }


            Logger.debug("SAE_ number=" + phoneNumber)
            Logger.debug("SAE_ sim=" + simSlot)

            // When the flag is already set, nothing is dialed and no message is shown; onDestroy
            // clears it.
            val isAnyCallExist = AppSettings.getCallState(this).isCallInProgress()

            if (!isAnyCallExist)
            {
                AppSettings.getCallState(this).setCallInProgress(true)


                // номера, начинающиеся с "#", набираются без подготовки сервиса
                if  (!phoneNumber!!.startsWith("#")) {

                    CallHelper.startCallService(appContext)

                    try{
                        WakeLockHelper.acquireWakeLock(appContext)
                    } catch (ex:Exception)
                    { Logger.error("Err:"+ ex.localizedMessage) }




                }

                // Called for "#" numbers too, but without starting the service or taking the wake
                // lock.
                CallHelper.placeCall(appContext, phoneNumber!!, simSlot)


            }



        }




    }

    /**
     * Dials a SIP address with the same empty-number and permission checks as startCall, but
     * without the call-in-progress guard. It always starts the call service and wake lock first,
     * and relies on callers having checked sipAddInfo.
     */
    private fun startSipCall()
    {
        if  (!phoneNumber.equals("", ignoreCase = true))
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {


                if (ContextCompat.checkSelfPermission(appContext, Manifest.permission.CALL_PHONE)
                    != PackageManager.PERMISSION_GRANTED) {

                    awaitingPermission = true
                    requestPermissions(arrayOf(Manifest.permission.CALL_PHONE), 80)

                    return
                }
            }

            Logger.debug("QWD_ here1")

            CallHelper.startCallService(appContext)

            try{
                WakeLockHelper.acquireWakeLock(appContext)
            } catch (ex:Exception)
            { Logger.error("Err:"+ ex.localizedMessage) }

            CallHelper.placeSipCall(appContext, phoneNumber!!, sipAddInfo!!)
            // Closes the screen itself; callers that are not waiting for permission call
            // finishAndRemoveTask again afterwards.
            finishAndRemoveTask()

        }
    }

    /**
     * The flag is cleared first, so the retried dial, now holding the permission, goes on to dial.
     * An empty grantResults, as after an interrupted request, counts as denied. The screen closes
     * in every case.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        awaitingPermission = false
        if (requestCode == 80 && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (callType != null && callType.equals("sip", true)) startSipCall() else startCall()
        }
        finishAndRemoveTask()
    }

    companion object


}
