/*
 * Prepares a Meta Audience Network banner for the unified banner interface. load casts the generic
 * arguments to their banner types, picks a height-90 or height-50 size, builds an AdView for the
 * placement in the application context and attaches a listener through the load config builder.
 * The view and size live in public fields that load sets and onDestroy clears, so they are null
 * before load and after destroy.
 */
package com.appodeal.ads.adapters.meta.banner;

import android.content.Context;

import com.AdStubs;
import com.appodeal.ads.AdUnitParams;
import com.appodeal.ads.adapters.meta.MetaAdUnitParams;
import com.appodeal.ads.modules.common.internal.context.ContextProvider;
import com.appodeal.ads.unified.UnifiedAdCallback;
import com.appodeal.ads.unified.UnifiedAdParams;
import com.appodeal.ads.unified.UnifiedBanner;
import com.appodeal.ads.unified.UnifiedBannerCallback;
import com.appodeal.ads.unified.UnifiedBannerParams;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;

public final class MetaBannerAdapter extends UnifiedBanner {

    public AdView adView;
    public AdSize adSize;

    @Override
    public void load(
            ContextProvider context,
            UnifiedAdParams params,
            AdUnitParams adUnitParams,
            UnifiedAdCallback callback) {
        // These casts require the caller to pass the banner variants of params, ad unit params and
        // callback; any other type throws ClassCastException here.
        UnifiedBannerParams bannerParams = (UnifiedBannerParams) params;
        MetaAdUnitParams metaAdUnitParams = (MetaAdUnitParams) adUnitParams;
        UnifiedBannerCallback bannerCallback = (UnifiedBannerCallback) callback;
        Context applicationContext = context.getApplicationContext();

        // Example: when needLeaderBoard returns true for this context the size is
        // BANNER_HEIGHT_90, otherwise BANNER_HEIGHT_50, and the chosen size is kept in adSize as
        // well as given to the view.
        adSize = bannerParams.needLeaderBoard(applicationContext)
                ? AdSize.BANNER_HEIGHT_90
                : AdSize.BANNER_HEIGHT_50;
        adView = new AdView(applicationContext, metaAdUnitParams.placementId, adSize);
        // Unlike the interstitial and rewarded adapters, the banner listener receives this adapter
        // as well as the callback.
        MetaBannerAdListener adListener = new MetaBannerAdListener(this, bannerCallback);

        adView.buildLoadAdConfig().withAdListener(adListener).build();
        AdStubs.onLoad();
    }

    @Override
    public void onDestroy() {
        // The null check means onDestroy before load, or a second onDestroy, leaves the view
        // alone; clearing both fields drops the destroyed view and its size.
        if (adView != null) {
            adView.destroy();
            adView = null;
        }
        adSize = null;
    }
}
