package ru.zenvotia.autodialer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.zenvotia.autodialer.R;

/**
 * Binding for the preference_layout layout (the settings screen). Every field is required, so bind
 * fails rather than return a partial binding.
 */
public final class PreferenceLayoutBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final RelativeLayout adLayoutSetactivity;

  /**
   * Status-bar placeholder that the insets listener sizes.
   */
  @NonNull
  public final View android15statusBarPlaceHolder;

  @NonNull
  public final AppCompatTextView purchaseItem;

  /**
   * Container the settings fragment is placed in.
   */
  @NonNull
  public final FrameLayout settingsContainer;

  private PreferenceLayoutBinding(@NonNull LinearLayout rootView,
      @NonNull RelativeLayout adLayoutSetactivity, @NonNull View android15statusBarPlaceHolder,
      @NonNull AppCompatTextView purchaseItem, @NonNull FrameLayout settingsContainer) {
    this.rootView = rootView;
    this.adLayoutSetactivity = adLayoutSetactivity;
    this.android15statusBarPlaceHolder = android15statusBarPlaceHolder;
    this.purchaseItem = purchaseItem;
    this.settingsContainer = settingsContainer;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PreferenceLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PreferenceLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated without attaching so that root is always the layout's own root, then added by hand.
    View root = inflater.inflate(R.layout.preference_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PreferenceLayoutBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup stores its ID in id before checking it. A break therefore leaves id naming the
    // first view not found.
    missingId: {
      id = R.id.ad_layout_setactivity;
      RelativeLayout adLayoutSetactivity = ViewBindings.findChildViewById(rootView, id);
      if (adLayoutSetactivity == null) {
        break missingId;
      }

      id = R.id.android15statusBarPlaceHolder;
      View android15statusBarPlaceHolder = ViewBindings.findChildViewById(rootView, id);
      if (android15statusBarPlaceHolder == null) {
        break missingId;
      }

      id = R.id.purchase_item;
      AppCompatTextView purchaseItem = ViewBindings.findChildViewById(rootView, id);
      if (purchaseItem == null) {
        break missingId;
      }

      id = R.id.settings_container;
      FrameLayout settingsContainer = ViewBindings.findChildViewById(rootView, id);
      if (settingsContainer == null) {
        break missingId;
      }

      return new PreferenceLayoutBinding((LinearLayout) rootView, adLayoutSetactivity,
          android15statusBarPlaceHolder, purchaseItem, settingsContainer);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
