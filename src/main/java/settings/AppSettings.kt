/*
 * Wraps one SharedPreferences file in four view classes, each handed out by several alias
 * accessors. Dial forwards dialer values to CallSettings, Ui and App read and write keys directly,
 * and Main also exposes the raw SharedPreferences by delegation. Getters in different classes read
 * the same keys, so a write through one class is seen through the others. For example,
 * Ui.setUseCompactPanel and Main.setIsDisplayOverOther both write OVER_APP, which App.isSimpleCall
 * reads. Every write goes through the put helpers, which use apply: reads in the process see the
 * value at once, and it reaches disk in the background.
 */
package settings

import android.content.Context
import android.content.SharedPreferences
import app.settings.CallSettings
import preferences.PreferencesBase

/**
 * The one settings store. Every accessor returns a typed view over the same "user_prefs" file
 * (PreferencesBase.PREFS_NAME); a value that callers reach under several names is stored under
 * ONE key (the constants below). Dialer values go through CallSettings and keep its keys.
 */
object AppSettings {

    // One key per value reached under several names.
    private const val OVER_APP = "display_over_app_dialer"   // settings screen switch; = isOverOtherApp, isUseCompactPanel, isSimpleCall
    /**
     * Every getter of this key defaults to false.
     */
    private const val PAID = "paid_version"                  // = isPaid, isPremium, isAdsDisabled, setAdFree, paidVersion
    /**
     * Both appTheme and readNightMode parse it and fall back to 1 for a missing or non-numeric
     * value.
     */
    private const val THEME = "app_theme"                    // ListPreference: a STRING "1"/"2"
    /**
     * When unset, minimize() falls back to defValueMinimizeCallActivity.
     */
    private const val MINIMIZE = "minimize_dialer"           // settings screen switch
    private const val SIP = "isEnableSipTypeCall"
    private const val ADS = "isAdsEnabled"
    private const val BANNER = "remoteIsAdsBannerEnabled"
    private const val REMOVE_ADS = "isShowRemoveAds"
    /**
     * Read as a Long with default 3, both by App.getAdFrequency and by
     * Main.enableAdInOverOtherAppFullscreenCountCalls.
     */
    private const val FULLSCREEN_EVERY = "enableAdInOverOtherAppFullscreenCountCalls"
    private const val FULLSCREEN_ON_RESUME = "isShowFullscreenAdInOnResumeActivity"
    /**
     * Holds an Int, written by App.setBillingState and by Main.isBillingSetupFinished.
     */
    private const val BILLING_STATE = "isBillingSetupFinished"
    /**
     * Holds a time in milliseconds; Main.isShowThanksToast reads any positive value as true.
     */
    private const val THANKS = "thanks_shown_at"
    /**
     * Defaults to true; App reads it as isQueryEnabled.
     */
    private const val CHECK_PREMIUM = "enabledCheckPremiumAfter3Days"
    /**
     * Defaults to true; App reads it as isPurchaseCheckEnabled.
     */
    private const val CHECK_ACK = "isEnabledHandleAcknoledge3Days"
    private const val NOTIF_FORCE = "isForceShowRequestNotificationPermission"
    private const val SECOND_SIM_MISSING = "second_sim_missing"
    private const val IGNORE_BATTERY = "ignore_battery"
    private const val LIST_NOT_EMPTY = "isListNotEmpty"
    private const val PAY_REQUEST = "initPayprocedure"       // = setMainOpened: openMainAndFinish asks the main screen to start the purchase
    /**
     * Indexed 0 to 4. Main's named properties and App's isNativeBannerFirst to Fifth use the same
     * order, so isNativeBannerThird reads the same key as isShowNativeInCallActivity.
     */
    private val NATIVE = arrayOf("isShowNativeInMainActivity", "isShowNativeInAddItemActivity",
        "isShowNativeInCallActivity", "isShowNativeInSettingActivity", "isShowNativeInCallActivitySimple")

