/*
 * Ties the scanner view to the fragment lifecycle: onCreateView inflates the binding, onResume and
 * onPause use it to start and stop the camera, and onDestroyView drops it. The host is captured in
 * onAttach, before any result can arrive.
 */
package ru.nornenix.warehouse.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.google.zxing.Result;

import me.dm7.barcodescanner.zxing.ZXingScannerView;
import ru.nornenix.warehouse.databinding.ScanFragmentBinding;

/**
 * QR scanner screen: the camera runs while the fragment is resumed, and each decoded text goes to
 * the host activity through OnDataPass.
 */
public class ScanQRFragment extends BaseFragment implements ZXingScannerView.ResultHandler {

    private ScanFragmentBinding mBinding;
    private OnDataPass dataPasser;

    public interface OnDataPass {
        void onDataPass(String data);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The host context must implement OnDataPass, or this cast throws ClassCastException as
        // the fragment attaches.
        dataPasser = (OnDataPass) context;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mBinding = ScanFragmentBinding.inflate(inflater, container, false);
        return mBinding.getRoot();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The handler is set before startCamera, so the first decoded frame already has a
        // receiver.
        mBinding.scannerView.setResultHandler(this);
        mBinding.scannerView.startCamera();
    }

    @Override
    public void onPause() {
        super.onPause();
        mBinding.scannerView.stopCamera();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cleared so the fragment holds no views once they are destroyed.
        mBinding = null;
    }

    @Override
    public void handleResult(Result result) {
        // Each decoded code is passed on as its text alone, without the barcode format.
        dataPasser.onDataPass(result.getText());
    }
}
