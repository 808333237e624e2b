/*
 * Adapts a Meta Audience Network rewarded video to the unified rewarded interface. load creates a
 * RewardedVideoAd for the placement in the application context, keeps it in the public
 * rewardedVideoAd field and attaches a listener built from the rewarded callback. show checks that
 * field before going ahead, and onDestroy destroys and clears it. Since onDestroy nulls the field,
 * show after destroy, or before any load, reports a failure.
 */
package com.appodeal.ads.adapters.meta.rewarded_video;

import android.app.Activity;

import com.AdStubs;
import com.appodeal.ads.AdUnitParams;
import com.appodeal.ads.ShowError;
import com.appodeal.ads.adapters.meta.MetaAdUnitParams;
import com.appodeal.ads.modules.common.internal.context.ContextProvider;
import com.appodeal.ads.unified.UnifiedAdCallback;
import com.appodeal.ads.unified.UnifiedAdParams;
import com.appodeal.ads.unified.UnifiedFullscreenAdCallback;
import com.appodeal.ads.unified.UnifiedRewarded;
import com.appodeal.ads.unified.UnifiedRewardedCallback;
import com.appodeal.ads.unified.UnifiedRewardedParams;
import com.facebook.ads.RewardedVideoAd;

public final class MetaRewardedVideoAdapter extends UnifiedRewarded {

    public RewardedVideoAd rewardedVideoAd;

    @Override
    public void load(
            ContextProvider context,
            UnifiedAdParams params,
            AdUnitParams adUnitParams,
            UnifiedAdCallback callback) {
        // These casts require the rewarded variants of params and callback; other types throw
        // ClassCastException.
        UnifiedRewardedParams rewardedParams = (UnifiedRewardedParams) params;
        MetaAdUnitParams metaAdUnitParams = (MetaAdUnitParams) adUnitParams;
        UnifiedRewardedCallback rewardedCallback = (UnifiedRewardedCallback) callback;
        rewardedVideoAd = new RewardedVideoAd(context.getApplicationContext(), metaAdUnitParams.placementId);
        // As with the interstitial, the listener receives only the callback.
        MetaRewardedAdListener adListener = new MetaRewardedAdListener(rewardedCallback);

        rewardedVideoAd.buildLoadAdConfig().withAdListener(adListener).build();
        AdStubs.onLoad();
    }

    @Override
    public void onDestroy() {
        // The null check makes onDestroy harmless before load or when repeated; nulling the field
        // makes a later show fail.
        if (rewardedVideoAd != null) {
            rewardedVideoAd.destroy();
            rewardedVideoAd = null;
        }
    }

    @Override
    public void show(Activity activity, UnifiedFullscreenAdCallback callback) {
        UnifiedRewardedCallback rewardedCallback = (UnifiedRewardedCallback) callback;
        // All three conditions must hold: the ad exists, has loaded and is not invalidated;
        // checking null first keeps the other calls off a null field.
        if (rewardedVideoAd != null &&
                rewardedVideoAd.isAdLoaded() && !rewardedVideoAd.isAdInvalidated()) {
            AdStubs.onShow();
        } else {
            // Whichever check failed, the callback gets the same ErrorDuringShow error.
            rewardedCallback.onAdShowFailed(ShowError.NetworkShowError.ErrorDuringShow.INSTANCE);
        }
    }
}
