/*
 * Builds a MobileFuse banner for the current resumed activity and attaches a listener that reports
 * to the unified banner callback. The ad is kept in a field until onDestroy releases it.
 */
package com.appodeal.ads.adapters.mobilefuse.banner

import com.TryRoom
import com.appodeal.ads.adapters.mobilefuse.MobileFuseAdUnitParams
import com.appodeal.ads.modules.common.internal.context.ContextProvider
import com.appodeal.ads.networking.LoadingError
import com.appodeal.ads.unified.UnifiedBanner
import com.appodeal.ads.unified.UnifiedBannerCallback
import com.appodeal.ads.unified.UnifiedBannerParams
import com.mobilefuse.sdk.MobileFuseBannerAd

class MobileFuseBanner : UnifiedBanner<MobileFuseAdUnitParams>() {

    @JvmField
    var bannerAd: MobileFuseBannerAd? = null

    override fun load(
        contextProvider: ContextProvider,
        params: UnifiedBannerParams,
        adUnitParams: MobileFuseAdUnitParams,
        callback: UnifiedBannerCallback
    ) {
        val resumedActivity = contextProvider.resumedActivity
        // A banner can't be built without a resumed activity, so this case reports no-fill and
        // leaves bannerAd unchanged.
        if (resumedActivity == null) {
            callback.onAdLoadFailed(LoadingError.NoFill)
            return
        }
        // The chosen size goes to both the ad and the listener, so they agree on the banner's
        // dimensions.
        val adSize = if (params.needLeaderBoard(resumedActivity)) {
            MobileFuseBannerAd.AdSize.BANNER_728x90
        } else {
            MobileFuseBannerAd.AdSize.BANNER_320x50
        }
        bannerAd = MobileFuseBannerAd(
            resumedActivity,
            adUnitParams.placementId,
            adSize
        ).apply {
            setAutorefreshEnabled(false)
            // The listener gets the ad instance itself along with the callback.
            setListener(MobileFuseBannerListener(callback, this, adSize))
            setMuted(adUnitParams.isMuted)
            TryRoom.DianePie()
        }
    }

    override fun onDestroy() {
        // Clearing the field after destroy makes a second onDestroy call do nothing.
        bannerAd?.destroy()
        bannerAd = null
    }
}
