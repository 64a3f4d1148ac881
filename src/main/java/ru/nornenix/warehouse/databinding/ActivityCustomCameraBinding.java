/*
 * Wraps the custom camera screen's layout: a ConstraintLayout root holding a CameraX preview,
 * header and footer bars, close, confirm, flash, shot and done controls, a count label and an
 * image preview area. inflate builds the view tree and passes it to bind, which looks up twelve
 * child views by id and returns a binding only when all of them are present. Every field is final
 * and checked non-null, so code holding a binding can use any view without null checks. A missing
 * view surfaces once, at bind time, as a NullPointerException naming its id.
 */
package ru.nornenix.warehouse.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.camera.view.PreviewView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.nornenix.warehouse.R;

public final class ActivityCustomCameraBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final LinearLayout cameraFooter;

  @NonNull
  public final LinearLayout cameraHeader;

  @NonNull
  public final PreviewView cameraPreview;

  @NonNull
  public final ImageButton closeButton;

  @NonNull
  public final ImageButton confirmButton;

  @NonNull
  public final TextView countPreview;

  @NonNull
  public final FrameLayout doneButton;

  @NonNull
  public final ImageButton flashButton;

  @NonNull
  public final ImageView previewImage;

  @NonNull
  public final RelativeLayout previewLayout;

  /**
   * This is the same object as rootView. bind fills it by casting the root, not by looking up a
   * child.
   */
  @NonNull
  public final ConstraintLayout rootLayout;

  @NonNull
  public final FrameLayout shotButton;

  /**
   * Typed only as View, so a caller must cast it to use anything beyond the View API.
   */
  @NonNull
  public final View shotButtonInner;

  private ActivityCustomCameraBinding(@NonNull ConstraintLayout rootView,
      @NonNull LinearLayout cameraFooter, @NonNull LinearLayout cameraHeader,
      @NonNull PreviewView cameraPreview, @NonNull ImageButton closeButton,
      @NonNull ImageButton confirmButton, @NonNull TextView countPreview,
      @NonNull FrameLayout doneButton, @NonNull ImageButton flashButton,
      @NonNull ImageView previewImage, @NonNull RelativeLayout previewLayout,
      @NonNull ConstraintLayout rootLayout, @NonNull FrameLayout shotButton,
      @NonNull View shotButtonInner) {
    this.rootView = rootView;
    this.cameraFooter = cameraFooter;
    this.cameraHeader = cameraHeader;
    this.cameraPreview = cameraPreview;
    this.closeButton = closeButton;
    this.confirmButton = confirmButton;
    this.countPreview = countPreview;
    this.doneButton = doneButton;
    this.flashButton = flashButton;
    this.previewImage = previewImage;
    this.previewLayout = previewLayout;
    this.rootLayout = rootLayout;
    this.shotButton = shotButton;
    this.shotButtonInner = shotButtonInner;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityCustomCameraBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so layout attributes on the root tag are not turned into layout
    // params until the root is added to a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityCustomCameraBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false here and calling addView separately means the inflater always returns the
    // layout's own top view, which bind needs. When attaching, it would return the parent instead.
    View root = inflater.inflate(R.layout.activity_custom_camera, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityCustomCameraBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first required view that is missing.
    int id;
    // id is reassigned before each lookup so that, when the block is left early, it still holds
    // the id of the view that was not found. The checks run in this fixed order and stop at the
    // first miss.
    missingId: {
      id = R.id.cameraFooter;
      LinearLayout cameraFooter = ViewBindings.findChildViewById(rootView, id);
      if (cameraFooter == null) {
        break missingId;
      }

      id = R.id.cameraHeader;
      LinearLayout cameraHeader = ViewBindings.findChildViewById(rootView, id);
      if (cameraHeader == null) {
        break missingId;
      }

      id = R.id.cameraPreview;
      PreviewView cameraPreview = ViewBindings.findChildViewById(rootView, id);
      if (cameraPreview == null) {
        break missingId;
      }

      id = R.id.closeButton;
      ImageButton closeButton = ViewBindings.findChildViewById(rootView, id);
      if (closeButton == null) {
        break missingId;
      }

      id = R.id.confirmButton;
      ImageButton confirmButton = ViewBindings.findChildViewById(rootView, id);
      if (confirmButton == null) {
        break missingId;
      }

      id = R.id.countPreview;
      TextView countPreview = ViewBindings.findChildViewById(rootView, id);
      if (countPreview == null) {
        break missingId;
      }

      id = R.id.doneButton;
      FrameLayout doneButton = ViewBindings.findChildViewById(rootView, id);
      if (doneButton == null) {
        break missingId;
      }

      id = R.id.flashButton;
      ImageButton flashButton = ViewBindings.findChildViewById(rootView, id);
      if (flashButton == null) {
        break missingId;
      }

      id = R.id.previewImage;
      ImageView previewImage = ViewBindings.findChildViewById(rootView, id);
      if (previewImage == null) {
        break missingId;
      }

      id = R.id.previewLayout;
      RelativeLayout previewLayout = ViewBindings.findChildViewById(rootView, id);
      if (previewLayout == null) {
        break missingId;
      }

      // The root is cast rather than searched for. If it is not a ConstraintLayout, this throws
      // ClassCastException, but only after the ten lookups above succeed; a missing cameraFooter,
      // for example, is reported first as a NullPointerException.
      ConstraintLayout rootLayout = (ConstraintLayout) rootView;

      id = R.id.shotButton;
      FrameLayout shotButton = ViewBindings.findChildViewById(rootView, id);
      if (shotButton == null) {
        break missingId;
      }

      id = R.id.shotButtonInner;
      View shotButtonInner = ViewBindings.findChildViewById(rootView, id);
      if (shotButtonInner == null) {
        break missingId;
      }

      return new ActivityCustomCameraBinding((ConstraintLayout) rootView, cameraFooter,
          cameraHeader, cameraPreview, closeButton, confirmButton, countPreview, doneButton,
          flashButton, previewImage, previewLayout, rootLayout, shotButton, shotButtonInner);
    }
    // Reached only through a break. If flashButton is absent, for example, id still equals
    // R.id.flashButton and the message ends with that view's full resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
