// Stand-in for Firebase Remote Config's Kotlin accessors (com.google.firebase.remoteconfig.remoteConfig and
// remoteConfigSettings from firebase-config, which no registry here serves), as MainActivity calls them.
package com.google.firebase.remoteconfig

import com.google.firebase.Firebase

/** The app's one FirebaseRemoteConfig. */
val Firebase.remoteConfig: FirebaseRemoteConfig
    get() = FirebaseRemoteConfig.getInstance()

/** Builds settings with the given block applied to a fresh builder. */
fun remoteConfigSettings(init: FirebaseRemoteConfigSettings.Builder.() -> Unit): FirebaseRemoteConfigSettings {
    val builder = FirebaseRemoteConfigSettings.Builder()
    builder.init()
    return builder.build()
}
