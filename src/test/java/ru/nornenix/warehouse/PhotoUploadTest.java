/*
 * Runs the app's photo paths end to end under Robolectric with native graphics, so bitmaps, JPEG
 * encoding and EXIF work for real. The page's start-image-upload command opens the camera or the
 * gallery, and the photos come back to MainActivity. MainActivity asks the page to queue each
 * photo, uploads it to a MockWebServer and reports the server's answer to the page. Camera tests
 * add a fake back camera through the Camera2 shadows and finish CameraX captures by reflection. In
 * tests that open the web app, the first recorded request is the site config, so uploads are taken
 * second.
 */
package ru.nornenix.warehouse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.nornenix.warehouse.AppFlow.waitFor;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.net.Uri;
import android.os.Environment;
import android.util.Size;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.camera.core.ImageCapture;
import androidx.core.content.FileProvider;
import androidx.exifinterface.media.ExifInterface;
import androidx.startup.InitializationProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Deque;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;
import ru.nornenix.warehouse.activities.CustomCameraActivity;
import ru.nornenix.warehouse.activities.FullscreenPhotoActivity;
import ru.nornenix.warehouse.activities.MainActivity;
import ru.nornenix.warehouse.interfaces.CustomJavascriptInterface;
import ru.nornenix.warehouse.services.UploadImagesService;
import ru.nornenix.warehouse.utils.GetImageThumbnail;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoUploadTest {

    /**
     * The Robolectric application, used for resources, files, permissions and system services.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final MockWebServer server = new MockWebServer();

    @Before
    public void setUp() throws Exception {
        server.start();
        // The system creates the manifest's providers when the app starts; Robolectric leaves it to the test.
        Robolectric.buildContentProvider(InitializationProvider.class).create();
        // FileProvider keeps its roots in a static cache, which would keep an earlier test's folders.
        ((java.util.Map<?, ?>) field(null, FileProvider.class, "sCache")).clear();
        // Granted for every test so no permission prompts interrupt the flows;
        // fileInputWithoutPermissionsAsksForThem revokes CAMERA again.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private MainActivity openWebApp() {
        server.enqueue(new MockResponse().setBody(MainActivityTest.WEB_APP));
        MainActivity activity = AppFlow.openSite(server.getHostName() + ":" + server.getPort()).get();
        // Waits for any loaded URL, which is enough for the bridge and the WebView clients to be
        // in place.
        waitFor(() -> webView(activity).getLastLoadedUrl() != null);
        return activity;
    }

    private static org.robolectric.shadows.ShadowWebView webView(MainActivity activity) {
        return shadowOf((WebView) activity.findViewById(R.id.webView));
    }

    /**
     * The upload command aimed at this server's /upload. Its callback name "photos" is the
     * function the expected page scripts call.
     */
    private String uploadCommand(String device) {
        return "{\"device\": \"" + device + "\", \"upload_url\": \"" + server.url("/upload") + "\", \"callback\": \"photos\"}";
    }

    /**
     * Reads a private field declared directly on the owner's runtime class, not on a superclass.
     */
    private static Object field(Object owner, String name) {
        return field(owner, owner.getClass(), name);
    }

    /**
     * A null owner reads a static field. A reflection failure becomes an AssertionError, so the
     * test fails with the cause attached.
     */
    private static Object field(Object owner, Class<?> type, String name) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * A solid red JPEG of the given size at quality 90, small enough for fast decoding yet real
     * enough for BitmapFactory and EXIF.
     */
    private static void writeJpeg(File file, int width, int height) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    /** A back camera for CameraX to find through Camera2 (Robolectric stands in for the device). */
    private void addBackCamera() {
        // A legacy-level back camera with sensor orientation 90, registered as camera "0". It
        // offers 640x480 and 320x240 in each listed format, which is enough for CameraX to bind
        // preview and capture.
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = Shadow.extract(characteristics);
        shadow.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        shadow.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY);
        shadow.set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES, new int[]{0});
        shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        StreamConfigurationMapBuilder sizes = StreamConfigurationMapBuilder.newBuilder();
        // Internal formats: 0x21 JPEG (BLOB), 0x22 PRIVATE, 0x23 YUV_420_888.
        for (int format : new int[]{0x21, 0x22, 0x23}) {
            sizes.addOutputSize(format, new Size(640, 480)).addOutputSize(format, new Size(320, 240));
        }
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, sizes.build());
        shadowOf(app.getSystemService(CameraManager.class)).addCamera("0", characteristics);
    }

    /**
     * CameraX takes the shot, but under Robolectric no camera frame ever arrives, so the test
     * writes the JPEG that the camera would and ends the request through CameraX's own callback.
     */
    private static void finishShot(CustomCameraActivity camera) throws Exception {
        // Reaches the private imageCapture of the activity and CameraX's take-picture manager
        // through a hidden getter.
        ImageCapture capture = (ImageCapture) field(camera, "imageCapture");
        Method getManager = ImageCapture.class.getDeclaredMethod("getTakePictureManager");
        getManager.setAccessible(true);
        Object manager = getManager.invoke(capture);
        Object request = ((Deque<?>) field(manager, "mNewRequests")).peekFirst();
        // A request that has already moved into capture takes the place of the first waiting one.
        Object capturing = field(manager, "mCapturingRequest");
        if (capturing != null) {
            request = field(capturing, "mTakePictureRequest");
        }
        // The method is looked up on the superclass because the request's runtime class is a
        // subclass of the type that declares it.
        Method options = request.getClass().getSuperclass().getDeclaredMethod("getOutputFileOptions");
        File file = ((ImageCapture.OutputFileOptions) options.invoke(request)).getFile();
        // Writes a 64x48 JPEG at the file CameraX was told to save to, as a real capture would.
        writeJpeg(file, 64, 48);
        Method onResult = request.getClass().getSuperclass().getDeclaredMethod("onResult", ImageCapture.OutputFileResults.class);
        onResult.setAccessible(true);
        // Delivers success with that file's URI; idling the looper runs the activity's main-thread
        // callbacks.
        onResult.invoke(request, new ImageCapture.OutputFileResults(Uri.fromFile(file)));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void cameraPhotosAreQueuedOnThePageAndUploaded() throws Exception {
        // The camera has to be registered before the camera activity starts, or CameraX finds no
        // back camera to bind.
        addBackCamera();
        MainActivity main = openWebApp();
        ((CustomJavascriptInterface) webView(main).getJavascriptInterface("JavascriptInterface"))
                .call("start-image-upload", uploadCommand("camera"));
        ShadowActivity.IntentForResult cameraIntent = shadowOf(main).getNextStartedActivityForResult();
        // Robolectric does not launch started activities, so the camera activity is built by hand
        // from the intent MainActivity sent.
        ActivityController<CustomCameraActivity> controller = Robolectric.buildActivity(CustomCameraActivity.class, cameraIntent.intent).setup();
        CustomCameraActivity camera = controller.get();
        // Binding is asynchronous; the camera field is set only once CameraX has bound.
        waitFor(() -> field(camera, "camera") != null);

        // Held sideways, then the flash: the capture rebuilt for it keeps the sideways rotation.
        ((OrientationEventListener) field(camera, "orientationEventListener")).onOrientationChanged(270);
        camera.findViewById(R.id.flashButton).performClick();
        waitFor(() -> ((ImageCapture) field(camera, "imageCapture")).getFlashMode() == ImageCapture.FLASH_MODE_ON);
        // An orientation of 270 degrees must turn into ROTATION_90 on the rebuilt capture.
        assertEquals(Surface.ROTATION_90, ((ImageCapture) field(camera, "imageCapture")).getTargetRotation());

        camera.findViewById(R.id.shotButton).performClick();
        finishShot(camera);
        // After one shot the thumbnail is set and the counter stays hidden; after the second it
        // shows "2".
        assertNotNull(((android.widget.ImageView) camera.findViewById(R.id.previewImage)).getDrawable());
        assertEquals(View.GONE, camera.findViewById(R.id.countPreview).getVisibility());
        camera.findViewById(R.id.shotButton).performClick();
        finishShot(camera);
        TextView count = camera.findViewById(R.id.countPreview);
        assertEquals(View.VISIBLE, count.getVisibility());
        assertEquals("2", count.getText().toString());

        // The thumbnail opens the viewer, where the shown photo is deleted after the confirm.
        camera.findViewById(R.id.previewImage).performClick();
        Intent viewerIntent = shadowOf(camera).getNextStartedActivity();
        assertEquals(FullscreenPhotoActivity.class.getName(), viewerIntent.getComponent().getClassName());
        FullscreenPhotoActivity viewer = Robolectric.buildActivity(FullscreenPhotoActivity.class, viewerIntent).setup().get();
        // The viewer opens on the last photo, so it reads "2 / 2", and after the delete "1 / 1".
        assertEquals("2 / 2", ((TextView) viewer.findViewById(R.id.paginationText)).getText().toString());
        viewer.findViewById(R.id.deleteButton).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("1 / 1", ((TextView) viewer.findViewById(R.id.paginationText)).getText().toString());
        // The viewer reports the remaining URIs; fed back to the camera, one photo left hides the
        // counter again.
        Intent updated = shadowOf(viewer).getResultIntent();
        assertEquals(1, updated.getParcelableArrayListExtra("updatedUris").size());
        shadowOf(camera).receiveResult(viewerIntent, Activity.RESULT_OK, updated);
        assertEquals(View.GONE, count.getVisibility());

        // Confirm finishes the camera with the photos as content URIs under the app's FileProvider
        // authority.
        camera.findViewById(R.id.confirmButton).performClick();
        assertTrue(camera.isFinishing());
        Intent photos = shadowOf(camera).getResultIntent();
        ArrayList<Uri> uris = photos.getParcelableArrayListExtra("captured_uris");
        assertEquals(1, uris.size());
        assertEquals("ru.nornenix.warehouse.fileprovider", uris.get(0).getAuthority());

        // The upload response is queued before the photos reach MainActivity, because delivering
        // them starts the queue-then-upload chain.
        server.enqueue(new MockResponse().setBody("{\"id\": 42}"));
        shadowOf(main).receiveResult(cameraIntent.intent, Activity.RESULT_OK, photos);
        ShadowLooper.idleMainLooper();
        String queued = webView(main).getLastEvaluatedJavascript();
        // MainActivity first asks the page to queue the photo, passing a PNG thumbnail as a data
        // URL.
        assertTrue(queued, queued.startsWith("photos('queue', {\"thumbnail_src\":\"data:image/png;base64,"));
        // Answering with the JSON string "7" gives the page's id for the photo, and the upload
        // starts only then. The id comes back in the uploaded script with the callback name and
        // the server's body.
        webView(main).getLastEvaluatedJavascriptCallback().onReceiveValue("\"7\"");

        String uploaded = app.getString(R.string.javascript_uploaded, "photos", "7", "{\"id\": 42}");
        waitFor(() -> uploaded.equals(webView(main).getLastEvaluatedJavascript()));
        // Skips the config request, so the next one is the upload; the count of 2 rules out any
        // extra request.
        server.takeRequest();
        RecordedRequest upload = server.takeRequest();
        assertEquals("/upload", upload.getPath());
        assertEquals(2, server.getRequestCount());
        String body = upload.getBody().readUtf8();
        // The photo goes up as the multipart part named file, with a generated filename that
        // starts with JPEG_.
        assertTrue(body.contains("name=\"file\"; filename=\"JPEG_"));
    }

    /**
     * Writes under the app's external Pictures folder and serves the file through the FileProvider
     * authority. Each call overwrites picked.jpg.
     */
    private Uri photoInAppFiles(int width, int height) throws Exception {
        File file = new File(app.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "picked.jpg");
        writeJpeg(file, width, height);
        return FileProvider.getUriForFile(app, "ru.nornenix.warehouse.fileprovider", file);
    }

    @Test
    public void galleryPhotoWithoutIdOrWhoseUploadFailsShowsTheError() throws Exception {
        MainActivity main = openWebApp();
        ((CustomJavascriptInterface) webView(main).getJavascriptInterface("JavascriptInterface"))
                .call("start-image-upload", uploadCommand("gallery"));
        ShadowActivity.IntentForResult picker = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(553, picker.requestCode);

        // A 500 answer must end in a dialog quoting the status, with only an OK button.
        server.enqueue(new MockResponse().setResponseCode(500));
        shadowOf(main).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(photoInAppFiles(40, 30)));
        ShadowLooper.idleMainLooper();
        assertTrue(webView(main).getLastEvaluatedJavascript().startsWith("photos('queue', "));
        webView(main).getLastEvaluatedJavascriptCallback().onReceiveValue("\"8\"");

        AlertDialog dialog = AppFlow.waitForDialog();
        assertTrue(AppFlow.text(dialog, android.R.id.message), AppFlow.text(dialog, android.R.id.message).contains("500"));
        assertEquals(app.getString(R.string.Ok), AppFlow.button(dialog, DialogInterface.BUTTON_POSITIVE));
        server.takeRequest();
        assertEquals("/upload", server.takeRequest().getPath());

        // A page that gives no image id gets the error and no upload.
        shadowOf(main).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(photoInAppFiles(40, 30)));
        ShadowLooper.idleMainLooper();
        // A null id from the page gets an error ending in "imageId: null". The count stays at 2
        // (config and the failed upload), so no upload was tried.
        webView(main).getLastEvaluatedJavascriptCallback().onReceiveValue("null");
        assertTrue(AppFlow.text(AppFlow.waitForDialog(), android.R.id.message).endsWith("imageId: null"));
        assertEquals(2, server.getRequestCount());
    }

    @Test
    public void webImageThumbnailIsTurnedUpright() throws Exception {
        File file = new File(app.getCacheDir(), "web.jpg");
        writeJpeg(file, 40, 30);
        // Marks a 40x30 image as rotated by 90 degrees, so an upright thumbnail must come out
        // 30x40.
        ExifInterface exif = new ExifInterface(file);
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        Buffer jpeg = new Buffer().write(Files.readAllBytes(file.toPath()));
        // The thumbnail code may fetch the URL up to three times. Reading a Buffer consumes it, so
        // each response gets its own clone.
        for (int i = 0; i < 3; i++) {
            server.enqueue(new MockResponse().setBody(jpeg.clone()));
        }
        Bitmap thumbnail = GetImageThumbnail.getThumbnail(Uri.parse(server.url("/web.jpg").toString()), app);
        assertEquals(30, thumbnail.getWidth());
        assertEquals(40, thumbnail.getHeight());
    }

    @Test
    public void fileInputGetsAResizedCopyOrNothingWhenCancelled() throws Exception {
        MainActivity main = openWebApp();
        WebView view = main.findViewById(R.id.webView);
        // A one-slot array lets the lambda store what the file input receives.
        Uri[][] chosen = new Uri[1][];
        ValueCallback<Uri[]> callback = uris -> chosen[0] = uris;
        assertTrue(shadowOf(view).getWebChromeClient().onShowFileChooser(view, callback, null));
        ShadowActivity.IntentForResult chooser = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        assertEquals(1, chooser.requestCode);
        Intent content = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, content.getAction());
        assertEquals("image/*", content.getType());

        File picked = new File(app.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "chosen.jpg");
        writeJpeg(picked, 200, 100);
        // A 200x100 pick must reach the page as one content URI, whose decoded copy is 1280x1024.
        shadowOf(main).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        assertEquals(1, chosen[0].length);
        Bitmap copy = BitmapFactory.decodeStream(app.getContentResolver().openInputStream(chosen[0][0]));
        assertEquals(1280, copy.getWidth());
        assertEquals(1024, copy.getHeight());

        shadowOf(view).getWebChromeClient().onShowFileChooser(view, callback, null);
        ShadowActivity.IntentForResult again = shadowOf(main).getNextStartedActivityForResult();
        // A cancelled chooser must still answer the callback, with null.
        shadowOf(main).receiveResult(again.intent, Activity.RESULT_CANCELED, null);
        assertNull(chosen[0]);
    }

    @Test
    public void fileInputWithoutPermissionsAsksForThem() {
        // Revoking CAMERA makes the file input decline (false) and request the permission instead.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        MainActivity main = openWebApp();
        WebView view = main.findViewById(R.id.webView);
        assertFalse(shadowOf(view).getWebChromeClient().onShowFileChooser(view, uris -> { }, null));
        assertEquals(Manifest.permission.CAMERA, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void oldUploadServiceReportsToTheOpenPage() throws Exception {
        // The upload command runs first; the service's report below expects the callback name
        // "photos" that the command carried.
        MainActivity main = openWebApp();
        ((CustomJavascriptInterface) webView(main).getJavascriptInterface("JavascriptInterface"))
                .call("start-image-upload", uploadCommand("gallery"));
        server.enqueue(new MockResponse().setBody("{\"id\": 9}"));
        // The static helper only records a service start; the test builds the service from that
        // intent and runs it with start id 1.
        UploadImagesService.startUploadImagesService(main, photoInAppFiles(40, 30), server.url("/upload").toString(), "5");
        Intent service = shadowOf(app).getNextStartedService();
        UploadImagesService running = Robolectric.buildService(UploadImagesService.class, service).create().startCommand(0, 1).get();

        String uploaded = app.getString(R.string.javascript_uploaded, "photos", "5", "{\"id\": 9}");
        waitFor(() -> uploaded.equals(webView(main).getLastEvaluatedJavascript()));
        // The service runs in the foreground while it uploads.
        assertNotNull(shadowOf(running).getLastForegroundNotification());
        server.takeRequest();
        assertEquals("/upload", server.takeRequest().getPath());

        // A failing second upload (start id 2) reaches the open page as an error dialog that
        // quotes the 500 status.
        server.enqueue(new MockResponse().setResponseCode(500));
        UploadImagesService.startUploadImagesService(main, photoInAppFiles(40, 30), server.url("/upload").toString(), "6");
        Robolectric.buildService(UploadImagesService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 2);
        AlertDialog dialog = AppFlow.waitForDialog();
        assertTrue(AppFlow.text(dialog, android.R.id.message).contains("500"));
    }
}
