/*
 * Creates the app's notification channels and puts a service into the foreground with a fixed wait
 * message. setForegroundNotification first makes sure the foreground channel exists through
 * WorkerHelper, then builds its notification on FOREGROUND_CHANNEL_ID and calls startForeground.
 * startNewService uses startForegroundService, after which Android expects the started service to
 * call setForegroundNotification promptly.
 */
package ru.nornenix.warehouse;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import java.util.Random;

/**
 * Notification channels and the foreground notification of the upload service.
 */
public class ServiceHelper {

    public static final String CHANNEL_ID = "Nornenix";
    /** The same channel that WorkerHelper posts the upload worker's notification on. */
    public static final String FOREGROUND_CHANNEL_ID = "NornenixForeground";

    public static void createNotificationChannel(Context context) {
        // Creating a channel again with the same id does not add a second one, so this may run on
        // every start.
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "Nornenix", NotificationManager.IMPORTANCE_DEFAULT);
        context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
    }

    public static void createForegroundNotificationChannel(Context context) {
        WorkerHelper.Companion.createNotificationChannel(context);
    }

    /**
     * Posts the foreground notification of the service and returns its id.
     */
    public static int setForegroundNotification(Service service) {
        createForegroundNotificationChannel(service);
        Notification notification = new NotificationCompat.Builder(service, FOREGROUND_CHANNEL_ID)
                .setContentTitle("Nornenix обновление данных")
                .setContentText("Пожалуйста, подождите...")
                .setSmallIcon(R.drawable.ic_launcher)
                .build();
        // nextInt(100000) gives 0 to 99999, and the +1 shifts that to 1 to 100000, so the id is
        // never 0, which startForeground rejects.
        int id = new Random().nextInt(100000) + 1;
        // From Android Q the data sync service type is passed; older versions only have the
        // two-argument overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            service.startForeground(id, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        } else {
            service.startForeground(id, notification);
        }
        return id;
    }

    public static void startNewService(Context context, Intent intent) {
        context.startForegroundService(intent);
    }
}
