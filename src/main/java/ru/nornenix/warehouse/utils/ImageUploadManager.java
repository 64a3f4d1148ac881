/*
 * Loads, re-encodes and saves images for upload. Images are read from content URIs into bitmaps,
 * shrunk by power-of-two sampling and turned upright from their EXIF orientation, then written out
 * as JPEG bytes or files. New image targets go through MediaStore on Android 10 (Q) and later; on
 * older versions a file path is wrapped in a FileProvider URI. getRealUri chains name generation,
 * target creation and writeImage. getImageBitmap chains a bounds-only decode, getScaleFactor, a
 * sampled decode and rotateImageIfRequired.
 */
package ru.nornenix.warehouse.utils;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.exifinterface.media.ExifInterface;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;

import ru.nornenix.warehouse.DLog;
import ru.nornenix.warehouse.GeneralUtils;

public abstract class ImageUploadManager {

    public static final String IMAGES_DIRECTORY = "/Pictures";
    private static final int JPEG_QUALITY = 90;
    private static final String FILE_EXTENSION_JPG = ".jpg";
    /**
     * getUriForFile resolves only files under paths configured for this authority, and throws
     * IllegalArgumentException otherwise.
     */
    private static final String AUTHORITY = "ru.nornenix.warehouse.fileprovider";

    private static final String LOG_TAG = ImageUploadManager.class.getSimpleName();

    public static final String IMAGE_FROM_CAMERA = "camera";
    public static final String IMAGE_FROM_GALLERY = "gallery";

    /**
     * Получение отмасштабированного изображения
     */
    public static Uri resizeImage(Activity activity, Uri fileUri, int reqWidth, int reqHeight, boolean showToast) {
        // Both bitmaps are declared outside the try so the finally block can recycle them on every
        // exit, including the early null returns. The caller receives only a URI to the written
        // file.
        Bitmap originalBitmap = null;
        Bitmap resizedBitmap = null;

        try {
            // A null bitmap from the thumbnail loader ends the call with a null result and,
            // optionally, a toast.
            originalBitmap = GetImageThumbnail.getThumbnail(fileUri, activity);

            if (originalBitmap == null) {
                if (showToast) Toast.makeText(activity, "Ошибка загрузки изображения", Toast.LENGTH_SHORT).show();
                return null;
            }

            // Stretches to exactly reqWidth x reqHeight without keeping the aspect ratio. Filtering
            // is off, so pixels are sampled, not smoothed.
            resizedBitmap = Bitmap.createScaledBitmap(originalBitmap, reqWidth, reqHeight, false);

            // This is app-specific external storage. It is null when shared storage is
            // unavailable.
            File outputDir = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            if (outputDir == null) {
                if (showToast) Toast.makeText(activity, "Ошибка доступа к хранилищу", Toast.LENGTH_SHORT).show();
                return null;
            }

            // The current millisecond plus a random 0–999 suffix, e.g. resized_<millis>_417.jpg,
            // makes clashes between resizes in the same millisecond unlikely.
            File outputFile = new File(
                    outputDir,
                    "resized_" + System.currentTimeMillis() + "_" + new Random().nextInt(1000) + FILE_EXTENSION_JPG
            );

            // try-with-resources closes the stream before the URI is built, so the file is
            // complete once the URI is returned.
            try (FileOutputStream out = new FileOutputStream(outputFile)) {
                resizedBitmap.compress(
                        Bitmap.CompressFormat.JPEG,
                        JPEG_QUALITY,
                        out
                );
            }

            return FileProvider.getUriForFile(
                    activity,
                    AUTHORITY,
                    outputFile
            );

        } catch (IOException e) {
            e.printStackTrace();
            if (showToast) Toast.makeText(activity, "Ошибка сохранения", Toast.LENGTH_SHORT).show();
            return null;
        } finally {
            if (originalBitmap != null && !originalBitmap.isRecycled()) {
                originalBitmap.recycle();
            }
            // createScaledBitmap can return the source object itself when the size already
            // matches. The isRecycled check keeps that shared object from being recycled twice.
            if (resizedBitmap != null && !resizedBitmap.isRecycled()) {
                resizedBitmap.recycle();
            }
        }
    }

