/*
 * Shows a MAX rewarded ad from a coroutine: it waits in awaitAd, then signals AdShowHook.
 */
package com.appodeal.ads.adapters.applovin_max.rewarded_video

import com.AdShowHook
import com.applovin.mediation.ads.MaxRewardedAd
import com.appodeal.ads.adapters.applovin_max.MaxAdapter
import com.appodeal.ads.adapters.applovin_max.mediation.awaitAd

internal suspend fun MaxRewardedAd?.showRewardedAd(adapter: MaxAdapter) {
    // checkNotNull throws IllegalStateException on a null receiver, so nothing is awaited or
    // signalled.
    checkNotNull(this)
    awaitAd(adapter.callback)
    AdShowHook.onAdReady()
}
