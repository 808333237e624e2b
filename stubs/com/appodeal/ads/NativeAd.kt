// Stand-in for the Appodeal SDK's native ad (com.appodeal.ads.NativeAd). The stand-in SDK never
// hands one out (Appodeal.getNativeAds returns an empty list); only the member AdManager calls.
package com.appodeal.ads

import android.content.Context

interface NativeAd {
    fun canShow(context: Context, placement: String): Boolean
}