    /**
     * Builds a new PreferencesBase on each call; each view class calls it once when constructed.
     */
    private fun sp(c: Context): SharedPreferences = PreferencesBase(c).getPreferences()
    /**
     * Each put writes one key and commits it with apply.
     */
    private fun SharedPreferences.put(k: String, v: Boolean) = edit().putBoolean(k, v).apply()
    private fun SharedPreferences.put(k: String, v: Int) = edit().putInt(k, v).apply()
    private fun SharedPreferences.put(k: String, v: Long) = edit().putLong(k, v).apply()
    private fun SharedPreferences.put(k: String, v: String?) = edit().putString(k, v).apply()
    /**
     * A stored OVER_APP wins. Otherwise setOverAppDefault decides, so a fresh file with only
     * setOverAppDefault true reads as true.
     */
    private fun SharedPreferences.overApp() = getBoolean(OVER_APP, getBoolean("setOverAppDefault", false))
    /**
     * Same fallback order: MINIMIZE first, then defValueMinimizeCallActivity, then false.
     */
    private fun SharedPreferences.minimize() = getBoolean(MINIMIZE, getBoolean("defValueMinimizeCallActivity", false))

    // Accessors: the call parameters (main screen, seek listeners, settings screen, call code).
    @JvmStatic fun settings(c: Context) = Dial(c)
    /**
     * Every alias builds a new Dial over the same stores.
     */
    @JvmStatic fun dialStore(c: Context) = Dial(c)
    @JvmStatic fun getDialerPreferences(c: Context) = Dial(c)
    @JvmStatic fun getSettings(c: Context) = Dial(c)
    // The main screen's flags.
    @JvmStatic fun preferences(c: Context) = Ui(c)
    // Properties (MainActivity, settings screen, CallService); also the raw SharedPreferences
    // of the contact-name cache (AppUtils, DialAdapter).
    @JvmStatic fun getPreferences(c: Context) = Main(c)
    // Function-style flags (ads, billing, overlay, call state).
    @JvmStatic fun getInstance(c: Context) = App(c)
    /**
     * Aliases of getInstance, each building a new App.
     */
    @JvmStatic fun get(c: Context) = App(c)
    @JvmStatic fun from(c: Context) = App(c)
    @JvmStatic fun prefs(c: Context) = App(c)
    @JvmStatic fun dialogPrefs(c: Context) = App(c)
    @JvmStatic fun getDialogPrefs(c: Context) = App(c)
    @JvmStatic fun themeStore(c: Context) = App(c)
    @JvmStatic fun getCallState(c: Context) = App(c)

    /**
     * Each getter and setter maps to one CallSettings value. The save names write the same value
     * as the set names, e.g. saveInterval and setInterval.
     */
    class Dial(c: Context) {
        private val cs = CallSettings(c)
        private val p = sp(c)
        fun getCountCalls(): Int = cs.getNumberOfCalls()
        fun setCountCalls(v: Int) = cs.setNumberOfCalls(v)
        fun saveCountCalls(v: Int) = cs.setNumberOfCalls(v)
        fun getInterval(): Long = cs.getIntervalBetweenCalls()
        fun setInterval(v: Long) = cs.setIntervalBetweenCalls(v)
        fun saveInterval(v: Long) = cs.setIntervalBetweenCalls(v)
        // No conversion is done here; seconds and minutes each go straight to their own
        // CallSettings methods.
        fun getDurationSec(): Long = cs.getDurationSec()
        fun setDurationSec(v: Long) = cs.setDurationSec(v)
        fun saveDuration(v: Long) = cs.setDurationSec(v)
        fun getDurationMin(): Long = cs.getDurationMin()
        fun setDurationMin(v: Long) = cs.setDurationMin(v)
        // Maps to CallSettings' duration switch, not to OVER_APP.
        fun isOverlayEnabled(): Boolean = cs.isSwitchDuration()
        fun setOverlayEnabled(v: Boolean) = cs.setSwitchDuration(v)
        fun getSimIndex(): Int = cs.getSimNumberSelected()
        fun setSimIndex(v: Int) = cs.setSimNumberSelected(v)
        fun getTypedNumbers(): String? = cs.getSavedCallingDialedNumbers()
        fun setTypedNumbers(v: String?) = cs.setSavedCallingDialedNumbers(v)
        fun isSimpleDial(): Boolean = cs.isSimpleDial()
        fun setSimpleDial(v: Boolean) = cs.setSimpleDial(v)
        fun isExtensionWait(): Boolean = cs.isDelayBeforeDialExtNum()
        fun setExtensionWait(v: Boolean) = cs.setDelayBeforeDialExtNum(v)
        // These three flags map to the answer-call settings of CallSettings.
        fun isAccessibilityEnabled(): Boolean = cs.isSwitchActionAnswerCall()
        fun setAccessibilityEnabled(v: Boolean) = cs.setSwitchActionAnswerCall(v)
        fun isHangupEnabled(): Boolean = cs.isActionAnswerCallHangup()
        fun setHangupEnabled(v: Boolean) = cs.setActionAnswerCallHangup(v)
        fun isAnswerCallEnabled(): Boolean = cs.isActionAnswerCallStopRedial()
        fun setAnswerCallEnabled(v: Boolean) = cs.setActionAnswerCallStopRedial(v)
        fun setCeaseCallIfLongCall(v: Boolean) = cs.setCeaseCallIfLongCall(v)
        val displayOverAppPosition: Int get() = cs.getDisplayOverAppPosition()
        fun setDisplayOverAppPosition(v: Int) = cs.setDisplayOverAppPosition(v)
        val isAudioRouteEnabled: Boolean get() = cs.isSpeakerphone()
        // Reads the value that setCeaseCallIfLongCall writes.
        val isAutoEndEnabled: Boolean get() = cs.isCeaseCallIfLongCall()
        fun isAlarmSoundEnabled(): Boolean = cs.isSoundAlarm()
        fun isAskBeforeScheduledCall(): Boolean = cs.isAlertAlarm()
        fun setAskBeforeScheduledCall(v: Boolean) = cs.setAlertAlarm(v)
    }

