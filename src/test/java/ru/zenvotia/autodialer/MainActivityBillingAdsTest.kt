/*
 * Tests the main screen's remove-ads purchase, ad slot, permission rationale, notification
 * reminder and about dialog, launching MainActivity from a launcher intent. Billing hops through
 * background threads, so tests wait on the main looper with pump and pumpUntil. They watch the
 * app's log output and the BillingClient's test lists of owned purchases. The shared state lives
 * in static fields and singletons: MainActivity dialog flags, the logger, BillingHelper,
 * BillingRepository, the local billing database and the lifecycle view-model factory. It is
 * cleared before and after each test, so every launch starts like a first run. Every launched
 * controller is recorded and taken down in tearDown.
 */
package ru.zenvotia.autodialer

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.provider.Settings
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import androidx.preference.Preference
import ads.appodeal.Logger
import app.billing.BillingHelper
import app.billing.BillingRepository
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import ru.zenvotia.autodialer.activities.SettingActivity
import ru.zenvotia.autodialer.billingrepo.localdb.LocalBillingDb
import settings.AppSettings
import java.time.Duration

/**
 * The jobs of the main screen around remove ads, the ad slot and the permission/information dialogs,
 * started from the launcher as the system does. The billing stand-in answers unpaid unless a test
 * sets it otherwise.
 */
@RunWith(RobolectricTestRunner::class)
class MainActivityBillingAdsTest {
    /**
     * A getter, so the Application is read on every access instead of being kept in a field.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Every launched controller is kept here so tearDown can take each one down, including ones a
     * test left running.
     */
    private val started = mutableListOf<ActivityController<MainActivity>>()

    @Before
    fun resetShared() {
        // Clears purchases, billing singletons and the cached database before anything is
        // launched.
        resetSingletons()
        // These static dialog flags would otherwise carry over from an earlier test and hide the
        // dialogs checked below.
        for (f in listOf("isCheckNotificationDialodShowed", "isForceDialogNotificationPermissionShowed", "isInsideDialogEntered")) {
            MainActivity::class.java.getDeclaredField(f).apply { isAccessible = true }.setBoolean(null, false)
        }
        // The app's own log sink, so the store's answer to a purchase flow can be seen.
        Logger::class.java.getDeclaredField("logcatEnabled").apply { isAccessible = true }.setBoolean(Logger, true)
    }

    @After
    fun tearDown() {
        // runCatching lets tearDown continue past a controller that fails to pause, stop or
        // destroy. That matters because tearDown can run twice in one test and the list is never
        // cleared.
        started.forEach { runCatching { it.pause().stop().destroy() } }
        // Runs work posted during destroy before the singletons are cleared.
        pump()
        Logger::class.java.getDeclaredField("logcatEnabled").apply { isAccessible = true }.setBoolean(Logger, false)
        resetSingletons()
    }

    // ------------------------------------------------------------------ issue 11: remove ads

    @Test
    fun removeAdsMenu_cancelledStaysUnpaid_thenPaidStoresFlagThanksHidesAdsAndItem() {
        // launch pumps once, then the test waits until the product details arrive, since the
        // remove-ads item needs them.
        val activity = launch()
        awaitProductListed()
        assertTrue(removeAdsItem(activity).isVisible)

        toolbarMenu(activity).performIdentifierAction(R.id.action_removeads, 0)
        // The success flag is still false after the reset, so the first flow must end in the
        // cancel answer seen in the log.
        pumpUntil("store answers cancelled") { ShadowLog.getLogs().any { it.msg.contains("User cancelled") } }
        assertFalse(AppSettings.getInstance(app).isPremium())
        // A cancelled flow adds nothing to the owned purchases.
        assertTrue(BillingClient.ownedPurchasesForTests.isEmpty())

        // The next purchase flow must now succeed.
        BillingClient.purchaseFlowSucceedsForTests = true
        toolbarMenu(activity).performIdentifierAction(R.id.action_removeads, 0)
        pumpUntil("thanks toast") { ShadowToast.showedToast(app.getString(R.string.thanks_buy)) }
        // Exactly one purchase is owned, and it is for the no-ads product.
        assertEquals(listOf("auto_redial_no_ads_2"), BillingClient.ownedPurchasesForTests.single().products)
        // The app must acknowledge the purchase, not only record it.
        assertTrue(BillingClient.ownedPurchasesForTests.single().isAcknowledged)
        assertTrue(AppSettings.getInstance(app).isPremium())
        // the show-ads broadcast comes from a background thread: it rebuilds the menu and hides the slot
        pumpUntil("remove-ads item hidden") { !removeAdsItem(activity).isVisible }
        // After the broadcast, the ad slot is hidden as well.
        assertEquals(View.GONE, adSlot(activity).visibility)
    }

