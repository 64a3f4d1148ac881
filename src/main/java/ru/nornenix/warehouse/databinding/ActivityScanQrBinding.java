/*
 * Binds the QR scanning screen's layout, which exposes nothing but its ConstraintLayout root. bind
 * therefore only needs to type the root, and it does no child lookups.
 */
package ru.nornenix.warehouse.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import ru.nornenix.warehouse.R;

public final class ActivityScanQrBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * This is the same object as the root, so a caller can use either this field or getRoot.
   */
  @NonNull
  public final ConstraintLayout activityScanQrLayout;

  private ActivityScanQrBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout activityScanQrLayout) {
    this.rootView = rootView;
    this.activityScanQrLayout = activityScanQrLayout;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityScanQrBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityScanQrBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_scan_qr, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityScanQrBinding bind(@NonNull View rootView) {
    // With no child lookups that could fail, this explicit check is the only guard against a null
    // root. Without it, a null root would be cast without error and stored in both fields.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // Throws ClassCastException when the layout's top view is not a ConstraintLayout.
    ConstraintLayout activityScanQrLayout = (ConstraintLayout) rootView;

    return new ActivityScanQrBinding((ConstraintLayout) rootView, activityScanQrLayout);
  }
}
