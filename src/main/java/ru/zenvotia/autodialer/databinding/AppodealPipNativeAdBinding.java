/*
 * Binds the views of the appodeal_pip_native_ad layout, a variant that has no rating bar, to typed
 * fields. Either inflate overload passes the inflated root to bind, which looks up each required
 * child by ID and returns the finished holder only when all are present. The root must be a
 * NativeAdView and is reachable both through getRoot and as nativeAdViewPIP.
 */
package ru.zenvotia.autodialer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.appodeal.ads.nativead.NativeAdView;
import com.appodeal.ads.nativead.NativeIconView;

import ru.zenvotia.autodialer.R;

public final class AppodealPipNativeAdBinding implements ViewBinding {
  @NonNull
  private final NativeAdView rootView;

  @NonNull
  public final TextView adAttribution;

  @NonNull
  public final Button callToActionView;

  @NonNull
  public final TextView descriptionView;

  @NonNull
  public final NativeIconView iconView;

  /**
   * Refers to the root view itself, not a separate child, since bind fills it by casting rootView.
   */
  @NonNull
  public final NativeAdView nativeAdViewPIP;

  @NonNull
  public final TextView titleView;

  private AppodealPipNativeAdBinding(@NonNull NativeAdView rootView,
      @NonNull TextView adAttribution, @NonNull Button callToActionView,
      @NonNull TextView descriptionView, @NonNull NativeIconView iconView,
      @NonNull NativeAdView nativeAdViewPIP, @NonNull TextView titleView) {
    this.rootView = rootView;
    this.adAttribution = adAttribution;
    this.callToActionView = callToActionView;
    this.descriptionView = descriptionView;
    this.iconView = iconView;
    this.nativeAdViewPIP = nativeAdViewPIP;
    this.titleView = titleView;
  }

  @Override
  @NonNull
  public NativeAdView getRoot() {
    return rootView;
  }

  @NonNull
  public static AppodealPipNativeAdBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent, so no container is used to build the root's layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AppodealPipNativeAdBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent while keeping attachToParent false here still lets the inflater create
    // matching layout params; a true attachToParent then adds the view manually and needs a
    // non-null parent.
    View root = inflater.inflate(R.layout.appodeal_pip_native_ad, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AppodealPipNativeAdBinding bind(@NonNull View rootView) {
    int id;
    // id is set before every lookup, so when a lookup returns null and the block is left, id names
    // that first absent view; the checks run attribution, call to action, description, icon, then
    // title.
    missingId: {
      id = R.id.ad_attribution;
      TextView adAttribution = ViewBindings.findChildViewById(rootView, id);
      if (adAttribution == null) {
        break missingId;
      }

      id = R.id.call_to_action_view;
      Button callToActionView = ViewBindings.findChildViewById(rootView, id);
      if (callToActionView == null) {
        break missingId;
      }

      id = R.id.description_view;
      TextView descriptionView = ViewBindings.findChildViewById(rootView, id);
      if (descriptionView == null) {
        break missingId;
      }

      id = R.id.icon_view;
      NativeIconView iconView = ViewBindings.findChildViewById(rootView, id);
      if (iconView == null) {
        break missingId;
      }

      // No lookup for this one: a root that is not a NativeAdView fails here with
      // ClassCastException.
      NativeAdView nativeAdViewPIP = (NativeAdView) rootView;

      id = R.id.title_view;
      TextView titleView = ViewBindings.findChildViewById(rootView, id);
      if (titleView == null) {
        break missingId;
      }

      return new AppodealPipNativeAdBinding((NativeAdView) rootView, adAttribution, callToActionView,
          descriptionView, iconView, nativeAdViewPIP, titleView);
    }
    // Resolves the ID to its resource name for the exception text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
