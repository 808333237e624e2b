/*
 * Passes Bidon banner events on to Appodeal's UnifiedBannerCallback and takes the loaded view from
 * the owning BidonBannerAdapter. Auction data is tracked before load success or failure is
 * reported. Both loads and paid revenue go through trackAd.
 */
package com.appodeal.ads.adapters.bidon.banner

import com.appodeal.ads.ShowError
import com.appodeal.ads.adapters.bidon.ext.toUnifiedError
import com.appodeal.ads.adapters.bidon.ext.trackAd
import com.appodeal.ads.adapters.bidon.ext.trackAuction
import com.appodeal.ads.unified.UnifiedBannerCallback
import org.bidon.sdk.ads.Ad
import org.bidon.sdk.ads.AuctionInfo
import org.bidon.sdk.ads.banner.BannerListener
import org.bidon.sdk.config.BidonError
import org.bidon.sdk.logs.analytic.AdValue

internal class BidonBannerListener(
    private val adapter: BidonBannerAdapter,
    private val callback: UnifiedBannerCallback
) : BannerListener {

    override fun onAdClicked(ad: Ad) {
    }

    override fun onAdExpired(ad: Ad) {
        callback.onAdExpired()
    }

    override fun onAdLoadFailed(demandAd: AuctionInfo?, bidonError: BidonError) {
        // A failed load can arrive without auction info; in that case tracking is skipped but the
        // failure is still reported.
        if (demandAd != null) {
            trackAuction(demandAd)
        }
        callback.onAdLoadFailed(bidonError.toUnifiedError())
    }

    override fun onAdLoaded(ad: Ad, demandAd: AuctionInfo) {
        // If the adapter has no view, or the view has no size, this returns silently and the
        // callback never hears about the load.
        val bannerView = adapter.bannerView ?: return
        val bannerSize = bannerView.adSize ?: return

        trackAuction(demandAd)
        trackAd(ad, null, false)

        callback.onAdLoaded(bannerView, bannerSize.heightDp)
    }

    override fun onAdShowFailed(error: BidonError) {
        // The Bidon error's toString() becomes the message of the network show error.
        callback.onAdShowFailed(ShowError.NetworkShowError.ErrorOnCallback(error.toString()))
    }

    override fun onAdShown(ad: Ad) {
    }

    override fun onRevenuePaid(ad: Ad, value: AdValue) {
        // onAdLoaded passes null and false to trackAd, while revenue events pass the AdValue and
        // true.
        trackAd(ad, value, true)
    }
}
