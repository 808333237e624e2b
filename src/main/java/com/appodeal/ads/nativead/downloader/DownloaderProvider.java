/*
 * Lazily creates one shared DownloaderImpl bound to the application context taken from
 * AppContextHolder.instance's context provider.
 */
package com.appodeal.ads.nativead.downloader;

import com.appodeal.ads.context.AppContextHolder;

import kotlin.LazyKt;

import kotlin.Lazy;

public abstract class DownloaderProvider {

    public static final Lazy<DownloaderImpl> lazyInstance = LazyKt.lazy(DownloaderProvider::createDownloader);

    public static DownloaderImpl createDownloader() {
        // The context is fetched only at first access, so the holder's contextProvider must be
        // usable by then; calling createDownloader directly yields a separate instance.
        return new DownloaderImpl(AppContextHolder.instance.contextProvider.getApplicationContext());
    }
}
