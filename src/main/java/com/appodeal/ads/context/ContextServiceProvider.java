package com.appodeal.ads.context;

import stdlib.LazyFactory;

import kotlin.Lazy;

public abstract class ContextServiceProvider {

    /**
     * Created on the first getValue call and shared after that.
     */
    public static final Lazy<ContextStore> lazyInstance = LazyFactory.create(ContextServiceProvider::createContextStore);

    public static ContextStore createContextStore() {
        return new ContextStore();
    }
}
