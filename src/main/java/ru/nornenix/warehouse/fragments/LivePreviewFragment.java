/*
 * Shows a live camera preview whose frames go to a barcode-scanning processor, and collects each
 * distinct barcode it reports. onCreateView finds the preview and overlay views, checks runtime
 * permissions, builds the camera source and starts it. onResume restarts the preview, onPause
 * stops it, and onDestroy releases the camera. Scanned codes build up in one list that is handed
 * to the host activity through OnDataPass, which the host must implement because onAttach casts to
 * it. When arguments are present and "multiple" is false, the first new code closes the scanner;
 * otherwise the list is handed over when the user picks the user action or Up in the options menu.
 */
package ru.nornenix.warehouse.fragments;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.snackbar.Snackbar;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import ru.nornenix.warehouse.DLog;
import ru.nornenix.warehouse.R;
import ru.nornenix.warehouse.activities.MainActivity;
import ru.nornenix.warehouse.barcodescanning.BarcodeScanningProcessor;
import ru.nornenix.warehouse.common.CameraSource;
import ru.nornenix.warehouse.common.CameraSourcePreview;
import ru.nornenix.warehouse.common.GraphicOverlay;

public final class LivePreviewFragment extends Fragment implements
        BarcodeScanningProcessor.BarcodeScan {
    private static final String TAG = LivePreviewFragment.class.getSimpleName();

    /**
     * Request code passed to requestPermissions; onRequestPermissionsResult does not check it.
     */
    private static final int PERMISSION_REQUESTS = 1;
    /**
     * Stays null until createCameraSource runs, and is reset to null when starting fails, so
     * startCameraSource does nothing in those cases.
     */
    private CameraSource cameraSource = null;
    private CameraSourcePreview preview;
    private GraphicOverlay graphicOverlay;
    /**
     * Distinct barcodes in scan order; the contains check in onBarcodeScan keeps out repeats, and
     * this same list instance is what gets passed to the host.
     */
    private ArrayList<String> barcodes = new ArrayList<>();

    /**
     * Assigned in onAttach from the host context, so it is set before any view or menu callback
     * uses it.
     */
    private OnDataPass dataPasser;
    public interface OnDataPass {
        void onDataPass(ArrayList<String> barcodes);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DLog.e(TAG, "onCreate");
        View view = inflater.inflate(R.layout.fragment_live_preview, container, false);
        preview = view.findViewById(R.id.firePreview);
        if (preview == null) {
            DLog.e(TAG, "Preview is null");
        }
        graphicOverlay = view.findViewById(R.id.fireFaceOverlay);
        if (graphicOverlay == null) {
            DLog.e(TAG, "graphicOverlay is null");
        }

        if (allPermissionsGranted()) {
            createCameraSource();
        } else {
            getRuntimePermissions();
        }

        preview.stop();

        // With permissions held, createCameraSource reuses the source built above and only
        // installs a fresh BarcodeScanningProcessor before the preview is started.
        if (allPermissionsGranted()) {
            createCameraSource();
            startCameraSource();
        } else {
            getRuntimePermissions();
        }
        // Enables onCreateOptionsMenu, which adds the scan_fragment_menu items, including the user
        // action handled below.
        setHasOptionsMenu(true);
        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Either the user action or Up ends scanning: the collected list goes to the host, this
        // fragment is removed, and the activity shows its web view again.
        if (id == R.id.action_user || id == android.R.id.home) {
            MainActivity activity = ((MainActivity)requireActivity());
            dataPasser.onDataPass(barcodes);
            FragmentManager fm = activity.getSupportFragmentManager();
            fm.beginTransaction().remove(LivePreviewFragment.this).commit();
            activity.webViewVisible();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds the CameraSource only once and reuses it on later calls, but attaches a new
     * BarcodeScanningProcessor each time, giving it this fragment, which implements BarcodeScan,
     * for both arguments. If the processor cannot be created, the error is logged and shown as a
     * long toast, and the source is left without it.
     */
    private void createCameraSource() {
        // If there's no existing cameraSource, create one.
        if (cameraSource == null) {
            cameraSource = new CameraSource(requireActivity(), graphicOverlay);
        }

        try {
            DLog.e(TAG, "Using Barcode Detector Processor");
            cameraSource.setMachineLearningFrameProcessor(new BarcodeScanningProcessor(this,this));
        } catch (Exception e) {
            DLog.e(TAG, "Can not create image processor " + e);
            Toast.makeText(
                    requireActivity().getApplicationContext(),
                    "Can not create image processor: " + e.getMessage(),
                    Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Does nothing when there is no source. On an IOException the source is released and set to
     * null, so the next createCameraSource builds a new one.
     */
    private void startCameraSource() {
        if (cameraSource != null) {
            try {
                if (preview == null) {
                    DLog.e(TAG, "resume: Preview is null");
                }
                if (graphicOverlay == null) {
                    DLog.e(TAG, "resume: graphOverlay is null");
                }
                preview.start(cameraSource, graphicOverlay);
            } catch (IOException e) {
                DLog.e(TAG, "Unable to start camera source. " + e);
                cameraSource.release();
                cameraSource = null;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        DLog.e(TAG, "onResume");
        startCameraSource();
    }

    /** Stops the camera. */
    @Override
    public void onPause() {
        DLog.d(TAG, "onPause()");
        super.onPause();
        // Paired with onResume, which restarts the same camera source through startCameraSource.
        preview.stop();
    }

    @Override
    public void onDestroyView() {
        DLog.d(TAG, "onDestroyView()");
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        DLog.d(TAG, "onDestroy()");
        super.onDestroy();
        // The camera is released only here, so a source built in one onCreateView is reused if the
        // view is created again.
        if (cameraSource != null) {
            cameraSource.release();
        }
    }

    /**
     * Treats every permission declared in the app manifest, except FOREGROUND_SERVICE, as one that
     * must be granted at runtime. Any failure, such as a failed package lookup or a null
     * requestedPermissions array, returns an empty array, which allPermissionsGranted counts as
     * all granted.
     */
    private String[] getRequiredPermissions() {
        try {
            PackageInfo info =
                    requireActivity().getPackageManager()
                            .getPackageInfo(requireActivity().getPackageName(), PackageManager.GET_PERMISSIONS);
            String[] ps = info.requestedPermissions;
            ArrayList<String> permissions = new ArrayList<>();
            for (String permission : ps) {
                if (!permission.equals(Manifest.permission.FOREGROUND_SERVICE)) {
                    permissions.add(permission);
                }
            }
            String[] result = permissions.toArray(new String[0]);
            if (result.length > 0) {
                return result;
            } else {
                return new String[0];
            }
        } catch (Exception e) {
            return new String[0];
        }
    }

    /**
     * Returns false at the first permission that is not granted; an empty list gives true.
     */
    private boolean allPermissionsGranted() {
        for (String permission : getRequiredPermissions()) {
            if (isPermissionNotGranted(requireActivity(), permission)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Requests only the permissions that are still missing and makes no request when none are
     * missing; the answer arrives in onRequestPermissionsResult.
     */
    private void getRuntimePermissions() {
        List<String> allNeededPermissions = new ArrayList<>();
        for (String permission : getRequiredPermissions()) {
            if (isPermissionNotGranted(requireActivity(), permission)) {
                allNeededPermissions.add(permission);
            }
        }

        if (!allNeededPermissions.isEmpty()) {
            requestPermissions(
                    allNeededPermissions.toArray(new String[0]), PERMISSION_REQUESTS);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        DLog.e(TAG, "Permission granted!");
        // Rechecks the actual grant state instead of reading grantResults, and only creates the
        // source; starting it is left to startCameraSource, which onResume calls.
        if (allPermissionsGranted()) {
            createCameraSource();
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    private static boolean isPermissionNotGranted(Context context, String permission) {
        if (ContextCompat.checkSelfPermission(context, permission)
                == PackageManager.PERMISSION_GRANTED) {
            DLog.e(TAG, "Permission granted: " + permission);
            return false;
        }
        DLog.e(TAG, "Permission NOT granted: " + permission);
        return true;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Throws ClassCastException at attach time if the host activity does not implement
        // OnDataPass.
        dataPasser = (OnDataPass) context;
    }

    @Override
    public void onBarcodeScan(String barcode) {
        DLog.e(TAG, "onBarcodeScan");
        if (!barcodes.contains(barcode)) {
            barcodes.add(barcode);
            DLog.e(TAG, "onDataPass unqBarcodes: " + barcodes);
            Vibrator v = (Vibrator) requireActivity().getSystemService(Context.VIBRATOR_SERVICE);
            v.vibrate(200); // For 200 ms
            FragmentActivity activity = getActivity();
            if(activity != null) {
                Snackbar.make(activity.findViewById(android.R.id.content), String.format(getString(R.string.scan_success), barcode), Snackbar.LENGTH_LONG).show();
            }
            handleBarcodesScan(barcodes);
        }
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        inflater.inflate(R.menu.scan_fragment_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Acts only when arguments exist and "multiple" is false, which is also the default when the
     * key is missing. It then shows the web view, hides the Up button, passes the list and pops
     * the back stack at once. In multiple mode the list waits for the menu action.
     */
    private void handleBarcodesScan(ArrayList<String> barcodes) {
        DLog.e(TAG, "handleBarcodesScan");
        DLog.e(TAG, String.valueOf(barcodes));
        MainActivity activity = ((MainActivity)requireActivity());
        Bundle args = getArguments();
        if(args != null) {
            boolean isMultiple = args.getBoolean("multiple", false);
            if (!isMultiple) {
                activity.webViewVisible();
                if (activity.getSupportActionBar() != null) {
                    activity.getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                    activity.getSupportActionBar().setDisplayShowHomeEnabled(false);
                }
                dataPasser.onDataPass(barcodes);
                activity.getSupportFragmentManager().popBackStackImmediate();
            }
        }
    }
}
