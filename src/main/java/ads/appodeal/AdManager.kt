/*
 * Centralizes the app's ads on the Appodeal SDK through one shared instance taken from the
 * companion object. Public entry points first check AppSettings flags (ads enabled, banner
 * enabled, premium), then pass control to private helpers that build either a standard BannerView
 * or one of three NativeAdView layouts: inline, overlay and picture-in-picture. bannerType records
 * which kind was last set up, so the later close and hide calls choose the matching teardown.
 * Native ads are fetched once by loadNativeAds into three cached slots that the three native views
 * share. The rewarded flow opens a loading dialog before arming callbacks that close it, and a
 * finished video sends an app-local broadcast.
 */
package ads.appodeal

import android.app.Activity
import android.app.Application
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.view.ContextThemeWrapper
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import com.TryRoom
import com.appodeal.ads.Appodeal
import com.appodeal.ads.BannerCallbacks
import com.appodeal.ads.BannerView
import com.appodeal.ads.InterstitialCallbacks
import com.appodeal.ads.NativeAd
import com.appodeal.ads.NativeCallbacks
import com.appodeal.ads.NativeMediaViewContentType
import com.appodeal.ads.RewardedVideoCallbacks
import com.appodeal.ads.initializing.ApdInitializationCallback
import com.appodeal.ads.initializing.ApdInitializationError
import com.appodeal.ads.nativead.NativeAdView
import com.appodeal.ads.nativead.NativeIconView
import ru.zenvotia.autodialer.R
import ru.zenvotia.autodialer.activities.CallActivity
import settings.AppSettings

/**
 * Holds mutable view and ad state with no locking, so callers are expected to use it from the main
 * thread, where views are touched anyway.
 */
class AdManager {

    /**
     * Starts at 0 until initAdsBanner picks a kind; 1 is the standard BannerView and 2 is any
     * native layout, including overlay and PIP. closeAdBanner and hideBanner treat 2 as native and
     * every other value, 0 included, as a standard banner.
     */
    private var bannerType = 0 // 1 banner, 2 native
    /**
     * Replaced on each initBanner call; closeBanner and initBanner detach the previous instance
     * from its parent before reuse.
     */
    private var banner: BannerView? = null
    /**
     * Inflated by initOverlayBanner, filled by showNativeOverlay, and unregistered and destroyed
     * by closeNativeBanner.
     */
    private var overlayNativeAdView: NativeAdView? = null
    /**
     * Inflated by initPipBanner and filled by showNativePip; hidePipBanner detaches it, and
     * closeNativeBanner leaves it alone.
     */
    private var pipNativeAdView: NativeAdView? = null
    /**
     * loadNativeAds fills the three ad slots only while this is null, so once an ad arrives the
     * slots stay fixed for the life of the singleton. The inline view shows this ad.
     */
    private var firstNativeAd: NativeAd? = null
    /**
     * Shown by the PIP view; holds the first ad again when fewer than two ads were returned.
     */
    private var secondNativeAd: NativeAd? = null
    /**
     * Shown by the overlay view; holds the first ad again unless exactly three ads were returned.
     */
    private var thirdNativeAd: NativeAd? = null
    /**
     * Inline native view, reassigned from a fresh inflation on every preShowNative call.
     */
    private var nativeAdView: NativeAdView? = null
    /**
     * At most one live loading dialog; showLoadingDialog cancels the old one before creating the
     * next.
     */
    private var loadingDialog: Dialog? = null
    /**
     * Starts at -1 and takes the who value given to showRewardedAd.
     */
    private var rewardSource = -1

    /**
     * Only when Appodeal allows the interstitial placement does it call TryRoom.DianePieNull;
     * otherwise it just logs. The context and activity arguments are not read.
     */
    private fun showFullscreenAd(context: Context, activity: Activity?) {
        if (Appodeal.canShow(Appodeal.INTERSTITIAL, "autodialer_fullscreen")) {
            TryRoom.DianePieNull()
        } else {
            Logger.debug("ADL_ Cannot show interstitial")
        }
        // The handlers in this object only log each interstitial event.
        object : InterstitialCallbacks {

            override fun onInterstitialClicked() {
                Logger.debug("ADL_ interstitial is clicked")
            }

            override fun onInterstitialClosed() {
                Logger.debug("ADL_ interstitial is closed")
            }

            override fun onInterstitialExpired() {
                Logger.debug("ADL_ interstitial is expired")
            }

            override fun onInterstitialFailedToLoad() {
                Logger.debug("ADL_ interstitial failed to load")
            }

            override fun onInterstitialLoaded(isPrecache: Boolean) {
                Logger.debug("ADL_ interstitial is loaded isPrecache=$isPrecache")
            }

            override fun onInterstitialShowFailed() {
                Logger.debug("ADL_ interstitial show failed")
            }

            override fun onInterstitialShown() {
                Logger.debug("ADL_ interstitial is shown")
            }
        }
    }

    /**
     * Asks Appodeal to cache a rewarded video for the given activity; the initialization callback
     * object built first only formats log lines.
     */
    private fun loadRewardedAd(activity: AppCompatActivity) {
        object : ApdInitializationCallback {
            override fun onInitializationFinished(errors: List<ApdInitializationError?>?) {
                val message = StringBuilder("ADL_ appodeal result = ")
                // A null or empty list reads as success; a list with two entries produces "with 2
                // errors".
                message.append(if (errors.isNullOrEmpty()) "successfully" else "with ${errors.size} errors")

                Logger.debug(message.toString())
                // errors may be null, hence the safe call; each entry, null ones included, is
                // logged on its own line.
                errors?.forEach {
                    Logger.error("ADL_ errors=$it")
                }
            }
        }
        Appodeal.cache(activity, Appodeal.REWARDED_VIDEO)
    }

