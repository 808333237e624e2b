package com.appodeal.ads.services;

import stdlib.LazyFactory;

import kotlin.Lazy;

public abstract class ServicesProvider {

    public static final Lazy<ServicesComponent> lazyInstance = LazyFactory.create(ServicesProvider::createServicesComponent);

    public static ServicesComponent createServicesComponent() {
        return new ServicesComponent();
    }
}
