/*
 * Drives MainActivity under Robolectric against a local MockWebServer that plays the warehouse
 * site. Each test opens the activity for the server's host:port through AppFlow. The activity
 * first requests /warehouse/config.json, then loads the web-app URI it names with extra query
 * parameters. Helpers reach the WebView's shadow and the JavaScript bridge it registers, so tests
 * can send page commands by name, follow command links and answer permission requests by hand. A
 * response has to be enqueued before the activity opens, because the config request goes out at
 * start-up. Every way of leaving the site is checked by assertLoggedOut.
 */
package ru.nornenix.warehouse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.nornenix.warehouse.AppFlow.button;
import static ru.nornenix.warehouse.AppFlow.openSite;
import static ru.nornenix.warehouse.AppFlow.text;
import static ru.nornenix.warehouse.AppFlow.waitFor;
import static ru.nornenix.warehouse.AppFlow.waitForDialog;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.provider.Settings;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.zxing.integration.android.IntentIntegrator;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.SocketPolicy;
import ru.nornenix.warehouse.activities.BarcodeScanActivity;
import ru.nornenix.warehouse.activities.CustomCameraActivity;
import ru.nornenix.warehouse.activities.MainActivity;
import ru.nornenix.warehouse.activities.StartActivity;
import ru.nornenix.warehouse.interfaces.CustomJavascriptInterface;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Config body the site serves: a warehouse entry that names a web app and its URI.
     * PhotoUploadTest reuses it to open the web app.
     */
    static final String WEB_APP = "{\"warehouse\": {\"web-app\": \"wh3\", \"web-app-uri\": \"http://app.example/wh\"}}";
    /**
     * The exact URL the activity is expected to load from WEB_APP: the configured URI with
     * platform, app and version parameters appended.
     */
    static final String WEB_APP_URL = "http://app.example/wh?platform=android&a=wh-hybrid&v=1.6.4";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit makes a new test instance per test, so each test gets a fresh server with an empty
     * response queue and a zero request count.
     */
    private final MockWebServer site = new MockWebServer();

    @Before
    public void startSite() throws Exception {
        site.start();
    }

    @After
    public void stopSite() throws Exception {
        site.shutdown();
    }

    /**
     * The site address in host:port form, as the activity receives it and as the logout intent
     * must hand it back to StartActivity.
     */
    private String address() {
        return site.getHostName() + ":" + site.getPort();
    }

    /**
     * Enqueues the config before opening and waits until the expected URL is loaded, so callers
     * start with the page and its JavaScript bridge in place.
     */
    private MainActivity openWebApp() {
        site.enqueue(new MockResponse().setBody(WEB_APP));
        MainActivity activity = openSite(address()).get();
        waitFor(() -> WEB_APP_URL.equals(webView(activity).getLastLoadedUrl()));
        return activity;
    }

    private static ShadowWebView webView(MainActivity activity) {
        return shadowOf((WebView) activity.findViewById(R.id.webView));
    }

    /**
     * The bridge object the activity registered on the WebView; calling call(command, json) on it
     * stands in for the page's JavaScript.
     */
    private static CustomJavascriptInterface page(MainActivity activity) {
        return (CustomJavascriptInterface) webView(activity).getJavascriptInterface(CustomJavascriptInterface.JavascriptInterfaceName);
    }

    /**
     * The same preferences file StartActivity reads, so the test sees what the activity wrote.
     */
    private SharedPreferences prefs() {
        return app.getSharedPreferences(StartActivity.APP_PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * Idling the main looper first lets posted logout work run. Asserting "" rather than null
     * proves the keys were overwritten with empty strings and not removed. The restart must carry
     * the original site address, and the activity must be finishing.
     */
    private void assertLoggedOut(MainActivity activity, String site) {
        ShadowLooper.idleMainLooper();
        assertEquals("", prefs().getString("link", null));
        assertEquals("", prefs().getString("extra_link_original", null));
        Intent start = shadowOf(activity).getNextStartedActivity();
        assertEquals(StartActivity.class.getName(), start.getComponent().getClassName());
        assertEquals(site, start.getStringExtra("extra_link_original"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void siteConfigOpensTheWebApp() throws Exception {
        // The 500 ms header delay keeps the config request open, so the refresh spinner can be
        // seen while it is still turning.
        site.enqueue(new MockResponse().setBody(WEB_APP).setHeadersDelay(500, java.util.concurrent.TimeUnit.MILLISECONDS));
        ActivityController<MainActivity> controller = openSite(address());
        MainActivity activity = controller.get();
        assertTrue(((SwipeRefreshLayout) activity.findViewById(R.id.swipeRefreshLayout)).isRefreshing());
        waitFor(() -> WEB_APP_URL.equals(webView(activity).getLastLoadedUrl()));

        // Once the web app URL is loaded, the spinner must be off again.
        assertFalse(((SwipeRefreshLayout) activity.findViewById(R.id.swipeRefreshLayout)).isRefreshing());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, ((WebView) activity.findViewById(R.id.webView)).getSettings().getMixedContentMode());
        // The first recorded request is the config fetch, at this fixed path under the site.
        assertEquals("/warehouse/config.json", site.takeRequest().getPath());
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // Both notification channels exist after start-up, before any upload has run.
        assertNotNull(notifications.getNotificationChannel(ServiceHelper.CHANNEL_ID));
        assertNotNull(notifications.getNotificationChannel(ServiceHelper.FOREGROUND_CHANNEL_ID));

        // Rotation: the new activity shows the same web app without asking the site again.
        MainActivity recreated = controller.recreate().get();
        assertEquals(WEB_APP_URL, webView(recreated).getLastLoadedUrl());
        // A count of 1 proves the recreated activity reused what it already had.
        assertEquals(1, site.getRequestCount());
    }

    @Test
    public void siteDownOffersRetryAndExit() {
        // The server drops the connection at once, which must lead to the connection-error dialog
        // offering retry and exit.
        site.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START));
        MainActivity activity = openSite(address()).get();
        AlertDialog dialog = waitForDialog();
        assertEquals("Ошибка", text(dialog, androidx.appcompat.R.id.alertTitle));
        assertEquals("Проверьте соединение с интернетом", text(dialog, android.R.id.message));
        assertEquals("Повторить", button(dialog, DialogInterface.BUTTON_POSITIVE));
        assertEquals("Выйти", button(dialog, DialogInterface.BUTTON_NEGATIVE));

        // The good response is queued before Retry is pressed; the count of 2 is the failed
        // attempt plus the retry.
        site.enqueue(new MockResponse().setBody(WEB_APP));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> WEB_APP_URL.equals(webView(activity).getLastLoadedUrl()));
        assertEquals(2, site.getRequestCount());
    }

    @Test
    public void unknownSiteAsksToCheckTheAddress() {
        // A name under .invalid never resolves, so the dialog quotes the typed address, and Exit
        // logs out with that raw address.
        MainActivity activity = openSite("no-such-site.invalid").get();
        AlertDialog dialog = waitForDialog();
        assertEquals("Адрес сайта - no-such-site.invalid.\nПроверьте правильность ввода.", text(dialog, android.R.id.message));
        assertEquals("Повторить", button(dialog, DialogInterface.BUTTON_POSITIVE));
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertLoggedOut(activity, "no-such-site.invalid");
    }

    @Test
    public void siteWithoutWarehouseOffersExitOnly() {
        // A config without a warehouse entry gets a dialog with no positive button, so the only
        // way on is to log out.
        site.enqueue(new MockResponse().setBody("{}"));
        MainActivity activity = openSite(address()).get();
        AlertDialog dialog = waitForDialog();
        assertTrue(text(dialog, android.R.id.message).contains("У Вас не настроен ни один из складов"));
        assertNull(button(dialog, DialogInterface.BUTTON_POSITIVE));
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertLoggedOut(activity, address());
    }

    @Test
    public void otherErrorShowsItsMessage() {
        // Built directly rather than through AppFlow.openSite, so the activity has no site address
        // and falls into the generic error, with Exit only.
        Robolectric.buildActivity(MainActivity.class).setup();
        AlertDialog dialog = waitForDialog();
        assertEquals("Ошибка при получении ссылки", text(dialog, android.R.id.message));
        assertNull(button(dialog, DialogInterface.BUTTON_POSITIVE));
        assertEquals("Выйти", button(dialog, DialogInterface.BUTTON_NEGATIVE));
    }

    @Test
    public void pageCommandsReloadVibrateAndLeave() {
        MainActivity activity = openWebApp();
        page(activity).call("reload", "{}");
        // The reload is counted on the WebView shadow; vibrate must request a 200 ms vibration.
        assertEquals(1, webView(activity).getReloadInvocations());
        page(activity).call("vibrate", "{}");
        assertEquals(200, shadowOf(app.getSystemService(Vibrator.class)).getMilliseconds());

        // Empty and unknown command names are ignored: the reload count stays at 1 and no activity
        // is started.
        page(activity).call("", "{}");
        page(activity).call("unknown", "{}");
        assertEquals(1, webView(activity).getReloadInvocations());
        assertNull(shadowOf(activity).getNextStartedActivity());

        page(activity).call("leave", "{}");
        assertLoggedOut(activity, address());
    }

    @Test
    public void scanCommandAsksForTheCameraThenOpensTheScanner() {
        MainActivity activity = openWebApp();
        // Without the camera permission the scan command only requests CAMERA; a denial answers
        // with a toast that points to the settings.
        page(activity).call("camera-scan", "{\"callback\": \"cb\"}");
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0]);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Перейдите в настройки и включите разрешение на камеру для использования этой функции", ShadowToast.getTextOfLatestToast());

        // After the grant, the scanner opens for a result with the zxing request code, in
        // single-scan mode (multiple is false).
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        page(activity).call("open-camera-barcode-scanner", "{\"callback\": \"cb\"}");
        ShadowActivity.IntentForResult scan = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(BarcodeScanActivity.class.getName(), scan.intent.getComponent().getClassName());
        assertEquals(IntentIntegrator.REQUEST_CODE, scan.requestCode);
        assertFalse(scan.intent.getBooleanExtra("multiple", true));
    }

    @Test
    public void uploadCommandWithPermissionsOpensGalleryOrCamera() {
        MainActivity activity = openWebApp();
        String gallery = "{\"device\": \"gallery\", \"upload_url\": \"http://up.example/\", \"callback\": \"cb\"}";
        // With permissions already granted no request is made. The gallery device opens the system
        // photo picker under request code 553, and camera opens CustomCameraActivity.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.CAMERA);
        page(activity).call("start-image-upload", gallery);
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_PICK_IMAGES, picker.intent.getAction());
        assertEquals(553, picker.requestCode);

        // The replace only changes the device value, since "gallery" appears once in the JSON.
        page(activity).call("start-image-upload", gallery.replace("gallery", "camera"));
        assertEquals(CustomCameraActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void commandLinksFromThePageRunCommands() {
        MainActivity activity = openWebApp();
        WebView view = activity.findViewById(R.id.webView);
        WebViewClient client = shadowOf(view).getWebViewClient();
        String host = app.getString(R.string.host);
        // The length check pins the string resource that command links must start with.
        assertEquals(18, host.length());
        // An ordinary page URL is not intercepted, so the WebView loads it itself.
        assertFalse(client.shouldOverrideUrlLoading(view, "http://app.example/wh/orders"));

        // The host prefix followed by JSON is intercepted (true) and run as a command, here the
        // same 200 ms vibration.
        assertTrue(client.shouldOverrideUrlLoading(view, host + "{\"command\": \"vibrate\"}"));
        assertEquals(200, shadowOf(app.getSystemService(Vibrator.class)).getMilliseconds());

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES);
        // With permissions granted, a scan link starts BarcodeScanActivity and a camera upload
        // link starts CustomCameraActivity, the same as the bridge commands.
        client.shouldOverrideUrlLoading(view, host + "{\"command\": \"camera-scan\", \"callback\": \"cb\"}");
        assertEquals(BarcodeScanActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        client.shouldOverrideUrlLoading(view, host + "{\"command\": \"start-image-upload\", \"device\": \"camera\"}");
        assertEquals(CustomCameraActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void menuLogoutLeavesTheSite() {
        MainActivity activity = openWebApp();
        // The menu item opens a popup list rather than acting itself; its first row must be the
        // logout entry.
        assertNotNull(shadowOf(activity).getOptionsMenu().findItem(R.id.action_menu));
        shadowOf(activity).clickMenuItem(R.id.action_menu);
        ShadowLooper.idleMainLooper();
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        ListView items = (ListView) popup.getContentView();
        // The row view is built from the adapter to read its title, because the popup list is not
        // laid out in the test.
        assertEquals(app.getString(R.string.logout), ((TextView) items.getAdapter().getView(0, null, items).findViewById(androidx.appcompat.R.id.title)).getText().toString());
        // Clicking row 0 must end in the same logout as the leave command.
        items.performItemClick(items.getAdapter().getView(0, null, items), 0, 0);
        assertLoggedOut(activity, address());
    }

    @Test
    public void storagePermissionAnswersShowSnackbarOrSettingsDialog() {
        MainActivity activity = openWebApp();
        // No permissions are granted in this test, so the upload command first requests
        // READ_MEDIA_IMAGES.
        String upload = "{\"device\": \"gallery\", \"upload_url\": \"http://up.example/\"}";
        page(activity).call("start-image-upload", upload);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_MEDIA_IMAGES, request.requestedPermissions[0]);
        // Pops whatever the command started, so the settings intent below is the next one in the
        // queue.
        shadowOf(activity).getNextStartedActivity();
        int granted = PackageManager.PERMISSION_GRANTED;
        // When every answer is granted, a snackbar reports that the permission is available.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{granted, granted});
        ShadowLooper.idleMainLooper();
        TextView snackbar = activity.findViewById(com.google.android.material.R.id.snackbar_text);
        assertEquals(app.getString(R.string.permission_available), snackbar.getText().toString());

        // A single denial in the answers brings up the settings dialog. Its positive button opens
        // this app's details screen and shows a toast saying that all permissions are needed.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{granted, PackageManager.PERMISSION_DENIED});
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.permissions_not_granted), text(dialog, androidx.appcompat.R.id.alertTitle));
        assertEquals(app.getString(R.string.go_to_settings), text(dialog, android.R.id.message));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
        assertEquals(app.getString(R.string.need_all_permissions), ShadowToast.getTextOfLatestToast());
    }
}
