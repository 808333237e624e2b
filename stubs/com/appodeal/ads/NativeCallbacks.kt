// Stand-in for the Appodeal SDK's native ad callback interface (com.appodeal.ads.NativeCallbacks), with
// the methods AdManager implements. The stand-in SDK never calls them.
package com.appodeal.ads

interface NativeCallbacks {
    fun onNativeClicked(p0: NativeAd?)
    fun onNativeExpired()
    fun onNativeFailedToLoad()
    fun onNativeLoaded()
    fun onNativeShowFailed(p0: NativeAd?)
    fun onNativeShown(p0: NativeAd?)
}