    /**
     * Maps a fromWhere index of 0 to 4 onto the matching native flag in AppSettings, so from=2
     * returns isNativeBannerThird(). Any other value returns false, which makes initAdsBanner fall
     * back to a standard banner.
     */
    private fun isNativeBannerType(context: Context, from: Int): Boolean {
        return (from == 0 && AppSettings.getInstance(context).isNativeBannerFirst())
                || (from == 1 && AppSettings.getInstance(context).isNativeBannerSecond())
                || (from == 2 && AppSettings.getInstance(context).isNativeBannerThird())
                || (from == 3 && AppSettings.getInstance(context).isNativeBannerFourth())
                || (from == 4 && AppSettings.getInstance(context).isNativeBannerFifth())
    }

    /**
     * Builds the inline native layout and binds its parts into nativeAdView, then shows at once if
     * an ad is already loaded. showAd=true (SDK already initialized) returns before callbacks are
     * set; showAd=false (called after initialization) also installs NativeCallbacks that show the
     * ad when it loads.
     */
    private fun preShowNative(
        context: Context,
        activity: Activity?,
        rlAdsBanner: RelativeLayout?,
        fromWhere: Int,
        showAd: Boolean,
    ) {
        try {
            Logger.debug("ADL_ preShowAppodealNative")
            // The theme wrapper lets the layout's themed attributes resolve even when context is
            // an application context with no AppTheme.
            val inflater = LayoutInflater.from(ContextThemeWrapper(context, R.style.AppTheme))
            // attachToRoot is false, so rlAdsBanner only supplies layout params here; showNativeAd
            // adds the view later.
            val nativeAdLayout = inflater.inflate(R.layout.native_banner_start, rlAdsBanner, false)

            nativeAdView = nativeAdLayout.findViewById(R.id.native_ads_view)
            // A missing title or description view throws here, and the outer catch abandons setup
            // with nativeAdView already replaced.
            val tvTitle = nativeAdLayout.findViewById<TextView>(R.id.tv_title)!!
            val tvDescription = nativeAdLayout.findViewById<TextView>(R.id.tv_description)!!
            val btnInstallFromNative =
                nativeAdLayout.findViewById<View>(R.id.btn_install_from_native)
            val viewRating = nativeAdLayout.findViewById<View>(R.id.view_rating)

            // Bind icon and attribution views
            val iconView = nativeAdLayout.findViewById<NativeIconView>(R.id.lipl_family_icon)
            nativeAdView?.setCallToActionView(btnInstallFromNative)
            nativeAdView?.setRatingView(viewRating)
            nativeAdView?.iconView = iconView
            val attributionView =
                nativeAdLayout.findViewById<TextView>(R.id.native_ad_attribution_text)
            nativeAdView?.setAdAttributionView(attributionView)

            // fromWhere 1 forces white text. Other callers get AppUtils.resolveTextColor, and when
            // that returns null the layout's own colors stay.
            if (fromWhere == 1) {
                tvTitle.setTextColor(ContextCompat.getColor(context, R.color.white))
                tvDescription.setTextColor(ContextCompat.getColor(context, R.color.white))
            } else {
                val textColor = AppUtils.resolveTextColor(activity, context)
                if (textColor != null) {
                    tvTitle.setTextColor(textColor)
                    tvDescription.setTextColor(textColor)
                } else {
                    Logger.debug("ADL_ textColor NULL")
                }
            }

            nativeAdView?.titleView = tvTitle
            nativeAdView?.descriptionView = tvDescription

            // An ad that is already loaded is shown immediately, tagged who=1 in the log.
            if (Appodeal.isLoaded(Appodeal.NATIVE)) {
                Logger.debug("ADL_ native already loaded")
                showNativeAd(context, rlAdsBanner, 1)
            }

            // The initialized path stops here, so native callbacks are installed only on the
            // post-initialization path.
            if (showAd) return
            // Captured by the callbacks below: after a shown event, later load events no longer
            // re-show. Clicks, expiry and failures reset it so the next load shows again.
            var nativeShown = false
            Appodeal.setNativeCallbacks(object : NativeCallbacks {
                override fun onNativeClicked(p0: NativeAd?) {
                    Logger.debug("ADL_ Native was clicked")
                    nativeShown = false
                }

                override fun onNativeExpired() {
                    Logger.debug("ADL_ Native was expired")
                    nativeShown = false
                }

                override fun onNativeFailedToLoad() {
                    Logger.debug("ADL_ Native failed to load fromWhere=$fromWhere")
                    nativeShown = false
                }

                // Skipped while an ad is on screen; otherwise shows, tagged who=2.
                override fun onNativeLoaded() {
                    if (!nativeShown) {
                        Logger.debug("ADL_ appodealBannerNative Native was loaded")
                        showNativeAd(context, rlAdsBanner, 2)
                    }
                }

                override fun onNativeShowFailed(p0: NativeAd?) {
                    Logger.debug("ADL_ Native failed to show fromWhere=$fromWhere")
                    nativeShown = false
                }

                override fun onNativeShown(p0: NativeAd?) {
                    nativeShown = true
                    Logger.debug("ADL_ Native was shown")
                }
            })


        } catch (e: Exception) {
            // Any failure in inflation or binding ends here, leaving the slot as it was apart from
            // nativeAdView.
            Logger.error("ERR_ ADL_ e:" + e.localizedMessage)
        }
    }

