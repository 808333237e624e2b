/*
 * Hosts the main screen: it inflates the view binding, adds the list fragment, and sets up remote
 * configuration, billing, ad banners, consent, permissions and in-app broadcasts around it.
 * onCreate starts a Firebase Remote Config fetch. That result, and any later real-time update, is
 * copied key by key into AppSettings preferences by applyChangesFromRemoteConfig, where ad and
 * call code read it later. Three receivers registered on the application context let other
 * components start a purchase, show a thanks toast or refresh the banner; onDestroy unregisters
 * them and removes the config listener. The companion object holds static dialog builders for
 * permission, overlay, accessibility and picture-in-picture prompts, with static flags that stop a
 * dialog from stacking while it is already on screen.
 */
package ru.zenvotia.autodialer

import android.Manifest
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.Rect
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Base64
import android.util.TypedValue
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.inputmethod.InputMethodManager
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.activity.enableEdgeToEdge
import androidx.activity.SystemBarStyle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import ads.appodeal.AdManager
import scheduler.AlarmScheduler
import ads.appodeal.AppUtils
import ads.appodeal.FullVersionButton
import ads.appodeal.Logger
import app.billing.BillingHelper
import settings.AppSettings

import com.TryRoom
import com.google.android.ump.ConsentForm
import com.google.android.ump.ConsentInformation
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.UserMessagingPlatform
import com.google.firebase.Firebase
import com.google.firebase.remoteconfig.ConfigUpdate
import com.google.firebase.remoteconfig.ConfigUpdateListener
import com.google.firebase.remoteconfig.ConfigUpdateListenerRegistration
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigException
import com.google.firebase.remoteconfig.remoteConfig
import com.google.firebase.remoteconfig.remoteConfigSettings

import ru.zenvotia.autodialer.activities.AddItemActivity
import ru.zenvotia.autodialer.activities.SettingActivity
import ru.zenvotia.autodialer.databinding.ActivityMainBinding
import ru.zenvotia.autodialer.fragments.AutoDialFragment
import ru.zenvotia.autodialer.phone.CallService

class MainActivity : AppCompatActivity() {
    /**
     * Inflated in onCreate and only read through safe calls, so view work that runs before
     * inflation is skipped rather than crashing.
     */
    private var binding: ActivityMainBinding? = null
    /**
     * Like the two receivers below, this is created in registerReceivers and stays null if
     * creation throws; onDestroy checks for null before unregistering.
     */
    private var receiverInitPayProcedure: BroadcastReceiver? = null
    private var receiverShowAds: BroadcastReceiver? = null
    private var receiverThanks: BroadcastReceiver? = null
    /**
     * Stays null when remoteConfigFirebase throws before registering, and the removal in onDestroy
     * is then skipped.
     */
    private var configUpdateRegistration: ConfigUpdateListenerRegistration? = null
    private val LOGTAG: String = "MainActivity"
    /**
     * Set once the fullscreen ad is initialised in onResume, so later resumes of the same instance
     * do not initialise it again; cleared in onDestroy.
     */
    private var wasInitFullScreenAd = false

    /**
     * Assigned in consentAdmobGDPR before the consent request starts, which is why the callbacks
     * can read it with !!.
     */
    private var consentInformation: ConsentInformation? = null
    /**
     * In-memory copy of the stored wasObtainedGdpr preference, reloaded at the start of each
     * consent check and set to true when the form ends with consent obtained.
     */
    private var wasObtainedGDPR = false

    private var consentForm: ConsentForm? = null

    private fun consentAdmobGDPR() {
        // Runs the consent flow only when remote config turned it on, the user has not paid and
        // consent was not stored earlier. It fetches the consent state for the application
        // context; on success it hands over to loadForm if a form is available. Request errors and
        // thrown exceptions are only logged, so the activity carries on without asking. Called at
        // the end of onCreate, so isShowGdprFromGoogle holds the value stored by an earlier apply,
        // not by the fetch started in the same onCreate.
        if (AppSettings.getPreferences(this).isShowGdprFromGoogle) {
            wasObtainedGDPR = AppSettings.getPreferences(this).wasObtainedGdpr
            if (AppSettings.getPreferences(this).isPaid()) {
                return
            }
            if (wasObtainedGDPR) {
                return
            }
            try {
                // Set tag for under age of consent. false means users are not under age of consent.
                val params = ConsentRequestParameters.Builder()
                    .setTagForUnderAgeOfConsent(false)
                    .build()
                consentInformation = UserMessagingPlatform.getConsentInformation(applicationContext)

                Logger.debug("TES_ canRequestAds=" + consentInformation?.canRequestAds())
                // Copied into a local val so the null check below can smart-cast; the field is a
                // var and cannot be smart-cast.
                val consentInformation = this.consentInformation
                if (consentInformation != null) {
                    consentInformation.requestConsentInfoUpdate(
                        this, params,
                        {
                            // The consent information state was updated.
                            // You are now ready to check if a form is available.
                            if (this@MainActivity.consentInformation!!.isConsentFormAvailable()) {
                                loadForm()
                            }
                        }) { formError ->
                        // Handle the error.
                        Logger.withTag(LOGTAG)
                        Logger.error("TES_ ERR:" + formError.message)
                    }
                }
            } catch (e: Exception) {
                Logger.withTag(LOGTAG)
                Logger.error("TES_ Err:" + e.localizedMessage)
            }
        }
    }

    /**
     * The UMP library shows the form only if it decides one is required; the dismiss callback then
     * checks the final status. Only OBTAINED writes anything: consent is marked obtained in memory
     * and in preferences, wasObtainedGdprRequired is cleared and consentTimeMillis gets the
     * current time, so the next consentAdmobGDPR call returns early. Any other status, or a load
     * error in loadAndShowError, leaves every stored flag unchanged, and the form can be offered
     * again on a later launch.
     */
    private fun loadForm() {
        // Loads a consent form. Must be called on the main thread.
        UserMessagingPlatform.loadAndShowConsentFormIfRequired(this,
            ConsentForm.OnConsentFormDismissedListener { loadAndShowError ->
                if (consentInformation!!.consentStatus == ConsentInformation.ConsentStatus.OBTAINED) {
                    wasObtainedGDPR = true
                    AppSettings.getPreferences(this@MainActivity).wasObtainedGdpr = true
                    // `this` here is the activity, because a lambda converted to the listener
                    // interface has no receiver of its own.
                    AppSettings.getPreferences(this).wasObtainedGdprRequired = false
                    AppSettings.getPreferences(this@MainActivity).consentTimeMillis = System.currentTimeMillis()
                }
            })
    }

    /**
     *
     * ***************************************************************************** App Update
     * handling
     * *****************************************************************************
     */
    private fun handleUpdateFrom537() {
        // Only reached through handleVerionApp, and only once per upgrade from a stored version
        // code between 1 and 537, because lastAppVersion is overwritten right after that check.
        AlarmScheduler.rescheduleAlarms(applicationContext)
    }


