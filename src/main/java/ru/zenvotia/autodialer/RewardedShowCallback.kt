/*
 * Logs k_2 events. b also clears AddItemActivity's stored rewarded interstitial ad, while c and e
 * only log.
 */
package ru.zenvotia.autodialer

import h2.a_2
import h2.k_2
import logging.Logger

class RewardedShowCallback: k_2() {
    override fun b() {
        Logger.log("TGG_ Ad was dismissed.")
        AddItemActivity.setRewardedInterstitialAd(null)
    }

    override fun c(adError: a_2) {
        Logger.log("TGG_ Ad failed to show.")
    }

    override fun e() {
        Logger.log("TGG_ Ad was shown.")
    }

}
