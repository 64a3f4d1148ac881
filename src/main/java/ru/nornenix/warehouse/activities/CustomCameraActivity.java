/*
 * Shows a CameraX preview locked to portrait, saves photos as JPEG files in the app's external
 * pictures folder, and returns their content URIs to the caller. The list capturedUris is the
 * shared state: captureImage appends to it, the fullscreen preview screen can replace it through
 * launcher, onSaveInstanceState and onCreate carry it across recreation, and confirmSelection
 * returns it. The window does not rotate, so an OrientationEventListener sorts sensor angles into
 * four buckets. On a bucket change it rotates the control views, re-applies the preview
 * constraints and sets the capture target rotation, so saved images match the way the device is
 * held. startCamera rebinds all use cases and runs again whenever the flash or lens choice
 * changes, because the flash mode is fixed when ImageCapture is built.
 */
package ru.nornenix.warehouse.activities;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.OrientationEventListener;
import android.view.ScaleGestureDetector;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.camera.core.Camera;
import androidx.camera.core.CameraInfo;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;
import androidx.camera.core.Preview;
import androidx.camera.core.ZoomState;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.google.common.util.concurrent.ListenableFuture;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutionException;

import ru.nornenix.warehouse.DLog;
import ru.nornenix.warehouse.R;

public class CustomCameraActivity extends AppCompatActivity {
    private PreviewView cameraPreview;
    private FrameLayout shotButton, doneLayout;
    private ImageButton flashButton, closeButton, confirmButton;
    private ImageView previewImage;
    private TextView countPreview;
    private RelativeLayout previewLayout;

