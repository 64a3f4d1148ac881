/*
 * Inflates the barcode scanning screen's layout and keeps typed references to its LinearLayout
 * root and its DecoratedBarcodeView scanner, so callers avoid repeated lookups. A caller either
 * calls inflate, which creates the view tree and passes it to bind, or calls bind on a tree it
 * already has; bind fails fast when the scanner view is absent.
 */
package ru.nornenix.warehouse.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import ru.nornenix.warehouse.R;

public final class ActivityBarcodeScanBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final DecoratedBarcodeView zxingBarcodeScanner;

  private ActivityBarcodeScanBinding(@NonNull LinearLayout rootView,
      @NonNull DecoratedBarcodeView zxingBarcodeScanner) {
    this.rootView = rootView;
    this.zxingBarcodeScanner = zxingBarcodeScanner;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityBarcodeScanBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityBarcodeScanBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the inflater can build layout params for the root, and
    // attaching is done separately below. Calling this with attachToParent true and a null parent
    // therefore throws a NullPointerException at addView.
    View root = inflater.inflate(R.layout.activity_barcode_scan, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityBarcodeScanBinding bind(@NonNull View rootView) {
    // Breaks out with the resource name of the required view when it is missing.
    String missingId;
    missingId: {
      DecoratedBarcodeView zxingBarcodeScanner = ViewBindings.findChildViewById(rootView, R.id.zxingBarcodeScanner);
      if (zxingBarcodeScanner == null) {
        // The name is resolved here rather than after the block, so the message carries a full
        // resource name of the form package:id/zxingBarcodeScanner.
        missingId = rootView.getResources().getResourceName(R.id.zxingBarcodeScanner);
        break missingId;
      }
      // The cast throws ClassCastException if the layout's top view is not a LinearLayout.
      return new ActivityBarcodeScanBinding((LinearLayout) rootView, zxingBarcodeScanner);
    }
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
