/*
 * Handles rewarded ad loading for AddItemActivity. A failed load only stops the click timer, while
 * a loaded ad is stored, the timer stopped, and the ad shown in the given activity.
 */
package ru.zenvotia.autodialer

import androidx.appcompat.app.AppCompatActivity
import com.yandex.mobile.ads.common.AdRequestError
import com.yandex.mobile.ads.rewarded.RewardedAd
import com.yandex.mobile.ads.rewarded.RewardedAdLoadListener

class RewardedLoadListener(private val activity: AppCompatActivity) : RewardedAdLoadListener {
    override fun onAdFailedToLoad(adRequestError: AdRequestError) {
        AddItemActivity.AdHelper.stopClickTimer()
    }

    override fun onAdLoaded(rewardedAd: RewardedAd) {
        AddItemActivity.setRewardedAd(rewardedAd)
        AddItemActivity.AdHelper.stopClickTimer()
        AddItemActivity.AdHelper.showRewardedAd(activity)
    }
}
