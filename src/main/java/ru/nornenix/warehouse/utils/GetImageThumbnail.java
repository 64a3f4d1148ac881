/*
 * Decodes an image from a content, file or http Uri into a Bitmap downscaled by a power-of-two
 * sample factor, then turns it upright by its EXIF orientation. getThumbnail reads the stream once
 * for bounds only, derives inSampleSize through getPowerOfTwoForSampleRatio, and reopens the
 * stream for the real decode. rotateImageIfRequired then opens the source again through
 * getExifInterface and applies the matching turn or mirror with transformAndRemoveExif.
 */
package ru.nornenix.warehouse.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.exifinterface.media.ExifInterface;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import ru.nornenix.warehouse.DLog;
import ru.nornenix.warehouse.GeneralUtils;

public class GetImageThumbnail {
    public static Bitmap getThumbnail( Uri uri, Context context) throws IOException {

        InputStream input;
        // Any Uri whose string starts with "http" (https included) is read over the network;
        // everything else goes through the ContentResolver.
        if (!uri.toString().startsWith("http")) {
            input = context.getContentResolver().openInputStream(uri);
        } else {
            input = new URL(uri.toString()).openStream();
        }


        // Общая часть

        BitmapFactory.Options onlyBoundsOptions = new BitmapFactory.Options();
        // A bounds-only decode fills outWidth and outHeight without allocating pixels but consumes
        // the stream, which is why a fresh stream is opened below.
        onlyBoundsOptions.inJustDecodeBounds = true;
        onlyBoundsOptions.inDither=true;//optional
        onlyBoundsOptions.inMutable = true;
        BitmapFactory.decodeStream(input, null, onlyBoundsOptions);
        if (input != null) {
            input.close();
        }
        // BitmapFactory reports -1 dimensions when the data cannot be decoded as an image, and
        // null is returned in that case.
        if ((onlyBoundsOptions.outWidth == -1) || (onlyBoundsOptions.outHeight == -1)) {
            return null;
        }

        // The shorter side drives the scale: a 4000x3000 photo gives originalSize 3000 and ratio
        // 2.34375, which becomes inSampleSize 2 and a 2000x1500 decode.
        int originalSize = (onlyBoundsOptions.outHeight > onlyBoundsOptions.outWidth) ? onlyBoundsOptions.outWidth
                : onlyBoundsOptions.outHeight;

        // Downscale so that the shorter side is about 1280 px
        double ratio = originalSize > 1280 ? (originalSize / 1280.0) : 1.0;

        DLog.d("DEBUG", "getThumbnail, ratio: " + ratio + "; originalSize: " + originalSize);

        BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
        bitmapOptions.inSampleSize = getPowerOfTwoForSampleRatio(ratio);
        DLog.d("DEBUG", "inSampleSize: " + bitmapOptions.inSampleSize);
        bitmapOptions.inDither=true;//optional
        bitmapOptions.inMutable = true;
        if (!uri.toString().startsWith("http")) {
            input = context.getContentResolver().openInputStream(uri);
        } else {
            input = new URL(uri.toString()).openStream();
        }
        Bitmap result;
        try {
            Bitmap bitmap = BitmapFactory.decodeStream(input, null, bitmapOptions);
            if (input != null) {
                input.close();
            }
            result = rotateImageIfRequired(context, bitmap, uri);
        } catch (OutOfMemoryError exception) {
            GeneralUtils.showExceptionToast(context, "decodeStream, rotateImageIfRequired, first, "
                    + exception.getLocalizedMessage());
            exception.printStackTrace();
            System.gc();
            if (input != null) {
                input.close();
            }
            try
            {
                bitmapOptions.inSampleSize = 4;
                if (!uri.toString().startsWith("http")) {
                    input = context.getContentResolver().openInputStream(uri);
                } else {
                    input = new URL(uri.toString()).openStream();
                }
                Bitmap bitmap = BitmapFactory.decodeStream(input, null, bitmapOptions);
                if (input != null) {
                    input.close();
                }
                result = rotateImageIfRequired(context, bitmap, uri);

            }
            catch (OutOfMemoryError ex)
            {
                GeneralUtils.showExceptionToast(context, "decodeStream, rotateImageIfRequired, second, "
                        + ex.getLocalizedMessage());
                ex.printStackTrace();

                throw new IOException();
            }

        }

        return result;
    }

