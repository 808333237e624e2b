package preferences

import android.content.Context
import android.content.SharedPreferences

/**
 * Base of the settings classes: all of them keep their values in the one "user_prefs" file, which
 * the settings screen names too.
 */
open class PreferencesBase(context: Context) {

    private val preferences: SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun getPreferences(): SharedPreferences = preferences

    companion object {
        const val PREFS_NAME = "user_prefs"
    }
}