    /**
     * Получение изображения в виде массива байт JPEG
     */
    public static byte[] makeBase64FromBitmap(Context context, Uri uri) {
        // Returns raw JPEG bytes at quality 100, with no Base64 step. The result is null when the
        // stream can't be opened or decoded, or after an IOException and its toast.
        Bitmap bitmap = null;
        byte[] compressedData = null;

        DLog.d(LOG_TAG, "makeBase64FromBitmap, uri: " + uri);
        try (InputStream inputStream = context.getContentResolver().openInputStream(uri)) {
            if (inputStream != null) {
                // Decodes at full resolution with no sampling, so memory grows with width ×
                // height.
                bitmap = BitmapFactory.decodeStream(inputStream);
            }

            if (bitmap != null) {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                compressedData = bos.toByteArray();
            }
        } catch (IOException e) {
            e.printStackTrace();
            GeneralUtils.showExceptionToast(context, "makeBase64FromBitmap, " + e.getLocalizedMessage());
        } finally {
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }

        return compressedData;
    }

    /**
     * Получения пути файла в хранилище устройства из content uri
     */
    public static Uri getRealPathFromUri(Context context, Uri contentUri) {
        DLog.d(LOG_TAG, "getRealPathFromUri");
        try {
            String path = ImageFilePath.getPath(context, contentUri);
            if (path != null) {
                return Uri.parse("file://"+path);
            }
        } catch (Exception e) {
            GeneralUtils.showExceptionToast(context, "getRealPathFromUri, " + e.getLocalizedMessage());
        }

        return contentUri;
    }

    /**
     * Получение реального Uri
     */
    public static Uri getRealUri(Context context, Bitmap bitmap, boolean isThumbnail) {
        String imageName = getImageRandomName();

        Uri uri;
        // The MediaStore branch uses VOLUME_EXTERNAL_PRIMARY, which exists only from API 29 (Q).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            uri = createImageFileUriUseMediaStoreApi(context, imageName, isThumbnail);
        } else {
            File path = createImageFileUseFileApi(imageName, isThumbnail);
            uri = createUriForFile(context, path);
        }

        // A null URI means the MediaStore insert or FileProvider mapping failed, so nothing is
        // written. writeImage only prints its errors, so a non-null result doesn't prove the image
        // was saved.
        if (uri != null) {
            writeImage(context, bitmap, uri);
        }

