/*
 * Holds one lazily created BidonComponent: lazyInstance builds it on first getValue, using
 * Kotlin's default synchronized lazy, and returns that same object afterwards.
 */
package com.appodeal.ads.bidon;

import kotlin.LazyKt;

import kotlin.Lazy;

public abstract class BidonFactory {

    public static final Lazy<BidonComponent> lazyInstance = LazyKt.lazy(BidonFactory::createBidonComponent);

    /**
     * Each direct call makes a new component, apart from the cached one.
     */
    public static BidonComponent createBidonComponent() {
        return new BidonComponent();
    }
}
