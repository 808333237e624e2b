// Stand-in for Firebase Remote Config's listener registration
// (com.google.firebase.remoteconfig.ConfigUpdateListenerRegistration), which addOnConfigUpdateListener
// returns; remove() takes the listener off again.
package com.google.firebase.remoteconfig;

public interface ConfigUpdateListenerRegistration {
    void remove();
}
