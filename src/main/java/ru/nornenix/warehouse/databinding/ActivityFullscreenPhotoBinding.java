/*
 * Binds the full-screen photo viewer layout: a ConstraintLayout root with close and delete
 * buttons, a pagination label, a header bar and a ViewPager2. inflate creates the tree and hands
 * it to bind. bind checks five child ids in turn and builds the binding only if each one is found,
 * so holders of the result can use every view directly.
 */
package ru.nornenix.warehouse.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager2.widget.ViewPager2;

import ru.nornenix.warehouse.R;

public final class ActivityFullscreenPhotoBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageButton closeButton;

  @NonNull
  public final ImageButton deleteButton;

  @NonNull
  public final TextView paginationText;

  /**
   * Refers to the same view as rootView; it is exposed as a public field, while rootView is
   * reached through getRoot.
   */
  @NonNull
  public final ConstraintLayout rootLayout;

  @NonNull
  public final LinearLayout viewHeader;

  /**
   * A ViewPager2 shows no pages until the caller sets an adapter; the binding only holds the
   * reference.
   */
  @NonNull
  public final ViewPager2 viewPager;

  private ActivityFullscreenPhotoBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageButton closeButton, @NonNull ImageButton deleteButton,
      @NonNull TextView paginationText, @NonNull ConstraintLayout rootLayout,
      @NonNull LinearLayout viewHeader, @NonNull ViewPager2 viewPager) {
    this.rootView = rootView;
    this.closeButton = closeButton;
    this.deleteButton = deleteButton;
    this.paginationText = paginationText;
    this.rootLayout = rootLayout;
    this.viewHeader = viewHeader;
    this.viewPager = viewPager;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityFullscreenPhotoBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityFullscreenPhotoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The root returned here must be the layout's own top view, because bind casts it to
    // ConstraintLayout. A layout whose top tag is another type fails at that cast.
    View root = inflater.inflate(R.layout.activity_fullscreen_photo, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityFullscreenPhotoBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first required view that is missing.
    int id;
    // Lookups run in the order closeButton, deleteButton, paginationText, viewHeader, viewPager.
    // If both deleteButton and viewPager are missing, only deleteButton is named, because the
    // block is left at the first miss.
    missingId: {
      id = R.id.closeButton;
      ImageButton closeButton = ViewBindings.findChildViewById(rootView, id);
      if (closeButton == null) {
        break missingId;
      }

      id = R.id.deleteButton;
      ImageButton deleteButton = ViewBindings.findChildViewById(rootView, id);
      if (deleteButton == null) {
        break missingId;
      }

      id = R.id.paginationText;
      TextView paginationText = ViewBindings.findChildViewById(rootView, id);
      if (paginationText == null) {
        break missingId;
      }

      // Taken by cast rather than lookup, so it can never trigger the missing-view path. A wrong
      // root type throws ClassCastException here instead, after the first three lookups have
      // passed.
      ConstraintLayout rootLayout = (ConstraintLayout) rootView;

      id = R.id.viewHeader;
      LinearLayout viewHeader = ViewBindings.findChildViewById(rootView, id);
      if (viewHeader == null) {
        break missingId;
      }

      id = R.id.viewPager;
      ViewPager2 viewPager = ViewBindings.findChildViewById(rootView, id);
      if (viewPager == null) {
        break missingId;
      }

      return new ActivityFullscreenPhotoBinding((ConstraintLayout) rootView, closeButton,
          deleteButton, paginationText, rootLayout, viewHeader, viewPager);
    }
    // getResourceName turns the numeric id into a readable package:id/name string for the
    // exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