    /**
     * Main-screen flags, each stored directly in the shared file.
     */
    class Ui(c: Context) {
        private val p = sp(c)
        fun isSipEnabled(): Boolean = p.getBoolean(SIP, false)
        fun setListNotEmpty(v: Boolean) = p.put(LIST_NOT_EMPTY, v)
        fun isMinimizeCallActivity(): Boolean = p.minimize()
        fun setMinimizeCallActivity(v: Boolean) = p.put(MINIMIZE, v)
        /**
         * Reads OVER_APP like Main.isOverOtherApp and App.isSimpleCall, so turning the compact
         * panel on changes all three.
         */
        fun isUseCompactPanel(): Boolean = p.overApp()
        fun setUseCompactPanel(v: Boolean) = p.put(OVER_APP, v)
        /**
         * Reads SECOND_SIM_MISSING, which App.setSecondSimMissing writes.
         */
        fun isShowSecondSimInfo(): Boolean = p.getBoolean(SECOND_SIM_MISSING, false)
        /**
         * Reads IGNORE_BATTERY, which App.setIgnoreBattery writes.
         */
        fun isDoNotShowEnergySaveCheck(): Boolean = p.getBoolean(IGNORE_BATTERY, false)
        fun getEnergyCheckCounter(): Int = p.getInt("energy_check_counter", 0)
        fun setEnergyCheckCounter(v: Int) = p.put("energy_check_counter", v)
        fun isRefreshListRequested(): Boolean = p.getBoolean("refresh_list_requested", false)
        fun setRefreshListRequested(v: Boolean) = p.put("refresh_list_requested", v)
        /**
         * The elvis turns a stored null into an empty string, so this never returns null.
         */
        fun getPendingNumber(): String = p.getString("pending_number", "") ?: ""
        fun setPendingNumber(v: String?) = p.put("pending_number", v)
        fun isStartDialRequested(): Boolean = p.getBoolean("start_dial_requested", false)
        fun setStartDialRequested(v: Boolean) = p.put("start_dial_requested", v)
    }

    /**
     * Delegates the whole SharedPreferences interface to p, so callers can use getString, edit and
     * listeners directly next to the typed properties. p defaults to sp(c), and a different
     * SharedPreferences passed in is used by the typed properties as well.
     */
    class Main(c: Context, private val p: SharedPreferences = sp(c)) : SharedPreferences by p {
        private fun b(k: String, d: Boolean = false) = p.getBoolean(k, d)
        private fun i(k: String, d: Int = 0) = p.getInt(k, d)
        private fun l(k: String, d: Long = 0L) = p.getLong(k, d)

