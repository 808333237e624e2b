/*
 * Turns the result of a DT Exchange ad-spot request into a banner load outcome. If the spot is
 * ready and its selected controller is an ad-view controller, that controller is bound to the
 * pre-sized FrameLayout from the banner loader and the view is reported as loaded. Otherwise the
 * load is reported as no fill.
 */
package com.appodeal.ads.adapters.dtexchange.banner

import android.widget.FrameLayout
import com.appodeal.ads.adapters.dtexchange.unified.DtExchangeUnifiedListener
import com.appodeal.ads.networking.LoadingError
import com.appodeal.ads.unified.UnifiedBannerCallback
import com.fyber.inneractive.sdk.external.InneractiveAdSpot
import com.fyber.inneractive.sdk.external.InneractiveAdViewUnitController

internal class DtBannerSpotRequestListener(
    private val callback: UnifiedBannerCallback,
    private val bannerView: FrameLayout,
    private val size: Pair<Int, Int>,
) : DtExchangeUnifiedListener(callback) {

    override fun onInneractiveSuccessfulAdRequest(adSpot: InneractiveAdSpot?) {
        val adController =
            if (adSpot?.isReady == true) adSpot.selectedUnitController
            else null

        if (adController is InneractiveAdViewUnitController) {
            adController.bindView(bannerView)
            // The bound view is reported as loaded, with its height in dp.
            callback.onAdLoaded(bannerView, size.second)
            return
        }

        // This is reached when adSpot is null, not ready, or holds a different controller type.
        callback.onAdLoadFailed(LoadingError.NoFill)
    }
}
