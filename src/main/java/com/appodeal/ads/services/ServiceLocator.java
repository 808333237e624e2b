/*
 * Keeps one lazily created ServiceRegistry in serviceLazy and exposes it through two more lazies.
 * primaryServiceLazy and secondaryServiceLazy both resolve to serviceLazy's value, so all three
 * yield the same registry instance.
 */
package com.appodeal.ads.services;

import kotlin.LazyKt;

import kotlin.Lazy;

public abstract class ServiceLocator {

    public static final Lazy<ServiceRegistry> primaryServiceLazy = LazyKt.lazy(ServiceLocator::getPrimaryService);
    public static final Lazy<ServiceRegistry> secondaryServiceLazy = LazyKt.lazy(ServiceLocator::getSecondaryService);

    public static final Lazy<ServiceRegistry> serviceLazy = LazyKt.lazy(ServiceLocator::createService);

    /**
     * Resolving the primary or secondary lazy first triggers creation of the shared registry
     * through serviceLazy.
     */
    public static ServiceRegistry getPrimaryService() {
        return serviceLazy.getValue();
    }

    public static ServiceRegistry getSecondaryService() {
        return serviceLazy.getValue();
    }

    /**
     * A direct call builds a registry outside the shared one.
     */
    public static ServiceRegistry createService() {
        return new ServiceRegistry();
    }
}