        /**
         * isPaid and paidVersion read the same key.
         */
        fun isPaid(): Boolean = b(PAID)
        var paidVersion: Boolean get() = b(PAID); set(v) = p.put(PAID, v)
        val isWasPaidForDebug: Boolean get() = b("isWasPaidForDebug")
        /**
         * setAppTheme stores the Int back as a string, in the same form this getter parses.
         */
        val appTheme: Int get() = p.getString(THEME, "1")?.toIntOrNull() ?: 1
        fun setAppTheme(v: Int) = p.put(THEME, v.toString())
        fun setThemeChanged(v: Boolean) = p.put("isThemeChanged", v)
        val isDisplayOverOther: Boolean get() = p.overApp()
        fun setIsDisplayOverOther(v: Boolean) = p.put(OVER_APP, v)
        val isOverOtherApp: Boolean get() = p.overApp()
        var setOverAppDefault: Boolean get() = b("setOverAppDefault"); set(v) = p.put("setOverAppDefault", v)
        val isMinimizeCallActivity: Boolean get() = p.minimize()
        fun setIsMinimizeCallActivity(v: Boolean) = p.put(MINIMIZE, v)
        var defValueMinimizeCallActivity: Boolean get() = b("defValueMinimizeCallActivity"); set(v) = p.put("defValueMinimizeCallActivity", v)
        var isEnableSipTypeCall: Boolean get() = b(SIP); set(v) = p.put(SIP, v)
        val isListNotEmpty: Boolean get() = b(LIST_NOT_EMPTY)
        var isBackFromCallActivity: Boolean get() = b("isBackFromCallActivity"); set(v) = p.put("isBackFromCallActivity", v)
        var initPayprocedure: Boolean get() = b(PAY_REQUEST); set(v) = p.put(PAY_REQUEST, v)
        var isBillingSetupFinished: Int get() = i(BILLING_STATE); set(v) = p.put(BILLING_STATE, v)
        /**
         * Setting true stores the current time and false stores 0; the getter only checks for a
         * value above 0.
         */
        var isShowThanksToast: Boolean get() = l(THANKS) > 0L; set(v) = p.put(THANKS, if (v) System.currentTimeMillis() else 0L)
        var lastAppVersion: Long get() = l("lastAppVersion"); set(v) = p.put("lastAppVersion", v)
        /**
         * Defaults to true when the key is absent.
         */
        var enabledCheckPremiumAfter3Days: Boolean get() = b(CHECK_PREMIUM, true); set(v) = p.put(CHECK_PREMIUM, v)
        var isEnabledHandleAcknoledge3Days: Boolean get() = b(CHECK_ACK, true); set(v) = p.put(CHECK_ACK, v)
        var isShowRemoveAds: Boolean get() = b(REMOVE_ADS, true); set(v) = p.put(REMOVE_ADS, v)
        var showInstallCallScheduler: Boolean get() = b("showInstallCallScheduler"); set(v) = p.put("showInstallCallScheduler", v)

        // Consent
        var isShowGdprFromGoogle: Boolean get() = b("isShowGdprFromGoogle", true); set(v) = p.put("isShowGdprFromGoogle", v)
        var defaultWasObtainedGdpr: Boolean get() = b("defaultWasObtainedGdpr"); set(v) = p.put("defaultWasObtainedGdpr", v)
        /**
         * Falls back to the stored defaultWasObtainedGdpr until wasObtainedGdpr itself is written.
         */
        var wasObtainedGdpr: Boolean get() = b("wasObtainedGdpr", defaultWasObtainedGdpr); set(v) = p.put("wasObtainedGdpr", v)
        var wasObtainedGdprRequired: Boolean get() = b("wasObtainedGdprRequired"); set(v) = p.put("wasObtainedGdprRequired", v)
        var consentTimeMillis: Long get() = l("consentTimeMillis"); set(v) = p.put("consentTimeMillis", v)

        // Notification permission reminders
        var isForceShowRequestNotificationPermission: Boolean get() = b(NOTIF_FORCE); set(v) = p.put(NOTIF_FORCE, v)
        var isNeverShowRequestNotificationPermission: Boolean get() = b("isNeverShowRequestNotificationPermission"); set(v) = p.put("isNeverShowRequestNotificationPermission", v)
        var isShowOnceRequestNotificationPermission: Boolean get() = b("isShowOnceRequestNotificationPermission", true); set(v) = p.put("isShowOnceRequestNotificationPermission", v)
        /**
         * The count starts at 1 when nothing is stored.
         */
        var timesShowRequestNotificationPermission: Int get() = i("timesShowRequestNotificationPermission", 1); set(v) = p.put("timesShowRequestNotificationPermission", v)

