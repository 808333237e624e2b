package com.appodeal.ads.adapters.bigo_ads.rewarded

import com.appodeal.ads.adapters.bigo_ads.unified.BigoUnifiedLoadListener
import com.appodeal.ads.unified.UnifiedRewardedCallback
import sg.bigo.ads.api.RewardVideoAd

internal class BigoRewardedLoadListener(
    private val owner: BigoRewarded,
    private val callback: UnifiedRewardedCallback,
) : BigoUnifiedLoadListener<RewardVideoAd>(callback) {

    /**
     * Stores the loaded ad on the owner and reports the load.
     */
    override fun onAdLoaded(ad: RewardVideoAd) {
        owner.rewardVideoAd = ad
        callback.onAdLoaded()
    }
}
