/*
 * Supplies the image picker with a Glide-based loader that draws each image's Uri into its
 * ImageView with a cross-fade. Folder tiles get a folder placeholder and every other tile gets an
 * image placeholder.
 */
package ru.nornenix.warehouse.utils;

import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.esafirm.imagepicker.features.imageloader.ImageLoader;
import com.esafirm.imagepicker.features.imageloader.ImageType;
import com.esafirm.imagepicker.model.Image;

import ru.nornenix.warehouse.DLog;
import ru.nornenix.warehouse.R;

public class CustomImageLoader implements ImageLoader {

    @Override
    public void loadImage(Image image, ImageView imageView, ImageType imageType) {
        DLog.d("TAG", "loadImage");
        // The placeholder and error ternaries are written in opposite order but pick the same
        // drawable for each ImageType, so a failed load shows the same drawable as its
        // placeholder.
        Glide.with(imageView.getContext())
                .load(image.getUri())
                .apply(RequestOptions.placeholderOf(imageType == ImageType.FOLDER ? R.drawable.ef_folder_placeholder : R.drawable.ef_image_placeholder)
                        .error(imageType != ImageType.FOLDER ? R.drawable.ef_image_placeholder : R.drawable.ef_folder_placeholder))
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(imageView);
    }


}