        // Ads (remote config)
        var isAdsEnabled: Boolean get() = b(ADS, true); set(v) = p.put(ADS, v)
        var remoteIsAdsBannerEnabled: Boolean get() = b(BANNER, true); set(v) = p.put(BANNER, v)
        var isShowNativeInMainActivity: Boolean get() = b(NATIVE[0]); set(v) = p.put(NATIVE[0], v)
        var isShowNativeInAddItemActivity: Boolean get() = b(NATIVE[1]); set(v) = p.put(NATIVE[1], v)
        var isShowNativeInCallActivity: Boolean get() = b(NATIVE[2]); set(v) = p.put(NATIVE[2], v)
        var isShowNativeInSettingActivity: Boolean get() = b(NATIVE[3]); set(v) = p.put(NATIVE[3], v)
        var isShowNativeInCallActivitySimple: Boolean get() = b(NATIVE[4]); set(v) = p.put(NATIVE[4], v)
        var isEnableAdInOverOtherApp: Boolean get() = b("isEnableAdInOverOtherApp"); set(v) = p.put("isEnableAdInOverOtherApp", v)
        var isEnableAdInOverOtherAppFullscreen: Boolean get() = b("isEnableAdInOverOtherAppFullscreen"); set(v) = p.put("isEnableAdInOverOtherAppFullscreen", v)
        /**
         * Same key and default as App.getAdFrequency.
         */
        var enableAdInOverOtherAppFullscreenCountCalls: Long get() = l(FULLSCREEN_EVERY, 3L); set(v) = p.put(FULLSCREEN_EVERY, v)
        var isShowFullscreenAdInOnResumeActivity: Boolean get() = b(FULLSCREEN_ON_RESUME); set(v) = p.put(FULLSCREEN_ON_RESUME, v)
        var isEnableFullscreenAdAfterStartApp: Boolean get() = b("isEnableFullscreenAdAfterStartApp"); set(v) = p.put("isEnableFullscreenAdAfterStartApp", v)
        /**
         * Has its own key with default 3, separate from FULLSCREEN_EVERY.
         */
        var afterCountCallsShowAdFullscreenInCallActivity: Long get() = l("afterCountCallsShowAdFullscreenInCallActivity", 3L); set(v) = p.put("afterCountCallsShowAdFullscreenInCallActivity", v)
        var isEnableAdWhenCallDurationTimerDialog: Boolean get() = b("isEnableAdWhenCallDurationTimerDialog"); set(v) = p.put("isEnableAdWhenCallDurationTimerDialog", v)
        var isOnlyAppodealAds: Boolean get() = b("isOnlyAppodealAds"); set(v) = p.put("isOnlyAppodealAds", v)
        var yandexAdBannerSize: Int get() = i("yandexAdBannerSize"); set(v) = p.put("yandexAdBannerSize", v)
        var isSmYandexEnabled: Boolean get() = b("isSmYandexEnabled"); set(v) = p.put("isSmYandexEnabled", v)
        var isSmYandexNativeInsteadBanner: Boolean get() = b("isSmYandexNativeInsteadBanner"); set(v) = p.put("isSmYandexNativeInsteadBanner", v)
        var isYandexNativeInsteadBanner: Boolean get() = b("isYandexNativeInsteadBanner"); set(v) = p.put("isYandexNativeInsteadBanner", v)
        var isShowMediaInYandexNativeBanner: Boolean get() = b("isShowMediaInYandexNativeBanner"); set(v) = p.put("isShowMediaInYandexNativeBanner", v)
        var showYandexAdvInsteadOfAdmob: Boolean get() = b("showYandexAdvInsteadOfAdmob"); set(v) = p.put("showYandexAdvInsteadOfAdmob", v)
        var isShowYandexAdvInsteadOfAdmobOnlyInRussia: Boolean get() = b("isShowYandexAdvInsteadOfAdmobOnlyInRussia"); set(v) = p.put("isShowYandexAdvInsteadOfAdmobOnlyInRussia", v)
        /**
         * The is-prefixed property above already has a Java setter named
         * setShowYandexAdvInsteadOfAdmobOnlyInRussia. This property's setter would get the same
         * name, so JvmName renames it to avoid the clash.
         */
        @set:JvmName("setShowYandexAdvOnlyInRussia") var showYandexAdvInsteadOfAdmobOnlyInRussia: Boolean get() = b("showYandexAdvInsteadOfAdmobOnlyInRussia"); set(v) = p.put("showYandexAdvInsteadOfAdmobOnlyInRussia", v)
        var isShowYandexAdvInsteadOfAdmobOnlyInOfac: Boolean get() = b("isShowYandexAdvInsteadOfAdmobOnlyInOfac"); set(v) = p.put("isShowYandexAdvInsteadOfAdmobOnlyInOfac", v)
        /**
         * Same rename, for the same clash with the is-prefixed property above it.
         */
        @set:JvmName("setShowYandexAdvOnlyInOfac") var showYandexAdvInsteadOfAdmobOnlyInOfac: Boolean get() = b("showYandexAdvInsteadOfAdmobOnlyInOfac"); set(v) = p.put("showYandexAdvInsteadOfAdmobOnlyInOfac", v)
        /**
         * These two are read-only here; no setter in this object writes their keys.
         */
        val isInRussiaAndBelarus: Boolean get() = b("isInRussiaAndBelarus")
        val isInOfacCrimCubaDnrLnrIranNkoreaSyria: Boolean get() = b("isInOfacCrimCubaDnrLnrIranNkoreaSyria")
        var adSource: Int get() = i("adSource"); set(v) = p.put("adSource", v)
        var adSourceInRussia: Int get() = i("adSourceInRussia"); set(v) = p.put("adSourceInRussia", v)
        var adSourceInOfac: Int get() = i("adSourceInOfac"); set(v) = p.put("adSourceInOfac", v)
        var adSourceInUsa: Int get() = i("adSourceInUsa"); set(v) = p.put("adSourceInUsa", v)
        var adSourceInSpain: Int get() = i("adSourceInSpain"); set(v) = p.put("adSourceInSpain", v)
        var adSourceInEu: Int get() = i("adSourceInEu"); set(v) = p.put("adSourceInEu", v)
        var adSourceInIndia: Int get() = i("adSourceInIndia"); set(v) = p.put("adSourceInIndia", v)
        var adSourceInEgypt: Int get() = i("adSourceInEgypt"); set(v) = p.put("adSourceInEgypt", v)
        var adSourcePip: Int get() = i("adSourcePip"); set(v) = p.put("adSourcePip", v)
        // Links for the device IP / country look-up, from the remote config.
        fun setIpLocationUrl(v: String?) = p.put("ip_location_url", v)
        fun setIpCountryField(v: String?) = p.put("ip_country_field", v)
        fun setIpLookupUrl(v: String?) = p.put("ip_lookup_url", v)
    }

