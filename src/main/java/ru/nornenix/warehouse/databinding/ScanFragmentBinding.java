/*
 * Binds the scan_fragment layout, a LinearLayout with a Toolbar and a ZXingScannerView, and
 * exposes the root a second time as scanFragment. bind resolves my_toolbar, then takes the root,
 * then resolves scanner_view; the first missing id stops it with a NullPointerException naming
 * that id. Both inflate overloads end in bind, so callers get either a fully filled binding or an
 * exception.
 */
package ru.nornenix.warehouse.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

import ru.nornenix.warehouse.R;

public final class ScanFragmentBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Toolbar myToolbar;

  @NonNull
  public final LinearLayout scanFragment;

  @NonNull
  public final ZXingScannerView scannerView;

  private ScanFragmentBinding(@NonNull LinearLayout rootView, @NonNull Toolbar myToolbar,
      @NonNull LinearLayout scanFragment, @NonNull ZXingScannerView scannerView) {
    this.rootView = rootView;
    this.myToolbar = myToolbar;
    this.scanFragment = scanFragment;
    this.scannerView = scannerView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ScanFragmentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ScanFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater returns the new root itself here; with attachToRoot true it would return the
    // parent, which bind could not use.
    View root = inflater.inflate(R.layout.scan_fragment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ScanFragmentBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      Toolbar myToolbar = ViewBindings.findChildViewById(rootView, R.id.my_toolbar);
      if (myToolbar == null) {
        id = R.id.my_toolbar;
        break missingId;
      }
      // The root layout itself is the scan fragment layout
      LinearLayout scanFragment = (LinearLayout) rootView;
      ZXingScannerView scannerView = ViewBindings.findChildViewById(rootView, R.id.scanner_view);
      if (scannerView == null) {
        id = R.id.scanner_view;
        break missingId;
      }
      // rootView and scanFragment are the same object, so getRoot() and scanFragment refer to one
      // LinearLayout.
      return new ScanFragmentBinding((LinearLayout) rootView, myToolbar, scanFragment, scannerView);
    }
    // The id held here comes from whichever lookup broke out of the block.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
