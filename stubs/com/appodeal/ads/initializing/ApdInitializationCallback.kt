// Stand-in for the Appodeal SDK's initialization callback (com.appodeal.ads.initializing.ApdInitializationCallback),
// with the method AdManager implements. The stand-in SDK never initializes, so it never calls it.
package com.appodeal.ads.initializing

interface ApdInitializationCallback {
    fun onInitializationFinished(errors: List<ApdInitializationError?>?)
}