    /**
     * Besides its own keys, it reads several keys that Main also exposes; for example,
     * isQueryEnabled reads the key of Main's enabledCheckPremiumAfter3Days.
     */
    class App(c: Context) {
        private val cs = CallSettings(c)
        private val p = sp(c)

        // Paid flag: only the billing code writes it.
        fun isPaid(): Boolean = p.getBoolean(PAID, false)
        /**
         * All three read the same key with the same default, so they always agree.
         */
        fun isPremium(): Boolean = p.getBoolean(PAID, false)
        fun isAdsDisabled(): Boolean = p.getBoolean(PAID, false)
        /**
         * Both setters write PAID, the key behind Main.paidVersion.
         */
        fun setAdsDisabled(v: Boolean) = p.put(PAID, v)
        fun setAdFree(v: Boolean) = p.put(PAID, v)
        /**
         * Any positive time stored here makes Main.isShowThanksToast read true.
         */
        fun setThanksShownAt(v: Long) = p.put(THANKS, v)
        /**
         * Same Int key as Main.isBillingSetupFinished.
         */
        fun setBillingState(v: Int) = p.put(BILLING_STATE, v)
        fun isFirstRunDone(): Boolean = p.getBoolean("first_run_done", false)
        fun setFirstRunDone(v: Boolean) = p.put("first_run_done", v)
        fun isPurchaseInProgress(): Boolean = p.getBoolean("purchase_in_progress", false)
        fun setPurchaseInProgress(v: Boolean) = p.put("purchase_in_progress", v)
        fun getBadPurchases(): String? = p.getString("bad_purchases", "")
        fun getLastCheckTime(): Long = p.getLong("last_check_time", 0L)
        fun setLastCheckTime(v: Long) = p.put("last_check_time", v)
        fun getLastQueryTime(): Long = p.getLong("last_query_time", 0L)
        fun isQueryEnabled(): Boolean = p.getBoolean(CHECK_PREMIUM, true)
        fun isPurchaseCheckEnabled(): Boolean = p.getBoolean(CHECK_ACK, true)

