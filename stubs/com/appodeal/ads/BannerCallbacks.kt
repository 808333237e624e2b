// Stand-in for the Appodeal SDK's banner callback interface (com.appodeal.ads.BannerCallbacks), with
// the methods AdManager implements. The stand-in SDK never calls them.
package com.appodeal.ads

interface BannerCallbacks {
    fun onBannerClicked()
    fun onBannerExpired()
    fun onBannerFailedToLoad()
    fun onBannerLoaded(height: Int, isPrecache: Boolean)
    fun onBannerShowFailed()
    fun onBannerShown()
}
