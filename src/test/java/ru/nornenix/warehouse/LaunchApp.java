/*
 * Launches the manifest's launcher activity under Robolectric, waits for its replies and dialogs,
 * prints the visible texts and renders the screen to a PNG. When a site is given, it carries on to
 * the activity that Go asks for. launch resolves and drives the screens, show builds, waits for,
 * prints and saves one screen, and printTexts walks the view tree.
 */
package ru.nornenix.warehouse;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

/**
 * Starts the app as the phone would, under Robolectric: the manifest's launcher activity with the
 * real application. Prints the texts on screen and saves target/screen-1.png; with -Dsite=address
 * it types the address, taps Go and shows the next screen the same way (target/screen-2.png).
 * Run: mvn -q test -Dtest=LaunchApp -Dsurefire.failIfNoSpecifiedTests=false [-Dsite=...]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp {

    @Test
    public void launch() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Takes the first launcher activity found; with none, get(0) throws and the test fails.
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0).get(0);
        // The resolved class name is what show later loads by reflection.
        main.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name);
        Activity activity = show(main, 1);
        String site = System.getProperty("site");
        // An empty property counts as unset, so only screen 1 is made.
        if (site != null && !site.isEmpty()) {
            ((TextView) activity.findViewById(R.id.etSite)).setText(site);
            activity.findViewById(R.id.btnGoToTheSite).performClick();
            // getNextStartedActivity only returns the intent the click asked for, because
            // Robolectric does not start it; show builds it.
            show(shadowOf(activity).getNextStartedActivity(), 2);
        }
    }

    @SuppressWarnings("unchecked")
    private Activity show(Intent intent, int number) throws Exception {
        // Relies on the intent naming its component; an intent without one fails here with a
        // NullPointerException.
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        // Lets network answers (or their failures) and the dialogs they open arrive.
        for (int i = 0; i < 50 && ShadowDialog.getLatestDialog() == null; i++) {
            // The real sleep lets network threads answer while the idled looper delivers their
            // posts; at most 50 rounds of 100 ms, about 5 s, stopping as soon as any dialog
            // exists.
            Thread.sleep(100);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
        // One more second of looper time lets posts that were delayed after the dialog appeared
        // run before the dump.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        System.out.println("== Screen " + number + ": " + type.getSimpleName());
        View root = activity.getWindow().getDecorView();
        printTexts(root);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only a dialog that is still showing is printed, so one that was already dismissed is
        // left out.
        if (dialog != null && dialog.isShowing()) {
            System.out.println("-- dialog");
            printTexts(dialog.getWindow().getDecorView());
        }
        // The bitmap takes the decor view's laid-out size, and NATIVE graphics mode makes draw
        // produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        String file = "target/screen-" + number + ".png";
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + file);
        return activity;
    }

    private void printTexts(View view) {
        // A hidden view is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // Empty text with a hint "Site" prints as "[Site]"; a view with neither text nor hint
            // prints nothing.
            String shown = text.getText().length() > 0 ? text.getText().toString() : "";
            if (!shown.isEmpty() || text.getHint() != null) {
                System.out.println(shown.isEmpty() ? "[" + text.getHint() + "]" : shown);
            }
        }
        // Children are visited in index order, so texts print depth-first in view tree order.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
