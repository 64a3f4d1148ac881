package ru.nornenix.warehouse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.view.menu.ActionMenuItemView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.Result;
import com.google.zxing.common.BitMatrix;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.BarcodeView;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;
import java.util.ArrayList;
import java.util.Arrays;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import ru.nornenix.warehouse.activities.BarcodeScanActivity;
import ru.nornenix.warehouse.activities.MainActivity;
import ru.nornenix.warehouse.common.CameraSourcePreview;
import ru.nornenix.warehouse.fragments.LivePreviewFragment;
import ru.nornenix.warehouse.interfaces.CustomJavascriptInterface;

@RunWith(RobolectricTestRunner.class)
public class BarcodeScanTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final MockWebServer site = new MockWebServer();

    @Before
    public void setUp() throws Exception {
        site.start();
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
    }

    @After
    public void tearDown() throws Exception {
        site.shutdown();
        ShadowCamera.clearCameraInfo();
    }

    private MainActivity openWebApp(String webApp) {
        site.enqueue(new MockResponse().setBody("{\"warehouse\": {\"web-app\": \"" + webApp + "\", \"web-app-uri\": \"http://app.example/wh\"}}"));
        MainActivity activity = AppFlow.openSite(site.getHostName() + ":" + site.getPort()).get();
        AppFlow.waitFor(() -> shadowOf((WebView) activity.findViewById(R.id.webView)).getLastLoadedUrl() != null);
        return activity;
    }

    private static String lastScript(MainActivity activity) {
        return shadowOf((WebView) activity.findViewById(R.id.webView)).getLastEvaluatedJavascript();
    }

    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** Reports a decoded text the way the scanner's decoder thread does. */
    private static void decoded(BarcodeScanActivity scanner, String text) throws Exception {
        BarcodeView view = ((DecoratedBarcodeView) scanner.findViewById(R.id.zxingBarcodeScanner)).getBarcodeView();
        Field handler = BarcodeView.class.getDeclaredField("resultHandler");
        handler.setAccessible(true);
        BarcodeResult result = new BarcodeResult(new Result(text, null, null, BarcodeFormat.CODE_128), null);
        Message.obtain((Handler) handler.get(view), com.google.zxing.client.android.R.id.zxing_decode_succeeded, result).sendToTarget();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void scannedCodeReachesTheWebApp() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        MainActivity activity = openWebApp("wh4");
        ((CustomJavascriptInterface) shadowOf((WebView) activity.findViewById(R.id.webView))
                .getJavascriptInterface("JavascriptInterface")).call("camera-scan", "{\"callback\": \"onScan\"}");
        Intent scan = shadowOf(activity).getNextStartedActivity();
        ActivityController<BarcodeScanActivity> controller = Robolectric.buildActivity(BarcodeScanActivity.class, scan).setup();
        BarcodeScanActivity scanner = controller.get();
        decoded(scanner, "4607001234567");

        assertTrue(scanner.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
        Intent result = shadowOf(scanner).getResultIntent();
        assertEquals(Arrays.asList("4607001234567"), result.getStringArrayListExtra(BarcodeScanActivity.ARGUMENT_BARCODES_LIST));
        shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, result);
        assertEquals("onScan(\"4607001234567\")", lastScript(activity));

        // The scanner's delayed resume must not reopen the camera once the screen is gone.
        controller.pause().stop().destroy();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertNull(((DecoratedBarcodeView) scanner.findViewById(R.id.zxingBarcodeScanner)).getBarcodeView().getCameraInstance());
    }

    @Test
    public void otherWebAppsGetThePlainScanScriptAndEmptyCodesAreSkipped() {
        MainActivity activity = openWebApp("wh3");
        activity.onDataPass(new ArrayList<>(Arrays.asList("", "12'3", "12'3")));
        assertEquals("onBarcodeScanned(\"12\\u00273\")", lastScript(activity));
    }

    @Test
    public void multipleModeCollectsNewCodesAndKeepsThemOnRecreate() throws Exception {
        Intent intent = new Intent(app, BarcodeScanActivity.class).putExtra("multiple", true);
        ActivityController<BarcodeScanActivity> controller = Robolectric.buildActivity(BarcodeScanActivity.class, intent).setup();
        decoded(controller.get(), "A");
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        decoded(controller.get(), "A");
        decoded(controller.get(), "B");
        assertFalse(controller.get().isFinishing());

        controller.recreate();
        Bundle state = new Bundle();
        controller.saveInstanceState(state);
        assertEquals(Arrays.asList("A", "B"), state.getStringArrayList("barcodes"));
    }

    @Test
    public void torchMenuTogglesAndUpLeavesWithoutResult() {
        BarcodeScanActivity scanner = Robolectric.buildActivity(BarcodeScanActivity.class).setup().get();
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        ActionMenuItemView flash = scanner.getWindow().getDecorView().findViewById(R.id.action_flash);
        flash.performClick();
        assertEquals(R.drawable.ic_flash_off, shadowOf(flash.getItemData().getIcon()).getCreatedFromResId());
        flash.performClick();
        assertEquals(R.drawable.ic_flash_on, shadowOf(flash.getItemData().getIcon()).getCreatedFromResId());

        shadowOf(scanner).clickMenuItem(android.R.id.home);
        assertTrue(scanner.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(scanner).getResultCode());
        assertNull(shadowOf(scanner).getResultIntent());
    }

    /** A camera preview frame (NV21) that shows a real CODE_128 barcode. */
    private static byte[] frame(String code, int width, int height) throws Exception {
        BitMatrix matrix = new MultiFormatWriter().encode(code, BarcodeFormat.CODE_128, width, height / 2);
        byte[] data = new byte[width * height * 3 / 2];
        Arrays.fill(data, (byte) 128);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int row = y - height / 4;
                boolean black = row >= 0 && row < matrix.getHeight() && matrix.get(x, row);
                data[y * width + x] = (byte) (black ? 0 : 255);
            }
        }
        return data;
    }

    @Test
    public void livePreviewHandsNewCodesToTheWebApp() throws Exception {
        for (String permission : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions) {
            shadowOf(app).grantPermissions(permission);
        }
        MainActivity activity = openWebApp("wh3");
        LivePreviewFragment fragment = new LivePreviewFragment();
        activity.getSupportFragmentManager().beginTransaction()
                .add(R.id.fragmentContainer, fragment).addToBackStack(null).commit();
        ShadowLooper.idleMainLooper();

        CameraSourcePreview preview = activity.findViewById(R.id.firePreview);
        SurfaceView surface = (SurfaceView) preview.getChildAt(0);
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(surface.getHolder());
        }
        Camera camera = (Camera) field(field(fragment, "cameraSource"), "camera");
        assertTrue(shadowOf(camera).isPreviewing());
        Camera.Size size = camera.getParameters().getPreviewSize();
        Vibrator vibrator = app.getSystemService(Vibrator.class);

        shadowOf(camera).invokePreviewCallback(frame("4607001234567", size.width, size.height));
        ShadowLooper.idleMainLooper();
        assertEquals(200, shadowOf(vibrator).getMilliseconds());
        TextView snackbar = activity.findViewById(com.google.android.material.R.id.snackbar_text);
        assertEquals(app.getString(R.string.scan_success, "4607001234567"), snackbar.getText().toString());

        shadowOf(camera).invokePreviewCallback(frame("4607001234567", size.width, size.height));
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("4607001234567"), field(fragment, "barcodes"));

        shadowOf(activity).clickMenuItem(R.id.action_user);
        ShadowLooper.idleMainLooper();
        assertEquals("onBarcodeScanned(\"4607001234567\")", lastScript(activity));
        assertFalse(fragment.isAdded());
        assertTrue(shadowOf(camera).isReleased());
    }
}
