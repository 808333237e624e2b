package com.appodeal.ads.adapters.bigo_ads.rewarded

import com.appodeal.ads.adapters.bigo_ads.unified.BigoUnifiedLoadListener
import com.appodeal.ads.unified.UnifiedRewardedCallback
import sg.bigo.ads.api.RewardVideoAd

internal class BigoRewardedLoadListener(
    private val owner: BigoRewarded,
    callback: UnifiedRewardedCallback,
) : BigoUnifiedLoadListener<RewardVideoAd>(callback) {

    /**
     * Stores the loaded ad on the owner; nothing else happens here.
     */
    override fun onAdLoaded(ad: RewardVideoAd) {
        owner.rewardVideoAd = ad
    }
}
