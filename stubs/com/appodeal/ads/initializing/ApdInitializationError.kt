// Stand-in for the Appodeal SDK's initialization error (com.appodeal.ads.initializing.ApdInitializationError):
// AdManager only names the type in ApdInitializationCallback and logs its instances.
package com.appodeal.ads.initializing

class ApdInitializationError(message: String) : Exception(message)
