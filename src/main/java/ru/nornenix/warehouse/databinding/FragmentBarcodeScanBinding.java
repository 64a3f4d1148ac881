/*
 * Holds the fragment_barcode_scan layout's FrameLayout root and its DecoratedBarcodeView, so a
 * fragment can reach the scanner without repeated view lookups. Either inflate overload creates
 * the tree and delegates to bind, and bind can also be called on a root inflated elsewhere; all
 * three paths produce the same checked instance.
 */
package ru.nornenix.warehouse.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import ru.nornenix.warehouse.R;

public final class FragmentBarcodeScanBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final DecoratedBarcodeView zxingBarcodeScanner;

  private FragmentBarcodeScanBinding(@NonNull FrameLayout rootView,
      @NonNull DecoratedBarcodeView zxingBarcodeScanner) {
    this.rootView = rootView;
    this.zxingBarcodeScanner = zxingBarcodeScanner;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentBarcodeScanBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentBarcodeScanBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_barcode_scan, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentBarcodeScanBinding bind(@NonNull View rootView) {
    int id;
    // The labeled block lets a failed lookup record its id and break to one shared error path
    // instead of repeating the throw.
    missingId: {
      DecoratedBarcodeView zxingBarcodeScanner = ViewBindings.findChildViewById(rootView,
          R.id.zxingBarcodeScanner);
      if (zxingBarcodeScanner == null) {
        id = R.id.zxingBarcodeScanner;
        break missingId;
      }
      return new FragmentBarcodeScanBinding((FrameLayout) rootView, zxingBarcodeScanner);
    }
    // Turns the numeric id into its readable name, in the form package:id/zxingBarcodeScanner, so
    // the exception names the view that the layout lacks.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
