/*
 * Builds the notification that WorkManager work shows while running in the foreground, and
 * registers the channel it posts to. Both functions use the channel id NornenixForeground. On
 * Android 8 and later, a notification is not shown unless createNotificationChannel has already
 * run.
 */
package ru.nornenix.warehouse

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.pm.ServiceInfo
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.work.ForegroundInfo
import androidx.work.WorkManager
import java.util.Random
import java.util.UUID

class WorkerHelper {
    companion object {
        fun createForegroundInfo(context: Context, id: UUID): ForegroundInfo {
            // Tapping the notification cancels the work with this id
            val intent = WorkManager.getInstance(context).createCancelPendingIntent(id)

            val notification =
                NotificationCompat.Builder(context, "NornenixForeground")
                    .setContentTitle("Nornenix обновление данных")
                    .setContentText("Пожалуйста, подождите...")
                    .setSmallIcon(R.drawable.ic_launcher)
                    .setContentIntent(intent)
                    .setTicker("Nornenix обновление данных")
                    .build()

            // From Android 14, the work is declared as a data-sync foreground service. Older
            // versions use the two-argument constructor.
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                // The notification id is random in 0 to 99999, so separate calls usually post
                // separate notifications, but two calls may share an id.
                ForegroundInfo(Random().nextInt(100000), notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
            } else ForegroundInfo(Random().nextInt(100000), notification)
        }

        /**
         * Creating a channel whose id already exists only updates it, so repeated calls do not add
         * channels.
         */
        fun createNotificationChannel(context: Context) {
            val notificationChannel = NotificationChannel("NornenixForeground", "Foreground Service Channel", NotificationManager.IMPORTANCE_DEFAULT)
            context.getSystemService(NotificationManager::class.java).createNotificationChannel(notificationChannel)

        }
    }
}