    /**
     * Marks the reward as granted through AppUtils, then sends ACTION_REWARDED. setPackage limits
     * delivery to this app's own receivers.
     */
    private fun grantRewardBroadcast(context: Context, type: Int, reward: String) {
        AppUtils.setRewardedOnce(context, true)
        val broadcastIntent = Intent("ACTION_REWARDED").apply {
            setPackage(context.packageName)
        }
        context.sendBroadcast(broadcastIntent)
    }

    /**
     * Moves nativeAdView into rlAdsBanner and fetches the native ads if needed. It then registers
     * firstNativeAd only when the placement allows it, so the view may stay in the slot with no
     * ad.
     */
    private fun showNativeAd(context: Context, rlAdsBanner: RelativeLayout?, fromWhere: Int) {
        Logger.debug("ADL_ showAppodealNative who=$fromWhere")
        try {
            // Clean old parent
            try {
                // A View can have only one parent, and addView on an attached view throws
                // IllegalStateException, so it is detached first. The inner try keeps a failure
                // here from skipping the rest.
                if (nativeAdView!!.parent != null) {
                    (nativeAdView!!.parent as ViewGroup).removeView(nativeAdView)
                }
                rlAdsBanner?.removeView(nativeAdView)
            } catch (e: Exception) {
                Logger.error("YAG_ TRR_ Err:" + e.localizedMessage)
            }

            rlAdsBanner?.addView(nativeAdView)

            // Fetches ads only on the first call; later calls reuse the cached slots.
            loadNativeAds()

            // No ad was returned: the view stays added but empty, and the next call retries
            // because firstNativeAd is still null.
            if (firstNativeAd == null) {
                Logger.debug("ADL_ firstAd null")
                return
            }
            // The placement check can still refuse an ad that loaded; in that case the view keeps
            // whatever it showed before.
            if (firstNativeAd!!.canShow(context, "autodialer_native")) {
                // Register native ad view
                Logger.debug("ADL_ showAppodealNative registerView")
                nativeAdView?.registerView(firstNativeAd!!, "autodialer_native")
            } else {
                Logger.debug("ADL_ 4 can not show")
            }

        } catch (e: Exception) {
            Logger.error("ERR_ ADL_ e:" + e.localizedMessage)
        }
    }


    /**
     * Makes the slot visible before any check, so it stays visible even on the early returns
     * below. It then adds overlayNativeAdView and registers nativeAd only if it is non-null and
     * the placement allows it.
     */
    private fun showNativeOverlay(context: Context, rlAdsBanner: RelativeLayout?, nativeAd: NativeAd?) {
        Logger.debug("ADL_6 showAppodealNativeOverlay")
        try {
            rlAdsBanner?.visibility = View.VISIBLE

            if (overlayNativeAdView == null) {
                Logger.debug("ADL_6 appodealNativeAdViewInOverlay NULL")
                return
            }
            rlAdsBanner?.addView(overlayNativeAdView)

            // A null ad or a refused placement leaves the inflated overlay layout empty in the
            // slot.
            if (nativeAd == null || !nativeAd.canShow(context, "autodialer_native")) {
                Logger.debug("ADL_6 4 can not show")
                return
            }
            Logger.debug("ADL_6 GOOD show")
            // Register native ad view
            overlayNativeAdView?.registerView(nativeAd, "autodialer_native")

        } catch (e: Exception) {
            Logger.error("ERR_ ADL_6 e:" + e.localizedMessage)
        }
    }

    /**
     * Replaces the PIP container's contents with pipNativeAdView and registers secondNativeAd when
     * the placement allows it. The initialization check only logs and does not stop the attempt.
     */
    private fun showNativePip(context: Context, rlAdsBanner: RelativeLayout) {
        try {
            // Clearing first keeps repeated calls from stacking PIP views in the same container.
            rlAdsBanner.removeAllViews()

            rlAdsBanner.addView(pipNativeAdView)
            if (!Appodeal.isInitialized(Appodeal.NATIVE)) {
                Logger.debug("ADL_ 4 appodealBannerNative NOT initilized")
            }

            // Fills the slots on the first call, which matters when this is reached before any
            // inline or overlay ad.
            loadNativeAds()

            if (secondNativeAd != null && secondNativeAd!!.canShow(context, "autodialer_native")) {
                // Register native ad view
                pipNativeAdView?.registerView(secondNativeAd!!, "autodialer_native")
            } else {
                Logger.debug("ADL_ 4 PIP can not show")
            }


        } catch (e: Exception) {
            Logger.error("ERR_ ADL_ e:" + e.localizedMessage)
        }
    }

