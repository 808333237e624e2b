/*
 * Passes AppLovin MAX rewarded-ad events on to a UnifiedRewardedCallback. The shared event
 * handling comes from BaseAdListener, which gets the same callback and the country code. The
 * reward event does nothing here.
 */
package com.appodeal.ads.adapters.applovin_max.rewarded_video

import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxReward
import com.applovin.mediation.MaxRewardedAdListener
import com.appodeal.ads.adapters.applovin_max.BaseAdListener
import com.appodeal.ads.unified.UnifiedRewardedCallback

internal class RewardedAdListener(
    private val callback: UnifiedRewardedCallback,
    countryCode: String
) : BaseAdListener(callback, countryCode),
    MaxRewardedAdListener {

    override fun onUserRewarded(ad: MaxAd, reward: MaxReward) {
    }
}
