/*
 * Binds the fragment_live_preview layout, a RelativeLayout holding a GraphicOverlay, a
 * CameraSourcePreview and a TextView, into one object with a field per view. bind checks the
 * required children in a fixed order (overlay, preview, then text) and fails on the first one that
 * is absent; the top layout field is the same object as the root. inflate always routes through
 * bind, so a returned binding has every field non-null.
 */
package ru.nornenix.warehouse.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.nornenix.warehouse.R;
import ru.nornenix.warehouse.common.CameraSourcePreview;
import ru.nornenix.warehouse.common.GraphicOverlay;

public final class FragmentLivePreviewBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final GraphicOverlay fireFaceOverlay;

  @NonNull
  public final CameraSourcePreview firePreview;

  @NonNull
  public final RelativeLayout fireTopLayout;

  @NonNull
  public final TextView text;

  private FragmentLivePreviewBinding(@NonNull RelativeLayout rootView,
      @NonNull GraphicOverlay fireFaceOverlay, @NonNull CameraSourcePreview firePreview,
      @NonNull RelativeLayout fireTopLayout, @NonNull TextView text) {
    this.rootView = rootView;
    this.fireFaceOverlay = fireFaceOverlay;
    this.firePreview = firePreview;
    this.fireTopLayout = fireTopLayout;
    this.text = text;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentLivePreviewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentLivePreviewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToRoot false and adding the view afterwards keeps the return value as
    // the inflated root rather than the parent.
    View root = inflater.inflate(R.layout.fragment_live_preview, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentLivePreviewBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // Lookups happen before construction because the constructor takes only resolved views; if
      // both the overlay and the text are absent, only fireFaceOverlay is named in the error.
      GraphicOverlay fireFaceOverlay = ViewBindings.findChildViewById(rootView, R.id.fireFaceOverlay);
      if (fireFaceOverlay == null) {
        id = R.id.fireFaceOverlay;
        break missingId;
      }
      CameraSourcePreview firePreview = ViewBindings.findChildViewById(rootView, R.id.firePreview);
      if (firePreview == null) {
        id = R.id.firePreview;
        break missingId;
      }
      // The root layout itself is the top layout
      RelativeLayout fireTopLayout = (RelativeLayout) rootView;
      TextView text = ViewBindings.findChildViewById(rootView, R.id.text);
      if (text == null) {
        id = R.id.text;
        break missingId;
      }
      // The root is cast twice; a root that is not a RelativeLayout already fails with
      // ClassCastException earlier, at the fireTopLayout cast.
      return new FragmentLivePreviewBinding((RelativeLayout) rootView, fireFaceOverlay, firePreview,
          fireTopLayout, text);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