        return uri;
    }

    /**
     * Безопасное создание Uri через FileProvider
     */
    public static Uri createUriForFile(Context context, File file) {
        try {
            // Any exception, such as a file outside the configured provider paths, becomes a null
            // return.
            return FileProvider.getUriForFile(context, AUTHORITY, file);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Создание файла через MediaStore API
     */
    private static Uri createImageFileUriUseMediaStoreApi(Context context, String imageName, boolean isThumbnail) {
        Uri contentUri = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
        ContentValues imageContentValue = getContentValuesForImageCreating(imageName, isThumbnail);
        // insert creates a MediaStore row, and the file behind it is filled later through
        // openOutputStream. insert returns null on failure.
        return context.getContentResolver().insert(contentUri, imageContentValue);
    }

    /**
     * Создание файла через File API
     */
    @SuppressWarnings("deprecation")
    private static File createImageFileUseFileApi(String imageName, boolean isThumbnail) {
        // The directory comes from ImageFilePath.getFilePath, split by thumbnail or full image.
        // Only parent directories are created here; the file itself appears when something opens
        // an output stream on its URI.
        String relativeDirectoryPath = ImageFilePath.getFilePath(isThumbnail) + File.separator;
        File imageFile = new File(relativeDirectoryPath, imageName + FILE_EXTENSION_JPG);
        File parentDirectory = imageFile.getParentFile();
        if (parentDirectory != null && !parentDirectory.exists()) {
            parentDirectory.mkdirs();
        }
        return imageFile;
    }

    /**
     * Создание файла изображения
     */
    public static Uri createFile(Context context, boolean isThumbnail) {
        // Names look like Img_ followed by yyyyMMdd_HHmmss_SSS. Unlike getRealUri, nothing is
        // written to the new target.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS").format(new Date());
        String imageFileName = "Img_" + timeStamp;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return createImageFileUriUseMediaStoreApi(context, imageFileName, isThumbnail);
        } else {
            File imageFile = createImageFileUseFileApi(imageFileName, isThumbnail);
            return createUriForFile(context, imageFile);
        }
    }

    /**
     * Returns the number of rows ContentResolver deleted. Any exception also yields 0, so 0 covers
     * both "nothing matched" and failure.
     */
    public static int deleteFile(Context context, Uri uri) {
        try {
            return context.getContentResolver().delete(uri, null, null);
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Подготовка параметров для создания изображения в MediaStore
     */
    public static ContentValues getContentValuesForImageCreating(String imageName, boolean isThumbnail) {
        ContentValues imageContentValue = new ContentValues();
        // DISPLAY_NAME carries no extension; MIME_TYPE tells MediaStore the content is JPEG.
        imageContentValue.put(MediaStore.MediaColumns.DISPLAY_NAME, imageName);
        imageContentValue.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
        // Places the image in a fixed app folder under Pictures, with a Thumbnails subfolder when
        // isThumbnail is true.
        imageContentValue.put(MediaStore.MediaColumns.RELATIVE_PATH,
                Environment.DIRECTORY_PICTURES + File.separator + "NornenixHybrid" + (isThumbnail ? (File.separator + "Thumbnails") : ""));
        return imageContentValue;
    }

    /**
     * Сохранение изображения по Uri
     */
    public static void writeImage(Context context, Bitmap bitmap, Uri imageUri) {
        // The image is encoded at JPEG_QUALITY (90). Both IOException and NullPointerException are
        // only printed, so callers get no failure signal.
        try (OutputStream out = context.getContentResolver().openOutputStream(imageUri)) {
            if (out != null) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out);
            }
        } catch (IOException | NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Загрузка изображений в BitMap
     */
    public static Bitmap getImageBitmap(Context context, Uri uri, int reqSize) {
        Bitmap bitmap = null;

        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only outWidth and outHeight, without allocating pixels.
        options.inJustDecodeBounds = true;

        try (InputStream inputStream = context.getContentResolver().openInputStream(uri)) {
            if (inputStream != null) {
                BitmapFactory.decodeStream(inputStream, null, options);
            }
        } catch (IOException | NullPointerException e) {
            e.printStackTrace();
            return null;
        }

        // Scaling is driven by the longer side. If the bounds pass decoded nothing, both sizes are
        // -1, and a positive reqSize then gives a factor of 1.
        int currentSize = Math.max(options.outWidth, options.outHeight);
        int scaleFactor = getScaleFactor(currentSize, reqSize);

        options.inJustDecodeBounds = false;
        options.inSampleSize = scaleFactor;

        // The stream is reopened because the bounds pass consumed the first one.
        try (InputStream inputStream = context.getContentResolver().openInputStream(uri)) {
            if (inputStream != null) {
                Bitmap original = BitmapFactory.decodeStream(inputStream, null, options);
                // rotateImageIfRequired opens the URI once more to read EXIF. A null decode passes
                // through as null.
                bitmap = rotateImageIfRequired(context, original, uri);
            }
        } catch (IOException | NullPointerException e) {
            e.printStackTrace();
            return null;
        }

        return bitmap;
    }

    /**
     * Определение коэффициента масштабирования
     */
    public static int getScaleFactor(int source, final int target) {
        // Doubles scale while the halved size still reaches target, giving the largest power of
        // two that keeps the longest side ≥ target. For source 4000 and target 1000: 4000→2000
        // gives scale 2, 2000→1000 gives 4, then 500 < 1000 stops, so the result is 4. target is
        // expected to be positive.
        int scale = 1;
        while (source / 2 >= target) {
            source /= 2;
            scale *= 2;
        }
        return scale;
    }

    /**
     * Проверка необходимости поворота изображения
     */
    public static Bitmap rotateImageIfRequired(Context context, Bitmap img, Uri selectedImage) {
        int rotation = getOrientation(context, selectedImage);
        // Only 90, 180 or 270 trigger rotation. The input bitmap is then recycled inside
        // rotateImage, so callers must use the returned one.
        if (rotation > 0) {
            return rotateImage(img, rotation);
        }
        return img;
    }

    /**
     * Получение размера угла поворота изображения
     */
    public static int getOrientation(Context context, Uri photoUri) {
        try (InputStream inputStream = context.getContentResolver().openInputStream(photoUri)) {
            if (inputStream != null) {
                ExifInterface exif = new ExifInterface(inputStream);
                // A missing tag reads as -1. Mirrored or transposed orientations also fall to the
                // default, so only pure rotations are corrected.
                int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
                switch (orientation) {
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        return 90;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        return 180;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        return 270;
                    case ExifInterface.ORIENTATION_NORMAL:
                    default:
                        return 0;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return 0;
    }

    /**
     * Поворот изображения
     */
    private static Bitmap rotateImage(Bitmap sourceBitmap, int degrees) {
        if (sourceBitmap == null || degrees == 0) {
            return sourceBitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        // For 90 and 270 degrees the new bitmap has width and height swapped. filter=true smooths
        // the resampled pixels.
        Bitmap rotatedBitmap = Bitmap.createBitmap(sourceBitmap, 0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight(), matrix, true);
        // The source is recycled once the copy exists, so any other reference to it becomes
        // unusable.
        sourceBitmap.recycle();
        return rotatedBitmap;
    }

    public static String getImageRandomName() {
        // The name joins the current millisecond with a random 0–9999 suffix and has no extension.
        return "Img_" + System.currentTimeMillis() + "_" + new Random().nextInt(10000);
    }

}
