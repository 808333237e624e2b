/*
 * Lazily creates one shared ContextRegistry wrapped around AppContextHolder.instance, building it
 * on first access and reusing it afterwards.
 */
package com.appodeal.ads.context;

import kotlin.LazyKt;

import kotlin.Lazy;

public abstract class ContextFactory {

    public static final Lazy<ContextRegistry> lazyInstance = LazyKt.lazy(ContextFactory::createContextRegistry);

    /**
     * AppContextHolder.instance is read when this runs, not when the class loads.
     */
    public static ContextRegistry createContextRegistry() {
        return new ContextRegistry(AppContextHolder.instance);
    }
}
