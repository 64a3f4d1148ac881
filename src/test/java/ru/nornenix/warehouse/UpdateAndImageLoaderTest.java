/*
 * Tests in-app updates and the image loader under Robolectric. For updates, Play Core's
 * FakeAppUpdateManager is put inside BasicApplication by reflection before MainActivity is built.
 * A subclass records every update request code and every listener that is unregistered. The tests
 * then drive the fake through acceptance, download and completion and read the resulting snackbar.
 * The last test checks that CustomImageLoader shows a different placeholder for each image type
 * when the file cannot be loaded.
 */
package ru.nornenix.warehouse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.Uri;
import android.widget.ImageView;
import android.widget.TextView;

import com.esafirm.imagepicker.features.imageloader.ImageType;
import com.esafirm.imagepicker.model.Image;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.AppUpdateType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import ru.nornenix.warehouse.activities.MainActivity;
import ru.nornenix.warehouse.activities.StartActivity;
import ru.nornenix.warehouse.application.BasicApplication;
import ru.nornenix.warehouse.utils.AppUpdateUtils;
import ru.nornenix.warehouse.utils.CustomImageLoader;

@RunWith(RobolectricTestRunner.class)
public class UpdateAndImageLoaderTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** The library's own fake store, noting the request codes and the listeners let go. */
    private static class Store extends FakeAppUpdateManager {
        /**
         * One entry per startUpdateFlowForResult call, in call order.
         */
        final List<Integer> requestCodes = new ArrayList<>();
        final List<InstallStateUpdatedListener> unregistered = new ArrayList<>();

        Store(Application app) {
            super(app);
        }

        @Override
        public boolean startUpdateFlowForResult(AppUpdateInfo info, int type, android.app.Activity activity, int requestCode) {
            // Records the code first, then delegates, so the fake still moves into its
            // confirmation state.
            requestCodes.add(requestCode);
            return super.startUpdateFlowForResult(info, type, activity, requestCode);
        }

        @Override
        public void unregisterListener(InstallStateUpdatedListener listener) {
            unregistered.add(listener);
            super.unregisterListener(listener);
        }
    }

    private Store useStore() throws Exception {
        Store store = new Store(app);
        // The private field on the application singleton is replaced, so activities built
        // afterwards check for updates against this fake.
        Field manager = BasicApplication.class.getDeclaredField("mAppUpdateManager");
        manager.setAccessible(true);
        manager.set(BasicApplication.getInstance(), store);
        return store;
    }

    private static String snackbar(MainActivity activity) {
        // The snackbar appears through posted work, so the looper runs first; null means no
        // snackbar is in the hierarchy.
        ShadowLooper.idleMainLooper();
        TextView text = activity.findViewById(com.google.android.material.R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }

    @Test
    public void flexibleUpdateIsStartedDownloadedAndCompleted() throws Exception {
        Store store = useStore();
        // A version code one above the running build makes a flexible update available.
        store.setUpdateAvailable(BuildConfig.VERSION_CODE + 1, AppUpdateType.FLEXIBLE);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        // Building MainActivity and running the looper is enough to start the flow; no explicit
        // call is made.
        assertTrue(store.isConfirmationDialogVisible());
        assertEquals(Integer.valueOf(AppUpdateType.FLEXIBLE), store.getTypeForUpdateInProgress());
        // Equality with a one-element list shows the flow started exactly once, using the flexible
        // request code.
        assertEquals(List.of(AppUpdateUtils.REQUEST_CODE_FLEXIBLE_UPDATE), store.requestCodes);

        // Accepting, starting and completing the download in that order brings the fake to the
        // downloaded state, which the activity answers with a restart offer.
        store.userAcceptsUpdate();
        store.downloadStarts();
        store.downloadCompletes();
        assertEquals(app.getString(R.string.restart_to_update), snackbar(activity));

        // A screen resumed later offers the downloaded update too.
        MainActivity later = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(app.getString(R.string.restart_to_update), snackbar(later));

        // Tapping the action completes the update, shown by the install splash, and the later
        // activity is unregistered as an install listener.
        later.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        assertTrue(store.isInstallSplashScreenVisible());
        assertTrue(store.unregistered.contains(later));
    }

    @Test
    public void noUpdateStartsNothing() throws Exception {
        Store store = useStore();
        store.setUpdateNotAvailable();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The check is also called directly, and still no confirmation dialog or request code
        // appears when no update exists.
        AppUpdateUtils.checkAppUpdateAvailable(activity, store, AppUpdateUtils.REQUEST_CODE_FLEXIBLE_UPDATE);
        ShadowLooper.idleMainLooper();
        assertFalse(store.isConfirmationDialogVisible());
        assertTrue(store.requestCodes.isEmpty());
    }

    @Test
    public void imageLoaderShowsThePlaceholderOfTheType() {
        // An activity supplies the context the image views need.
        StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
        ImageView folder = new ImageView(activity);
        ImageView image = new ImageView(activity);
        // The file does not exist, so each load falls back to its placeholder.
        Uri missing = Uri.parse("file:///no/such/image.jpg");
        new CustomImageLoader().loadImage(new Image(missing), folder, ImageType.FOLDER);
        new CustomImageLoader().loadImage(new Image(missing), image, ImageType.GALLERY);
        // getCreatedFromResId names the drawable resource each view shows: the folder placeholder
        // for FOLDER, the image placeholder for GALLERY.
        assertEquals(R.drawable.ef_folder_placeholder, shadowOf(folder.getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.ef_image_placeholder, shadowOf(image.getDrawable()).getCreatedFromResId());
    }
}
