/*
 * Handles scheduled call alarms. An alarm with extras first broadcasts REFRESH_LIST_RECEIVER to
 * this app's own package and may end the current call. It then dispatches on the fromwhatalarm
 * extra to place a call. Four modes are recognised, ignoring case. onceCall and recurring read the
 * duration as a long, while recurringMany and recurringOnce read it as an "mm:ss" string, convert
 * it to milliseconds and default to -1. In every mode, callType chooses between
 * AppUtils.startSipCallFromAlarm and AppUtils.startCallFromAlarm, with the same trailing constants
 * passed to each. An alarm without extras does nothing beyond the first log line.
 */
package ru.zenvotia.autodialer.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import ads.appodeal.AppUtils
import ads.appodeal.CallHelper
import ads.appodeal.Logger

class AlarmReceiver: BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        Logger.debug("FFT_ FKK_ AlarmReceiver fromwhatalarm=${intent.extras?.getString("fromwhatalarm")}")
        // Without extras there is no mode or phone number to act on, so neither the list refresh
        // nor any call happens.
        if (intent.extras != null) {
            // The refresh goes out before any call handling, whether or not a call is then placed.
            // setPackage limits delivery to receivers inside this app.
            val refreshIntent = Intent()
            refreshIntent.action = "REFRESH_LIST_RECEIVER"
            refreshIntent.setPackage(context.packageName)
            context.sendBroadcast(refreshIntent)


            // This runs before the mode dispatch, so one alarm can end the current call and then
            // start a new one. If the callactivity extra is missing, the null-safe equals returns
            // false and this step is skipped.
            if (intent.extras!!.getString("callactivity").equals("endCall", true)) {
                CallHelper.endCall(context)
            }

            val fromwhatalarm = intent.extras!!.getString("fromwhatalarm")
            // An alarm with extras but no fromwhatalarm only refreshes the list and may end a
            // call. The mode checks below are separate ifs, but each compares against a different
            // literal, so at most one of them matches.
            if (fromwhatalarm != null){
                if (fromwhatalarm.equals("onceCall", true)) {

                    // No call is made when phone is missing.
                    if (intent.extras!!.getString("phone") != null) {
                        Logger.debug("GGE_ receive onceCall")
                        val phone = intent.extras!!.getString("phone")
                        // Bundle.getLong returns 0 when durCal is absent or was stored as another
                        // type. Such alarms therefore pass a duration of 0, not the -1 that the
                        // string-based modes use.
                        val duration = intent.extras!!.getLong("durCal")
                        Logger.debug("FVV_ 3 duration=$duration")
                        val callType = intent.extras!!.getString("callType")
                        val addInfo = intent.extras!!.getString("addInfo")
                        val onSIM = intent.extras!!.getString("sim")

                        // Type "1" takes the SIP path; any other or missing type places a regular
                        // call.
                        if (callType != null && callType.equals("1", true)){
                            AppUtils.startSipCallFromAlarm(context, phone, addInfo, duration, 0L, 1, "AlarmReceiver")
                        } else {
                            AppUtils.startCallFromAlarm(context, phone, duration, 0L, 1, onSIM)
                        }

                    }
                }


                // Extraction and dispatch here are the same as in onceCall; only the log tags
                // differ.
                if (fromwhatalarm.equals("recurring", true)) {
                    Logger.debug("FVV_ GGE_ receive recurring")
                    if (intent.extras!!.getString("phone") != null) {
                        val phone = intent.extras!!.getString("phone")
                        val duration = intent.extras!!.getLong("durCal")
                        Logger.debug("FVV_ 2 duration=$duration")
                        val callType = intent.extras!!.getString("callType")
                        val addInfo = intent.extras!!.getString("addInfo")
                        val onSIM = intent.extras!!.getString("sim")

                        Logger.debug("GGE_ GGT_ duration=$duration")
                        if (callType != null && callType.equals("1", true)){
                            AppUtils.startSipCallFromAlarm(context, phone, addInfo, duration, 0L, 1, "AlarmReceiver")
                        } else {
                            AppUtils.startCallFromAlarm(context, phone, duration, 0L, 1, onSIM)
                        }

                    }
                }



                // Unlike the two modes above, durCal is read here as a string, so a long stored
                // under that key yields null and the duration stays -1.
                if (fromwhatalarm.equals("recurringMany", true)) {
                    Logger.debug("FVV_ GGE_ receive recurringMany")
                    if (intent.extras!!.getString("phone") != null) {
                        val phone = intent.extras!!.getString("phone")

                        val durCalAsStr = intent.extras!!.getString("durCal")
                        Logger.debug("FVV_ 1 duration=$durCalAsStr")

                        val callType = intent.extras!!.getString("callType")
                        val sipDomain = intent.extras!!.getString("SIPdomain")
                        val onSIM = intent.extras!!.getString("sim")

                        // The value stays -1 when the string is missing, equals "-1:-1", is blank,
                        // has no colon or fails to parse.
                        var durCal = -1L
                        if (durCalAsStr != null && !durCalAsStr.equals("-1:-1", true) ) {
                            if (!durCalAsStr.trim { it <= ' ' }.equals("", true) && durCalAsStr.contains(":")) {
                                    try {
                                        // "mm:ss" into milliseconds
                                        val parts = Regex(":").split(durCalAsStr, 0).dropLastWhile { it.isEmpty() }
                                            .toTypedArray()
                                        // Example: "2:30" gives 2*60*1000 + 30*1000 = 150000 ms.
                                        // "3:" splits to ["3", ""], the trailing empty part is
                                        // dropped and parts[1] throws. The catch logs the error
                                        // and durCal stays -1. Non-numeric parts throw
                                        // NumberFormatException and are handled the same way.
                                        val minute = parts[0]
                                        val sec: Int = parts[1].toInt()
                                        // The minute count is widened to Long before multiplying,
                                        // and seconds use 1000L, so the whole sum is computed in
                                        // Long.
                                        durCal = minute.toInt().toLong() * 60 * 1000 + sec * 1000L
                                    } catch (ex: Exception){
                                        Logger.error("err: GGE_ BBB_${ex.message}")
                                    }
                            }
                        }

                        if (callType != null && callType.equals("1", true)){
                            // SIPdomain fills the slot the first two modes use for addInfo.
                            AppUtils.startSipCallFromAlarm(context, phone, sipDomain, durCal, 0L, 1, "AlarmReceiver")
                        } else {
                            AppUtils.startCallFromAlarm(context, phone, durCal, 0L, 1, onSIM)
                        }
                    }
                }



                // Parsing, defaults and dispatch match recurringMany exactly; only the log lines
                // differ.
                if (fromwhatalarm.equals("recurringOnce", true)) {
                    Logger.debug("GGE_ receive recurringOnce")
                    // As in the other modes, a missing phone extra skips the parsing and the call
                    // entirely.
                    if (intent.extras!!.getString("phone") != null) {
                        val phone = intent.extras!!.getString("phone")
                        val durCalAsStr = intent.extras!!.getString("durCal")
                        val callType = intent.extras!!.getString("callType")
                        val sipDomain = intent.extras!!.getString("SIPdomain")
                        val onSIM = intent.extras!!.getString("sim")

                        Logger.debug("GGT_ GGE_ duration=$durCalAsStr")
                        var durCal = -1L
                        if (durCalAsStr != null && !durCalAsStr.equals("-1:-1", true) ) {
                            if (!durCalAsStr.trim { it <= ' ' }.equals("", true) && durCalAsStr.contains(":")) {
                                    try {
                                        // "mm:ss" into milliseconds
                                        val parts = Regex(":").split(durCalAsStr, 0).dropLastWhile { it.isEmpty() }
                                            .toTypedArray()
                                        val minute = parts[0]
                                        val sec: Int = parts[1].toInt()
                                        durCal = minute.toInt().toLong() * 60 * 1000 + sec * 1000L
                                    } catch (ex: Exception){
                                        Logger.error("err: GGE_ BBB_${ex.message}")
                                    }
                            }
                        }

                        if (callType != null && callType.equals("1", true)){
                            AppUtils.startSipCallFromAlarm(context, phone, sipDomain, durCal, 0L, 1, "AlarmReceiver")
                        } else {
                            AppUtils.startCallFromAlarm(context, phone, durCal, 0L, 1, onSIM)
                        }
                    }
                }



            }


        }
    }
}
