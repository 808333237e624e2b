// Stand-in for the Appodeal ads SDK entry point (com.appodeal.ads.Appodeal), which no registry here
// serves. It is an ad service that never has an ad: nothing is ever loaded, initialized or showable,
// so the app's own code hides its ad containers. Only the members AdManager calls.
package com.appodeal.ads

import android.app.Activity
import android.content.Context

object Appodeal {
    const val INTERSTITIAL = 3
    const val BANNER = 4
    const val BANNER_VIEW = 64
    const val REWARDED_VIDEO = 128
    const val NATIVE = 512

    /** No ad of any type is ever ready to show. */
    @JvmStatic
    fun canShow(adTypes: Int, placement: String): Boolean = false

    /** No ad of any type is ever loaded. */
    @JvmStatic
    fun isLoaded(adTypes: Int): Boolean = false

    /** The ad service is never initialized. */
    @JvmStatic
    fun isInitialized(adTypes: Int): Boolean = false

    /** A cache request finds no ad; nothing is loaded. */
    @JvmStatic
    @JvmOverloads
    fun cache(activity: Activity, adTypes: Int, count: Int = 1) {
    }

    /** No ad is ever on screen, so there is nothing to hide. */
    @JvmStatic
    fun hide(activity: Activity, adTypes: Int) {
    }

    /** An empty banner view: it stays blank because no banner ever loads. */
    @JvmStatic
    fun getBannerView(context: Context): BannerView = BannerView(context)

    /** The callbacks are taken and never called: no native ad loads, shows or fails here. */
    @JvmStatic
    fun setNativeCallbacks(callbacks: NativeCallbacks?) {
    }

    /** The callbacks are taken and never called: no rewarded video loads, shows or fails here. */
    @JvmStatic
    fun setRewardedVideoCallbacks(callbacks: RewardedVideoCallbacks?) {
    }

    /** No native ad is ever available. */
    @JvmStatic
    fun getNativeAds(count: Int): List<NativeAd> = emptyList()
}
