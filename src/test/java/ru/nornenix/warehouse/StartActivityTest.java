/*
 * Tests the start screen under Robolectric: typing an address, skipping ahead when a link is
 * already saved, the help dialog, the camera permission flow for QR scanning, and the scanner's
 * handling of what it reads. Each test builds a fresh StartActivity and then checks three things:
 * the shared preferences, the next started intent on the activity's shadow, and the latest toast
 * or dialog. A successful path leaves the bare host under extra_link_original and the formatted
 * link under link. The scanner tests reach ScanQRActivity through the real button click, so they
 * run the same intent StartActivity produces.
 */
package ru.nornenix.warehouse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import ru.nornenix.warehouse.activities.MainActivity;
import ru.nornenix.warehouse.activities.ScanQRActivity;
import ru.nornenix.warehouse.activities.StartActivity;
import ru.nornenix.warehouse.application.BasicApplication;
import ru.nornenix.warehouse.fragments.ScanQRFragment;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Opens the same preferences file StartActivity writes, so a test can seed it before launch
     * and read back what a click saved.
     */
    private SharedPreferences prefs() {
        return app.getSharedPreferences(StartActivity.APP_PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * setup() takes the activity through create, start, resume and becoming visible, so its views
     * can be found and clicked right away.
     */
    private StartActivity start() {
        return Robolectric.buildActivity(StartActivity.class).setup().get();
    }

    @Test
    public void launcherStartsTheStartScreen() {
        StartActivity activity = start();
        assertTrue(activity.getApplication() instanceof BasicApplication);
        // Each of the four controls of the start screen must be visible as soon as it launches.
        for (int id : new int[]{R.id.etSite, R.id.btnGoToTheSite, R.id.btnGoToTheSiteThroughQR, R.id.btnHelp}) {
            assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
        }
    }

    @Test
    public void goSavesTheLinkAndOpensMainActivity() {
        StartActivity activity = start();
        ((TextView) activity.findViewById(R.id.etSite)).setText("  company.example ");
        activity.findViewById(R.id.btnGoToTheSite).performClick();

        // The spaces typed around the address are trimmed away: the bare host is stored under
        // extra_link_original, and that host formatted through R.string.link_value goes both under
        // link and into the MainActivity intent.
        String link = app.getString(R.string.link_value, "company.example");
        assertEquals("company.example", prefs().getString("extra_link_original", null));
        assertEquals(link, prefs().getString("link", null));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(link, next.getStringExtra("link"));
    }

    @Test
    public void blankAddressShowsToastAndStartsNothing() {
        StartActivity activity = start();
        ((TextView) activity.findViewById(R.id.etSite)).setText("   ");
        // An address of only spaces counts as blank once trimmed, so a toast appears and no screen
        // is started.
        activity.findViewById(R.id.btnGoToTheSite).performClick();

        assertEquals(app.getString(R.string.link_empty_message), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void savedLinkGoesStraightToMainActivityAndLogoutExtraPrefills() {
        // commit() writes synchronously, so the link is in place before the activity reads it
        // during setup.
        prefs().edit().putString("link", "http://saved.example/").commit();
        StartActivity forwarded = start();
        // With a stored link the start screen finishes at once and forwards that link without any
        // user input.
        assertTrue(forwarded.isFinishing());
        assertEquals("http://saved.example/", shadowOf(forwarded).getNextStartedActivity().getStringExtra("link"));

        // An empty stored link counts as none, so the screen stays open and the
        // extra_link_original extra prefills the address field.
        prefs().edit().putString("link", "").commit();
        Intent fromLogout = new Intent(app, StartActivity.class).putExtra("extra_link_original", "old.example");
        StartActivity prefilled = Robolectric.buildActivity(StartActivity.class, fromLogout).setup().get();
        assertEquals("old.example", ((TextView) prefilled.findViewById(R.id.etSite)).getText().toString());
    }

    @Test
    public void helpShowsTheHelpText() {
        StartActivity activity = start();
        activity.findViewById(R.id.btnHelp).performClick();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The dialog uses its own layout: the help text sits in R.id.textInput, while the title
        // and the OK button come from the standard AlertDialog views.
        assertEquals(app.getString(R.string.help_text), ((TextView) dialog.findViewById(R.id.textInput)).getText().toString());
        assertEquals(app.getString(R.string.Ok), dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals(app.getString(R.string.help_title),
                ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
    }

    @Test
    public void qrWithoutCameraPermissionAsksAndExplainsAfterARefusal() {
        StartActivity activity = start();
        activity.findViewById(R.id.btnGoToTheSiteThroughQR).performClick();
        // Without a granted camera permission, the first QR click asks for it.
        ShadowActivity.PermissionsRequest first = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, first.requestedPermissions[0]);
        // The next started intent has no component, so it is not the scanner screen.
        assertNull(shadowOf(activity).getNextStartedActivity().getComponent());

        // Once a rationale should be shown, a click explains instead of asking again.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        activity.findViewById(R.id.btnGoToTheSiteThroughQR).performClick();
        // The same request object proves the second click made no new request.
        assertSame(first, shadowOf(activity).getLastRequestedPermission());
        // The snackbar is shown through posted work, so the main looper runs before its views are
        // looked up.
        ShadowLooper.idleMainLooper();
        View action = activity.findViewById(com.google.android.material.R.id.snackbar_action);
        TextView text = activity.findViewById(com.google.android.material.R.id.snackbar_text);
        assertEquals(app.getString(R.string.permission_camera_rationale), text.getText().toString());
        action.performClick();
        // Tapping the snackbar action makes a fresh camera request.
        assertNotSame(first, shadowOf(activity).getLastRequestedPermission());
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    private ScanQRActivity openScanner() {
        // Granting the camera before launch makes the QR button open the scanner directly.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        StartActivity activity = start();
        activity.findViewById(R.id.btnGoToTheSiteThroughQR).performClick();
        Intent scan = shadowOf(activity).getNextStartedActivity();
        assertEquals(ScanQRActivity.class.getName(), scan.getComponent().getClassName());
        // The scanner is built from the very intent StartActivity started, so whatever extras it
        // carries reach it.
        ScanQRActivity scanner = Robolectric.buildActivity(ScanQRActivity.class, scan).setup().get();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, scanner.getRequestedOrientation());
        return scanner;
    }

    private ScanQRFragment fragment(ScanQRActivity scanner) {
        // The scanning fragment is found by the tag held in R.string.scan_fragment.
        return (ScanQRFragment) scanner.getSupportFragmentManager().findFragmentByTag(app.getString(R.string.scan_fragment));
    }

    @Test
    public void scannedQrUrlSavesTheSiteAndOpensMainActivity() {
        ScanQRActivity scanner = openScanner();
        assertTrue(scanner.findViewById(R.id.scanner_view).isShown());
        fragment(scanner).handleResult(new Result("https://www.company.example/login", null, null, BarcodeFormat.QR_CODE));

        String link = app.getString(R.string.link_value, "company.example");
        assertEquals("company.example", prefs().getString("extra_link_original", null));
        assertEquals(link, prefs().getString("link", null));
        assertEquals(link, shadowOf(scanner).getNextStartedActivity().getStringExtra("link"));
        assertTrue(scanner.isFinishing());
    }

    @Test
    public void scannedTextWithoutHostOrEmptyShowsToastAndFinishes() {
        // Plain text with no host and an empty string both take the failure path.
        for (String text : new String[]{"just some text", ""}) {
            ScanQRActivity scanner = openScanner();
            fragment(scanner).handleResult(new Result(text, null, null, BarcodeFormat.QR_CODE));
            // The toast is read only after the main looper has run the work posted by
            // handleResult.
            ShadowLooper.idleMainLooper();
            assertEquals("Не удалось открыть сайт. Попробуйте другой QR код.", ShadowToast.getTextOfLatestToast());
            assertTrue(scanner.isFinishing());
            assertNull(shadowOf(scanner).getNextStartedActivity());
        }
        // After both failures the link is still unset, so a failed scan saves nothing.
        assertEquals("", prefs().getString("link", ""));
    }
}
