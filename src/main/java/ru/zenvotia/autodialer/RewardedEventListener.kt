package ru.zenvotia.autodialer

import android.app.Activity
import com.yandex.mobile.ads.common.AdError
import com.yandex.mobile.ads.common.ImpressionData
import com.yandex.mobile.ads.rewarded.Reward
import com.yandex.mobile.ads.rewarded.RewardedAdEventListener
import logging.Logger

// Слушатель событий для отображения рекламы и взаимодействия с пользователем
// события показа, отображения или клика по рекламе объявления.
class RewardedEventListener(private val activity: Activity): RewardedAdEventListener {
    /**
     * Every event stops the click timer; only dismissal starts it again.
     */
    override fun onAdShown() {
        AddItemActivity.AdHelper.stopClickTimer()
    }

    override fun onAdFailedToShow(error: AdError) {
        AddItemActivity.AdHelper.stopClickTimer()
    }

    /**
     * Detach this listener while the stored ad can still be read, then clear it, and only then
     * restart the timer.
     */
    override fun onAdDismissed() {
        AddItemActivity.AdHelper.stopClickTimer()
        AddItemActivity.getRewardedAd()?.setAdEventListener(null)
        AddItemActivity.setRewardedAd(null)
        AddItemActivity.AdHelper.startClickTimer()
    }

    override fun onAdClicked() {
        AddItemActivity.AdHelper.stopClickTimer()
    }

    override fun onAdImpression(impressionData: ImpressionData?) {
        AddItemActivity.AdHelper.stopClickTimer()
    }

    /**
     * Mirrors RewardListener: stop the timer, log, focus the balloon button.
     */
    override fun onRewarded(rewardItem: Reward) {
        val rewardAmount = rewardItem.getAmount() // How much reward the user got.
        val rewardType = rewardItem.getType() // What type of reward the user got.

        AddItemActivity.AdHelper.stopClickTimer()

        Logger.log("QEE_ onRewarded rewardItem=" + rewardItem.getType() + "  , " + rewardItem.getAmount())
        AddItemActivity.AdHelper.focusOnBalloonButton(activity, true)
    }
}
