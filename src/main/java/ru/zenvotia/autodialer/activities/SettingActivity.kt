/*
 * Builds and runs the app's settings screen: an activity that hosts a preference fragment plus an
 * optional full-version purchase button. The activity inflates its layout, attaches the fragment
 * once, binds the purchase button, and listens for an in-app broadcast that starts a purchase
 * through BillingHelper. The fragment inflates the preference XML into the "user_prefs" file and
 * wires listeners that mirror choices into AppSettings, or reject them when a system permission is
 * missing. Permissions granted in system screens (overlay, notifications, battery optimization)
 * are re-read in the fragment's onResume. A theme change restarts the activity through
 * recreateInsets so the new night mode takes effect.
 */
package ru.zenvotia.autodialer.activities

import ads.appodeal.AdManager
import ads.appodeal.AppUtils
import ads.appodeal.FullVersionButton
import ads.appodeal.Logger
import app.billing.BillingHelper
import android.Manifest.permission
import android.annotation.SuppressLint
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import android.util.TypedValue
import android.view.MenuItem
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.SystemBarStyle
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.RequiresApi
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.app.NavUtils
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.preference.CheckBoxPreference
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.SwitchPreference
import com.TryRoom
import ru.zenvotia.autodialer.MainActivity
import ru.zenvotia.autodialer.R
import ru.zenvotia.autodialer.databinding.PreferenceLayoutBinding
import settings.AppSettings

/**
 * Hosts the settings UI; on a theme change the fragment calls this activity's recreateInsets, and
 * the purchase flow enters through initPayProcedure.
 */
class SettingActivity : androidx.appcompat.app.AppCompatActivity() {

    companion object {
    }

