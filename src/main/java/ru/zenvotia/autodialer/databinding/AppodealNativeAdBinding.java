/*
 * Binds the views of the appodeal_native_ad layout to typed fields so a native ad can be filled in
 * without repeated view lookups. Both inflate overloads end in bind, which searches for each
 * required child by ID and either builds the immutable holder or throws naming the first ID it
 * could not find. The root of the layout must itself be a NativeAdView; it is returned by getRoot
 * and also exposed as nativeAdView.
 */
package ru.zenvotia.autodialer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.appodeal.ads.nativead.NativeAdView;
import com.appodeal.ads.nativead.NativeIconView;

import ru.zenvotia.autodialer.R;

public final class AppodealNativeAdBinding implements ViewBinding {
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
   * Same instance as rootView, because bind casts the root instead of searching for a child with
   * this ID.
   */
  @NonNull
  public final NativeAdView nativeAdView;

  @NonNull
  public final RatingBar ratingView;

  @NonNull
  public final TextView titleView;

  private AppodealNativeAdBinding(@NonNull NativeAdView rootView, @NonNull TextView adAttribution,
      @NonNull Button callToActionView, @NonNull TextView descriptionView,
      @NonNull NativeIconView iconView, @NonNull NativeAdView nativeAdView,
      @NonNull RatingBar ratingView, @NonNull TextView titleView) {
    this.rootView = rootView;
    this.adAttribution = adAttribution;
    this.callToActionView = callToActionView;
    this.descriptionView = descriptionView;
    this.iconView = iconView;
    this.nativeAdView = nativeAdView;
    this.ratingView = ratingView;
    this.titleView = titleView;
  }

  @Override
  @NonNull
  public NativeAdView getRoot() {
    return rootView;
  }

  @NonNull
  public static AppodealNativeAdBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root's layout parameters from the XML are not resolved against any
    // container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AppodealNativeAdBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is handed to the inflater even when not attaching, so the root gets layout params
    // built for that container; attaching is done by hand below. If attachToParent is true, parent
    // must be non-null or addView throws a NullPointerException.
    View root = inflater.inflate(R.layout.appodeal_native_ad, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AppodealNativeAdBinding bind(@NonNull View rootView) {
    int id;
    // Each step stores its ID in id before searching, so breaking out of this block leaves id
    // holding the first view that was not found. The search order is attribution, call to action,
    // description, icon, rating, title; if only rating_view is absent, the message names
    // rating_view.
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

      // The root is not searched for; if it is another view type, this cast throws
      // ClassCastException rather than the missing-view error below.
      NativeAdView nativeAdView1 = (NativeAdView) rootView;

      id = R.id.rating_view;
      RatingBar ratingView = ViewBindings.findChildViewById(rootView, id);
      if (ratingView == null) {
        break missingId;
      }

      id = R.id.title_view;
      TextView titleView = ViewBindings.findChildViewById(rootView, id);
      if (titleView == null) {
        break missingId;
      }

      return new AppodealNativeAdBinding((NativeAdView) rootView, adAttribution, callToActionView,
          descriptionView, iconView, nativeAdView1, ratingView, titleView);
    }
    // Turns the numeric ID into its full resource name so the exception message is readable.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
