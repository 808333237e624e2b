/*
 * Loads a DT Exchange banner: it picks a dp size, creates a FrameLayout sized in pixels, and
 * builds an ad spot whose listener binds the served ad into that view. The spot is kept in a field
 * so that onDestroy can free the selected controller and then the spot.
 */
package com.appodeal.ads.adapters.dtexchange.banner

import android.view.ViewGroup
import android.widget.FrameLayout
import com.TryRoom
import com.appodeal.ads.adapters.dtexchange.DtExchangeAdUnitParams
import com.appodeal.ads.modules.common.internal.context.ContextProvider
import com.appodeal.ads.networking.LoadingError
import com.appodeal.ads.unified.UnifiedAdUtils
import com.appodeal.ads.unified.UnifiedBanner
import com.appodeal.ads.unified.UnifiedBannerCallback
import com.appodeal.ads.unified.UnifiedBannerParams
import com.fyber.inneractive.sdk.external.InneractiveAdSpot
import com.fyber.inneractive.sdk.external.InneractiveAdViewUnitController
import kotlin.math.roundToInt

class DtExchangeBanner : UnifiedBanner<DtExchangeAdUnitParams>() {

    private var adSpot: InneractiveAdSpot? = null

    override fun load(
        contextProvider: ContextProvider,
        adTypeParams: UnifiedBannerParams,
        adUnitParams: DtExchangeAdUnitParams,
        callback: UnifiedBannerCallback,
    ) {
        // Without a resumed activity no view can be built, so the load fails at once.
        val activity = contextProvider.resumedActivity
            ?: return callback.onAdLoadFailed(LoadingError.InternalError)

        // The pair is width to height, in dp.
        val size: Pair<Int, Int> =
            if (adTypeParams.needLeaderBoard(activity)) 728 to 90
            else 320 to 50

        val bannerView = FrameLayout(activity).apply {
            // The dp values are converted to pixels; at density 2.0, for example, 320 x 50 becomes
            // 640 x 100.
            layoutParams = ViewGroup.LayoutParams(
                (UnifiedAdUtils.getScreenDensity(activity) * size.first.toFloat()).roundToInt(),
                (UnifiedAdUtils.getScreenDensity(activity) * size.second.toFloat()).roundToInt()
            )
        }

        //region building InneractiveAdSpot
        val requestListener =
            DtBannerSpotRequestListener(
                callback = callback,
                bannerView = bannerView,
                size = size,
            )

        adSpot = adUnitParams
            .buildSpot()
            .apply {
                setRequestListener(requestListener)
                // This registers the ad-view controller, which the listener's type check expects
                // as the selected controller.
                addUnitController(InneractiveAdViewUnitController())
                requestAd(adUnitParams.build())
                TryRoom.DianePie()
            }
        //endregion
    }

    override fun onDestroy() {
        // The controller is released before the spot that holds it, and the field is then cleared
        // so that a repeat call does nothing.
        adSpot?.selectedUnitController?.destroy()
        adSpot?.destroy()
        adSpot = null
    }
}