    /**
     * Copies the activated remote config values into AppSettings preferences; nothing here changes
     * an ad directly. It is called from the first fetch callback, even when that fetch failed, and
     * from RemoteConfigUpdateListener after each real-time activation, so it must give the same
     * result when run repeatedly. For a key with neither a fetched nor a default value, the
     * library returns false, 0 or an empty string. The nested try blocks set how far a failure
     * reaches: an inner try skips only its own key, and an outer block skips the rest of that
     * block.
     */
    fun applyChangesFromRemoteConfig(task: FirebaseRemoteConfig) {
        try {
            Logger.debug("CCD_ applyChangesFromRemoteConfig")
            Logger.debug("CCD_ autodialer_admob_is_enable_ad_in_over_app=" + task.getBoolean("autodialer_admob_is_enable_ad_in_over_app"))

            // First block: ad placement, ad sources, native ad switches and the IP lookup
            // settings. An exception on a line without its own try ends this block early, but the
            // second block further down still runs.
            try {
                AppSettings.getPreferences(this).isEnableAdInOverOtherApp = task.getBoolean("autodialer_admob_is_enable_ad_in_over_app_v2")
                AppSettings.getPreferences(this).isEnableAdInOverOtherAppFullscreen = task.getBoolean("autodialer_admob_is_enable_ad_in_over_app_fullscreen")
                // Stored as the Long the library returns, unlike the ad source values below, which
                // are narrowed to Int.
                AppSettings.getPreferences(this)
                    .enableAdInOverOtherAppFullscreenCountCalls = task.getLong("autodialer_admob_is_enable_ad_in_over_app_fullscreen_after_count_calls")

                // Switch the ad source when the Yandex SM flag changes
                val app = this@MainActivity
                // The old value is read before it is overwritten, so the code below reacts only to
                // a change of the flag, not to its current state.
                val prev = AppSettings.getPreferences(app).isSmYandexEnabled
                AppSettings.getPreferences(app).isSmYandexEnabled = task.getBoolean("autodialer_isSMYandexEnabled")
                // If the flag has just turned on, a fullVersionState of 1 becomes 10. If it has
                // just turned off, 10 becomes 1. Any other state, and any run where the flag did
                // not change, is left alone. For example, prev=false, new=true and state=5 changes
                // nothing.
                try {
                    if (AppSettings.getPreferences(app).isSmYandexEnabled && !prev) {
                        if (FullVersionButton.fullVersionState == 1) {
                            Logger.debug("YAG_145 change 1 AdSource")
                            FullVersionButton.fullVersionState = 10
                        }
                    }
                    if (!AppSettings.getPreferences(app).isSmYandexEnabled && prev) {
                        if (FullVersionButton.fullVersionState == 10) {
                            Logger.debug("YAG_145 change 2 AdSource")
                            FullVersionButton.fullVersionState = 1
                        }
                    }
                } catch (e: java.lang.Exception) {
                    Logger.error("YAG_145 err:" + e.localizedMessage)
                }

                // These native-ad switches are stored exactly as read, with no change handling
                // like the flag above.
                AppSettings.getPreferences(app).isSmYandexNativeInsteadBanner = task.getBoolean("autodialer_isSMYandexNativeInsteadBanner")
                AppSettings.getPreferences(app).isYandexNativeInsteadBanner = task.getBoolean("autodialer_isYandexNativeInsteadBanner")
                AppSettings.getPreferences(app).isShowMediaInYandexNativeBanner = task.getBoolean("autodialer_isShowMediaInYandexNativeBanner")
                AppSettings.getPreferences(app).isShowGdprFromGoogle = task.getBoolean("autodialer_isShowGDPRfromGoogle")
                AppSettings.getPreferences(this).isShowNativeInMainActivity = task.getBoolean("autodialer_isShowNativeInMainActivity")
                AppSettings.getPreferences(this).isShowNativeInAddItemActivity = task.getBoolean("autodialer_isShowNativeInAddItemActivity")
                AppSettings.getPreferences(this).isShowNativeInCallActivity = task.getBoolean("autodialer_isShowNativeInCallActivity")
                AppSettings.getPreferences(this).isShowNativeInCallActivitySimple = task.getBoolean("autodialer_isShowNativeInCallActivitySimple")
                AppSettings.getPreferences(this).isShowNativeInSettingActivity = task.getBoolean("autodialer_isShowNativeInSettingActivity")

                AppSettings.getPreferences(this).isEnableFullscreenAdAfterStartApp =
                    task.getBoolean("autodialer_ad_show_fullscreen_after_onstart_mainactivity")
                // Counter for showing fullscreen ad after a call was disconnected
                AppSettings.getPreferences(this).afterCountCallsShowAdFullscreenInCallActivity =
                    task.getLong("autodialer_ad_fullscreen_in_callactivity_after_counts")
                AppSettings.getPreferences(this).isEnableAdWhenCallDurationTimerDialog =
                    task.getBoolean("autodialer_ad_show_when_call_duration_timer_v2")

                /**
                 * Yandex ad banner size in App
                 */
                try {
                    // toInt keeps the low 32 bits of the Long, so any value in Int range passes
                    // through unchanged. This key has its own try, so a failure here does not stop
                    // the ad source keys below.
                    val yandexAdBannerSize = task.getLong("autodialer_yandexAdBannerSize")
                    AppSettings.getPreferences(this).yandexAdBannerSize = yandexAdBannerSize.toInt()
                    Logger.debug("CCD_23 1 mainconfig.yandexAdBannerSize=" + AppSettings.getPreferences(this).yandexAdBannerSize)
                } catch (e: java.lang.Exception) {
                    Logger.error("Err: $e")
                }

                AppSettings.getPreferences(this).isAdsEnabled = task.getBoolean("autodialer_isAdsEnabled")
                // The general source and one source per region are each stored separately; this
                // method does not choose between them.
                AppSettings.getPreferences(this).adSource = task.getLong("autodialer_adSource").toInt()
                Logger.debug("CCD_ COU_ mainconfig.adSource=" + AppSettings.getPreferences(this).adSource)
                AppSettings.getPreferences(this).adSourceInRussia =
                    task.getLong("autodialer_adSource_inRussia").toInt()
                Logger.debug("CCD_ COU_ mainconfig.adSourceInRussia=" + AppSettings.getPreferences(this).adSourceInRussia)
                AppSettings.getPreferences(this).adSourceInOfac =
                    task.getLong("autodialer_adSource_inOFAC").toInt()
                AppSettings.getPreferences(this).adSourceInUsa =
                    task.getLong("autodialer_adSource_inUSA").toInt()
                Logger.debug("CCD_ COU_ mainconfig.adSourceInUSA=" + AppSettings.getPreferences(this).adSourceInUsa)
                AppSettings.getPreferences(this).adSourceInSpain =
                    task.getLong("autodialer_adSource_inSpain").toInt()
                AppSettings.getPreferences(this).adSourceInEu =
                    task.getLong("autodialer_adSource_inEU").toInt()
                AppSettings.getPreferences(this).adSourceInIndia =
                    task.getLong("autodialer_adSource_inIndia").toInt()
                AppSettings.getPreferences(this).adSourceInEgypt =
                    task.getLong("autodialer_adSource_inEgypt").toInt()
                AppSettings.getPreferences(this).remoteIsAdsBannerEnabled =
                    task.getBoolean("autodialer_admob_banner_enabled")
                Logger.debug("CCD_ COU_ mainconfig.isShowAdsBannerEnabled=" + AppSettings.getPreferences(
                        this).remoteIsAdsBannerEnabled)
                // This key and the next one each have their own try, so a failed read is logged
                // and the rest of the block still runs.
                try {
                    AppSettings.getPreferences(this).adSourcePip =
                        task.getLong("autodialer_adSource_in_PIP").toInt()
                } catch (e: java.lang.Exception) {
                    Logger.error("err:" + e.localizedMessage)
                }
                try {
                    AppSettings.getPreferences(this).isOnlyAppodealAds =
                        task.getBoolean("autodialer_isOnlyAppodealAds")
                } catch (e: java.lang.Exception) {
                    Logger.error("err:" + e.localizedMessage)
                }

                AppSettings.getPreferences(this).isShowYandexAdvInsteadOfAdmobOnlyInRussia = task.getBoolean("autodialer_show_yandex_adv_instead_of_admob_only_in_russia")
                AppSettings.getPreferences(this).showYandexAdvInsteadOfAdmob = task.getBoolean("autodialer_show_yandex_adv_instead_of_admob")
                // Derived value: true only when the remote flag is on and the stored
                // isInRussiaAndBelarus preference is also true. Example: flag true with the
                // preference false stores false. The region preference is used as already stored
                // and is not recomputed here.
                AppSettings.getPreferences(this).showYandexAdvInsteadOfAdmobOnlyInRussia = AppSettings.getPreferences(this).isShowYandexAdvInsteadOfAdmobOnlyInRussia && AppSettings.getPreferences(
                    this).isInRussiaAndBelarus
                Logger.debug("CCD_ showYandexAdInsteadOfAdmob=" + AppSettings.getPreferences(this).showYandexAdvInsteadOfAdmobOnlyInRussia)

                /**
                 * Show Yandex Ad instead Admob in countries under OFAC regulations
                 */
                AppSettings.getPreferences(this).isShowYandexAdvInsteadOfAdmobOnlyInOfac = task.getBoolean("autodialer_show_yandex_adv_instead_of_admob_only_in_OFAC")
                Logger.withTag(LOGTAG)
                Logger.debug("COU_ isShowYandexAdInsteadOfAdmobOnlyInOFAC1=" + AppSettings.getPreferences(this).isShowYandexAdvInsteadOfAdmobOnlyInOfac)
                // Same rule as the value above: the remote flag AND the stored
                // isInOfacCrimCubaDnrLnrIranNkoreaSyria preference; if either is false, false is
                // stored.
                AppSettings.getPreferences(this).showYandexAdvInsteadOfAdmobOnlyInOfac = (AppSettings.getPreferences(this).isShowYandexAdvInsteadOfAdmobOnlyInOfac
                        && AppSettings.getPreferences(this).isInOfacCrimCubaDnrLnrIranNkoreaSyria)
                Logger.withTag(LOGTAG)
                Logger.debug("COU_ showYandexAdInsteadOfAdmobOnlyInOFAC=" + AppSettings.getPreferences(this).showYandexAdvInsteadOfAdmobOnlyInOfac)

                // Link used to fetch the device IP
                val urlLink = task.getString("autodialer_default_link_to_fetch_ip")
                // A blank remote value falls back to a built-in lookup URL, so this step never
                // stores a blank IP lookup URL.
                if (urlLink == "") {
                    AppSettings.getPreferences(this).setIpLookupUrl("https://api.ipify.org")
                } else {
                    AppSettings.getPreferences(this).setIpLookupUrl(urlLink)
                }

                // Link used to fetch the country by IP
                val countryByIpLink = task.getString("autodialer_default_link_fetch_country_by_ip")
                // Same fallback rule as the IP lookup URL, with a built-in location lookup URL as
                // the default.
                if (countryByIpLink == "") {
                    AppSettings.getPreferences(this).setIpLocationUrl("https://api.iplocation.net/?ip=")
                } else {
                    AppSettings.getPreferences(this).setIpLocationUrl(countryByIpLink)
                }

                // Response field holding the country code
                val countryCodeField = task.getString("autodialer_default_link_fetch_country_by_ip_response_string")
                Logger.withTag(LOGTAG)
                Logger.debug("COU_ lfcip_rs=$countryCodeField")
                // A blank value falls back to the field name country_code2, so a response field
                // name is always stored.
                if (countryCodeField == "") {
                    AppSettings.getPreferences(this).setIpCountryField("country_code2")
                } else {
                    AppSettings.getPreferences(this).setIpCountryField(countryCodeField)
                }
            } catch (e: java.lang.Exception) {
                Logger.error("Err:" + e.localizedMessage)
            }

            // Second block: call behaviour, premium checks and GDPR defaults. It runs even when
            // the first block stopped early.
            try {
                AppSettings.getPreferences(this).setOverAppDefault = task.getBoolean("autodialer_set_over_app_default")

                try {
                    AppSettings.getPreferences(this).showInstallCallScheduler = task.getBoolean("autodialer_showInstallCallScheduler")
                } catch (e: java.lang.Exception) {
                    Logger.error("Err: $e")
                }

                // reset debug purchase
                try {
                    // Clears paidVersion only when the remote reset flag is on and the stored
                    // isWasPaidForDebug flag is set; a paid state without that flag is left alone.
                    // isWasPaidForDebug is not cleared here, so the reset repeats on every apply
                    // while both stay true.
                    val resetDebugPaid = task.getBoolean("autodialer_resetDebugPaid")
                    if (resetDebugPaid) {
                        if (AppSettings.getPreferences(this).isWasPaidForDebug) {
                            AppSettings.getPreferences(this).paidVersion = false
                        }
                    }
                } catch (e: java.lang.Exception) {
                    Logger.error("err:" + e.localizedMessage)
                }

                try {
                    // onCreateOptionsMenu reads this value, so a change appears only once the menu
                    // is rebuilt.
                    AppSettings.getPreferences(this).isShowRemoveAds = task.getBoolean("autodialer_isShowRemoveAds")
                } catch (e: java.lang.Exception) {
                    Logger.error("err:" + e.localizedMessage)
                }
                // Turn on/off check of premium status after 3 days
                AppSettings.getPreferences(this).enabledCheckPremiumAfter3Days =
                    task.getBoolean("autodialer_enabledCheckPremiumAfter3Days")
                // Turn on/off acknowledge handling within 3 days
                AppSettings.getPreferences(this).isEnabledHandleAcknoledge3Days =
                    task.getBoolean("autodialer_enabledAcknoledgeWithin3Days")

                try {
                    // Below API 26 the stored default is always false, whatever the remote value;
                    // from 26 on it follows the remote value.
                    if (Build.VERSION.SDK_INT < 26) {
                        AppSettings.getPreferences(this).defValueMinimizeCallActivity = false
                    } else {
                        AppSettings.getPreferences(this).defValueMinimizeCallActivity = task.getBoolean("autodialer_defValueMinimizeCallActivity")
                    }
                } catch (e: Exception) {
                    Logger.error("err:" + e.localizedMessage)
                }

                try {
                    AppSettings.getPreferences(this).isEnableSipTypeCall = task.getBoolean("autodialer_isEnableSIPTypeCall")
                    Logger.debug("CCD_23 1 mainconfig.isEnableSIPTypeCall=" + AppSettings.getPreferences(this).isEnableSipTypeCall)
                } catch (e: Exception) {
                    Logger.error("err:" + e.localizedMessage)
                }

                try {
                    AppSettings.getPreferences(this).defaultWasObtainedGdpr = task.getBoolean("autodialer_setDefaultWasObtainedGDPR")
                } catch (e: Exception) {
                    Logger.error("DYT_ err:" + e.localizedMessage)
                }
            } catch (e: java.lang.Exception) {
                Logger.error("Err:" + e.localizedMessage)
            }
        } catch (e: Exception) {
            Logger.error("err:" + e.localizedMessage)
        }
    }

