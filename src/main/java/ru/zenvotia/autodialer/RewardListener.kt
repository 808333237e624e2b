package ru.zenvotia.autodialer

import android.app.Activity
import h2.o_2
import logging.Logger
import y2.b_2

// Listener called when the user has earned the reward
class RewardListener(private val activity: Activity): o_2 {
    override fun a(rewardItem: b_2) {
        Logger.log("TGG_ The user earned the reward.")
        val rewardAmount = rewardItem.getAmount() // How much reward the user got.
        val rewardType = rewardItem.getType() // What type of reward the user got.

        // Same handling as RewardedEventListener.onRewarded: stop the timer, then focus the
        // balloon button.
        AddItemActivity.AdHelper.stopClickTimer()

        Logger.log("QEE_ onRewarded rewardItem=" + rewardItem.getType() + "  , " + rewardItem.getAmount())
        AddItemActivity.AdHelper.focusOnBalloonButton(activity, true)
    }
}
