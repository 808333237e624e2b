/*
 * Drives the settings screen under Robolectric and checks that each preference changes both the
 * screen and the stored value that other code reads. Each test builds the activity through open(),
 * which runs the full lifecycle and drains the main looper. This attaches the preference fragment
 * before pref() looks a preference up by key. setUp and tearDown save and restore the process-wide
 * default night mode and reset the overlay permission to denied. Both outlive a single test, and
 * later tests rely on starting from them. Results are read back through the shared preferences
 * file, the settings helper objects and the intents the shadowed activity records.
 */
package ru.zenvotia.autodialer.activities

import android.Manifest
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import androidx.appcompat.app.AppCompatDelegate
import androidx.preference.CheckBoxPreference
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.SwitchPreference
import app.settings.CallSettings
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSettings
import ru.zenvotia.autodialer.MainActivity
import ru.zenvotia.autodialer.R
import ru.zenvotia.autodialer.extensions.MyApplication
import settings.AppSettings

@RunWith(RobolectricTestRunner::class)
class SettingActivityTest {

    /**
     * Evaluated on every access rather than stored, so each test gets the application Robolectric
     * created for it.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * The preferences file the screen writes to. Tests compare raw stored strings here, such as
     * "2" for the dark theme, apart from the typed readers.
     */
    private val prefs get() = app.getSharedPreferences("user_prefs", Context.MODE_PRIVATE)
    /**
     * Holds the night mode found before a test so tearDown can put it back, because the theme test
     * changes the process-wide default.
     */
    private var nightMode = AppCompatDelegate.MODE_NIGHT_UNSPECIFIED

    @Before
    fun setUp() {
        nightMode = AppCompatDelegate.getDefaultNightMode()
        // Overlay permission starts denied. Tests that need the panel path grant it before calling
        // open().
        ShadowSettings.setCanDrawOverlays(false)
    }

    @After
    fun tearDown() {
        // Restoring here keeps the dark mode set by the theme test out of later tests.
        AppCompatDelegate.setDefaultNightMode(nightMode)
        ShadowSettings.setCanDrawOverlays(false)
    }

    /** Opens the settings screen as the menu does and returns its controller. */
    private fun open(): ActivityController<SettingActivity> {
        // setup() runs create, start, post-create, resume and visible, so the fragment transaction
        // has been issued when it returns.
        val c = Robolectric.buildActivity(SettingActivity::class.java,
            Intent(app, SettingActivity::class.java)).setup()
        // Draining the main looper runs anything posted while starting, so preferences hidden or
        // filled later are in their final state.
        shadowOf(Looper.getMainLooper()).idle()
        return c
    }

    /**
     * Finds a preference in the fragment attached to the settings container. It returns null when
     * the screen removed that key, which the remove-ads and scheduler tests rely on.
     */
    private fun <T : Preference> ActivityController<SettingActivity>.pref(key: String): T? {
        val f = get().supportFragmentManager.findFragmentById(R.id.settings_container)
                as SettingActivity.PrefsFragment
        return f.findPreference(key)
    }

    // --- one test a job -------------------------------------------------------------------

