/*
 * Turns one camera preview frame into at most one decoded text and hands it to the BarcodeScan
 * callback on the main thread. process runs on the caller's thread and decodes with a single
 * reader that is kept across calls.
 */
package ru.nornenix.warehouse.barcodescanning;

import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

/**
 * Decodes camera preview frames (NV21) with ZXing and reports each decoded text on the main
 * thread while the fragment is added.
 */
public class BarcodeScanningProcessor {

    public interface BarcodeScan {
        void onBarcodeScan(String barcode);
    }

    private final BarcodeScan barcodeScan;
    private final Fragment fragment;
    private final MultiFormatReader reader = new MultiFormatReader();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public BarcodeScanningProcessor(BarcodeScan barcodeScan, Fragment fragment) {
        this.barcodeScan = barcodeScan;
        this.fragment = fragment;
    }

    public void process(byte[] data, int width, int height) {
        // The crop is the whole frame (left 0, top 0, width by height), and false means not
        // mirrored; only the first width*height bytes, the Y plane, are read as luminance.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
        Result result;
        try {
            result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
        } catch (NotFoundException e) {
            return;
        } finally {
            // Runs whether or not a code was found, so the state that decodeWithState keeps never
            // carries into the next frame.
            reader.reset();
        }
        String text = result.getText();
        // The text is posted to the main thread, and the isAdded check drops it if the fragment
        // left before the post ran.
        mainHandler.post(() -> {
            if (fragment.isAdded()) {
                barcodeScan.onBarcodeScan(text);
            }
        });
    }
}
