/*
 * Lazily creates one shared ContextStore on first access through lazyInstance and returns the same
 * store afterwards.
 */
package com.appodeal.ads.context;

import kotlin.LazyKt;

import kotlin.Lazy;

public abstract class ContextServiceProvider {

    public static final Lazy<ContextStore> lazyInstance = LazyKt.lazy(ContextServiceProvider::createContextStore);

    /**
     * Calling this directly yields a fresh store, not the cached one.
     */
    public static ContextStore createContextStore() {
        return new ContextStore();
    }
}
