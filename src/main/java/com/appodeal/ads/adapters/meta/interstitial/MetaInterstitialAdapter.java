/*
 * Adapts a Meta Audience Network interstitial to the unified interstitial interface. load creates
 * an InterstitialAd for the placement in the application context, stores it in the public
 * interstitialAd field and attaches a listener that reports to the interstitial callback. show
 * later checks that same field, and onDestroy destroys and clears it. Because onDestroy nulls the
 * field, a show after destroy, or before any load, takes the failure branch.
 */
package com.appodeal.ads.adapters.meta.interstitial;

import android.app.Activity;

import com.AdStubs;
import com.appodeal.ads.AdUnitParams;
import com.appodeal.ads.ShowError;
import com.appodeal.ads.adapters.meta.MetaAdUnitParams;
import com.appodeal.ads.modules.common.internal.context.ContextProvider;
import com.appodeal.ads.unified.UnifiedAdCallback;
import com.appodeal.ads.unified.UnifiedAdParams;
import com.appodeal.ads.unified.UnifiedFullscreenAdCallback;
import com.appodeal.ads.unified.UnifiedInterstitial;
import com.appodeal.ads.unified.UnifiedInterstitialCallback;
import com.appodeal.ads.unified.UnifiedInterstitialParams;
import com.facebook.ads.InterstitialAd;

public final class MetaInterstitialAdapter extends UnifiedInterstitial {

    public InterstitialAd interstitialAd;

    @Override
    public void load(
            ContextProvider context,
            UnifiedAdParams params,
            AdUnitParams adUnitParams,
            UnifiedAdCallback callback) {
        // The casts require the interstitial variants of params and callback; other types throw
        // ClassCastException.
        UnifiedInterstitialParams interstitialParams = (UnifiedInterstitialParams) params;
        MetaAdUnitParams metaAdUnitParams = (MetaAdUnitParams) adUnitParams;
        UnifiedInterstitialCallback interstitialCallback = (UnifiedInterstitialCallback) callback;
        interstitialAd = new InterstitialAd(context.getApplicationContext(), metaAdUnitParams.placementId);
        // The listener gets only the callback, not this adapter.
        MetaInterstitialAdListener adListener = new MetaInterstitialAdListener(interstitialCallback);

        interstitialAd.buildLoadAdConfig().withAdListener(adListener).build();
        AdStubs.onLoad();
    }

    @Override
    public void onDestroy() {
        // Guarding on null lets onDestroy run before load or twice without touching an ad; nulling
        // the field makes a later show fail.
        if (interstitialAd != null) {
            interstitialAd.destroy();
            interstitialAd = null;
        }
    }

    @Override
    public void show(Activity activity, UnifiedFullscreenAdCallback callback) {
        UnifiedInterstitialCallback interstitialCallback = (UnifiedInterstitialCallback) callback;
        // Show goes ahead only when all three hold: the ad exists, has loaded and has not been
        // invalidated; the null test comes first, so the other two calls never run on a null
        // field.
        if (interstitialAd != null &&
                interstitialAd.isAdLoaded() && !interstitialAd.isAdInvalidated()) {
            AdStubs.onShow();
        } else {
            // Every failed check, whichever it was, is reported as the same ErrorDuringShow error
            // through the callback.
            interstitialCallback.onAdShowFailed(ShowError.NetworkShowError.ErrorDuringShow.INSTANCE);
        }
    }
}
