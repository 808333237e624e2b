// Stand-in for com.google.firebase.Firebase (firebase-common's Kotlin entry object, which no registry here
// serves): the receiver of the Firebase Remote Config stand-in's `Firebase.remoteConfig` accessor.
package com.google.firebase

object Firebase
