/*
 * Binds the activity_main layout's four required child views to final fields, so callers reach
 * them without repeated lookups. inflate builds the view tree from the layout, adds it to the
 * parent if asked, and passes it to bind. bind looks up each child by ID in a fixed order and
 * either returns a complete binding or throws an exception naming the first absent ID.
 */
package ru.zenvotia.autodialer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.FragmentContainerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.zenvotia.autodialer.R;

/**
 * Binding for the activity_main layout. Every field is required, so bind fails rather than
 * return a partial binding.
 */
public final class ActivityMainBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final RelativeLayout adLayoutMainactivity;

  /**
   * Sized to the status bar height by the insets listener.
   */
  @NonNull
  public final View android15statusBarPlaceHolder;

  @NonNull
  public final FragmentContainerView fragmentContainerView;

  @NonNull
  public final AppCompatTextView purchaseItem;

  private ActivityMainBinding(@NonNull LinearLayout rootView,
      @NonNull RelativeLayout adLayoutMainactivity, @NonNull View android15statusBarPlaceHolder,
      @NonNull FragmentContainerView fragmentContainerView,
      @NonNull AppCompatTextView purchaseItem) {
    this.rootView = rootView;
    this.adLayoutMainactivity = adLayoutMainactivity;
    this.android15statusBarPlaceHolder = android15statusBarPlaceHolder;
    this.fragmentContainerView = fragmentContainerView;
    this.purchaseItem = purchaseItem;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with no parent and no attaching, so the returned root is detached and the caller
    // must add it to a window or parent itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated without attaching so that root is always the layout's own root, then added by hand.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      // parent must be non-null whenever attachToParent is true; the single-argument overload
      // passes null with false, so it never reaches this line.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // id always holds the ID of the lookup in progress, so a break names the first view not found:
    // if fragment_container_view is absent, the message names it even though the two earlier
    // lookups succeeded.
    int id;
    missingId: {
      id = R.id.ad_layout_mainactivity;
      RelativeLayout adLayoutMainactivity = ViewBindings.findChildViewById(rootView, id);
      if (adLayoutMainactivity == null) {
        break missingId;
      }

      id = R.id.android15statusBarPlaceHolder;
      View android15statusBarPlaceHolder = ViewBindings.findChildViewById(rootView, id);
      if (android15statusBarPlaceHolder == null) {
        break missingId;
      }

      id = R.id.fragment_container_view;
      FragmentContainerView fragmentContainerView = ViewBindings.findChildViewById(rootView, id);
      if (fragmentContainerView == null) {
        break missingId;
      }

      id = R.id.purchase_item;
      AppCompatTextView purchaseItem = ViewBindings.findChildViewById(rootView, id);
      if (purchaseItem == null) {
        break missingId;
      }

      // Reached only when all four lookups found a view; the cast requires the layout's root to be
      // a LinearLayout.
      return new ActivityMainBinding((LinearLayout) rootView, adLayoutMainactivity,
          android15statusBarPlaceHolder, fragmentContainerView, purchaseItem);
    }
    // getResourceName turns the numeric ID into its package:type/name form for the error message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