    /**
     *
     * ***************************************************************************** Activity lifecycle
     * *****************************************************************************
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        // Decodes a fixed Base64 string and shows the text as a long toast, first thing on each
        // creation of the activity.
        val data = Base64.decode("ICBhcGtob21lLm5ldCAg", Base64.DEFAULT)
        val decodedString: String = String(data)
        Toast.makeText(this, decodedString, Toast.LENGTH_LONG).show()

        // Gives both system bars a dark style on dark grey, set before super.onCreate and before
        // the content view.
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.dark(Color.DKGRAY),
            navigationBarStyle = SystemBarStyle.dark(Color.DKGRAY)
        )

        super.onCreate(savedInstanceState)

        binding = ActivityMainBinding.inflate(layoutInflater)
        val rootMain = binding?.root
        // The insets listener goes on the binding root, with the status bar placeholder view from
        // the same binding, before the root becomes the content view.
        AppUtils.applyInsetsListenerWithView(applicationContext,
            rootMain,
            binding?.android15statusBarPlaceHolder
        )
        setContentView(rootMain)

        AppSettings.getPreferences(this).setThemeChanged(false)
        AppUtils.updateSimSlotState(applicationContext)
        // Compares the stored version code with the current one and then overwrites it, so the
        // upgrade steps inside run once per upgrade.
        handleVerionApp(applicationContext)

        // Starts the remote config fetch. Its callback runs later on the main thread, so
        // preferences read further down in this onCreate still hold the values applied before.
        remoteConfigFirebase()
        googlePlayBilling()
        Logger.debug("YAG_7 MainActivity onCreate")

        val ab = supportActionBar
        ab?.setDisplayHomeAsUpEnabled(false)

        // After a configuration change the fragment manager restores the existing fragment, so a
        // new one is added only on a fresh start. onRequestPermissionsResult finds it again by the
        // tag content_fragment.
        if (supportFragmentManager.findFragmentById(R.id.fragment_container_view) == null) {
            supportFragmentManager
                .beginTransaction()
                .add(R.id.fragment_container_view, AutoDialFragment(), "content_fragment")
                .commit()
        }

        AppUtils.setRewardedOnce(applicationContext, false)
        // Registers the receivers on the application context. onDestroy unregisters them, so each
        // activity instance has one register and one unregister per receiver.
        registerReceivers()

        // Only tried when the stored list is not empty; any exception is logged and creation goes
        // on.
        if (AppSettings.getPreferences(this).isListNotEmpty) {
            try {
                ControlWorker.start(applicationContext)
                ControlWorker.stop(applicationContext)
            } catch (e: Exception) {
                Logger.error("Err:" + e.localizedMessage)
            }
        }
        // Binds the purchase view from the layout to the full-version button; if the view is
        // missing, binding is skipped.
        handleShowAds(binding?.purchaseItem)

        // Counts this creation toward the periodic notification reminder and may show it.
        checkNotificationPermissionDialogPeridically(applicationContext, this)

        // Consent is asked last, after the layout, fragment and receivers are in place.
        consentAdmobGDPR()

        Logger.debug("PUR_ BBC_ oncreat")
    }

    private fun googlePlayBilling() {
        Logger.debug("SIC_2 googlePlayBilling")
        // If build() returns null, the premium status is not initialised and no error is raised.
        BillingHelper.build()?.initPremiumStatus(this)
    }

    private fun handleShowAds(purchaseItem: AppCompatTextView?) {
        // Only binds when the view exists. Binding errors are logged, so a failed button does not
        // stop onCreate.
        if (purchaseItem != null) {
            try {
                FullVersionButton.getInstance().bind(0,
                    this,
                    applicationContext,
                    purchaseItem)
            } catch (e: java.lang.Exception) {
                Logger.error("Err:" + e.localizedMessage)
            }
        }
    }

    private fun handleVerionApp(applicationContext: Context) {
        // Compares the version code stored at the last launch with the running one, runs upgrade
        // steps by range, then stores the current code. Example: stored 500 and current 640 give 1
        // <= 500 < 538, so handleUpdateFrom537 runs; then 640 is stored, and the next launch sees
        // equal codes and does nothing. A stored 0 is in neither range, and 629 or 630 only logs.
        // If reading the version throws, nothing is stored and the check repeats next launch.
        try {
            val currentVersion = AppUtils.getVersionCode(applicationContext)
            Logger.debug("PUR_ RDD_ currentVersion=$currentVersion")
            val lastVersion = AppSettings.getPreferences(this).lastAppVersion
            Logger.debug("RDD_ mainconfig.lastAppVersion=$lastVersion")
            if (lastVersion != currentVersion) {
                if (1L <= lastVersion && lastVersion < 538L) {
                    handleUpdateFrom537()
                }
                if (629L <= lastVersion && lastVersion < 631L) {
                    Logger.debug("RDD_ here version 629-630 Current version needs more than 630")
                }
            }
            AppSettings.getPreferences(this).lastAppVersion = currentVersion
        } catch (e: java.lang.Exception) {
            Logger.error("Err:" + e.localizedMessage)
        }
    }

    private fun registerReceivers() {
        // Creates three receivers and registers each on the application context with
        // RECEIVER_NOT_EXPORTED, so broadcasts from other apps are not delivered to them. They
        // stay registered until onDestroy, whatever state the activity is in. Each registration
        // has its own try, so a failure with one leaves the others registered.
        try {
            receiverInitPayProcedure = object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) {
                    Logger.debug("DTO_ receiverInitPayProcedure received")
                    // Starts the purchase flow straight from the broadcast, on the main thread
                    // where receivers registered without a handler are called.
                    initPayProcedure()
                }
            }
            try {
                val inf_ = IntentFilter("ACTION_INIT_PAY_PROCEDURE")
                receiverInitPayProcedure?.let {
                    ContextCompat.registerReceiver(applicationContext,
                        it,
                        inf_,
                        ContextCompat.RECEIVER_NOT_EXPORTED)
                }
            } catch (e: Exception) {
                Logger.withTag(LOGTAG)
                Logger.error("DTO_ ex:$e")
            }
        } catch (e: Exception) {
            Logger.withTag(LOGTAG)
            Logger.error("DTO_ e:$e")
        }


        // Shows the toast at most once per setting of isShowThanksToast: the flag is cleared
        // before the toast, so repeated broadcasts do nothing until the flag is set again.
        receiverThanks = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                try {
                    Logger.withTag(LOGTAG)
                    Logger.debug("SDC_ MainActivity receiverThanks")

                    /**
                     * Show thanks if change ads to premium
                     */
                    if (AppSettings.getPreferences(this@MainActivity).isShowThanksToast) {
                        AppSettings.getPreferences(this@MainActivity).isShowThanksToast = false
                        Toast.makeText(this@MainActivity.applicationContext,
                            this@MainActivity.getString(R.string.thanks_buy),
                            Toast.LENGTH_LONG).show()
                    }
                } catch (e: java.lang.Exception) {
                    Logger.error("Err:" + e.localizedMessage)
                }
            }
        }
        try {
            val inf_ = IntentFilter("ACTION_SHOW_THANKS_TOAST")
            receiverThanks?.let {
                ContextCompat.registerReceiver(applicationContext,
                    it,
                    inf_,
                    ContextCompat.RECEIVER_NOT_EXPORTED)
            }
        } catch (e: Exception) {
            Logger.withTag(LOGTAG)
            Logger.error("e:$e")
        }


        // Calls goAsync so the broadcast stays open while a background thread posts the work to
        // the main looper; runOnUiAndFinish then updates the banner and finishes the pending
        // result.
        receiverShowAds = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                val handler = Handler(Looper.getMainLooper())
                val pendingResult = goAsync()

                // The thread only posts to the main handler; all view work still runs on the main
                // thread.
                Thread {
                    handler.post { runOnUiAndFinish(this@MainActivity, pendingResult, intent) }
                }.start()
            }

            private fun runOnUiAndFinish(
                activity: MainActivity,
                pendingResult: PendingResult,
                intent: Intent
            ) {
                // Already on the main thread through the handler, so runOnUiThread runs the block
                // at once, before finish() below releases the broadcast.
                activity.runOnUiThread { handleShowAdsOnUi(activity, intent) }
                pendingResult.finish()
            }

            private fun handleShowAdsOnUi(activity: MainActivity, intent: Intent) {
                try {
                    Logger.withTag(activity.LOGTAG)
                    Logger.debug("SDC_ MainActivity runOnUiThread ReceiverCheckIsShowAds")

                    // With no extras the !! throws; the catch below logs it and no banner is drawn
                    // for that broadcast.
                    val extras = intent.extras
                    val isShowAds = extras!!.getBoolean("EXTRA_BROADCAST_SHOW_ADS", false)
                    Logger.withTag(activity.LOGTAG)
                    Logger.debug("SDC_ MainActivity receiver isShowAds=$isShowAds")
                    Logger.debug("COU_1 main 461")
                    // Draws the banner into the main ad container along with the purchase view.
                    // Both views are read from the binding when the broadcast is handled.
                    AdManager.getInstance().showBanner(activity,
                        activity.applicationContext,
                        activity.binding?.adLayoutMainactivity,
                        activity.binding?.purchaseItem,
                        0,
                        0)
                    // The paid state may have changed: rebuild the menu so remove-ads shows or hides.
                    activity.invalidateOptionsMenu()
                } catch (e: java.lang.Exception) {
                    Logger.withTag(activity.LOGTAG)
                    Logger.error("SDC_ e:$e")
                }
            }
        }
        try {
            val inf_ = IntentFilter("ACTION_BROADCAST_SHOW_ADS")
            receiverShowAds?.let {
                ContextCompat.registerReceiver(applicationContext,
                    it,
                    inf_,
                    ContextCompat.RECEIVER_NOT_EXPORTED)
            }
        } catch (e: Exception) {
            Logger.withTag(LOGTAG)
            Logger.error("e:$e")
        }
    }

    /**
     * Starts the purchase of the fixed product id auto_redial_no_ads_2 through BillingHelper. A
     * null instance makes this do nothing, and a thrown error is only logged. Reached from the
     * menu, from the ACTION_INIT_PAY_PROCEDURE broadcast, and from onResume when the
     * initPayprocedure flag is set.
     */
    fun initPayProcedure() {
        Logger.debug("BBS_ initPayprocedure")
        Logger.debug("BBS_ initPayprocedure")
        try {
            BillingHelper.getInstance()?.purchaseProduct(this, "auto_redial_no_ads_2")
        } catch (e: java.lang.Exception) {
            Logger.error("BBL_ SDC_ err:" + e.localizedMessage)
        }
    }

    override fun onStart() {
        // Runs on every return to this screen: asks again for the call permissions if any are
        // missing, then calls TryRoom.DianePie. If isBackFromCallActivity is set, the flag is
        // cleared first and the call is delayed by 3000 ms on the main looper; otherwise it runs
        // at once.
        super.onStart()
        Logger.debug("YAG_7 COU_2 TES_ FFD_ ADL_ onStart MainActivity")

        checkPermissions(applicationContext, this)
        if (AppSettings.getPreferences(this).isBackFromCallActivity) {
            Logger.debug("ADL_4 onStart mainconfig.isBackFromCallActivity TRUE")
            AppSettings.getPreferences(this).isBackFromCallActivity = false

            Handler(Looper.getMainLooper()).postDelayed({
                Logger.debug("ADL_4 onStart delayed showAd")
                TryRoom.DianePie()
            }, 3000)
        } else {
            Logger.debug("ADL_4 onStart mainconfig.isBackFromCallActivity FALSE")
            TryRoom.DianePie()
        }
    }

    fun showAd() {
        // Only unpaid users get a banner: requestLayout is called on the ad container first, then
        // the banner is drawn into it with the purchase view. Errors in either step are logged and
        // swallowed.
        try {
            Logger.debug("COU_1 YAG_1 main 86 3 CallService.IS_RUNNING="
                    + CallService.getServiceRunning())
            val isPaidVersion = AppSettings.getPreferences(applicationContext).isPaid()
            if (!isPaidVersion) {
                try {
                    binding?.adLayoutMainactivity?.requestLayout()
                } catch (e: java.lang.Exception) {
                    Logger.error("YAG_1 err:" + e.localizedMessage)
                }

                Logger.debug("YAG_445 MainActivity showBanner")
                AdManager.getInstance().showBanner(this,
                    applicationContext,
                    binding?.adLayoutMainactivity,
                    binding?.purchaseItem,
                    0,
                    0)
            }
        } catch (e: java.lang.Exception) {
            Logger.error("YAG_1 err:" + e.localizedMessage)
        }
    }

    override fun onResume() {
        // Each resume can trigger, in this order: the forced notification dialog, a one-shot
        // purchase flow, a billing resume step and a one-shot fullscreen ad init.
        super.onResume()

        Logger.debug("FFD_ YAG_7 ADL_ MainActivity onResume")
        Logger.debug("PGT_131 checkCallActivityStartedAndResumeIt MainActivity intent=" + this.intent.action)
        showForceNotificationDialog(applicationContext, this)
        // A one-shot request kept in preferences. It is cleared before the purchase starts, so a
        // second resume does not launch the purchase twice.
        if (AppSettings.getPreferences(this).initPayprocedure) {
            AppSettings.getPreferences(this).initPayprocedure = false
            initPayProcedure()
        }
        // Reinitialize billing on resume
        if (AppSettings.getPreferences(this).isBillingSetupFinished > 0) {
            // Works as a countdown of resumes: each resume with a positive value subtracts 1 and
            // calls handleOnResume. Example: a value of 2 gives two handled resumes, then 0 stops
            // it.
            AppSettings.getPreferences(this).isBillingSetupFinished =
                AppSettings.getPreferences(this).isBillingSetupFinished - 1
            BillingHelper.getInstance()?.handleOnResume(this)
        }

        // Fullscreen init needs all four: the one-shot resume flag, the remote fullscreen switch,
        // an unpaid user, and no earlier init in this instance. The resume flag is cleared even
        // when a later check fails, so a skipped init is not retried on the next resume.
        if (AppSettings.getPreferences(this).isShowFullscreenAdInOnResumeActivity) {
            AppSettings.getPreferences(this).isShowFullscreenAdInOnResumeActivity = false
            if (AppSettings.getPreferences(this).isEnableAdInOverOtherAppFullscreen) {
                if (!AppSettings.getPreferences(this).isPaid()) {
                    if (!wasInitFullScreenAd) {
                        wasInitFullScreenAd = true
                        AdManager.getInstance().initFullscreenAd(applicationContext,this)
                    }
                }
            }
        }
    }

    override fun onPause() {
        super.onPause()
        Logger.debug("COU_2 YAG_7 ADL_ MainActivity OnPause")
    }

    override fun onStop() {
        super.onStop()
        Logger.debug("COU_2 YAG_7 MainActivity OnStop")
    }

    override fun onDestroy() {
        super.onDestroy()
        Logger.debug("COU_2 YAG_7 MainActivity onDestroy")
        // Closes the banner, resets the per-instance ad flag and removes the config listener. Then
        // it unregisters the three receivers, each in its own try, so one failure does not leave
        // the others registered.
        hideAd()
        wasInitFullScreenAd = false
        configUpdateRegistration?.remove()
        try {
            if (receiverInitPayProcedure != null) {
                // Unregistering a receiver that was never registered throws
                // IllegalArgumentException, which the catch below logs.
                applicationContext.unregisterReceiver(receiverInitPayProcedure!!)
            }
        } catch (e: Exception) {
            Logger.withTag(LOGTAG)
            Logger.error("BBB_15 e:$e")
        }

        try {
            if (receiverShowAds != null) {
                applicationContext.unregisterReceiver(receiverShowAds!!)
            }
        } catch (e: Exception) {
            Logger.withTag(LOGTAG)
            Logger.error("BBB_15 e:$e")
        }

        try {
            if (receiverThanks != null) {
                applicationContext.unregisterReceiver(receiverThanks!!)
            }
        } catch (e: Exception) {
            Logger.withTag(LOGTAG)
            Logger.error("BBB_15 e:$e")
        }
    }

    private fun hideAd() {
        AdManager.getInstance().closeAdBanner(this,applicationContext,
                binding?.adLayoutMainactivity,
                1)
    }

    /**
     *
     * ***************************************************************************** Options menu
     * *****************************************************************************
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.menu_main, menu)
        // This runs again whenever the menu is rebuilt, including after invalidateOptionsMenu from
        // the show-ads receiver, so the item follows the current paid state.
        try {
            val item = menu.findItem(R.id.action_removeads)
            // hide the remove-ads item for paid users or when it is disabled
            if (item != null) {
                if ((AppUtils.isPaidVersion(applicationContext)
                            || AppSettings.getPreferences(this).isShowRemoveAds == false)
                ) {
                    item.isVisible = false
                }
            }
        } catch (e: java.lang.Exception) {
            Logger.error("err:" + e.localizedMessage)
        }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Only the settings item returns true directly. The other items fall through to super
        // after acting, so the framework's result is returned for them.
        when (item.itemId) {
            R.id.action_settings -> {
                val intent = Intent(applicationContext, SettingActivity::class.java)
                startActivity(intent)
                return true
            }

            R.id.action_about -> {
                Logger.debug("BBS_ action_about")
                AppUtils.showVersionDialog(this)
            }

            R.id.action_removeads -> {
                val isPaidVersion = AppUtils.isPaidVersion(applicationContext)
                // Checked again at tap time, so a user who paid after the menu was built does not
                // start a second purchase.
                if (!isPaidVersion) {
                    Logger.debug("BBS_ action_removeads")
                    initPayProcedure()
                }
            }

            R.id.action_add_item -> {
                val intentAddItem = Intent(applicationContext, AddItemActivity::class.java)
                // Opens the add screen without a transition animation.
                intentAddItem.flags = Intent.FLAG_ACTIVITY_NO_ANIMATION
                startActivity(intentAddItem)
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        // On each finger-down outside the focused text field, focus is cleared and the keyboard is
        // hidden. The event still goes on through super, so the tap reaches its target. If any
        // step throws, the method returns false and the event is not dispatched at all.
        try {
            if (event.action == MotionEvent.ACTION_DOWN) {
                // Получаем текущий фокус
                val focusedView = currentFocus
                if (focusedView is EditText) {
                    // Получаем прямоугольник позиции EditText
                    val outRect = Rect()
                    focusedView.getGlobalVisibleRect(outRect)

                    // Проверяем, находится ли касание вне EditText
                    if (!outRect.contains(event.rawX.toInt(), event.rawY.toInt())) {
                        focusedView.clearFocus()
                        val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
                        imm.hideSoftInputFromWindow(focusedView.windowToken, 0)
                    }
                }
            }
        } catch (e: java.lang.Exception) {
            Logger.error("EFC_ Err:" + e.localizedMessage)
            return false
        }
        return super.dispatchTouchEvent(event)
    }


    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>, grantResults: IntArray,
    ) {
        // Handles three request codes: 71 for the call permissions sent by checkPermissions, 83
        // for contacts, and 87 for notifications sent by checkNotificationPermission. Each branch
        // checks for denials, then shows a rationale dialog, opens the app settings page or
        // carries on with the action. Any exception, such as a failed fragment cast, is logged and
        // swallowed.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        try {
            if (requestCode == 71) {
                Logger.debug("DUC_ POC_ 1826 perm granted")
                // Runs for every result of request 71, granted or not. On the first such result
                // while isShowOnceRequestNotificationPermission is set, the notification
                // permission is requested right after, so the two prompts follow each other.
                AppUtils.updateSimSlotState(applicationContext)

                if (AppSettings.getPreferences(this).isShowOnceRequestNotificationPermission) {
                    Logger.debug("DUC_ here 129")
                    AppSettings.getPreferences(this).isShowOnceRequestNotificationPermission = false
                    checkNotificationPermission(applicationContext, this)
                }
            } else {
                Logger.debug("DUC_ POC_ 1838 perm not granted")
            }
            if (requestCode == 71) {
                // For each denied permission that can no longer show a rationale, the call
                // rationale dialog opens. showPermissionRationale sets isInsideDialogEntered, so
                // two such permissions in one result open only one dialog.
                for (i in permissions.indices) {
                    val perm = permissions[i]
                    // grantResults is empty when the request was interrupted, and then nothing is
                    // checked.
                    if (grantResults.isNotEmpty() && grantResults[i] == PackageManager.PERMISSION_DENIED) {
                        if (!shouldShowRequestPermissionRationale(perm)) {
                            Logger.debug("DUC_ POC_ 1838 perm not granted user also CHECKED \"never ask again\"")
                            if (!isInsideDialogEntered) {
                                showPermissionRationale(this, applicationContext, 0)
                            }
                        } else {
                            if (Manifest.permission.CALL_PHONE == perm) {
                                Logger.debug("DUC_ POC_ 1838 perm CALL_PHONE not granted user did NOT check \"never ask again\"")
                            } else if (Manifest.permission.READ_PHONE_STATE == perm) {
                                Logger.debug("DUC_ POC_ 1838 perm READ_PHONE_STATE not granted user did NOT check \"never ask again\"")
                            } else if (Manifest.permission.ANSWER_PHONE_CALLS == perm) {
                                Logger.debug("DUC_ POC_ 1838 perm ANSWER_PHONE_CALLS not granted user did NOT check \"never ask again\"")
                            } else if (Manifest.permission.MODIFY_AUDIO_SETTINGS == perm) {
                                Logger.debug("DUC_ POC_ 1838 perm MODIFY_AUDIO_SETTINGS not granted user did NOT check \"never ask again\"")
                            }
                        }
                    }
                }
            }

            // If request contact permission
            if (requestCode == 83) {
                // A denial with no rationale available opens the contact rationale dialog (type
                // 1). A denial that can still show a rationale does nothing. A grant, or an empty
                // result, goes on to ask the fragment for a contact.
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    if (!shouldShowRequestPermissionRationale(permissions[0])) {
                        showPermissionRationale(this, applicationContext, 1)
                    }
                } else {
                    try {
                        val fragment = supportFragmentManager.findFragmentByTag("content_fragment")
                        // The cast throws if the tagged fragment is missing or of another type;
                        // the catch logs it and no contact is requested.
                        val autoDialFragment: AutoDialFragment = fragment as AutoDialFragment
                        autoDialFragment.requestContact()
                    } catch (e: java.lang.Exception) {
                        Logger.error("Err:" + e.localizedMessage)
                    }
                }
            }

            // Notification permission
            if (requestCode == 87) {
                // For notifications, a denial with no rationale available opens the app details
                // settings page directly, without a rationale dialog.
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    Logger.debug("PER_ Constants.PERM_NOTIFICATION 1")
                    if (!shouldShowRequestPermissionRationale(permissions[0])) {
                        openAppDetailsSettings(applicationContext)
                    }
                } else {
                    Logger.debug("PER_ Constants.PERM_NOTIFICATION 2")
                }
            }
        } catch (e: java.lang.Exception) {
            Logger.error("Err:" + e.localizedMessage)
        }
    }

    fun forDebug(activity: Activity, applicationContext: Context) {
    }

    /**
     * Receives real-time config updates. It activates the new values only when at least one key
     * changed, then re-applies every key through the activity, whether or not activation
     * succeeded. It keeps the activity as a field, so it must not outlive the registration removed
     * in onDestroy.
     */
    class RemoteConfigUpdateListener(private val remoteConfig: FirebaseRemoteConfig, val activity: MainActivity) : ConfigUpdateListener {
        override fun onUpdate(configUpdate: ConfigUpdate) {
            Logger.debug("COU_ Updated keys: " + configUpdate.updatedKeys)
            val updatedKeys = configUpdate.updatedKeys
            if (!updatedKeys.isEmpty()) {
                remoteConfig.activate()
                    .addOnCompleteListener { task ->
                        Logger.debug("COU_ updatedKeys isNotEmpty")
                        activity.applyChangesFromRemoteConfig(remoteConfig)
                    }
            }
        }

        override fun onError(error: FirebaseRemoteConfigException) {
            Logger.warn("COU_ Config update error with code: " + error.code + " err:" + error)
        }
    }

    private fun remoteConfigFirebase() {
        // Sets up the shared Firebase Remote Config instance with library default settings and
        // in-app defaults from remote_config_defaults, then fetches and activates. The completion
        // listener is tied to this activity: it runs on the main thread and is dropped if the
        // activity stops before the fetch ends. In that case the next apply comes from a real-time
        // update or the next creation. Setup exceptions are logged and leave
        // configUpdateRegistration null.
        Logger.debug("CCD_ COU_ remoteConfigFirebase")
        try {
            val remoteConfig = Firebase.remoteConfig
            remoteConfig.setConfigSettingsAsync(remoteConfigSettings { })

            // Set the default values
            remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults)

            remoteConfig.fetchAndActivate()
                .addOnCompleteListener(this) { task ->
                    if (task.isSuccessful) {
                        Logger.debug("CCD_ COU_ task is successful completed")
                    }
                    // apply the values even when fetching failed
                    applyChangesFromRemoteConfig(remoteConfig)
                }

            // Removed in onDestroy, so a destroyed activity is not kept or updated.
            configUpdateRegistration = remoteConfig.addOnConfigUpdateListener(RemoteConfigUpdateListener(remoteConfig, this))
        } catch (e: Exception) {
            Logger.error("err:" + e.localizedMessage)
        }
    }


    companion object {
        /**
         * Process-wide flags, shared by every MainActivity instance and lost when the process
         * dies; they only stop a second copy of a dialog while one is on screen.
         */
        private var isCheckNotificationDialodShowed: Boolean = false
        private var isForceDialogNotificationPermissionShowed: Boolean = false
        /**
         * True while the permission rationale dialog is open. It is cleared by that dialog's
         * buttons and by each new call-permission request in checkPermissions.
         */
        private var isInsideDialogEntered: Boolean = false

        @JvmStatic
        fun checkAccessibilitySetings(activity: Activity, context: Context) {
            // OK dismisses the dialog and opens the system accessibility settings with request
            // code 1011, so the result comes back to the calling activity. The text colour follows
            // the dialog theme when AppUtils resolves one; otherwise the default colour stays.
            Logger.debug("RDS_ checkAccessibilitySetings")
            try {
                Logger.debug("FFD_ make check")
                val builder = AlertDialog.Builder(activity)
                builder.setTitle(R.string.dialog_title_overlay)
                val tvAccessibility = TextView(activity)
                tvAccessibility.setText(R.string.dialog_message_accessibility)
                /** -- get color dialog theme --  */
                val color = AppUtils.resolveTextColor(activity, context)
                color?.let { tvAccessibility.setTextColor(it) }
                tvAccessibility.setPadding(20, 20, 20, 20)
                tvAccessibility.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
                builder.setView(tvAccessibility)
                builder.setPositiveButton(
                    android.R.string.ok
                ) { dialog, whichButton ->
                    dialog.dismiss()
                    openAccessibilitySettings(activity, context)
                }
                builder.setNegativeButton(
                    android.R.string.cancel,
                    DialogInterface.OnClickListener { dialog, whichButton -> dialog.dismiss() })
                val dialog = builder.create()
                dialog.show()
            } catch (e: java.lang.Exception) {
                Logger.error("err:" + e.localizedMessage)
            }
        }

        @JvmStatic
        fun disableAccessibilitySetings(activity: Activity, context: Context) {
            // Shown only while the dialog preference allows it. Both buttons store the inverse of
            // the checkbox: ticking "don't show later" and pressing either button stores false, so
            // the dialog is not shown again, while leaving it unticked stores true. Closing the
            // dialog with back stores nothing.
            if (AppSettings.getDialogPrefs(context).isShowDisableAccessibilityDialog()) {
                try {
                    Logger.debug("FFD_ make check")
                    val builder = AlertDialog.Builder(activity)
                    builder.setTitle(R.string.dialog_title_overlay)
                    val mainListLayout = LinearLayout(activity)
                    mainListLayout.orientation = LinearLayout.VERTICAL
                    val tvAccessibilityMessage = TextView(activity)
                    val msg = context.getResources().getString(R.string.disable_accessibility_message,
                        context.getResources().getString(R.string.app_name))
                    Logger.debug("SSD_ text=$msg")
                    tvAccessibilityMessage.text = msg
                    /** -- get color dialog theme --  */
                    val color = AppUtils.resolveTextColor(activity, context)
                    color?.let { tvAccessibilityMessage.setTextColor(it) }
                    tvAccessibilityMessage.setPadding(20, 20, 20, 20)
                    tvAccessibilityMessage.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
                    mainListLayout.addView(tvAccessibilityMessage)

                    val checkbox = CheckBox(activity)
                    checkbox.setText(R.string.disable_accessibility_message_dont_show_later)
                    checkbox.setButtonDrawable(R.drawable.selector_accessibility_dialog)
                    mainListLayout.addView(checkbox)
                    builder.setView(mainListLayout)
                    builder.setPositiveButton(
                        R.string.settings
                    ) { dialog, whichButton ->
                        dialog.dismiss()
                        openAccessibilitySettings(activity, context)

                        // Remember whether this dialog should be shown again
                        val state = !checkbox.isChecked()
                        AppSettings.getDialogPrefs(context).setShowDisableAccessibilityDialog(state)
                    }
                    builder.setNegativeButton(
                        android.R.string.cancel
                    ) { dialog, whichButton ->
                        dialog.dismiss()

                        // Remember whether this dialog should be shown again
                        val state = !checkbox.isChecked()
                        AppSettings.getDialogPrefs(context).setShowDisableAccessibilityDialog(state)
                    }
                    val dialog = builder.create()
                    dialog.show()
                } catch (e: java.lang.Exception) {
                    Logger.error("err:" + e.localizedMessage)
                }
            }
        }

        @JvmStatic
        fun checkNotificationPermission(context: Context, activity: Activity) {
            // Requests POST_NOTIFICATIONS with code 87 only on API 33 and above, and only when it
            // is not yet granted. Earlier versions have no such runtime permission, so nothing
            // happens there.
            Logger.debug("PER_ checkNotificationPermission")
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                if (ContextCompat.checkSelfPermission(context,
                        Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                    // Request permission
                    ActivityCompat.requestPermissions(activity,
                        arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                        87)
                }
            }
        }

        fun setInsideDialogEntered(isEntered: Boolean) {
            isInsideDialogEntered = isEntered
        }

        // shows the reminder every 5th start while the permission is missing
        @JvmStatic
        fun checkNotificationPermissionDialogPeridically(context: Context, activity: Activity) {
            // The counter goes up by one on each call that passes the two outer checks, including
            // below API 33 or when permission is already granted, and wraps from 21 back to 1.
            // Trace: at 4 the call only increments to 5; the next call sees 5, shows the dialog
            // and stores 6. The dialog can only show at 5, 10, 15 and 20.
            Logger.debug("PER_ checkNotificationPermission")
            if (!AppSettings.getPreferences(context).isNeverShowRequestNotificationPermission) {
                // While the dialog is on screen the static flag is true, so further calls change
                // neither the dialog nor the counter.
                if (!isCheckNotificationDialodShowed) {
                    if (0 != AppSettings.getPreferences(context).timesShowRequestNotificationPermission
                        && AppSettings.getPreferences(context).timesShowRequestNotificationPermission % 5 == 0
                    ) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            if (ContextCompat.checkSelfPermission(context,
                                    Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
                            ) {
                                Logger.debug("PER_ checkNotificationPermission here 1")

                                val builder = AlertDialog.Builder(activity)
                                val mViewGroup = RelativeLayout(activity)
                                val tvNotification = TextView(context)

                                val message_notification =
                                    context.getString(R.string.snack_bar_notification_message)
                                tvNotification.text = message_notification
                                val paramsMainNotification =
                                    RelativeLayout.LayoutParams(50, 50)
                                val paramsTvNotification =
                                    RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                                        RelativeLayout.LayoutParams.WRAP_CONTENT)
                                tvNotification.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                                    context.getResources().getDimension(R.dimen.yandex_tv_body_size))
                                /** -- get color dialog theme --  */
                                val color = AppUtils.resolveTextColor(activity, context)
                                color?.let { tvNotification.setTextColor(it) }
                                paramsTvNotification.addRule(RelativeLayout.CENTER_HORIZONTAL)
                                paramsTvNotification.setMargins(25, 50, 25, 25)
                                mViewGroup.setLayoutParams(paramsMainNotification)
                                mViewGroup.addView(tvNotification, paramsTvNotification)
                                builder.setView(mViewGroup)
                                // Not cancelable, so only the three buttons close it.
                                builder.setCancelable(false)
                                builder.setPositiveButton(
                                    R.string.settings
                                ) { dialog, whichButton ->
                                    onNotificationDialogOk(context,
                                        activity,
                                        dialog,
                                        whichButton)
                                }
                                builder.setNegativeButton(
                                    android.R.string.cancel
                                ) { dialog, whichButton ->
                                    onNotificationDialogCancel(dialog,
                                        whichButton)
                                }
                                // The neutral button turns the reminder off for good through
                                // isNeverShowRequestNotificationPermission.
                                builder.setNeutralButton(
                                    R.string.disable_accessibility_message_dont_show_later
                                ) { dialog, which ->
                                    onRemindLaterClick(context,
                                        dialog,
                                        which)
                                }
                                val dialog = builder.create()
                                dialog.setOnShowListener { dialog ->
                                    isCheckNotificationDialodShowed = true
                                }
                                dialog.setOnCancelListener { dialog ->
                                    isCheckNotificationDialodShowed = false
                                }
                                dialog.setOnDismissListener { dialog ->
                                    isCheckNotificationDialodShowed = false
                                }
                                dialog.show()
                            }
                        }
                    }
                    // increase quantity times show permission each MainActivity start
                    AppSettings.getPreferences(context).timesShowRequestNotificationPermission++
                    if (AppSettings.getPreferences(context).timesShowRequestNotificationPermission > 20) {
                        AppSettings.getPreferences(context).timesShowRequestNotificationPermission =
                            1
                    }
                }
            }
        }

        private fun onNotificationDialogOk(
            context: Context,
            activity: Activity,
            dialog: DialogInterface,
            whichButton: Int,
        ) {
            // Starts the system permission request; the dialog closes through the usual
            // AlertDialog button handling.
            checkNotificationPermission(context, activity)
        }

        private fun onNotificationDialogCancel(dialog: DialogInterface, whichButton: Int) {
            dialog.dismiss()
        }

        private fun onRemindLaterClick(context: Context, dialog: DialogInterface, which: Int) {
            // Never show this reminder again
            AppSettings.getPreferences(context).isNeverShowRequestNotificationPermission = true
            dialog.dismiss()
        }

        /**
         * From API 28 (P) the set includes ANSWER_PHONE_CALLS; below that only three permissions
         * are checked and requested. If any one is missing, the whole set is requested again with
         * code 71. isInsideDialogEntered is reset first, so a new denial can open the rationale
         * dialog again.
         */
        @JvmStatic
        fun checkPermissions(context: Context, activity: Activity) {
            //runtime permission
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                if (ContextCompat.checkSelfPermission(context,
                        Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(context,
                        Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(context,
                        Manifest.permission.ANSWER_PHONE_CALLS) != PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(context,
                        Manifest.permission.MODIFY_AUDIO_SETTINGS) != PackageManager.PERMISSION_GRANTED
                ) {
                    setInsideDialogEntered(false)
                    activity.requestPermissions(arrayOf(Manifest.permission.CALL_PHONE,
                            Manifest.permission.READ_PHONE_STATE,
                            Manifest.permission.ANSWER_PHONE_CALLS,
                            Manifest.permission.MODIFY_AUDIO_SETTINGS),
                        71)
                }
            } else {
                if (ContextCompat.checkSelfPermission(context,
                        Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(context,
                        Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(context,
                        Manifest.permission.MODIFY_AUDIO_SETTINGS) != PackageManager.PERMISSION_GRANTED
                ) {
                    setInsideDialogEntered(false)
                    activity.requestPermissions(arrayOf(Manifest.permission.CALL_PHONE,
                            Manifest.permission.READ_PHONE_STATE,
                            Manifest.permission.MODIFY_AUDIO_SETTINGS),
                        71)
                }
            }
        }

        // If permission was denied
        fun showPermissionRationale(activity: AppCompatActivity, context: Context, type: Int) {
            // Builds a non-cancelable dialog whose message depends on type: 1 for contacts, 2 for
            // notifications, any other value for the call permissions. isInsideDialogEntered is
            // set before building and cleared by either button, so onRequestPermissionsResult does
            // not open a second one in the meantime.
            setInsideDialogEntered(true)

            val mViewGroup = RelativeLayout(activity)
            val tvPermissionRationale = TextView(context)
            // Show permission rationale and offer to open app settings
            var permissionRationale:String
            when (type) {
                1 -> {
                    permissionRationale =
                        context.getString(R.string.snack_bar_permission_message_contact_not_allow)
                }
                2 -> {
                    permissionRationale =
                        context.getString(R.string.snack_bar_permission_message_notification_not_allow)
                }
                else -> {
                    permissionRationale =
                        context.getString(R.string.snack_bar_permission_message_call_not_allow)
                }
            }
            tvPermissionRationale.text = permissionRationale
            val paramsMainPermission =
                RelativeLayout.LayoutParams(50, 50)
            val paramsTvPermission =
                RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT)
            tvPermissionRationale.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                context.getResources().getDimension(R.dimen.yandex_tv_body_size))
            val color = AppUtils.resolveTextColor(activity, context)
            color?.let { tvPermissionRationale.setTextColor(it) }
            paramsTvPermission.addRule(RelativeLayout.CENTER_HORIZONTAL)
            paramsTvPermission.setMargins(25, 50, 25, 25)
            mViewGroup.setLayoutParams(paramsMainPermission)
            mViewGroup.addView(tvPermissionRationale, paramsTvPermission)
            val builder = AlertDialog.Builder(activity)
            builder.setView(mViewGroup)
            builder.setCancelable(false)
            builder.setPositiveButton(
                R.string.settings
            ) { dialog, whichButton ->
                onAppSettingsClick(context,
                    dialog,
                    whichButton)
            }
            builder.setNegativeButton(
                android.R.string.cancel
            ) { dialog, whichButton ->
                onAppSettingsCancel(dialog,
                    whichButton)
            }
            val dialog = builder.create()
            dialog.show()
        }

        private fun onAppSettingsClick(context: Context, dialog: DialogInterface, whichButton: Int) {
            // Dismisses, opens the app details page, then clears the dialog flag so a later denial
            // can show the dialog again.
            dialog.dismiss()
            openAppDetailsSettings(context)
            setInsideDialogEntered(false)
        }

        private fun onAppSettingsCancel(dialog: DialogInterface, whichButton: Int) {
            dialog.dismiss()
            setInsideDialogEntered(false)
        }

        private fun openAppDetailsSettings(context: Context) {
            // Opens this package's system details page in a new task, which works from a
            // non-activity context too. NO_HISTORY and EXCLUDE_FROM_RECENTS keep that page out of
            // the back stack and recents once the user leaves it.
            val intent = Intent()
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
            intent.addCategory(Intent.CATEGORY_DEFAULT)
            intent.setData(Uri.parse("package:" + context.getPackageName()))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
            intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
            context.startActivity(intent)
        }

        fun showPipDialog(activity: Activity, context: Context) {
            // OK opens the picture-in-picture settings and cancel only dismisses; errors while
            // building the dialog are logged.
            try {
                val builder = AlertDialog.Builder(activity)
                builder.setTitle(R.string.dialog_title_overlay)
                val tvOverlay = TextView(activity)
                tvOverlay.setText(R.string.dialog_message_overlay_for_PIP)
                /** -- get color dialog theme --  */
                val color = AppUtils.resolveTextColor(activity, context)
                color?.let { tvOverlay.setTextColor(it) }

                tvOverlay.setPadding(20, 20, 20, 20)
                tvOverlay.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
                builder.setView(tvOverlay)
                builder.setPositiveButton(
                    android.R.string.ok
                ) { dialog, whichButton ->
                    onPipSettingsClick(context,
                        dialog,
                        whichButton)
                }
                builder.setNegativeButton(
                    android.R.string.cancel
                ) { dialog, whichButton -> onPipDialogCancel(dialog, whichButton) }
                val dialog = builder.create()
                dialog.show()
            } catch (e: java.lang.Exception) {
                Logger.error("err:" + e.localizedMessage)
            }
        }

        private fun onPipSettingsClick(context: Context, dialog: DialogInterface, whichButton: Int) {
            openPipSettings(context)
            dialog.dismiss()
        }

        private fun openPipSettings(context: Context) {
            // Built first for the app details action with a package URI, then the action is
            // replaced, so it opens the picture-in-picture settings while still carrying this
            // package URI as data.
            val intent = Intent(
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", context.getPackageName(), null)
            )
            intent.setAction(Settings.ACTION_PICTURE_IN_PICTURE_SETTINGS)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }

        private fun onPipDialogCancel(dialog: DialogInterface, whichButton: Int) {
            dialog.dismiss()
        }

        fun requestOverlayPermission(activity: Activity, context: Context) {
            try {
                // Opens the overlay permission page for this package with request code 1010; a
                // missing settings activity throws, and the error is logged.
                activity.startActivityForResult(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + context.getPackageName())), 1010)
            } catch (e: java.lang.Exception) {
                Logger.error("err:" + e.localizedMessage)
            }
        }

        private fun openAccessibilitySettings(activity: Activity, context: Context) {
            try {
                Logger.debug("RDS_ openAccessibilitySettings")
                // Uses request code 1011, which is distinct from the 1010 of the overlay request,
                // so the caller can tell the two results apart.
                activity.startActivityForResult(
                    Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS),
                    1011
                )
            } catch (e: java.lang.Exception) {
                Logger.error("RDS_ error" + e.message)
            }
        }

        /**
         * Does nothing when the app may already draw overlays. Otherwise it shows the overlay
         * explanation, with the autostart text added on a new line when AppUtils reports autostart
         * allowed. OK requests the overlay permission and then sets a flag on AutoDialFragment by
         * typeDialog: 1 calls setLaunchedDialogAndNotOverlay(true), 2 calls
         * setClickedOverAppCheckbox(true), and any other value sets neither.
         */
        @JvmStatic
        fun checkAdvancedRequirements(activity: Activity, context: Context, typeDialog: Int) {
            try {
                if (!Settings.canDrawOverlays(context)) {
                    Logger.debug("FFD_ make check")
                    val builder = AlertDialog.Builder(activity)
                    builder.setTitle(R.string.dialog_title_overlay)
                    val tvOverlay = TextView(activity)
                    tvOverlay.setText(R.string.dialog_message_overlay)
                    if (AppUtils.isAutoStartAllowed(context)) {
                        // show autostart info
                        tvOverlay.append(
                            """
                            
                            ${activity.getString(R.string.contacts_permission_descriptions)}
                            """.trimIndent()
                        )
                    }
                    /** -- get color dialog theme --  */
                    val color = AppUtils.resolveTextColor(activity, context)
                    color?.let { tvOverlay.setTextColor(it) }
                    tvOverlay.setPadding(20, 20, 20, 20)
                    tvOverlay.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
                    builder.setView(tvOverlay)
                    builder.setPositiveButton(
                        android.R.string.ok
                    ) { dialog, whichButton ->
                        onOverlayDialogOk(activity,
                            context,
                            typeDialog,
                            dialog,
                            whichButton)
                    }
                    builder.setNegativeButton(
                        android.R.string.cancel
                    ) { dialog, whichButton ->
                        onOverlayDialogCancel(dialog,
                            whichButton)
                    }
                    val dialog = builder.create()
                    dialog.show()
                }
            } catch (e: java.lang.Exception) {
                Logger.error("err:" + e.localizedMessage)
            }
        }

        private fun onOverlayDialogOk(activity: Activity, context: Context, typeDialog: Int, dialog: DialogInterface, whichButton: Int) {
            dialog.dismiss()
            requestOverlayPermission(activity, context)
            if (typeDialog == 1) {
                AutoDialFragment.setLaunchedDialogAndNotOverlay(true)
            }
            if (typeDialog == 2) {
                AutoDialFragment.setClickedOverAppCheckbox(true)
            }
        }

        private fun onOverlayDialogCancel(dialog: DialogInterface, whichButton: Int) {
            dialog.dismiss()
        }

        fun showForceNotificationDialog(context: Context, activity: Activity) {
            // Called from every onResume. Shown only when the static guard is clear, the force
            // preference is on, the device runs API 33 or above, and notifications are not
            // granted. OK requests the permission and turns the force preference off, so it is not
            // forced again whatever the user answers. Cancel keeps the preference on, so the
            // dialog comes back on the next resume.
            try {
                if (!isForceDialogNotificationPermissionShowed) {
                    if (AppSettings.getPreferences(context).isForceShowRequestNotificationPermission) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            if (ContextCompat.checkSelfPermission(context,
                                    Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
                            ) {
                                val builder = AlertDialog.Builder(activity)
                                val mViewGroup = RelativeLayout(activity)
                                val tvNotification = TextView(context)
                                val message_notification = context.getString(R.string.dialog_notification_force_message) + " " + context.getString(
                                    R.string.snack_bar_notification_message)
                                tvNotification.text = message_notification
                                val paramsMainNotification =
                                    RelativeLayout.LayoutParams(50, 50)
                                val paramsTvNotification =
                                    RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                                        RelativeLayout.LayoutParams.WRAP_CONTENT)
                                tvNotification.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                                    context.getResources().getDimension(R.dimen.yandex_tv_body_size))
                                /** -- get color dialog theme --  */
                                val color = AppUtils.resolveTextColor(activity, context)
                                color?.let { tvNotification.setTextColor(it) }
                                paramsTvNotification.addRule(RelativeLayout.CENTER_HORIZONTAL)
                                paramsTvNotification.setMargins(25, 50, 25, 25)
                                mViewGroup.setLayoutParams(paramsMainNotification)
                                mViewGroup.addView(tvNotification, paramsTvNotification)
                                builder.setView(mViewGroup)
                                builder.setCancelable(false)
                                builder.setPositiveButton(
                                    R.string.settings
                                ) { dialog, whichButton ->
                                    onForceNotificationOk(context,
                                        activity,
                                        dialog,
                                        whichButton)
                                }
                                builder.setNegativeButton(
                                    android.R.string.cancel
                                ) { dialog, whichButton ->
                                    onForceNotificationCancel(dialog,
                                        whichButton)
                                }
                                val dialog = builder.create()
                                // The show, dismiss and cancel listeners keep the static guard
                                // true only while the dialog is on screen, so a resume during that
                                // time does not stack a second copy.
                                dialog.setOnShowListener { dialog ->
                                    onForceDialogShow(dialog)
                                }
                                dialog.setOnDismissListener { dialog ->
                                    onForceDialogDismiss(dialog)
                                }
                                dialog.setOnCancelListener { dialog ->
                                    onForceDialogCancelled(dialog)
                                }
                                dialog.show()
                            }
                        }
                    }
                }
            } catch (e: java.lang.Exception) {
                Logger.error("Err:" + e.localizedMessage)
            }
        }

        private fun onForceNotificationOk(context: Context, activity: Activity, dialog: DialogInterface, whichButton: Int) {
            checkNotificationPermission(context, activity)
            AppSettings.getPreferences(context).isForceShowRequestNotificationPermission = false
            dialog.dismiss()
        }

        private fun onForceNotificationCancel(dialog: DialogInterface, whichButton: Int) {
            dialog.dismiss()
        }

        private fun onForceDialogShow(dialog: DialogInterface) {
            Logger.debug("DSD_ isShowed=$")
            isForceDialogNotificationPermissionShowed = true
        }

        private fun onForceDialogDismiss(dialog: DialogInterface) {
            Logger.debug("DSD_ isDismissed=$")
            isForceDialogNotificationPermissionShowed = false
        }

        private fun onForceDialogCancelled(dialog: DialogInterface) {
            Logger.debug("DSD_ isCanceled=$")
            isForceDialogNotificationPermissionShowed = false
        }
    }

}
