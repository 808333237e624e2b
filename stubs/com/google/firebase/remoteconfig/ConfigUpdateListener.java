// Stand-in for Firebase Remote Config's real-time update listener
// (com.google.firebase.remoteconfig.ConfigUpdateListener), which MainActivity implements. The stand-in has
// no server, so no update ever arrives.
package com.google.firebase.remoteconfig;

public interface ConfigUpdateListener {
    void onUpdate(ConfigUpdate configUpdate);

    void onError(FirebaseRemoteConfigException error);
}