    @Test
    fun fullVersionButton_sendsPayProcedure_andPurchaseFlowBuysNoAds() {
        // launch, then wait for the product list; the purchase button needs the product before it
        // can start a flow.
        val activity = launch()
        awaitProductListed()
        BillingClient.purchaseFlowSucceedsForTests = true

        // The full-version button starts the same purchase flow as the menu item.
        activity.findViewById<View>(R.id.purchase_item).performClick()
        pumpUntil("paid") { AppSettings.getInstance(app).isPremium() }
        assertEquals(listOf("auto_redial_no_ads_2"), BillingClient.ownedPurchasesForTests.single().products)
    }

    @Test
    fun settingsRemoveAds_startsOnePurchaseFlowOnTheMainScreen() {
        // Launched by hand so the controller can be paused and restarted later.
        val main = Robolectric.buildActivity(MainActivity::class.java, launcherIntent()).setup()
        started += main
        awaitProductListed()
        // Main goes into the background, as it would under the settings screen.
        main.pause().stop()
        val settings = Robolectric.buildActivity(SettingActivity::class.java).setup()
        pump()
        val prefs = settings.get().supportFragmentManager.findFragmentById(R.id.settings_container) as SettingActivity.PrefsFragment
        prefs.findPreference<Preference>("remove_ads")!!.performClick()
        // The preference opens the main screen and closes settings, so the purchase runs on the
        // main screen.
        assertEquals(MainActivity::class.java.name, shadowOf(settings.get()).nextStartedActivity.component!!.className)
        assertTrue(settings.get().isFinishing)

        // Bringing main back to the front must start the purchase flow the settings tap asked for.
        main.restart().resume()
        pumpUntil("store answers cancelled") { ShadowLog.getLogs().any { it.msg.contains("User cancelled") } }
        // A second resume must not start the flow again: the log must show one cancel, not two.
        main.pause().resume()
        pump()
        assertEquals(1, ShadowLog.getLogs().count { it.msg.contains("User cancelled") })
        assertFalse(AppSettings.getInstance(app).isPremium())
    }

    @Test
    fun premiumCheckAtStart_readsOwnedPurchase() {
        // An owned, acknowledged no-ads purchase exists before the app starts.
        BillingClient.ownedPurchasesForTests.add(Purchase(
            """{"orderId":"GPA.1","productIds":["auto_redial_no_ads_2"],"purchaseTime":1,"purchaseState":0,
               "purchaseToken":"t1","acknowledged":true}""", ""))
        // The premium flag starts off, so any change must come from the start-up purchase query.
        assertFalse(AppSettings.getInstance(app).isPremium())

        launch()
        pumpUntil("premium from owned purchase") { AppSettings.getInstance(app).isPremium() }
    }

    // ------------------------------------------------------------------ issue 12: ads and dialogs

