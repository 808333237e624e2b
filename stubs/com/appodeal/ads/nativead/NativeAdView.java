// Stand-in for the Appodeal SDK's native ad container (com.appodeal.ads.nativead.NativeAdView): a plain
// FrameLayout that layouts can inflate, holding the asset views AdManager binds to it and the ad
// registered into it. The stand-in SDK never has a native ad, so nothing gets registered in practice.
package com.appodeal.ads.nativead;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.appodeal.ads.NativeAd;

public class NativeAdView extends FrameLayout {
    private View callToActionView;
    private View ratingView;
    private View adAttributionView;
    private NativeIconView iconView;
    private View titleView;
    private View descriptionView;
    private NativeAd registeredAd;

    public NativeAdView(Context context) {
        super(context);
    }

    public NativeAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCallToActionView(View view) {
        callToActionView = view;
    }

    public void setRatingView(View view) {
        ratingView = view;
    }

    public void setAdAttributionView(View view) {
        adAttributionView = view;
    }

    public NativeIconView getIconView() {
        return iconView;
    }

    public void setIconView(NativeIconView view) {
        iconView = view;
    }

    public View getTitleView() {
        return titleView;
    }

    public void setTitleView(View view) {
        titleView = view;
    }

    public View getDescriptionView() {
        return descriptionView;
    }

    public void setDescriptionView(View view) {
        descriptionView = view;
    }

    /** Binds the ad to this view for the placement. */
    public void registerView(NativeAd nativeAd, String placement) {
        registeredAd = nativeAd;
    }

    /** Releases the ad registered by registerView, if any. */
    public void unregisterView() {
        registeredAd = null;
    }

    /** Releases the ad and the asset views bound to this view. */
    public void destroy() {
        registeredAd = null;
        callToActionView = null;
        ratingView = null;
        adAttributionView = null;
        iconView = null;
        titleView = null;
        descriptionView = null;
    }
}