    @Test
    fun menuSettingsOpensSettingScreen() {
        // The main screen is built as a launcher start, so the options menu checked is the one a
        // user reaches.
        val main = Robolectric.buildActivity(MainActivity::class.java,
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get()
        shadowOf(Looper.getMainLooper()).idle()

        // The item must be reported as handled. The started intent is taken from the shadow's
        // record rather than actually launched.
        assertTrue(main.onOptionsItemSelected(RoboMenuItem(R.id.action_settings)))
        val started = shadowOf(main).nextStartedActivity
        assertEquals(SettingActivity::class.java.name, started.component?.className)

        // The recorded intent is fed to a new controller, so the screen is checked as launched
        // from the menu, not from a hand-made intent.
        val c = Robolectric.buildActivity(SettingActivity::class.java, started).setup()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(app.getString(R.string.settings), c.get().title)
        assertNotNull(c.pref<ListPreference>("app_theme"))
        assertNotNull(c.pref<SwitchPreference>("display_over_app_dialer"))
    }

    @Test
    fun themeSwitchAppliesNightModeRestartsAndPersists() {
        val c = open()
        val theme = c.pref<ListPreference>("app_theme")!!
        // "1" is the stored theme value when nothing has been chosen yet.
        assertEquals("1", theme.value)

        // The list dialog stores the value only when the listener agrees (it answers false).
        if (theme.callChangeListener("2")) theme.value = "2"

        // Dark mode is applied at once, "2" is in the preferences and the title shows the dark
        // entry. All of this happens even though the listener returned false, so the listener
        // itself did the writing.
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
        assertEquals("2", prefs.getString("app_theme", null))
        assertEquals(app.getString(R.string.app_theme_dark), theme.title.toString())
        // The screen restarts itself with its own intent.
        assertTrue(c.get().isFinishing)
        // The relaunch names the screen's own class, so the user comes back to settings after the
        // theme change.
        assertEquals(SettingActivity::class.java.name,
            shadowOf(c.get()).nextStartedActivity.component?.className)
        // (AppCompat's own recreate of the finishing screen stays queued: under Robolectric it
        // would relaunch an activity that the system is already finishing.)

        // Next start: MyApplication reads the stored theme back.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        (app as MyApplication).onCreate()
        // Calling onCreate again stands for a new process start. The default was forced to
        // MODE_NIGHT_NO first, so only reading the stored "2" can bring back MODE_NIGHT_YES.
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
    }

    @Test
    fun panelPositionIsHeldByCallSettings() {
        // The position list is visible only with the overlay permission, so it is granted before
        // the screen opens.
        ShadowSettings.setCanDrawOverlays(true)
        val position = open().pref<ListPreference>("display_over_app_position_setting")!!

        // Same pattern as the theme list: the value is set only if the listener accepts it.
        if (position.callChangeListener("display_over_app_position_bottom"))
            position.value = "display_over_app_position_bottom"

        // The bottom entry maps to the integer 2. CallSettings and the dialog settings both return
        // it, so one change reaches both readers.
        assertEquals(2, CallSettings(app).getDisplayOverAppPosition())
        assertEquals(2, AppSettings.dialogPrefs(app).getDialogPosition()) // CallOverlayDialog reads it
        assertEquals("display_over_app_position_bottom",
            prefs.getString("display_over_app_position_setting", null))
        assertEquals(app.getString(R.string.display_over_app_position_bottom), position.title.toString())

        // Reopened, the list shows the stored position.
        CallSettings(app).setDisplayOverAppPosition(1)
        // After 1 is written through CallSettings, a reopened screen shows the top entry. The list
        // therefore takes its value from CallSettings, not only from its own key.
        assertEquals("display_over_app_position_top",
            open().pref<ListPreference>("display_over_app_position_setting")!!.value)
    }

    @Test
    fun displayOverAppsWithoutPermissionIsRefused() {
        AppSettings.getPreferences(app).setIsDisplayOverOther(true) // stale flag from earlier
        // Opening must override the stale flag: without overlay permission the switch shows off
        // and simple-call mode reads false.
        val c = open()
        val over = c.pref<SwitchPreference>("display_over_app_dialer")!!
        assertFalse(over.isChecked)
        assertFalse(AppSettings.getInstance(app).isSimpleCall())
        // The position list stays hidden while the switch cannot be used.
        assertFalse(c.pref<ListPreference>("display_over_app_position_setting")!!.isVisible)

        // A tap without permission is refused: the switch stays off and the stored flag stays
        // false.
        over.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(over.isChecked)
        assertFalse(AppSettings.getPreferences(app).isOverOtherApp)

        // The explanation dialog's OK opens the system overlay page for this app.
        val dialog = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        // The refusal shows an explanation dialog instead of toggling the switch.
        assertTrue(dialog.isShowing)
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val page = shadowOf(c.get()).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, page.action)
        // The data URI names this app's package, so the system page opens at this app's overlay
        // entry.
        assertEquals("package:" + app.packageName, page.dataString)
    }

    @Test
    fun displayOverAppsWithPermissionEnablesPanelPath() {
        ShadowSettings.setCanDrawOverlays(true)
        val c = open()
        val over = c.pref<SwitchPreference>("display_over_app_dialer")!!
        assertTrue(c.pref<ListPreference>("display_over_app_position_setting")!!.isVisible)

        // One tap turns on three flags kept in different settings objects: compact panel,
        // over-other-app and simple call.
        over.performClick()
        assertTrue(over.isChecked)
        assertTrue(AppSettings.preferences(app).isUseCompactPanel())
        assertTrue(AppSettings.getPreferences(app).isOverOtherApp)
        assertTrue(AppSettings.getInstance(app).isSimpleCall())

        // A second tap clears the compact-panel flag. Only that flag is checked on the way off.
        over.performClick()
        assertFalse(AppSettings.preferences(app).isUseCompactPanel())
    }

