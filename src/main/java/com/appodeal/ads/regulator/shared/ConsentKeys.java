/*
 * Supplies, through a lazily built shared array, three pairs that each link a consent framework
 * label to a key string.
 */
package com.appodeal.ads.regulator.shared;

import kotlin.LazyKt;
import kotlin.TuplesKt;

import kotlin.Lazy;
import kotlin.Pair;

public abstract class ConsentKeys {

    public static final Lazy<Pair<String, String>[]> consentKeysLazy = LazyKt.lazy(ConsentKeys::createConsentKeys);

    @SuppressWarnings("unchecked")
    public static Pair<String, String>[] createConsentKeys() {
        return new Pair[]{
                TuplesKt.to("IAB_TCF_V1.1", "IABConsent_"),
                TuplesKt.to("IAB_TCF_V2.2", "IABTCF_"),
                TuplesKt.to("IAB_US_PRIVACY", "IABUSPrivacy_String")
        };
    }
}