    @Test
    fun adsOnUnpaid_adSlotHides_fullVersionButtonShows() {
        // Ads are enabled by default, so this is the unpaid path.
        assertTrue(AppSettings.getInstance(app).isAdsEnabled())
        val activity = launch()
        activity.showAd()
        pump()
        // Even after showAd, the slot stays hidden, while the full-version button is visible.
        assertEquals(View.GONE, adSlot(activity).visibility)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.purchase_item).visibility)
    }

    @Test
    fun callPermissionsDeniedForGood_rationaleSettingsOpensAppDetails() {
        val activity = launch()
        // Launching asks for call permissions at once, with request code 71.
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(71, request.requestCode)
        assertTrue(Manifest.permission.CALL_PHONE in request.requestedPermissions)

        // Robolectric's rationale answer defaults to false here. Denying everything then counts as
        // a final refusal, and the app answers with its own dialog.
        activity.onRequestPermissionsResult(71, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        assertTrue(texts(dialog.window!!.decorView).contains(app.getString(R.string.snack_bar_permission_message_call_not_allow)))

        // The positive button opens this app's details page in system settings and closes the
        // dialog.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        pump()
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, opened.action)
        assertEquals("package:" + app.packageName, opened.dataString)
        assertFalse(dialog.isShowing)
    }

    @Test
    fun fifthStart_showsNotificationReminder() {
        val reminder = app.getString(R.string.snack_bar_notification_message)
        // Four launches, each fully destroyed, must show no reminder. The start count must
        // therefore survive across separate instances.
        repeat(4) {
            val c = Robolectric.buildActivity(MainActivity::class.java, launcherIntent()).setup()
            pump()
            assertFalse("start ${it + 1}", ShadowDialog.getShownDialogs().any { d -> d.isShowing && texts(d.window!!.decorView).contains(reminder) })
            c.pause().stop().destroy()
        }
        // The fifth launch shows the reminder; the last shown dialog containing its text must
        // still be open.
        launch()
        val dialog = ShadowDialog.getShownDialogs().last { texts(it.window!!.decorView).contains(reminder) }
        assertTrue(dialog.isShowing)
    }

    @Test
    fun aboutMenu_showsVersion() {
        val activity = launch()
        toolbarMenu(activity).performIdentifierAction(R.id.action_about, 0)
        pump()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        // The version name comes from the package manager and must appear after the "V. " prefix.
        val info = app.packageManager.getPackageInfo(app.packageName, 0)
        assertTrue(texts(dialog.window!!.decorView).any { it.startsWith("V. " + info.versionName) })
    }

    @Test
    fun recreatedMainScreen_keepsOneRemoteConfigListener() {
        // Reads Firebase Remote Config's listener list by reflection. The same list object is
        // checked again after the recreates.
        val listeners = FirebaseRemoteConfig::class.java.getDeclaredField("configUpdateListeners")
            .apply { isAccessible = true }.get(FirebaseRemoteConfig.getInstance()) as List<*>
        val before = listeners.size
        val c = Robolectric.buildActivity(MainActivity::class.java, launcherIntent()).setup()
        started += c
        // Two recreates give three instances in total, and together they must add just one
        // listener.
        c.recreate().recreate()              // turned twice
        pump()
        assertEquals(before + 1, listeners.size)
    }

    // ------------------------------------------------------------------ branches the jobs rest on

    @Test
    fun ownedAtStart_pendingStaysUnpaid_unacknowledgedIsAcknowledgedThenApplied() {
        // The first round's purchase, with state 4 and not acknowledged, must leave the user
        // unpaid and the purchase unacknowledged.
        BillingClient.ownedPurchasesForTests.add(purchase(state = 4, acknowledged = false))
        launch()
        // Waits for the log line written when the purchase query is answered, then pumps once more
        // for any follow-up work.
        pumpUntil("purchases query answered") { ShadowLog.getLogs().any { it.msg.contains("SDC_ was purchase=") } }
        pump()
        assertFalse(AppSettings.getInstance(app).isPremium())
        assertFalse(BillingClient.ownedPurchasesForTests.single().isAcknowledged)

        // Tears everything down and resets it mid-test to simulate a fresh app start. resetShared
        // clears the owned list, so the next purchase is the only one.
        tearDown()
        resetShared()
        // A state-0 purchase that is not acknowledged must be acknowledged first, and only then
        // make the user premium.
        BillingClient.ownedPurchasesForTests.add(purchase(state = 0, acknowledged = false))
        launch()
        pumpUntil("premium after acknowledgement") { AppSettings.getInstance(app).isPremium() }
        assertTrue(BillingClient.ownedPurchasesForTests.single().isAcknowledged)
    }

    @Test
    fun paidUser_noAdSlot_noRemoveAdsItem_andTapStartsNoPurchase() {
        // Starts as a user who has already paid.
        AppSettings.get(app).setAdsDisabled(true)
        val activity = launch()
        activity.showAd()
        pump()
        assertEquals(View.GONE, adSlot(activity).visibility)
        assertFalse(removeAdsItem(activity).isVisible)
        awaitProductListed()
        // The shadow clicks the menu item even though it is hidden, so the handler itself must
        // refuse to start a purchase.
        shadowOf(activity).clickMenuItem(R.id.action_removeads)
        pump()
        assertFalse(AppSettings.get(app).isPurchaseInProgress())
    }

    @Test
    fun callPermissions_deniedButAskableShowsNoRationale_grantedAreNotAsked() {
        val activity = launch()
        val perms = shadowOf(activity).lastRequestedPermission.requestedPermissions
        // With rationale true, the permissions still count as askable, so the app must show no
        // final-refusal dialog.
        perms.forEach { shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(it, true) }
        activity.onRequestPermissionsResult(71, perms, IntArray(perms.size) { PackageManager.PERMISSION_DENIED })
        pump()
        assertNull(ShadowDialog.getLatestDialog()?.takeIf { it.isShowing && texts(it.window!!.decorView)
            .contains(app.getString(R.string.snack_bar_permission_message_call_not_allow)) })

        // Once everything is granted, a new launch must not request any permission.
        shadowOf(app).grantPermissions(*perms)
        val second = launch()
        assertNull(shadowOf(second).lastRequestedPermission)
    }

    // ------------------------------------------------------------------ helpers

    private fun purchase(state: Int, acknowledged: Boolean) = Purchase(
        """{"orderId":"GPA.2","productIds":["auto_redial_no_ads_2"],"purchaseTime":${System.currentTimeMillis()},
           "purchaseState":$state,"purchaseToken":"t2","acknowledged":$acknowledged}""", "")

    /**
     * The action and category the launcher uses to start the app.
     */
    private fun launcherIntent() = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)

    /**
     * Builds, creates, starts and resumes the screen, records the controller for tearDown, and
     * runs work posted during start-up.
     */
    private fun launch(): MainActivity {
        val c = Robolectric.buildActivity(MainActivity::class.java, launcherIntent()).setup()
        started += c
        pump()
        return c.get()
    }

    /**
     * Advances the main looper's clock by 50 ms, running every task due in that window, including
     * delayed ones.
     */
    private fun pump() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))

    /**
     * Runs the main looper until the condition holds. The billing code hops through Room's and the
     * coroutine IO threads, which a test cannot run itself, so this waits for their answer (posted to
     * the main looper) with a bound that only a broken flow reaches.
     */
    private fun pumpUntil(what: String, cond: () -> Boolean) {
        // The deadline uses real time, because the background threads move on wall-clock time, not
        // on the looper's clock.
        val end = System.nanoTime() + Duration.ofSeconds(20).toNanos()
        while (!cond()) {
            // Checked before each pump, so a condition that never becomes true fails with its
            // description after about 20 seconds.
            assertTrue("timed out waiting for: $what", System.nanoTime() < end)
            pump()
            // Gives background threads a chance to post their answers between pumps.
            Thread.yield()
        }
    }

    /**
     * Done when the billing view model's product list includes the no-ads product. A missing
     * helper, view model or value counts as not yet, because of the == true.
     */
    private fun awaitProductListed() = pumpUntil("store product listed") {
        BillingHelper.getInstance()?.getBillingViewModel()?.inappSkuDetailsListLiveData?.value
            ?.any { it.product == "auto_redial_no_ads_2" } == true
    }

    /**
     * The support action bar's toolbar, whose menu holds the remove-ads and about items.
     */
    private fun toolbarMenu(activity: MainActivity): Menu =
        activity.findViewById<Toolbar>(androidx.appcompat.R.id.action_bar).menu

    private fun removeAdsItem(activity: MainActivity) = toolbarMenu(activity).findItem(R.id.action_removeads)

    private fun adSlot(activity: MainActivity) = activity.findViewById<View>(R.id.ad_layout_mainactivity)

    /**
     * Collects the text of every TextView in the tree, depth-first. That includes buttons and edit
     * fields, since they extend TextView.
     */
    private fun texts(v: View): List<String> = when (v) {
        is TextView -> listOf(v.text.toString())
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Runs before and after each test, so no singleton carries the previous test's Application or
     * database.
     */
    private fun resetSingletons() {
        // Clears the BillingClient's test list of owned purchases and its purchase-flow switch.
        BillingClient.ownedPurchasesForTests.clear()
        BillingClient.purchaseFlowSucceedsForTests = false
        // Clears the helper, so the next launch builds billing again from scratch.
        BillingHelper.setInstance(null)
        // Lifecycle caches the view model factory with the first test's Application.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
        // Without this, the repository would keep the earlier Application's database.
        BillingRepository::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        // The database is closed before the reference is dropped, so the next getInstance opens a
        // new one.
        val db = LocalBillingDb::class.java.getDeclaredField("instance").apply { isAccessible = true }
        (db.get(null) as LocalBillingDb?)?.close()
        db.set(null, null)
    }
}
