/*
 * Binds the start screen layout: a ConstraintLayout root holding three buttons, two divider views,
 * a site text field and a version label. inflate builds the tree and calls bind, which takes the
 * root by cast and then looks up seven children by id, stopping at the first one that is absent. A
 * returned binding therefore always holds non-null references to all of these views. A layout
 * change that removes or renames one of these ids fails at bind with a NullPointerException naming
 * it.
 */
package ru.nornenix.warehouse.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.nornenix.warehouse.R;

public final class ActivityStartBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * This is the same view as rootView; both are assigned from the same root in bind.
   */
  @NonNull
  public final ConstraintLayout activityStart;

  @NonNull
  public final AppCompatButton btnGoToTheSite;

  @NonNull
  public final AppCompatButton btnGoToTheSiteThroughQR;

  @NonNull
  public final AppCompatButton btnHelp;

  /**
   * Typed as plain View, so only View methods are available without a cast.
   */
  @NonNull
  public final View divider1;

  @NonNull
  public final View divider2;

  @NonNull
  public final AppCompatEditText etSite;

  @NonNull
  public final AppCompatTextView tvVersion;

  private ActivityStartBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout activityStart, @NonNull AppCompatButton btnGoToTheSite,
      @NonNull AppCompatButton btnGoToTheSiteThroughQR, @NonNull AppCompatButton btnHelp,
      @NonNull View divider1, @NonNull View divider2, @NonNull AppCompatEditText etSite,
      @NonNull AppCompatTextView tvVersion) {
    this.rootView = rootView;
    this.activityStart = activityStart;
    this.btnGoToTheSite = btnGoToTheSite;
    this.btnGoToTheSiteThroughQR = btnGoToTheSiteThroughQR;
    this.btnHelp = btnHelp;
    this.divider1 = divider1;
    this.divider2 = divider2;
    this.etSite = etSite;
    this.tvVersion = tvVersion;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityStartBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityStartBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating against the parent with attachToRoot false lets the parent supply layout params
    // for the root while still returning the root itself for bind. Calling this with
    // attachToParent true and a null parent throws at addView.
    View root = inflater.inflate(R.layout.activity_start, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityStartBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first required view that is missing.
    int id;
    missingId: {
      // This cast comes before any lookup, so a root of the wrong type throws ClassCastException
      // even when child views are also missing.
      ConstraintLayout activityStart = (ConstraintLayout) rootView;

      // Each id assignment comes before its lookup, so a break leaves id pointing at the view just
      // found absent. For example, a missing etSite skips the tvVersion check and reports etSite.
      id = R.id.btnGoToTheSite;
      AppCompatButton btnGoToTheSite = ViewBindings.findChildViewById(rootView, id);
      if (btnGoToTheSite == null) {
        break missingId;
      }

      id = R.id.btnGoToTheSiteThroughQR;
      AppCompatButton btnGoToTheSiteThroughQR = ViewBindings.findChildViewById(rootView, id);
      if (btnGoToTheSiteThroughQR == null) {
        break missingId;
      }

      id = R.id.btnHelp;
      AppCompatButton btnHelp = ViewBindings.findChildViewById(rootView, id);
      if (btnHelp == null) {
        break missingId;
      }

      id = R.id.divider1;
      View divider1 = ViewBindings.findChildViewById(rootView, id);
      if (divider1 == null) {
        break missingId;
      }

      id = R.id.divider2;
      View divider2 = ViewBindings.findChildViewById(rootView, id);
      if (divider2 == null) {
        break missingId;
      }

      id = R.id.etSite;
      AppCompatEditText etSite = ViewBindings.findChildViewById(rootView, id);
      if (etSite == null) {
        break missingId;
      }

      id = R.id.tvVersion;
      AppCompatTextView tvVersion = ViewBindings.findChildViewById(rootView, id);
      if (tvVersion == null) {
        break missingId;
      }

      return new ActivityStartBinding((ConstraintLayout) rootView, activityStart, btnGoToTheSite,
          btnGoToTheSiteThroughQR, btnHelp, divider1, divider2, etSite, tvVersion);
    }
    // Reached only through a break, since the block otherwise returns a binding.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
