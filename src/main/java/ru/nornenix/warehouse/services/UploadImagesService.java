/*
 * Deprecated IntentService that uploads one compressed image per intent and broadcasts the
 * outcome. startUploadImagesService packs the content URI, upload URL and image id into extras and
 * starts the service through ServiceHelper. onHandleIntent runs on the worker thread: it shows a
 * foreground notification, posts the image through RequestHelper and hands the response body, or
 * the error message, to publishResult. The broadcast uses the action "warehouse.RegService" and
 * carries the result string, a success code that is null on failure, and the image id, so
 * receivers can match it to the request.
 */
package ru.nornenix.warehouse.services;

import android.app.IntentService;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import ru.nornenix.warehouse.DLog;
import ru.nornenix.warehouse.ServiceHelper;
import ru.nornenix.warehouse.utils.RequestHelper;

@Deprecated
public class UploadImagesService extends IntentService {

    private static final String LOG_TAG = UploadImagesService.class.getSimpleName();

    private String uploadUrl;
    private String imageId;
    private NotificationManager notificationManager;
    private Uri compressedContentUri;

    public UploadImagesService() {
        super("warehouse.RegService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The base context is only attached after construction
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The returned id is kept so the notification can be cancelled when the upload fails.
        int notificationId = ServiceHelper.setForegroundNotification(this);
        Bundle extras = intent.getExtras();
        // An intent without extras triggers no upload and no broadcast.
        if (extras != null) {
            compressedContentUri = extras.getParcelable("warehouse.COMPRESSED_CONTENT_URL");
            uploadUrl = extras.getString("warehouse.UPLOAD_URL");
            imageId = extras.getString("warehouse.IMAGE_ID");
            String resultString = null;
            // Stays null unless the request completes without an exception, which is how receivers
            // can tell failure from success.
            String resultCode = null;
            try {
                resultString = RequestHelper.getHttpClientForImageUpload(this)
                        .executeOkHttpRequest(RequestHelper.uploadImage(this, compressedContentUri, uploadUrl))
                        .getBodyAsString();
                resultCode = "warehouse.REQUEST_SUCCESS";
            } catch (Exception e) {
                e.printStackTrace();
                resultString = e.getMessage();
                notificationManager.cancel(notificationId);
            }
            publishResult(resultString, resultCode, imageId);
        }
    }

    protected void publishResult(String resultString, String resultCode, String imageId) {
        Intent intent = new Intent("warehouse.RegService");
        intent.putExtra("warehouse.RESULT_STRING", resultString);
        intent.putExtra("warehouse.RESULT_CODE", resultCode);
        intent.putExtra("warehouse.IMAGE_ID", imageId);
        sendBroadcast(intent);//this notifies other components.
    }

    public static void startUploadImagesService(Context context, Uri compressedContentUri, String uploadUrl, String imageId) {
        DLog.d(LOG_TAG, "startUploadImagesService");
        // A null context skips starting the service without any error.
        if(context == null) return;

        Intent service = new Intent(context, UploadImagesService.class);
        service.putExtra("warehouse.COMPRESSED_CONTENT_URL", compressedContentUri);
        service.putExtra("warehouse.UPLOAD_URL", uploadUrl);
        service.putExtra("warehouse.IMAGE_ID", imageId);

        ServiceHelper.startNewService(context, service);
    }
}