    /**
     * Gates on Appodeal.canShow, then installs rewarded callbacks. Every event, success or
     * failure, dismisses the loading dialog so the spinner never outlives the attempt.
     */
    private fun showRewardedVideo(activity: AppCompatActivity) {
        if (Appodeal.canShow(Appodeal.REWARDED_VIDEO, "autodialer_reward")) {
            TryRoom.DianePieNull()
        } else {
            Logger.debug("ADL_ Cannot show rewarded video")
        }
        // When a video is already cached, no load event is coming to close the dialog, so it is
        // closed here.
        if (Appodeal.isLoaded(Appodeal.REWARDED_VIDEO)) {
            // Reward ad is already loaded, close the loading dialog
            dismissLoadingDialog()
        }
        Appodeal.setRewardedVideoCallbacks(object : RewardedVideoCallbacks {
            override fun onRewardedVideoClicked() {
                Logger.debug("ADL_ Rewarded video was clicked")
                dismissLoadingDialog()
            }

            override fun onRewardedVideoClosed(finished: Boolean) {
                Logger.debug("ADL_ Rewarded video was closed, isVideoFinished: $finished")
                dismissLoadingDialog()
            }

            override fun onRewardedVideoExpired() {
                Logger.debug("ADL_ Rewarded video was expired")
                dismissLoadingDialog()
            }

            override fun onRewardedVideoFailedToLoad() {
                Logger.debug("ADL_ Rewarded video failed to load")
                dismissLoadingDialog()
            }

            // The amount is truncated toward zero, so 2.9 becomes 2 before it reaches
            // grantRewardBroadcast. The dialog is dismissed after the broadcast is sent.
            override fun onRewardedVideoFinished(amount: Double, name: String) {
                Logger.debug("ADL_ Rewarded video was finished, amount: " + amount + ", currency: " + name)
                grantRewardBroadcast(activity.applicationContext, amount.toInt(), name)
                dismissLoadingDialog()
            }

            override fun onRewardedVideoLoaded(isPrecache: Boolean) {
                Logger.debug("ADL_ Rewarded video was loaded, isPrecache: $isPrecache")
                dismissLoadingDialog()
            }

            override fun onRewardedVideoShowFailed() {
                Logger.debug("ADL_ Rewarded video failed to show")
                dismissLoadingDialog()
            }

            override fun onRewardedVideoShown() {
                Logger.debug("ADL_ Rewarded video was shown")
                dismissLoadingDialog()
            }
        })
    }

    /**
     * Creates a fresh non-cancelable dialog on each call. Back and outside taps cannot close it,
     * so only dismissLoadingDialog, called from the rewarded callbacks, does.
     */
    private fun showLoadingDialog(activity: Activity) {
        try {
            // Cancels any earlier dialog so two spinners never stack.
            if (loadingDialog != null) {
                loadingDialog!!.cancel()
            }


            loadingDialog = Dialog(activity)

            // Inflate the layout using LayoutInflater
            val inflater = LayoutInflater.from(activity)
            // A null root means the XML root's layout params are dropped and the dialog window
            // sizes the view.
            val customView = inflater.inflate(R.layout.dialog_loading, null)

            loadingDialog!!.setContentView(customView)
            loadingDialog!!.setCancelable(false)
            // A transparent window background leaves only the custom view visible. window!! throws
            // when the dialog has no window, and the catch logs it.
            loadingDialog!!.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

            loadingDialog!!.show()
        } catch (e: Exception) {
            Logger.error("QEE_" + e.message)
        }
    }

    /**
     * When purchases are available, visible picks VISIBLE or INVISIBLE; INVISIBLE keeps its space
     * in the layout. When they are not, the item is always GONE, whatever visible says.
     */
    private fun setPurchaseVisibility(
        context: Context,
        purchaseItem: AppCompatTextView?,
        visible: Boolean,
    ) {
        try {
            if (AppSettings.getInstance(context).isPurchaseAvailable()) {
                if (purchaseItem != null) {
                    if (visible) purchaseItem.visibility = View.VISIBLE
                    else purchaseItem.visibility = View.INVISIBLE
                } else {
                    Logger.debug("YAG_2 purchaseItem NULL")
                }
            } else {
                purchaseItem?.visibility = View.GONE
            }
        } catch (e: Exception) {
            Logger.error("Err:" + e.localizedMessage)
        }
    }


    /**
     * Detaches any earlier BannerView, creates a new one centered horizontally in rlAdsBanner and
     * hides the purchase item while the banner owns the slot. A null activity throws at
     * activity!!, which the outer catch only logs.
     */
    private fun initBanner(
        activity: AppCompatActivity?,
        context: Context,
        rlAdsBanner: RelativeLayout,
        purchaseItem: AppCompatTextView?,
        fromWhere: Int,
    ) {
        try {

            // Detaching first avoids the single-parent IllegalStateException if this instance is
            // added elsewhere later.
            if (banner?.parent != null) {
                (banner?.parent as ViewGroup).removeView(banner)
                Logger.debug("ADL_ startappBannerAds removed not null")
            }

            // activity!! throws on null; by then the old banner is already detached and the
            // purchase item untouched.
            banner = Appodeal.getBannerView(activity!!)

            val bannerParam = RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
            )
            bannerParam.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE)

            banner?.layoutParams = bannerParam

            // Called with visible=false, so the purchase item is hidden or, if purchases are off,
            // GONE.
            setPurchaseVisibility(context, purchaseItem, false)

            rlAdsBanner.addView(banner)
            // Both the placement check and a loaded banner are required; either failing collapses
            // the slot.
            if (Appodeal.canShow(Appodeal.BANNER_VIEW, "autodialer_banner")
                && Appodeal.isLoaded(Appodeal.BANNER_VIEW)
            ) {
                TryRoom.DianePieNull()
            } else {
                Logger.debug("ADL_ 1 Cannot show Banner")
                // No banner to show: the slot hides and the purchase item shows again.
                rlAdsBanner.visibility = View.GONE
                // fromWhere 2 and 10 never bring the purchase item back; every other source shows
                // it again.
                if (fromWhere != 2 && fromWhere != 10) setPurchaseVisibility(context, purchaseItem, true)
            }

            object : BannerCallbacks {
                override fun onBannerClicked() {
                    Logger.debug("ADL_ banner is clicked")
                }

