/*
 * Forwards d_2 callbacks to AddItemActivity. a clears the stored rewarded interstitial ad and
 * stops the click timer, while b stores the given ad, stops the timer and shows it.
 */
package ru.zenvotia.autodialer

import androidx.appcompat.app.AppCompatActivity
import h2.l_2
import logging.Logger
import y2.c_2
import y2.d_2

class RewardedLoadCallback(private val activity: AppCompatActivity) : d_2() {
    override fun a(errorAd: l_2) {
        Logger.log("TGG_" + errorAd.c())
        AddItemActivity.setRewardedInterstitialAd(null)
        AddItemActivity.AdHelper.stopClickTimer()
    }

    override fun b(rewardedAd: c_2) {
        AddItemActivity.setRewardedInterstitialAd(rewardedAd)
        Logger.log("TGG_ Ad was loaded.")
        AddItemActivity.AdHelper.stopClickTimer()
        AddItemActivity.AdHelper.showRewardedAd(activity)
    }
}