    /**
     * Holds the purchase broadcast receiver between registerReceivers in onCreate and its removal
     * in onDestroy; it stays null if creating it throws.
     */
    private var receiverInitPayProcedureAddItem: BroadcastReceiver? = null
    /**
     * View binding for the whole screen; showAd and handleShowAds read its purchase item, and
     * showAd also reads its banner container.
     */
    private var binding: PreferenceLayoutBinding? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // Edge-to-edge is set up before the content view is attached, with dark grey status and
        // navigation bars.
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.dark(Color.DKGRAY),
            navigationBarStyle = SystemBarStyle.dark(Color.DKGRAY)
        )
        super.onCreate(savedInstanceState)
        // The root and the status-bar placeholder both come from the binding and are passed to the
        // insets helper before the root becomes the content view.
        binding = PreferenceLayoutBinding.inflate(layoutInflater)
        val rootSettingActivity = binding?.root
        AppUtils.applyInsetsListenerWithView(applicationContext, rootSettingActivity,
            binding?.android15statusBarPlaceHolder)

        setContentView(rootSettingActivity)

        setTitle(R.string.settings)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // On a configuration change the fragment manager restores the existing fragment, so a new
        // one is added only on first creation; without this check a second fragment would be
        // placed in the container.
        if (supportFragmentManager.findFragmentById(R.id.settings_container) == null) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.settings_container, PrefsFragment())
                .commit()
        }
        // Skipped inside handleShowAds when the binding has no purchase item.
        handleShowAds(binding?.purchaseItem)

        TryRoom.DianePie()
        registerReceivers()
        backPressed()
        Logger.debug("YAG_7 SettingActivity onCreate")

    }

    /**
     * Back finishes the activity directly, while the toolbar's up arrow goes through NavUtils
     * instead.
     */
    private fun backPressed() {
        onBackPressedDispatcher.addCallback(this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    finish()
                }
            })
    }

    /**
     * Unregisters from the application context because registerReceivers registered there; a
     * failure is logged rather than thrown, so destruction always completes.
     */
    override fun onDestroy() {
        super.onDestroy()
        Logger.debug("YAG_7 SettingActivity onDestroy")
        try {
            if (receiverInitPayProcedureAddItem != null) {
                applicationContext.unregisterReceiver(receiverInitPayProcedureAddItem!!)
            }
        } catch (e: Exception) {
            Logger.error("BBB_15 e:$e")
        }
    }

    /**
     * The home (up arrow) item navigates to this activity's declared parent in the same task; any
     * other item falls through to the default handling.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            NavUtils.navigateUpFromSameTask(this)
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onPause() {
        super.onPause()
        Logger.debug("YAG_7 SettingActivity onPause")
    }

    override fun onResume() {
        super.onResume()
        Logger.debug("YAG_7 SettingActivity onResume")
    }

    override fun onStart() {
        super.onStart()
        Logger.debug("YAG_7 SettingActivity onStart")
    }

    override fun onStop() {
        super.onStop()
        Logger.debug("YAG_7 SettingActivity onStop")
    }


    /**
     * Preference screen inflated in onCreate rather than onCreatePreferences. Most listeners write
     * straight to AppSettings; some return false so the framework keeps nothing and the code sets
     * the shown value itself.
     */
    class PrefsFragment : PreferenceFragmentCompat() {
        /**
         * True only if the overlay permission was already granted when onCreate ran; onResume
         * re-checks the position list's visibility only while this is false.
         */
        private var isCanOverlay = false
        /**
         * Set when the user turns on the call-duration switch (below Android O), so the next
         * onResume syncs the switch once with the real overlay permission.
         */
        private var isSetCallDurationPressed = false
        /**
         * Checkbox found under a key read from a string resource; handleOptimization refreshes it
         * on every resume.
         */
        private var preferenceBatteryOptimization: CheckBoxPreference? = null
        /**
         * Notification checkbox; stays in the screen only on Android 13+ while the permission is
         * missing, and is kept in sync by the permission callback and onResume.
         */
        private var preferenceNotificationPanel: CheckBoxPreference? = null

        /**
         * The overlay position list; its value, title and stored index are always set together by
         * display_over_app_position_refresh.
         */
        var display_over_app_position: ListPreference? = null
        var set_disp_callduration: SwitchPreference? = null
        var app_theme: ListPreference? = null

        /**
         * Order matters here: the preferences file name is set before inflation, and the
         * permission launcher is registered while the fragment is still being created, which the
         * activity-result API requires.
         */
        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            // Must come before addPreferencesFromResource so every preference reads and persists
            // in the "user_prefs" file rather than the default one.
            preferenceManager.sharedPreferencesName = "user_prefs"
            addPreferencesFromResource(R.xml.preferences)
            val cease_call_if_long_call = findPreference<SwitchPreference>("cease_call_if_long_call")
            // Parses the new value through its string form ("true" gives true, anything else
            // false) and copies it to AppSettings; returning true lets the switch persist its own
            // value too.
            cease_call_if_long_call?.onPreferenceChangeListener = Preference.OnPreferenceChangeListener { preference: Preference?, newValue: Any? ->
                        val value = java.lang.Boolean.parseBoolean(newValue.toString())
                        AppSettings.getDialerPreferences(requireContext()).let {
                            it.setCeaseCallIfLongCall(value)
                        }
                        true
                    }

            val set_soundalarm = findPreference<SwitchPreference>("set_soundalarm")
            // Always accepts, so this switch is only persisted by the preference framework.
            set_soundalarm?.onPreferenceChangeListener = Preference.OnPreferenceChangeListener { preference: Preference?, newValue: Any? ->
                        true
                    }
            isSetCallDurationPressed = false
            set_disp_callduration = findPreference("set_disp_callduration")
            // From Android O the call-duration switch is removed from the "other_settings"
            // category; below it, the switch shows the current overlay permission and turning it
            // on opens the system overlay screen.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                try {
                    val preferenceCategory = findPreference<PreferenceCategory>("other_settings")
                    preferenceCategory?.removePreference(set_disp_callduration!!)
                } catch (e: Exception) {
                    Logger.error("err:" + e.localizedMessage)
                }
            } else {
                set_disp_callduration!!.isChecked = Settings.canDrawOverlays(requireContext())
                // Only switching on reacts; switching off is simply accepted. The real state is
                // read back in onResume once the user returns.
                set_disp_callduration!!.onPreferenceChangeListener = Preference.OnPreferenceChangeListener { preference: Preference?, newValue: Any ->
                            if (newValue.toString().toBoolean()) {
                                isSetCallDurationPressed = true
                                checkDrawOverlayPermission(requireContext())
                            }
                            true
                        }
            }
            val preferenceCategory1 = findPreference<PreferenceCategory>("other_settings")

            val remove_ads = findPreference<Preference>("remove_ads")

            // Falls back to true when there is no context or the stored settings return null, so
            // the remove-ads entry stays unless something says otherwise.
            val isShowRemovableAds = context?.let {
                AppSettings.getPreferences(it)?.isShowRemoveAds
            } ?: true

            // A paid version or a stored "don't show" flag removes the entry; otherwise a click
            // opens the main screen through AppUtils and finishes this one.
            if (AppUtils.isPaidVersion(requireContext())
                || !isShowRemovableAds
            ) {
                preferenceCategory1?.removePreference(remove_ads!!)
            } else {
                remove_ads?.onPreferenceClickListener = Preference.OnPreferenceClickListener { preference: Preference? ->
                            val activity = requireActivity()
                            AppUtils.openMainAndFinish(activity)
                            false
                        }
            }

            app_theme = findPreference("app_theme")
            // The list's default is set from the stored theme, and apptheme_refresh then sets the
            // value, title and index shown.
            app_theme!!.setDefaultValue(AppSettings.getPreferences(requireContext()).appTheme)
            //инит. списка значений
            apptheme_refresh(app_theme!!, AppSettings.getPreferences(requireContext()).appTheme.toString())
            // Returns false in every case so the framework never saves the choice itself; the new
            // theme is stored through AppSettings and shown through apptheme_refresh.
            app_theme!!.onPreferenceChangeListener= Preference.OnPreferenceChangeListener { preference, newValue ->
                        val apptheme = newValue.toString()
                        Logger.debug("FFR_ GGG_ apptheme=$apptheme")
                        // Choosing the current theme again does nothing. A new one is stored as an
                        // int, the changed flag is set, and the night mode is applied; toInt
                        // requires the list values to be numeric strings.
                        if (apptheme != AppSettings.getPreferences(requireContext()).appTheme.toString()) {
                            AppSettings.getPreferences(requireContext()).setAppTheme(apptheme.toInt())
                            context?.let {
                                AppSettings.getPreferences(it)?.setThemeChanged(true)
                            }
                            //обнов. списка значений
                            apptheme_refresh(app_theme!!, apptheme)
                            // The AppCompat constants are 1 for MODE_NIGHT_NO and 2 for
                            // MODE_NIGHT_YES, matching the light "1" and dark "2" values used by
                            // apptheme_refresh.
                            AppCompatDelegate.setDefaultNightMode(apptheme.toInt())
                            // Restarts the host activity only while the fragment is attached,
                            // since requireActivity would throw otherwise.
                            if (isAdded) {
                                (requireActivity() as SettingActivity).recreateInsets()
                            }
                        }
                        false
                    }
            //enable-disable Show Over Other Apps Settings
            val dialing_category_key = findPreference<PreferenceCategory>("dialing_category_key")
            // Both the dialer switch and the position list must exist for any overlay wiring below
            // to run.
            display_over_app_position = findPreference("display_over_app_position_setting")
            val display_over_app_dialer = findPreference<SwitchPreference>("display_over_app_dialer")
            if (display_over_app_position != null && display_over_app_dialer != null) {
                // Without the overlay permission the stored flag is forced to false and the
                // position list is hidden, so the saved setting never claims an overlay the system
                // will not allow.
                if (!Settings.canDrawOverlays(requireContext())) {
                    display_over_app_dialer.isChecked = false
                    AppSettings.getPreferences(requireContext()).setIsDisplayOverOther(false)
                    display_over_app_position?.isVisible = false
                    isCanOverlay = false
                } else {
                    isCanOverlay = true
                    display_over_app_dialer.isChecked = AppSettings.getPreferences(requireContext()).isDisplayOverOther
                    display_over_app_position?.isVisible = true
                }
                // With no permission this shows the explanation dialog (if attached), forces the
                // switch and stored flag to false, and rejects the change. Otherwise it stores
                // whether the new value's string is "true" and accepts.
                display_over_app_dialer.onPreferenceChangeListener = Preference.OnPreferenceChangeListener { preference: Preference?, newValue: Any ->
                            if (!Settings.canDrawOverlays(requireContext())) {
                                if (isAdded) {
                                    val activity = requireActivity()
                                    checkAdvancedRequirementsSettingActivity(activity, requireContext())
                                }
                                display_over_app_dialer.isChecked = false
                                AppSettings.getPreferences(requireContext()).setIsDisplayOverOther(false)
                                return@OnPreferenceChangeListener false
                            }
                            AppSettings.getPreferences(requireContext())
                                .setIsDisplayOverOther(newValue.toString() == "true")
                            true
                        }
            }
            val minimize_dialer_key = findPreference<SwitchPreference>("minimize_dialer")

            // The switch is set from AppSettings first; it is then removed below Android O, and
            // from O on its changes are copied back to AppSettings.
            if (minimize_dialer_key != null) {
                minimize_dialer_key.isChecked = context?.let {
                    AppSettings.getPreferences(it)?.isMinimizeCallActivity
                }!!

                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    dialing_category_key?.removePreference(minimize_dialer_key)
                } else {
                    minimize_dialer_key.onPreferenceChangeListener = Preference.OnPreferenceChangeListener { preference: Preference?, newValue: Any ->
                                val value = newValue.toString().toBoolean()
                                context?.let {
                                    AppSettings.getPreferences(it)?.setIsMinimizeCallActivity(value)
                                }
                                true
                            }
                }
            }

            // Maps the stored int to a list key, for example 1 gives the top key and 2 the bottom
            // key; 0 and any other number, such as 5, fall back to center.
            when(AppSettings.getDialerPreferences(requireContext()).displayOverAppPosition){
                0 -> display_over_app_position_refresh(
                    display_over_app_position!!,
                    "display_over_app_position_center"
                )
                1 -> display_over_app_position_refresh(
                    display_over_app_position!!,
                    "display_over_app_position_top"
                )
                2 -> display_over_app_position_refresh(
                    display_over_app_position!!,
                    "display_over_app_position_bottom"
                )
                else -> display_over_app_position_refresh(
                    display_over_app_position!!,
                    "display_over_app_position_center"
                )
            }

            // Returns false so the list never saves its own value;
            // display_over_app_position_refresh sets the value, title and index and stores the
            // matching int.
            display_over_app_position?.onPreferenceChangeListener = Preference.OnPreferenceChangeListener { preference: Preference?, newValue: Any ->
                        val position = newValue.toString()
                        Logger.debug("SRE_ val=$position")
                        display_over_app_position_refresh(display_over_app_position!!, position)
                        false
                    }
            preferenceBatteryOptimization =
                findPreference<CheckBoxPreference>(getString(R.string.pref_isIgnoringBatteryOptimizations))

            val scheduler_category_pref = findPreference<PreferenceCategory>("schedule_settings")

            // When the AppSettings flag is on, a click opens the scheduler's page in the store app
            // and shows a toast if that fails; when off, the entry is removed. Any error in this
            // setup is only logged.
            try {
                val call_scheduler = findPreference<Preference>("preferenceCallSchedulerAppFromStore")
                if (call_scheduler != null && scheduler_category_pref != null) {
                    if (context?.let {
                        AppSettings.getPreferences(it)?.showInstallCallScheduler
                    }!!) {
                        call_scheduler.onPreferenceClickListener = Preference.OnPreferenceClickListener {
                                    try {
                                        val intent = Intent(
                                            Intent.ACTION_VIEW,
                                            Uri.parse("market://details?id=ru.zenvotia.autocallscheduler")
                                        )
                                        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                                        activity?.startActivity(intent)
                                    } catch (exc: Exception) {
                                        Toast.makeText(
                                            context,
                                            getString(R.string.cannotrun),
                                            Toast.LENGTH_LONG
                                        ).show()
                                        Logger.error("err:" + exc.localizedMessage)
                                    }
                                    true
                                }
                    } else {
                        scheduler_category_pref.removePreference(call_scheduler)
                    }
                }
            } catch (e: Exception) {
                Logger.error("Err:" + e.localizedMessage)
            }

            try {
                // Handles the notification permission result: the checkbox follows the grant.
                // After a denial where Android no longer shows a rationale,
                // MainActivity.showPermissionRationale is called with mode 2.
                val requestPermissionLauncher =
                    registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted ->
                        if (isGranted) {
                            // Permission is granted
                            preferenceNotificationPanel?.isChecked = true
                        } else {
                            // Permission is denied
                            preferenceNotificationPanel?.isChecked = false
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                                TODO("VERSION.SDK_INT < M")
                            }
                            if (!shouldShowRequestPermissionRationale(permission.POST_NOTIFICATIONS)) {
                                val activity = requireActivity() as androidx.appcompat.app.AppCompatActivity
                                MainActivity.showPermissionRationale(
                                    activity, requireContext(), 2
                                )
                            }
                        }
                    }
                // The non-null assertion throws if the key is missing; the surrounding catch logs
                // it, and the notification setup is then skipped.
                preferenceNotificationPanel =
                    findPreference<CheckBoxPreference>("preferenceNotificationPanel")!!

                // The checkbox stays only on Android 13+ while the notification permission is
                // missing. Clicking it keeps it unchecked until the launcher's callback reports
                // the outcome; in every other case it is removed from the schedule category.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    if (ContextCompat.checkSelfPermission(
                            requireContext(),
                            permission.POST_NOTIFICATIONS
                        ) != PackageManager.PERMISSION_GRANTED
                    ) {
                        preferenceNotificationPanel?.isChecked = false
                        preferenceNotificationPanel?.onPreferenceClickListener = Preference.OnPreferenceClickListener {
                                    preferenceNotificationPanel?.isChecked = false
                                    requestPermissionLauncher.launch(permission.POST_NOTIFICATIONS)
                                    true
                                }
                    } else {
                        scheduler_category_pref?.removePreference(preferenceNotificationPanel!!)
                    }
                } else {
                    scheduler_category_pref?.removePreference(preferenceNotificationPanel!!)
                }
            } catch (exc: Exception) {
                Logger.error("Err:" + exc.localizedMessage)
            }
            // Both store links return false from their click listeners after starting the store
            // intent.
            val tryReverick = findPreference<Preference>("otherapp")!!
            tryReverick.onPreferenceClickListener= Preference.OnPreferenceClickListener {
                    tryBtnMethod(requireActivity())
                false
            }
            val rate = findPreference<Preference>("rate")!!
            rate.onPreferenceClickListener= Preference.OnPreferenceClickListener {
                rateBtnMethod(requireActivity())
                false
            }
        }

        /**
         * Left empty because the preferences are already inflated in onCreate.
         */
        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {

        }


        /**
         * Normalises a position key into value, title, list index and the int stored in
         * AppSettings: bottom gives 2, top gives 1, and any other string gives center, 0. Example:
         * "display_over_app_position_top" sets index 1 and stores 1.
         */
        private fun display_over_app_position_refresh(display_over_app_position: ListPreference, newVal:String) {
            Logger.debug("SRE_ val=$newVal")
            if (newVal == "display_over_app_position_bottom") {
                display_over_app_position.value = "display_over_app_position_bottom"
                display_over_app_position.setTitle(R.string.display_over_app_position_bottom)
                display_over_app_position.setValueIndex(2)
                AppSettings.getDialerPreferences(requireContext()).setDisplayOverAppPosition(2)
            } else if (newVal == "display_over_app_position_top") {
                display_over_app_position.value = "display_over_app_position_top"
                display_over_app_position.setTitle(R.string.display_over_app_position_top)
                display_over_app_position.setValueIndex(1)
                AppSettings.getDialerPreferences(requireContext()).setDisplayOverAppPosition(1)
            } else {
                display_over_app_position.value = "display_over_app_position_center"
                display_over_app_position.setTitle(R.string.display_over_app_position_center)
                display_over_app_position.setValueIndex(0)
                AppSettings.getDialerPreferences(requireContext()).setDisplayOverAppPosition(0)
            }
        }

        /**
         * Shows whether the battery optimization exemption is granted, read fresh from
         * PowerManager on each call. If it is not, a click resets the checkbox and opens the
         * system request for this package; once granted, the summary confirms it and clicks keep
         * it checked.
         */
        @SuppressLint("BatteryLife")
        @RequiresApi(Build.VERSION_CODES.M)
        private fun handleOptimization(pref: CheckBoxPreference) {
            val packageName = context?.packageName
            // The cast of a nullable result throws when the fragment has no context; onResume's
            // catch around the call logs that.
            val pm = context?.getSystemService(Context.POWER_SERVICE) as PowerManager
            val isIgnoring = pm.isIgnoringBatteryOptimizations(packageName!!)
            pref.isChecked = isIgnoring
            if (!isIgnoring) {
                pref.onPreferenceClickListener = Preference.OnPreferenceClickListener {
                            // The checkbox is left unchecked when the request opens; the real
                            // outcome is shown by the next onResume call to this method.
                            pref.isChecked = false
                            val intent = Intent()
                            Logger.debug("POW_  pref not isIgnoringBatteryOptimizations")
                            intent.action = Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS
                            intent.data = Uri.parse("package:$packageName")
                            startActivity(intent)
                            true
                        }
            } else {
                pref.summary = getString(R.string.battery_optimization_confirm)
                pref.onPreferenceClickListener = Preference.OnPreferenceClickListener {
                            pref.isChecked = true
                            false
                        }
            }
        }

        /**
         * Runs each time the user returns, including after the system overlay, battery and
         * notification screens, and re-reads every permission-dependent preference. Each block has
         * its own catch so one failure does not skip the rest.
         */
        override fun onResume() {
            super.onResume()
            Logger.debug("DBJ_ onResume")
            try {
                // Only needed when the overlay permission was missing at creation; the list is
                // shown as soon as the permission exists.
                if (!isCanOverlay) {
                    if (display_over_app_position != null) {
                        display_over_app_position!!.isVisible = Settings.canDrawOverlays(
                            requireContext()
                        )
                    }
                }
            } catch (exc: Exception) {
                Logger.error("err" + exc.localizedMessage)
            }
            try {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    Logger.debug("DBJ_ here 6")
                    // The flag is cleared before syncing, so the switch is refreshed only on the
                    // first resume after the user turned it on.
                    if (isSetCallDurationPressed) {
                        isSetCallDurationPressed = false
                        Logger.debug("DBJ_ here 5")
                        set_disp_callduration?.isChecked = Settings.canDrawOverlays(requireContext())
                    }
                }
            } catch (exc: Exception) {
                Logger.error("err" + exc.localizedMessage)
            }
            try {
                if (preferenceBatteryOptimization != null) {
                    handleOptimization(preferenceBatteryOptimization!!)
                }
            } catch (e: Exception) {
                Logger.error("Err:" + e.localizedMessage)
            }
            try {
                // On Android 13+ the notification checkbox mirrors the actual permission, even if
                // the user changed it in system settings.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    preferenceNotificationPanel?.isChecked = ContextCompat.checkSelfPermission(
                        requireContext(), permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
                }
            } catch (e: java.lang.Exception) {
                Logger.error("Err:" + e.localizedMessage)
            }
        }
        /**
         * A case-insensitive "2" selects dark at list index 1; anything else, including an empty
         * or unknown string, falls back to light, value "1", index 0.
         */
        private fun apptheme_refresh(app_theme: ListPreference, appthemeStr:String) {
            Logger.debug("GGG_ apptheme_refresh apptheme=$appthemeStr")
            if (appthemeStr.equals("2", true)) {
                app_theme.value = "2"
                app_theme.setTitle(R.string.app_theme_dark)
                app_theme.setValueIndex(1)
            } else {
                app_theme.value = "1"
                app_theme.setTitle(R.string.app_theme_light)
                app_theme.setValueIndex(0)
            }
        }
        /**
         * Only acts while the overlay permission is missing. It shows a dialog whose text explains
         * the permission, plus an autostart hint when AppUtils reports autostart is allowed; OK
         * opens the overlay settings, Cancel just closes it.
         */
        private fun checkAdvancedRequirementsSettingActivity(activity:Activity, context: Context) {
                try {
                    if (!Settings.canDrawOverlays(context)) {
                        Logger.debug("FFD_ make check")
                        val builder =
                            AlertDialog.Builder(activity)
                        builder.setTitle(R.string.permission_header)
                        val textView = TextView(activity)
                        textView.setText(R.string.overlay_permission_message)
                        if (AppUtils.isAutoStartAllowed(context)) {
                            textView.append(
                                """
                                                                    
                                                                    ${activity.getString(R.string.open_setting_autostart)}
                                                                """.trimIndent())
                        }
                        // The text color is applied only when AppUtils resolves one; otherwise the
                        // TextView keeps its default.
                        val color = AppUtils.resolveTextColor(activity, context)
                        color?.let {
                            textView.setTextColor(color.toInt())
                        }
                        // Padding is in raw pixels, while the text size is given in scaled sp
                        // (18).
                        textView.setPadding(20, 20, 20, 20)
                        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)

                        builder.setView(textView)
                        builder.setPositiveButton(android.R.string.ok) { dialog, which ->
                            dialog.dismiss()
                            checkDrawOverlayPermission(context)
                        }

                        builder.setNegativeButton(
                           android.R.string.cancel,
                        ) { dialog, which -> dialog.dismiss() }

                        val alertDialog = builder.create()

                        alertDialog.show()

                    }
                } catch (e: java.lang.Exception) {
                    Logger.error("err:" + e.localizedMessage)
                }
        }
        /**
         * Opens the system overlay permission screen for this package only when the permission is
         * missing. The grant cannot be read here; onResume picks it up, and any failure to start
         * the screen is only logged.
         */
        private fun checkDrawOverlayPermission(context: Context) {
        try {
            if (!Settings.canDrawOverlays(context)) {
                val myIntent = Intent()
                val myUri = Uri.fromParts("package", context.packageName, null)
                myIntent.data = myUri
                myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                myIntent.action = Settings.ACTION_MANAGE_OVERLAY_PERMISSION
                startActivity(myIntent)
            }
        } catch (e: Exception) {
            Logger.error("err: ${e.localizedMessage}")
        }
        }

        /**
         * Opens this app's store page by package name, falling back to the web page if no app
         * handles the store URI. Any other failure shows the "cannot run" toast.
         */
        private fun rateBtnMethod(activity: FragmentActivity) {
            Logger.debug("SSF_ rateBtnMethod")
            try {
                val intent = Intent(Intent.ACTION_VIEW)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                // The same intent object is reused, so only its data changes between the store URI
                // and the web fallback.
                try {
                    intent.data =
                        Uri.parse("market://details?id=" + activity.applicationContext.packageName)
                    startActivity(intent)
                } catch (rnfe: ActivityNotFoundException) {
                    intent.data =
                        Uri.parse("https://play.google.com/store/apps/details?id=" + activity.applicationContext.packageName)
                    startActivity(intent)
                }
            } catch (exc: Exception) {
                Toast.makeText(
                    activity.applicationContext,
                    R.string.cannotrun,
                    Toast.LENGTH_SHORT
                ).show()
                Logger.error("err:" + exc.localizedMessage)
            }
        }

        /// <summary>
        /// Open the other apps list
        /// </summary>
        private fun tryBtnMethod(activity: FragmentActivity) {
            // Same store-then-web fallback as rateBtnMethod, but started through the given
            // activity and aimed at the publisher search.
            try {
                val intent = Intent(Intent.ACTION_VIEW)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                try {
                    intent.data =
                        Uri.parse("market://search?q=pub:ExamplePublisher")
                    activity.startActivity(intent)
                } catch (rnfe: ActivityNotFoundException) {
                    intent.data =
                        Uri.parse("https://play.google.com/store/search?q=pub:ExamplePublisher")
                    activity.startActivity(intent)
                }
            } catch (exc: Exception) {
                Toast.makeText(
                    activity.applicationContext,
                    R.string.cannotrun,
                    Toast.LENGTH_SHORT
                ).show()
                Logger.error("err:" + exc.localizedMessage)
            }
        }
    }

    /**
     * Binds the full-version button with mode 2 to the purchase view; a missing view is skipped
     * and binding errors are only logged.
     */
    private fun handleShowAds(purchaseItem: AppCompatTextView?) {
        try {
            if (purchaseItem != null) {
                FullVersionButton.getInstance()
                    .bind(
                        2,
                        this,
                        applicationContext,
                        purchaseItem
                    )
            }
        } catch (ex: java.lang.Exception) {
            Logger.error("Err:" + ex.localizedMessage)
        }
    }

    /**
     * Creates the purchase receiver and registers it on the application context, so onDestroy must
     * unregister it there. Two nested catches keep a failure from stopping onCreate.
     */
    private fun registerReceivers() {
        // мы приняли ответ что требуется выполнить покупку
        try {
            receiverInitPayProcedureAddItem =
                object : BroadcastReceiver() {
                    override fun onReceive(context: Context, intent: Intent) {
                        initPayProcedure()
                    }
                }
            try {
                // RECEIVER_NOT_EXPORTED keeps other apps from sending this action, so only in-app
                // broadcasts start a purchase.
                val intentFilterInitPayProcedureAddItem = IntentFilter("ACTION_INIT_PAY_PROCEDURE")
                ContextCompat.registerReceiver(
                    applicationContext,
                    receiverInitPayProcedureAddItem,
                    intentFilterInitPayProcedureAddItem,
                    ContextCompat.RECEIVER_NOT_EXPORTED,
                )
            } catch (exv: java.lang.Exception) {
                Logger.error("err ex:$exv")
            }
        } catch (exv: java.lang.Exception) {
            Logger.error("err:$exv")
        }
    }


    /**
     * Shows a banner in the binding's ad layout together with the purchase item; errors are
     * logged.
     */
    private fun showAd() {
        try {
            Logger.debug("COU_1 set 162")
            AdManager.getInstance()?.showBanner(this, applicationContext, binding?.adLayoutSetactivity,
                binding?.purchaseItem, 0, 3)
        } catch (ex: java.lang.Exception) {
            Logger.error("err:" + ex.localizedMessage)
        }
    }

    /**
     * Starts the purchase of the listed product with this activity as the host; a null
     * BillingHelper instance makes it a no-op, and exceptions are logged.
     */
    fun initPayProcedure() {
        Logger.debug("BBS_ initPayprocedure")
        Logger.debug("BBS_ initPayprocedure")
        try {
            BillingHelper.getInstance()
                ?.purchaseProduct(this, "auto_redial_no_ads_2")
        } catch (exc: Exception) {
            Logger.error("BBL_ SDC_ err:" + exc.localizedMessage)
        }
    }
    /**
     * Restarts this activity with its own intent so onCreate runs again under the new night mode.
     * Transitions are cleared before finishing, after finishing and after starting, using
     * overrideActivityTransition on Android 14+ and overridePendingTransition below it.
     */
    fun recreateInsets() {
        Logger.debug("DWP_ recreateInsets")
        val intent = intent
        // Assigning flags replaces any the launching intent had; NO_ANIMATION keeps the restart
        // from animating.
        intent?.flags = Intent.FLAG_ACTIVITY_NO_ANIMATION
        if (Build.VERSION.SDK_INT >=
            Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            overrideActivityTransition(
                AppCompatActivity.OVERRIDE_TRANSITION_CLOSE,
                0, 0
            )
        } else {
            @Suppress("DEPRECATION")
            overridePendingTransition(0, 0)
        }

        // finish only schedules the close, so startActivity below still runs with this activity as
        // its context.
        finish()

        if (Build.VERSION.SDK_INT >=
            Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            overrideActivityTransition(
                AppCompatActivity.OVERRIDE_TRANSITION_CLOSE,
                0, 0
            )
        } else {
            @Suppress("DEPRECATION")
            overridePendingTransition(0, 0)
        }
        if (intent != null) {
            startActivity(intent)
        }
        if (Build.VERSION.SDK_INT >=
            Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            overrideActivityTransition(
                AppCompatActivity.OVERRIDE_TRANSITION_OPEN,
                0, 0
            )
        } else {
            @Suppress("DEPRECATION")
            overridePendingTransition(0, 0)
        }
    }

}