        // Ads
        fun isAdsEnabled(): Boolean = p.getBoolean(ADS, true)
        fun isBannerEnabled(): Boolean = p.getBoolean(BANNER, true)
        /**
         * Reads REMOVE_ADS, which is Main's isShowRemoveAds, with the same default of true.
         */
        fun isPurchaseAvailable(): Boolean = p.getBoolean(REMOVE_ADS, true)
        fun isNativeBannerFirst(): Boolean = p.getBoolean(NATIVE[0], false)
        fun isNativeBannerSecond(): Boolean = p.getBoolean(NATIVE[1], false)
        fun isNativeBannerThird(): Boolean = p.getBoolean(NATIVE[2], false)
        fun isNativeBannerFourth(): Boolean = p.getBoolean(NATIVE[3], false)
        fun isNativeBannerFifth(): Boolean = p.getBoolean(NATIVE[4], false)
        fun getAdFrequency(): Long = p.getLong(FULLSCREEN_EVERY, 3L)
        /**
         * Defaults to 1, not 0, when no count is stored.
         */
        fun getCallCount(): Long = p.getLong("overlay_call_count", 1L)
        fun setCallCount(v: Long) = p.put("overlay_call_count", v)
        fun setShowFullScreenAd(v: Boolean) = p.put(FULLSCREEN_ON_RESUME, v)

        // Calls
        fun isSimpleCall(): Boolean = p.overApp()
        /**
         * No setter in this object writes default_call.
         */
        fun isDefaultCall(): Boolean = p.getBoolean("default_call", false)
        fun isCallWithSpeakerphone(): Boolean = cs.isSpeakerphone()
        fun setSpeakerOn(v: Boolean) = cs.setSpeakerphone(v)
        fun getDialogPosition(): Int = cs.getDisplayOverAppPosition()
        fun isSoundModeEnabled(): Boolean = p.getBoolean("sound_mode_enabled", false)
        fun isSilenced(): Boolean = p.getBoolean("silenced", false)
        fun isVibrating(): Boolean = p.getBoolean("vibrating", false)
        fun isCallInProgress(): Boolean = p.getBoolean("call_in_progress", false)
        fun setCallInProgress(v: Boolean) = p.put("call_in_progress", v)
        fun isDialingPaused(): Boolean = p.getBoolean("dialing_paused", false)

        // App state and dialogs
        fun setMainOpened(v: Boolean) = p.put(PAY_REQUEST, v)
        /**
         * Writes IGNORE_BATTERY, which Ui.isDoNotShowEnergySaveCheck reads.
         */
        fun setIgnoreBattery(v: Boolean) = p.put(IGNORE_BATTERY, v)
        fun setSecondSimMissing(v: Boolean) = p.put(SECOND_SIM_MISSING, v)
        /**
         * Writes NOTIF_FORCE, which Main reads as isForceShowRequestNotificationPermission.
         */
        fun setNotificationPermissionMissing(v: Boolean) = p.put(NOTIF_FORCE, v)
        fun isShowDisableAccessibilityDialog(): Boolean = cs.getShowAgainAccessibilityServiceDisableDialog()
        fun setShowDisableAccessibilityDialog(v: Boolean) = cs.setShowAgainAccessibilityServiceDisableDialog(v)
        /**
         * Same parse as Main.appTheme, so both give 1 for a missing or non-numeric value.
         */
        fun readNightMode(): Int = p.getString(THEME, "1")?.toIntOrNull() ?: 1
    }
}