    // --- the branches the preferences rest on ------------------------------------------------

    @Test
    fun removeAdsHiddenForPaidOrRemoteOffAndOpensMainOtherwise() {
        // By default the remove-ads entry is present, and clicking it finishes settings and starts
        // the main screen.
        val c = open()
        c.pref<Preference>("remove_ads")!!.performClick()
        assertTrue(c.get().isFinishing)
        assertEquals(MainActivity::class.java.name,
            shadowOf(c.get()).nextStartedActivity.component?.className)

        // Switching the remote flag off, or marking the app paid, removes the entry. Each case
        // reopens the screen, because the check happens when the screen is created.
        AppSettings.getPreferences(app).isShowRemoveAds = false
        assertNull(open().pref<Preference>("remove_ads"))

        AppSettings.getPreferences(app).isShowRemoveAds = true
        AppSettings.getPreferences(app).paidVersion = true
        assertNull(open().pref<Preference>("remove_ads"))
    }

    @Test
    fun dialingSwitchesReachTheirReaders() {
        val c = open()
        // Both switches start off, so one click means on.
        c.pref<SwitchPreference>("cease_call_if_long_call")!!.performClick()
        assertTrue(CallSettings(app).isCeaseCallIfLongCall())
        assertTrue(AppSettings.getSettings(app).isAutoEndEnabled) // CallService's 300-second rule

        c.pref<SwitchPreference>("minimize_dialer")!!.performClick()
        assertTrue(AppSettings.getPreferences(app).isMinimizeCallActivity)
        // A fresh screen shows the switch checked, so the click was stored and not only drawn.
        assertTrue(open().pref<SwitchPreference>("minimize_dialer")!!.isChecked)
    }

    @Test
    fun batteryOptimisationBoxFollowsRealStateOnResume() {
        // The shadow power manager lets the test set whether the app is exempt from battery
        // optimisation.
        val power = shadowOf(app.getSystemService(Context.POWER_SERVICE) as PowerManager)
        power.setIgnoringBatteryOptimizations(app.packageName, false)
        val c = open()
        val box = c.pref<CheckBoxPreference>(app.getString(R.string.pref_isIgnoringBatteryOptimizations))!!
        assertFalse(box.isChecked)

        // Clicking does not tick the box. It only sends the exemption request, and the box keeps
        // showing the real state.
        box.performClick()
        assertFalse(box.isChecked)
        val request = shadowOf(c.get()).nextStartedActivity
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, request.action)

        power.setIgnoringBatteryOptimizations(app.packageName, true)
        // Pause and resume stand for returning from the system page. Resume reads the power
        // manager again, so the box is now checked.
        c.pause().resume()
        assertTrue(box.isChecked)
    }

    @Test
    fun schedulerLinkAndNotificationBoxShownOnlyWhenNeeded() {
        val c = open()
        // The scheduler store link is absent by default.
        assertNull(c.pref<Preference>("preferenceCallSchedulerAppFromStore"))
        val box = c.pref<CheckBoxPreference>("preferenceNotificationPanel")!!
        assertFalse(box.isChecked)

        // The click does not tick the box. It asks for POST_NOTIFICATIONS, and the box is ticked
        // only after a granted result reaches onRequestPermissionsResult.
        box.performClick()
        assertFalse(box.isChecked)
        val asked = shadowOf(c.get()).lastRequestedPermission
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, asked.requestedPermissions[0])
        // The permission is granted on the shadow before the result arrives, so a check of the
        // real permission state agrees with the result.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        c.get().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
            intArrayOf(android.content.pm.PackageManager.PERMISSION_GRANTED))
        assertTrue(box.isChecked)

        // With the scheduler flag set, the store link appears and opens the scheduler app's store
        // page. The notification box is then removed from the same screen.
        AppSettings.getPreferences(app).showInstallCallScheduler = true
        val again = open()
        again.pref<Preference>("preferenceCallSchedulerAppFromStore")!!.performClick()
        assertEquals("market://details?id=ru.zenvotia.autocallscheduler",
            shadowOf(again.get()).nextStartedActivity.dataString)
        assertNull(again.pref<CheckBoxPreference>("preferenceNotificationPanel"))
    }
}
