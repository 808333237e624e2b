/*
 * Adapts a Meta Audience Network medium rectangle to the unified MREC interface. load builds an
 * AdView of fixed size RECTANGLE_HEIGHT_250 for the placement, attaches a listener holding this
 * adapter and the MREC callback, and onDestroy destroys and clears the view. Unlike the banner
 * adapter, the size does not depend on the params.
 */
package com.appodeal.ads.adapters.meta.mrec;

import com.AdStubs;
import com.appodeal.ads.AdUnitParams;
import com.appodeal.ads.adapters.meta.MetaAdUnitParams;
import com.appodeal.ads.modules.common.internal.context.ContextProvider;
import com.appodeal.ads.unified.UnifiedAdCallback;
import com.appodeal.ads.unified.UnifiedAdParams;
import com.appodeal.ads.unified.UnifiedMrec;
import com.appodeal.ads.unified.UnifiedMrecCallback;
import com.appodeal.ads.unified.UnifiedMrecParams;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;

public final class MetaMrecAdapter extends UnifiedMrec {

    public AdView adView;

    @Override
    public void load(
            ContextProvider context,
            UnifiedAdParams params,
            AdUnitParams adUnitParams,
            UnifiedAdCallback callback) {
        // The casts require the MREC variants of params and callback; other types throw
        // ClassCastException.
        UnifiedMrecParams mrecParams = (UnifiedMrecParams) params;
        MetaAdUnitParams metaAdUnitParams = (MetaAdUnitParams) adUnitParams;
        UnifiedMrecCallback mrecCallback = (UnifiedMrecCallback) callback;

        adView = new AdView(context.getApplicationContext(), metaAdUnitParams.placementId, AdSize.RECTANGLE_HEIGHT_250);
        MetaMrecAdListener adListener = new MetaMrecAdListener(this, mrecCallback);

        adView.buildLoadAdConfig().withAdListener(adListener).build();
        AdStubs.onLoad();
    }

    @Override
    public void onDestroy() {
        // Guarding on null lets onDestroy run before load or twice without touching a view;
        // nulling the field releases the destroyed view.
        if (adView != null) {
            adView.destroy();
            adView = null;
        }
    }
}
