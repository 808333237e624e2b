/*
 * Shows the app's settings screen. The activity sets up ads, listens for an in-app broadcast that
 * starts a purchase, and places SettingsFragment in its content container. The fragment loads its
 * preferences into the "user_prefs" file and wires them to values kept in PrefsStore: theme,
 * overlay dialer and its position, call-duration overlay, battery optimization, remove-ads and
 * store links. onCreate must run before onResume because it assigns the lateinit preferences and
 * overlayPermissionGranted, which onResume reads. Permission and battery state are read again on
 * resume and after the overlay settings screen returns.
 */
package ru.zenvotia.autodialer

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import android.view.MenuItem
import android.widget.RelativeLayout

import androidx.activity.OnBackPressedCallback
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

import billing.PayManager
import broadcast.LocalBroadcastHelper
import prefs.PrefsStore
import utils.AdLoader
import utils.AppLogger
import utils.AppUtils

/**
 * Hosts SettingsFragment, ads and the purchase trigger; the home button and the back button are
 * handled separately.
 */
class SettingActivity : AppCompatActivity() {

    companion object {

    }

    /**
     * Kept so onDestroy can unregister it; stays null if creating the receiver threw.
     */
    private var receiver: BroadcastReceiver? = null

    /**
     * The callback is enabled from the start and tied to this activity's lifecycle, so back always
     * finishes the screen instead of running any default back handling.
     */
    private fun setupBackCallback() {
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                finish()
            }
        })
    }
    /**
     * Registers on the application context with RECEIVER_NOT_EXPORTED, so other apps cannot
     * deliver this action; each broadcast that arrives calls initPayProcedure. Any failure is only
     * logged, so the screen still opens without the purchase trigger.
     */
    private fun registerPayReceiver() {
        val filter: IntentFilter
        try {
            // Starts the purchase flow when the pay broadcast arrives
            receiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) {
                    initPayProcedure()
                }
            }
            try {
                // Matches only this exact action string; senders must use the same literal.
                filter = IntentFilter("ACTION_INIT_PAY_PROCEDURE")
                ContextCompat.registerReceiver(
                    applicationContext,
                    receiver,
                    filter,
                    ContextCompat.RECEIVER_NOT_EXPORTED
                )
            } catch (ex: Exception) {
                AppLogger.error( "ex:$ex")
            }
        } catch (e: Exception) {
            AppLogger.error( "e:$e")
        }
    }

    /**
     * Asks the PayManager singleton to start the purchase of the fixed product id
     * "auto_redial_no_ads_2" with this activity as host. If getInstance returns null the call is
     * skipped, and exceptions are logged instead of reaching the broadcast receiver.
     */
    fun initPayProcedure() {
        AppLogger.debug( "BBS_ initPayprocedure")
        AppLogger.debug( "BBS_ initPayprocedure")
        try {
            PayManager.getInstance()?.launchPurchase(this, "auto_redial_no_ads_2")
        } catch (e: Exception) {
            AppLogger.error( "BBL_ SDC_ err:${e.localizedMessage}")
        }
    }

    /**
     * Order matters: the layout must be set before the ad views are looked up, and the receiver is
     * registered before the fragment is attached.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.preference_layout)
        setTitle(R.string.settings)

        val layoutAd = findViewById<RelativeLayout>(R.id.ad_layout_setactivity)
        val txtBuyFullVersion = findViewById<AppCompatTextView>(R.id.full_version_ma)
        AdLoader.setupAds(
            2,
            this, applicationContext, txtBuyFullVersion, layoutAd,  "ca-app-pub-0000000000000000/0000000000",
        )
        registerPayReceiver()

        // replace removes whatever fragment is already in the container, so a recreated activity
        // (for example after a theme change) ends up with one fresh SettingsFragment.
        supportFragmentManager
            .beginTransaction()
            .replace(R.id.content_main_setactivity, SettingsFragment())
            .commit()

        setupBackCallback()
    }

    /**
     * Preference screen; it reads and writes settings through PrefsStore and also lets some
     * preferences persist themselves into "user_prefs".
     */
    class SettingsFragment : PreferenceFragmentCompat() {

        /**
         * Application context set in onCreate, used by listeners so they do not depend on the
         * fragment's own context.
         */
        lateinit var mContext: Context
        private var displayDurationPref: SwitchPreference? = null
        private var appThemePref: ListPreference? = null
        /**
         * Assigned in onCreate; onResume also uses it, so both lateinit fields must be set before
         * the first resume.
         */
        lateinit var display_over_app_position: ListPreference
        /**
         * Assigned in onCreate from a key held in a string resource.
         */
        lateinit var preferenceBatteryOptimization: CheckBoxPreference
        /**
         * Overlay permission as seen in onCreate; while false, onResume checks the permission
         * again on each resume.
         */
        private var overlayPermissionGranted = false

        /**
         * Left empty; the hierarchy is built in onCreate after the shared preferences name is set.
         */
        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {

        }

        /**
         * Mirrors the battery-optimization exemption into the checkbox. When the app is not
         * exempt, a click unchecks the box and opens the system request for this package,
         * returning true as handled. When it is exempt, the summary says so and a click forces the
         * box back to checked. Called on every resume, so the box updates after the user returns
         * from the system dialog.
         */
        private fun requestBatteryOptimizationExemption() {
            // Both the package name and PowerManager are forced non-null; this throws if the
            // fragment has no context.
            val packageName = context?.packageName!!

            val pm = (context?.getSystemService(Context.POWER_SERVICE) as PowerManager?)!!
            val isIgnoringOptimizations = pm.isIgnoringBatteryOptimizations(packageName)
            preferenceBatteryOptimization.setChecked(isIgnoringOptimizations)
            if (!isIgnoringOptimizations) {
                preferenceBatteryOptimization.setOnPreferenceClickListener {
                    preferenceBatteryOptimization.setChecked(false)

                    val intent = Intent()
                    AppLogger.debug( "POW_  pref not isIgnoringBatteryOptimizations")
                    intent.action = Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS
                    intent.data = Uri.parse("package:$packageName")
                    startActivity(intent)
                    true
                }
            } else {
                preferenceBatteryOptimization.setSummary(getString(R.string.already_set))
                preferenceBatteryOptimization.setOnPreferenceClickListener {
                    preferenceBatteryOptimization.setChecked(true)
                    false
                }
            }
        }

        // "2" selects the dark theme, anything else the light one
        private fun refreshAppThemeSummary(preference: ListPreference?, apptheme: String) {
            AppLogger.debug( "GGG_ apptheme_refresh apptheme=$apptheme")
            if (apptheme.equals("2", ignoreCase = true)) {
                preference!!.setValue("2")
                preference.setTitle(R.string.theme_dark)
                preference.setValueIndex(1)
            } else {
                preference!!.setValue("1")
                preference.setTitle(R.string.theme_light)
                preference.setValueIndex(0)
            }
        }





        /**
         * Only on API 23 and higher, and only when overlays are not yet allowed, opens the system
         * overlay settings for this package. The result comes back to onActivityResult under code
         * 1010. If permission is already granted, nothing happens.
         */
        private fun requestOverlayPermission(context: Context) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (!Settings.canDrawOverlays(context)) {
                        val intent = Intent(
                            Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                            Uri.parse("package:${context.packageName}"))
                        startActivityForResult(intent, 1010)
                    }
                }
            } catch (ex: Exception) {
                AppLogger.error( "err:${ex.localizedMessage}")
            }
        }

        /**
         * Maps one of three value strings to title, list index and the stored int (center 0, top
         * 1, bottom 2). Any other string falls to center. Example: "display_over_app_position_top"
         * sets index 1 and stores 1.
         */
        private fun applyDisplayOverAppPosition(preference: ListPreference?, value: String) {
            AppLogger.debug("SRE_ val=$value")
            if (value == "display_over_app_position_bottom") {
                preference!!.setValue("display_over_app_position_bottom")
                preference.setTitle(R.string.display_over_app_position_bottom)
                preference.setValueIndex(2)
                PrefsStore.getDialerPrefs(mContext).setDisplayOverAppPosition(2)
            } else if (value == "display_over_app_position_top") {
                preference!!.setValue("display_over_app_position_top")
                preference.setTitle(R.string.display_over_app_position_top)
                preference.setValueIndex(1)
                PrefsStore.getDialerPrefs(mContext).setDisplayOverAppPosition(1)
            } else {
                preference!!.setValue("display_over_app_position_center")
                preference.setTitle(R.string.display_over_app_position_center)
                preference.setValueIndex(0)
                PrefsStore.getDialerPrefs(mContext).setDisplayOverAppPosition(0)
            }
        }

        /**
         * The shared preferences name must be set before addPreferencesFromResource, or the
         * preferences would load from and save to the default file.
         */
        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            mContext = requireActivity().applicationContext

            preferenceManager.sharedPreferencesName = "user_prefs"

            addPreferencesFromResource(R.xml.settings)
            // Copies the new value into the dialer prefs as well; returning true lets the switch
            // persist it too.
            val ceaseIfLongCall = findPreference<SwitchPreference>("cease_call_if_long_call")
            ceaseIfLongCall?.setOnPreferenceChangeListener { preference, newValue ->
                val context = requireContext()
                PrefsStore.getDialerPrefs(context).setCeaseCallIfLongCall(newValue.toString().toBoolean())
                true
            }
            val setSoundAlarm = findPreference<SwitchPreference>("set_soundalarm")
            // Accepts every change without extra work, so only the preference's own storage is
            // updated.
            setSoundAlarm?.setOnPreferenceChangeListener { preference, newValue ->
                true
            }

            // On API 23 to 25 the switch mirrors the overlay permission, and turning it on
            // requests that permission. On other API levels it is removed from "other_settings";
            // if the preference is missing, the forced non-null throws and the error is logged.
            displayDurationPref =
                findPreference<SwitchPreference>("set_disp_callduration")
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                Build.VERSION.SDK_INT < Build.VERSION_CODES.O
            ) {
                displayDurationPref!!.setChecked(Settings.canDrawOverlays(mContext))
                displayDurationPref!!.setOnPreferenceChangeListener { preference, newValue ->
                    if (newValue.toString().toBoolean()) {
                        requestOverlayPermission(mContext)
                    }
                    true
                }
            } else {
                try {
                    val otherCategory =
                        findPreference<PreferenceCategory>("other_settings")
                    otherCategory?.removePreference(displayDurationPref!!)
                } catch (ee: Exception) {
                    AppLogger.error( "err:${ee.localizedMessage}")
                }
            }

            // In the full version the remove-ads entry is removed. Otherwise a click opens the
            // remove-ads flow and returns false.
            val removeAdpref = findPreference<Preference>("remove_ads")
            if (AppUtils.isFullVersion(mContext)) {
                    val otherCategory =
                        findPreference<PreferenceCategory>("other_settings")
                    otherCategory?.removePreference(removeAdpref!!)
                } else {
                    removeAdpref?.setOnPreferenceClickListener {
                        val activity = requireActivity()
                        AppUtils.openRemoveAds(activity)
                        false
                    }
            }


            // The listener always returns false, so the list never saves its own value; the theme
            // lives only in PrefsStore. Example: choosing "2" while 1 is stored saves 2, sets the
            // theme-changed flag, calls setDefaultNightMode(2) (MODE_NIGHT_YES) and recreates the
            // activity. Choosing the stored value does nothing. A non-numeric value makes toInt
            // throw.
            appThemePref = findPreference<ListPreference>("app_theme")
            appThemePref!!.setDefaultValue(PrefsStore.getAppPrefs(mContext).getAppTheme())
            AppLogger.debug( "GGG_ apptheme=${PrefsStore.getAppPrefs(mContext).getAppTheme()}")
            refreshAppThemeSummary(appThemePref, PrefsStore.getAppPrefs(mContext).getAppTheme().toString())
            appThemePref!!.setOnPreferenceChangeListener { preference, newValue ->
                val theme = newValue.toString()

                AppLogger.debug("FFR_ GGG_ apptheme=$theme")
                if (theme != PrefsStore.getAppPrefs(mContext).getAppTheme().toString()) {
                    PrefsStore.getAppPrefs(mContext).setAppTheme(theme.toInt())
                    AppLogger.debug("FFR_ GGG_ apptheme=${PrefsStore.getAppPrefs(mContext).getAppTheme()}")
                    context?.let { PrefsStore.getAppPrefs(it) }?.setThemeChanged(true)
                    refreshAppThemeSummary(appThemePref, theme)
                    AppCompatDelegate.setDefaultNightMode(theme.toInt())
                    requireActivity().recreate()
                }

                false
            }

            // Both overlay preferences are required here; the forced non-null throws if either key
            // is absent from the XML.
            display_over_app_position = findPreference<ListPreference>("display_over_app_position_setting")!!
            val displayOverAppPref = findPreference<SwitchPreference>("display_over_app_dialer")!!
            // Below API 23 the overlay dialer switch and its position list are removed from the
            // dialing category.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                val dialingCategory = findPreference<PreferenceCategory>("dialing_category_key")
                dialingCategory?.removePreference(display_over_app_position)
                dialingCategory?.removePreference(displayOverAppPref)
            } else {
                // Captured and updated by the change listener below.
                var service = false
                // Without permission, the stored flag is cleared and the position list is hidden,
                // so a stale "on" is not shown.
                if (!Settings.canDrawOverlays(mContext)) {
                    displayOverAppPref.setChecked(false)
                    PrefsStore.getAppPrefs(mContext).setDisplayOverAppDialer(service)
                    display_over_app_position.setVisible(false)
                    overlayPermissionGranted = false
                } else {
                    overlayPermissionGranted = true
                    displayOverAppPref.setChecked(PrefsStore.getAppPrefs(mContext).isDisplayOverAppDialer())
                    display_over_app_position.setVisible(true)
                }
                // Returning false keeps the switch off when the permission is still missing. Once
                // permission exists, the new value is stored and the switch persists it.
                displayOverAppPref.setOnPreferenceChangeListener { preference, newValue ->
                    if (!Settings.canDrawOverlays(mContext)) {
                        MainActivity.checkDrawOverlayPermission(requireActivity(), mContext, false)
                        displayOverAppPref.setChecked(false)
                        PrefsStore.getAppPrefs(mContext).setDisplayOverAppDialer(false)
                        false
                    } else {
                        service = newValue.toString().equals("true", false)
                        PrefsStore.getAppPrefs(mContext).setDisplayOverAppDialer(service)
                        true
                    }
                }
            }

            // Stored position: 1 = top, 2 = bottom, otherwise center
            val displayPosition = PrefsStore.getDialerPrefs(mContext).getDisplayOverAppPosition()
            when (displayPosition) {
                1 -> applyDisplayOverAppPosition(display_over_app_position, "display_over_app_position_top")
                2 -> applyDisplayOverAppPosition(display_over_app_position, "display_over_app_position_bottom")
                else -> applyDisplayOverAppPosition(display_over_app_position, "display_over_app_position_center")
            }

            // applyDisplayOverAppPosition already sets the value and stores the int, so the
            // listener returns false to stop the list from persisting the string value itself.
            display_over_app_position.setOnPreferenceChangeListener { preference, newValue ->
                val v = newValue.toString()
                AppLogger.debug("SRE_ val=$v")
                applyDisplayOverAppPosition(display_over_app_position, v)
                false
            }
            preferenceBatteryOptimization = findPreference<CheckBoxPreference>(getString(R.string.preferenceBatteryOptimization))!!

            val otherAppPref = findPreference<Preference>("otherapp")
            otherAppPref!!.setOnPreferenceClickListener {
                val activity = requireActivity()
                openDeveloperPage(activity)
                false
            }

            val ratePref = findPreference<Preference>("rate")
            ratePref!!.setOnPreferenceClickListener {
                val activity = requireActivity()
                openRatePage(activity)
                false
            }
        }



        /**
         * Picks up changes made in system settings while the screen was in the background.
         */
        override fun onResume() {
            super.onResume()
            // check permissions for overlay displays
            if (!overlayPermissionGranted &&
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
            ) display_over_app_position.setVisible(Settings.canDrawOverlays(mContext))
            // The exemption API needs API 23; below it the checkbox is removed from
            // "schedule_settings".
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestBatteryOptimizationExemption()
            } else {
                val otherCategory = findPreference<PreferenceCategory>("schedule_settings")
                otherCategory?.removePreference(preferenceBatteryOptimization)
            }
        }

        /**
         * Opens the app's store page through a market: URI. If no app handles it, startActivity
         * throws, and the error is logged.
         */
        fun openRatePage(activity: FragmentActivity) {
            AppLogger.debug( "SSF_ rateBtnMethod")
            try {
                val uri = Uri.parse("market://details?id=ru.zenvotia.autodialer")
                val intent =
                    Intent(Intent.ACTION_VIEW, uri)
                activity.startActivity(intent)
            } catch (ex: Exception) {
                AppLogger.error( "err:${ex.localizedMessage}")
            }
        }

        /**
         * Opens a store search for the developer's apps; failures are handled the same way as in
         * openRatePage.
         */
        fun openDeveloperPage(activity: FragmentActivity) {
            try {
                val intent = Intent(Intent.ACTION_VIEW)
                intent.data =
                    Uri.parse("market://search?q=pub:ExampleDeveloper")
                activity.startActivity(intent)
            } catch (ex: Exception) {
                AppLogger.error( "err:${ex.localizedMessage}")
            }
        }

        /**
         * For request 1010 the resultCode is ignored; the call-duration switch is set from the
         * permission as it currently stands.
         */
        override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
            // 1010 is the overlay permission request
            if (requestCode == 1010) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    displayDurationPref!!.setChecked(Settings.canDrawOverlays(mContext))
                }
            }
        }
    }

    /**
     * Up navigation returns to the parent activity declared for this one; other items go to the
     * default handler.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                NavUtils.navigateUpFromSameTask(this)
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Unregisters the receiver, if one was created, through LocalBroadcastHelper. Any exception is
     * logged so that destruction completes.
     */
    override fun onDestroy() {
        super.onDestroy()

        try {
            if (receiver != null)
                LocalBroadcastHelper.getInstance(this).unregisterReceiver(receiver as BroadcastReceiver)
        } catch (e: Exception) {
            AppLogger.error( "BBB_15 e:$e")
        }
    }
}
