/*
 * Lazily creates one shared ServicesComponent on first access and hands back the same instance on
 * every later getValue.
 */
package com.appodeal.ads.services;

import kotlin.LazyKt;

import kotlin.Lazy;

public abstract class ServicesProvider {

    public static final Lazy<ServicesComponent> lazyInstance = LazyKt.lazy(ServicesProvider::createServicesComponent);

    /**
     * Each direct call creates a separate component.
     */
    public static ServicesComponent createServicesComponent() {
        return new ServicesComponent();
    }
}
