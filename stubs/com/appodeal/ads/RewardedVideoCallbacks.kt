// Stand-in for the Appodeal SDK's rewarded video callback interface (com.appodeal.ads.RewardedVideoCallbacks),
// with the methods AdManager implements. The stand-in SDK never calls them.
package com.appodeal.ads

interface RewardedVideoCallbacks {
    fun onRewardedVideoClicked()
    fun onRewardedVideoClosed(finished: Boolean)
    fun onRewardedVideoExpired()
    fun onRewardedVideoFailedToLoad()
    fun onRewardedVideoFinished(amount: Double, name: String)
    fun onRewardedVideoLoaded(isPrecache: Boolean)
    fun onRewardedVideoShowFailed()
    fun onRewardedVideoShown()
}
