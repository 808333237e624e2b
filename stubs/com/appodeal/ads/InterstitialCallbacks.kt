// Stand-in for the Appodeal SDK's interstitial callback interface (com.appodeal.ads.InterstitialCallbacks),
// with the methods AdManager implements. The stand-in SDK never calls them.
package com.appodeal.ads

interface InterstitialCallbacks {
    fun onInterstitialClicked()
    fun onInterstitialClosed()
    fun onInterstitialExpired()
    fun onInterstitialFailedToLoad()
    fun onInterstitialLoaded(isPrecache: Boolean)
    fun onInterstitialShowFailed()
    fun onInterstitialShown()
}
