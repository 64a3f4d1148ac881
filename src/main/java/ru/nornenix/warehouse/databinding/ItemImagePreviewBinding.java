/*
 * Binds the item_image_preview layout, a RelativeLayout root with an ImageButton and an ImageView,
 * so callers can set the preview image and wire the delete button through typed fields. Creation
 * goes from inflate to bind, or uses bind alone on an existing root; bind resolves delete_button
 * first and preview_image second.
 */
package ru.nornenix.warehouse.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.nornenix.warehouse.R;

public final class ItemImagePreviewBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageButton deleteButton;

  @NonNull
  public final ImageView previewImage;

  private ItemImagePreviewBinding(@NonNull RelativeLayout rootView,
      @NonNull ImageButton deleteButton, @NonNull ImageView previewImage) {
    this.rootView = rootView;
    this.deleteButton = deleteButton;
    this.previewImage = previewImage;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemImagePreviewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemImagePreviewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attachToParent false still lets the root take layout parameters suited
    // to that parent; the view joins the parent only in the branch below, when asked.
    View root = inflater.inflate(R.layout.item_image_preview, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemImagePreviewBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      ImageButton deleteButton = ViewBindings.findChildViewById(rootView, R.id.delete_button);
      if (deleteButton == null) {
        id = R.id.delete_button;
        break missingId;
      }
      ImageView previewImage = ViewBindings.findChildViewById(rootView, R.id.preview_image);
      if (previewImage == null) {
        id = R.id.preview_image;
        break missingId;
      }
      return new ItemImagePreviewBinding((RelativeLayout) rootView, deleteButton, previewImage);
    }
    // Reached only through a break, with id set to whichever of the two ids was not found; for a
    // missing preview_image the message ends in the resource name of preview_image.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
