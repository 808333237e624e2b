/*
 * Passes the system's exact-alarm permission change broadcast on to
 * ExactAlarmHelper.onPermissionChanged and ignores every other action. Any exception from the
 * helper is logged and swallowed, so it does not escape onReceive.
 */
package ru.zenvotia.autodialer.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import ads.appodeal.Logger

import p9.ExactAlarmHelper

class AlarmPermissionsChangedReceiver: BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent) {

        when (intent.action) {
            "android.app.action.SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED" -> {
                try {
                    Logger.debug("ALA_ ACTION_SCHEDULE_EXACT_ALARM_PERMISSION changed")
                    // If the context is null, the helper is skipped, but the debug line above is
                    // still logged.
                    context?.let { ExactAlarmHelper.onPermissionChanged(it) }
                } catch (e: Exception){
                    Logger.error("PWA_ ${e.message}")
                }
            }
        }
    }
}
