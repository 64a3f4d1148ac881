package ru.nornenix.warehouse.common;

import android.app.Activity;
import android.hardware.Camera;
import android.view.SurfaceHolder;

import java.io.IOException;

import ru.nornenix.warehouse.barcodescanning.BarcodeScanningProcessor;

/**
 * The back camera: its preview goes to a surface and each preview frame to the frame processor.
 */
@SuppressWarnings("deprecation")
public class CameraSource {

    private Camera camera;
    private BarcodeScanningProcessor frameProcessor;

    public CameraSource(Activity activity, GraphicOverlay graphicOverlay) {
    }

    public synchronized void setMachineLearningFrameProcessor(BarcodeScanningProcessor processor) {
        frameProcessor = processor;
    }

    /**
     * Opens the back camera and starts its preview on the holder's surface. Does nothing while the
     * camera is already open.
     */
    public synchronized void start(SurfaceHolder holder) throws IOException {
        if (camera != null) {
            return;
        }
        int cameraId = -1;
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                cameraId = i;
                break;
            }
        }
        if (cameraId < 0) {
            throw new IOException("No back camera");
        }
        try {
            camera = Camera.open(cameraId);
        } catch (RuntimeException e) {
            throw new IOException("Could not open camera", e);
        }
        camera.setPreviewDisplay(holder);
        Camera.Size size = camera.getParameters().getPreviewSize();
        camera.setPreviewCallback((data, c) -> {
            BarcodeScanningProcessor processor;
            synchronized (CameraSource.this) {
                processor = frameProcessor;
            }
            if (processor != null) {
                processor.process(data, size.width, size.height);
            }
        });
        camera.startPreview();
    }

    /** Stops the preview and frees the camera; start opens it again. */
    public synchronized void stop() {
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    public void release() {
        stop();
        synchronized (this) {
            frameProcessor = null;
        }
    }
}
