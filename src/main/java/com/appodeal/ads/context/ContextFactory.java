package com.appodeal.ads.context;

import stdlib.LazyFactory;

import kotlin.Lazy;

public abstract class ContextFactory {

    /**
     * Created on the first getValue call and shared after that.
     */
    public static final Lazy<ContextRegistry> lazyInstance = LazyFactory.create(ContextFactory::createContextRegistry);

    public static ContextRegistry createContextRegistry() {
        // Reads AppContextHolder.instance at first access, not when the class loads.
        return new ContextRegistry(AppContextHolder.instance);
    }
}
