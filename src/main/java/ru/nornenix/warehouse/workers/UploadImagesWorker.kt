/*
 * Uploads one compressed image through WorkManager and reports the server's reply.
 * startUploadImagesWorker packs the content Uri, upload URL and image id into the work input and
 * enqueues a one-time request. doWork runs in the foreground, rebuilds the Uri, sends the upload
 * and returns the response body or the error message together with the image id. The input keys
 * written by the starter and read by doWork must stay identical.
 */
package ru.nornenix.warehouse.workers

import android.app.NotificationManager
import android.content.Context
import android.net.Uri
import android.os.Parcel
import android.os.Parcelable
import androidx.work.Data
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import java.util.UUID
import ru.nornenix.warehouse.DLog
import ru.nornenix.warehouse.WorkerHelper
import ru.nornenix.warehouse.extensions.putParcelable
import ru.nornenix.warehouse.utils.RequestHelper

class UploadImagesWorker(context: Context, workerParams: WorkerParameters): Worker(context, workerParams) {
    private var compressedContentUri: Uri? = null
    private var uploadUrl: String? = null
    private var imageId: String? = null
    private val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    override fun doWork(): Result {

        WorkerHelper.createNotificationChannel(applicationContext)

        // The notification id is kept so the failure path can cancel the same notification.
        val foregroundInfo = WorkerHelper.createForegroundInfo(applicationContext, id)
        val notificationId = foregroundInfo.notificationId
        setForegroundAsync(foregroundInfo)


        // The Uri is stored as a marshalled Parcel; rebuild it through Uri.CREATOR
        val parcel = Parcel.obtain()
        // If the key is absent, the let block is skipped and the Uri stays null.
        compressedContentUri = try {
            inputData.getByteArray("warehouse.COMPRESSED_CONTENT_URL")?.let { bytes ->
                parcel.unmarshall(bytes, 0, bytes.size)
                parcel.setDataPosition(0)
                @Suppress("UNCHECKED_CAST")
                val creator = Uri::class.java.getField("CREATOR").get(null) as Parcelable.Creator<Uri>
                creator.createFromParcel(parcel)
            }
        } finally {
            // Recycling in finally returns the Parcel to its pool even when unmarshalling or the
            // CREATOR lookup throws.
            parcel.recycle()
        }
        uploadUrl = inputData.getString("warehouse.UPLOAD_URL")
        imageId = inputData.getString("warehouse.IMAGE_ID")

        var s: String? = null
        var isSuccess = true
        try {
            val res = RequestHelper.getHttpClientForImageUpload(applicationContext)
                .executeOkHttpRequest(RequestHelper.uploadImage(applicationContext, compressedContentUri, uploadUrl))
            // A null response leaves the result string null, yet the work still counts as a
            // success.
            s = res?.bodyAsString
        }catch (e: Exception){
            // Only an exception marks failure, and its message becomes the result string.
            isSuccess = false
            e.printStackTrace()
            s = e.message
            notificationManager.cancel(notificationId)
        }

        // The image id goes into the output on both success and failure.
        val data = Data.Builder().putString("warehouse.RESULT_STRING", s).putString("warehouse.IMAGE_ID", imageId).build()

        return if(isSuccess) Result.success(data) else Result.failure(data)
    }
    companion object{
        private const val LOG_TAG = "UploadImagesWorker"
        @JvmStatic
        fun startUploadImagesWorker(context: Context?, compressedContentUri: Uri?, uploadUrl: String?, imageId: String?): UUID?{
            DLog.d(LOG_TAG, "startUploadImagesWorker")


            return context?.let {
                val data = Data.Builder()
                    .putParcelable("warehouse.COMPRESSED_CONTENT_URL", compressedContentUri!!)
                    .putString("warehouse.UPLOAD_URL", uploadUrl)
                    .putString("warehouse.IMAGE_ID", imageId).build()

                val request = OneTimeWorkRequest.Builder(UploadImagesWorker::class.java).setInputData(data).build()
                WorkManager.getInstance(it).enqueue(request)

                // This returns from startUploadImagesWorker itself, so a null context is the only
                // way to get null.
                return request.id
            }
        }
    }
}