    /**
     * Rounds the ratio down to a power of two: 2.34 floors to 2 and stays 2, 3.9 floors to 3 and
     * becomes 2, and 5.2 becomes 4. Ratios below 1 floor to 0, highestOneBit returns 0, and 1 (no
     * downscaling) is used.
     */
    private static int getPowerOfTwoForSampleRatio(double ratio){
        int k = Integer.highestOneBit((int)Math.floor(ratio));
        if(k==0) return 1;
        else return k;
    }

    private static Bitmap rotateImageIfRequired( Context context,  Bitmap img, Uri selectedImage) throws IOException {
        ExifInterface ei = getExifInterface(context, selectedImage);
        if (ei == null) {
            return img;
        }
        // A missing orientation tag reads as ORIENTATION_NORMAL, which falls to the default case
        // and, like UNDEFINED, returns the bitmap unchanged.
        int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        DLog.d("orientation", "orientation: " + orientation);
        switch (orientation) {
            case ExifInterface.ORIENTATION_UNDEFINED:
                return img;
            case ExifInterface.ORIENTATION_ROTATE_90:
                return transformAndRemoveExif(img, 90.0F, true, false);
            case ExifInterface.ORIENTATION_ROTATE_180:
                return transformAndRemoveExif(img, 180.0F, true, false);
            case ExifInterface.ORIENTATION_ROTATE_270:
                // Minus 90 degrees is the same turn as 270; in the mirrored cases below, the
                // horizontal flip is applied after the rotation, so FLIP_VERTICAL becomes a 180
                // degree turn plus a horizontal mirror.
                return transformAndRemoveExif(img, -90.0F, true, false);
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                return transformAndRemoveExif(img, 0.0F, false, true);
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                return transformAndRemoveExif(img, 180.0F, true, true);
            case ExifInterface.ORIENTATION_TRANSPOSE:
                return transformAndRemoveExif(img, 90.0F, true, true);
            case ExifInterface.ORIENTATION_TRANSVERSE:
                return transformAndRemoveExif(img, -90.0F, true, true);
            default:
                return img;
        }
    }

    /**
     * Uses the ContentResolver stream (the network stream for an http Uri) when one opens, and
     * falls back to the Uri's file path only when that stream is null.
     */
    private static ExifInterface getExifInterface(@NonNull Context context, @NonNull Uri uri) throws IOException {
        // Opens a stream of its own rather than reusing the one getThumbnail already closed, so an
        // http image is fetched again just for its EXIF data.
        InputStream input = !uri.toString().startsWith("http")
                ? context.getContentResolver().openInputStream(uri) : new URL(uri.toString()).openStream();
        if (input != null) {
            ExifInterface exif = new ExifInterface(input);
            input.close();
            return exif;
        } else {
            // This branch is reached only when the ContentResolver returns a null stream. The Uri
            // path is then read as a file, and null results when there is no path or the file is
            // missing.
            String path = uri.getPath();
            if (path != null) {
                try {
                    return new ExifInterface(path);
                } catch (FileNotFoundException exc) {
                    if (input != null) {
                        return new ExifInterface(input);
                    }
                }
            }
        }
        return null;
    }

    @NonNull
    private static Bitmap transformAndRemoveExif(@NonNull Bitmap originalBitmap, float orientationDegree,
                                                 boolean needRotate, boolean needFlip) {

        // postRotate followed by postScale applies the rotation first and the horizontal mirror
        // second; a 0 degree angle skips rotation, and filtering is enabled for the resample.
        Matrix matrix = new Matrix();
        if (orientationDegree != 0.0F) {
            matrix.postRotate(orientationDegree);
        }

        if (needFlip) {
            matrix.postScale(-1.0F, 1.0F);
        }

        return Bitmap.createBitmap(originalBitmap, 0, 0, originalBitmap.getWidth(), originalBitmap.getHeight(), matrix, true);
    }
}
