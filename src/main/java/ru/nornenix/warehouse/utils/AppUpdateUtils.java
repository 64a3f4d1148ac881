/*
 * Drives Google Play flexible in-app updates for an Activity. checkAppUpdateAvailable asks the
 * AppUpdateManager for update info. When an update is available and the flexible type is allowed,
 * it starts the Play update flow with the caller's request code. checkAppUpdateInstallStatus
 * queries again and, if a download has already finished, shows a restart Snackbar whose action
 * completes the install and unregisters the caller's InstallStateUpdatedListener. Only success
 * callbacks are attached, so a failed info query produces nothing.
 */
package ru.nornenix.warehouse.utils;

import android.app.Activity;
import android.content.IntentSender;
import android.view.View;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;

import ru.nornenix.warehouse.DLog;
import ru.nornenix.warehouse.R;

public class AppUpdateUtils {

    protected static final String LOG_TAG = "AppUpdateUtils";

    /**
     * Request code a caller can pass as requestCode so its activity can tell the update flow's
     * result apart in onActivityResult.
     */
    public static final int REQUEST_CODE_FLEXIBLE_UPDATE = 1000;

    public static void checkAppUpdateAvailable(Activity activity, AppUpdateManager appUpdateManager, int requestCode) {
        // Returns an intent object that you use to check for an update.
        Task<AppUpdateInfo> appUpdateInfoTask = appUpdateManager.getAppUpdateInfo();

        // Checks whether the platform allows the specified type of update,
        // and current version staleness.
        appUpdateInfoTask.addOnSuccessListener(new OnSuccessListener<AppUpdateInfo>() {
            @Override
            public void onSuccess(AppUpdateInfo result) {
                DLog.d(LOG_TAG, "result " + result);
                DLog.d(LOG_TAG, "result.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE) " + result.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE));
                DLog.d(LOG_TAG, "result.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE) " + result.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE));
                // Both checks must pass: an update that is available but not allowed as FLEXIBLE
                // is left alone, since requestUpdate always asks for the flexible type.
                if (result.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE && result.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)) {
                    requestUpdate(activity, appUpdateManager, result, requestCode);
                }
            }
        });
    }

    public static void checkAppUpdateInstallStatus(Activity activity, AppUpdateManager appUpdateManager, InstallStateUpdatedListener listener) {
        // Returns an intent object that you use to check for an update.
        Task<AppUpdateInfo> appUpdateInfoTask = appUpdateManager.getAppUpdateInfo();
        // After the update is downloaded, show a notification
        // and request user confirmation to restart the app.
        appUpdateInfoTask.addOnSuccessListener(new OnSuccessListener<AppUpdateInfo>() {
            @Override
            public void onSuccess(AppUpdateInfo result) {
                DLog.d(LOG_TAG, "result.installStatus() " + result.installStatus());
                // Only the DOWNLOADED status prompts a restart; any other status, such as still
                // downloading, produces no UI here.
                if (result.installStatus() == InstallStatus.DOWNLOADED) {
                    notifyUserForInstallUpdate(activity, appUpdateManager, listener);
                }
            }
        });
    }

    /**
     * @param appUpdateManager - your AppUpdateManager
     * @param isRegister - register or unregister listener
     * @param listener - your InstallStateUpdatedListener
     */
    public static void registerInstallStateUpdatedListener(AppUpdateManager appUpdateManager, boolean isRegister, InstallStateUpdatedListener listener) {
        // Passing false with the same listener instance undoes an earlier registration, which the
        // restart action in notifyUserForInstallUpdate relies on.
        if (isRegister) {
            appUpdateManager.registerListener(listener);
        } else {
            appUpdateManager.unregisterListener(listener);
        }
    }

    protected static void requestUpdate(Activity activity, AppUpdateManager appUpdateManager, AppUpdateInfo result,
                                        int requestCode){
        // The SendIntentException is printed and swallowed, so the caller gets no signal that the
        // update flow failed to launch.
        try {
            appUpdateManager.startUpdateFlowForResult(
                    result,
                    AppUpdateType.FLEXIBLE,
                    activity,
                    requestCode);
        } catch (IntentSender.SendIntentException e) {
            e.printStackTrace();
        }
    }



    public static void notifyUserForInstallUpdate(Activity activity, AppUpdateManager appUpdateManager, InstallStateUpdatedListener listener) {
        // LENGTH_INDEFINITE keeps the prompt on the activity's root content view until the user
        // taps the restart action.
        Snackbar.make(
                activity.findViewById(android.R.id.content),
                R.string.restart_to_update,
                Snackbar.LENGTH_INDEFINITE)
                .setAction(R.string.action_restart, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // completeUpdate asks Play to install the downloaded update and restart
                        // the app; the listener is unregistered afterwards so it stops receiving
                        // install state changes.
                        appUpdateManager.completeUpdate();
                        registerInstallStateUpdatedListener(appUpdateManager, false, listener);
                    }
                })
                .show();
    }
}
