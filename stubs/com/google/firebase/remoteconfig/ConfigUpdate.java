// Stand-in for Firebase Remote Config's real-time update (com.google.firebase.remoteconfig.ConfigUpdate):
// the set of changed keys that MainActivity's ConfigUpdateListener reads.
package com.google.firebase.remoteconfig;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class ConfigUpdate {
    private final Set<String> updatedKeys;

    public ConfigUpdate(Set<String> updatedKeys) {
        this.updatedKeys = Collections.unmodifiableSet(new HashSet<>(updatedKeys));
    }

    public Set<String> getUpdatedKeys() {
        return updatedKeys;
    }
}