    /**
     * Ordered list of photo URIs, newest last. The last entry is shown in previewImage, and the
     * count badge appears only when the list holds two or more.
     */
    private List<Uri> capturedUris = new ArrayList<>();
    private OrientationEventListener orientationEventListener;
    /**
     * Always one of 0, 90, 180 or 270 from calculateOrientation. It starts at 0, so a first sensor
     * reading in the portrait bucket causes no rotation or relayout.
     */
    private int currentOrientation = 0;
    /**
     * Read only inside startCamera, so a change takes effect only after the next rebind.
     */
    private boolean isFrontCamera = false;
    private boolean isFlashOn = false;
    /**
     * Stays null until the provider future completes on the main thread; captureImage does nothing
     * until then.
     */
    private ImageCapture imageCapture;
    /**
     * Set by bindToLifecycle; ScaleListener ignores pinches while it is null.
     */
    private Camera camera;
    private ScaleGestureDetector scaleGestureDetector;
    private long lastZoomUpdate = 0;
    /**
     * Registered as a field initializer so the launcher exists before the activity starts, which
     * the Activity Result API requires.
     */
    private final ActivityResultLauncher<Intent> launcher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                // A non-RESULT_OK result, missing data or a missing "updatedUris" extra leaves the
                // current list and views unchanged.
                if (result.getResultCode() == RESULT_OK) {
                    Intent data = result.getData();
                    if (data != null) {
                        List<Uri> updatedUris = data.getParcelableArrayListExtra("updatedUris");
                        if (updatedUris != null) {
                            // The returned list replaces capturedUris as a whole, so photos
                            // removed on the preview screen disappear here too.
                            capturedUris = updatedUris;
                            if (capturedUris.size() > 0) {
                                // Thumbnail shows the newest photo; with an empty list the image
                                // is cleared.
                                previewImage.setImageURI(capturedUris.get(capturedUris.size() - 1));
                            } else {
                                previewImage.setImageURI(null);
                            }
                            // Badge only for two or more photos, e.g. size 1 hides it and size 3
                            // shows "3".
                            if (capturedUris.size() > 1) {
                                countPreview.setText(String.valueOf(capturedUris.size()));
                                countPreview.setVisibility(View.VISIBLE);
                            } else {
                                countPreview.setVisibility(TextView.GONE);
                            }
                        }
                    }
                }
            }
    );

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Portrait is locked, so landscape handling below is done by rotating views rather than by
        // recreating the activity.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_custom_camera);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);

        // Восстанавливаем состояние
        if (savedInstanceState != null) {
            DLog.d("CameraActivity", "Restoring capturedUris...");
            // восстанавливаем видимые фотки
            ArrayList<String> savedUris = savedInstanceState.getStringArrayList("capturedUris");
            if (savedUris != null) {
                for (String uriString : savedUris) {
                    capturedUris.add(Uri.parse(uriString));
                }
                DLog.d("CameraActivity", "Restored " + capturedUris.size() + " items");
            }
        } else {
            DLog.d("CameraActivity", "No saved instance state");
        }

        cameraPreview = findViewById(R.id.cameraPreview);
        shotButton = findViewById(R.id.shotButton);
        flashButton = findViewById(R.id.flashButton);
        closeButton = findViewById(R.id.closeButton);
        doneLayout = findViewById(R.id.doneButton);
        confirmButton = findViewById(R.id.confirmButton);
        previewImage = findViewById(R.id.previewImage);
        countPreview = findViewById(R.id.countPreview);
        previewLayout = findViewById(R.id.previewLayout);

        LinearLayoutManager previewLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        previewLayoutManager.setStackFromEnd(true);

        shotButton.setOnClickListener(v -> captureImage());
        confirmButton.setOnClickListener(v -> confirmSelection());
        closeButton.setOnClickListener(v -> finish());
        flashButton.setOnClickListener(v -> toggleFlash());

        previewImage.setOnClickListener(v -> showPreviewPhotos());

        scaleGestureDetector = new ScaleGestureDetector(this,
                new ScaleListener());

        // Обрабатываем касания на preview
        cameraPreview.setOnTouchListener((v, event) -> {
            scaleGestureDetector.onTouchEvent(event);
            return true;
        });

        // Camera setup is asynchronous; binding finishes later on the main executor.
        startCamera();

        setupOrientationListener();
    }

    private void showPreviewPhotos() {
        Intent intent = new Intent(CustomCameraActivity.this, FullscreenPhotoActivity.class);
        // A copy is passed, so changes made on the other screen come back only through the
        // launcher result.
        intent.putParcelableArrayListExtra(
                "capturedUris",
                new ArrayList<>(capturedUris));
        launcher.launch(intent);
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        DLog.d("Orientation", "onConfigurationChanged: " + newConfig.orientation);
    }

    private void setupOrientationListener() {
        // Создаем слушатель ориентации устройства
        orientationEventListener = new OrientationEventListener(this) {
            @Override
            public void onOrientationChanged(int orientation) {
                // Comparing buckets instead of raw angles means small movements inside one
                // 90-degree band trigger nothing.
                int newOrientation = calculateOrientation(orientation);
                // Поворачиваем, только если ориентация сменилась
                if (newOrientation != currentOrientation) {
                    currentOrientation = newOrientation;
                    rotateUI(newOrientation);

                    // Обновляем разметку в зависимости от ориентации
                    updateLayoutForOrientation(newOrientation);

                }
            }
        };

        // Without an orientation sensor the listener stays disabled and the UI remains at 0
        // degrees.
        if (orientationEventListener.canDetectOrientation()) {
            orientationEventListener.enable(); // Включаем датчик
        }
    }

    /**
     * Each view is animated over 300 ms from its current rotation to the absolute target. For
     * example, going from 270 to 0 turns back through 180 and 90 rather than forward by 90.
     */
    private void rotateUI(float degrees) {
        List<View> views = Arrays.asList(
                flashButton,
                doneLayout,
                closeButton,
                previewLayout
        );

        for (View v : views) {
            v.animate()
                    .rotation(degrees)
                    .setDuration(300)
                    .start();
        }
    }

    private void updateLayoutForOrientation(int orientation) {
        // Only 90 and 270 count as landscape; 0 and 180 take the portrait branch.
        boolean isLandscape = orientation == 90 || orientation == 270;

        // Получаем текущие параметры
        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) cameraPreview.getLayoutParams();

        // Both branches leave the preview pinned to the parent's start and end and placed
        // vertically between cameraHeader and cameraFooter.
        if (isLandscape) {
            // 1. Сначала СБРАСЫВАЕМ все жесткие связи

            params.startToStart = ConstraintLayout.LayoutParams.UNSET;
            params.endToEnd = ConstraintLayout.LayoutParams.UNSET;
            params.topToTop = ConstraintLayout.LayoutParams.UNSET;
            params.bottomToBottom = ConstraintLayout.LayoutParams.UNSET;

            params.topToBottom = ConstraintLayout.LayoutParams.UNSET;
            params.bottomToTop = ConstraintLayout.LayoutParams.UNSET;

            // 2. Устанавливаем связи ТОЛЬКО по горизонтали
            params.startToStart = ConstraintLayout.LayoutParams.PARENT_ID;
            params.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID;

            // 3. Вертикальная привязка к header и footer
            params.topToBottom = R.id.cameraHeader;
            params.bottomToTop = R.id.cameraFooter;

        } else { // ПОРТРЕТНЫЙ режим

            // 1. Сначала СБРАСЫВАЕМ привязки для camera

            params.startToStart = ConstraintLayout.LayoutParams.UNSET;
            params.endToEnd = ConstraintLayout.LayoutParams.UNSET;
            params.topToTop = ConstraintLayout.LayoutParams.UNSET;
            params.bottomToBottom = ConstraintLayout.LayoutParams.UNSET;
            params.startToEnd = ConstraintLayout.LayoutParams.UNSET;
            params.bottomToTop = ConstraintLayout.LayoutParams.UNSET;


            // 2. Устанавливаем связи ТОЛЬКО по горизонтали
            params.startToStart = ConstraintLayout.LayoutParams.PARENT_ID;
            params.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID;

            // 3. Вертикальная привязка к header и footer
            params.bottomToTop = R.id.cameraFooter;
            params.topToBottom = R.id.cameraHeader;
        }

        // Применяем изменения
        cameraPreview.setLayoutParams(params);

        // Обновляем поворот снимков
        updateCameraOrientation(orientation);
    }

    /**
     * Maps bucket degrees to Surface constants; any other value keeps ROTATION_0. For example, a
     * sensor reading of 300 gives bucket 90, so images are saved with ROTATION_90.
     */
    private void updateCameraOrientation(int degrees) {
        // Определяем поворот для ImageCapture
        int surfaceRotation = Surface.ROTATION_0;

        switch (degrees) {
            case 0:
                surfaceRotation = Surface.ROTATION_0;
                break;
            case 90:
                surfaceRotation = Surface.ROTATION_90;
                break;
            case 180:
                surfaceRotation = Surface.ROTATION_180;
                break;
            case 270:
                surfaceRotation = Surface.ROTATION_270;
                break;
        }

        // Для ImageCapture
        if (imageCapture != null) {
            // Before the first bind imageCapture is null. startCamera calls this again after
            // building, so an orientation change seen before the camera is ready still reaches the
            // capture use case.
            imageCapture.setTargetRotation(surfaceRotation);
        }
    }

    private void startCamera() {
        ListenableFuture<ProcessCameraProvider> cameraProviderFuture = ProcessCameraProvider.getInstance(this);

        // The listener runs on the main executor, so it can touch views and fields without
        // synchronization.
        cameraProviderFuture.addListener(() -> {
            try {
                ProcessCameraProvider cameraProvider = cameraProviderFuture.get();

                // 1. Preview use case
                Preview preview = new Preview.Builder().build();
                preview.setSurfaceProvider(cameraPreview.getSurfaceProvider());

                // 2. ImageCapture use case
                imageCapture = new ImageCapture.Builder()
                        .setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY)
                        .build();

                // 3. Camera selector (front/back)
                CameraSelector cameraSelector = isFrontCamera ?
                        CameraSelector.DEFAULT_FRONT_CAMERA : CameraSelector.DEFAULT_BACK_CAMERA;

                // 4. Настройка ImageCapture с flash mode
                ImageCapture.Builder builder = new ImageCapture.Builder();

                // Определяем фиксированный режим вспышки
                if (isFlashOn) {
                    // The flash mode is fixed at build time, which is why toggleFlash has to
                    // rebuild and rebind.
                    builder.setFlashMode(ImageCapture.FLASH_MODE_ON);
                } else {
                    builder.setFlashMode(ImageCapture.FLASH_MODE_OFF);
                }

                imageCapture = builder.build();
                // Applies the current rotation to the fresh instance before it is bound.
                updateCameraOrientation(currentOrientation);

                // 5. Unbind all use cases and bind again
                cameraProvider.unbindAll();
                // unbindAll on the line before releases the previous preview and capture, so
                // repeated calls replace use cases instead of adding to them. The binding follows
                // the activity lifecycle.
                camera = cameraProvider.bindToLifecycle(
                        this,
                        cameraSelector,
                        preview,
                        imageCapture
                );

            } catch (ExecutionException | InterruptedException e) {
                // Only failures of the provider future land here; camera and imageCapture keep
                // whatever they held before.
                Toast.makeText(this, "Ошибка инициализации камеры", Toast.LENGTH_SHORT).show();
            }
        }, ContextCompat.getMainExecutor(this));
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);

        DLog.d("CameraActivity", "onSaveInstanceState called, saving " + capturedUris.size() + " items");

        // Uri is stored as String for the bundle; onCreate parses them back in the same order.
        ArrayList<String> uriStrings = new ArrayList<>();
        for (Uri uri : capturedUris) {
            uriStrings.add(uri.toString());
        }

        outState.putStringArrayList("capturedUris", uriStrings);
        // Read back in onRestoreInstanceState, defaulting to 0.
        outState.putInt("ORIENTATION", currentOrientation);
    }

    /**
     * Flips the lens and rebinds; preview and capture are rebuilt for the new camera.
     */
    private void switchCamera() {
        isFrontCamera = !isFrontCamera;
        startCamera(); // Перезапускаем камеру с новым селектором
    }

    private void toggleFlash() {
        isFlashOn = !isFlashOn;
        // The icon changes at once, but the new flash mode applies only after the asynchronous
        // rebind completes.
        flashButton.setImageResource(isFlashOn ? R.drawable.ic_flash_on : R.drawable.ic_flash_off);
        startCamera(); // Перезапускаем камеру с новыми параметрами вспышки
    }

    private void captureImage() {
        // Taps before the first bind are ignored silently.
        if (imageCapture == null) return;

        try {

            // Анимация кнопки
            shotButton.animate()
                    .scaleX(0.8f)
                    .scaleY(0.8f)
                    .setDuration(100)
                    .withEndAction(() -> {
                        shotButton.animate()
                                .scaleX(1f)
                                .scaleY(1f)
                                .setDuration(100)
                                .start();
                    })
                    .start();

            // The file is created and its content URI computed before capture, so the success
            // callback can add the URI directly. The authority must match the one declared for the
            // FileProvider.
            File photo = createPrivateImageFile();
            Uri photoUri = FileProvider.getUriForFile(this,
                    "ru.nornenix.warehouse.fileprovider",
                    photo);

            ImageCapture.OutputFileOptions options =
                    new ImageCapture.OutputFileOptions.Builder(photo)
                            .build();

            // Callbacks run on the main thread. On error the created file stays on disk but is
            // never added to capturedUris.
            imageCapture.takePicture(
                    options,
                    ContextCompat.getMainExecutor(this),
                    new ImageCapture.OnImageSavedCallback() {
                        @Override
                        public void onImageSaved(@NonNull ImageCapture.OutputFileResults outputFileResults) {

                            // Добавляем в список фоток
                            capturedUris.add(photoUri);
                            previewImage.setImageURI(photoUri);
                            if(capturedUris.size() > 1) {
                                countPreview.setText(String.valueOf(capturedUris.size()));
                                countPreview.setVisibility(View.VISIBLE);
                            } else {
                                countPreview.setVisibility(View.GONE);
                            }
                            Toast.makeText(CustomCameraActivity.this, "Фото добавлено", Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onError(@NonNull ImageCaptureException exception) {
                            Toast.makeText(CustomCameraActivity.this, "Ошибка сохранения фото", Toast.LENGTH_SHORT).show();
                        }
                    });

        } catch (IOException e) {
            // Reached when the temp file cannot be created; no capture is attempted.
            Toast.makeText(CustomCameraActivity.this, "Ошибка создания файла", Toast.LENGTH_SHORT).show();
        }
    }

    private void uploadImageToServer(Uri imageUri) {
    }

    private void confirmSelection() {
        // Returns a copy under "captured_uris" with RESULT_OK. Leaving through closeButton calls
        // finish without a result, so the caller receives RESULT_CANCELED.
        Intent resultIntent = new Intent();
        resultIntent.putParcelableArrayListExtra("captured_uris", new ArrayList<>(capturedUris));
        setResult(RESULT_OK, resultIntent);
        finish();
    }

    private File createPrivateImageFile() throws IOException {
        // The millisecond timestamp and the random part added by createTempFile keep names
        // distinct even for fast repeated shots.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.getDefault()).format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";

        // Files go into the app-specific external pictures directory under the prefix JPEG_ plus
        // the timestamp and an underscore, with a .jpg suffix.
        return File.createTempFile(
                imageFileName,
                ".jpg",
                getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        );
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops sensor callbacks so they no longer fire into the destroyed activity's views.
        if (orientationEventListener != null) {
            orientationEventListener.disable(); // Выключаем датчик
        }
    }

    @Override
    protected void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
        // Runs after onCreate, so views exist and capturedUris has already been restored there.
        // The saved orientation is re-applied without waiting for a sensor change.
        super.onRestoreInstanceState(savedInstanceState);
        currentOrientation = savedInstanceState.getInt("ORIENTATION", 0);
        rotateUI(currentOrientation);
        updateLayoutForOrientation(currentOrientation);
        if (!capturedUris.isEmpty()) {
            previewImage.setImageURI(capturedUris.get(capturedUris.size() - 1));
        }
        // The badge is set only for two or more photos; otherwise it keeps its layout default.
        if (capturedUris.size() > 1) {
            countPreview.setText(String.valueOf(capturedUris.size()));
            countPreview.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Buckets sensor degrees with the edges included: 45 to 134 gives 270, 135 to 224 gives 180,
     * and 225 to 314 gives 90. Everything else gives 0, including 340, 10 and ORIENTATION_UNKNOWN
     * (-1), which is reported when the device lies flat.
     */
    private int calculateOrientation(int degrees) {
        // Примерная логика определения ориентации
        if (degrees >= 45 && degrees <= 134) {
            return 270; // Landscape reverse
        } else if (degrees >= 135 && degrees <= 224) {
            return 180; // Portrait reverse
        } else if (degrees >= 225 && degrees <= 314) {
            return 90; // Landscape
        } else {
            return 0; // Portrait
        }
    }

    /**
     * Turns pinch gestures on the preview into zoom ratio changes on the bound camera.
     */
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // Камера ещё не привязана
            if (camera == null) {
                return true;
            }
            float scaleFactor = detector.getScaleFactor();
            CameraInfo cameraInfo = camera.getCameraInfo();
            if (cameraInfo != null) {
                // Zoom state is LiveData and can hold no value yet, in which case the pinch is
                // ignored.
                ZoomState zoomState = cameraInfo.getZoomState().getValue();
                if (zoomState != null) {
                    // Multiplies the current ratio by this gesture step and clamps it to the
                    // camera's range. For example, ratio 2.0 with factor 1.1 gives 2.2, which
                    // becomes 2.0 if the maximum is 2.0.
                    float newZoomRatio = zoomState.getZoomRatio() * scaleFactor;
                    newZoomRatio = Math.max(zoomState.getMinZoomRatio(),
                            Math.min(zoomState.getMaxZoomRatio(), newZoomRatio));

                    camera.getCameraControl().setZoomRatio(newZoomRatio);
                }
            }
            return true;
        }
    }
}
