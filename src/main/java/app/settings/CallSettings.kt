/*
 * Keeps call-related options in the preferences store from getPreferences(), one key per option,
 * with a getter and mostly a matching setter. Each setter edits one key and calls apply(), which
 * updates the in-memory values at once and writes to disk in the background, so a read right after
 * a set already sees the new value. Each getter passes its own default for a key never written,
 * and renaming a key string leaves earlier saved values unread.
 */
package app.settings

import android.content.Context
import preferences.PreferencesBase

class CallSettings(context: Context) : PreferencesBase(context) {

    /**
     * A named companion factory; create only forwards the context to the primary constructor.
     */
    companion object Factory {

        fun create(context: Context): CallSettings =
            CallSettings(context)
    }


    fun setActionAnswerCallStopRedial(value: Boolean) =
        getPreferences().edit()
            .putBoolean("set_action_answer_call_stop_redial", value)
            .apply()

    fun isActionAnswerCallStopRedial(): Boolean =
        getPreferences().getBoolean("set_action_answer_call_stop_redial", false)


    /**
     * Defaults to 10 until setNumberOfCalls, further down, has stored a value under the same key.
     */
    fun getNumberOfCalls(): Int =
        getPreferences().getInt("number_of_calls", 10)


    fun setActionAnswerCallHangup(value: Boolean) =
        getPreferences().edit()
            .putBoolean("set_action_answer_call_hangup", value)
            .apply()

    fun isActionAnswerCallHangup(): Boolean =
        getPreferences().getBoolean("set_action_answer_call_hangup", false)


    fun setIntervalBetweenCalls(value: Long) =
        getPreferences().edit()
            .putLong("interval_between_calls", value)
            .apply()

    /**
     * Defaults to 5,000 when no value was stored.
     */
    fun getIntervalBetweenCalls(): Long =
        getPreferences().getLong("interval_between_calls", 5_000L)


    fun setCeaseCallIfLongCall(value: Boolean) =
        getPreferences().edit()
            .putBoolean("cease_call_if_long_call", value)
            .apply()

    fun isCeaseCallIfLongCall(): Boolean =
        getPreferences().getBoolean("cease_call_if_long_call", false)




    /**
     * This key is upper case, unlike most others; the getter must use the identical string or it
     * reads only the false default.
     */
    fun setDelayBeforeDialExtNum(value: Boolean) =
        getPreferences().edit()
            .putBoolean("IS_DELAY_BEFORE_DIAL_EXT_NUM", value)
            .apply()

    fun isDelayBeforeDialExtNum(): Boolean =
        getPreferences().getBoolean("IS_DELAY_BEFORE_DIAL_EXT_NUM", false)



    /**
     * Stored as a plain Int with default 0; no range is checked on write.
     */
    fun setDisplayOverAppPosition(value: Int) =
        getPreferences().edit()
            .putInt("display_over_app_position", value)
            .apply()

    fun getDisplayOverAppPosition(): Int =
        getPreferences().getInt("display_over_app_position", 0)


    fun setNumberOfCalls(value: Int) =
        getPreferences().edit()
            .putInt("number_of_calls", value)
            .apply()


    fun setDurationMin(value: Long) =
        getPreferences().edit()
            .putLong("duration_min", value)
            .apply()

    /**
     * The default is 59 * 60_000 = 3,540,000 when nothing was stored.
     */
    fun getDurationMin(): Long =
        getPreferences().getLong("duration_min", 59 * 60_000L)


    /**
     * Passing null removes the key from the preferences, after which getSavedCallingDialedNumbers
     * returns its default again.
     */
    fun setSavedCallingDialedNumbers(value: String?) =
        getPreferences().edit()
            .putString("saved_calling_dialed_numbers", value)
            .apply()

    /**
     * The return type stays nullable because SharedPreferences.getString is declared to return a
     * nullable String, even with a non-null default.
     */
    fun getSavedCallingDialedNumbers(): String? =
        getPreferences().getString("saved_calling_dialed_numbers", "")


    fun setSwitchDuration(value: Boolean) =
        getPreferences().edit()
            .putBoolean("set_switch_duration", value)
            .apply()

    fun isSwitchDuration(): Boolean =
        getPreferences().getBoolean("set_switch_duration", false)



    fun setDurationSec(value: Long) =
        getPreferences().edit()
            .putLong("duration_sec", value)
            .apply()

    /**
     * The default is 59 * 1_000 = 59,000 when nothing was stored.
     */
    fun getDurationSec(): Long =
        getPreferences().getLong("duration_sec", 59 * 1_000L)



    fun setAlertAlarm(value: Boolean) =
        getPreferences().edit()
            .putBoolean("set_alertalarm", value)
            .apply()

    fun isAlertAlarm(): Boolean =
        getPreferences().getBoolean("set_alertalarm", false)



    /**
     * This class writes no value under set_soundalarm, so this reads false unless another writer
     * stored that key.
     */
    fun isSoundAlarm(): Boolean =
        getPreferences().getBoolean("set_soundalarm", false)



    fun setSwitchActionAnswerCall(value: Boolean) =
        getPreferences().edit()
            .putBoolean("set_switch_action_answer_call", value)
            .apply()

    fun isSwitchActionAnswerCall(): Boolean =
        getPreferences().getBoolean("set_switch_action_answer_call", false)


    fun setShowAgainAccessibilityServiceDisableDialog(value: Boolean) =
        getPreferences().edit()
            .putBoolean("show_again_accesibility_service_disable_dialog", value)
            .apply()

    /**
     * Defaults to true, unlike most flags here, until
     * setShowAgainAccessibilityServiceDisableDialog stores false.
     */
    fun getShowAgainAccessibilityServiceDisableDialog(): Boolean =
        getPreferences().getBoolean("show_again_accesibility_service_disable_dialog", true)


    fun setSimNumberSelected(value: Int) =
        getPreferences().edit()
            .putInt("sim_number_selected", value)
            .apply()

    fun getSimNumberSelected(): Int =
        getPreferences().getInt("sim_number_selected", 0)


    fun setSimpleDial(value: Boolean) =
        getPreferences().edit()
            .putBoolean("isSimpleDial", value)
            .apply()

    /**
     * The key is camel case and defaults to true when unset.
     */
    fun isSimpleDial(): Boolean =
        getPreferences().getBoolean("isSimpleDial", true)


    fun setSpeakerphone(value: Boolean) =
        getPreferences().edit()
            .putBoolean("set_speakerphone", value)
            .apply()

    fun isSpeakerphone(): Boolean =
        getPreferences().getBoolean("set_speakerphone", true)

}