                override fun onBannerExpired() {
                    Logger.debug("ADL_ banner is expired")
                }

                /**
                 * Follows the same rule as the no-show branch above: sources 2 and 10 keep the
                 * purchase item hidden.
                 */
                override fun onBannerFailedToLoad() {
                    Logger.debug("ADL_ banner failed to load fromWhere=$fromWhere")
                    if (fromWhere != 2 && fromWhere != 10) {
                        setPurchaseVisibility(context, purchaseItem, true)
                    }
                }

                override fun onBannerLoaded(height: Int, isPrecache: Boolean) {
                    Logger.debug("ADL_ banner is loaded isPrecache=$isPrecache")
                    if (Appodeal.canShow(Appodeal.BANNER_VIEW, "autodialer_banner")) {
                        TryRoom.DianePieNull()
                    } else {
                        Logger.debug("ADL_ 2 Cannot show Banner")
                    }
                }

                override fun onBannerShowFailed() {
                    Logger.debug("ADL_ banner show failed")
                }

                override fun onBannerShown() {
                    Logger.debug("ADL_ banner is shown")
                }
            }


        } catch (e: Exception) {
            Logger.error("ADL_ error:" + e.localizedMessage)
        }
    }


    /**
     * Inflates the full-screen dialog layout, with no theme wrapper, and binds its parts into
     * overlayNativeAdView. It then fetches native ads and shows thirdNativeAd if one is ready.
     * Missing child views become null bindings rather than exceptions, since no !! is used here.
     */
    private fun initOverlayBanner(context: Context, rlAdsBanner: RelativeLayout?) {

        Logger.debug("ADL_6 appodealBannerAdsInOverlayDialog")

        try {
            val inflater = LayoutInflater.from(context)
            val nativeAdLayout =
                inflater.inflate(R.layout.native_banner_start_dialog_full, rlAdsBanner, false)

            overlayNativeAdView = nativeAdLayout.findViewById(R.id.overlay_native_ad_view)
            val tvTitle = nativeAdLayout.findViewById<TextView>(R.id.tv_title)
            val tvDescription = nativeAdLayout.findViewById<TextView>(R.id.tv_description)
            val btnInstallFromNative =
                nativeAdLayout.findViewById<View>(R.id.btn_install_from_native)

            // Bind icon and attribution views
            overlayNativeAdView?.setCallToActionView(btnInstallFromNative)
            val iconView = nativeAdLayout.findViewById<NativeIconView>(R.id.lipl_family_icon)
            overlayNativeAdView?.iconView = iconView
            val attributionView = nativeAdLayout.findViewById<TextView>(R.id.native_ad_attribution_text)
            overlayNativeAdView?.setAdAttributionView(attributionView)

            overlayNativeAdView?.titleView = tvTitle
            overlayNativeAdView?.descriptionView = tvDescription

            // Fills the three slots first so the thirdNativeAd check below sees them.
            loadNativeAds()

            Logger.debug("ADL_6 thirdAD is null=${thirdNativeAd == null}")


            // Both a loaded native ad and a non-null third slot are required; with a single ad
            // cached, thirdNativeAd is the same ad as the first.
            if (Appodeal.isLoaded(Appodeal.NATIVE) && thirdNativeAd != null) {
                Logger.debug("ADL_6 appodealBannerAdsInOverlayDialog is loaded")
                showNativeOverlay(context, rlAdsBanner, thirdNativeAd)
            } else {
                Logger.debug("ADL_6 appodealBannerAdsInOverlayDialog NOT loaded")
                // Clears old content and hides the slot with INVISIBLE, which keeps its space for
                // the dialog layout.
                rlAdsBanner?.removeAllViews()
                rlAdsBanner?.visibility = View.INVISIBLE
                object : ApdInitializationCallback {
                    override fun onInitializationFinished(errors: List<ApdInitializationError?>?) {
                        if (errors.isNullOrEmpty()) {
                            Logger.debug("ADL_6 appodealBannerAdsInOverlayDialog initilized")
                            // getThirdAd reads thirdNativeAd when the callback runs, not when it
                            // was created.
                            showNativeOverlay(context, rlAdsBanner, getThirdAd())
                        } else {
                            Logger.debug("ADL_ appodeal errors")
                            errors.forEach {
                                Logger.error("ADL_ errors=$it")
                            }
                        }
                    }
                }

            }

        } catch (e: Exception) {
            Logger.error("ERR_ ADL_ e:" + e.localizedMessage)
        }
    }

    /**
     * Inflates the PIP layout, binds its parts into pipNativeAdView and always uses white text. It
     * calls showNativePip when a native ad is loaded.
     */
    private fun initPipBanner(context: Context, rlAdsBanner: RelativeLayout) {
        Logger.debug("ADL_1 appodealBannerAdsInPIP")
        try {
            val inflater = LayoutInflater.from(context)
            val nativeAdLayout =
                inflater.inflate(R.layout.native_banner_start_pip, rlAdsBanner, false)

            pipNativeAdView = nativeAdLayout.findViewById(R.id.pip_native_ad_view)
            // A missing title or description view throws, and the catch below ends setup with
            // pipNativeAdView already replaced.
            val tvTitle = nativeAdLayout.findViewById<TextView>(R.id.tv_title)!!
            val tvDescription = nativeAdLayout.findViewById<TextView>(R.id.tv_description)!!
            val btnInstallFromNative =
                nativeAdLayout.findViewById<View>(R.id.btn_install_from_native)

            // Bind icon and attribution views
            pipNativeAdView?.setCallToActionView(btnInstallFromNative)
            val iconView = nativeAdLayout.findViewById<NativeIconView>(R.id.lipl_family_icon)
            pipNativeAdView?.iconView = iconView
            val attributionView = nativeAdLayout.findViewById<TextView>(R.id.native_ad_attribution_text)
            pipNativeAdView?.setAdAttributionView(attributionView)

            tvTitle.setTextColor(ContextCompat.getColor(context, R.color.white))
            tvDescription.setTextColor(ContextCompat.getColor(context, R.color.white))

            pipNativeAdView?.titleView = tvTitle
            pipNativeAdView?.descriptionView = tvDescription

            // Only logged; showNativePip fills the slots itself through loadNativeAds.
            if (secondNativeAd == null) Logger.debug("ADL_1 PIP secondAd NULL")

            if (Appodeal.isLoaded(Appodeal.NATIVE)) {
                Logger.debug("ADL_1 PIP native loaded")
                showNativePip(context, rlAdsBanner)
            } else {
                Logger.debug("ADL_1 PIP native NOT loaded")
                object : ApdInitializationCallback {
                    override fun onInitializationFinished(errors: List<ApdInitializationError?>?) {
                        if (errors.isNullOrEmpty()) {
                            showNativePip(context, rlAdsBanner)
                        } else {
                            Logger.debug("ADL_ appodeal errors")
                            errors.forEach {
                                Logger.error("ADL_ errors=$it")
                            }
                        }
                    }
                }
            }


        } catch (e: Exception) {
            Logger.error("ERR_ ADL_1 e:" + e.localizedMessage)
        }
    }


    /**
     * Unregisters the current inline ad before choosing a path. If the native SDK is not
     * initialized yet, it collapses the slot, shows the purchase item again and builds a callback
     * that later calls preShowNative with showAd=false; otherwise it calls preShowNative with
     * showAd=true at once.
     */
    private fun initNativeBanner(
        context: Context,
        activity: Activity?,
        rlAdsBanner: RelativeLayout,
        purchaseItem: AppCompatTextView?,
        fromWhere: Int,
    ) {
        Logger.debug("ADL_0 appodealBannerNative fromWhere=$fromWhere CallActivity.isCallActivityLive=${CallActivity.isCallActivityLive}")
        try {
            // Drops the previous binding so the same NativeAdView is not left registered to an old
            // ad.
            nativeAdView?.unregisterView()

            if (!Appodeal.isInitialized(Appodeal.NATIVE)) {
                Logger.debug("ADL_ 4 appodealBannerNative NOT initilized")
                // No native to show yet: the slot hides and the purchase item shows again.
                rlAdsBanner.visibility = View.GONE
                setPurchaseVisibility(context, purchaseItem, true)
                object : ApdInitializationCallback {
                    override fun onInitializationFinished(errors: List<ApdInitializationError?>?) {
                        if (errors.isNullOrEmpty()) {
                            preShowNative(context, activity, rlAdsBanner, fromWhere, false)
                        } else {
                            Logger.debug("ADL_ appodeal errors")
                            errors.forEach {
                                Logger.error("ADL_ errors=$it")
                            }
                        }
                    }
                }
            } else {

                Logger.debug("ADL_ appodealBannerNative inited")
                // showAd=true makes preShowNative skip installing the native callbacks.
                preShowNative(context, activity, rlAdsBanner, fromWhere, true)
            }


        } catch (e: Exception) {
            Logger.error("ADL_ error:" + e.localizedMessage)
        }
    }

    /**
     * Acts only when a BannerView exists: detaches it from its parent, then asks Appodeal to hide
     * the banner for this activity.
     */
    private fun closeBanner(activity: AppCompatActivity) {
        try {
            if (banner != null) {
                if (banner?.parent != null) {
                    (banner?.parent as ViewGroup).removeView(banner)
                }
                Appodeal.hide(activity, Appodeal.BANNER)
            }
        } catch (e: Exception) {
            Logger.error("ADL_ err:" + e.localizedMessage)
        }
    }

    /**
     * Unregisters and destroys both the inline and the overlay views; the PIP view is not touched.
     * from is used only in the log line.
     */
    private fun closeNativeBanner(activity: AppCompatActivity, from: Int) {
        Logger.debug("ADL_ closeAppodealBannerNative who=$from")
        try {
            // Unregister comes before destroy, so each view drops its ad binding before it is
            // released.
            nativeAdView?.unregisterView()
            nativeAdView?.destroy()
            overlayNativeAdView?.unregisterView()
            overlayNativeAdView?.destroy()

        } catch (e: Exception) {
            Logger.error("ADL_ err:" + e.localizedMessage)
        }
    }

    /**
     * Empty; initAppodeal calls it first.
     */
    private fun beforeInitAppodeal() {}

    /**
     * Fills the three slots from one getNativeAds(3) call, only while firstNativeAd is null. With
     * 3 ads the slots are [0],[1],[2]; with 2 they are [0],[1],[0]; with 1 all three hold [0];
     * with 0 all stay null and the next call tries again.
     */
    private fun loadNativeAds() {
        try {
            if (firstNativeAd == null) {
                // Returns at most three ads, matching the count of 3 passed to Appodeal.cache in
                // initAdsBanner.
                val nativeAds: List<NativeAd> = Appodeal.getNativeAds(3)
                Logger.debug("ADL_6 nativeAd count=${nativeAds.size} || nativeAd=$nativeAds")
                firstNativeAd = nativeAds.firstOrNull()
                if (nativeAds.size > 1) {
                    secondNativeAd = nativeAds[1]
                    thirdNativeAd = if (nativeAds.size == 3) nativeAds[2] else firstNativeAd
                } else {
                    secondNativeAd = firstNativeAd
                    thirdNativeAd = firstNativeAd
                }

            }

        } catch (e: Exception) {
            Logger.error("ERR_ ADL_6 e:" + e.localizedMessage)
        }
    }

    /**
     * Cancels the dialog but keeps the reference; cancelling an already cancelled dialog is
     * harmless, which matters because several rewarded callbacks can fire in a row.
     */
    private fun dismissLoadingDialog() {
        try {
            if (loadingDialog != null) {
                loadingDialog!!.cancel()
            }
        } catch (e: Exception) {
            Logger.error("QEE_" + e.message)
        }
    }

    /**
     * Routes by fromWhere. 6 or 7 go to the overlay native, 10 to the PIP native, and 0 to 4 with
     * their native flag set to the inline native; every other value goes to a standard banner. A
     * null context or disabled banner does nothing, and the slot keeps whatever visibility
     * showBanner set.
     */
    private fun initAdsBanner(
        activity: AppCompatActivity?,
        context: Context?,
        rlAdsBanner: RelativeLayout,
        purchaseItem: AppCompatTextView?,
        fromWhere: Int,
    ) {
        Logger.debug("ADL_ initAdsBanner fromwhere=$fromWhere")
        if (context != null && AppSettings.getInstance(context).isBannerEnabled()) {

            // Hides the purchase item before any branch; the failure paths inside the helpers
            // bring it back.
            setPurchaseVisibility(context, purchaseItem, false)

            if (fromWhere == 6 || fromWhere == 7) {
                bannerType = 2
                if (activity != null) {
                    // Caches three native ads so loadNativeAds can fill all three slots.
                    Appodeal.cache(activity, Appodeal.NATIVE, 3)
                }
                NativeMediaViewContentType.NoVideo
                initOverlayBanner(context, rlAdsBanner)
            } else if (fromWhere == 10) { //10 picture-in-picture
                Logger.debug("ADL_ source=5,10  fromWhere=10")
                bannerType = 2

                if (activity != null) {
                   Appodeal.cache(activity, Appodeal.NATIVE, 3)
                }
                NativeMediaViewContentType.NoVideo
                initPipBanner(context, rlAdsBanner)
            } else if (!isNativeBannerType(context, fromWhere)) {
                Logger.debug("ADL_ initAdsBanner banner")
                bannerType = 1
                initBanner(activity, context, rlAdsBanner, purchaseItem, fromWhere)
            } else {
                Logger.debug("ADL_ initAdsBanner native")
                // The inline native branch needs an activity; with a null activity nothing is set
                // up and bannerType keeps its old value.
                if (activity != null) {
                    // Going from a standard banner to native removes the BannerView first, so the
                    // slot never holds both.
                    if (bannerType == 1) {
                        closeBanner(activity)
                    }
                    bannerType = 2
                    Appodeal.cache(activity, Appodeal.NATIVE, 3)
                    NativeMediaViewContentType.NoVideo
                    initNativeBanner(context, activity, rlAdsBanner, purchaseItem, fromWhere)
                }
            }
        }
    }

    /**
     * Calls the empty hook, then builds an initialization callback that only formats log lines as
     * loadRewardedAd does.
     */
    private fun initAppodeal(context: Context) {
        beforeInitAppodeal()
        object : ApdInitializationCallback {
            override fun onInitializationFinished(errors: List<ApdInitializationError?>?) {
                val message = StringBuilder("ADL_ appodeal result = ")
                message.append(if (errors.isNullOrEmpty()) "successfully" else "with ${errors.size} errors")

                Logger.debug(message.toString())
                errors?.forEach {
                    Logger.error("ADL_ errors=$it")
                }
            }
        }
    }

    /**
     * Reaches showFullscreenAd only when ads are enabled and the user is not premium.
     */
    fun initFullscreenAd(context: Context, activity: AppCompatActivity) {
        Logger.debug("COU_ YAG_  initFullscreenAd")
        if (AppSettings.getInstance(context).isAdsEnabled()) {
            if (!AppSettings.getInstance(context).isPremium()) {
                showFullscreenAd(context, activity)
            }
        }
    }

    /**
     * Has no AppSettings gate, unlike the banner and fullscreen entry points.
     */
    fun initRewardedAd(activity: AppCompatActivity) {
        Logger.debug("ADL_ initRewardedAd")
        loadRewardedAd(activity)
    }

    /**
     * Three gates (ads enabled, banner enabled, not premium) must all pass before the slot is made
     * visible and filled. When any gate fails, params decides how the slot hides: 0 gives GONE, 1
     * gives INVISIBLE and keeps its space, and any other value leaves visibility unchanged.
     */
    fun showBanner(
        activity: AppCompatActivity?,
        context: Context,
        rlAdsBanner: RelativeLayout?,
        purchaseItem: AppCompatTextView?,
        params: Int,
        fromWhere: Int,
    ) {
        Logger.debug("COU_ YAG_1 YAG_44 YAG_8 ADL_ showBanner fromWhere=$fromWhere")
        if (AppSettings.getInstance(context).isAdsEnabled()) {
            if (AppSettings.getInstance(context).isBannerEnabled()) {
                if (!AppSettings.getInstance(context).isPremium()) {
                    Logger.debug("COU_ YAG_145 ADL_ showBanner")
                    // A null slot is only logged, since every banner helper needs a container.
                    if (rlAdsBanner != null) {
                        rlAdsBanner.visibility = View.VISIBLE
                        initAdsBanner(activity, context, rlAdsBanner, purchaseItem, fromWhere)
                    } else {
                        Logger.debug("ADL_  YAG_ rlAdsBanner null")
                    }
                } else {
                    Logger.debug("YAG_ showBanner here 1")
                    when (params) {
                        0 -> {
                            rlAdsBanner?.visibility = View.GONE
                        }

                        1 -> rlAdsBanner?.visibility =
                            View.INVISIBLE
                    }
                }
            } else {
                Logger.debug("YAG_ showBanner here 2")
                when (params) {
                    0 -> {
                        rlAdsBanner?.visibility = View.GONE
                    }

                    1 -> rlAdsBanner?.visibility =
                        View.INVISIBLE
                }
            }
        } else {
            Logger.debug("YAG_ showBanner here 2")
            when (params) {
                0 -> {
                    rlAdsBanner?.visibility = View.GONE
                }

                1 -> rlAdsBanner?.visibility =
                    View.INVISIBLE
            }
        }

    }

    /**
     * Bypasses the AppSettings gates of showBanner and goes straight to the PIP setup.
     */
    fun showPipBanner(context: Context, rlAdsBanner: RelativeLayout, fromWhere: Int) {
        initPipBanner(context, rlAdsBanner)
    }

    /**
     * The dialog opens before showRewardedVideo runs, so its already-loaded check and the
     * callbacks have a dialog to close.
     */
    fun showRewardedAd(context: Context, activity: AppCompatActivity, who: Int) {
        showLoadingDialog(activity)
        this.rewardSource = who
        showRewardedVideo(activity)
    }

    /**
     * Acts only when the user is not premium and ads are enabled. bannerType 2 tears down the
     * inline and overlay native views, and any other value closes the standard banner.
     */
    fun closeAdBanner(
        activity: AppCompatActivity,
        context: Context,
        rlAdsBanner: RelativeLayout?,
        fromWhere: Int,
    ) {

        Logger.debug("COU_2 YAG_4 STA_ ADL_ closeAdBanner or native bannerType=$bannerType who=$fromWhere")
        if (!AppSettings.getInstance(context).isPremium()) {
            if (AppSettings.getInstance(context).isAdsEnabled()) {
                try {
                    if (bannerType == 2) {
                        Logger.debug("YAG_4 here 1")
                        closeNativeBanner(activity, 2)
                    } else {
                        closeBanner(activity)
                    }
                } catch (e: Exception) {
                    Logger.error("ERR_ YAG_ e:" + e.localizedMessage)
                }
            }
        }
    }

    fun releaseLayout(rlAdsBanner: RelativeLayout?) {
    }

    /**
     * Only logs; no ad state is changed.
     */
    fun closeRewardAd(context: Context) {
        Logger.debug("YAG_ closeRewardAd")

    }

    /**
     * Read lazily by the overlay initialization callback, so it returns whatever loadNativeAds has
     * stored by then.
     */
    fun getThirdAd(): NativeAd? {

        return thirdNativeAd
    }

    /**
     * Does nothing for premium users. For others it first sets up the WebView data directory, then
     * starts the ad setup only when ads are enabled.
     */
    fun handleInitAds(context: Context) {
        Logger.debug("DDP_ COU_ handleInitAds")
        if (!AppSettings.getInstance(context).isPremium()) {

            // Give WebView a separate data directory in secondary processes
            try {
                // From API 28 a WebView data directory can belong to only one process, so any
                // process whose name differs from the package name gets its own suffix. The suffix
                // has to be set before that process creates a WebView.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    val processName = Application.getProcessName()
                    val pkgName: String = context.packageName
                    if (pkgName != processName) WebView.setDataDirectorySuffix(processName)
                }
            } catch (e: Exception) {
                Logger.error("Err:" + e.localizedMessage)
            }
            if (AppSettings.getInstance(context).isAdsEnabled()) {
                initAppodeal(context)
            }
        }
    }

    /**
     * Detaches the inline native view and unregisters its ad without destroying it, unlike
     * closeNativeBanner, so showNativeAd can add the same view again. Any other bannerType closes
     * the standard banner.
     */
    fun hideBanner(activity: AppCompatActivity) {
        try {
            Logger.debug("ADL_3 hideBanner bannerType=$bannerType")
            if (bannerType == 2) {
                nativeAdView?.parent?.let {
                    (nativeAdView!!.parent as ViewGroup).removeView(nativeAdView)
                }
                nativeAdView?.unregisterView()
            } else {
                closeBanner(activity)
            }
        } catch (e: Exception) {
            Logger.error("ADL_ err:" + e.localizedMessage)
        }
    }

    /**
     * Detaches and unregisters the PIP view but keeps the object, so showNativePip can add it
     * again.
     */
    fun hidePipBanner() {
        try {
            Logger.debug("ADL_3 hidePIPBanner")
            pipNativeAdView?.parent?.let {
                (pipNativeAdView!!.parent as ViewGroup).removeView(pipNativeAdView)
            }
            pipNativeAdView?.unregisterView()
        } catch (e: Exception) {
            Logger.error("ADL_ err:" + e.localizedMessage)
        }
    }

    /**
     * The instance is created eagerly when the companion loads, and the synchronized block only
     * guards the read of the field.
     */
    companion object {
        private var instance: AdManager = AdManager()

        fun getInstance(): AdManager {
            synchronized(this) {
                return instance
            }
        }
    }
}
